/*
 * Runs HTTP and HTTPS requests over the inherited SSL client connection and delivers the decoded
 * response body through events and an optional output stream. Each public request method (get,
 * post, put, postWebForm, postMultipart, customRequest and the rest) puts its body streams into
 * FDataStreams and calls performRequest. performRequest loops over initiateRequest (URL parsing,
 * headers, body framing, header stream), performExchange (sends the streams and pumps the socket)
 * and handleIncomingData (parseHeader, processDataBlock, handleReadyData). Redirects,
 * authentication rounds and retries on a reused connection set FDoReconnect, which makes
 * performRequest run the loop again with state kept in the shared fields. initBeforeSending and
 * the resetConnection methods clear per-exchange state between passes, and startWS runs a
 * WebSocket upgrade on a separate client that copies this one's settings.
 */
package ObnoRix.HTTPClient;

import ObnoRix.Base.AUTH_SEQ;
import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.SBHTTPSConstants;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElDataStream;
import ObnoRix.Base.TElDictionary;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TNotifyEvent;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBHTTPVersion;
import ObnoRix.Base.TSBLicenseType;
import ObnoRix.Base.TSBObjectList;
import ObnoRix.Base.TSBProgressEvent;
import ObnoRix.HTTPCommon.TElCookieManager;
import ObnoRix.HTTPCommon.TElCustomSAMLAdapter;
import ObnoRix.HTTPCommon.TElHTTPChunkedProcessor;
import ObnoRix.HTTPCommon.TElHTTPCompressedProcessor;
import ObnoRix.HTTPCommon.TElHTTPSClientParams;
import ObnoRix.HTTPCommon.TSBHTTPHeadersEvent;
import ObnoRix.SSLClient.EElSSLClientConnectionLostError;
import ObnoRix.SSLClient.EElSimpleSSLClientError;
import ObnoRix.SSLClient.TElCustomSimpleSSLClient;
import ObnoRix.SSLCommon.TSBDataEvent;
import java.util.Date;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;
import ObnoRix.HTTPCommon.TElHTTPUtils;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElStringTokenizer;
import ObnoRix.HTTPCommon.SBHTTPSCommon;
import ObnoRix.Base.SBEncoding;
import ObnoRix.Base.SBHTTPAuth;
import ObnoRix.HTTPCommon.TElHTTPEncodingProcessor;
import ObnoRix.Base.TSBString;
import ObnoRix.Base.ArrayList;
import ObnoRix.Base.EObnoRixError;
import ObnoRix.Base.SBStreams;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TSBInteger;
import ObnoRix.HTTPCommon.TElHTTPCustomRequestParams;
import ObnoRix.HTTPCommon.TElHTTPParams;
import ObnoRix.HTTPCommon.TElWebSocketBase;
import ObnoRix.HTTPCommon.TElHTTPMultipartList;
import ObnoRix.HTTPCommon.TSBHTTPMultipartMode;
import ObnoRix.HTTPCommon.EElHTTPSError;
import ObnoRix.HTTPCommon.TElHTTPMultipartPart;
import org.freepascal.rtl.FpcBaseProcVarType;

/**
 * Holds the whole request and response state in protected fields that the request, parsing and
 * decoding methods share. A single instance handles one request at a time, because each pass
 * overwrites FBuffer, the header lists and the decoder processors.
 */
public class TElHTTPSClient extends TElCustomSimpleSSLClient
{
    protected String FCustomRequestMethod;
    /**
     * Raw received bytes. Until the header is parsed it accumulates the whole response prefix;
     * after that it holds only undecoded content bytes waiting for processDataBlock.
     */
    protected byte[] FBuffer;
    protected TSBHTTPVersion FVersion;
    protected TElHTTPRequestParams FRequestParameters;
    protected TElStringList FRequestHeaders;
    protected TElStringList FResponseHeaders;
    protected TElStringList FRequestCookies;
    protected TElStringList FResponseCookies;
    protected String FHTTPProxyHost;
    protected int FHTTPProxyPort;
    protected String FHTTPProxyUsername;
    protected String FHTTPProxyPassword;
    /**
     * Proxy authentication selector. 1 makes setUpHeaders send Basic proxy credentials at once;
     * handleIncomingData pairs 2 with Digest and 3 with NTLM proxy challenges, and values above 1
     * send Basic only after a Basic challenge.
     */
    protected int FHTTPProxyAuthentication;
    protected TElStringList FHTTPProxyRequestHeaders;
    protected boolean FUseHTTPProxy;
    protected boolean FUseEncryption;
    protected TSBHTTPVersion FServerVersion;
    /**
     * Status code from the last parsed status line; performRequest returns it when FHeaderParsed
     * is set.
     */
    protected int FServerStatusCode;
    protected String FServerReasonPhrase;
    /**
     * Set by parseHeader once a complete header block has been parsed; cleared again for interim
     * 1xx responses (except 101) so the next header block is parsed too.
     */
    protected boolean FHeaderParsed;
    /**
     * Offset in FBuffer where content begins, computed by parseHeader and used by
     * handleIncomingData to cut the header bytes off.
     */
    protected int FContentStart;
    /**
     * Content-Length of the response, or -1 when the server gave none; handleIncomingData compares
     * it with FPassedLength to detect the end of the body.
     */
    protected long FContentLength;
    protected Date FDate;
    protected TElCustomSAMLAdapter FSAMLAdapter;
    protected boolean FUseCompression;
    /**
     * Decoder for Content-Encoding (gzip or deflate) applied after all transfer encodings have
     * been removed.
     */
    protected TElHTTPCompressedProcessor FRespCompressedProcessor;
    /**
     * Decoder used for gzip or deflate tokens in Transfer-Encoding; one instance serves whichever
     * of the two was listed.
     */
    protected TElHTTPCompressedProcessor FRespTransCompressedProcessor;
    /**
     * Encoder for request bodies; initBeforeSending arms it only when compression is on and the
     * request compression level is above zero.
     */
    protected TElHTTPCompressedProcessor FRequCompressedProcessor;
    /**
     * Upper-cased Transfer-Encoding tokens of the current response in header order; freed and
     * rebuilt by parseHeader and freed by doDocumentEnd.
     */
    protected TElStringList FTransferEncodings;
    /**
     * Decoding pipeline buffers, one more than the number of transfer encodings: slot 0 collects
     * raw input, slot i the output of the i-th decoding stage, and the last slot the fully decoded
     * bytes.
     */
    protected byte[][] FTransferEncodingStates;
    protected boolean FIgnoreUnknownTransferEncodings;
    /**
     * True when the body is pulled from the OnDynamicDataNeeded handler during sending; post(URL)
     * and put(URL) set it, and performRequest clears it when it finishes.
     */
    protected boolean FReadUsingEvent;
    protected boolean FChunked;
    /**
     * True when the request body is sent with chunked framing, decided in initiateRequest from the
     * event mode, unknown stream sizes or request compression.
     */
    protected boolean FChunkedReq;
    protected TElHTTPChunkedProcessor FReqChunkedProcessor;
    protected TElHTTPChunkedProcessor FRespChunkedProcessor;
    protected TSBHTTPKeepAlivePolicy FKeepAlivePolicy;
    /**
     * Whether the connection stays open after the current response; set from the keep-alive policy
     * and the request version in setUpHeaders, then revised from the response in parseHeader.
     */
    protected boolean FCurrentKeepAlive;
    /**
     * Set when the whole response body has arrived (or none is expected); it ends the
     * performExchange loop.
     */
    protected boolean FEndOfDocument;
    protected boolean FFatalIOError;
    /**
     * Host and port of the last request sent; initiateRequest closes an open connection when the
     * next target differs from them.
     */
    protected String FPrevHost;
    protected short FPrevPort;
    protected boolean FNTLMAuth;
    protected boolean FForceNTLMAuth;
    protected boolean FDigestAuth;
    protected int FNTLMStep;
    /**
     * Counts Digest challenge rounds within one request; more than 3 makes handleIncomingData
     * throw.
     */
    protected int FDigestStep;
    /**
     * Counts Basic challenge rounds; a nonzero value lets setUpHeaders add Basic credentials even
     * when NTLM or Digest is enabled.
     */
    protected int FBasicStep;
    /**
     * WWW-Authenticate values collected by parseHeader, read by authModifyBefore to choose a
     * scheme and its parameters.
     */
    protected TElStringList FDoAuthor;
    /**
     * Proxy-Authenticate values collected by parseHeader, read by authModifyBefore for the proxy
     * side.
     */
    protected TElStringList FPDoAuthor;
    /**
     * Scheme names in order of preference; authModifyBefore uses the first one that matches a
     * challenge. The constructor fills it with NTLM then Digest.
     */
    protected TElStringList FAuthPrefs;
    /**
     * Tells authModifyBefore (through More) whether the next header continues an authentication
     * exchange already in progress.
     */
    protected boolean FInAuth;
    /**
     * Set from addAuthorizationHeader's More output: true while the chosen scheme needs further
     * rounds, during which the request body is held back.
     */
    protected boolean FMoreAuth;
    /**
     * While set, handleReadyData drops decoded content, so challenge and no-content responses
     * produce no document data.
     */
    protected boolean FSkipData;
    protected boolean FUseOAuth2;
    /**
     * Set when a redirect must resend a request body; sent streams are kept instead of disposed
     * and returnSentStreams puts them back for the next pass.
     */
    protected boolean FIntoDataRedirection;
    /**
     * Stage of the current exchange (handshake, request, response), consulted by performExchange
     * to decide how long to wait on the socket.
     */
    protected TSBHTTPClientConnStage FConnStage;
    protected String FTargetHost;
    protected int FTargetPort;
    protected String FURL;
    protected String FURLBase;
    protected String FURLBase2;
    /**
     * Request streams still to be sent, in send order; initiateRequest puts the header stream at
     * index 0.
     */
    protected TSBObjectList FDataStreams;
    /**
     * Streams already sent, kept so they can be replayed for redirects or authentication rounds,
     * or disposed afterwards.
     */
    protected TSBObjectList FSentStreams;
    protected int FSendBufferSize;
    /**
     * Absolute target of an accepted redirect; performRequest uses it instead of the caller's URL
     * on the next pass and initBeforeSending clears it afterwards.
     */
    protected String FRelocationURL;
    /**
     * Number of redirects followed in the current performRequest call, compared against
     * FMaxRedirections.
     */
    protected int FRelocationCount;
    /**
     * Redirect limit; -1 means no limit, and setMaxRedirections rejects values below -1.
     */
    protected int FMaxRedirections;
    /**
     * Raw content bytes consumed from FBuffer so far, including transfer-encoding framing,
     * compared with FContentLength.
     */
    protected long FPassedLength;
    protected boolean FDocumentStarted;
    protected TNotifyEvent FOnDocumentBegin;
    protected TNotifyEvent FOnDocumentEnd;
    /**
     * Numeric request method: 0 custom, 1 as passed by get, 2 post, 3 head, 4 options, 5 delete, 6
     * trace, 7 put.
     */
    protected int FRequestMethod;
    protected int FRequestCompressionLevel;
    protected boolean FRequestCompressionGZip;
    protected TElStream FOutputStream;
    protected TSBDataEvent FOnData;
    protected TSBHTTPHeadersEvent FOnReceivingHeaders;
    protected TSBHTTPHeadersEvent FOnPreparedHeaders;
    protected TSBHTTPRedirectionEvent FOnRedirection;
    protected TSBHTTPCookieEvent FOnCookie;
    protected TSBProgressEvent FOnProgress;
    protected TSBDataEvent FOnSendData;
    protected TSBHTTPDynamicDataNeededEvent FOnDynamicDataNeeded;
    protected TSBHTTPUnsupportedTransferEncoding FOnUnsupportedTransferEncoding;
    /**
     * Set during an exchange when performRequest must run another pass (redirect, authentication
     * round, stale connection retry); cleared by cancelRequest.
     */
    protected boolean FDoReconnect;
    /**
     * Line delimiter detected in the response header; the constructor sets CRLF and parseHeader
     * updates it.
     */
    protected byte[] FDelimiter;
    /**
     * Total bytes expected to upload, reported through OnProgress; -1 for chunked bodies, whose
     * size isn't known in advance.
     */
    protected long FToUpload;
    protected long FDownloaded;
    protected long FUploaded;
    /**
     * Credentials for the current request, taken from the URL or else from the request parameters.
     */
    protected String FCurUsername;
    protected String FCurPassword;
    protected boolean FUse100Continue;
    /**
     * Set when the current request carries "Expect: 100-continue", making performExchange wait for
     * the interim reply after sending the header.
     */
    protected boolean FUsing100Continue;
    /**
     * Set by handleIncomingData when a 100 status arrives; the 100-continue wait in
     * performExchange ends on it.
     */
    protected boolean F100ContinueReceived;
    protected boolean FSuppressRedirectionContent;
    /**
     * Authentication sequence state for the origin server; pSeq is the same for the proxy. Both
     * are reset by resetAuth.
     */
    protected AUTH_SEQ oSeq;
    protected AUTH_SEQ pSeq;
    protected boolean FSSLEnabled;
    /**
     * Set once any bytes went out in the current pass; performRequest retries a failed exchange
     * only while it is false, and chunk framing starts only after it.
     */
    protected boolean FDataSentInRequest;
    protected TElCookieManager FCookieManager;
    /**
     * Finished authorization headers keyed by request URL, reused by authModifyBefore when
     * FPersistentAuthHeader is on.
     */
    protected TElDictionary FAuthHeadersMap;
    protected boolean FPersistentAuthHeader;
    protected TSBHTTPBeforeWebSocketClientUsedEvent FOnBeforeWebSocketClientUsed;
    protected TSBHTTPWebSocketConnectionEstablishedEvent FOnWebSocketConnectionEstablished;
    /**
     * Format template with one %d placeholder; setUpHeaders writes it into the user agent with the
     * remaining-day count under the version and user-name condition there.
     */
    static String setUpHeaders$$197$SB_EVAL_CONTENT_TPL = "Mozilla/5.0 (Northwind ObnoRix; This is an EVALUATION version that will expire in %d days)";

    static {
        fpc_init_typed_consts_helper();
    }


    /**
     * Runs one logical request and returns the final status code, repeating passes while
     * FDoReconnect is set. It throws when no status line was parsed, and closes the connection on
     * any exception.
     */
    protected final int performRequest(int Method, String URL)
    {
        String CurURL = "";
        int result = 0;
        int PExRes = 0;
        boolean IsActive = false;
        boolean IsKeepAliveRetry = false;
        boolean Closed = false;
        TElHTTPSClientParams Params = null;
        // Throws EElLicenseError unless the license includes either of the two HTTP component
        // types.
        SBUtils.checkLicenseKey();
        if (!(((SBUtils.getLicense().contains(TSBLicenseType.ltHTTPC)) || (SBUtils.getLicense().contains(TSBLicenseType.ltHTTPS)))))
            throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
        FDocumentStarted = false;
        // A complete reset here clears the relocation count and URL, so the redirect limit applies
        // per call.
        resetConnectionComplete();
        // With persistent auth headers, auth state is kept only when a header is stored for this
        // exact URL (trimmed, as authModifyBefore stores it under FURL). Any other URL starts
        // authentication afresh.
        if (FPersistentAuthHeader && !FAuthHeadersMap.containsKey(SBStrUtils.stringTrim(URL)))
            resetAuth();
        IsKeepAliveRetry = false;
        FRequestMethod = Method;
        Closed = false;
        try
        {
            try
            {
                do
                {
                    // -1 marks a pass that has not produced a parsed status yet.
                    result = -1;
                    // A redirect accepted in the previous pass overrides the caller's URL for this
                    // pass.
                    if (!SBStrUtils.stringIsEmpty(FRelocationURL))
                        CurURL = FRelocationURL;
                    else
                        CurURL = SBStrUtils.stringTrim(URL);
                    // A kept-alive connection that already has readable input before a new request
                    // is closed through resetClosedSocket, so the request is not sent over a
                    // connection with unread bytes; getActive then reads false and open runs
                    // below.
                    if (getActive())
                    {
                        if (this.FSocket.canReceive(0))
                        {
                            resetClosedSocket();
                        }

                    }
                    // initiateRequest has to read FRelocationURL through CurURL before
                    // initBeforeSending clears it; only a redirect accepted during this pass
                    // survives to the next one.
                    initiateRequest(FRequestMethod, CurURL);
                    initBeforeSending();
                    // Remembers whether this pass reuses an already open connection; only such
                    // passes qualify for the one automatic retry below.
                    IsActive = getActive();
                    // Cleared before the exchange so only handlers running during this pass can
                    // ask for another one.
                    FDoReconnect = false;
                    if (!getActive())
                    {
                        try
                        {
                            // Both connection errors from open are turned into
                            // EElHTTPSConnectionShutdownError after a forced close; Closed keeps
                            // the outer handler from closing again.
                            open();
                        }
                        catch (EElSSLClientConnectionLostError e)
                        {
                            close(true);
                            Closed = true;
                            throw new EElHTTPSConnectionShutdownError("Connection lost", 100353);
                        }
                        catch (EElSimpleSSLClientError e)
                        {
                            close(true);
                            Closed = true;
                            throw new EElHTTPSConnectionShutdownError("Connection lost", 100353);
                        }

                    }
                    FConnStage = TSBHTTPClientConnStage.csRequest;
                    // Records the target so the next initiateRequest can detect a change of host
                    // or port.
                    FPrevHost = FTargetHost;
                    FPrevPort = (short)(FTargetPort & 0xffff);
                    // Returns 0 when the exchange ended normally, otherwise an error code.
                    PExRes = performExchange();
                    if (PExRes == 0)
                    {
                        if (FHeaderParsed)
                            result = FServerStatusCode;
                        // A connection not marked keep-alive is closed; a kept one is reset fully,
                        // or only partly when another pass follows so relocation and 100-continue
                        // state survive.
                        if (!FCurrentKeepAlive && getActive())
                            close(false);
                        else
                        if (!FDoReconnect)
                            resetConnectionComplete();
                        else
                            resetConnectionPartial();
                        // The SAML adapter sees the finished exchange and may change reconnect,
                        // redirect and method state through applySAMLParams.
                        if (FSAMLAdapter != null)
                        {
                            Params = new TElHTTPSClientParams();
                            try
                            {
                                createSAMLParams(Params);
                                FSAMLAdapter.handlePerformExchange(Params);
                                applySAMLParams(Params);
                            }
                            finally
                            {
                                Object[] paramsRef = new Object[]{Params};
                                SBUtils.freeAndNil(paramsRef);
                                Params = (TElHTTPSClientParams) paramsRef[0];
                            }
                        }

                    }
                    else
                    {
                        // A failed pass on a reused connection with nothing sent yet is retried
                        // once on a fresh connection; a second failure, a new connection or
                        // already-sent data ends the loop.
                        if ((IsActive && !IsKeepAliveRetry) && !FDataSentInRequest)
                        {
                            IsKeepAliveRetry = true;
                            resetConnectionPartial();
                            FDoReconnect = true;
                        }
                        else
                            break;

                    }
                }
                while (!(!FDoReconnect));
                // Without a parsed status the call fails: PExRes 0 gives error 100354, any other
                // value becomes the code of the connection-lost error.
                if (result != -1)
                    return result;
                else
                if (PExRes == 0)
                    throw new EElHTTPSConnectionShutdownError("Connection lost", 100354);
                else
                    throw new EElSSLClientConnectionLostError("Connection lost", PExRes);
            }
            finally
            {
                // Queued TElDataStream entries are freed whatever the outcome, so each request
                // method starts from an empty queue.
                freeDataStreams();
                // Event-driven body mode applies to one call only; post(URL) and put(URL) set it
                // again each time.
                FReadUsingEvent = false;
                CurURL = "";
            }
        }
        catch (Exception e)
        {
            // Any failure closes the connection forcibly unless open already did.
            if (!Closed)
                close(true);
            throw e;
        }

    }

