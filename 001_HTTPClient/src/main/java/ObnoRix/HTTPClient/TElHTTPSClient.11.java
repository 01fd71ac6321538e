package ObnoRix.HTTPClient;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElDataStream;
import ObnoRix.Base.TElDictionary;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TSBObjectList;
import ObnoRix.HTTPCommon.EElHTTPSError;
import ObnoRix.HTTPCommon.TElHTTPMultipartList;
import ObnoRix.HTTPCommon.TElHTTPMultipartPart;
import ObnoRix.HTTPCommon.TElHTTPUtils;
import ObnoRix.HTTPCommon.TSBHTTPMultipartMode;
import ObnoRix.SSLClient.TElCustomSimpleSSLClient;

import org.freepascal.rtl.system;

/**
 * HTTP(S) client over the simple SSL client. A request body is queued as data streams in
 * FDataStreams before performRequest runs.
 */
public class TElHTTPSClient extends TElCustomSimpleSSLClient {
   protected  int FServerStatusCode;
   protected  String FServerReasonPhrase;
   protected  long FContentLength;
   protected  java.util.Date FDate;
   protected  boolean FReadUsingEvent;
   protected  TSBHTTPKeepAlivePolicy FKeepAlivePolicy;
   /**
    * Request body pieces, in sending order. Every request method clears this list before queuing a
    * new body.
    */
   protected  TSBObjectList FDataStreams;
   protected  int FRequestCompressionLevel;
   protected  boolean FRequestCompressionGZip;
   protected  TElStream FOutputStream;
   protected  boolean FDoReconnect;
   protected  boolean FSSLEnabled;
   protected  TElDictionary FAuthHeadersMap;
   protected TElHTTPRequestParams FRequestParameters;
   protected TElStringList FRequestHeaders;
   protected TElStringList FResponseHeaders;
   protected TElStringList FRequestCookies;
   protected TElStringList FResponseCookies;

   // State shared between postMultipart and formatPartHeaders
   private  static class PostMultipartVars {
    public TSBHTTPMultipartMode MultipartMode;
    public String Charset;
    public TElHTTPSClient owner;
  }

