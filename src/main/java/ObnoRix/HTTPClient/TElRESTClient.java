/*
 * Wraps an HTTPS client for REST calls whose request bodies are XML documents or JSON entities and
 * whose responses are gathered in an output stream the client owns. Each request first truncates
 * or creates that stream, the inherited request code fills it, and the getResponse* methods rewind
 * and read it as XML, JSON or decoded text. getResponseType classifies the body from the
 * Content-Type header, and extractEncoding with decodeText turn the raw bytes into a string. The
 * post and put overloads serialize content into a temporary memory stream, set a default
 * Content-Type only when none is set, and pass the stream to the inherited stream-based overload.
 */
package ObnoRix.HTTPClient;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElJsonEntity;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TPlConverter;
import ObnoRix.HTTPCommon.TElHTTPParams;
import ObnoRix.XML.TElXMLDOMDocument;

import org.freepascal.rtl.system;

public class TElRESTClient extends TElHTTPSClient {
   /**
    * Passed to saveToStream when XML content is serialized for post and put.
    */
   protected short FXMLCanonicalizationMethod;

   /**
    * Charset used to serialize XML request bodies; the public constructor sets it to utf-8.
    */
   protected String FXMLCharset;

   /**
    * Zero selects compact JSON output; any other character makes post and put write indented JSON.
    */
   protected char FJSONIndentChar;

   /**
    * Indent width per nesting level, used only when FJSONIndentChar is non-zero.
    */
   protected int FJSONCharsPerIndentLevel;

   static {
      fpc_init_typed_consts_helper();
   }

   @Override
   protected void initiateRequest(int Method, String URL) {
      // Truncating the existing stream keeps a new response from being appended to the previous
      // one and keeps a stream the caller installed.
      if (super.FOutputStream != null) {
         super.FOutputStream.setSize(0L);
      } else {
         // Goes through setOutputStream so a stream created here is owned the same way as a
         // caller-supplied one.
         this.setOutputStream(new TElMemoryStream());
      }

      // The stream must be ready before the inherited request starts writing the response into it.
      super.initiateRequest(Method, URL);
   }

   @Override
   public void setOutputStream(TElStream Stream) {
      // The client owns its output stream, so the previous one is freed before the new one
      // replaces it; a caller must not use a stream after it has been replaced.
      if (super.FOutputStream != null) {
         Object[] os = new Object[]{super.FOutputStream};
         SBUtils.freeAndNil(os);
         super.FOutputStream = (TElStream)os[0];
      }

      super.FOutputStream = Stream;
   }

   // Reads the charset parameter of the response Content-Type header; defaults to utf-8.
   protected final String extractEncoding() {
      String result = "";
      int p = 0;
      int L = 0;
      String Ct = "";
      String Enc = "";
      result = "utf-8";
      Ct = this.getHeaderByName(this.getResponseHeaders(), "Content-Type");
      // The position is treated as 1-based, and anything below 1 means the parameter is absent and
      // the utf-8 default stands.
      p = SBStrUtils.stringIndexOf(Ct, "charset=");
      if (p >= 1) {
         Enc = "";
         if (Ct == null) {
            L = 0;
         } else {
            L = Ct.length();
         }

         // p now points at the first character of the value; for "text/xml; charset=iso-8859-1"
         // the match is at 11, so p becomes 19, the 'i'.
         p += 8;
         if (L >= p) {
            // Stepped back once because the loop increments before reading each character.
            --p;
            do {
               ++p;
               // Characters are appended one at a time, so the value is copied exactly as written.
               if (Ct.charAt(p - 1) != ';') {
                  String[] ss = new String[]{""};
                  String[] encHolder = ss;
                  encHolder[0] = Enc;
                  system.fpc_unicodestr_concat(encHolder, Enc, system.fpc_uchar_to_unicodestr(Ct.charAt(p - 1)));
                  Enc = encHolder[0];
               }
               // The value ends at the next parameter.
            } while(L > p && Ct.charAt(p) != ';');
         }

         // If "charset=" ends the header, the result is an empty string rather than utf-8.
         result = Enc;
      }

      return result;
   }

