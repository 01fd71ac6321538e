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

public class TElHTTPSClient extends TElCustomSimpleSSLClient
{
    protected String FCustomRequestMethod;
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
    protected int FHTTPProxyAuthentication;
    protected TElStringList FHTTPProxyRequestHeaders;
    protected boolean FUseHTTPProxy;
    protected boolean FUseEncryption;
    protected TSBHTTPVersion FServerVersion;
    protected int FServerStatusCode;
    protected String FServerReasonPhrase;
    protected boolean FHeaderParsed;
    protected int FContentStart;
    protected long FContentLength;
    protected Date FDate;
    protected TElCustomSAMLAdapter FSAMLAdapter;
    protected boolean FUseCompression;
    protected TElHTTPCompressedProcessor FRespCompressedProcessor;
    protected TElHTTPCompressedProcessor FRespTransCompressedProcessor;
    protected TElHTTPCompressedProcessor FRequCompressedProcessor;
    protected TElStringList FTransferEncodings;
    protected byte[][] FTransferEncodingStates;
    protected boolean FIgnoreUnknownTransferEncodings;
    protected boolean FReadUsingEvent;
    protected boolean FChunked;
    protected boolean FChunkedReq;
    protected TElHTTPChunkedProcessor FReqChunkedProcessor;
    protected TElHTTPChunkedProcessor FRespChunkedProcessor;
    protected TSBHTTPKeepAlivePolicy FKeepAlivePolicy;
    protected boolean FCurrentKeepAlive;
    protected boolean FEndOfDocument;
    protected boolean FFatalIOError;
    protected String FPrevHost;
    protected short FPrevPort;
    protected boolean FNTLMAuth;
    protected boolean FForceNTLMAuth;
    protected boolean FDigestAuth;
    protected int FNTLMStep;
    protected int FDigestStep;
    protected int FBasicStep;
    protected TElStringList FDoAuthor;
    protected TElStringList FPDoAuthor;
    protected TElStringList FAuthPrefs;
    protected boolean FInAuth;
    protected boolean FMoreAuth;
    protected boolean FSkipData;
    protected boolean FUseOAuth2;
    protected boolean FIntoDataRedirection;
    protected TSBHTTPClientConnStage FConnStage;
    protected String FTargetHost;
    protected int FTargetPort;
    protected String FURL;
    protected String FURLBase;
    protected String FURLBase2;
    protected TSBObjectList FDataStreams;
    protected TSBObjectList FSentStreams;
    protected int FSendBufferSize;
    protected String FRelocationURL;
    protected int FRelocationCount;
    protected int FMaxRedirections;
    protected long FPassedLength;
    protected boolean FDocumentStarted;
    protected TNotifyEvent FOnDocumentBegin;
    protected TNotifyEvent FOnDocumentEnd;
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
    protected boolean FDoReconnect;
    protected byte[] FDelimiter;
    protected long FToUpload;
    protected long FDownloaded;
    protected long FUploaded;
    protected String FCurUsername;
    protected String FCurPassword;
    protected boolean FUse100Continue;
    protected boolean FUsing100Continue;
    protected boolean F100ContinueReceived;
    protected boolean FSuppressRedirectionContent;
    protected AUTH_SEQ oSeq;
    protected AUTH_SEQ pSeq;
    protected boolean FSSLEnabled;
    protected boolean FDataSentInRequest;
    protected TElCookieManager FCookieManager;
    protected TElDictionary FAuthHeadersMap;
    protected boolean FPersistentAuthHeader;
    protected TSBHTTPBeforeWebSocketClientUsedEvent FOnBeforeWebSocketClientUsed;
    protected TSBHTTPWebSocketConnectionEstablishedEvent FOnWebSocketConnectionEstablished;
    static String setUpHeaders$$197$SB_EVAL_CONTENT_TPL = "Mozilla/5.0 (Northwind ObnoRix; This is an EVALUATION version that will expire in %d days)";

    static {
        fpc_init_typed_consts_helper();
    }