    // Quietly closes a kept-alive connection that already has pending input before it is reused
    private void resetClosedSocket()
    {
        // Closing reports are turned off for this close only and turned back on afterwards.
        this.FReportClosing = false;
        try
        {
            close(false);
        }
        catch (Exception e)
        {
            // Exceptions from the close are swallowed unless defaultExceptionHandler returns true,
            // in which case they propagate.
            if (SBUtils.defaultExceptionHandler(e))
            {
                throw e;
            }
        }

        this.FReportClosing = true;
    }

    /**
     * Clears all per-response state before a pass: header flags, counters, buffers, header and
     * cookie lists and every decoder. It also clears the relocation URL and sets the stage to
     * handshake.
     */
    protected final void initBeforeSending()
    {
        FHeaderParsed = false;
        FDownloaded = 0L;
        FUploaded = 0L;
        FContentStart = 0;
        FContentLength = -1;
        FBuffer = new byte[0];
        FResponseHeaders.clear();
        FResponseCookies.clear();
        FPassedLength = 0;
        FFatalIOError = false;
        FChunked = false;
        // true initializes the request-side chunked processor and false the response side,
        // matching the constructor.
        FReqChunkedProcessor.initialize(true);
        FRespChunkedProcessor.initialize(false);
        FRespCompressedProcessor.reset();
        FRespTransCompressedProcessor.reset();
        FRequCompressedProcessor.reset();
        // Request compression is armed only when compression is on and the level is above zero;
        // FRequestCompressionGZip picks gzip, otherwise deflate.
        if (getUseCompression() && (getRequestCompressionLevel() > 0))
        {
            FRequCompressedProcessor.initialize(true);
            if (!FRequestCompressionGZip)
                FRequCompressedProcessor.setDeflated(true);
            else
                FRequCompressedProcessor.setGzipped(true);
            FRequCompressedProcessor.setCompressionLevel(getRequestCompressionLevel());
        }

        FEndOfDocument = false;
        FPassedLength = 0;
        FRelocationURL = "";
        F100ContinueReceived = false;
        FConnStage = TSBHTTPClientConnStage.csHandshake;
    }

    /**
     * Has an empty body; performExchange calls it once every request stream has been sent.
     */
    protected final void dataRequestSent()
    {

    }

    /**
     * Has an empty body; called before the connection is closed after an exchange ends or fails.
     */
    protected final void freeAfterReceiving()
    {

    }

    /**
     * Resizes FTransferEncodingStates to Count slots and empties each one; parseHeader passes the
     * token count plus one, so "GZIP, CHUNKED" gives 3 slots.
     */
    protected final void initTransferEncodingStates(int Count)
    {
        int i = 0;
        byte[][] newStates = new byte[Count][];
        system.fpc_initialize_array_dynarr(newStates, 0);
        FTransferEncodingStates = (byte[][]) system.fpc_setlength_dynarr_generic(FTransferEncodingStates, newStates, false, true);
        for (i = 0; i <= (FTransferEncodingStates != null ? FTransferEncodingStates.length : 0) - 1; i++)
            FTransferEncodingStates[i] = SBUtils.emptyArray();
    }

    /**
     * Builds the request line "METHOD target VERSION" and inserts it at index 0 of the request
     * headers, then puts any Cookie line at index 1. Method 0 takes FCustomRequestMethod; other
     * values index HTTPCommandStrings with Method - 1, so 1 picks the first entry. It must run
     * after setUpHeaders and authModifyBefore, which clear and append to the same list.
     */
    protected final void composeRequest(int Method, String Path)
    {
        String Cookies = "";
        String Tmp = "";
        String Tmp2 = "";
        int Format = 0;
        if (Method == 0)
            Tmp2 = FCustomRequestMethod;
        else
            Tmp2 = SBHTTPSConstants.HTTPCommandStrings[Method - 1];
        String[] tmpHolder = new String[1];
        system.fpc_initialize_array_unicodestring(tmpHolder,0);
        tmpHolder[0] = Tmp;
        // Example: method string "GET", path "/a" and HTTP/1.1 give "GET /a HTTP/1.1"; the path
        // goes through safePath first.
        system.fpc_unicodestr_concat_multi(tmpHolder,new String[]{Tmp2, " ", SBHTTPSClient.safePath(Path), " ", SBHTTPSConstants.HTTPVersionStrings[FVersion.fpcOrdinal()]});
        Tmp = tmpHolder[0];
        getRequestHeaders().insert(0, Tmp);
        String[] tmpReleaseHolder = new String[1];
        system.fpc_initialize_array_unicodestring(tmpReleaseHolder,0);
        tmpReleaseHolder[0] = Tmp;
        SBUtils.releaseString(tmpReleaseHolder);
        Tmp = tmpReleaseHolder[0];
        String[] tmp2Holder = new String[1];
        system.fpc_initialize_array_unicodestring(tmp2Holder,0);
        tmp2Holder[0] = Tmp2;
        SBUtils.releaseString(tmp2Holder);
        Tmp2 = tmp2Holder[0];
        int[] formatHolder = new int[1];
        // The cookie format returned alongside the line is not used here.
        Cookies = aGetRequestCookies(Path, formatHolder);
        Format = formatHolder[0];
        if (((Cookies == null) ? 0 : (Cookies.length())) > 0)
        {
            getRequestHeaders().insert(1, Cookies);
            String[] cookiesHolder = new String[1];
            system.fpc_initialize_array_unicodestring(cookiesHolder,0);
            cookiesHolder[0] = Cookies;
            SBUtils.releaseString(cookiesHolder);
            Cookies = cookiesHolder[0];
        }

    }

    /**
     * Frees every TElDataStream wrapper still queued and empties the list; a null list or an empty
     * one is left alone.
     */
    protected final void freeDataStreams()
    {
        int I = 0;
        TElDataStream DS = null;
        if (FDataStreams != null)
        {
            if (FDataStreams.getCount() > 0)
            {
                for (I = 0; I <= FDataStreams.getCount() - 1; I++)
                {
                    if (FDataStreams.getItem(I) instanceof TElDataStream)
                    {
                        DS = (TElDataStream)FDataStreams.getItem(I);
                        Object[] dsHolder = new Object[]{DS};
                        SBUtils.freeAndNil(dsHolder); DS = (TElDataStream) dsHolder[0];
                    }

                }

                ((ArrayList) FDataStreams).clear();
            }

        }

    }

    /**
     * Moves finished streams (position equals length), or all of them when ForceToSent is set,
     * from FDataStreams to FSentStreams in order. i only advances past a stream that stays,
     * because removeAt shifts the later ones down. With DisposeSent every sent stream is then
     * released, its inner stream only when FreeOnSent is set.
     */
    protected final void moveStreamsToSent(boolean ForceToSent, boolean DisposeSent)
    {
        int i = 0;
        TElDataStream DS = null;
        i = 0;
        while (FDataStreams.getCount() > i)
        {
            DS = (TElDataStream)FDataStreams.getItem(i);
            if (ForceToSent || (DS.getStream().getLength() == DS.getStream().getPosition()))
            {
                FDataStreams.removeAt(i);
                FSentStreams.add(DS);
            }
            else
                i++;

        }

        if (DisposeSent)
        {
            for (i = 0; i <= FSentStreams.getCount() - 1; i++)
            {
                DS = (TElDataStream)FSentStreams.getItem(i);
                if (DS.getFreeOnSent())
                    ((TObject) DS.getStream()).Free();
                DS.setStream(null);
                Object[] dsHolder = new Object[]{DS};
                SBUtils.freeAndNil(dsHolder); DS = (TElDataStream) dsHolder[0];
                FSentStreams.setItem(i, null);
            }

            ((ArrayList) FSentStreams).clear();
        }

    }

    /**
     * Returns null; no stream is built from Fields.
     */
    protected final TElStream createFieldsStream(TElStringList Fields)
    {
        TElStream result = null;
        return result;
    }

    /**
     * Produces one multipart form field: the boundary line, a Content-Disposition line with the
     * name, a blank line, the value and a CRLF. Example: name "a", value "1", boundary B gives
     * "B\r\nContent-Disposition: form-data; name=\"a\"\r\n\r\n1\r\n". Name and value are inserted
     * as given, without escaping.
     */
    protected final String encodeFormData(String Name, String Value, String Boundary)
    {
        String result = "";
        Object formatArgs[] = new Object[]{Boundary, Name, Value};
        result = SBStrUtils.format("%s\r\nContent-Disposition: form-data; name=\"%s\"\r\n\r\n%s\r\n", formatArgs);
        return result;
    }

    /**
     * Splits Param into name and value with stringSplitPV's default separator and reports through
     * ValueExists whether a value part was found. Without one, ParamName holds the whole Param and
     * ParamValue whatever the split left.
     */
    protected final void splitParam(String Param, String[] ParamName, String[] ParamValue, TSBBoolean ValueExists)
    {
        String P1 = "";
        String P2 = "";
        boolean Res = false;
        String[] p1Holder = new String[1];
        system.fpc_initialize_array_unicodestring(p1Holder,0);
        p1Holder[0] = P1;
        String[] p2Holder = new String[1];
        system.fpc_initialize_array_unicodestring(p2Holder,0);
        p2Holder[0] = P2;
        Res = SBStrUtils.stringSplitPV(Param, p1Holder, p2Holder);
        P1 = p1Holder[0];
        P2 = p2Holder[0];
        ParamName[0] = P1;
        ParamValue[0] = P2;
        TSBBoolean.assign(Res).fpcDeepCopy(ValueExists);
        if (TSBBoolean.not(ValueExists))
            ParamName[0] = Param;
    }


	/**
	 * Rebuilds FRequestHeaders from FRequestParameters and client state; because the list is
	 * cleared first, headers set through setRequestHeader before a request are dropped.
	 * authModifyBefore and initiateRequest add more lines afterwards.
	 */
	protected final void setUpHeaders()
	{
		String s = "";

		this.FRequestHeaders.clear();

		if (!SBStrUtils.stringIsEmpty(FRequestParameters.getAccept()))
		{
			this.setRequestHeader("Accept", FRequestParameters.getAccept());
		}

		if (!SBStrUtils.stringIsEmpty(FRequestParameters.getAcceptCharset()))
		{
			this.setRequestHeader("Accept-Charset", FRequestParameters.getAcceptCharset());
		}

		if (!SBStrUtils.stringIsEmpty(FRequestParameters.getAcceptLanguage()))
		{
			this.setRequestHeader("Accept-Language", FRequestParameters.getAcceptLanguage());
		}

		if (!SBStrUtils.stringIsEmpty(FRequestParameters.getContentType()))
		{
			// Content-Type goes out only for methods 0, 2 and 7, the ones that can carry a body.
			switch (FRequestMethod)
			{
				case 0:
				case 2:
				case 7:

					this.setRequestHeader("Content-Type", FRequestParameters.getContentType());
					break;
				default:

					break;
			}
		}

		// -1 as a long (all bits set) means no explicit length, so no header is written here.
		if (FRequestParameters.getContentLength() != (0xFFFFFFFFFFFFFFFFL))
		{
			this.setRequestHeader("Content-Length", SBStrUtils.intToStr(FRequestParameters.getContentLength()));
		}

		if ((FRequestParameters.getContentRangeStart() >= 0) && (FRequestParameters.getContentRangeEnd() > 0))
		{
			s = "bytes " + SBStrUtils.intToStr(FRequestParameters.getContentRangeStart()) + "-" +
				SBStrUtils.intToStr(FRequestParameters.getContentRangeEnd()) + "/";
			if (FRequestParameters.getContentRangeFullSize() != 0xFFFFFFFFFFFFFFFFL)
				s = s + SBStrUtils.intToStr(FRequestParameters.getContentRangeFullSize());
			else
				s = s + "*";

			this.setRequestHeader("Content-Range", s);
			s = "";
		}

		// A Date header goes out only when the parameter date is not the zero time.
		if (FRequestParameters.getDate().getTime() != 0L)
		{
			this.setRequestHeader("Date", TElHTTPUtils.dateTimeToHTTPTime(FRequestParameters.getDate()));
		}

		if (!SBStrUtils.stringIsEmpty(FRequestParameters.getHost()))
		{
			this.setRequestHeader("Host", FRequestParameters.getHost());
		}
		else
		{
			// The port is appended unless it is the default for the connection: 443 with TLS
			// enabled, 80 without. Example: plain connection to port 8080 gives "Host: h:8080".
			if ((!this.getEnabled() && (FTargetPort != 80)) || (this.getEnabled() && (FTargetPort != 443)))
			{
				this.setRequestHeader("Host", FTargetHost + ":" + SBStrUtils.intToStr(FTargetPort));
			}
			else
			{
				this.setRequestHeader("Host", FTargetHost);
			}
		}

		if (!SBStrUtils.stringIsEmpty(FRequestParameters.getFrom()))
		{
			this.setRequestHeader("From", FRequestParameters.getFrom());
		}

		// An explicit Authorization parameter wins; otherwise OAuth2 sends the password as a
		// Bearer token, and stored credentials are sent as Basic only when neither NTLM nor Digest
		// is on or after a Basic challenge.
		if ((FRequestParameters.getAuthorization() == null ? 0 : FRequestParameters.getAuthorization().length()) == 0)
		{
			if (FUseOAuth2 && (!SBStrUtils.stringIsEmpty(FRequestParameters.getPassword())))
			{
				this.setRequestHeader("Authorization", "Bearer " + FRequestParameters.getPassword());
			}
			else if (((FCurUsername == null ? 0 : FCurUsername.length()) != 0) || ((FCurPassword == null ? 0 : FCurPassword.length()) != 0))
			{
				if ((!FNTLMAuth && !FDigestAuth) || (FBasicStep != 0))
				{
					this.setRequestHeader("Authorization",
						"Basic " + this.encodeUsername(FCurUsername, FCurPassword));
				}
			}
		}
		else
		{
			this.setRequestHeader("Authorization", FRequestParameters.getAuthorization());
		}

		// Only a request that goes to the proxy itself carries its credentials (inside a CONNECT tunnel it
		// goes to the origin); Basic when chosen, or as the second try after a Basic challenge (FBasicStep).
		if (!SBStrUtils.stringIsEmpty(FHTTPProxyUsername) && getUseHTTPProxy() && !FUseEncryption && !getUseWebTunneling()
			&& ((FHTTPProxyAuthentication == 1) || ((FHTTPProxyAuthentication > 1) && (FBasicStep != 0))))
		{
			this.setRequestHeader("Proxy-Authorization", "Basic " + this.encodeUsername(FHTTPProxyUsername, FHTTPProxyPassword));
		}

		if (!SBStrUtils.stringIsEmpty(FRequestParameters.getReferer()))
		{
			this.setRequestHeader("Referer", FRequestParameters.getReferer());
		}

		// Under this version and user-name condition the configured user agent is overwritten with
		// the template, formatted with the remaining day count.
		if ((SBUtils.getVersion() != 0) || (system.fpc_unicodestr_compare_equal(SBUtils.getUserName(), SBUtils.getCompanyName()) != 0))
		{
			FRequestParameters.setUserAgent(String.format(setUpHeaders$$197$SB_EVAL_CONTENT_TPL, SBUtils.getRemainingDays()));
		}


		if (!SBStrUtils.stringIsEmpty(FRequestParameters.getUserAgent()))
		{
			this.setRequestHeader("User-Agent", FRequestParameters.getUserAgent());
		}

		// compression
		if (getUseCompression())
		{
			this.setRequestHeader("Accept-Encoding", "gzip, deflate");
		}

		// NTLM and Digest answer challenges across several requests, and resetForAuth keeps the
		// connection only when it is kept alive, so the policy is switched to prefer keep-alive.
		if (FNTLMAuth || FDigestAuth)
		{
			setKeepAlivePolicy(TSBHTTPKeepAlivePolicy.kapPreferKeepAlive);
		}
		// An explicit Connection value is sent as given and leaves FCurrentKeepAlive untouched.
		if (!SBStrUtils.stringIsEmpty(FRequestParameters.getConnection()))
		{
			this.setRequestHeader("Connection", FRequestParameters.getConnection());
		}
		else
		{
			// keep-alive policy, by ordinal; HTTP/1.0 (version ordinal 0) gets no keep-alive by default
			switch (FKeepAlivePolicy.fpcOrdinal())
			{
				case 0:
					if (FVersion.fpcOrdinal() == 0)
					{
						this.setRequestHeader("Connection", "Close");
						FCurrentKeepAlive = false;
					}
					else
					{
						this.setRequestHeader("Connection", "keep-alive");
						FCurrentKeepAlive = true;
					}

					break;
				case 1:
					this.setRequestHeader("Connection", "keep-alive");
					FCurrentKeepAlive = true;
					break;
				// Policy ordinal 2 sends no Connection header and only records the version's
				// default.
				case 2:
					if (FVersion.fpcOrdinal() == 0)
						FCurrentKeepAlive = false;
					else
						FCurrentKeepAlive = true;

					break;
				case 3:
					this.setRequestHeader("Connection", "Close");
					FCurrentKeepAlive = false;
					break;
			}

		}

		if (!SBStrUtils.stringIsEmpty(FRequestParameters.getIfMatch()))
		{
			this.setRequestHeader("If-Match", FRequestParameters.getIfMatch());
		}

		if (!SBStrUtils.stringIsEmpty(FRequestParameters.getIfNoneMatch()))
		{
			this.setRequestHeader("If-None-Match", FRequestParameters.getIfNoneMatch());
		}

		if (FRequestParameters.getCustomHeaders().getCount() > 0)
		{
			// Custom headers are merged after every built-in header.
			TElHTTPUtils.mergeHeaders(FRequestParameters.getCustomHeaders(), FRequestHeaders);
		}
	}
	

