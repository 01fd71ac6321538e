package ObnoRix.HTTPClient;

import ObnoRix.Base.AUTH_SEQ;
import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBHTTPAuth;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElDataStream;
import ObnoRix.Base.TElDictionary;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TSBHTTPVersion;
import ObnoRix.Base.TSBObjectList;
import ObnoRix.HTTPCommon.TElHTTPChunkedProcessor;
import ObnoRix.HTTPCommon.TElHTTPCompressedProcessor;
import ObnoRix.HTTPCommon.TElHTTPCustomRequestParams;
import ObnoRix.HTTPCommon.TElHTTPParams;
import ObnoRix.HTTPCommon.TElHTTPUtils;
import ObnoRix.HTTPCommon.TElWebSocketBase;
import ObnoRix.SSLClient.TElCustomSimpleSSLClient;
import org.freepascal.rtl.system;

/**
 * HTTP client built on the simple SSL client. It keeps request and response headers, cookies, body
 * streams and authentication state in fields that persist between calls, and it can upgrade a
 * connection to a WebSocket through startWS.
 */
public class TElHTTPSClient extends TElCustomSimpleSSLClient {
  protected String FCustomRequestMethod;
  protected byte[] FBuffer;
  protected TElHTTPRequestParams FRequestParameters;
  protected TElStringList FRequestHeaders;
  protected TElStringList FResponseHeaders;
  protected TElStringList FRequestCookies;
  protected TElStringList FResponseCookies;
  protected String FHTTPProxyHost;
  protected String FHTTPProxyUsername;
  protected String FHTTPProxyPassword;
  protected TElStringList FHTTPProxyRequestHeaders;
  protected String FServerReasonPhrase;
  protected TElHTTPCompressedProcessor FRespCompressedProcessor;
  protected TElHTTPCompressedProcessor FRespTransCompressedProcessor;
  protected TElHTTPCompressedProcessor FRequCompressedProcessor;
  protected TElStringList FTransferEncodings;
  protected boolean FReadUsingEvent;
  protected TElHTTPChunkedProcessor FReqChunkedProcessor;
  protected TElHTTPChunkedProcessor FRespChunkedProcessor;
  protected String FPrevHost;
  protected TElStringList FDoAuthor;
  protected TElStringList FPDoAuthor;
  protected TElStringList FAuthPrefs;
  protected String FTargetHost;
  protected String FURL;
  protected String FURLBase;
  protected String FURLBase2;
  protected TSBObjectList FDataStreams;
  protected TSBObjectList FSentStreams;
  protected String FRelocationURL;
  protected TElStream FOutputStream;
  protected byte[] FDelimiter;
  protected AUTH_SEQ oSeq;
  protected AUTH_SEQ pSeq;
  protected TElDictionary FAuthHeadersMap;