    /**
     * Runs one request and returns the server status code. Redirects and reconnects repeat the
     * loop while FDoReconnect is set, and a reused kept-alive connection gets one retry.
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
        SBUtils.checkLicenseKey();
        if (!(((SBUtils.getLicense().contains(TSBLicenseType.ltHTTPC)) || (SBUtils.getLicense().contains(TSBLicenseType.ltHTTPS)))))
            throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
        FDocumentStarted = false;
        resetConnectionComplete();
        // With persistent auth headers, auth state is kept only when a header is stored for this
        // exact URL. Any other URL starts authentication afresh.
        if (FPersistentAuthHeader && !FAuthHeadersMap.containsKey(URL))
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
                    // Reset on every pass. It stays -1 when the response header was not parsed.
                    result = -1;
                    // On a redirect pass the relocation target replaces the caller's URL.
                    if (!SBStrUtils.stringIsEmpty(FRelocationURL))
                        CurURL = FRelocationURL;
                    else
                        CurURL = SBStrUtils.stringTrim(URL);
                    if (getActive())
                    {
                        // An idle kept-alive connection that already has something to read was
                        // most likely closed by the peer, so it is dropped before reuse.
                        if (this.FSocket.canReceive(0))
                        {
                            resetClosedSocket();
                        }

                    }
                    initiateRequest(FRequestMethod, CurURL);
                    initBeforeSending();
                    // Taken before open(), so the retry below applies only to a connection that
                    // was already open.
                    IsActive = getActive();
                    // Cleared here so that the loop repeats only if the exchange sets it again.
                    FDoReconnect = false;
                    if (!getActive())
                    {
                        try
                        {
                            open();
                        }
                        catch (EElSSLClientConnectionLostError e)
                        {
                            // Both connect failures become the same shutdown error with code
                            // 100353. Closed stops the outer handler from closing a second time.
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
                    FPrevHost = FTargetHost;
                    // The port is kept in 16 bits. For example, 443 stays 443, while 65535 reads
                    // back as -1 from the short.
                    FPrevPort = (short)(int)(FTargetPort & 0xffff);
                    PExRes = performExchange();
                    // Zero means the exchange finished. Any other value is a connection-level
                    // error code.
                    if (PExRes == 0)
                    {
                        if (FHeaderParsed)
                            result = FServerStatusCode;
                        // Closes when the connection is not kept alive. Otherwise the state is
                        // reset fully, or partly when a reconnect pass follows.
                        if (!FCurrentKeepAlive && getActive())
                            close(false);
                        else
                        if (!FDoReconnect)
                            resetConnectionComplete();
                        else
                            resetConnectionPartial();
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
                                // freeAndNil works on a one-element array, and this sets Params
                                // back to null.
                                Object[] paramsRef = new Object[]{Params};
                                SBUtils.freeAndNil(paramsRef);
                                Params = (TElHTTPSClientParams) paramsRef[0];
                            }
                        }

                    }
                    else
                    {
                        // One retry is allowed only on a connection that was reused, not retried
                        // yet, and had no request data sent. Otherwise the loop ends with the
                        // error.
                        if ((IsActive && !IsKeepAliveRetry) && !FDataSentInRequest)
                        {
                            IsKeepAliveRetry = true;
                            resetConnectionPartial();
                        }
                        else
                            break;

                    }
                }
                while (!(!FDoReconnect));
                // A -1 result with a finished exchange means no usable header arrived (code
                // 100354). A failed exchange is rethrown with its own code.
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
                // Runs on every exit, so data streams never outlive the request.
                freeDataStreams();
                FReadUsingEvent = false;
                CurURL = "";
            }
        }
        catch (Exception e)
        {
            // Any failure leaves the connection closed, unless an open error already closed it.
            if (!Closed)
                close(true);
            throw e;
        }

    }

    // Quietly closes a kept-alive connection that already has pending input before it is reused
    private void resetClosedSocket()
    {
        // Closure reporting is suppressed during this close and switched back on afterwards.
        this.FReportClosing = false;
        try
        {
            close(false);
        }
        catch (Exception e)
        {
            // Exceptions are dropped unless defaultExceptionHandler asks for them to be rethrown.
            if (SBUtils.defaultExceptionHandler(e))
            {
                throw e;
            }
        }

        this.FReportClosing = true;
    }

    /**
     * Clears all per-response state before each pass, including redirect and reconnect passes.
     */
    protected final void initBeforeSending()
    {
        FHeaderParsed = false;
        FDownloaded = 0L;
        FUploaded = 0L;
        FContentStart = 0;
        // -1 marks the content length as unknown until headers give one.
        FContentLength = -1;
        FBuffer = new byte[0];
        FResponseHeaders.clear();
        FResponseCookies.clear();
        FPassedLength = 0;
        FFatalIOError = false;
        FChunked = false;
        FReqChunkedProcessor.initialize(true);
        FRespChunkedProcessor.initialize(false);
        FRespCompressedProcessor.reset();
        FRespTransCompressedProcessor.reset();
        FRequCompressedProcessor.reset();
        // Request compression needs both compression on and a level above 0. Deflate is the
        // default, and gzip is used only when FRequestCompressionGZip is set.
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
        // Back to handshake. performRequest moves the stage to csRequest once the connection is
        // open.
        FConnStage = TSBHTTPClientConnStage.csHandshake;
    }

    protected final void dataRequestSent()
    {

    }

    protected final void freeAfterReceiving()
    {

    }