    /**
     * Parses the response header from the full accumulated buffer. When the delimiter search does
     * not yet find a complete header it does nothing and FHeaderParsed stays false, so
     * handleIncomingData calls again with more bytes. On success it fills version, status, reason,
     * header and cookie lists, keep-alive, content length and decoder flags, then sets
     * FContentStart.
     */
    protected final void parseHeader(byte[] Header)
    {
        TSBBoolean Cancel;
        
        String HeaderName;
        String HeaderValue;
        byte[] FirstLine = {};
        byte[] Version = {};
        String Value;
        int Pos;
        int I;
        int Index;
        int EndHeaderIndex;
        int CookieFormat;
        TElCookieManager CookieMgr;
        TElStringList CookieList;
        TElStringList CookieList2;
        TElStringList ActualCookieList;
        TElStringTokenizer Tokenizer;
        
        EndHeaderIndex = 0;
        FirstLine = new byte[0];
        Version = new byte[0];
        
        int headerLength = (Header != null) ? Header.length : 0;
        byte[][] delimiterRef = new byte[][]{ FDelimiter };
		int[] endIndexRef = new int[]{  EndHeaderIndex };
        // Finds the line delimiter and the end of the header block; both come back through
        // one-element holder arrays.
        boolean hasDelimiter = SBHTTPSCommon.httpHeaderGetDelimiter(Header, 0, headerLength, delimiterRef, endIndexRef);
        FDelimiter = delimiterRef[0];
        EndHeaderIndex = endIndexRef[0];
        if ( hasDelimiter )
        {
        	Pos = SBStrUtils.sbPos(FDelimiter, Header, 0);
            if (Pos < 0)
                throw new EElHTTPSClientError("Invalid server response. Maybe, you are connecting not to HTTP port?",
                                              100359);
            
            // FirstLine is the status line, e.g. "HTTP/1.1 404 Not Found".
            FirstLine =  SBStrUtils.sbCopy(Header, 0, Pos);
            
            Pos = SBStrUtils.sbPos(TByteArrayConst.assign(SBConstants.SpaceByteArray),  FirstLine, 0);
            if (Pos == -1)
                throw new EElHTTPSClientError("Invalid server response. Maybe, you are connecting not to HTTP port?",
                                              100359);
            
            Version =  SBStrUtils.sbCopy( FirstLine, 0, Pos);
            FirstLine =  SBStrUtils.sbCopy( FirstLine, Pos + 1, (FirstLine != null) ? FirstLine.length : 0);
            // The version token must equal the HTTP/1.0 or HTTP/1.1 bytes exactly; any other token
            // is rejected with error 100359.
            if (!SBUtils.compareMem(Version, SBHTTPSConstants.HTTP10ByteArray))
                if (!SBUtils.compareMem(Version, SBHTTPSConstants.HTTP11ByteArray))
                    throw new EElHTTPSClientError("Invalid server response. Maybe, you are connecting not to HTTP port?",
                                                  100359);
                else
                    FServerVersion = TSBHTTPVersion.hvHTTP11;
            
            else
                FServerVersion = TSBHTTPVersion.hvHTTP10;
            
            
            // The status code runs to the next space, or to the end of the line when there is no
            // reason phrase.
            Index =  SBStrUtils.sbPos(TByteArrayConst.assign(SBConstants.SpaceByteArray), FirstLine, 0);
            if (Index == -1)
                Index = (FirstLine != null) ? FirstLine.length : 0;
            
            try
            {
                FServerStatusCode =  SBStrUtils.strToInt(SBUtils.stringOfBytes( SBStrUtils.sbCopy( FirstLine, 0, Index)));
            }
            catch (Exception e)
            {
            	// A parse failure becomes EElHTTPSClientError 100359 unless
            	// defaultExceptionHandler asks for the original exception to be rethrown.
            	if (!SBUtils.defaultExceptionHandler(e)) {
	                throw new EElHTTPSClientError("Invalid server response. Maybe, you are connecting not to HTTP port?",
	                                              100359);
            	} else {
            		throw e;
            	}
            }
            
            
            // The reason phrase is everything after the space following the code, e.g. "Not
            // Found".
            FServerReasonPhrase = SBUtils.stringOfBytes( SBStrUtils.sbCopy(FirstLine, Index + 1, (FirstLine != null) ? FirstLine.length : 0));
            splitHeaders(Header);
            
            // The handler sees the raw header list before it is interpreted, so changes it makes
            // affect the loop below.
            doReceivingHeaders(FResponseHeaders);
            
            CookieList = null;
            CookieList2 = null;
            // Format 4 means only Set-Cookie was seen; any Set-Cookie2 switches it to 3.
            CookieFormat = 4;
            FContentLength = -1;
            FChunked = false;
            FRespCompressedProcessor.setGzipped(false);
            FRespCompressedProcessor.setDeflated(false);
            FRespTransCompressedProcessor.setGzipped(false);
            FRespTransCompressedProcessor.setDeflated(false);
            
            // Transfer encodings of a previous response are dropped so a response without the
            // header has none.
            if (FTransferEncodings != null)
            {
                Object[] transferEncodingsRef = new Object[]{ FTransferEncodings };
                SBUtils.freeAndNil(transferEncodingsRef);
                FTransferEncodings = (TElStringList) transferEncodingsRef[0];
            }
            FChunked = false;
            // initial keep-alive state, chosen by the ordinal of the keep-alive policy
            switch (FKeepAlivePolicy.fpcOrdinal())
            {
                case 3: 
                    FCurrentKeepAlive = false;
                    break;
                case 1: 
                    FCurrentKeepAlive = true;
                    break;
                // Kept by default only when both the request and the response are HTTP/1.1: an
                // HTTP/1.0 request without keep-alive is closed by the server.
                case 0: 
                case 2: 
                    // For ordinals 0 and 2 both sides must be on the version with a nonzero
                    // ordinal for keep-alive to be assumed before the Connection header is read.
                    if ((FServerVersion.fpcOrdinal() != 0) && (FVersion.fpcOrdinal() != 0))
                        FCurrentKeepAlive = true;
                    else
                        FCurrentKeepAlive = false;
                    break;
            }
            
            // Each line is split at the first colon and its name trimmed and upper-cased; lines
            // without a colon (such as the status line) are matched by their whole text.
            Pos = FResponseHeaders.getCount() - 1;
            for (I = 0; I <= Pos; I++)
            {
                Value = FResponseHeaders.getString(I);
                String[] headerNameRef = new String[]{ "" };
                String[] headerValueRef = new String[]{ "" };
                boolean splitted = SBStrUtils.stringSplitPV(Value, headerNameRef, headerValueRef, ':');
                HeaderName = headerNameRef[0];
                HeaderValue = headerValueRef[0];
                if ( splitted )
                {
                    HeaderName =  SBStrUtils.stringToUpper( SBStrUtils.stringTrim(HeaderName));
                    HeaderValue =  SBStrUtils.stringTrim(HeaderValue);
                }
                else
                    HeaderName =  SBStrUtils.stringToUpper( SBStrUtils.stringTrim(Value));
                if (system.fpc_unicodestr_compare_equal(HeaderName, "DATE") == 0)
                    try
                    {
                        // An unparsable Date falls back to the current UTC time unless
                        // defaultExceptionHandler rethrows.
                        FDate = TElHTTPUtils.httpTimeToDateTime(HeaderValue);
                    }
                    catch (Exception e)
                    {
                    	if (SBUtils.defaultExceptionHandler(e)) {
                    		throw e;
                    	} else {
		                    FDate = SBUtils.utcNow();
                    	}
                    }
                
                if (system.fpc_unicodestr_compare_equal(HeaderName, "SET-COOKIE") != 0)
                {
                    if (system.fpc_unicodestr_compare_equal(HeaderName, "SET-COOKIE2") != 0)
                    {
                        if (system.fpc_unicodestr_compare_equal(HeaderName, "TRANSFER-ENCODING") != 0)
                        {
                            if (system.fpc_unicodestr_compare_equal(HeaderName, "CONTENT-ENCODING") != 0)
                            {
                                if (system.fpc_unicodestr_compare_equal(HeaderName, "CONNECTION") != 0)
                                {
                                    // Proxy-Connection is read only when a proxy is used; with no
                                    // proxy the check falls through to the other names.
                                    if (system.fpc_unicodestr_compare_equal(HeaderName, "PROXY-CONNECTION") != 0 || !FUseHTTPProxy)
                                    {
                                        if (system.fpc_unicodestr_compare_equal(HeaderName, "WWW-AUTHENTICATE") != 0)
                                            if (system.fpc_unicodestr_compare_equal(HeaderName, "PROXY-AUTHENTICATE") != 0)
                                            {
                                                // Content-Length is parsed as a 64-bit number; a
                                                // non-numeric value makes strToInt64 raise.
                                                if (system.fpc_unicodestr_compare_equal(HeaderName, "CONTENT-LENGTH") == 0)
                                                    FContentLength =  SBStrUtils.strToInt64(HeaderValue);
                                            }
                                            else
                                                FPDoAuthor.add(HeaderValue);
                                        else
                                            FDoAuthor.add(HeaderValue);
                                    }
                                    else
                                    {
                                        HeaderValue =  SBStrUtils.stringToUpper(HeaderValue);
                                        if (!SBStrUtils.stringEquals(HeaderValue, "KEEP-ALIVE"))
                                            FCurrentKeepAlive = false;
                                    }
                                }
                                else
                                {
                                	HeaderValue =  SBStrUtils.stringToUpper(HeaderValue);
                                    // Policy ordinal 1 keeps the connection unless the server says
                                    // CLOSE; ordinals 0 and 2 use the server version: its ordinal
                                    // 0 needs an explicit KEEP-ALIVE, a nonzero one only a missing
                                    // CLOSE. Ordinal 3 ignores the header.
                                    switch (FKeepAlivePolicy.fpcOrdinal())
                                    {
                                        case 1: 
                                            if (!SBStrUtils.stringEquals(HeaderValue, "CLOSE"))
                                                FCurrentKeepAlive = true;
                                            else
                                                FCurrentKeepAlive = false;
                                            break;
                                        case 0: 
                                        case 2: 
                                            if (FServerVersion.fpcOrdinal() != 0)
                                                if (!SBStrUtils.stringEquals(HeaderValue, "CLOSE"))
                                                    FCurrentKeepAlive = true;
                                                else
                                                    FCurrentKeepAlive = false;
                                            else
                                                if (SBStrUtils.stringEquals(HeaderValue, "KEEP-ALIVE"))
                                                    FCurrentKeepAlive = true;
                                                else
                                                    FCurrentKeepAlive = false;
                                            
                                            break;
                                    }
                                    
                                }
                            }
                            else
                            {
                                // Content-Encoding is honoured only when compression is on;
                                // stringIndexOf is 1-based, so >= 1 means the token occurs
                                // anywhere in the value.
                                if (getUseCompression())
                                {
                                    HeaderValue =  SBStrUtils.stringToUpper(HeaderValue);
                                    if ( SBStrUtils.stringIndexOf(HeaderValue, "GZIP") >= 1)
                                    {
                                        FRespCompressedProcessor.setGzipped(true);
                                    }
                                    if ( SBStrUtils.stringIndexOf(HeaderValue, "DEFLATE") >= 1)
                                    {
                                        FRespCompressedProcessor.setDeflated(true);
                                    }
                                   
                                }
                                
                            }
                        }
                        else
                        {
                        	// Tokens are upper-cased, split on commas, trimmed and empty ones
                        	// dropped, e.g. "gzip, chunked" gives GZIP and CHUNKED; one extra
                        	// state slot is added for the final output.
                        	HeaderValue =  SBStrUtils.stringToUpper(HeaderValue);
                            Tokenizer = new TElStringTokenizer();
                            try
                            {
                                Tokenizer.setDelimiters(",");
                                Tokenizer.setTrimSpaces(true);
                                Tokenizer.setReturnEmptyTokens(false);
                                Tokenizer.setSourceString(HeaderValue);
                                FTransferEncodings = Tokenizer.getAll();
                                initTransferEncodingStates(FTransferEncodings.getCount() + 1);
                            }
                            finally
                            {
                                Object[] tokenizerRef = new Object[]{ Tokenizer };
                                SBUtils.freeAndNil(tokenizerRef);
                                Tokenizer = (TElStringTokenizer) tokenizerRef[0];
                            }
                            
                            if (FTransferEncodings.indexOf("CHUNKED") >= 0)
                                FChunked = true;
                            if (FTransferEncodings.indexOf("GZIP") >= 0)
                                FRespTransCompressedProcessor.setGzipped(true);
                            if (FTransferEncodings.indexOf("DEFLATE") >= 0)
                                FRespTransCompressedProcessor.setDeflated(true);
                        }
                    }
                    else
                    {
                        CookieFormat = 3;
                        if (CookieList2 == null)
                            CookieList2 = new TElStringList();
                        CookieList2.add(HeaderValue);
                    }
                }
                else
                {
                    if (CookieList == null)
                        CookieList = new TElStringList();
                    CookieList.add(HeaderValue);
                }
                
            }
            
            // When any Set-Cookie2 header exists only those cookies are recorded and Set-Cookie
            // lines are ignored.
            if (CookieList2 == null)
                ActualCookieList = CookieList;
            else
                ActualCookieList = CookieList2;
            if (ActualCookieList != null)
            {
                Pos = ActualCookieList.getCount() - 1;
                for (I = 0; I <= Pos; I++)
                    doCookie(ActualCookieList.getString(I));
            }
            
            // The cookie manager stores the recorded cookies against the directory URL, with the
            // response date and the cookie format.
            if (FCookieManager != null)
            {
                CookieMgr = FCookieManager;
                CookieMgr.setCookiesForURL(FURLBase2, FResponseCookies, FDate, CookieFormat);
            }
            
            HeaderName = "";
            HeaderValue = "";
            Value = "";
            byte[][] firstLineRef = new byte[][]{ FirstLine };
            SBUtils.releaseArray(firstLineRef);
            FirstLine = firstLineRef[0];
            byte[][] versionRef = new byte[][]{ Version };
            SBUtils.releaseArray(versionRef);
            Version = versionRef[0];
            // Marked parsed before the progress call, so a cancel still leaves the header visible.
            FHeaderParsed = true;

            Cancel = new TSBBoolean();
            TSBBoolean.assign(false).fpcDeepCopy(Cancel);
            doProgress(FContentLength, 0, Cancel);
            if (!TSBBoolean.assign(Cancel))
            {
                // If EndHeaderIndex is where the doubled delimiter begins, e.g. 100 with CRLF,
                // content starts at 100 + 2 * 2 = 104.
                FContentStart = EndHeaderIndex + ((FDelimiter != null) ? FDelimiter.length : 0) * 2;
                // Both response decoders are initialized only after the header has set their gzip
                // and deflate flags.
                FRespCompressedProcessor.initialize(false);
                FRespTransCompressedProcessor.initialize(false);
            }
            else
                cancelRequest();
            
        }
        
    }
        
    
    
    /**
     * Splits the header block into lines in FResponseHeaders, the status line included as entry 0.
     * Example: "HTTP/1.1 200 OK\r\nA: b\r\n\r\nbody" gives "HTTP/1.1 200 OK" and "A: b". The block
     * is first cut just past the doubled delimiter so body bytes never become lines.
     */
    protected final void splitHeaders(byte[] Headers)
    {
        byte[] DoubleDelim = {};
        int Index, EndIndex;
        
        Index = 0;
        EndIndex = 0;
        FResponseHeaders.clear();
        FResponseCookies.clear();
        // The doubled delimiter marks the blank line that ends the block.
        DoubleDelim =  SBUtils.sbConcatArrays(FDelimiter, FDelimiter);
        try
        {
            EndIndex =  SBStrUtils.sbPos(DoubleDelim, Headers, 0);
            Index =  SBStrUtils.sbPos(FDelimiter, Headers, 0);
            Headers =  SBStrUtils.sbCopy(Headers, 0, EndIndex + ((FDelimiter != null) ? FDelimiter.length : 0) * 2);
            while (Index >= 0)
            {
                FResponseHeaders.add(SBUtils.stringOfBytes( SBStrUtils.sbCopy(Headers, 0, Index)));
                Headers =  SBStrUtils.sbCopy(Headers, Index + ((FDelimiter != null) ? FDelimiter.length : 0), (Headers != null) ? Headers.length : 0);
                Index =  SBStrUtils.sbPos(FDelimiter, Headers, 0);
                EndIndex =  SBStrUtils.sbPos(DoubleDelim, Headers, 0);
                // stop once the next line break is past the end of the header block
                if (EndIndex < Index)
                    break;
            }
        }
        finally
        {
            byte[][] doubleDelimRef = new byte[][]{ DoubleDelim };
            SBUtils.releaseArray(doubleDelimRef);
            DoubleDelim = doubleDelimRef[0];
        }
    }

    /**
     * Decodes the content bytes in Buffer[0] and hands the result to handleReadyData. Transfer
     * encodings are undone from the last listed to the first, each stage reading slot i-1 of
     * FTransferEncodingStates and appending to slot i, with bytes a stage cannot yet consume left
     * in its input slot for the next call. Content-Encoding is decoded afterwards. Buffer[0] is
     * emptied once its bytes have been taken over.
     */
    protected final void processDataBlock(byte[][] Buffer, TSBBoolean NoMoreData) {
        TSBBoolean Success = new TSBBoolean();
        TSBHTTPEncodingProcessorRef ProcessorRef = new TSBHTTPEncodingProcessorRef();
        byte[] Input = new byte[0];
        byte[] Output = new byte[0];
        int BufLen = 0;
        int Processed = 0;
        int encodingIndex = 0;
        int stateIndex = 0;
        TElHTTPEncodingProcessor Processor = null;
        boolean HasTransEnc = false;
        boolean HasContEnc = false;
        byte[] firstBuffer = Buffer[0];
        if ((firstBuffer != null ? firstBuffer.length : 0) != 0) {
            if (FTransferEncodings == null || FTransferEncodings.getCount() <= 0) {
                HasTransEnc = false;
            } else {
                HasTransEnc = true;
            }

            if (!FRespCompressedProcessor.getGzipped() && !FRespCompressedProcessor.getDeflated()) {
                HasContEnc = false;
            } else {
                HasContEnc = true;
            }

            if (HasTransEnc) {
                // New bytes go to the end of slot 0, behind any leftover from earlier calls.
                byte[] concatenatedState = SBUtils.sbConcatArrays(FTransferEncodingStates[0], Buffer[0]);
                FTransferEncodingStates[0] = concatenatedState;
                stateIndex = 1;
                encodingIndex = FTransferEncodings.getCount() - 1;
                if (encodingIndex >= 0) {
                    // Pre-incremented so the do loop's first decrement starts at the last token.
                    // Example "GZIP, CHUNKED": index 1 (CHUNKED) decodes slot 0 into slot 1, then
                    // index 0 (GZIP) decodes slot 1 into slot 2.
                    encodingIndex++;
                    do {
                        encodingIndex--;
                        Input = FTransferEncodingStates[stateIndex - 1];
                        BufLen = Input != null ? Input.length : 0;
                        if (!SBStrUtils.stringEquals(FTransferEncodings.getString(encodingIndex), "CHUNKED")) {
                            if (!SBStrUtils.stringEquals(FTransferEncodings.getString(encodingIndex), "GZIP") && !SBStrUtils.stringEquals(FTransferEncodings.getString(encodingIndex), "DEFLATE")) {
                                TSBBoolean.assign(false).fpcDeepCopy(Success);
                                // Tokens other than CHUNKED, GZIP and DEFLATE go to the
                                // OnUnsupportedTransferEncoding handler, which may supply a
                                // processor and report success.
                                doUnsupportedTransferEncoding(FTransferEncodings.getString(encodingIndex), ProcessorRef, Success);

                                Processor = ProcessorRef.Value;
                                boolean isProcessor;
                                if (Processor == null) {
                                    isProcessor = false;
                                } else {
                                    isProcessor = true;
                                }
                                if (!TSBBoolean.and(Success, isProcessor)) {
                                    // Without a usable processor the response fails with error
                                    // 100361, or with FIgnoreUnknownTransferEncodings set the
                                    // stage copies its input through unchanged.
                                    if (!FIgnoreUnknownTransferEncodings) {
                                        throw new EElHTTPSClientError("Unknown encoding in Transfer-Encoding header", 100361);
                                    } else {
                                        Output = SBStrUtils.sbCopy(Input);
                                        Processed = Input != null ? Input.length : 0;
                                    }
                                } else {
                                    int[] processedBox = new int[1];
                                    processedBox[0] = Processed;
                                    Output = Processor.decodeData(Input, 0, BufLen, processedBox, NoMoreData);
                                    Processed = processedBox[0];
                                }
                            } else {
                                // GZIP and DEFLATE stages share FRespTransCompressedProcessor and
                                // need at least one of its flags from parseHeader, otherwise error
                                // 100362.
                                if (!FRespTransCompressedProcessor.getGzipped() && !FRespTransCompressedProcessor.getDeflated()) {
                                    throw new EElHTTPSClientError("Error while decoding response Transfer-Encoding", 100362);
                                }
                                TElHTTPCompressedProcessor compressedProcessor = FRespTransCompressedProcessor;
                                int[] processedBox = new int[1];
                                processedBox[0] = Processed;
                                Output = compressedProcessor.decodeData(Input, 0, BufLen, processedBox, NoMoreData);
                                Processed = processedBox[0];
                            }
                        } else {
                            TElHTTPChunkedProcessor chunkedProcessor = FRespChunkedProcessor;
                            int[] processedBox = new int[1];
                            processedBox[0] = Processed;
                            Output = chunkedProcessor.decodeData(Input, 0, BufLen, processedBox, NoMoreData);
                            Processed = processedBox[0];
                        }
                        // Consumed bytes are removed; a remainder is shifted to the front and the
                        // slot shortened to it, e.g. 10 bytes with 7 processed leave 3.
                        if (BufLen <= Processed) {
                            Input = new byte[0];
                        } else {
                            SBUtils.sbMove(Input, Processed, Input, 0, BufLen - Processed);
                            Input = (byte[]) system.fpc_setlength_dynarr_generic(Input, new byte[BufLen - Processed], false, true);
                        }
                        FTransferEncodingStates[stateIndex - 1] = Input;
                        byte[] concatenatedOutput = SBUtils.sbConcatArrays(FTransferEncodingStates[stateIndex], Output);
                        FTransferEncodingStates[stateIndex] = concatenatedOutput;
                        stateIndex++;
                        // True only on the first stage, whose input came from Buffer[0], so the
                        // caller's buffer is emptied exactly once.
                        if (FTransferEncodings.getCount() - 1 == encodingIndex) {
                            Buffer[0] = new byte[0];
                        }
                    } while (!(encodingIndex <= 0));
                }
            }

            if (!HasTransEnc) {
                Output = Buffer[0];
            } else {
                byte[][] states = FTransferEncodingStates;
                byte[][] statesCopy = FTransferEncodingStates;
                // The last slot holds the fully transfer-decoded bytes; they are taken and the
                // slot emptied so they are delivered only once.
                Output = states[(statesCopy != null ? statesCopy.length : 0) - 1];
                byte[] emptyState = SBUtils.emptyArray();
                byte[][] statesTarget = FTransferEncodingStates;
                byte[][] statesTail = FTransferEncodingStates;
                statesTarget[(statesTail != null ? statesTail.length : 0) - 1] = emptyState;
            }
            if ((Output != null ? Output.length : 0) != 0) {
                // Content-Encoding is decoded on the transfer-decoded bytes, or on the raw buffer
                // when there were no transfer encodings.
                if (HasContEnc) {
                    Input = Output;
                    BufLen = Input != null ? Input.length : 0;
                    TElHTTPCompressedProcessor compressedProcessor = FRespCompressedProcessor;
                    int[] processedBox = new int[1];
                    processedBox[0] = Processed;
                    Output = compressedProcessor.decodeData(Input, 0, BufLen, processedBox, NoMoreData);
                    Processed = processedBox[0];
                    if (!HasTransEnc) {
                        Buffer[0] = new byte[0];
                    }
                }

                if ((Output != null ? Output.length : 0) > 0) {
                    handleReadyData(Output);
                }

                // With no encodings at all the raw bytes were delivered as is, so the buffer is
                // emptied here.
                if (!HasContEnc && !HasTransEnc) {
                    Buffer[0] = new byte[0];
                }

                byte[][] inputHolder = new byte[1][];
                system.fpc_initialize_array_dynarr(inputHolder, 0);
                byte[][] inputAlias = inputHolder;
                inputAlias[0] = Input;
                SBUtils.releaseArray(inputAlias);
                Input = inputAlias[0];

                byte[][] outputHolder = new byte[1][];
                system.fpc_initialize_array_dynarr(outputHolder, 0);
                byte[][] outputAlias = outputHolder;
                outputAlias[0] = Output;
                SBUtils.releaseArray(outputAlias);
                Output = outputAlias[0];
            }
        }
    }