  @Override
  public void Destroy() {
    // freeAndNil takes a one-element array so it can both free the object and clear the slot. The
    // slot is read back into the field, so the field ends up holding whatever the helper left
    // there.
    Object[] proxyRequestHeadersHolder = new Object[1];
    proxyRequestHeadersHolder[0] = FHTTPProxyRequestHeaders;
    SBUtils.freeAndNil(proxyRequestHeadersHolder);
    FHTTPProxyRequestHeaders = (TElStringList) proxyRequestHeadersHolder[0];

    Object[] requestHeadersHolder = new Object[1];
    requestHeadersHolder[0] = FRequestHeaders;
    SBUtils.freeAndNil(requestHeadersHolder);
    FRequestHeaders = (TElStringList) requestHeadersHolder[0];

    Object[] responseHeadersHolder = new Object[1];
    responseHeadersHolder[0] = FResponseHeaders;
    SBUtils.freeAndNil(responseHeadersHolder);
    FResponseHeaders = (TElStringList) responseHeadersHolder[0];

    Object[] requestCookiesHolder = new Object[1];
    requestCookiesHolder[0] = FRequestCookies;
    SBUtils.freeAndNil(requestCookiesHolder);
    FRequestCookies = (TElStringList) requestCookiesHolder[0];

    Object[] responseCookiesHolder = new Object[1];
    responseCookiesHolder[0] = FResponseCookies;
    SBUtils.freeAndNil(responseCookiesHolder);
    FResponseCookies = (TElStringList) responseCookiesHolder[0];

    Object[] doAuthorHolder = new Object[1];
    doAuthorHolder[0] = FDoAuthor;
    SBUtils.freeAndNil(doAuthorHolder);
    FDoAuthor = (TElStringList) doAuthorHolder[0];

    Object[] pDoAuthorHolder = new Object[1];
    pDoAuthorHolder[0] = FPDoAuthor;
    SBUtils.freeAndNil(pDoAuthorHolder);
    FPDoAuthor = (TElStringList) pDoAuthorHolder[0];

    Object[] authPrefsHolder = new Object[1];
    authPrefsHolder[0] = FAuthPrefs;
    SBUtils.freeAndNil(authPrefsHolder);
    FAuthPrefs = (TElStringList) authPrefsHolder[0];

    // Called while FDataStreams and FSentStreams still exist, since both are freed just below.
    moveStreamsToSent(true, true);

    Object[] dataStreamsHolder = new Object[1];
    dataStreamsHolder[0] = FDataStreams;
    SBUtils.freeAndNil(dataStreamsHolder);
    FDataStreams = (TSBObjectList) dataStreamsHolder[0];

    Object[] sentStreamsHolder = new Object[1];
    sentStreamsHolder[0] = FSentStreams;
    SBUtils.freeAndNil(sentStreamsHolder);
    FSentStreams = (TSBObjectList) sentStreamsHolder[0];

    Object[] requestParametersHolder = new Object[1];
    requestParametersHolder[0] = FRequestParameters;
    SBUtils.freeAndNil(requestParametersHolder);
    FRequestParameters = (TElHTTPRequestParams) requestParametersHolder[0];

    Object[] reqChunkedHolder = new Object[1];
    reqChunkedHolder[0] = FReqChunkedProcessor;
    SBUtils.freeAndNil(reqChunkedHolder);
    FReqChunkedProcessor = (TElHTTPChunkedProcessor) reqChunkedHolder[0];

    Object[] respChunkedHolder = new Object[1];
    respChunkedHolder[0] = FRespChunkedProcessor;
    SBUtils.freeAndNil(respChunkedHolder);
    FRespChunkedProcessor = (TElHTTPChunkedProcessor) respChunkedHolder[0];

    Object[] respCompressedHolder = new Object[1];
    respCompressedHolder[0] = FRespCompressedProcessor;
    SBUtils.freeAndNil(respCompressedHolder);
    FRespCompressedProcessor = (TElHTTPCompressedProcessor) respCompressedHolder[0];

    Object[] respTransCompressedHolder = new Object[1];
    respTransCompressedHolder[0] = FRespTransCompressedProcessor;
    SBUtils.freeAndNil(respTransCompressedHolder);
    FRespTransCompressedProcessor = (TElHTTPCompressedProcessor) respTransCompressedHolder[0];

    Object[] requCompressedHolder = new Object[1];
    requCompressedHolder[0] = FRequCompressedProcessor;
    SBUtils.freeAndNil(requCompressedHolder);
    FRequCompressedProcessor = (TElHTTPCompressedProcessor) requCompressedHolder[0];

    // Only this list is checked for null before release.
    if (FTransferEncodings != null) {
      Object[] transferEncodingsHolder = new Object[1];
      transferEncodingsHolder[0] = FTransferEncodings;
      SBUtils.freeAndNil(transferEncodingsHolder);
      FTransferEncodings = (TElStringList) transferEncodingsHolder[0];
    }
    // Both authentication sequences are ended here, one for the server and one for the proxy side
    // as their paired lists suggest by name only; neither is reused afterwards.
    SBHTTPAuth.authTerm(oSeq);
    SBHTTPAuth.authTerm(pSeq);

    FCustomRequestMethod = "";
    // Byte arrays go through releaseArray with the same one-element holder pattern, and the field
    // takes back what the helper leaves in the slot.
    byte[][] bufferInit = new byte[1][];
    system.fpc_initialize_array_dynarr(bufferInit, 0);
    byte[][] bufferHolder = bufferInit;
    bufferHolder[0] = FBuffer;
    SBUtils.releaseArray(bufferHolder);
    FBuffer = bufferHolder[0];

    FHTTPProxyHost = "";
    FHTTPProxyUsername = "";
    FHTTPProxyPassword = "";
    FServerReasonPhrase = "";
    FPrevHost = "";
    FTargetHost = "";
    FURL = "";
    FURLBase = "";
    FURLBase2 = "";
    FRelocationURL = "";
    FOutputStream = null;
    byte[][] delimiterInit = new byte[1][];
    system.fpc_initialize_array_dynarr(delimiterInit, 0);
    byte[][] delimiterHolder = delimiterInit;
    delimiterHolder[0] = FDelimiter;
    SBUtils.releaseArray(delimiterHolder);
    FDelimiter = delimiterHolder[0];

    Object[] authHeadersMapHolder = new Object[1];
    authHeadersMapHolder[0] = FAuthHeadersMap;
    SBUtils.freeAndNil(authHeadersMapHolder);
    FAuthHeadersMap = (TElDictionary) authHeadersMapHolder[0];
    // The base class is torn down last, after every field this class owns has been released.
    super.Destroy();
  }

