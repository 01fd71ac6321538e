package ObnoRix.HTTPClient;
import ObnoRix.Base.SBEncoding;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElDataStream;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBObjectList;
import ObnoRix.HTTPCommon.TElHTTPMultipartList;
import ObnoRix.HTTPCommon.TSBHTTPMultipartMode;
import ObnoRix.SSLClient.TElCustomSimpleSSLClient;

// Class TElHTTPSClient
public class TElHTTPSClient extends TElCustomSimpleSSLClient {

    protected TElHTTPRequestParams FRequestParameters;

    protected TSBObjectList FDataStreams;

    public final int post(String URL, String Content) {
        byte[] Tmp = new byte[0];
        TElMemoryStream S;
        int Result;
        S = new TElMemoryStream();
        Tmp = SBStrUtils.strToUTF8(Content);
// Convert to utf - 8
        S.write(Tmp, 0, Tmp != null ? Tmp.length : 0);
        byte[][] TmpRef = new byte[][] { Tmp };
        // The UTF-8 bytes are released once copied into the stream.
        SBUtils.releaseArray(TmpRef);
        Tmp = TmpRef[0];
        // Rewind so the request reads the body from its first byte.
        S.setPosition(0);
        FDataStreams.clear();
        // The memory stream is created here, so the list closes it once the request is done.
        FDataStreams.add(new TElDataStream(S, true));
        FRequestParameters.setContentLength(-1);// Content length is not set explicitly.

        Result = performRequest(2, URL);
        return Result;
    }

    public final int post(String URL, byte[] Content) {
        TElMemoryStream S;
        int Result;
        S = new TElMemoryStream();
        S.write(Content, 0, Content != null ? Content.length : 0);
        S.setPosition(0);
        FDataStreams.clear();
        FDataStreams.add(new TElDataStream(S, true));
        FRequestParameters.setContentLength(-1);// Content length is not set explicitly.

        Result = performRequest(2, URL);
        return Result;
    }

    public final int post(String URL, TElStream Content, boolean CloseStream) {
        int Result;
        FDataStreams.clear();
        // The caller's stream is sent from its current position. CloseStream decides whether it is
        // closed with the list.
        FDataStreams.add(new TElDataStream(Content, CloseStream));
        FRequestParameters.setContentLength(-1);// Content length is not set explicitly.

        Result = performRequest(2, URL);
        return Result;
    }

    public final int postWebForm(String URL, TElStringList Fields, String FileField, String FileName, TElStream FileStream, String ContentType, boolean CloseStream) {
        int Result;
        Result = postWebForm(URL, Fields, FileField, FileName, FileStream, ContentType, CloseStream, "");
        return Result;
    }