    /**
     * Returns base64 of "username:password" for Basic authorization; e.g. "a" and "b" give base64
     * of "a:b", "YTpi".
     */
    protected final String encodeUsername(String AUsername, String APassword) {
        String result = "";
        String[] resultHolder = new String[1];
        system.fpc_initialize_array_unicodestring(resultHolder, 0);
        String[] resultRef = resultHolder;
        resultRef[0] = result;

        String[] parts = new String[3];
        system.fpc_initialize_array_unicodestring(parts, 0);
        String[] partsRef = parts;
        String[] partsAlias = partsRef;
        partsAlias[0] = AUsername;
        partsAlias[1] = ":";
        partsAlias[2] = APassword;
        system.fpc_unicodestr_concat_multi(resultRef, partsRef);

        result = SBEncoding.base64EncodeString(resultRef[0], false);
        return result;
    }

    /**
     * Returns Value unchanged when every character lies in 32..126; otherwise an encoded word
     * "=?charset?b?BASE64?=" using Charset, or UTF-8 when Charset is empty. Example: "é" in UTF-8
     * is C3 A9, giving "=?utf-8?b?w6k=?=". A null or empty Value is returned as is.
     */
    protected final String encodeFieldValue(String Value, String Charset) {
        String result = "";
        byte[] Tmp = new byte[0];
        String EncID = "";
        boolean NeedsEncoding = false;
        int I = 0;

        NeedsEncoding = false;
        int valueLength;
        if (Value == null) {
            valueLength = 0;
        } else {
            valueLength = Value.length();
        }
        int valueLimit = valueLength;
        // The loop runs over 1-based positions and reads charAt(I - 1); it stops at the first
        // character outside the printable ASCII range.
        I = 1;
        if (!(valueLimit < I)) {
            I--;
            do {
                I++;
                if ((Value.charAt(I - 1) < (char) 32) || (Value.charAt(I - 1) > (char) 126)) {
                    NeedsEncoding = true;
                    break;
                }
            } while (!(valueLimit <= I));
        }
        if (!NeedsEncoding) {
            result = Value;
        }
        else {
            int charsetLength;
            if (Charset == null) {
                charsetLength = 0;
            } else {
                charsetLength = Charset.length();
            }
            if (charsetLength != 0) {
                Tmp = SBStrUtils.encodeString(Value, Charset);
                EncID = Charset;
            }
            else {
                Tmp = SBStrUtils.strToUTF8(Value);
                EncID = "utf-8";
            }

            String[] resultHolder = new String[1];
            system.fpc_initialize_array_unicodestring(resultHolder, 0);
            String[] resultRef = resultHolder;
            resultRef[0] = result;

            String[] parts = new String[5];
            system.fpc_initialize_array_unicodestring(parts, 0);
            String[] partsRef = parts;
            String[] partsAlias = partsRef;
            partsAlias[0] = "=?";
            partsAlias[1] = EncID;
            partsAlias[2] = "?b?";
            partsAlias[3] = SBEncoding.base64EncodeArray(Tmp, false);
            partsAlias[4] = "?=";
            system.fpc_unicodestr_concat_multi(resultRef, partsRef);

            result = resultRef[0];

            byte[][] tmpHolder = new byte[1][];
            system.fpc_initialize_array_dynarr(tmpHolder, 0);
            byte[][] tmpRef = tmpHolder;
            tmpRef[0] = Tmp;
            SBUtils.releaseArray(tmpRef);
            Tmp = tmpRef[0];
        }

        return result;
    }

    /**
     * Adds authorization headers for the origin and the proxy from the stored challenges and the
     * scheme preferences. Preset Authorization and Proxy-Authorization lines are pulled out first
     * and put back when no other scheme is chosen or the chosen one is Basic. For other schemes
     * SBHTTPAuth.addAuthorizationHeader builds the header from the challenge parameters and the
     * sequence state oSeq or pSeq, and reports through More whether further rounds follow. Nothing
     * happens unless SBHTTPAuth.secInit is set.
     */
    protected final void authModifyBefore(TElStringList Headers, String URI) {
        TSBBoolean More = new TSBBoolean();
        String hs = "";
        String ad = "";
        String ad2 = "";
        String BasicAuth = "";
        String BasicProxyAuth = "";
        int x = 0;
        int y = 0;
        int meth = 0;
        int z = 0;
        int meth2 = 0;
        int l = 0;
        TObject Obj = null;
        if (SBHTTPAuth.secInit) {
            // With persistent headers a header stored for FURL is reused as is and nothing else is
            // added or removed.
            if (FPersistentAuthHeader) {
                Obj = FAuthHeadersMap.getItem(FURL);
                if (Obj != null) {
                    hs = ((TElStringValue) Obj).getValue();
                    Headers.add(hs);
                    return;
                }
            }
            SBHTTPAuth.validateSecPacks(FAuthPrefs);
            BasicAuth = "";
            BasicProxyAuth = "";
            x = 0;
            // Pull any preset authorization headers out of the list; they are re-added below
            while (Headers.getCount() > x) {
                String header = Headers.getString(x);
                int prefixLen;
                if (SBHTTPAuth.cAuth2 == null) {
                    prefixLen = 0;
                } else {
                    prefixLen = SBHTTPAuth.cAuth2.length();
                }
                // Lines are matched by a case-insensitive prefix of cAuth2's length;
                // stringSubstring is 1-based, so it compares the first prefixLen characters.
                if (!(system.fpc_unicodestr_compare_equal(SBStrUtils.lowerCase(SBStrUtils.stringSubstring(header, 1, prefixLen)), SBHTTPAuth.cAuth2) != 0)) {
                    BasicAuth = Headers.getString(x);
                    Headers.removeAt(x);
                } else {
                    String proxyHeader = Headers.getString(x);
                    int proxyPrefixLen;
                    if (SBHTTPAuth.cPAuth2 == null) {
                        proxyPrefixLen = 0;
                    } else {
                        proxyPrefixLen = SBHTTPAuth.cPAuth2.length();
                    }
                    if (system.fpc_unicodestr_compare_equal(SBStrUtils.lowerCase(SBStrUtils.stringSubstring(proxyHeader, 1, proxyPrefixLen)), SBHTTPAuth.cPAuth2) == 0) {
                        BasicProxyAuth = Headers.getString(x);
                        Headers.removeAt(x);
                    } else {
                        x++;
                    }
                }
            }
            meth = -1;
            int lastPrefIndex = FAuthPrefs.getCount() - 1;
            x = 0;
            if (!(lastPrefIndex < x)) {
                x--;
                do {
                    x++;
                    // NTLM is eligible only when enabled, Digest likewise; other scheme names in
                    // FAuthPrefs are always eligible.
                    if (((system.fpc_unicodestr_compare_equal(SBStrUtils.lowerCase(FAuthPrefs.getString(x)), "ntlm") != 0) || FNTLMAuth) && ((system.fpc_unicodestr_compare_equal(SBStrUtils.lowerCase(FAuthPrefs.getString(x)), "digest") != 0) || FDigestAuth)) {
                        // Forced NTLM is chosen without any challenge when the challenge list is
                        // empty.
                        if (FForceNTLMAuth && getAuthorizationRequest().getCount() == 0) {
                            if (system.fpc_unicodestr_compare_equal(SBStrUtils.lowerCase(FAuthPrefs.getString(x)), "ntlm") == 0) {
                                meth = x;
                                break;
                            }
                        }
                        int lastAuthIndex = getAuthorizationRequest().getCount() - 1;
                        y = 0;
                        if (!(lastAuthIndex < y)) {
                            y--;
                            do {
                                y++;
                                String s = SBStrUtils.stringTrim(getAuthorizationRequest().getString(y));
                                String prefName = FAuthPrefs.getString(x);
                                int prefLen;
                                if (prefName == null) {
                                    prefLen = 0;
                                } else {
                                    prefLen = prefName.length();
                                }
                                // A challenge matches when it starts, ignoring case, with the
                                // scheme name; the text after its first space becomes the
                                // parameters, e.g. "Digest realm=x" gives "realm=x".
                                if (system.fpc_unicodestr_compare_equal(SBStrUtils.stringToLower(SBStrUtils.stringSubstring(s, 1, prefLen)), SBStrUtils.stringToLower(FAuthPrefs.getString(x))) == 0) {
                                    meth = x;
                                    ad = SBStrUtils.stringTrim(getAuthorizationRequest().getString(y));
                                    z = SBStrUtils.stringIndexOf(ad, (char) 32);
                                    if (z < 1) {
                                        ad = "";
                                    } else {
                                        String adCopy = ad;
                                        int adStart = z + 1;
                                        int adLen;
                                        if (ad == null) {
                                            adLen = 0;
                                        } else {
                                            adLen = ad.length();
                                        }
                                        ad = SBStrUtils.stringSubstring(adCopy, adStart, adLen);
                                    }
                                    break;
                                }
                            } while (!(lastAuthIndex <= y));
                        }
                        // The first preference that matches wins; later ones are not tried.
                        if (meth >= 0) {
                            break;
                        }
                    }
                } while (!(lastPrefIndex <= x));
            }
            meth2 = -1;
            int lastProxyPrefIndex = FAuthPrefs.getCount() - 1;
            x = 0;
            if (!(lastProxyPrefIndex < x)) {
                x--;
                do {
                    x++;
                    // The proxy side matches by preference order without the enable checks and
                    // stops at the first match.
                    int lastProxyAuthIndex = getProxyAuthRequest().getCount() - 1;
                    y = 0;
                    if (!(lastProxyAuthIndex < y)) {
                        y--;
                        do {
                            y++;
                            String s = SBStrUtils.stringTrim(getProxyAuthRequest().getString(y));
                            String prefName = FAuthPrefs.getString(x);
                            int prefixLength;
                            if (prefName == null) {
                                prefixLength = 0;
                            } else {
                                prefixLength = prefName.length();
                            }
                            if (system.fpc_unicodestr_compare_equal(SBStrUtils.stringToLower(SBStrUtils.stringSubstring(s, 1, prefixLength)), SBStrUtils.stringToLower(FAuthPrefs.getString(x))) == 0) {
                                meth2 = x;
                                ad2 = SBStrUtils.stringTrim(getProxyAuthRequest().getString(y));
                                z = SBStrUtils.stringIndexOf(ad2, (char) 32);
                                if (z < 1) {
                                    ad2 = "";
                                } else {
                                    ad2 = SBStrUtils.stringSubstring(ad2, z + 1);
                                }
                                break;
                            }
                        } while (!(lastProxyAuthIndex <= y));
                    }
                } while (!((meth2 >= 0) || (lastProxyPrefIndex <= x)));
            }

            if (meth < 0) {
                if (!SBStrUtils.stringIsEmpty(BasicAuth)) {
                    // The preset header is put back at index 2 when the list has more than two
                    // lines, otherwise appended.
                    if (Headers.getCount() <= 2) {
                        Headers.add(BasicAuth);
                    } else {
                        Headers.insert(2, BasicAuth);
                    }
                }
            } else {
                if (system.fpc_unicodestr_compare_equal(SBStrUtils.stringToLower(FAuthPrefs.getString(meth)), SBHTTPAuth.cBasic) == 0) {
                    int basicLen;
                    if (BasicAuth == null) {
                        basicLen = 0;
                    } else {
                        basicLen = BasicAuth.length();
                    }
                    if (basicLen > 0) {
                        Headers.add(BasicAuth);
                    }
                    // Basic needs no further rounds, so the authentication exchange ends here.
                    FInAuth = false;
                }
                else {
                // More enters addAuthorizationHeader as the current in-progress flag and comes
                // back true when another round is needed.
                TSBBoolean.assign(FInAuth).fpcDeepCopy(More);
                if (!FInAuth) {
                    FInAuth = true;
                }
                oSeq.RequestURI = URI;
                TElHTTPSClient client = this;
                client.oSeq.RequestMethod = client.FRequestMethod;
                TElHTTPSClient client1 = this;
                client1.oSeq.cRequest = client1.FCustomRequestMethod;
                String[] hsHolder = new String[1];
                system.fpc_initialize_array_unicodestring(hsHolder, 0);
                String[] hsRef = hsHolder;
                hsRef[0] = hs;
                boolean addAuthorizationHeader = SBHTTPAuth.addAuthorizationHeader(hsRef, FAuthPrefs.getString(meth), ad, FCurUsername, FCurPassword, More, false, this.oSeq);
                hs = hsRef[0];
                if (addAuthorizationHeader) {
                    Headers.add(hs);
                }
                    FMoreAuth = TSBBoolean.assign(More);
                    // Only a header that completes its exchange is stored for reuse on FURL.
                    if (FPersistentAuthHeader && TSBBoolean.not(More)) {
                    FAuthHeadersMap.add(FURL, new TElStringValue(hs));
                }
                }
            }

            if (meth2 < 0) {
                if (!SBStrUtils.stringIsEmpty(BasicProxyAuth)) {
                    Headers.add(BasicProxyAuth);
                }
            }
            else {
                if (system.fpc_unicodestr_compare_equal(SBStrUtils.stringToLower(FAuthPrefs.getString(meth2)), SBHTTPAuth.cBasic) == 0) {
                    int basicProxyLen;
                    if (BasicProxyAuth == null) {
                        basicProxyLen = 0;
                    } else {
                        basicProxyLen = BasicProxyAuth.length();
                    }
                    if (basicProxyLen > 0) {
                        Headers.add(BasicProxyAuth);
                    }
                    FInAuth = false;
                }
                else {
                TSBBoolean.assign(FInAuth).fpcDeepCopy(More);
                if (!FInAuth) {
                    FInAuth = true;
                }
                TElHTTPSClient client = this;
                // The proxy sequence uses the full URL as its request URI, while the origin side
                // uses the path passed in.
                client.pSeq.RequestURI = client.FURL;
                TElHTTPSClient client1 = this;
                client1.pSeq.RequestMethod = client1.FRequestMethod;
                TElHTTPSClient client2 = this;
                client2.pSeq.cRequest = client2.FCustomRequestMethod;
                String[] hsHolder = new String[1];
                system.fpc_initialize_array_unicodestring(hsHolder, 0);
                String[] hsRef = hsHolder;
                hsRef[0] = hs;
                boolean addAuthorizationHeader = SBHTTPAuth.addAuthorizationHeader(hsRef, FAuthPrefs.getString(meth2), ad2, FHTTPProxyUsername, FHTTPProxyPassword, More, true, this.pSeq);
                hs = hsRef[0];
                if (addAuthorizationHeader) {
                    Headers.add(hs);
                }
                    FMoreAuth = TSBBoolean.assign(More);
                }
            }

            // Challenges answered by schemes other than Digest are cleared, so the next request
            // does not answer them again.
            if (meth >= 0) {
                if (system.fpc_unicodestr_compare_equal(SBStrUtils.stringToLower(FAuthPrefs.getString(meth)), SBStrUtils.stringToLower(SBHTTPAuth.cDigest)) != 0) {
                    getAuthorizationRequest().clear();
                }
            }

            if (meth2 >= 0) {
                if (system.fpc_unicodestr_compare_equal(SBStrUtils.stringToLower(FAuthPrefs.getString(meth2)), SBStrUtils.stringToLower(SBHTTPAuth.cDigest)) != 0) {
                    getProxyAuthRequest().clear();
                }
            }
            BasicAuth = "";
            BasicProxyAuth = "";
            hs = "";
            ad = "";
            ad2 = "";
        }
    }

    /**
     * Called at the end of each response; whatever the first test does, FInAuth ends up equal to
     * FMoreAuth, i.e. in progress only while the last generated header asked for more rounds.
     */
    protected final void authHeaderLoaded() {
        if (((getAuthorizationRequest().getCount() > 0) && (SBStrUtils.stringIndexOf(getAuthorizationRequest().getString(0), (char) 32) < 1)) || ((getProxyAuthRequest().getCount() > 0) && (SBStrUtils.stringIndexOf(getProxyAuthRequest().getString(0), (char) 32) < 1))) {
            if (FInAuth) {
                FInAuth = false;
            }
        }
        TElHTTPSClient client = this;
        client.FInAuth = client.FMoreAuth;
    }
	