  /**
   * Opens a WebSocket to URL over a new client configured like this one and returns the HTTP
   * status of the handshake. The result is 101 on success and -1 when a 101 response fails
   * validation; result also starts at -1 before any request is made.
   */
  public final int startWS(String URL, TSBWebSocketClientSession Session) {
    String Key = "";
    String Upgrade = "";
    String Connection = "";
    String Ext = "";
    int result = 0;
    TElWebSocketClient TempClient = null;
    result = -1;
    TempClient = null;
    Key = "";
    Upgrade = "";
    Connection = "";
    Ext = "";
    // A separate client carries the handshake, so this instance's headers, streams and connection
    // stay untouched. Every connection, proxy, SOCKS, tunnel, TLS and certificate setting is
    // copied over so the upgrade takes the same route.
    TElHTTPSClient Transport = new TElHTTPSClient(true);
    try {
      Transport.setCertStorage(getCertStorage());
      Transport.setClientCertStorage(getClientCertStorage());
      Transport.setCookieManager(getCookieManager());
      Transport.getDNS().assign(getDNS());
      Transport.setOnDNSKeyNeeded(getOnDNSKeyNeeded());
      Transport.setOnDNSKeyValidate(getOnDNSKeyValidate());
      Transport.setOnDNSResolve(getOnDNSResolve());
      Transport.setHTTPProxyAuthentication(getHTTPProxyAuthentication());
      Transport.setHTTPProxyHost(getHTTPProxyHost());
      Transport.setHTTPProxyPassword(getHTTPProxyPassword());
      Transport.setHTTPProxyPort(getHTTPProxyPort());
      Transport.setHTTPProxyUsername(getHTTPProxyUsername());
      Transport.getHTTPProxyRequestHeaders().assign(getHTTPProxyRequestHeaders());
      Transport.setUseHTTPProxy(getUseHTTPProxy());
      // The handshake always goes out as HTTP/1.1, whatever version this client itself is set to
      // use.
      Transport.setHTTPVersion(TSBHTTPVersion.hvHTTP11);
      Transport.setLocalAddress(getLocalAddress());
      Transport.setLocalPort(getLocalPort());
      Transport.setMaxRedirections(getMaxRedirections());
      Transport.setRenegotiationAttackPreventionMode(getRenegotiationAttackPreventionMode());
      ((TElHTTPCustomRequestParams) Transport.getRequestParameters()).setUserAgent(((TElHTTPCustomRequestParams) getRequestParameters()).getUserAgent());
      Transport.getSocketBinding().assign(getSocketBinding());
      Transport.setSocketTimeout(getSocketTimeout());
      Transport.setSocksAuthentication(getSocksAuthentication());
      Transport.setSocksPassword(getSocksPassword());
      Transport.setSocksPort(getSocksPort());
      Transport.setSocksResolveAddress(getSocksResolveAddress());
      Transport.setSocksServer(getSocksServer());
      Transport.setSocksUseIPv6(getSocksUseIPv6());
      Transport.setSocksUserCode(getSocksUserCode());
      Transport.setSocksVersion(getSocksVersion());
      Transport.setUseSocks(getUseSocks());
      Transport.setSSLEnabled(getSSLEnabled());
      Transport.setSuppressRedirectionContent(getSuppressRedirectionContent());
      Transport.setUseDigestAuth(getUseDigestAuth());
      Transport.setUseIPv6(getUseIPv6());
      Transport.setUseNTLMAuth(getUseNTLMAuth());
      Transport.setVersions(getVersions());
      Transport.setWebTunnelAddress(getWebTunnelAddress());
      Transport.setWebTunnelAuthentication(getWebTunnelAuthentication());
      Transport.setWebTunnelPassword(getWebTunnelPassword());
      Transport.setWebTunnelPort(getWebTunnelPort());
      Transport.getWebTunnelRequestHeaders().assign(getWebTunnelRequestHeaders());
      Transport.setWebTunnelUserId(getWebTunnelUserId());
      Transport.setUseWebTunneling(getUseWebTunneling());
      Transport.setOnCertificateChoose(getOnCertificateChoose());
      Transport.setOnCertificateNeededEx(getOnCertificateNeededEx());
      Transport.setOnCertificateStatus(getOnCertificateStatus());
      Transport.setOnCertificateValidate(getOnCertificateValidate());
      Transport.setOnBeforeWebSocketClientUsed(getOnBeforeWebSocketClientUsed());
      Transport.setOnWebSocketConnectionEstablished(getOnWebSocketConnectionEstablished());
      TempClient = new TElWebSocketClient();
      // the WebSocket client owns the transport from here on
      TempClient.setTag(Transport);
      TempClient.setOwnTag(true);
      doBeforeWebSocketClientUsed(TempClient, Transport);
      // Key is kept for the Sec-WebSocket-Accept check after the response arrives, and a new one
      // is made on every call.
      Key = TElWebSocketClient.createWebSocketKey(TElWebSocketClient.class);
      ((TElHTTPCustomRequestParams) Transport.getRequestParameters()).setConnection("Upgrade");
      ((TElHTTPParams) Transport.getRequestParameters()).getCustomHeaders().add("Upgrade: websocket");
      ((TElHTTPParams) Transport.getRequestParameters()).getCustomHeaders().add("Sec-WebSocket-Version: 13");
      {
        TElStringList customHeaders = ((TElHTTPParams) Transport.getRequestParameters()).getCustomHeaders();
        String keyHeaderInit = "";
        String[] keyHeaderArray = new String[1];
        system.fpc_initialize_array_unicodestring(keyHeaderArray, 0);
        String[] keyHeaderRef = keyHeaderArray;
        keyHeaderRef[0] = keyHeaderInit;
        system.fpc_unicodestr_concat(keyHeaderRef, "Sec-WebSocket-Key: ", Key);
        customHeaders.add(keyHeaderRef[0]);
      }
      // Protocol and extension headers are sent only when the WebSocket client has a non-empty
      // value; null counts as empty.
      Ext = TempClient.getProtocolStr();
      int protocolLength;
      if (Ext == null) {
        protocolLength = 0;
      } else {
        protocolLength = Ext.length();
      }
      if (protocolLength > 0) {
        TElStringList customHeaders1 = ((TElHTTPParams) Transport.getRequestParameters()).getCustomHeaders();
        String protocolInit = "";
        String[] protocolArray = new String[1];
        system.fpc_initialize_array_unicodestring(protocolArray, 0);
        String[] protocolRef = protocolArray;
        protocolRef[0] = protocolInit;
        system.fpc_unicodestr_concat(protocolRef, "Sec-WebSocket-Protocol: ", Ext);
        customHeaders1.add(protocolRef[0]);
      }
      Ext = TempClient.getExtensionsStr();
      int extensionsLength;
      if (Ext == null) {
        extensionsLength = 0;
      } else {
        extensionsLength = Ext.length();
      }
      if (extensionsLength > 0) {
        TElStringList customHeaders1 = ((TElHTTPParams) Transport.getRequestParameters()).getCustomHeaders();
        String extensionsInit = "";
        String[] extensionsArray = new String[1];
        system.fpc_initialize_array_unicodestring(extensionsArray, 0);
        String[] extensionsRef = extensionsArray;
        extensionsRef[0] = extensionsInit;
        system.fpc_unicodestr_concat(extensionsRef, "Sec-WebSocket-Extensions: ", Ext);
        customHeaders1.add(extensionsRef[0]);
      }
      result = Transport.get(URL);
      if (result == 101) {
        Upgrade = TElHTTPUtils.getHeaderByName(Transport.getResponseHeaders(), "Upgrade");
        Connection = TElHTTPUtils.getHeaderByName(Transport.getResponseHeaders(), "Connection");
        // Both header checks are case-insensitive substring tests. stringIndexOf is 1-based, so
        // ">= 1" means found, and a Connection value like "keep-alive, Upgrade" passes. The Accept
        // header must equal the value derived from the same Key sent in the request, which ties
        // the response to this handshake.
        if ((SBStrUtils.stringIndexOf(SBStrUtils.upperCase(Upgrade), "WEBSOCKET") >= 1) && (SBStrUtils.stringIndexOf(SBStrUtils.upperCase(Connection), "UPGRADE") >= 1) && (SBStrUtils.stringEquals(TElHTTPUtils.getHeaderByName(Transport.getResponseHeaders(), "Sec-WebSocket-Accept"), TElWebSocketBase.createWebSocketAccept((Class) ((Object) TempClient).getClass(), Key)))) {
          TempClient.setPeerSubProtocolStr(TElHTTPUtils.getHeaderByName(Transport.getResponseHeaders(), "Sec-WebSocket-Protocol"));
          TempClient.setPeerExtensionsStr(TElHTTPUtils.getHeaderByName(Transport.getResponseHeaders(), "Sec-WebSocket-Extensions"));
          // From here the WebSocket client drives the transport's connection. Session receives
          // both the client and the underlying socket, and only this path fills them.
          TempClient.setControl(Transport.getClient());
          doWebSocketConnectionEstablished(TempClient);
          Session.WSClient = TempClient;
          Session.Socket = Transport.getInternalSocket();
        } else {
          // A 101 that fails any check is reported as -1, so the cleanup below closes the
          // transport and frees the client, just as for any other status.
          result = -1;
        }
      }
    } catch (Throwable e_) {
      // If the exception comes after a completed upgrade, the objects already handed to Session
      // are left alone. Otherwise they are released before the exception is rethrown.
      if (result != 101) {
        Transport.close(false);
        Object[] clientHolder = new Object[1];
        clientHolder[0] = TempClient;
        SBUtils.freeAndNil(clientHolder);
        TempClient = (TElWebSocketClient) clientHolder[0];
      }
      throw e_;
    }
    // Any result other than 101, such as a 200 or 401 from a server that refused the upgrade, ends
    // here. The transport is closed and Session is left unset.
    if (result != 101) {
      Transport.close(false);
      Object[] clientHolder = new Object[1];
      clientHolder[0] = TempClient;
      SBUtils.freeAndNil(clientHolder);
      TempClient = (TElWebSocketClient) clientHolder[0];
    }
    return result;
  }