    public final int postWebForm(String URL, TElStringList Fields, String FileField, String FileName, TElStream FileStream, String ContentType, boolean CloseStream, String Charset) {
        int Result;
        TSBBoolean ValueExists = new TSBBoolean();
        String Boundary;
        String ParamName;
        String ParamValue;
        byte[] Buf;
        byte[] Tmp1;
        byte[] Tmp2;
        String EncVal;
        String S;
        int J;
        TElMemoryStream MS;
        // Resets the flag that splitParam sets for each field.
        TSBBoolean.assign(false).fpcDeepCopy(ValueExists);
        Boundary = "";
        ParamName = "";
        ParamValue = "";
        EncVal = "";
        S = "";
        Buf = new byte[0];
// Prepare our request stream(s).
        FDataStreams.clear();
        FRequestParameters.setContentLength(-1);
        if (FileStream == null) {
// There's no need in multipart/form - data waste
            if (!SBStrUtils.stringIsEmpty(ContentType)) {
                FRequestParameters.setContentType(ContentType);
            } else {
                // Without a file, a plain URL-encoded form is sent unless the caller supplies
                // another content type.
                FRequestParameters.setContentType("application/x-www-form-urlencoded");
            }
            // When Fields is null no stream is added, and the request goes out with an empty body.
            if (Fields != null) {
// Fill in the main stream using the fields specified
                Buf = new byte[0];
                for (J = 0; J <= Fields.getCount() - 1; J++) {
// Split the field into name and value
                    String[] NameRef = new String[] { ParamName };
                    String[] ValueRef = new String[] { ParamValue };
                    splitParam(Fields.getString(J), NameRef, ValueRef, ValueExists);
                    ParamName = NameRef[0];
                    ParamValue = ValueRef[0];
                    if (TSBBoolean.not(ValueExists)) {
                        // A field without a value is sent as its encoded name alone, unless it
                        // ends with "=".
                        if (ParamName.charAt(ParamName.length() - 1) != '=') {
                            EncVal = SBEncoding.urlEncode(ParamName, Charset);
                        } else {
                            // A field given as "name=" with no value keeps its trailing "="
                            // unencoded: for "flag=" only "flag" is URL-encoded and "=" is
                            // appended after it.
                            S = SBStrUtils.stringSubstring(ParamName, 1, ParamName.length() - 1);
                            EncVal = SBEncoding.urlEncode(S, Charset);
                            EncVal = EncVal + "=";
                            String[] SRef = new String[] { S };
                            SBUtils.releaseString(SRef);
                            S = SRef[0];
                        }
                    } else {
                        EncVal = SBEncoding.urlEncode(ParamName, Charset) + "=" + SBEncoding.urlEncode(ParamValue, Charset);
                    }
                    Tmp1 = Buf;
                    // Pairs are joined by "&", so the separator goes before every pair except the
                    // first.
                    if (J != 0) {
// Second and further values should begin with "&"
                        Tmp2 = SBUtils.bytesOfString("&" + EncVal);
                    } else {
                        Tmp2 = SBUtils.bytesOfString(EncVal);
                    }
                    Buf = SBUtils.sbConcatArrays(Tmp1, Tmp2);
                    byte[][] Tmp1Ref = new byte[][] { Tmp1 };
                    SBUtils.releaseArray(Tmp1Ref);
                    Tmp1 = Tmp1Ref[0];
                    byte[][] Tmp2Ref = new byte[][] { Tmp2 };
                    SBUtils.releaseArray(Tmp2Ref);
                    Tmp2 = Tmp2Ref[0];
                }
// Only add stream if there're any fields at all
                MS = new TElMemoryStream();
                MS.write(Buf, 0, Buf != null ? Buf.length : 0);
                byte[][] BufRef = new byte[][] { Buf };
                SBUtils.releaseArray(BufRef);
                Buf = BufRef[0];
                MS.setPosition(0);
                FDataStreams.add(new TElDataStream(MS, true));
            }
        } else {
// We're uploading file; prepare request parameters.
// Set default content type if none is given.
            if (SBStrUtils.stringIsEmpty(ContentType)) {
                // An upload with no content type given is labelled as generic binary data.
                ContentType = "application/octet-stream";
            }
            Boundary = "-----------------------------114782935826962";
            // The header boundary drops the first two dashes of Boundary, so every delimiter
            // written into the body as Boundary reads as "--" plus the announced boundary, as
            // multipart/form-data requires.
            FRequestParameters.setContentType("multipart/form-data; " + "boundary=" + SBStrUtils.stringSubstring(Boundary, 3, Boundary.length() - 2));
            Buf = new byte[0];
            if (Fields != null && Fields.getCount() > 0) {
                for (J = 0; J <= Fields.getCount() - 1; J++) {
                    String[] NameRef = new String[] { ParamName };
                    String[] ValueRef = new String[] { ParamValue };
                    splitParam(Fields.getString(J), NameRef, ValueRef, ValueExists);
                    ParamName = NameRef[0];
                    ParamValue = ValueRef[0];
                    // A field without a value still gets a part, with an empty value.
                    if (TSBBoolean.not(ValueExists)) {
                        ParamValue = "";
                    }
                    EncVal = encodeFormData(ParamName, ParamValue, Boundary);
                    Tmp1 = Buf;
// Putting encoded data into the first stream
                    Tmp2 = SBUtils.bytesOfString(EncVal);
                    Buf = SBUtils.sbConcatArrays(Tmp1, Tmp2);
                    byte[][] Tmp1Ref = new byte[][] { Tmp1 };
                    SBUtils.releaseArray(Tmp1Ref);
                    Tmp1 = Tmp1Ref[0];
                    byte[][] Tmp2Ref = new byte[][] { Tmp2 };
                    SBUtils.releaseArray(Tmp2Ref);
                    Tmp2 = Tmp2Ref[0];
                }
            }
// Add first param stream to list
            MS = new TElMemoryStream();
            MS.write(Buf, 0, Buf != null ? Buf.length : 0);
            byte[][] BufRef = new byte[][] { Buf };
            SBUtils.releaseArray(BufRef);
            Buf = BufRef[0];
            MS.setPosition(0);
            FDataStreams.add(new TElDataStream(MS, true));
// Add second param stream to list
            MS = new TElMemoryStream();
// HTTP block header for the second param stream, with filename
            S = Boundary + "\r\n" + "Content-Disposition: form-data; name=\"" + encodeFieldValue(FileField, Charset) + "\"; filename=\"" + encodeFieldValue(FileName, Charset) + "\"" + "\r\n" + "Content-Type: " + ContentType + "\r\n\r\n";
            Buf = SBUtils.bytesOfString(S);
            MS.write(Buf, 0, Buf != null ? Buf.length : 0);
            MS.setPosition(0);
            FDataStreams.add(new TElDataStream(MS, true));
            // The file stream is sent as it is. CloseStream decides whether it is closed with the
            // list or left open for the caller.
            FDataStreams.add(new TElDataStream(FileStream, CloseStream));
            // The leading CRLF ends the file content, and the delimiter followed by "--" closes
            // the multipart body.
            S = "\r\n" + Boundary + "--" + "\r\n";
            Buf = SBUtils.bytesOfString(S);
            MS = new TElMemoryStream();
            MS.write(Buf, 0, Buf != null ? Buf.length : 0);
            byte[][] EndBufRef = new byte[][] { Buf };
            SBUtils.releaseArray(EndBufRef);
            Buf = EndBufRef[0];
            MS.setPosition(0);
            FDataStreams.add(new TElDataStream(MS, true));
        }
// Perform the request
        Result = performRequest(2, URL);
        // Working strings are released only after the request, because the request body was built
        // from them.
        String[] BoundaryRef = new String[] { Boundary };
        SBUtils.releaseString(BoundaryRef);
        Boundary = BoundaryRef[0];
        String[] ParamNameRef = new String[] { ParamName };
        SBUtils.releaseString(ParamNameRef);
        ParamName = ParamNameRef[0];
        String[] ParamValueRef = new String[] { ParamValue };
        SBUtils.releaseString(ParamValueRef);
        ParamValue = ParamValueRef[0];
        String[] EncValRef = new String[] { EncVal };
        SBUtils.releaseString(EncValRef);
        EncVal = EncValRef[0];
        return Result;
    }

    public final int postMultipart(String URL, TSBHTTPMultipartMode MultipartMode, TElHTTPMultipartList PartsList) {
        int Result;
        // Posts with no related start, start info or type.
        Result = postMultipart(URL, MultipartMode, "", "", "", PartsList);
        return Result;
    }

    public final int postMultipart(String URL, TSBHTTPMultipartMode MultipartMode, String RelatedStart, String RelatedStartInfo, String RelatedType, TElHTTPMultipartList PartsList) {
        int Result;
        // Uses an empty charset.
        Result = postMultipart(URL, MultipartMode, RelatedStart, RelatedStartInfo, RelatedType, PartsList, "");
        return Result;
    }


}