	public static final String getAbsPath(TElHTTPSClient.HandleIncomingDataFrame frame, String URL)
	{
		String result = "";
		String Protocol = "";
		String Host = "";
		String Path = "";
		String Anchor = "";
		String UName = "";
		String Psswd = "";
		String Params = "";
		int Port = 0;
		
		result = "";
		Port = 0;
		Protocol = "";
		Host = "";
		Path = "";
		Anchor = "";
		UName = "";
		Psswd = "";
		Params = "";
		try
		{
			// parseURL returns its parts through one-element holder arrays
			String[] protocolHolder = new String[] { Protocol };
			String[] userNameHolder = new String[] { UName };
			String[] passwordHolder = new String[] { Psswd };
			String[] hostHolder = new String[] { Host };
			short[] portHolder = new short[] { (short) Port };
			String[] pathHolder = new String[] { Path };
			String[] anchorHolder = new String[] { Anchor };
			String[] paramsHolder = new String[] { Params };
			SBStrUtils.parseURL(URL, true, protocolHolder, userNameHolder, passwordHolder, hostHolder, portHolder, pathHolder, anchorHolder, paramsHolder);
			Protocol = protocolHolder[0];
			UName = userNameHolder[0];
			Psswd = passwordHolder[0];
			Host = hostHolder[0];
			Port = portHolder[0] & 0xffff;
			Path = pathHolder[0];
			Anchor = anchorHolder[0];
			Params = paramsHolder[0];
			if ((Host != null ? Host.length() : 0) != 0)
			{
				result = URL;
			}
			else if (SBStrUtils.stringIndexOf(Path, '/') == 1)
			{
				String[] concatResult = new String[] { result };
				system.fpc_unicodestr_concat_multi(concatResult, new String[] { frame.self.FURLBase, Path, Params });
				result = concatResult[0];
			}
			else
			{
				String[] concatResult = new String[] { result };
				system.fpc_unicodestr_concat_multi(concatResult, new String[] { frame.self.FURLBase2, Path, Params });
				result = concatResult[0];
			}
		}
		finally
		{
			Protocol = "";
			Host = "";
			Path = "";
			Anchor = "";
			UName = "";
			Psswd = "";
			Params = "";
		}

		return result;
	}
	
	/**
	 * Called for each block of received bytes, and by performExchange with an empty block to
	 * re-check the end of the document. It parses the header from the accumulated buffer, applies
	 * redirect, no-content and authentication rules, decodes the body and decides when the
	 * document ends. Authentication rounds and redirects set FDoReconnect for performRequest's
	 * loop.
	 */
	protected void handleIncomingData(TObject sender, byte[] buffer)
	{
		TSBBoolean noMoreData = new TSBBoolean();
		TSBBoolean allowRedirection = new TSBBoolean();
		TSBString newLocation = new TSBString();
		HandleIncomingDataFrame frame = new HandleIncomingDataFrame();
		
		int size = 0;
		int oldLen = 0;
		boolean reqWithBody = false;
		frame.self = this;
		frame.self.FLastOpTick = (int) SBUtils.getTickCount();
		size = buffer != null ? buffer.length : 0;
		if (size > 0)
		{
			frame.self.FBuffer = SBUtils.sbConcatArrays(frame.self.FBuffer, buffer);
			// The header is parsed again after an interim status below 200, so the final response
			// header replaces it.
			if ((!frame.self.FHeaderParsed) || (frame.self.FServerStatusCode < 200))
			{
				frame.self.parseHeader(frame.self.FBuffer);
				if (frame.self.FHeaderParsed)
				{
					// Interim replies such as 100 are consumed and the next header awaited; 101
					// counts as final so the exchange can stop on it.
					if ((frame.self.FServerStatusCode < 200) && (frame.self.FServerStatusCode != 101))
					{
						frame.self.FHeaderParsed = false;
					}
					if ((frame.self.FServerStatusCode == 301) || (frame.self.FServerStatusCode == 302) || (frame.self.FServerStatusCode == 303) || (frame.self.FServerStatusCode == 307) || (frame.self.FServerStatusCode == 308))
					{
						
						// The Location header is resolved before the limit check so the
						// redirection handler gets an absolute URL.
						TSBString.assign(getAbsPath(frame,frame.self.getHeaderByName(frame.self.FResponseHeaders, "Location"))).fpcDeepCopy(newLocation);
						// Example: with the limit 10 and a count starting at 0 per call, redirects
						// 1 to 10 are followed and the 11th is refused.
						if ((frame.self.FMaxRedirections == -1) || (frame.self.FMaxRedirections > frame.self.FRelocationCount))
						{
							boolean allow = false;
							// 303 is always followed by default; 301, 302, 307 and 308 only for
							// methods 1 and 3 (get and head). The redirection handler and the SAML
							// adapter can override the choice.
							if (frame.self.FServerStatusCode == 303)
							{
								allow = true;
							}
							else 
							{
								if ((frame.self.FRequestMethod == 1) || (frame.self.FRequestMethod == 3))
								{
									allow = true;
								}
							}
							TSBBoolean.assign(allow).fpcDeepCopy(allowRedirection);
							frame.self.doRedirection(frame.self.FURL, newLocation, allowRedirection);
						}
						else
						{
							TSBBoolean.assign(false).fpcDeepCopy(allowRedirection);
						}
						
						if (TSBBoolean.assign(allowRedirection))
						{
							// a 303 response switches any other request method to method 1
							if (frame.self.FServerStatusCode == 303)
							{
								if ((frame.self.FRequestMethod != 1) && (frame.self.FRequestMethod != 3))
								{
									frame.self.FRequestMethod = 1;
								}
							}
							if (frame.self.FServerStatusCode != 303)
							{
								// Body methods (0, 2, 7) keep their body for the repeated request:
								// streams are moved to the sent list without disposal so
								// returnSentStreams can replay them.
								if ((frame.self.FRequestMethod == 0) || (frame.self.FRequestMethod == 2) || (frame.self.FRequestMethod == 7))
								{
									frame.self.FIntoDataRedirection = true;
									frame.self.moveStreamsToSent(true, false);
								}
							}
							// The redirect is carried out by performRequest's next pass, which
							// reads FRelocationURL.
							frame.self.FDoReconnect = true;
							frame.self.FRelocationURL = TSBString.assign(newLocation);
							frame.self.FRelocationCount++;
						}
					}
					
					// 304, 204 and 205 carry no body, so the document ends at the header.
					if ((frame.self.FServerStatusCode == 304) || (frame.self.FServerStatusCode == 204) || (frame.self.FServerStatusCode == 205))
					{
						frame.self.FSkipData = true;
						frame.self.FEndOfDocument = true;
					}
					
					if (frame.self.FServerStatusCode == 100)
					{
						frame.self.F100ContinueReceived = true;
					}
					
					// An NTLM challenge body is not delivered while FNTLMStep is below 2.
					// isHeaderByValue compares a case-insensitive prefix that includes exactly one
					// space after the colon.
					if ((frame.self.FNTLMAuth || frame.self.FHTTPProxyAuthentication == 3) && ((frame.self.FServerStatusCode == 401 && frame.self.isHeaderByValue(frame.self.FResponseHeaders, "www-authenticate: ntlm")) || (frame.self.FServerStatusCode == 407 && frame.self.isHeaderByValue(frame.self.FResponseHeaders, "proxy-authenticate: ntlm"))))
					{
						if (frame.self.FNTLMStep < 2)
						{
							frame.self.FSkipData = true;
						}
					}
					
					// A Digest challenge body is skipped before the first retry.
					if ((frame.self.FDigestAuth || frame.self.FHTTPProxyAuthentication == 2) && ((frame.self.FServerStatusCode == 401 && frame.self.isHeaderByValue(frame.self.FResponseHeaders, "www-authenticate: digest")) || (frame.self.FServerStatusCode == 407 && frame.self.isHeaderByValue(frame.self.FResponseHeaders, "proxy-authenticate: digest"))))
					{
						if (frame.self.FDigestStep < 1)
						{
							frame.self.FSkipData = true;
						}
					}
					// A Basic challenge body is skipped before the Basic retry when NTLM, Digest
					// or proxy authentication 2 or 3 is in use.
					if ((frame.self.FNTLMAuth || frame.self.FDigestAuth || frame.self.FHTTPProxyAuthentication == 2 || frame.self.FHTTPProxyAuthentication == 3) && ((frame.self.FServerStatusCode == 401 && frame.self.isHeaderByValue(frame.self.FResponseHeaders, "www-authenticate: basic")) || (frame.self.FServerStatusCode == 407 && frame.self.isHeaderByValue(frame.self.FResponseHeaders, "proxy-authenticate: basic"))))
					{
						if (frame.self.FBasicStep < 1)
						{
							frame.self.FSkipData = true;
						}
					}
					
					reqWithBody = true;
					// Methods 3, 7 and 4 and statuses 204 and 205 do not start a document.
					reqWithBody = reqWithBody && (!(frame.self.FRequestMethod == 3 || frame.self.FRequestMethod == 7 || frame.self.FRequestMethod == 4));
					reqWithBody = reqWithBody && (!(frame.self.FServerStatusCode == 204 || frame.self.FServerStatusCode == 205));
					// OnDocumentBegin fires only for a final status with content delivered to the
					// caller.
					if (!frame.self.FSkipData && (frame.self.FServerStatusCode >= 200) && (reqWithBody))
					{
						frame.self.FDocumentStarted = true;
						frame.self.doDocumentBegin();
					}
					
					// drop the header bytes, keeping only the content that follows them
					SBUtils.sbMove(frame.self.FBuffer, frame.self.FContentStart, frame.self.FBuffer, 0, (frame.self.FBuffer != null ? frame.self.FBuffer.length : 0) - frame.self.FContentStart);
					frame.self.FBuffer = (byte[])system.fpc_setlength_dynarr_generic(frame.self.FBuffer, new byte[(frame.self.FBuffer != null ? frame.self.FBuffer.length : 0) - frame.self.FContentStart], false, true);
					
				}
				
			}
		}
		
		if (frame.self.FHeaderParsed)
		{
			TSBBoolean.assign(false).fpcDeepCopy(noMoreData);
			// Example: 1000 bytes before decoding and 0 left afterwards add 1000 to FPassedLength.
			oldLen = frame.self.FBuffer != null ? frame.self.FBuffer.length : 0;
			if ((frame.self.FBuffer != null ? frame.self.FBuffer.length : 0) > 0)
			{
				byte[][] temp_0 = new byte[1][];
				system.fpc_initialize_array_dynarr(temp_0, 0);
				byte[][] tmpDynArray0 = temp_0;
				tmpDynArray0[0] = frame.self.FBuffer;
				frame.self.processDataBlock(tmpDynArray0, noMoreData);
				frame.self.FBuffer = tmpDynArray0[0];
				frame.self.FPassedLength = (oldLen + frame.self.FPassedLength) - (frame.self.FBuffer != null ? frame.self.FBuffer.length : 0);
			}
			// Methods 3 and 4, and 5 without a Content-Length, expect no body; a missing length is
			// set to 0 and no more data is assumed.
			if ((frame.self.FRequestMethod == 3) || (frame.self.FRequestMethod == 4) || ((frame.self.FRequestMethod == 5) && (frame.self.FContentLength == -1)))
			{
				if (frame.self.FContentLength == -1)
				{
					frame.self.FContentLength = 0;
				}
				TSBBoolean.assign(true).fpcDeepCopy(noMoreData);
			}
			// The end check waits while a skipped challenge response still has request streams
			// queued, unless an authentication round is in progress.
			if (!frame.self.FSkipData || frame.self.FMoreAuth || frame.self.FDataStreams.getCount() == 0)
			{
				// The document ends on noMoreData, which processDataBlock passes to the decoders,
				// or when the consumed bytes reach a known Content-Length.
				if (TSBBoolean.or(noMoreData, ((frame.self.FContentLength != -1) && (frame.self.FContentLength <= frame.self.FPassedLength))))
				{
					frame.self.FEndOfDocument = true;
				}
			}
		}
		
		if (frame.self.FEndOfDocument)
		{
			frame.self.FSkipData = false;
			// Has to run before the checks below so FInAuth reflects the finished response.
			frame.self.authHeaderLoaded();
			// An NTLM challenge always triggers another round; the document is not finished, so no
			// end event fires and streams are kept for replay.
			if ((frame.self.FNTLMAuth || frame.self.FHTTPProxyAuthentication == 3) && ((frame.self.FServerStatusCode == 401 && frame.self.isHeaderByValue(frame.self.FResponseHeaders, "www-authenticate: ntlm")) || (frame.self.FServerStatusCode == 407 && frame.self.isHeaderByValue(frame.self.FResponseHeaders, "proxy-authenticate: ntlm"))))
			{
				resetForAuth(frame);
				return;
			}
			if ((frame.self.FDigestAuth || frame.self.FHTTPProxyAuthentication == 2) && ((frame.self.FServerStatusCode == 401 && frame.self.isHeaderByValue(frame.self.FResponseHeaders, "www-authenticate: digest")) || (frame.self.FServerStatusCode == 407 && frame.self.isHeaderByValue(frame.self.FResponseHeaders, "proxy-authenticate: digest"))))
			{
				// Digest gets up to 3 retries; a 4th challenge throws error 100358.
				frame.self.FDigestStep++;
				if (frame.self.FDigestStep <= 3)
				{
					resetForAuth(frame);
					return;
				}
				else
				{
					throw new EElHTTPSClientError("Cannot get valid Digest response from server.", 100358);
				}
				
			}
			if ((frame.self.FNTLMAuth || frame.self.FDigestAuth || frame.self.FHTTPProxyAuthentication == 2 || frame.self.FHTTPProxyAuthentication == 3) && ((frame.self.FServerStatusCode == 401 && frame.self.isHeaderByValue(frame.self.FResponseHeaders, "www-authenticate: basic")) || (frame.self.FServerStatusCode == 407 && frame.self.isHeaderByValue(frame.self.FResponseHeaders, "proxy-authenticate: basic"))))
			{
				// Basic gets exactly one retry: the first challenge raises the step to 1 and
				// repeats the request, whose header now includes Basic credentials; a second
				// challenge (step 2) ends the document with the 401 or 407 status.
				frame.self.FBasicStep++;
				if (frame.self.FBasicStep <= 1)
				{
					resetForAuth(frame);
					return;
				}
			}
		}
		
		// Finishes the document: sent streams are disposed unless a redirect will replay them,
		// step counters reset and OnDocumentEnd fired if OnDocumentBegin fired.
		if (frame.self.FEndOfDocument || frame.self.FFatalIOError)
		{
			
			if (!frame.self.FIntoDataRedirection)
			{
				frame.self.moveStreamsToSent(true, true);
			}
			frame.self.FNTLMStep = 0;
			frame.self.FDigestStep = 0;
			frame.self.FBasicStep = 0;
			if (frame.self.FDocumentStarted)
			{
				frame.self.doDocumentEnd();
			}
			frame.self.FDocumentStarted = false;
			frame.self.FEndOfDocument = true;
		}
	}
	
	/**
	 * Prepares another authentication pass: sent streams are queued again, a non-kept-alive
	 * connection is closed through the superclass doClose, and FDoReconnect asks performRequest
	 * for another pass.
	 */
	public static final void resetForAuth(TElHTTPSClient.HandleIncomingDataFrame frame)
	{
		frame.self.returnSentStreams();
		if (!frame.self.FCurrentKeepAlive)
		{
			frame.self.super$doClose(false);
		}
		frame.self.FDoReconnect = true;
	}
	
	// Shared state of handleIncomingData passed to its helper routines
	public static class HandleIncomingDataFrame
	{
		public TElHTTPSClient self;
	}