   /**
    * Converts the whole response body to a string. Bytes declared as utf-8 are read directly; any
    * other charset is first converted to utf-8 through TPlConverter into a temporary stream. The
    * output stream must exist, which getResponseText checks before calling.
    */
   protected final String decodeText() {
      String result = "";
      byte[] Buf = new byte[0];
      String ScrCharset = "";
      TPlConverter Conv = null;
      TElMemoryStream MS = null;
      ScrCharset = this.extractEncoding();
      super.FOutputStream.setPosition(0L);
      // The charset is lowered first, so "UTF-8" also takes the direct path.
      if (system.fpc_unicodestr_compare_equal(SBStrUtils.stringToLower(ScrCharset), "utf-8") == 0) {
         // The buffer is sized from the stream length cast to int, so the whole body is read in
         // one call.
         Buf = (byte[])system.fpc_setlength_dynarr_generic(Buf, new byte[(int)(super.FOutputStream.getLength())], false, true);
         super.FOutputStream.read(Buf, 0, Buf != null ? Buf.length : 0);
      } else {
         Conv = new TPlConverter();
         MS = new TElMemoryStream();

         try {
            Conv.setSrcCharsetName(ScrCharset);
            Conv.setDstCharsetName("utf-8");
            Conv.convert(super.FOutputStream, MS, (short)0, 0);
            MS.setPosition(0L);
            Buf = (byte[])system.fpc_setlength_dynarr_generic(Buf, new byte[(int)(MS.getLength())], false, true);
            MS.read(Buf, 0, Buf != null ? Buf.length : 0);
         } finally {
            Object[] msHolder = new Object[]{MS};
            SBUtils.freeAndNil(msHolder);
            MS = (TElMemoryStream)msHolder[0];
            Object[] convHolder = new Object[]{Conv};
            SBUtils.freeAndNil(convHolder);
            Conv = (TPlConverter)convHolder[0];
         }
      }

      result = SBStrUtils.utf8ToStr(Buf);
      byte[][] bs = new byte[][]{new byte[0]};
      byte[][] bufHolder = bs;
      bufHolder[0] = Buf;
      SBUtils.releaseArray(bufHolder);
      Buf = bufHolder[0];
      return result;
   }

   /**
    * Returns 1 for XML content types, 2 for JSON or JavaScript content types and 0 for anything
    * else. XML is checked first, so a header matching both kinds yields 1.
    */
   public final short getResponseType() {
      String Ct = "";
      short result = 0;
      Ct = this.getHeaderByName(this.getResponseHeaders(), "Content-Type");
      if (!SBRESTClient.contains(Ct, "application/xml") && !SBRESTClient.contains(Ct, "text/xml")) {
         if (!SBRESTClient.contains(Ct, "application/json")
            && !SBRESTClient.contains(Ct, "application/x-javascript")
            && !SBRESTClient.contains(Ct, "text/javascript")
            && !SBRESTClient.contains(Ct, "text/x-javascript")
            && !SBRESTClient.contains(Ct, "text/x-json")
            && !SBRESTClient.contains(Ct, "text/json")) {
            result = 0;
         } else {
            result = 2;
         }
      } else {
         result = 1;
      }

      return result;
   }

   /**
    * Returns null when there is no output stream or it is empty; otherwise returns a new document
    * the caller owns, parsed from the start of the stream.
    */
   public final TElXMLDOMDocument getResponseXML() {
      TElXMLDOMDocument result = null;
      result = null;
      if (super.FOutputStream == null || super.FOutputStream.getLength() <= 0L) {
         result = null;
      } else {
         result = new TElXMLDOMDocument();

         try {
            super.FOutputStream.setPosition(0L);
            result.loadFromStream(super.FOutputStream);
         } catch (Throwable e) {
            Object[] os = new Object[]{result};
            SBUtils.freeAndNil(os);
            result = (TElXMLDOMDocument)os[0];
            throw e;
         }
      }

      return result;
   }