    /**
     * Resizes the state array to Count entries and sets each one to an empty array.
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

    protected final void composeRequest(int Method, String Path)
    {
        String Cookies = "";
        String Tmp = "";
        String Tmp2 = "";
        int Format = 0;
        // Method 0 selects FCustomRequestMethod. Other values index HTTPCommandStrings from 1, so
        // Method 1 takes entry 0.
        if (Method == 0)
            Tmp2 = FCustomRequestMethod;
        else
            Tmp2 = SBHTTPSConstants.HTTPCommandStrings[Method - 1];
        String[] __temp_arr18 = new String[1];
        system.fpc_initialize_array_unicodestring(__temp_arr18,0);
        __temp_arr18[0] = Tmp;
        system.fpc_unicodestr_concat_multi(__temp_arr18,new String[]{Tmp2, " ", SBHTTPSClient.safePath(Path), " ", SBHTTPSConstants.HTTPVersionStrings[FVersion.fpcOrdinal()]});
        Tmp = __temp_arr18[0];
        // The request line goes at index 0, ahead of every header, and any cookie line follows it
        // at index 1.
        getRequestHeaders().insert(0, Tmp);
        String[] __temp_arr20 = new String[1];
        system.fpc_initialize_array_unicodestring(__temp_arr20,0);
        __temp_arr20[0] = Tmp;
        SBUtils.releaseString(__temp_arr20);
        Tmp = __temp_arr20[0];
        String[] __temp_arr21 = new String[1];
        system.fpc_initialize_array_unicodestring(__temp_arr21,0);
        __temp_arr21[0] = Tmp2;
        SBUtils.releaseString(__temp_arr21);
        Tmp2 = __temp_arr21[0];
        int[] __temp_format = new int[1];
        Cookies = aGetRequestCookies(Path, __temp_format);
        Format = __temp_format[0];
        // When no cookies match the path, no cookie line is added.
        if (((Cookies == null) ? 0 : (Cookies.length())) > 0)
        {
            getRequestHeaders().insert(1, Cookies);
            String[] __temp_arr23 = new String[1];
            system.fpc_initialize_array_unicodestring(__temp_arr23,0);
            __temp_arr23[0] = Cookies;
            SBUtils.releaseString(__temp_arr23);
            Cookies = __temp_arr23[0];
        }

    }

    /**
     * Frees only items that are TElDataStream, then empties the whole list.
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
                    // Other item types are not freed here, but the list is still cleared.
                    if (FDataStreams.getItem(I) instanceof TElDataStream)
                    {
                        DS = (TElDataStream)FDataStreams.getItem(I);
                        Object[] __temp_obj24 = new Object[]{DS};
                        SBUtils.freeAndNil(__temp_obj24); DS = (TElDataStream) __temp_obj24[0];
                    }

                }

                ((java.util.ArrayList)FDataStreams).clear();
            }

        }

    }

    /**
     * Moves streams that are fully read (position equals length), or all of them when ForceToSent
     * is set, into FSentStreams. With DisposeSent it then frees them.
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
                // removeAt shifts later items down, so the index grows only when an item stays.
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
                // The wrapped stream is freed only when its owner flagged it with FreeOnSent. The
                // wrapper itself is always freed.
                if (DS.getFreeOnSent())
                    ((TObject) DS.getStream()).Free();
                DS.setStream(null);
                Object[] __temp_obj31 = new Object[]{DS};
                SBUtils.freeAndNil(__temp_obj31); DS = (TElDataStream) __temp_obj31[0];
                FSentStreams.setItem(i, null);
            }

            ((java.util.ArrayList)FSentStreams).clear();
        }

    }

    protected final TElStream createFieldsStream(TElStringList Fields)
    {
        TElStream result = null;
        return result;
    }

    /**
     * Builds one multipart part with Boundary copied as given. For example, Name "a", Value "1",
     * Boundary "--x" gives "--x\r\nContent-Disposition: form-data; name="a"\r\n\r\n1\r\n".
     */
    protected final String encodeFormData(String Name, String Value, String Boundary)
    {
        String result = "";
        Object __temp_arr34[] = new Object[]{Boundary, Name, Value};
        result = SBStrUtils.format("%s\r\nContent-Disposition: form-data; name=\"%s\"\r\n\r\n%s\r\n", __temp_arr34);
        return result;
    }

    /**
     * Results come back through one-element arrays. When the parameter has no value part,
     * ParamName is the whole Param and ValueExists is false.
     */
    protected final void splitParam(String Param, String[] ParamName, String[] ParamValue, TSBBoolean ValueExists)
    {
        String P1 = "";
        String P2 = "";
        boolean Res = false;
        String[] __temp_arr35 = new String[1];
        system.fpc_initialize_array_unicodestring(__temp_arr35,0);
        __temp_arr35[0] = P1;
        String[] __temp_arr36 = new String[1];
        system.fpc_initialize_array_unicodestring(__temp_arr36,0);
        __temp_arr36[0] = P2;
        Res = SBStrUtils.stringSplitPV(Param, __temp_arr35, __temp_arr36);
        P1 = __temp_arr35[0];
        P2 = __temp_arr36[0];
        ParamName[0] = P1;
        ParamValue[0] = P2;
        TSBBoolean.assign(Res).fpcDeepCopy(ValueExists);
        if (TSBBoolean.not(ValueExists))
            ParamName[0] = Param;
    }
}