	/**
	 * Sends the queued request streams and pumps the socket until the document ends, returning 0
	 * or an error code. The header stream goes first; for non-chunked requests following streams
	 * are batched into the send buffer, chunked ones are framed per send. Incoming data reaches
	 * handleIncomingData through dataAvailable. A lost connection counts as a normal end when
	 * keep-alive and body length rules allow it.
	 */
	protected final int performExchange()
	{
		TSBInteger Read = new TSBInteger();
		TSBBoolean Cancel = new TSBBoolean();
		byte[] Buf = new byte[0];
		byte[] Tmp = new byte[0];
		int result = 0;
		int Time = 0;
		int ToRead = 0;
		int ToSend = 0;
		int WasRead = 0;
		int LastRead = 0;
		TElDataStream DS = null;
		boolean SendError = false;
		boolean HeaderSent = false;
		boolean DataFinished = false;
		TElMemoryStream memoryStream = null;
		long chunkCount = 0;
		boolean CloseOK = false;
		boolean ReqWithBody = false;

		TSBBoolean.assign(false).fpcDeepCopy(Cancel);
		TSBInteger.assign(0).fpcDeepCopy(Read);
		result = 0;
		chunkCount = 0;
		Tmp = SBUtils.emptyArray();
		SendError = false;
		HeaderSent = false;
		DataFinished = false;
		// One send buffer, getSendBufferSize bytes, reused for every read from the streams.
		Buf = new byte[getSendBufferSize()];
		FLastOpTick = (int)SBUtils.getTickCount();
		try
		{
			WasRead = 0;
			// The handler may cancel before anything is sent; cancelRequest then runs instead of
			// the loop.
			doProgress(FToUpload, 0, Cancel);
			if (!TSBBoolean.assign(Cancel))
			{
				while (!FEndOfDocument)
				{
					if (!doMessageLoop(true))
					{
						// doMessageLoop returning false aborts the exchange with code 73729.
						result = 73729;
						return result;
					}
					// A 101 response ends the exchange at once; the connection is left for the
					// upgraded protocol.
					if (FEndOfDocument || (FHeaderParsed && (FServerStatusCode == 101)))
					{
						break;
					}
					// After the header has gone out each pass asks the handler for up to one
					// buffer of body data; a 0-byte reply marks the body finished, and an empty
					// stream is still queued so the finishing logic below runs.
					if ((FReadUsingEvent) && (HeaderSent) && (!DataFinished))
					{
						doDynamicDataNeeded(Buf, (Buf != null ? Buf.length : 0), Read);
						DataFinished = TSBInteger.equal(Read, 0);
						memoryStream = new TElMemoryStream();
						if (TSBInteger.greater(Read, 0))
						{
							memoryStream.write(Buf, 0, TSBInteger.assign(Read));
							memoryStream.setPosition(0);
						}
						((ArrayList) FDataStreams).add(new TElDataStream(memoryStream, true));
					}
					try
					{
						// While an authentication round is in progress only the header is sent;
						// the body stays queued until the final round.
						if ((((ArrayList)this.FDataStreams).getCount() > 0) && (!SendError) && ((!FMoreAuth) || (!HeaderSent)))
						{
							DS = (TElDataStream)((ArrayList) FDataStreams).getItem(0);
							if (!FChunkedReq)
							{
								// Non-chunked reads are limited to what the stream still holds and
								// to the space left in the buffer; chunked reads fill the buffer,
								// as stream sizes may be unknown.
								ToRead = (int)SBUtils.min(getSendBufferSize() - WasRead, SBStreams.streamSize(DS.getStream()) - DS.getStream().getPosition());
							}
							else
							{
								ToRead = getSendBufferSize() - WasRead;
							}
							LastRead = DS.getStream().read(Buf, WasRead, ToRead);
							WasRead = WasRead + LastRead;
							// A drained stream moves to the sent list; the first one to finish is
							// the header stream, so HeaderSent and chunkCount follow from it.
							if (SBStreams.streamPosition(DS.getStream()) == SBStreams.streamSize(DS.getStream()))
							{
								moveStreamsToSent(false, false);
								HeaderSent = true;
								chunkCount++;
							}
							// Keep filling the send buffer from the next stream before sending; a
							// chunked request sends its header stream alone
							if ((((ArrayList)this.FDataStreams).getCount() > 0) && (!FMoreAuth) &&
								(getSendBufferSize() > WasRead) && (!FUsing100Continue) && ((!FChunkedReq) || ((chunkCount > 1) && (!DataFinished))))
							{
								// Example: a 300-byte header and a 1000-byte body with a 4 MiB
								// buffer are read into one buffer and sent as a single 1300-byte
								// write.
								continue;
							}
							try
							{
								Tmp = Buf;
								ToSend = WasRead;
								// The first send (the header) goes out raw; only later data is
								// compressed and given chunk framing.
								if (FChunkedReq && FDataSentInRequest)
								{
									if ((getUseCompression()) && ((FRequCompressedProcessor.getDeflated()) || (FRequCompressedProcessor.getGzipped())) && (ToSend > 0))
									{
										// Compression runs per send; ToSend then becomes the
										// compressed length.
										Tmp = FRequCompressedProcessor.encodeData(Tmp, 0, ToSend);
										ToSend = Tmp != null ? Tmp.length : 0;
									}
									// Without the data event, the last stream ends the body.
									if ((((ArrayList)this.FDataStreams).getCount() == 0) && (DataFinished || !FReadUsingEvent))
									{
										// The last chunk of the body adds the terminating chunk.
										Tmp = FReqChunkedProcessor.encodeLastData(Tmp, 0, ToSend);
									}
									else
									{
										Tmp = FReqChunkedProcessor.encodeData(Tmp, 0, ToSend);
									}
									ToSend = Tmp != null ? Tmp.length : 0;
								}
								if (ToSend > 0)
								{
									// OnSendData gets a copy of the bytes before they are written
									// to the connection.
									this.doSendData(Tmp, 0, ToSend);
									sendData(Tmp, 0, ToSend);
									// Tmp differs from Buf only after encoding, so only that
									// encoded array is released.
									if (Buf != Tmp)
									{
										byte[][] tmpHolder = new byte[1][];
										system.fpc_initialize_array_dynarr(tmpHolder, 0);
										byte[][] tmpAlias = tmpHolder;
										tmpAlias[0] = Tmp;
										SBUtils.releaseArray(tmpAlias);
										Tmp = tmpAlias[0];
									}
									// After the first write, a failed exchange is no longer
									// retried by performRequest.
									FDataSentInRequest = true;
									FUploaded += ToSend;
									doProgress(FToUpload, FUploaded, Cancel);
									if (TSBBoolean.assign(Cancel))
									{
										this.cancelRequest();
									}
								}
								WasRead = 0;

							}
							catch (EObnoRixError E)
							{
								// A library error stops sending and keeps its code; the read wait
								// below turns it into a connection-lost error when no data
								// arrives.
								result = E.getErrorCode();
								SendError = true;
							}
							catch (Exception E)
							{
								if (SBUtils.defaultExceptionHandler(E))
								{
									throw E;
								}
								SendError = true;
							}
							// Wait for the server's 100-continue reply
							if (FUsing100Continue)
							{
								while (!F100ContinueReceived)
								{
									if (!doMessageLoop(true))
									{
										throw new EElSSLClientConnectionLostError("", 73729);
									}
									Time = 200;
									if (!super.FSocket.canReceive(Time))
									{
										if (!SendError)
										{
											continue;
										}
										else
										{
											throw new EElSSLClientConnectionLostError("", result);
										}
									}
									else
									{
										super.FClient.dataAvailable();
									}
								}
							}
							// Once every stream is out (and the event reports no more data) the
							// exchange moves to the response stage; a header that arrived early is
							// re-checked with an empty block.
							if ((((ArrayList)this.FDataStreams).getCount() == 0) && ((!FReadUsingEvent) || (DataFinished)))
							{
								dataRequestSent();
								FConnStage = TSBHTTPClientConnStage.csResponse;
								if (FHeaderParsed)
								{
									this.handleIncomingData(super.FClient, SBUtils.emptyArray());
								}
							}
						}
						// The socket is only polled without waiting while request data can still go
						// out; otherwise (response stage, body held for an auth round) it waits up to 200 ms.
						if ((FConnStage.fpcOrdinal() != 2) && (((ArrayList)this.FDataStreams).getCount() > 0) && (!SendError) && ((!FMoreAuth) || (!HeaderSent)))
						{
							Time = 0;
						}
						else
						{
							Time = 200;
						}
						// No data within the wait just loops again, unless a send error occurred.
						if (!super.FSocket.canReceive(Time))
						{
							if (!SendError)
							{
								continue;
							}
							throw new EElSSLClientConnectionLostError("", result);
						}
						super.FClient.dataAvailable();
						continue;
					}
					catch (EElSSLClientConnectionLostError E)
					{
						if ((FRequestMethod == 3) || (FRequestMethod == 7) || (FRequestMethod == 4))
						{
							ReqWithBody = false;
						}
						else
						{
							ReqWithBody = true;
						}
						if ((this.FCurrentKeepAlive) || ((this.FContentLength != -1) && (ReqWithBody)))
						{
							if (this.FCurrentKeepAlive && (!ReqWithBody) && this.FHeaderParsed)
							{
								CloseOK = true;
							}
							else
							{
								CloseOK = FDoReconnect && (FRelocationURL != null ? FRelocationURL.length() : 0) != 0;
							}
						}
						else
						{
							CloseOK = true;
						}
						if (CloseOK)
						{
							FEndOfDocument = true;
							FNTLMStep = 0;
							FDigestStep = 0;
							FBasicStep = 0;
							if (FDocumentStarted)
							{
								this.doDocumentEnd();
							}
							FDocumentStarted = false;

						}
						if (!FIntoDataRedirection)
						{
							// Sent streams are disposed unless a redirect will replay them.
							moveStreamsToSent(true, true);
						}
						freeAfterReceiving();
						close(true);

						if (!FEndOfDocument)
						{
							result = E.getErrorCode();
						}
					}
					catch (Exception E)
					{
						moveStreamsToSent(true, true);
						freeAfterReceiving();
						close(true);
						throw E;
					}
					// Reached only after a lost connection was handled, since every normal path in
					// the try block continues the loop.
					break;
				}
				// A redirect carrying a body needs its streams back in the queue for the next
				// pass.
				if (FIntoDataRedirection)
				{
					this.returnSentStreams();
				}
			}
			else
			{
				this.cancelRequest();
			}
		}
		finally
		{

			byte[][] bufHolder = new byte[1][];
			system.fpc_initialize_array_dynarr(bufHolder, 0);
			byte[][] bufAlias = bufHolder;
			bufAlias[0] = Buf;
			SBUtils.releaseArray(bufAlias);
			Buf = bufAlias[0];
		}
		return result;
	}

	/**
	 * Resets transfer and decoder state for another pass on the same request while keeping the
	 * redirect count, relocation URL and authentication sequences.
	 */
	protected final void resetConnectionPartial()
	{
		FChunked = false;
		FChunkedReq = false;
		FReqChunkedProcessor.initialize(true);
		FRespChunkedProcessor.initialize(false);
		FBuffer = new byte[0];
		FRespCompressedProcessor.reset();
		FRespTransCompressedProcessor.reset();
		FRequCompressedProcessor.reset();
		FDataSentInRequest = false;
		FHeaderParsed = false;
		FContentStart = 0;
		FPassedLength = 0;
		FEndOfDocument = false;
		FDownloaded = 0;
		FUploaded = 0;
		FMoreAuth = false;
		FIntoDataRedirection = false;
		FDate = new Date();
	}

	/**
	 * Adds the redirect and 100-continue state to the partial reset, used at the start of a
	 * request and after a final response.
	 */
	protected final void resetConnectionComplete()
	{
		resetConnectionPartial();
		FRelocationCount = 0;
		FRelocationURL = "";
		F100ContinueReceived = false;
		FUsing100Continue = false;

	}

	/**
	 * Requeues the request body for another pass of methods 0, 2 and 7. Sent streams come first,
	 * then unsent ones; the first entry, the old header stream, is dropped because initiateRequest
	 * builds a new one, and the rest are rewound to their start offsets. Example: [header, body]
	 * becomes [body] with the body at its start.
	 */
	protected final void returnSentStreams()
	{
		int i = 0;
		TElDataStream DS = null;
		if ((FRequestMethod == 0) || (FRequestMethod == 2) || (FRequestMethod == 7))
		{
			i = 0;
			while (i <= ((ArrayList)this.FDataStreams).getCount() - 1)
			{
				((ArrayList) FSentStreams).add(((ArrayList) FDataStreams).getItem(i));
				i++;
			}
			((ArrayList) FDataStreams).clear();
			// Expects at least the header stream in the list.
			DS = (TElDataStream)((ArrayList) FSentStreams).getItem(0);
			if (DS.getFreeOnSent())
			{
				((TObject) DS.getStream()).Free();
			}
			((ArrayList) FSentStreams).removeAt(0);
			for (i = 0; i <= ((ArrayList)this.FSentStreams).getCount() - 1; i++)
			{
				DS = (TElDataStream)((ArrayList) FSentStreams).getItem(i);
				DS.getStream().setPosition(DS.getStart());
				((ArrayList) FDataStreams).add(DS);
			}
			((ArrayList) FSentStreams).clear();
		}
	}

	protected final String getRequestHeader(String Header)
	{
		String result = "";
		result = this.getHeaderByName(FRequestHeaders, Header);
		return result;
	}

	/**
	 * Delivers decoded body bytes: nothing while FSkipData is set or for redirect bodies when
	 * suppression is on. Otherwise the SAML adapter, the OnData handler and the output stream get
	 * them in that order, then the progress counter is raised and may cancel the request.
	 */
	protected final void handleReadyData(byte[] Buf)
	{
		TSBBoolean Cancel = new TSBBoolean();

		TSBBoolean.assign(false).fpcDeepCopy(Cancel);

		if (FSkipData || ((FSuppressRedirectionContent) && ((FServerStatusCode == 301) || (FServerStatusCode == 302) || (FServerStatusCode == 303) || (FServerStatusCode == 307) || (FServerStatusCode == 308))))
		{
			return;
		}
		if (FSAMLAdapter != null)
		{
			FSAMLAdapter.handleReadyData(Buf);
		}
		if (FOnData.method.code != null)
		{
			FOnData.invoke(this, Buf);
		}
		if (FOutputStream != null)
		{
			FOutputStream.write(Buf, 0, Buf != null ? Buf.length : 0);
		}
		FDownloaded += (Buf != null ? Buf.length : 0);
		this.doProgress(FContentLength, FDownloaded, Cancel);
		if (TSBBoolean.assign(Cancel))
		{
			this.cancelRequest();
		}
	}

    /**
     * Prepares a pass for URL. It parses the URL, picks credentials, TLS and port, derives
     * FURLBase and FURLBase2 and builds the headers (setUpHeaders, authModifyBefore, body framing,
     * composeRequest). The header text is then put at the front of FDataStreams. Last it points
     * the connection at the target or the proxy, closing an open connection to another host first.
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
        nestedvars.self.FCurUsername = "";
        nestedvars.self.FCurPassword = "";
        Host = "";
        Path = "";
        Anchor = "";
        if (FSAMLAdapter != null)
          FSAMLAdapter.reset();

        // The default scheme used when the URL has none follows FSSLEnabled.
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
          // URL credentials come back in FCurUsername and FCurPassword; empty ones are filled from
          // the request parameters below.
          SBStrUtils.parseURL(URL, false, protocolArr, usernameArr, passwordArr, hostArr, portArr, pathArr, anchorArr, paramsArr, DefaultProtocol);
          Protocol = protocolArr[0];
          nestedvars.self.FCurUsername = usernameArr[0];
          nestedvars.self.FCurPassword = passwordArr[0];
          Host = hostArr[0];
          Port = portArr[0] & 0xffff;
          Path = pathArr[0];
          Anchor = anchorArr[0];
          Params = paramsArr[0];
        }
        // https and wss run over TLS, and http, ws and https count as HTTP schemes, compared
        // without case.
        if (SBStrUtils.stringEquals( Protocol,"https", true) || SBStrUtils.stringEquals( Protocol,"wss", true))
          IsHTTPS = true;
        else
          IsHTTPS = false;
        if (SBStrUtils.stringEquals( Protocol,"http", true) || SBStrUtils.stringEquals( Protocol,"ws", true) || (IsHTTPS))
          IsHTTPProto = true;
        else
          IsHTTPProto = false;
        // Schemes other than HTTP are allowed only through an HTTP proxy; otherwise error 100355
        // names the scheme.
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
        // TLS on the connection follows the scheme, except for non-HTTP or empty schemes, which
        // use FSSLEnabled; HTTPS through a proxy also turns TLS on.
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
        // Default ports: 443 for https or wss, 80 for http, ws or an empty scheme, 21 for ftp, 0
        // for other schemes.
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
        // Any path other than "/" adds its directory to the base, e.g. "/dir/page" gives "/dir/";
        // query parameters are added to Path only afterwards, so they never enter FURLBase2.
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
          system.fpc_unicodestr_concat(pathArr, Path, Params);
          Path = pathArr[0];
        }
        setUpHeaders();
        // The request target with query string serves as the URI for Digest-style responses.
        authModifyBefore(FRequestHeaders, Path);
        nestedvars.self.FChunkedReq = false;
        switch (nestedvars.self.FRequestMethod) {
          case 0 :
          case 2 :
          // In an authentication round still in progress the body is held back and Content-Length
          // 0 is announced, matching performExchange, which sends only the header then.
          case 7 : if ( !(nestedvars.self.FMoreAuth) ) {
              // Event-driven bodies and streams of unknown size use chunked framing.
              nestedvars.self.FChunkedReq = ((nestedvars.self.FReadUsingEvent) || (gotUndefLengthDataStream(nestedvars)));
              if (!getUseCompression() || (!nestedvars.self.FRequCompressedProcessor.getDeflated() && !nestedvars.self.FRequCompressedProcessor.getGzipped())) {
                if (!nestedvars.self.FChunkedReq) {
                  if (((TElHTTPParams) FRequestParameters).getContentLength() != -1) {
                    nestedvars.self.FToUpload = ((TElHTTPParams) FRequestParameters).getContentLength();
                  }
                  else {
                    nestedvars.self.FToUpload = 0;
                    {
                      // Without an explicit length the body size is the sum of each stream's size
                      // minus its start offset, e.g. 100 with start 0 and 50 with start 10 give
                      // 140.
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
                // An armed request compressor always means chunked framing, with gzip or deflate
                // named before chunked in Transfer-Encoding.
                nestedvars.self.FChunkedReq = true;
                nestedvars.self.FToUpload = -1;
                if (!(nestedvars.self.FRequCompressedProcessor.getDeflated()))
                  setRequestHeader("Transfer-Encoding", "gzip, chunked");
                else
                  setRequestHeader("Transfer-Encoding", "deflate, chunked");
              }
              // The header is then sent alone and the body waits for the 100 reply.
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
        // A plain request through a proxy connects to the proxy and uses the full URL as the
        // request target; HTTPS and web tunneling keep the origin target.
        if  ((Boolean) ( (nestedvars.self.FUseHTTPProxy) && !(nestedvars.self.FUseEncryption) && !(nestedvars.self.getUseWebTunneling()) ) ) {
          Host = nestedvars.self.FHTTPProxyHost;
          Port = nestedvars.self.FHTTPProxyPort & 0xffff;
          Path = URL;
        }
        composeRequest(Method, Path);
        // The prepared-headers handler sees the complete list, request line included, and may
        // still change it.
        doPreparedHeaders(FRequestHeaders);
        {
          String[] requestArr = new String[1];
          system.fpc_initialize_array_unicodestring(requestArr, 0);
          requestArr[0] = "";
          // An extra CRLF is appended after the joined header lines to close the header block.
          system.fpc_unicodestr_concat(requestArr, getRequestHeaders().getText(), "\r\n");
          Request = SBUtils.bytesOfString(requestArr[0]);
        }
        nestedvars.self.FRequestMethod = Method;
        TElMemoryStream HeaderStream = new TElMemoryStream();
        HeaderStream.write(Request, 0, Request != null ? Request.length : 0);
        HeaderStream.setPosition(0L);
        // The header stream owns its memory stream and is sent first; returnSentStreams later
        // drops it.
        FDataStreams.insert(0, new TElDataStream(HeaderStream, true));
        // For non-chunked bodies the header bytes count toward the upload total reported through
        // OnProgress.
        if (!nestedvars.self.FChunkedReq) {
          long length = HeaderStream.getLength();
          nestedvars.self.FToUpload = nestedvars.self.FToUpload + length;
        }
        // A different host (compared without case) or port closes the open connection, so
        // performRequest opens a new one to the new target.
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
     * Returns the path up to and including its last '/', e.g. "/dir/page" gives "/dir/"; a path
     * without '/' gives "". Positions are 1-based.
     */
    public static final String getDirStr(InitiateRequestState parentfp, String Path) {
        String result = "";
        int i = 0;
        int li = 0;
        li = SBStrUtils.sbRightPos("/", Path);
        if (li < 1)
          result = "";
        else
          result = SBStrUtils.stringSubstring(Path, 1, li);
        return result;
    }

    /**
     * True when any queued stream reports a negative size or its size query throws (unless
     * defaultExceptionHandler rethrows); such bodies must be chunked.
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
     * True when any line starts with HeaderStr ignoring case, e.g. "WWW-Authenticate: NTLM abc"
     * matches "www-authenticate: ntlm"; lines shorter than HeaderStr are skipped.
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
              upperPrefix = SBStrUtils.stringToUpper(SBStrUtils.stringSubstring( Headers.getString(i), 1, (upperHeader == null) ? 0 : upperHeader.length() ) );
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
     * Ends and restarts both authentication sequences and clears every round counter, flag and
     * stored challenge, so the next request authenticates from scratch.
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
	/**
	 * Builds the Cookie header line from the cookie manager, the request-parameter cookies and
	 * FRequestCookies, joined with "; ". Example: "a=1" from the manager and "b=2" added gives
	 * "Cookie: a=1; b=2". Format comes from the manager and stays 0 without one; "" is returned
	 * when there are no cookies.
	 */
	protected final String aGetRequestCookies(String Path, int[]Format) 
	{
		String result = "";
		String mgrCookie = "";
		Format[0] = 0;
		int i = 0;
		TElCookieManager Manager = null;
		int CookiesAdded = 0;
		Format[0] = 0;
		{
			StringBuilder strbuf = new StringBuilder();
			try
			{
				CookiesAdded = 0;
				if (FCookieManager != null)
				{
					Manager = FCookieManager;
					int []gcFormat = new int[1];
					mgrCookie = Manager.getCookiesForURL(FURLBase2, FUseEncryption, gcFormat);
					Format[0] = gcFormat[0];
					if (!SBStrUtils.stringIsEmpty(mgrCookie))
					{
						if (CookiesAdded > 0)
							strbuf.append("; ");
						strbuf.append(mgrCookie);
						CookiesAdded++;
                    }
				}
				if ( (((TElHTTPParams)(this.FRequestParameters)).getCookies().getCount() > 0))
				{
					if (CookiesAdded > 0)
						strbuf.append("; ");
					strbuf.append(this.FRequestParameters.getCookie());
					CookiesAdded++;
				}
				if (FRequestCookies.getCount() > 0)
				{
					int last = FRequestCookies.getCount() - 1;
					for(i = 0; i <= last; i++)
					{
						if (CookiesAdded > 0)
							strbuf.append("; ");
						strbuf.append(this.FRequestCookies.getString(i));
						CookiesAdded++;
					} 
				}
				if (CookiesAdded <= 0)
					result = "";
				// formats 2 and 3 carry a version attribute
				else if (Format[0] > 1 && Format[0] < 4)
				{
					String[] tempVar = new String[1];
					system.fpc_initialize_array_unicodestring(tempVar,0);
					tempVar[0] = result;
					system.fpc_unicodestr_concat(tempVar, "Cookie: $Version=\"1\"; ", strbuf.toString());
					result = tempVar[0];
				}
				else
				{
					String[] resultHolder = new String[1];
					system.fpc_initialize_array_unicodestring(resultHolder,0);
					resultHolder[0] = result;
					system.fpc_unicodestr_concat(resultHolder, "Cookie: ", strbuf.toString());
					result = resultHolder[0];
				}
			}
			finally
			{
				strbuf = null;
			}
		}
		return result;
	}
	
