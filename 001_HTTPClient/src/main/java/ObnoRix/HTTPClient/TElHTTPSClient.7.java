package ObnoRix.HTTPClient;

import ObnoRix.Base.AUTH_SEQ;
import ObnoRix.Base.SBHTTPAuth;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBStreams;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElDataStream;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TSBObjectList;
import ObnoRix.HTTPCommon.TElCustomSAMLAdapter;
import ObnoRix.HTTPCommon.TElHTTPCompressedProcessor;
import ObnoRix.HTTPCommon.TElHTTPCustomRequestParams;
import ObnoRix.HTTPCommon.TElHTTPParams;
import ObnoRix.SSLClient.TElCustomSimpleSSLClient;
import org.freepascal.rtl.system;

public class TElHTTPSClient extends TElCustomSimpleSSLClient 
{
    protected TElHTTPRequestParams FRequestParameters;

    protected TElStringList FRequestHeaders;

    protected String FHTTPProxyHost;

    protected int FHTTPProxyPort;

    protected boolean FUseHTTPProxy;

    protected boolean FUseEncryption;

    protected TElCustomSAMLAdapter FSAMLAdapter;

    protected TElHTTPCompressedProcessor FRequCompressedProcessor;

    protected boolean FReadUsingEvent;

    protected boolean FChunkedReq;

    protected String FPrevHost;

    protected short FPrevPort;

    protected int FNTLMStep;

    protected int FDigestStep;

    protected int FBasicStep;

    protected TElStringList FDoAuthor;

    protected TElStringList FPDoAuthor;

    protected boolean FInAuth;

    protected boolean FMoreAuth;

    protected boolean FSkipData;

    protected String FTargetHost;

    protected int FTargetPort;

    protected String FURL;

    protected String FURLBase;

    protected String FURLBase2;

    protected TSBObjectList FDataStreams;

    protected int FRequestMethod;

    protected long FToUpload;

    protected String FCurUsername;

    protected String FCurPassword;

    protected boolean FUse100Continue;

    protected boolean FUsing100Continue;

    protected AUTH_SEQ oSeq;

    protected AUTH_SEQ pSeq;

    protected boolean FSSLEnabled;