  public final int postMultipart(String URL, TSBHTTPMultipartMode MultipartMode, String RelatedStart, String RelatedStartInfo, String RelatedType, TElHTTPMultipartList PartsList, String Charset) {
    int result = 0;
    PostMultipartVars _v = new PostMultipartVars();
    String Boundary = "";
    String s = "";
    byte[] Buf = new byte[0];
    int I = 0;
    TElHTTPMultipartPart Part = null;
    _v.Charset = Charset;
    _v.owner = this;
    _v.MultipartMode = MultipartMode;
    _v.owner.FDataStreams.clear();
    (_v.owner.FRequestParameters).setContentLength(-1);
    // This check runs after the queued data streams and content length were reset, so a rejected
    // call still discards the previous body.
    if ((PartsList == null) || (PartsList.getCount() == 0)) {
      throw new EElHTTPSError("Invalid PartsList parameter");
    }
    Boundary = "-----------------------------114781935816962";
    // The header gives the boundary minus its first two characters (stringSubstring is 1-based),
    // while body delimiter lines use Boundary whole, so Boundary must keep at least two leading
    // hyphens.
    if (_v.MultipartMode.fpcOrdinal() == 0) {
      // form data: the boundary in the header is given without its leading "--"
      String[] _t0 = new String[] { "" };
      system.fpc_unicodestr_concat(_t0, "multipart/form-data; boundary=", SBStrUtils.stringSubstring(Boundary,3,(Boundary == null ? 0 : Boundary.length()) - 2));
      _v.owner.FRequestParameters.setContentType(_t0[0]);
    } else if (_v.MultipartMode.fpcOrdinal() == 1) {
      // related
      String[] _t1 = new String[] { s };
      system.fpc_unicodestr_concat_multi(_t1, new String[] { "multipart/related; boundary=", SBStrUtils.stringSubstring(Boundary,3,(Boundary == null ? 0 : Boundary.length()) - 2), "; start=\"", RelatedStart, "\"" });
      s = _t1[0];
      if ((RelatedStartInfo == null ? 0 : RelatedStartInfo.length()) > 0) {
        _t1 = new String[] { s };
        system.fpc_unicodestr_concat_multi(_t1, new String[] { s, "; start-info=\"", RelatedStartInfo, "\"" });
        s = _t1[0];
      }
      if ((RelatedType == null ? 0 : RelatedType.length()) > 0) {
        _t1 = new String[] { s };
        system.fpc_unicodestr_concat_multi(_t1, new String[] { s, "; type=\"", RelatedType, "\"" });
        s = _t1[0];
      }
      _v.owner.FRequestParameters.setContentType(s);
    }
    { int _stop=PartsList.getCount()-1; I=0;if ( I<=_stop) do {
      Part = (PartsList.getPart(I));
      String[] _t2 = new String[] { s };
      // This overwrites s, including the related-mode content type built above. Each part starts
      // with its delimiter line, its header block and a CRLF that ends the headers.
      system.fpc_unicodestr_concat_multi(_t2, new String[] { Boundary, "\r\n", formatPartHeaders(_v,Part), "\r\n" });
      s = _t2[0];
      // From the second part on, a CRLF is put before the delimiter to end the previous part's
      // body. The first part gets no preamble.
      if (I > 0) {
        _t2 = new String[] { s };
        system.fpc_unicodestr_concat(_t2,"\r\n",s);
        s = _t2[0];
      }
      // A part without a stream has its field value appended to its header text and sent as a
      // single buffer.
      if (Part.getStream() == null) {
        _t2 = new String[] { "" };
        system.fpc_unicodestr_concat(_t2,s,Part.getFieldValue());
        Buf = SBUtils.bytesOfString(_t2[0]);
        _v.owner.FDataStreams.add(new TElDataStream(Buf));
      } else {
        // For a streamed part, the header text is queued first, then the part's stream.
        // Part.getCloseStream is passed along with the stream.
        Buf = SBUtils.bytesOfString(s);
        _v.owner.FDataStreams.add(new TElDataStream(Buf));
        _v.owner.FDataStreams.add(new TElDataStream(Part.getStream(),Part.getCloseStream()));
      }
      if (I >= _stop) break;
    I++;} while(true);}
    String[] _t3 = new String[] { "" };
    // The closing delimiter is CRLF, Boundary, "--", CRLF.
    system.fpc_unicodestr_concat_multi(_t3, new String[] { "\r\n", Boundary, "--", "\r\n" });
    Buf = SBUtils.bytesOfString(_t3[0]);
    _v.owner.FDataStreams.add(new TElDataStream(Buf));
    byte[][] BufRef = new byte[][] { Buf };
    SBUtils.releaseArray(BufRef);
    Buf = BufRef[0];
    String[] _t4 = new String[] { Boundary };
    SBUtils.releaseString(_t4);
    Boundary = _t4[0];
    _t4 = new String[] { s };
    SBUtils.releaseString(_t4);
    s = _t4[0];
    result = _v.owner.performRequest(2,URL);
    return result;
  }

  // Builds the header block of one multipart part
  public static final String formatPartHeaders(PostMultipartVars _v, TElHTTPMultipartPart Part) {
    String result = "";
    String s = "";
    TElStringList PartRequestHeaders = null;
    PartRequestHeaders = new TElStringList();
    try {
      // A default Content-Disposition is built only in form-data mode and only when the part has
      // none of its own. The filename parameter is added only if the filename is non-empty.
      if (((Part.getContentDisposition() == null ? 0 : Part.getContentDisposition().length()) == 0) && (_v.MultipartMode.fpcOrdinal() == 0)) {
        String[] _t0 = new String[] { s };
        system.fpc_unicodestr_concat_multi(_t0, new String[] { "form-data; name=\"", _v.owner.encodeFieldValue(Part.getFieldName(),_v.Charset), "\"" });
        s = _t0[0];
        if ((Part.getFilename() == null ? 0 : Part.getFilename().length()) > 0) {
          _t0 = new String[] { s };
          system.fpc_unicodestr_concat_multi(_t0, new String[] { s, "; filename=\"", _v.owner.encodeFieldValue(Part.getFilename(),_v.Charset), "\"" });
          s = _t0[0];
        }
        _v.owner.setHeaderByName(PartRequestHeaders,"Content-Disposition",s);
        _t0 = new String[] { s };
        SBUtils.releaseString(_t0);
        s = _t0[0];
      }
      if ((Part.getContentType() == null ? 0 : Part.getContentType().length()) > 0) {
        _v.owner.setHeaderByName(PartRequestHeaders,"Content-Type", Part.getContentType());
      }
      if ((Part.getContentID() == null ? 0 : Part.getContentID().length()) > 0) {
        _v.owner.setHeaderByName(PartRequestHeaders,"Content-ID", Part.getContentID());
      }
      if ((Part.getContentTransferEncoding() == null ? 0 : Part.getContentTransferEncoding().length()) > 0) {
        _v.owner.setHeaderByName(PartRequestHeaders,"Content-Transfer-Encoding", Part.getContentTransferEncoding());
      }
      if ((Part.getContentDescription() == null ? 0 : Part.getContentDescription().length()) > 0) {
        _v.owner.setHeaderByName(PartRequestHeaders,"Content-Description", Part.getContentDescription());
      }
      // An explicit disposition never collides with the default one, because the default is built
      // only when this value is empty.
      if ((Part.getContentDisposition() == null ? 0 : Part.getContentDisposition().length()) > 0) {
        _v.owner.setHeaderByName(PartRequestHeaders,"Content-Disposition", Part.getContentDisposition());
      }
      // Custom headers are merged after all standard ones.
      if (Part.getCustomHeaders().getCount() > 0) {
        TElHTTPUtils.mergeHeaders(Part.getCustomHeaders(),PartRequestHeaders);
      }
      result = PartRequestHeaders.getText();
    } finally {
      Object[] _o = new Object[] { PartRequestHeaders };
      SBUtils.freeAndNil(_o);
      PartRequestHeaders = (TElStringList) _o[0];
    }
    return result;
  }