  public final int customRequest(String URL, String Method) {
    // Clearing the stream list and resetting the length to -1 keeps a body set up by an earlier
    // call from being sent again with this request.
    int result = 0;
    ((java.util.ArrayList) FDataStreams).clear();
    ((TElHTTPParams) FRequestParameters).setContentLength(-1L);
    FCustomRequestMethod = Method;
    // 0 = custom method
    result = performRequest(0, URL);
    return result;
  }

  /**
   * The body length is taken from Content before the request starts. CloseStream is handed to the
   * data stream wrapper together with Content.
   */
  public final int customRequest(String URL, String Method, TElStream Content, boolean CloseStream) {
    int result = 0;
    ((java.util.ArrayList) FDataStreams).clear();
    ((ArrayList) FDataStreams).add(new TElDataStream(Content, CloseStream));
    ((TElHTTPParams) FRequestParameters).setContentLength(Content.getLength());
    FCustomRequestMethod = Method;
    // 0 = custom method
    result = performRequest(0, URL);
    return result;
  }

  public final int get(String URL) {
    int result = 0;
    ((java.util.ArrayList) FDataStreams).clear();
    ((TElHTTPParams) FRequestParameters).setContentLength(-1L);
    // 1 = GET
    result = performRequest(1, URL);
    return result;
  }