    /**
     * Builds the request header block for Method and URL, works out the body length or chunking,
     * and picks the host and port to connect to. URL user info takes precedence over the
     * credentials in FRequestParameters.
     */
    protected void initiateRequest(int Method, String URL) {
        InitiateRequestState nestedvars = new InitiateRequestState();
        nestedvars.self = this;
        String Protocol = "";
        String Host = "";
        String Path = "";
        String Anchor = "";
        String Params = "";
        byte[]  Request;
        String DefaultProtocol = "";
        int Port = 0;
        Object o = null;
        int i = 0;
        long Size = 0;
        boolean IsHTTPProto = false;
        boolean IsHTTPS = false;
        Request = new byte[0];

        Port = 0;
        Protocol = "";
        // Credentials are cleared on every call so those parsed from an earlier URL are not
        // reused.
        nestedvars.self.FCurUsername = "";
        nestedvars.self.FCurPassword = "";
        Host = "";
        Path = "";
        Anchor = "";
        if (FSAMLAdapter != null)
          FSAMLAdapter.reset();

        if (!getSSLEnabled())
          DefaultProtocol = "http";
        else
          DefaultProtocol = "https";

        // parseURL hands back the URL parts through one-element arrays
        {
          String[] protocolArr = new String[1];
          system.fpc_initialize_array_unicodestring(protocolArr, 0);
          protocolArr[0] = Protocol;
          String[] usernameArr = new String[1];
          system.fpc_initialize_array_unicodestring(usernameArr, 0);
          usernameArr[0] = nestedvars.self.FCurUsername;
          String[] passwordArr = new String[1];
          system.fpc_initialize_array_unicodestring(passwordArr, 0);
          passwordArr[0] = nestedvars.self.FCurPassword;
          String[] hostArr = new String[1];
          system.fpc_initialize_array_unicodestring(hostArr, 0);
          hostArr[0] = Host;
          short[] portArr = new short[1];
          portArr[0] = (short) Port;
          String[] pathArr = new String[1];
          system.fpc_initialize_array_unicodestring(pathArr, 0);
          pathArr[0] = Path;
          String[] anchorArr = new String[1];
          system.fpc_initialize_array_unicodestring(anchorArr, 0);
          anchorArr[0] = Anchor;
          String[] paramsArr = new String[1];
          system.fpc_initialize_array_unicodestring(paramsArr, 0);
          paramsArr[0] = Params;
          SBStrUtils.parseURL(URL, false, protocolArr, usernameArr, passwordArr, hostArr, portArr, pathArr, anchorArr, paramsArr, DefaultProtocol);
          Protocol = protocolArr[0];
          nestedvars.self.FCurUsername = usernameArr[0];
          nestedvars.self.FCurPassword = passwordArr[0];
          Host = hostArr[0];
          // parseURL returns the port as a signed short, so the mask is needed for ports above
          // 32767. For example, 65535 arrives as -1 and becomes 65535 again.
          Port = portArr[0] & 0xffff;
          Path = pathArr[0];
          Anchor = anchorArr[0];
          Params = paramsArr[0];
        }
        if (SBStrUtils.stringEquals( Protocol,"https", true) || SBStrUtils.stringEquals( Protocol,"wss", true))
          IsHTTPS = true;
        else
          IsHTTPS = false;
        if (SBStrUtils.stringEquals( Protocol,"http", true) || SBStrUtils.stringEquals( Protocol,"ws", true) || (IsHTTPS))
          IsHTTPProto = true;
        else
          IsHTTPProto = false;
        // A scheme other than http, https, ws or wss is accepted only when an HTTP proxy is used.
        if ( !IsHTTPProto && !(getUseHTTPProxy()) ) {
          {
            Object[] openarrayvar = new Object[1];
            openarrayvar[0] = Protocol;
            throw  new EElHTTPSClientError( SBStrUtils.format( "Unsupported protocol name (%s) specified in URL", openarrayvar ), 100355 ) ;
          }
        }
        if (SBStrUtils.stringIsEmpty(nestedvars.self.FCurUsername))
          nestedvars.self.FCurUsername = ((TElHTTPCustomRequestParams) FRequestParameters).getUsername();
        if (SBStrUtils.stringIsEmpty(nestedvars.self.FCurPassword))
          nestedvars.self.FCurPassword = ((TElHTTPCustomRequestParams) FRequestParameters).getPassword();
        nestedvars.self.FUseEncryption = IsHTTPS;
        // TLS follows the scheme for http, https, ws and wss URLs, and for https through a proxy.
        // An empty or non-HTTP scheme falls back to FSSLEnabled.
        if (!IsHTTPS || !getUseHTTPProxy()) {
          if (!IsHTTPProto) {
            nestedvars.self.setEnabled(nestedvars.self.FSSLEnabled);
          }
          else if ( !SBStrUtils.stringIsEmpty(Protocol)) {
            nestedvars.self.setEnabled(nestedvars.self.FUseEncryption);
          }
          else {
            nestedvars.self.setEnabled(nestedvars.self.FSSLEnabled);
          }
        }
        else
          nestedvars.self.setEnabled(nestedvars.self.FUseEncryption);
        // Default ports are 443 for https and wss, 80 for http, ws or no scheme, and 21 for ftp.
        // Any other scheme leaves 0.
        if (Port == 0) {
          if (!IsHTTPS) {
            if ( !IsHTTPProto && !(SBStrUtils.stringIsEmpty(Protocol)) ) {
              if (SBStrUtils.stringEquals( Protocol,"ftp", true))
                Port = 21;
            }
            else
              Port = 80; 
          }
          else
            Port = 443; 
        }
        if (SBStrUtils.stringIsEmpty(Path))
          Path = "/";
        nestedvars.self.FTargetHost = Host;
        nestedvars.self.FTargetPort = Port;
        nestedvars.self.FURL = URL;
        // With port 0 the base URL omits the ":port" part.
        if (Port == 0) {
          {
            String[] partsArr = new String[3];
            system.fpc_initialize_array_unicodestring(partsArr, 0);
            partsArr[0] = Protocol;
            partsArr[1] = "://";
            partsArr[2] = Host;
            {
              String[] baseArr = new String[1];
              system.fpc_initialize_array_unicodestring(baseArr, 0);
              baseArr[0] = nestedvars.self.FURLBase;
              system.fpc_unicodestr_concat_multi(baseArr, partsArr);
              nestedvars.self.FURLBase = baseArr[0];
            }
          }
        }
        else {
          {
            String[] partsArr = new String[5];
            system.fpc_initialize_array_unicodestring(partsArr, 0);
            partsArr[0] = Protocol;
            partsArr[1] = "://";
            partsArr[2] = Host;
            partsArr[3] = ":";
            partsArr[4] = SBStrUtils.intToStr(Port);
            {
              String[] baseArr = new String[1];
              system.fpc_initialize_array_unicodestring(baseArr, 0);
              baseArr[0] = nestedvars.self.FURLBase;
              system.fpc_unicodestr_concat_multi(baseArr, partsArr);
              nestedvars.self.FURLBase = baseArr[0];
            }
          }
        }
        // FURLBase2 is the base plus the directory of Path. For example, "/a/b/c.html" gives
        // "/a/b/".
        if (system.fpc_unicodestr_compare_equal( Path,"/") != 0) {
          {
            String[] baseArr = new String[1];
            system.fpc_initialize_array_unicodestring(baseArr, 0);
            baseArr[0] = nestedvars.self.FURLBase2;
            system.fpc_unicodestr_concat(baseArr, nestedvars.self.FURLBase, getDirStr(nestedvars, Path));
            nestedvars.self.FURLBase2 = baseArr[0];
          }
        }
        else {
          {
            String[] baseArr = new String[1];
            system.fpc_initialize_array_unicodestring(baseArr, 0);
            baseArr[0] = nestedvars.self.FURLBase2;
            system.fpc_unicodestr_concat(baseArr, nestedvars.self.FURLBase, Path);
            nestedvars.self.FURLBase2 = baseArr[0];
          }
        }
        {
          String[] pathArr = new String[1];
          system.fpc_initialize_array_unicodestring(pathArr, 0);
          pathArr[0] = Path;
          // Params are appended only after both base URLs are built, so the query never enters
          // them.
          system.fpc_unicodestr_concat(pathArr, Path, Params);
          Path = pathArr[0];
        }
        // Headers and authentication are prepared with the target path, before any proxy
        // substitution replaces it.
        setUpHeaders();
        authModifyBefore(FRequestHeaders, Path);
        nestedvars.self.FChunkedReq = false;
        // Only method codes 0, 2 and 7 get body headers. Any other code sends neither
        // Content-Length nor Transfer-Encoding.
        switch (nestedvars.self.FRequestMethod) {
          case 0 :
          case 2 :
          // While FMoreAuth is set, the request goes out with Content-Length 0 and no Expect
          // header.
          case 7 : if ( !(nestedvars.self.FMoreAuth) ) {
              // The body must be chunked when data is supplied through the read event or any data
              // stream has an unknown size.
              nestedvars.self.FChunkedReq = ((nestedvars.self.FReadUsingEvent) || (gotUndefLengthDataStream(nestedvars)));
              if (!getUseCompression() || (!nestedvars.self.FRequCompressedProcessor.getDeflated() && !nestedvars.self.FRequCompressedProcessor.getGzipped())) {
                if (!nestedvars.self.FChunkedReq) {
                  // A ContentLength of -1 means unset. In that case the length is the sum of each
                  // stream's size minus its start. For example, a 1000-byte stream starting at 200
                  // adds 800.
                  if (((TElHTTPParams) FRequestParameters).getContentLength() != -1) {
                    nestedvars.self.FToUpload = ((TElHTTPParams) FRequestParameters).getContentLength();
                  }
                  else {
                    nestedvars.self.FToUpload = 0;
                    {
                      for (i = 0; i <= FDataStreams.getCount() - 1; i++ ) {
                        Size = ((TElDataStream)FDataStreams.getItem(i)).getStart();
                        Size = SBStreams.streamSize(((TElDataStream)FDataStreams.getItem(i)).getStream()) - Size;
                        nestedvars.self.FToUpload = nestedvars.self.FToUpload + Size;
                      }
                    }
                    setRequestHeader("Content-Length", SBStrUtils.intToStr(nestedvars.self.FToUpload));
                  }
                }
                else {
                  nestedvars.self.FToUpload = -1;
                  setRequestHeader("Transfer-Encoding", "chunked");
                }
              }
              else {
                // A compressed body has no length known in advance, so it is always chunked. The
                // coding is gzip unless deflate is selected.
                nestedvars.self.FChunkedReq = true;
                nestedvars.self.FToUpload = -1;
                if (!(nestedvars.self.FRequCompressedProcessor.getDeflated()))
                  setRequestHeader("Transfer-Encoding", "chunked,gzip");
                else
                  setRequestHeader("Transfer-Encoding", "chunked,deflate");
              }
              if (nestedvars.self.FUse100Continue) {
                setRequestHeader("Expect", "100-continue");
                nestedvars.self.FUsing100Continue = true;
              }
            }
            else {
              nestedvars.self.FToUpload = 0;
              setRequestHeader("Content-Length", SBStrUtils.intToStr(nestedvars.self.FToUpload));
            }
            break;
        }
        // Plain HTTP through a proxy connects to the proxy and puts the full URL in the request
        // line. FTargetHost and FTargetPort were already set, so they keep the real target.
        if  ((Boolean) ( (nestedvars.self.FUseHTTPProxy) && !(nestedvars.self.FUseEncryption) && !(nestedvars.self.getUseWebTunneling()) ) ) {
          Host = nestedvars.self.FHTTPProxyHost;
          Port = nestedvars.self.FHTTPProxyPort & 0xffff;
          Path = URL;
        }
        composeRequest(Method, Path);
        doPreparedHeaders(FRequestHeaders);
        {
          String[] requestArr = new String[1];
          system.fpc_initialize_array_unicodestring(requestArr, 0);
          requestArr[0] = "";
          // The extra CRLF is the blank line that ends the HTTP header block.
          system.fpc_unicodestr_concat(requestArr, getRequestHeaders().getText(), "\r\n");
          Request = SBUtils.bytesOfString(requestArr[0]);
        }
        nestedvars.self.FRequestMethod = Method;
        TElMemoryStream HeaderStream = new TElMemoryStream();
        HeaderStream.write(Request, 0, Request != null ? Request.length : 0);
        HeaderStream.setPosition(0L);
        // The header stream goes in at index 0 so it is sent before every body stream.
        FDataStreams.insert(0, new TElDataStream(HeaderStream, true));
        // FToUpload counts the header bytes only when the total is known. It stays -1 for chunked
        // bodies.
        if (!nestedvars.self.FChunkedReq) {
          long length = HeaderStream.getLength();
          nestedvars.self.FToUpload = nestedvars.self.FToUpload + length;
        }
        // The open connection is reused only when the host (compared case-insensitively) and the
        // port both match the previous target. Otherwise it is closed first and the remembered
        // host and port are cleared.
        if  ( getActive() && ( ( system.fpc_unicodestr_compare_equal( SBStrUtils.upperCase( nestedvars.self.FPrevHost),SBStrUtils.upperCase( nestedvars.self.FTargetHost)) != 0 ) || ( (nestedvars.self.FPrevPort & 0xffff) != nestedvars.self.FTargetPort ) ) ) {
          close(false);
          nestedvars.self.FPrevHost = "";
          nestedvars.self.FPrevPort = 0;
        }
        setAddress( Host);
        setPort( Port);
        Protocol = "";
        Host = "";
        Path = "";
        Anchor = "";
        Params = "";
        {
          byte[][] openarrayvar = new byte[1][];
          system.fpc_initialize_array_dynarr(openarrayvar, 0);
          openarrayvar[0] = Request;
          SBUtils.releaseArray(openarrayvar);
          Request = openarrayvar[0];
        }
        return;
    }