  public final int put(String URL) {
    int result = 0;
    // Only this body-less overload sets FReadUsingEvent. The other put overloads leave it
    // unchanged.
    FReadUsingEvent = true;
    FDataStreams.clear();
    FRequestParameters.setContentLength(-1);
    result = performRequest(7,URL);
    return result;
  }

  public final int put(String URL, String Content) {
    int result = 0;
    byte[] Tmp = new byte[0];
    TElMemoryStream S = null;
    S = new TElMemoryStream();
    // String content is sent as UTF-8 bytes.
    Tmp = SBStrUtils.strToUTF8(Content);
    S.write(Tmp,0,(Tmp == null ? 0 : Tmp.length));
    byte[][] TmpRef = new byte[][] { Tmp };
    SBUtils.releaseArray(TmpRef);
    Tmp = TmpRef[0];
    // The stream is rewound so the request reads it from the start. The data stream is created
    // with true, so it owns the temporary stream.
    S.setPosition(0);
    FDataStreams.clear();
    FRequestParameters.setContentLength(-1);
    FDataStreams.add(new TElDataStream(S,true));
    result = performRequest(7,URL);
    return result;
  }

  public final int put(String URL, byte[] Content) {
    int result = 0;
    TElMemoryStream S = null;
    S = new TElMemoryStream();
    // A null array is written with length zero.
    S.write(Content,0,(Content == null ? 0 : Content.length));
    S.setPosition(0);
    FDataStreams.clear();
    FRequestParameters.setContentLength(-1);
    FDataStreams.add(new TElDataStream(S,true));
    result = performRequest(7,URL);
    return result;
  }

  public final int put(String URL, byte[] Content, int StartIndex, int Count) {
    int result = 0;
    TElMemoryStream S = null;
    S = new TElMemoryStream();
    // StartIndex and Count are passed on without any range check here.
    S.write(Content,StartIndex,Count);
    S.setPosition(0);
    FDataStreams.clear();
    FRequestParameters.setContentLength(-1);
    FDataStreams.add(new TElDataStream(S,true));
    result = performRequest(7,URL);
    return result;
  }

  public final int put(String URL, TElStream Content, boolean CloseStream) {
    int result = 0;
    FRequestParameters.setContentLength(-1);
    FDataStreams.clear();
    // CloseStream decides whether the caller's stream is handed over to the data stream.
    FDataStreams.add(new TElDataStream(Content,CloseStream));
    result = performRequest(7,URL);
    return result;
  }

  public final void cancelRequest() {
    // Queued streams are moved and freed before the connection is closed. The reconnect flag is
    // cleared last.
    moveStreamsToSent(true,true);
    freeAfterReceiving();
    close(false);
    FDoReconnect = false;
  }