	protected final void doUnsupportedTransferEncoding(String Encoding, TSBHTTPEncodingProcessorRef ref, TSBBoolean Success) 
	{
		TSBHTTPEncodingProcessorRef Processor = new TSBHTTPEncodingProcessorRef();
		// The handler receives Processor, a copy taken from ref; the processor it sets is copied
		// back into ref.
		ref.fpcDeepCopy(Processor);
		if (FOnUnsupportedTransferEncoding.method.code != null)
			FOnUnsupportedTransferEncoding.invoke(this, Encoding, Processor, Success);
		Processor.fpcDeepCopy(ref);
	}
	
	/**
	 * For HTTPS through an HTTP proxy without web tunneling it returns the proxy's host, port,
	 * authentication, credentials and extra headers as the tunnel settings and true. In every
	 * other case it defers to the inherited web tunnel settings.
	 */
	@Override
	protected boolean getWebTunnelSettings(String[] /* out */ Address, int[] /* out */ Port, int[] /* out */ Auth, String[] /* out */ UserId, String[] /* out */ Password, TElStringList Headers) 
	{
		Address[0] = null;
		UserId[0] = null;
		Password[0] = null;
		Port[0] = 0;
		Auth[0] = 0;
		boolean result = false;
		if (!this.FUseHTTPProxy || !this.FUseEncryption || this.getUseWebTunneling())
		{
			String [] gwtAddress = new String[1];
			system.fpc_initialize_array_unicodestring(gwtAddress,0);
			int [] gwtPort = new int[1];
			int [] gwtAuth = new int[1];
			String [] gwtUserId = new String[1];
			system.fpc_initialize_array_unicodestring(gwtUserId,0);
			String [] gwtPassword = new String[1];
			system.fpc_initialize_array_unicodestring(gwtPassword,0);
			result = super.getWebTunnelSettings(gwtAddress, gwtPort, gwtAuth, gwtUserId, gwtPassword, Headers);
			Address[0] = gwtAddress[0];
			Port[0] = gwtPort[0];
			Auth[0] = gwtAuth[0];
			UserId[0] = gwtUserId[0];
			Password[0] = gwtPassword[0];
		}
		else
		{
			result = true;
			Address[0] = getHTTPProxyHost();
			Port[0] = getHTTPProxyPort();
			Auth[0] = getHTTPProxyAuthentication();
			UserId[0] = getHTTPProxyUsername();
			Password[0] = getHTTPProxyPassword();
			if (Headers != null)
				Headers.assign(getHTTPProxyRequestHeaders());
		}
		return result;
	}
	
	public final void setCookieManager(TElCookieManager AManager) 
	{
		if (FCookieManager != AManager)
		{
			FCookieManager = AManager;
		}
	}
	
	/**
	 * Zero and negative sizes are ignored.
	 */
	public final void setSendBufferSize(int Value) 
	{
		if (Value != FSendBufferSize && Value > 0)
			FSendBufferSize = Value;
	}
	
	/**
	 * Only ports 1 to 65535 are accepted; others leave the old value.
	 */
	public final void setHTTPProxyPort(int Value) 
	{
		if (Value != this.FHTTPProxyPort && Value > 0 && Value < 65536)
			this.FHTTPProxyPort = Value;
	}
	
	/**
	 * -1 means no limit; values below it are ignored.
	 */
	public final void setMaxRedirections(int Value) 
	{
		if (Value != FMaxRedirections && Value >= -1)
			FMaxRedirections = Value;
	}
	
	/**
	 * Copies Value into the existing parameters object rather than keeping a reference to it.
	 */
	public final void setRequestParameters(TElHTTPRequestParams Value) 
	{
		((TElHTTPCustomRequestParams)FRequestParameters).assign(Value);
	}
	
	public void setOutputStream(TElStream Stream) 
	{
		FOutputStream = Stream;
	}
	
	/**
	 * Records the cookie and tells the OnCookie handler; its exceptions are swallowed unless
	 * defaultExceptionHandler returns true.
	 */
	protected final void doCookie(String Cookie) 
	{
		FResponseCookies.add(Cookie);
		if (FOnCookie.method.code != null) {
			try { FOnCookie.invoke(this, Cookie); }
			catch (Exception e) { if (SBUtils.defaultExceptionHandler(e)) { throw e; }} 
		}
	}
	
	protected final void doDocumentBegin() 
	{
		if (FOnDocumentBegin.method.code != null) {
			try { FOnDocumentBegin.invoke(this); }
			catch (Exception e) { if (SBUtils.defaultExceptionHandler(e)) { throw e; }} 
		}
	}
	
	/**
	 * Fires OnDocumentEnd, frees the transfer-encoding list and lets the SAML adapter react to the
	 * finished document.
	 */
	protected final void doDocumentEnd() 
	{
		TElHTTPSClientParams Params = null;
		if (FOnDocumentEnd.method.code != null) {
			try { FOnDocumentEnd.invoke(this); }
			catch (Exception e) { if (SBUtils.defaultExceptionHandler(e)) { throw e; }} 
		}
		if (FTransferEncodings != null)
		{
			Object[] tempObject = new Object[1];
			tempObject[0] = FTransferEncodings;
			SBUtils.freeAndNil(tempObject);
			FTransferEncodings = (TElStringList) tempObject[0];
		}
		if (FSAMLAdapter != null)
		{
			Params = new TElHTTPSClientParams();
			try
			{
				createSAMLParams(Params);
				FSAMLAdapter.handleDocumentEnd(Params);
				applySAMLParams(Params);
			}
			finally
			{
				Object[] tempObject2 = new Object[1];
				tempObject2[0] = Params;
				SBUtils.freeAndNil(tempObject2);
				Params = (TElHTTPSClientParams) tempObject2[0];
			}
		}
	}
	
	/**
	 * Read starts at 0, so without a handler the body is treated as finished.
	 */
	protected final void doDynamicDataNeeded(byte []Buffer, int ToRead, TSBInteger Read) 
	{
		TSBInteger.assign(0).fpcDeepCopy(Read);
		if (FOnDynamicDataNeeded.method.code != null)
			FOnDynamicDataNeeded.invoke(this, Buffer, ToRead, Read);
	}
	
	/**
	 * Cancel is reset to false before each call, so only the handler can set it.
	 */
	protected final void doProgress(long Total, long Current, TSBBoolean Cancel) 
	{
		TSBBoolean.assign(false).fpcDeepCopy(Cancel);
		if (FOnProgress.method.code != null)
			FOnProgress.invoke(this, Total, Current, Cancel);
	}
	
	/**
	 * The SAML adapter may change the new URL and the decision first; the OnRedirection handler
	 * then sees and may override its result.
	 */
	protected final void doRedirection(String OldURL, TSBString NewURL, TSBBoolean AllowRedirection) 
	{
		TElHTTPSClientParams Params = null;
		if (FSAMLAdapter != null)
		{
			Params = new TElHTTPSClientParams();
			try
			{
				createSAMLParams(Params);
				Params.setNewURL(TSBString.assign(NewURL));
				Params.setAllowRedirection(TSBBoolean.assign(AllowRedirection));
				FSAMLAdapter.handleRedirection(Params);
				applySAMLParams(Params);
				TSBString.assign(Params.getNewURL()).fpcDeepCopy(NewURL);
				TSBBoolean.assign(Params.getAllowRedirection()).fpcDeepCopy(AllowRedirection);
			}
			finally
			{
				Object[] tempObject3 = new Object[1];
				tempObject3[0] = Params;
				SBUtils.freeAndNil(tempObject3);
				Params = (TElHTTPSClientParams) tempObject3[0];
			}
		}
		if (FOnRedirection.method.code != null)
			FOnRedirection.invoke(this, OldURL, NewURL, AllowRedirection);
	}
	
	protected final void doSendData(byte []Buffer, int StartIndex, int Size) 
	{
		if (FOnSendData.method.code != null)
			FOnSendData.invoke(this, SBUtils.cloneArray(Buffer, StartIndex, Size));
	}
	
	protected final void doPreparedHeaders(TElStringList Headers) 
	{
		if (FOnPreparedHeaders.method.code != null) {
			try { FOnPreparedHeaders.invoke(this, Headers); }
			catch (Exception e) { if (SBUtils.defaultExceptionHandler(e)) { throw e; }} 
		}
	}
	
	protected final void doReceivingHeaders(TElStringList Headers) 
	{
		if (FOnReceivingHeaders.method.code != null) {
			try { FOnReceivingHeaders.invoke(this, Headers); }
			catch (Exception e) { if (SBUtils.defaultExceptionHandler(e)) { throw e; }} 
		}
	}
	
	protected final void doBeforeWebSocketClientUsed(TElWebSocketClient Client, TElHTTPSClient HTTPClient) 
	{
		if (FOnBeforeWebSocketClientUsed.method.code != null)
			FOnBeforeWebSocketClientUsed.invoke(this, Client, HTTPClient);
	}
	
	protected final void doWebSocketConnectionEstablished(TElWebSocketClient Client) 
	{
		if (FOnWebSocketConnectionEstablished.method.code != null)
			FOnWebSocketConnectionEstablished.invoke(this, Client);
	}
	
	/**
	 * Copies the mutable request state out for the SAML adapter; applySAMLParams copies the
	 * adapter's changes back.
	 */
	protected final void createSAMLParams(TElHTTPSClientParams Params) 
	{
		Params.setDoReconnect(FDoReconnect);
		Params.setIntoDataRedirection(FIntoDataRedirection);
		Params.setRelocationURL(FRelocationURL);
		Params.setRequestMethod(FRequestMethod);
		Params.setContentLength(FRequestParameters.getContentLength());
		Params.setContentType(FRequestParameters.getContentType());
		Params.setSentStreams(FSentStreams);
		Params.setDataStreams(FDataStreams);
		Params.setServerStatusCode(FServerStatusCode);
		Params.setURL(FURL);
	}
	
	protected final void applySAMLParams(TElHTTPSClientParams Params) 
	{
		FDoReconnect = Params.getDoReconnect();
		FIntoDataRedirection = Params.getIntoDataRedirection();
		FRelocationURL = Params.getRelocationURL();
		FRequestMethod = Params.getRequestMethod();
		FRequestParameters.setContentLength(Params.getContentLength());
		FRequestParameters.setContentType(Params.getContentType());
	}
	
	/**
	 * In WebSocket mode the client does not free its channel on destruction, since startWS hands
	 * the channel to the WebSocket client.
	 */
	protected TElHTTPSClient(boolean WSMode)
	{
		this();
		if (!WSMode)
			this.FFreeChannelOnDestroy = true;
		else
			this.FFreeChannelOnDestroy = false;
	}
	
	/**
	 * Sets defaults: proxy port 3128, compression on, 4 MiB send buffer (4 * 1024 * 1024 = 4194304
	 * bytes), 10 redirects, NTLM then Digest preference, HTTP/1.0, CRLF delimiter, persistent auth
	 * headers and redirect-body suppression on.
	 */
	public TElHTTPSClient()
	{
		super();
		this.FOnDocumentBegin = new TNotifyEvent();
		this.FOnDocumentEnd = new TNotifyEvent();
		this.FOnData = new TSBDataEvent();
		this.FOnReceivingHeaders = new TSBHTTPHeadersEvent();
		this.FOnPreparedHeaders = new TSBHTTPHeadersEvent();
		this.FOnRedirection = new TSBHTTPRedirectionEvent();
		this.FOnCookie = new TSBHTTPCookieEvent();
		this.FOnProgress = new TSBProgressEvent();
		this.FOnSendData = new TSBDataEvent();
		this.FOnDynamicDataNeeded = new TSBHTTPDynamicDataNeededEvent();
		this.FOnUnsupportedTransferEncoding = new TSBHTTPUnsupportedTransferEncoding();
		this.FOnBeforeWebSocketClientUsed = new TSBHTTPBeforeWebSocketClientUsedEvent();
		this.FOnWebSocketConnectionEstablished = new TSBHTTPWebSocketConnectionEstablishedEvent();
		this.FUseOAuth2 = false;
		this.FHTTPProxyHost = "";
		this.FHTTPProxyPort = 3128;
		this.FHTTPProxyUsername = "";
		this.FHTTPProxyPassword = "";
		this.FHTTPProxyAuthentication = 0;
		this.FUseHTTPProxy = false;
		this.FRequestHeaders = new TElStringList();
		this.FResponseHeaders = new TElStringList();
		this.FRequestCookies = new TElStringList();
		this.FResponseCookies = new TElStringList();
		this.FDataStreams = new TSBObjectList();
		this.FSentStreams = new TSBObjectList();
		this.setPort(80);
		this.FDate = new Date();
		this.FBuffer = new byte[0];
		this.FDelimiter = TByteArrayConst.assign(SBConstants.CRLFByteArray);
		this.FRequestParameters = new TElHTTPRequestParams();
		this.FKeepAlivePolicy = TSBHTTPKeepAlivePolicy.kapStandardDefined;
		this.FReqChunkedProcessor = new TElHTTPChunkedProcessor();
		this.FRespChunkedProcessor = new TElHTTPChunkedProcessor();
		this.FReadUsingEvent = false;
		this.FChunked = false;
		this.FChunkedReq = false;
		this.FReqChunkedProcessor.initialize(true);
		this.FRespChunkedProcessor.initialize(false);
		this.FUseCompression = true;
		this.FRespCompressedProcessor = new TElHTTPCompressedProcessor();
		this.FRespCompressedProcessor.initialize(false);
		this.FRespTransCompressedProcessor = new TElHTTPCompressedProcessor();
		this.FRespTransCompressedProcessor.initialize(false);
		this.FRequCompressedProcessor = new TElHTTPCompressedProcessor();
		this.FRequCompressedProcessor.initialize(true);
		this.FSendBufferSize = 4 * 1024 * 1024;
		FMaxRedirections = 10;
		this.FAuthPrefs = new TElStringList();
		this.FDoAuthor = new TElStringList();
		this.FPDoAuthor = new TElStringList();
		this.FUse100Continue = false;
		this.oSeq = new AUTH_SEQ();
		this.pSeq = new AUTH_SEQ();
		// resetAuth runs after both sequences and lists exist, since it uses them.
		this.resetAuth();
		this.FAuthPrefs.add("NTLM");
		this.FAuthPrefs.add("Digest");
		new TSBHTTPHeadersEvent().fpcDeepCopy(this.FOnPreparedHeaders);
		new TSBHTTPHeadersEvent().fpcDeepCopy(this.FOnReceivingHeaders);
		this.FCustomRequestMethod = "";
		this.FHTTPProxyRequestHeaders = new TElStringList();
		this.FSuppressRedirectionContent = true;
		this.FVersion = TSBHTTPVersion.hvHTTP10;
		this.FAuthHeadersMap = new TElDictionary();
		this.FPersistentAuthHeader = true;
		this.FIgnoreUnknownTransferEncodings = false;
	}

  /**
   * Frees the owned lists, processors and dictionary, and terminates both authentication sequences
   * before the inherited cleanup.
   */
  @Override
  public void Destroy() {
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

    // Queued and sent streams are disposed before their lists are freed, so streams owned by the
    // wrappers are released.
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

    if (FTransferEncodings != null) {
      Object[] transferEncodingsHolder = new Object[1];
      transferEncodingsHolder[0] = FTransferEncodings;
      SBUtils.freeAndNil(transferEncodingsHolder);
      FTransferEncodings = (TElStringList) transferEncodingsHolder[0];
    }
    SBHTTPAuth.authTerm(oSeq);
    SBHTTPAuth.authTerm(pSeq);

    FCustomRequestMethod = "";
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
    super.Destroy();
  }

  /**
   * Opens a WebSocket over a separate HTTP/1.1 client that copies this client's connection, proxy,
   * TLS and event settings. A WebSocket client takes ownership of that transport through its tag,
   * and a GET with the upgrade headers follows. Success needs status 101, Upgrade containing
   * WEBSOCKET, Connection containing UPGRADE and a Sec-WebSocket-Accept matching the key; the
   * session then gets the WebSocket client and socket. Otherwise the transport is closed, the
   * WebSocket client freed and -1 or the status returned.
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
      // A fresh key per connection; the server's accept value must be derived from it.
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
        // stringIndexOf is 1-based, so >= 1 means the token occurs anywhere in the upper-cased
        // value.
        if ((SBStrUtils.stringIndexOf(SBStrUtils.upperCase(Upgrade), "WEBSOCKET") >= 1) && (SBStrUtils.stringIndexOf(SBStrUtils.upperCase(Connection), "UPGRADE") >= 1) && (SBStrUtils.stringEquals(TElHTTPUtils.getHeaderByName(Transport.getResponseHeaders(), "Sec-WebSocket-Accept"), TElWebSocketBase.createWebSocketAccept((Class) ((Object) TempClient).getClass(), Key)))) {
          TempClient.setPeerSubProtocolStr(TElHTTPUtils.getHeaderByName(Transport.getResponseHeaders(), "Sec-WebSocket-Protocol"));
          TempClient.setPeerExtensionsStr(TElHTTPUtils.getHeaderByName(Transport.getResponseHeaders(), "Sec-WebSocket-Extensions"));
          // The WebSocket client takes over the transport's channel, which the transport was told
          // not to free.
          TempClient.setControl(Transport.getClient());
          doWebSocketConnectionEstablished(TempClient);
          Session.WSClient = TempClient;
          Session.Socket = Transport.getInternalSocket();
        } else {
          result = -1;
        }
      }
    } catch (Throwable e_) {
      // On an exception without a completed upgrade the transport is closed and the WebSocket
      // client, which owns it, freed before rethrowing.
      if (result != 101) {
        Transport.close(false);
        Object[] clientHolder = new Object[1];
        clientHolder[0] = TempClient;
        SBUtils.freeAndNil(clientHolder);
        TempClient = (TElWebSocketClient) clientHolder[0];
      }
      throw e_;
    }
    if (result != 101) {
      Transport.close(false);
      Object[] clientHolder = new Object[1];
      clientHolder[0] = TempClient;
      SBUtils.freeAndNil(clientHolder);
      TempClient = (TElWebSocketClient) clientHolder[0];
    }
    return result;
  }

  /**
   * Sends Method with no body; a content length of -1 lets the request decide its own framing.
   */
  public final int customRequest(String URL, String Method) {
    int result = 0;
    ((ArrayList) FDataStreams).clear();
    ((TElHTTPParams) FRequestParameters).setContentLength(-1L);
    FCustomRequestMethod = Method;
    // 0 = custom method
    result = performRequest(0, URL);
    return result;
  }

  /**
   * Sends Method with Content as body and announces its length; CloseStream decides whether the
   * stream is freed once sent.
   */
  public final int customRequest(String URL, String Method, TElStream Content, boolean CloseStream) {
    int result = 0;
    ((ArrayList) FDataStreams).clear();
    ((ArrayList) FDataStreams).add(new TElDataStream(Content, CloseStream));
    ((TElHTTPParams) FRequestParameters).setContentLength(Content.getLength());
    FCustomRequestMethod = Method;
    // 0 = custom method
    result = performRequest(0, URL);
    return result;
  }

  public final int get(String URL) {
    int result = 0;
    ((ArrayList) FDataStreams).clear();
    ((TElHTTPParams) FRequestParameters).setContentLength(-1L);
    // 1 = GET
    result = performRequest(1, URL);
    return result;
  }

  public final int head(String URL) {
    int result = 0;
    ((ArrayList) FDataStreams).clear();
    ((TElHTTPParams) FRequestParameters).setContentLength(-1L);
    // 3 = HEAD
    result = performRequest(3, URL);
    return result;
  }

  public final int options(String URL) {
    int result = 0;
    ((ArrayList) FDataStreams).clear();
    ((TElHTTPParams) FRequestParameters).setContentLength(-1L);
    // 4 = OPTIONS
    result = performRequest(4, URL);
    return result;
  }

