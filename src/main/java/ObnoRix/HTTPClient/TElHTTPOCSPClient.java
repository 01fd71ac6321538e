/*
 * Sends an OCSP request by HTTP POST to the configured URL and passes the reply to processReply.
 * The HTTPS client is supplied by the caller and not owned. performRequest builds the request with
 * createRequest, posts it, and accepts only a 200 reply whose Content-Type names an OCSP reply or
 * response. It copies the body into ServerReply.Reply, then frees the reply stream and detaches it
 * from the client.
 */
package ObnoRix.HTTPClient;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElOCSPClient;
import ObnoRix.Base.TElOCSPClientRequest;
import ObnoRix.Base.TElOCSPServerErrorParam;
import ObnoRix.Base.TElOCSPServerResultWithReply;
import ObnoRix.HTTPCommon.TElHTTPParams;

public class TElHTTPOCSPClient extends TElOCSPClient {
    protected TElHTTPSClient FHTTPClient;

    static {
        fpc_init_typed_consts_helper();
    }

    public final void setHTTPClient(TElHTTPSClient Value) {
        if (FHTTPClient != Value) {
            FHTTPClient = Value;
        }
    }

    @Override
    public void Destroy() {
        // The client is not owned, so only the reference is dropped.
        FHTTPClient = null;
        super.Destroy();
    }

    public boolean supportsLocation(String URI) {
        String uriOpt = "";
        boolean result = false;
        uriOpt = SBStrUtils.stringToLower(SBStrUtils.stringTrim(URI));
        result = SBStrUtils.stringStartsWith(uriOpt, "http://", true) || SBStrUtils.stringStartsWith(uriOpt, "https://", true);
        return result;
    }

    public int performRequest(TElOCSPServerResultWithReply ServerReply) {
        String CT = "";
        int result = 0;

        int ReplyCode = 0;
        TElMemoryStream ReplyStream = null;
        TElOCSPClientRequest Request = null;
        TElOCSPServerErrorParam ServerErrorParam = null;
        String url = getURL();
        // With no URL or no client, the method returns 79877 without building a request.
        if ((url == null) || (url.length() == 0) || (FHTTPClient == null)) {
            result = 79877;
            return result;
        }

        Request = new TElOCSPClientRequest();
        result = createRequest(Request);
        // A non-zero result from createRequest is returned as is, and no HTTP request is made.
        if (result == 0) {
            ReplyStream = new TElMemoryStream();
            try {
                ((TElHTTPParams) FHTTPClient.getRequestParameters()).setContentType("application/ocsp-request");
                FHTTPClient.setOutputStream(ReplyStream);

                try {
                    ReplyCode = FHTTPClient.post(FURL, Request.Value);
                } catch (EElHTTPSConnectionShutdownError e) {
                    // A connection shutdown gives the same 79878 as a non-200 reply. The finally
                    // block still frees the stream and detaches it.
                    result = 79878;
                    return result;
                }

                if (ReplyCode != 200) {
                    result = 79878;
                } else {
                    CT = FHTTPClient.getHeaderByName(FHTTPClient.getResponseHeaders(), "Content-Type");
                    // Upper-casing makes the match case-insensitive, but it must be exact, so a
                    // type that carries parameters such as a charset falls through to 79875.
                    if ("APPLICATION/OCSP-REPLY".equals(SBStrUtils.upperCase(CT)) || "APPLICATION/OCSP-RESPONSE".equals(SBStrUtils.upperCase(CT))) {
                        ServerReply.Reply = new byte[(int) ReplyStream.getLength()];
                        // An empty body returns 79875 without calling processReply, and leaves
                        // ServerReply.Reply as a zero-length array.
                        if (ServerReply.Reply.length != 0) {
                            ReplyStream.setPosition(0);
                            ReplyStream.read(ServerReply.Reply, 0, ServerReply.Reply.length);
                            ServerErrorParam = new TElOCSPServerErrorParam();
                            // The method's result becomes processReply's code, and
                            // ServerReply.Result receives the error parameter it filled in.
                            result = processReply(ServerReply.Reply, ServerErrorParam);
                            ServerReply.Result = ServerErrorParam.Value;
                        } else {
                            result = 79875;
                        }
                    } else {
                        result = 79875;
                    }
                }
            } finally {
                Object[] os = new Object[] {ReplyStream};
                SBUtils.freeAndNil(os);
                ReplyStream = (TElMemoryStream) os[0];
                // The stream was just freed, so it is detached from the shared client so that the
                // next request does not write into it.
                FHTTPClient.setOutputStream(null);
            }
        }
        return result;
    }

    public TElHTTPSClient getHTTPClient() {
        TElHTTPSClient result = null;
        result = FHTTPClient;
        return result;
    }

    public static void fpc_init_typed_consts_helper() {}
}