   /**
    * Returns null for a missing or empty body; otherwise reads the whole body from position 0 and
    * parses the raw bytes, with no charset conversion.
    */
   public final TElJsonEntity getResponseJSON() {
      byte[] Buf = new byte[0];
      TElJsonEntity result = null;
      result = null;
      if (super.FOutputStream == null || super.FOutputStream.getLength() <= 0L) {
         result = null;
      } else {
         Buf = (byte[])system.fpc_setlength_dynarr_generic(Buf, new byte[(int)(super.FOutputStream.getLength())], false, true);
         super.FOutputStream.setPosition(0L);
         super.FOutputStream.read(Buf, 0, Buf != null ? Buf.length : 0);
         result = TElJsonEntity.read(TElJsonEntity.class, Buf);
      }

      byte[][] bs = new byte[][]{new byte[0]};
      byte[][] bufHolder = bs;
      bufHolder[0] = Buf;
      SBUtils.releaseArray(bufHolder);
      Buf = bufHolder[0];
      return result;
   }

   /**
    * Returns an empty string when there is no body, so decodeText only runs on a non-empty stream.
    */
   public final String getResponseText() {
      String result = "";
      if (super.FOutputStream == null || super.FOutputStream.getLength() <= 0L) {
         result = SBStrUtils.EmptyString;
      } else {
         result = this.decodeText();
      }

      return result;
   }

   /**
    * Starts with an owned memory stream for responses, utf-8 XML bodies and compact JSON.
    */
   public TElRESTClient() {
      this.FXMLCanonicalizationMethod = 0;
      this.FXMLCharset = "utf-8";
      this.FJSONIndentChar = 0;
      this.FJSONCharsPerIndentLevel = 0;
      super.FOutputStream = new TElMemoryStream();
   }

   /**
    * Leaves the output stream unset; initiateRequest creates one before the first request.
    */
   protected TElRESTClient(boolean WSMode) {
      super(WSMode);
   }

   @Override
   public void Destroy() {
      // Frees the owned output stream before the inherited teardown runs.
      if (super.FOutputStream != null) {
         Object[] os = new Object[]{super.FOutputStream};
         SBUtils.freeAndNil(os);
         super.FOutputStream = (TElStream)os[0];
      }

      String[] ss = new String[]{""};
      String[] charsetHolder = ss;
      charsetHolder[0] = this.FXMLCharset;
      SBUtils.releaseString(charsetHolder);
      this.FXMLCharset = charsetHolder[0];
      super.Destroy();
   }

   /**
    * Sets Content-Type to application/xml only when the request parameters have none, so an
    * explicit type such as text/xml is kept.
    */
   public final int post(String URL, TElXMLDOMDocument Content) {
      int result = 0;
      TElMemoryStream MS = null;
      String Ct = "";
      Ct = ((TElHTTPParams)this.getRequestParameters()).getContentType();
      int ctLength;
      if (Ct == null) {
         ctLength = 0;
      } else {
         ctLength = Ct.length();
      }

      if (ctLength == 0) {
         ((TElHTTPParams)this.getRequestParameters()).setContentType("application/xml");
      }

      // The document is serialized into a temporary stream that is rewound before sending and
      // freed in finally, even if the send fails.
      MS = new TElMemoryStream();

      try {
         Content.saveToStream(MS, this.FXMLCanonicalizationMethod, this.FXMLCharset);
         MS.setPosition(0L);
         result = this.post(URL, MS, false);
      } finally {
         Object[] os = new Object[]{MS};
         SBUtils.freeAndNil(os);
         MS = (TElMemoryStream)os[0];
      }

      return result;
   }