    /**
     * Returns Path up to and including its last "/". It returns an empty string when Path has no
     * slash.
     */
    public static final String getDirStr(InitiateRequestState parentfp, String Path) {
        String result = "";
        int i = 0;
        int li = 0;
        li = SBStrUtils.sbRightPos("/", Path);
        if (li < 1)
          result = "";
        else
          result = SBStrUtils.stringSubstring(Path, (int) 1, li);
        return result;
    }

    /**
     * Reports whether any data stream has a negative, unknown size. A stream whose size query
     * throws also counts as unknown, unless defaultExceptionHandler asks for a rethrow.
     */
    public static final boolean gotUndefLengthDataStream(InitiateRequestState parentfp) {
        boolean result = false;
        int index = 0;
        result = false;
        {
          for (index = 0; index <= parentfp.self.FDataStreams.getCount() - 1; index++ ) {
            try {
              result = ((TElDataStream)parentfp.self.FDataStreams.getItem(index)).getStream().getSize() < 0;
              if (result)
                break;
            }
            catch (Exception e) {
              if (SBUtils.defaultExceptionHandler(e))
                throw e;
              else {
                result = true;
                break;
              }
            }
          }
        }
        return result;
    }

    /**
     * Case-insensitive prefix match of HeaderStr against each header line. Lines shorter than
     * HeaderStr are skipped. An empty HeaderStr matches whenever the list has any line.
     */
    protected final boolean isHeaderByValue(TElStringList Headers, String HeaderStr) {
        String upperHeader = "";
        String upperPrefix = "";
        boolean result = false;
        int i = 0;
        result = false;
        upperHeader = SBStrUtils.stringToUpper(HeaderStr);
        {
          for (i = 0; i <= Headers.getCount() - 1; i++ ) {
            String line = Headers.getString(i);
            if (((upperHeader == null) ? 0 : upperHeader.length())  <=  ((line == null) ? 0 : line.length()) ) {
              upperPrefix = SBStrUtils.stringToUpper(SBStrUtils.stringSubstring( Headers.getString(i),(int) ( ( 1 ) ),(int) ( ( (upperHeader == null) ? 0 : upperHeader.length() ) ) ) );
              if (system.fpc_unicodestr_compare_equal( upperHeader,upperPrefix) != 0)
                result = false;
              else
                result = true;
              if (result)
                break;
            }
          }
        }
        upperHeader = "";
        upperPrefix = "";
        return result;
    }

    /**
     * Both sequences are terminated before they are cleared and reinitialised. Step counters,
     * flags and pending authorization lists are reset so the next request starts a new handshake.
     */
    protected final void resetAuth() {
        SBHTTPAuth.authTerm(oSeq);
        SBHTTPAuth.authTerm(pSeq);
        SBHTTPAuth.clearAuthSeq(oSeq);
        SBHTTPAuth.clearAuthSeq(pSeq);
        SBHTTPAuth.authInit(oSeq);
        SBHTTPAuth.authInit(pSeq);
        FInAuth = false;
        FNTLMStep = 0;
        FDigestStep = 0;
        FBasicStep = 0;
        FMoreAuth = false;
        FSkipData = false;
        getAuthorizationRequest().clear();
        getProxyAuthRequest().clear();
    }

    protected TElStringList getAuthorizationRequest() {
        TElStringList result = null;
        result = FDoAuthor;
        return result;
    }

    protected TElStringList getProxyAuthRequest() {
        TElStringList result = null;
        result = FPDoAuthor;
        return result;
    }

}

/**
 * Carries the client instance into the static helpers called from initiateRequest.
 */
class InitiateRequestState {
    public TElHTTPSClient self;
}