  public final int head(String URL) {
    int result = 0;
    ((java.util.ArrayList) FDataStreams).clear();
    ((TElHTTPParams) FRequestParameters).setContentLength(-1L);
    // 3 = HEAD
    result = performRequest(3, URL);
    return result;
  }

  public final int options(String URL) {
    int result = 0;
    ((java.util.ArrayList) FDataStreams).clear();
    ((TElHTTPParams) FRequestParameters).setContentLength(-1L);
    // 4 = OPTIONS
    result = performRequest(4, URL);
    return result;
  }

  public final int delete(String URL) {
    int result = 0;
    ((java.util.ArrayList) FDataStreams).clear();
    ((TElHTTPParams) FRequestParameters).setContentLength(-1L);
    // 5 = DELETE
    result = performRequest(5, URL);
    return result;
  }

  public final int trace(String URL) {
    int result = 0;
    ((java.util.ArrayList) FDataStreams).clear();
    ((TElHTTPParams) FRequestParameters).setContentLength(-1L);
    // 6 = TRACE
    result = performRequest(6, URL);
    return result;
  }

  public final int post(String URL) {
    int result = 0;
    // post is the only request method here that sets FReadUsingEvent, and nothing here resets it.
    // No body stream is attached, so the length stays -1.
    FReadUsingEvent = true;
    ((java.util.ArrayList) FDataStreams).clear();
    ((TElHTTPParams) FRequestParameters).setContentLength(-1L);
    // 2 = POST
    result = performRequest(2, URL);
    return result;
  }
}