  public final int delete(String URL) {
    int result = 0;
    ((ArrayList) FDataStreams).clear();
    ((TElHTTPParams) FRequestParameters).setContentLength(-1L);
    // 5 = DELETE
    result = performRequest(5, URL);
    return result;
  }

  public final int trace(String URL) {
    int result = 0;
    ((ArrayList) FDataStreams).clear();
    ((TElHTTPParams) FRequestParameters).setContentLength(-1L);
    // 6 = TRACE
    result = performRequest(6, URL);
    return result;
  }

  /**
   * Sends a POST whose body comes from OnDynamicDataNeeded, which makes initiateRequest use
   * chunked framing.
   */
  public final int post(String URL) {
    int result = 0;
    FReadUsingEvent = true;
    ((ArrayList) FDataStreams).clear();
    ((TElHTTPParams) FRequestParameters).setContentLength(-1L);
    // 2 = POST
    result = performRequest(2, URL);
    return result;
  }

    /**
     * Sends Content as a UTF-8 POST body from an owned memory stream; the length is summed from
     * the stream in initiateRequest.
     */
    public final int post(String URL, String Content) {
        byte[] Tmp = new byte[0];
        TElMemoryStream S;
        int Result;
        S = new TElMemoryStream();
        Tmp = SBStrUtils.strToUTF8(Content);
// Convert to utf - 8
        S.write(Tmp, 0, Tmp != null ? Tmp.length : 0);
        byte[][] TmpRef = new byte[][] { Tmp };
        SBUtils.releaseArray(TmpRef);
        Tmp = TmpRef[0];
        S.setPosition(0);
        FDataStreams.clear();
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

    /**
     * CloseStream decides whether Content is freed once sent.
     */
    public final int post(String URL, TElStream Content, boolean CloseStream) {
        int Result;
        FDataStreams.clear();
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

    /**
     * Without a file the fields become an urlencoded body joined with "&", e.g. "a=1" and "flag"
     * give "a=1&flag". With a file the body is multipart/form-data in four streams: the field
     * parts, the file part header, the file itself and the closing boundary. Field names and file
     * names outside printable ASCII are encoded with encodeFieldValue.
     */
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
                FRequestParameters.setContentType("application/x-www-form-urlencoded");
            }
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
                        // A field without a value is sent as its encoded name; a name ending in
                        // '=' keeps the '=' after encoding.
                        if (ParamName.charAt(ParamName.length() - 1) != '=') {
                            EncVal = SBEncoding.urlEncode(ParamName, Charset);
                        } else {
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
                ContentType = "application/octet-stream";
            }
            Boundary = "-----------------------------114782935826962";
            // The boundary parameter drops the first two characters of Boundary, since each part
            // line adds them back as the leading "--".
            FRequestParameters.setContentType("multipart/form-data; " + "boundary=" + SBStrUtils.stringSubstring(Boundary, 3, Boundary.length() - 2));
            Buf = new byte[0];
            if (Fields != null && Fields.getCount() > 0) {
                for (J = 0; J <= Fields.getCount() - 1; J++) {
                    String[] NameRef = new String[] { ParamName };
                    String[] ValueRef = new String[] { ParamValue };
                    splitParam(Fields.getString(J), NameRef, ValueRef, ValueExists);
                    ParamName = NameRef[0];
                    ParamValue = ValueRef[0];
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
            FDataStreams.add(new TElDataStream(FileStream, CloseStream));
            // The closing boundary is the boundary followed by "--".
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
        Result = postMultipart(URL, MultipartMode, "", "", "", PartsList);
        return Result;
    }

    public final int postMultipart(String URL, TSBHTTPMultipartMode MultipartMode, String RelatedStart, String RelatedStartInfo, String RelatedType, TElHTTPMultipartList PartsList) {
        int Result;
        Result = postMultipart(URL, MultipartMode, RelatedStart, RelatedStartInfo, RelatedType, PartsList, "");
        return Result;
    }

   // State shared between postMultipart and formatPartHeaders
   private  static class PostMultipartVars {
    public TSBHTTPMultipartMode MultipartMode;
    public String Charset;
    public TElHTTPSClient owner;
  }

  /**
   * Builds a multipart POST body from PartsList: each part is the boundary, its header block and
   * then its value or its stream, and a final boundary with "--" closes it. Mode ordinal 0 sends
   * form data, ordinal 1 a related message with start, start-info and type parameters. An empty or
   * null list throws.
   */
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
    if ((PartsList == null) || (PartsList.getCount() == 0)) {
      throw new EElHTTPSError("Invalid PartsList parameter");
    }
    Boundary = "-----------------------------114781935816962";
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
      system.fpc_unicodestr_concat_multi(_t2, new String[] { Boundary, "\r\n", formatPartHeaders(_v,Part), "\r\n" });
      s = _t2[0];
      // Parts after the first begin with a CRLF that ends the previous part's content.
      if (I > 0) {
        _t2 = new String[] { s };
        system.fpc_unicodestr_concat(_t2,"\r\n",s);
        s = _t2[0];
      }
      // Parts without a stream are sent as header plus field value in one in-memory stream; stream
      // parts send their header separately, followed by the stream.
      if (Part.getStream() == null) {
        _t2 = new String[] { "" };
        system.fpc_unicodestr_concat(_t2,s,Part.getFieldValue());
        Buf = SBUtils.bytesOfString(_t2[0]);
        _v.owner.FDataStreams.add(new TElDataStream(Buf));
      } else {
        Buf = SBUtils.bytesOfString(s);
        _v.owner.FDataStreams.add(new TElDataStream(Buf));
        _v.owner.FDataStreams.add(new TElDataStream(Part.getStream(),Part.getCloseStream()));
      }
      if (I >= _stop) break;
    I++;} while(true);}
    String[] _t3 = new String[] { "" };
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
      if ((Part.getContentDisposition() == null ? 0 : Part.getContentDisposition().length()) > 0) {
        _v.owner.setHeaderByName(PartRequestHeaders,"Content-Disposition", Part.getContentDisposition());
      }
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

  /**
   * Sends a PUT whose body comes from OnDynamicDataNeeded.
   */
  public final int put(String URL) {
    int result = 0;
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
    Tmp = SBStrUtils.strToUTF8(Content);
    S.write(Tmp,0,(Tmp == null ? 0 : Tmp.length));
    byte[][] TmpRef = new byte[][] { Tmp };
    SBUtils.releaseArray(TmpRef);
    Tmp = TmpRef[0];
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
    S.write(Content,0,(Content == null ? 0 : Content.length));
    S.setPosition(0);
    FDataStreams.clear();
    FRequestParameters.setContentLength(-1);
    FDataStreams.add(new TElDataStream(S,true));
    result = performRequest(7,URL);
    return result;
  }

  /**
   * Only Count bytes of Content starting at StartIndex become the body.
   */
  public final int put(String URL, byte[] Content, int StartIndex, int Count) {
    int result = 0;
    TElMemoryStream S = null;
    S = new TElMemoryStream();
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
    FDataStreams.add(new TElDataStream(Content,CloseStream));
    result = performRequest(7,URL);
    return result;
  }

  /**
   * Disposes all streams, closes the connection and clears FDoReconnect so performRequest starts
   * no further pass.
   */
  public final void cancelRequest() {
    moveStreamsToSent(true,true);
    freeAfterReceiving();
    close(false);
    FDoReconnect = false;
  }

  /**
   * Returns the value of the first line whose name matches Header ignoring case; the value starts
   * two characters after the colon, so "Location: /x" gives "/x". Lines whose colon is missing or
   * first are skipped, and "" is returned when nothing matches.
   */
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
      if ((Ind > 1) && (SBUtils.compareStr(UpHeader,SBStrUtils.stringToUpper(SBStrUtils.stringSubstring(s,1,Ind - 1))) == 0)) {
        result = SBStrUtils.stringSubstring(s,Ind + 2);
        return result;
      }
      if (I >= _stop) break;
    I++;} while(true);}
    return result;
  }

  /**
   * Adds the value of every matching line to Res, with the same rules as getHeaderByName.
   */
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

  public final void clearRequest() {
    FRequestHeaders.clear();
    FRequestCookies.clear();
  }

  public final void clearResponse() {
    FResponseHeaders.clear();
    FResponseCookies.clear();
  }

  /**
   * Clears the stored headers, so the next request to any URL starts authentication afresh in
   * performRequest.
   */
  public final void clearAuthCache() {
    FAuthHeadersMap.clear();
  }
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

  public void setSSLEnabled(boolean Value) {
    FSSLEnabled = Value ;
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

  public void setRequestCompressionLevel(int Value) {
    FRequestCompressionLevel = Value ;
  }
  public boolean getRequestCompressionGZip(){
    boolean result = false;
    result = FRequestCompressionGZip;
    return result;
  }

  public void setRequestCompressionGZip(boolean Value) {
    FRequestCompressionGZip = Value ;
  }
  public TSBHTTPKeepAlivePolicy getKeepAlivePolicy(){
    TSBHTTPKeepAlivePolicy result = TSBHTTPKeepAlivePolicy.kapStandardDefined;
    result = FKeepAlivePolicy;
    return result;
  }

    
    public void setKeepAlivePolicy(TSBHTTPKeepAlivePolicy newKeepAlivePolicy) {
        FKeepAlivePolicy = newKeepAlivePolicy;
    }
    
    public int getMaxRedirections() {
        return FMaxRedirections;
    }
    
    public boolean getSuppressRedirectionContent() {
        return FSuppressRedirectionContent;
    }
    
    public void setSuppressRedirectionContent(boolean newSuppress) {
        FSuppressRedirectionContent = newSuppress;
    }
    
    public TSBHTTPVersion getHTTPVersion() {
        return FVersion;
    }
    
    public void setHTTPVersion(TSBHTTPVersion newVersion) {
        FVersion = newVersion;
    }

    public boolean getUseNTLMAuth() {
        return FNTLMAuth;
    }

    public void setUseNTLMAuth(boolean newNTLMAuth) {
        FNTLMAuth = newNTLMAuth;
    }

    public boolean getUseDigestAuth() {
        return FDigestAuth;
    }

    public void setUseDigestAuth(boolean newDigestAuth) {
        FDigestAuth = newDigestAuth;
    }
    
    public boolean getPersistentAuthHeader() {
        return FPersistentAuthHeader;
    }
    
    public void setPersistentAuthHeader(boolean newPersistentAuthHeader) {
        FPersistentAuthHeader = newPersistentAuthHeader;
    }
 
    public boolean getForceNTLMAuth() {
        return FForceNTLMAuth;
    }

    public void setForceNTLMAuth(boolean newForceNTLMAuth) {
        FForceNTLMAuth = newForceNTLMAuth;
    }

    public boolean getUseOAuth2() {
        return FUseOAuth2;
    }

    public void setUseOAuth2(boolean newUseOAuth2) {
        FUseOAuth2 = newUseOAuth2;
    }    
    
    public int getSendBufferSize() {
        return FSendBufferSize;
    }
    
    public boolean getUseCompression() {
        return FUseCompression;
    }
    
    public void setUseCompression(boolean newUseCompression) {
        FUseCompression = newUseCompression;
    }
    
    public TElCookieManager getCookieManager() {
        return FCookieManager;
    }
    
    public boolean getUse100Continue() {
        return FUse100Continue;
    }
    
    public void setUse100Continue(boolean newUse100Continue) {
        FUse100Continue = newUse100Continue;
    }
    
    public TElCustomSAMLAdapter getSAMLAdapter() {
        return FSAMLAdapter;
    }
    
    public void setSAMLAdapter(TElCustomSAMLAdapter newSAMLAdapter) {
        FSAMLAdapter = newSAMLAdapter;
    }
    
    public String getHTTPProxyUsername() {
        return FHTTPProxyUsername;
    }

    public void setHTTPProxyUsername(String newLogin) {
        FHTTPProxyUsername = newLogin;
    }

    public String getHTTPProxyPassword() {
        return FHTTPProxyPassword;
    }

    public void setHTTPProxyPassword(String newPassword) {
        FHTTPProxyPassword = newPassword;
    }
    
    public String getHTTPProxyHost() {
        return FHTTPProxyHost;
    }

    public void setHTTPProxyHost(String newHost) {
        FHTTPProxyHost = newHost;
    }
    
    public int getHTTPProxyPort() {
        return FHTTPProxyPort;
    }
    
    public TElStringList getHTTPProxyRequestHeaders() {
        return FHTTPProxyRequestHeaders;
    }

    public int getHTTPProxyAuthentication() {
        return FHTTPProxyAuthentication;
    }

    public void setHTTPProxyAuthentication(int newHTTPProxyAuthentication) {
        FHTTPProxyAuthentication = newHTTPProxyAuthentication;
    }

    public boolean getUseHTTPProxy() {
        return FUseHTTPProxy;
    }

    public void setUseHTTPProxy(boolean newUseHTTPProxy) {
        FUseHTTPProxy = newUseHTTPProxy;
    }

    public boolean getIgnoreUnknownTransferEncodings() {
        return FIgnoreUnknownTransferEncodings;
    }

    public void setIgnoreUnknownTransferEncodings(boolean newValue) {
        FIgnoreUnknownTransferEncodings = newValue;
    }

    // Event handlers are procedure-variable values: getters and setters copy them
    // rather than sharing the stored instance.
    public TSBHTTPBeforeWebSocketClientUsedEvent getOnBeforeWebSocketClientUsed() {
        TSBHTTPBeforeWebSocketClientUsedEvent result = new TSBHTTPBeforeWebSocketClientUsedEvent();
        ((FpcBaseProcVarType) FOnBeforeWebSocketClientUsed).fpcDeepCopy(result);
        return result;
    }

    public void setOnBeforeWebSocketClientUsed(TSBHTTPBeforeWebSocketClientUsedEvent newHandler) {
        ((FpcBaseProcVarType) newHandler).fpcDeepCopy(FOnBeforeWebSocketClientUsed);
    }

    public TSBHTTPWebSocketConnectionEstablishedEvent getOnWebSocketConnectionEstablished() {
        TSBHTTPWebSocketConnectionEstablishedEvent result = new TSBHTTPWebSocketConnectionEstablishedEvent();
        ((FpcBaseProcVarType) FOnWebSocketConnectionEstablished).fpcDeepCopy(result);
        return result;
    }

    public void setOnWebSocketConnectionEstablished(TSBHTTPWebSocketConnectionEstablishedEvent newHandler) {
        ((FpcBaseProcVarType) newHandler).fpcDeepCopy(FOnWebSocketConnectionEstablished);
    }

    public TSBHTTPCookieEvent getOnCookie() {
        TSBHTTPCookieEvent result = new TSBHTTPCookieEvent();
        ((FpcBaseProcVarType) FOnCookie).fpcDeepCopy(result);
        return result;
    }

    public void setOnCookie(TSBHTTPCookieEvent newHandler) {
        ((FpcBaseProcVarType) newHandler).fpcDeepCopy(FOnCookie);
    }

    public TSBDataEvent getOnData() {
        TSBDataEvent result = new TSBDataEvent();
        ((FpcBaseProcVarType) FOnData).fpcDeepCopy(result);
        return result;
    }

    public void setOnData(TSBDataEvent newHandler) {
        ((FpcBaseProcVarType) newHandler).fpcDeepCopy(FOnData);
    }

    public TNotifyEvent getOnDocumentBegin() {
        TNotifyEvent result = new TNotifyEvent();
        ((FpcBaseProcVarType) FOnDocumentBegin).fpcDeepCopy(result);
        return result;
    }

    public void setOnDocumentBegin(TNotifyEvent newHandler) {
        ((FpcBaseProcVarType) newHandler).fpcDeepCopy(FOnDocumentBegin);
    }

    public TNotifyEvent getOnDocumentEnd() {
        TNotifyEvent result = new TNotifyEvent();
        ((FpcBaseProcVarType) FOnDocumentEnd).fpcDeepCopy(result);
        return result;
    }

    public void setOnDocumentEnd(TNotifyEvent newHandler) {
        ((FpcBaseProcVarType) newHandler).fpcDeepCopy(FOnDocumentEnd);
    }

    public TSBHTTPHeadersEvent getOnReceivingHeaders() {
        TSBHTTPHeadersEvent result = new TSBHTTPHeadersEvent();
        ((FpcBaseProcVarType) FOnReceivingHeaders).fpcDeepCopy(result);
        return result;
    }

    public void setOnReceivingHeaders(TSBHTTPHeadersEvent newHandler) {
        ((FpcBaseProcVarType) newHandler).fpcDeepCopy(FOnReceivingHeaders);
    }

    public TSBHTTPHeadersEvent getOnPreparedHeaders() {
        TSBHTTPHeadersEvent result = new TSBHTTPHeadersEvent();
        ((FpcBaseProcVarType) FOnPreparedHeaders).fpcDeepCopy(result);
        return result;
    }

    public void setOnPreparedHeaders(TSBHTTPHeadersEvent newHandler) {
        ((FpcBaseProcVarType) newHandler).fpcDeepCopy(FOnPreparedHeaders);
    }

    public TSBProgressEvent getOnProgress() {
        TSBProgressEvent result = new TSBProgressEvent();
        ((FpcBaseProcVarType) FOnProgress).fpcDeepCopy(result);
        return result;
    }

    public void setOnProgress(TSBProgressEvent newHandler) {
        ((FpcBaseProcVarType) newHandler).fpcDeepCopy(FOnProgress);
    }

    public TSBHTTPRedirectionEvent getOnRedirection() {
        TSBHTTPRedirectionEvent result = new TSBHTTPRedirectionEvent();
        ((FpcBaseProcVarType) FOnRedirection).fpcDeepCopy(result);
        return result;
    }

    public void setOnRedirection(TSBHTTPRedirectionEvent newHandler) {
        ((FpcBaseProcVarType) newHandler).fpcDeepCopy(FOnRedirection);
    }

    public TSBDataEvent getOnSendData() {
        TSBDataEvent result = new TSBDataEvent();
        ((FpcBaseProcVarType) FOnSendData).fpcDeepCopy(result);
        return result;
    }

    public void setOnSendData(TSBDataEvent newHandler) {
        ((FpcBaseProcVarType) newHandler).fpcDeepCopy(FOnSendData);
    }

    public TSBHTTPDynamicDataNeededEvent getOnDynamicDataNeeded() {
        TSBHTTPDynamicDataNeededEvent result = new TSBHTTPDynamicDataNeededEvent();
        ((FpcBaseProcVarType) FOnDynamicDataNeeded).fpcDeepCopy(result);
        return result;
    }

    public void setOnDynamicDataNeeded(TSBHTTPDynamicDataNeededEvent newHandler) {
        ((FpcBaseProcVarType) newHandler).fpcDeepCopy(FOnDynamicDataNeeded);
    }

    public TSBHTTPUnsupportedTransferEncoding getOnUnsupportedTransferEncoding() {
        TSBHTTPUnsupportedTransferEncoding result = new TSBHTTPUnsupportedTransferEncoding();
        ((FpcBaseProcVarType) FOnUnsupportedTransferEncoding).fpcDeepCopy(result);
        return result;
    }

    public void setOnUnsupportedTransferEncoding(TSBHTTPUnsupportedTransferEncoding newHandler) {
        ((FpcBaseProcVarType) newHandler).fpcDeepCopy(FOnUnsupportedTransferEncoding);
    }

    public static void fpc_init_typed_consts_helper() {}

    /**
     * Lets the static resetForAuth call the superclass doClose directly.
     */
    private void super$doClose(boolean p0) {
        super.doClose(p0);
    }
}

/**
 * Holder for the client instance, passed to the static helpers getDirStr and
 * gotUndefLengthDataStream.
 */
class InitiateRequestState {
    public TElHTTPSClient self;
}