  public final String getHeaderByName(TElStringList Headers, String Header) {
    String result = "";
    String s = "";
    String UpHeader = "";
    int I = 0;
    int Ind = 0;
    result = "";
    UpHeader = SBStrUtils.stringToUpper(Header);
    { int _stop=Headers.getCount() - 1; I=0;if ( I<=_stop) do {
      s = Headers.getString(I);
      Ind = SBStrUtils.stringIndexOf(s,':');
      // Matching is case-insensitive on the text before the first colon. Ind > 1 skips lines with
      // an empty name. For "Host: x", Ind is 5, the name is "Host" and the value starts at
      // position 7, which assumes exactly one space after the colon.
      if ((Ind > 1) && (SBUtils.compareStr(UpHeader,SBStrUtils.stringToUpper(SBStrUtils.stringSubstring(s,1,Ind - 1))) == 0)) {
        result = SBStrUtils.stringSubstring(s,Ind + 2);
        return result;
      }
      if (I >= _stop) break;
    I++;} while(true);}
    return result;
  }

  public final void getHeadersByName(TElStringList Headers, String Header, TElStringList Res) {
    String s = "";
    String UpHeader = "";
    int I = 0;
    int Ind = 0;
    UpHeader = SBStrUtils.stringToUpper(Header);
    { int _stop=Headers.getCount() - 1; I=0;if ( I<=_stop) do {
      s = Headers.getString(I);
      Ind = SBStrUtils.stringIndexOf(s,':');
      if ((Ind > 1) && (SBUtils.compareStr(UpHeader,SBStrUtils.stringToUpper(SBStrUtils.stringSubstring(s,1,Ind - 1))) == 0)) {
        Res.add(SBStrUtils.stringSubstring(s,Ind + 2));
      }
      if (I >= _stop) break;
    I++;} while(true);}
  }

  public final void setHeaderByName(TElStringList Headers, String Header, String Value) {
    TElHTTPUtils.setHeaderByName(Headers,Header,Value);
  }

  public final void setRequestHeader(String Header, String Value) {
    setHeaderByName(FRequestHeaders,Header,Value);
  }

  /**
   * Only headers and cookies are cleared. Request parameters and the auth cache stay as they are.
   */
  public final void clearRequest() {
    FRequestHeaders.clear();
    FRequestCookies.clear();
  }

  public final void clearResponse() {
    FResponseHeaders.clear();
    FResponseCookies.clear();
  }

  public final void clearAuthCache() {
    FAuthHeadersMap.clear();
  }
  /**
   * The returned list is the client's own, so changes made by the caller alter this client's
   * state.
   */
  public TElStringList getRequestHeaders(){
    TElStringList result = null;
    result = FRequestHeaders;
    return result;
  }

  public TElStringList getResponseHeaders(){
    TElStringList result = null;
    result = FResponseHeaders;
    return result;
  }

  public TElStringList getRequestCookies(){
    TElStringList result = null;
    result = FRequestCookies;
    return result;
  }

  public TElStringList getResponseCookies(){
    TElStringList result = null;
    result = FResponseCookies;
    return result;
  }

  public int getServerStatusCode(){
    int result = 0;
    result = FServerStatusCode;
    return result;
  }

  public String getServerReasonPhrase(){
    String result = "";
    result = FServerReasonPhrase;
    return result;
  }

  public long getContentLength(){
    long result = 0;
    result = FContentLength;
    return result;
  }

  public java.util.Date getDate(){
    java.util.Date result = null;
    result = FDate;
    return result;
  }

  public TElStream getOutputStream(){
    TElStream result = null;
    result = FOutputStream;
    return result;
  }

  public boolean getSSLEnabled(){
    boolean result = false;
    result = FSSLEnabled;
    return result;
  }

  public void setSSLEnabled(boolean __fpc_newval__) {
    FSSLEnabled = __fpc_newval__ ;
  }
  public TElHTTPRequestParams getRequestParameters(){
    TElHTTPRequestParams result = null;
    result = FRequestParameters;
    return result;
  }

  public int getRequestCompressionLevel(){
    int result = 0;
    result = FRequestCompressionLevel;
    return result;
  }

  public void setRequestCompressionLevel(int __fpc_newval__) {
    FRequestCompressionLevel = __fpc_newval__ ;
  }
  public boolean getRequestCompressionGZip(){
    boolean result = false;
    result = FRequestCompressionGZip;
    return result;
  }

  public void setRequestCompressionGZip(boolean __fpc_newval__) {
    FRequestCompressionGZip = __fpc_newval__ ;
  }
  public TSBHTTPKeepAlivePolicy getKeepAlivePolicy(){
    TSBHTTPKeepAlivePolicy result = TSBHTTPKeepAlivePolicy.kapStandardDefined;
    result = FKeepAlivePolicy;
    return result;
  }

}