   /**
    * Same flow as the XML post, but for PUT.
    */
   public final int put(String URL, TElXMLDOMDocument Content) {
      int result = 0;
      TElMemoryStream MS = null;
      String Ct = "";
      Ct = ((TElHTTPParams)this.getRequestParameters()).getContentType();
      int ctLength;
      if (Ct == null) {
         ctLength = 0;
      } else {
         ctLength = Ct.length();
      }

      if (ctLength == 0) {
         ((TElHTTPParams)this.getRequestParameters()).setContentType("application/xml");
      }

      MS = new TElMemoryStream();

      try {
         Content.saveToStream(MS, this.FXMLCanonicalizationMethod, this.FXMLCharset);
         MS.setPosition(0L);
         result = this.put(URL, MS, false);
      } finally {
         Object[] os = new Object[]{MS};
         SBUtils.freeAndNil(os);
         MS = (TElMemoryStream)os[0];
      }

      return result;
   }

   /**
    * Content-Type defaults to application/json only when it is empty.
    */
   public final int post(String URL, TElJsonEntity Content) {
      int result = 0;
      TElMemoryStream MS = null;
      String Ct = "";
      Ct = ((TElHTTPParams)this.getRequestParameters()).getContentType();
      int ctLength;
      if (Ct == null) {
         ctLength = 0;
      } else {
         ctLength = Ct.length();
      }

      if (ctLength == 0) {
         ((TElHTTPParams)this.getRequestParameters()).setContentType("application/json");
      }

      MS = new TElMemoryStream();

      try {
         // A zero indent char gives compact output; otherwise the entity is written indented using
         // FJSONIndentChar and FJSONCharsPerIndentLevel.
         if (this.FJSONIndentChar != 0) {
            Content.write(this.FJSONIndentChar, this.FJSONCharsPerIndentLevel, MS);
         } else {
            Content.write(MS);
         }

         MS.setPosition(0L);
         result = this.post(URL, MS, false);
      } finally {
         Object[] os = new Object[]{MS};
         SBUtils.freeAndNil(os);
         MS = (TElMemoryStream)os[0];
      }

      return result;
   }

   /**
    * Same flow as the JSON post, but for PUT.
    */
   public final int put(String URL, TElJsonEntity Content) {
      int result = 0;
      TElMemoryStream MS = null;
      String Ct = "";
      Ct = ((TElHTTPParams)this.getRequestParameters()).getContentType();
      int ctLength;
      if (Ct == null) {
         ctLength = 0;
      } else {
         ctLength = Ct.length();
      }

      if (ctLength == 0) {
         ((TElHTTPParams)this.getRequestParameters()).setContentType("application/json");
      }

      MS = new TElMemoryStream();

      try {
         if (this.FJSONIndentChar != 0) {
            Content.write(this.FJSONIndentChar, this.FJSONCharsPerIndentLevel, MS);
         } else {
            Content.write(MS);
         }

         MS.setPosition(0L);
         result = this.put(URL, MS, false);
      } finally {
         Object[] os = new Object[]{MS};
         SBUtils.freeAndNil(os);
         MS = (TElMemoryStream)os[0];
      }

      return result;
   }

   public short getXMLCanonicalizationMethod() {
      short result = 0;
      result = this.FXMLCanonicalizationMethod;
      return result;
   }

   /**
    * Takes effect on the next XML post or put.
    */
   public void setXMLCanonicalizationMethod(short value) {
      this.FXMLCanonicalizationMethod = value;
   }

   public String getXMLCharset() {
      String result = "";
      result = this.FXMLCharset;
      return result;
   }

   public void setXMLCharset(String value) {
      this.FXMLCharset = value;
   }

   public char getJSONIndentChar() {
      char result = 0;
      result = this.FJSONIndentChar;
      return result;
   }

   /**
    * Setting zero switches JSON request bodies back to compact output.
    */
   public void setJSONIndentChar(char value) {
      this.FJSONIndentChar = value;
   }

   public int getJSONCharsPerIndentLevel() {
      int result = 0;
      result = this.FJSONCharsPerIndentLevel;
      return result;
   }

   public void setJSONCharsPerIndentLevel(int value) {
      this.FJSONCharsPerIndentLevel = value;
   }

   public static void fpc_init_typed_consts_helper() {
   }
}
