/*
 * Runs an OAuth 2.0 authorization-code flow over a caller-supplied HTTPS client and caches the
 * resulting access token, its expiry, type and refresh token. startAuthorization resets state and
 * builds a TElOAuth2Client from the configured URLs, client ID, secret, scope, state and custom
 * params. With a stored refresh token it then tries a silent renewal and returns an empty string;
 * otherwise it returns the authorization URL for the user. completeAuthorization posts the code
 * through the HTTP client and copies the tokens back, and authorize chains both steps, launching a
 * browser through OnLaunchBrowser and polling a local redirect receiver with OnWait and a timeout.
 * The HTTP client's output stream is shared state: a private memory stream is attached when none
 * is set, and is released by closeSession or setHttpClient.
 */
package ObnoRix.HTTPClient;

import ObnoRix.Base.EElOAuth2Error;
import ObnoRix.Base.SBEncoding;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBStreams;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElOAuth2Client;
import ObnoRix.Base.TElOAuth2RedirectReceiver;
import ObnoRix.Base.TElOAuth2Request;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TNotifyEvent;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBOAuth2GrantType;
import ObnoRix.HTTPCommon.TElHTTPParams;
import ObnoRix.SSLClient.TElCustomSimpleSSLClient;

import java.util.Date;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

/**
 * Holds the flow configuration as plain fields; getAccessToken is the entry point that may rerun
 * the whole flow when AutoRefresh is on.
 */
public class TElSimpleOAuth2Client extends TSBBaseObject
{

    protected String FAccessToken;
    protected String FAuthURL;
    protected boolean FAutoRefresh;
    protected String FClientID;
    protected String FClientSecret;
    protected TElStringList FCustomParams;
    /**
     * The empty date-time means no expiry is known, and getAccessToken then skips its expiry
     * checks.
     */
    protected java.util.Date FExpiresAt;
    protected int FExpiresIn;
    protected TElStringList FFailureResponse;
    protected TElHTTPSClient FHttpClient;
    /**
     * Memory stream owned by this object, attached to FHttpClient only when the client had no
     * output stream of its own.
     */
    protected TElStream FHttpOutput;
    /**
     * Non-null only between startAuthorization and the end of the flow; completeAuthorization
     * treats null as "not started".
     */
    protected TElOAuth2Client FOAuthClient;
    protected String FRedirectURL;
    protected String FRefreshToken;
    protected String FScope;
    protected String FState;
    protected TElStringList FSuccessResponse;
    /**
     * Compared against tick differences in authorize; the constructor sets 120000 and setTimeout
     * ignores values that are not positive.
     */
    protected int FTimeout;
    protected String FTokenType;
    protected String FTokenURL;
    protected TSBSimpleOAuth2LaunchBrowserEvent FOnLaunchBrowser;
    protected TSBSimpleOAuth2WaitEvent FOnWait;

    /**
     * Drops the cached access token, expiry and type but keeps FRefreshToken, so the next
     * startAuthorization can still try a silent renewal. The one-element array lets freeAndNil
     * release the OAuth client and hand back null, which is stored back into the field.
     */
    protected final void cancelAuthorization()
    {
        FAccessToken = "";
        FExpiresAt = SBUtils.emptyDateTime();
        FExpiresIn = 0;
        FTokenType = "";
        Object[] tempRef_FOAuthClient = new Object[1];
        tempRef_FOAuthClient[0] = FOAuthClient;
        SBUtils.freeAndNil(tempRef_FOAuthClient);
        FOAuthClient = (TElOAuth2Client)tempRef_FOAuthClient[0];
    }

    /**
     * Throws 14609 when no HTTP client is set; otherwise makes sure responses have a stream to
     * land in, creating the private memory stream only on first need.
     */
    protected final void checkHttpClient()
    {
        if (FHttpClient != null)
        {
            if ((FHttpClient.getOutputStream() == null))
            {
                if ((FHttpOutput == null))
                    FHttpOutput = new TElMemoryStream();
                FHttpClient.setOutputStream(FHttpOutput);
            }
        }
        else
            throw new EElSimpleOAuth2ClientError(14609, "Property " + "TElSimpleOAuth2Client.HTTPClient does not point to a transport component");
    }

    /**
     * Closes the connection, then frees the private stream only if the client still writes to it,
     * so a stream the caller attached is never freed here. The client's output stream is set to
     * null in both cases.
     */
    protected final void closeSession()
    {
        if (FHttpClient != null)
        {
            ((TElCustomSimpleSSLClient)FHttpClient).close(false);
            if ((FHttpClient.getOutputStream() == FHttpOutput))
            {
                Object[] tempRef_FHttpOutput = new Object[1];
                tempRef_FHttpOutput[0] = FHttpOutput;
                SBUtils.freeAndNil(tempRef_FHttpOutput);
                FHttpOutput = (TElStream)tempRef_FHttpOutput[0];
            }
            FHttpClient.setOutputStream(null);
        }
    }

    /**
     * Takes a snapshot of the current settings, so property changes made after startAuthorization
     * do not reach a flow already in progress. The grant type is fixed to authorization code.
     */
    protected TElOAuth2Client createOAuthClient()
    {
        TElOAuth2Client result = null;
        result = new TElOAuth2Client();
        result.setAuthURL(FAuthURL);
        result.setClientID(FClientID);
        result.setClientSecret(FClientSecret);
        result.setGrantType(TSBOAuth2GrantType.oauthAuthorizationCode);
        result.setRedirectURL(FRedirectURL);
        result.setScope(FScope);
        result.setState(FState);
        result.setTokenURL(FTokenURL);
        result.setUseURLParams(false);
        result.applyCustomParams(FCustomParams);
        return result;
    }

    /**
     * Preloads the failure page, which handleRedirectComplete replaces with the success page once
     * a code arrives. A FailureResponse holding only whitespace counts as empty and gets the
     * built-in page. IPv6 use follows the HTTP client when one is set.
     */
    protected TElOAuth2RedirectReceiver createRedirectReceiver()
    {
        TElOAuth2RedirectReceiver result = null;
        result = new TElOAuth2RedirectReceiver();
        if (!SBStrUtils.stringIsEmpty(SBStrUtils.stringTrim(FFailureResponse.getText())))
            result.setResponsePage(FFailureResponse);
        else
            result.getResponsePage().setText("<html><head><title>Authorization failed</title></head><body><center><h1 style=\"color:red\">Authorization failed</h1>Please close the tab or window</center></body></html>");
        result.setOnComplete(new TNotifyEvent(this, "handleRedirectComplete" , new Class[] {TObject.class}  ));
        if (FHttpClient != null)
            result.setUseIPv6(((TElCustomSimpleSSLClient)FHttpClient).getUsingIPv6());
        return result;
    }

    /**
     * The handler is mandatory, because authorize cannot show the authorization URL to the user
     * without it; a missing handler raises 14614's neighbour error 14613.
     */
    protected void doLaunchBrowser(String URL)
    {
        if (FOnLaunchBrowser.method.code != null)
            (FOnLaunchBrowser).invoke(this, URL);
        else
            throw new EElSimpleOAuth2ClientError(14613, "No " + "TElSimpleOAuth2Client.OnLaunchBrowser event handler available");
    }

    /**
     * Optional: with no handler, authorize just keeps polling until the code arrives or the time
     * left runs out. A handler can set Stop to end the wait early.
     */
    protected void doWait(int TimeLeft, TSBBoolean Stop)
    {
        if (FOnWait.method.code != null)
            FOnWait.invoke(this, TimeLeft, Stop);
    }

    /**
     * With AutoRefresh off, an expired token raises 14616, but an empty token is returned as is
     * without error. With AutoRefresh on, an empty or expired token triggers authorize, and a
     * false result (the user stopped waiting) raises 14615. Example: with ExpiresAt 10:00 UTC and
     * a current time of 10:05, AutoRefresh off throws, while AutoRefresh on reauthorizes and
     * returns the new token.
     */
    public final String getAccessToken()
    {
        String result  = "";
        if (!FAutoRefresh)
        {
            if ((!SBUtils.isEmptyDateTime(FExpiresAt)) && (SBUtils.dateTimeCompare(FExpiresAt, SBUtils.dateTimeUtcNow()) < 0))
                throw new EElSimpleOAuth2ClientError(14616, "Current access token has expired at %s (UTC)", SBUtils.dateTimeToString(FExpiresAt));
        }
        else if (((SBStrUtils.stringIsEmpty(FAccessToken)) || ((!SBUtils.isEmptyDateTime(FExpiresAt)) && SBUtils.dateTimeAfter(SBUtils.dateTimeUtcNow(), FExpiresAt))) && (!authorize()))
            throw new EElSimpleOAuth2ClientError(14615, "The user has cancelled the autothorization process");
        result = FAccessToken;
        return result;
    }

    /**
     * Runs as the receiver's OnComplete handler. Only a non-empty code switches the page to
     * success, so an error redirect keeps the failure page. Any exception raised while doing so is
     * caught and dropped, leaving the receiver's own processing unaffected.
     */
    protected void handleRedirectComplete(TObject Sender)
    {
        String S  = "";
        TElOAuth2RedirectReceiver Receiver  = null;
        Receiver = (TElOAuth2RedirectReceiver)Sender; 
        try 
        { 
            S = Receiver.getAuthorizationCode();
            if (!SBStrUtils.stringIsEmpty(S))
            {
                if (!SBStrUtils.stringIsEmpty(SBStrUtils.stringTrim(FSuccessResponse.getText())))
                    Receiver.setResponsePage(FSuccessResponse);
                else
                    Receiver.getResponsePage().setText("<html><head><title>Authorization succeeded" +
                        "</title></head><body><center><h1 style=\"color:green\">Authorization succeeded" +
                        "</h1>Please close the tab or window</center></body></html>");
            }
        }
        catch (Throwable e) {}
    }

    /**
     * Before switching clients, frees the private stream and detaches it from the old client, but
     * only if the old client still points at it.
     */
    public final void setHttpClient(TElHTTPSClient Value)
    {
        if ((FHttpClient != null) && (FHttpOutput != null))
        {
            if ((FHttpClient.getOutputStream() == FHttpOutput))
                FHttpClient.setOutputStream(null);
            Object[] tempRef_FHttpOutput = new Object[1];
            tempRef_FHttpOutput[0] = FHttpOutput;
            SBUtils.freeAndNil(tempRef_FHttpOutput);
            FHttpOutput = (TElStream)tempRef_FHttpOutput[0];
        }
        FHttpClient = Value;
        if (FHttpClient == null)
        {
        }
    }

    public final void setTimeout(int Value)
    {
        if (Value > 0)
            FTimeout = Value;
    }

    /**
     * Copies the lines through assign rather than keeping the caller's list, so the field stays
     * owned here; null empties the page, and the built-in one is used instead.
     */
    public final void setFailureResponse(TElStringList Value)
    {
        if (Value != null)
            FFailureResponse.assign(Value);
        else
            FFailureResponse.clear();
    }

    public final void setSuccessResponse(TElStringList Value)
    {
        if (Value != null)
            FSuccessResponse.assign(Value);
        else
            FSuccessResponse.clear();
    }

    /**
     * Returns an empty string when no custom parameter has ever been set, because the list is
     * created lazily.
     */
    public final String getCustomParam(String Name)
    {
        String result  = "";
        if (FCustomParams != null)
            result = FCustomParams.value(Name);
        else
            result = "";return result;
    }

    /**
     * An empty value with no list yet returns without allocating one. After setValue, a list left
     * with no entries is freed, so FCustomParams is null whenever no custom parameters remain. An
     * empty name raises 14597.
     */
    public final void setCustomParam(String Name, String Value)
    {
        if (!SBStrUtils.stringIsEmpty(Name))
        {
            if ((FCustomParams == null))
            {
                if (SBStrUtils.stringIsEmpty(Value))
                    return ;
                FCustomParams = new TElStringList();
            }
            FCustomParams.setValue(Name, Value);
            if (FCustomParams.getCount() == 0)
            {
                Object[] tempRef_FCustomParams = new Object[1];
                tempRef_FCustomParams[0] = FCustomParams;
                SBUtils.freeAndNil(tempRef_FCustomParams);
                FCustomParams = (TElStringList)tempRef_FCustomParams[0];
            }
        }
        else
            throw new EElOAuth2Error(14597, "Name of custom parameter must not be empty");
    }

    /**
     * FCustomParams, FHttpOutput and FOAuthClient start as null and are created on demand; the two
     * response lists are created here because the setters and createRedirectReceiver read them
     * unconditionally.
     */
    public TElSimpleOAuth2Client()
    {
        FOnLaunchBrowser = new TSBSimpleOAuth2LaunchBrowserEvent();
        FOnWait = new TSBSimpleOAuth2WaitEvent();
        FAccessToken = "";
        FAuthURL = "";
        FAutoRefresh = false;
        FClientID = "";
        FClientSecret = "";
        FExpiresAt = SBUtils.emptyDateTime();
        FExpiresIn = 0;
        FHttpClient = null;
        FOAuthClient = null;
        FRedirectURL = "";
        FRefreshToken = "";
        FScope = "";
        FState = "";
        FTimeout = 120000;
        FTokenType = "";
        FTokenURL = "";
        FFailureResponse = new TElStringList();
        FSuccessResponse = new TElStringList();
    }

    /**
     * cancelAuthorization and closeSession run first, so the OAuth client and the private stream
     * are freed while FHttpClient is still set. The owned lists and the string fields are released
     * afterwards.
     */
    @Override
    public void Destroy()
    {
        cancelAuthorization();
        closeSession();
        Object[] tempRef_FCustomParams = new Object[1];
        tempRef_FCustomParams[0] = FCustomParams;
        SBUtils.freeAndNil(tempRef_FCustomParams);
        FCustomParams = (TElStringList)tempRef_FCustomParams[0];
        Object[] tempRef_FFailureResponse = new Object[1];
        tempRef_FFailureResponse[0] = FFailureResponse;
        SBUtils.freeAndNil(tempRef_FFailureResponse);
        FFailureResponse = (TElStringList)tempRef_FFailureResponse[0];
        Object[] tempRef_FSuccessResponse = new Object[1];
        tempRef_FSuccessResponse[0] = FSuccessResponse;
        SBUtils.freeAndNil(tempRef_FSuccessResponse);
        FSuccessResponse = (TElStringList)tempRef_FSuccessResponse[0];
        java.lang.String[] tempRef_FAccessToken = new String[1];
        tempRef_FAccessToken[0] = FAccessToken;
        SBUtils.releaseString(tempRef_FAccessToken);
        FAccessToken = tempRef_FAccessToken[0];
        java.lang.String[] tempRef_FAuthURL = new String[1];
        tempRef_FAuthURL[0] = FAuthURL;
        SBUtils.releaseString(tempRef_FAuthURL);
        FAuthURL = tempRef_FAuthURL[0];
        java.lang.String[] tempRef_FClientID = new String[1];
        tempRef_FClientID[0] = FClientID;
        SBUtils.releaseString(tempRef_FClientID);
        FClientID = tempRef_FClientID[0];
        java.lang.String[] tempRef_FClientSecret = new String[1];
        tempRef_FClientSecret[0] = FClientSecret;
        SBUtils.releaseString(tempRef_FClientSecret);
        FClientSecret = tempRef_FClientSecret[0];
        java.lang.String[] tempRef_FRedirectURL = new String[1];
        tempRef_FRedirectURL[0] = FRedirectURL;
        SBUtils.releaseString(tempRef_FRedirectURL);
        FRedirectURL = tempRef_FRedirectURL[0];
        java.lang.String[] tempRef_FRefreshToken = new String[1];
        tempRef_FRefreshToken[0] = FRefreshToken;
        SBUtils.releaseString(tempRef_FRefreshToken);
        FRefreshToken = tempRef_FRefreshToken[0];
        java.lang.String[] tempRef_FScope = new String[1];
        tempRef_FScope[0] = FScope;
        SBUtils.releaseString(tempRef_FScope);
        FScope = tempRef_FScope[0];
        java.lang.String[] tempRef_FState = new String[1];
        tempRef_FState[0] = FState;
        SBUtils.releaseString(tempRef_FState);
        FState = tempRef_FState[0];
        java.lang.String[] tempRef_FTokenType = new String[1];
        tempRef_FTokenType[0] = FTokenType;
        SBUtils.releaseString(tempRef_FTokenType);
        FTokenType = tempRef_FTokenType[0];
        java.lang.String[] tempRef_FTokenURL = new String[1];
        tempRef_FTokenURL[0] = FTokenURL;
        SBUtils.releaseString(tempRef_FTokenURL);
        FTokenURL = tempRef_FTokenURL[0];
        super.Destroy();
    }

    /**
     * Returns the URL the user must open, or an empty string when the stored refresh token already
     * produced a new access token.
     */
    public final String startAuthorization()
    {
        String result  = "";
        byte[] Buffer = new byte[0];
        TElOAuth2Request Request  = null;
        result = "";
        // Any previous flow and session are torn down first, so a repeated call starts from a
        // fresh OAuth client and stream.
        cancelAuthorization();
        closeSession();
        checkHttpClient();
        if (FHttpClient.getOutputStream() == null)
        {
            if ((FHttpOutput == null))
                FHttpOutput = new TElMemoryStream();
            FHttpClient.setOutputStream(FHttpOutput);
        }
        FHttpClient.setUseOAuth2(false);
        FOAuthClient = createOAuthClient();
        // With a stored refresh token, try to renew the access token without user interaction
        if (!SBStrUtils.stringIsEmpty(FRefreshToken))
        {
            FOAuthClient.setRefreshToken(FRefreshToken);
            Request = FOAuthClient.refresh();
            try 
            { 
                ((TElHTTPParams)FHttpClient.getRequestParameters()).getCustomHeaders().assign(Request.getHeader());
                // Empties the output stream so the buffer below holds only this response.
                SBStreams.streamClear(FHttpOutput);
                try 
                { 
                    FHttpClient.post(Request.getURL(), Request.getBody());
                }
                finally 
                { 
                    ((TElHTTPParams)FHttpClient.getRequestParameters()).getCustomHeaders().clear();
                } 
                // The buffer is sized to the whole response; the stream is rewound before reading
                // because the post left its position at the end.
                Buffer = (byte[])system.fpc_setlength_dynarr_generic(Buffer, new byte[(int)SBStreams.streamSize(FHttpOutput)] ,false, true);
                if ((Buffer != null ? Buffer.length : (long) 0) > 0)
                {
                    SBStreams.streamRewind(FHttpOutput);
                    byte[][] tempRef_Buffer = new byte[1][];
                    tempRef_Buffer[0] = Buffer;
                    SBStreams.streamRead(FHttpOutput, tempRef_Buffer, 0  , (int)(Buffer != null ? Buffer.length : (long) 0));
                    Buffer = tempRef_Buffer[0];
                    SBStreams.streamClear(FHttpOutput);
                }
                Object[] tempRef_Request = new Object[1];
                tempRef_Request[0] = Request;
                SBUtils.freeAndNil(tempRef_Request);
                Request = (TElOAuth2Request)tempRef_Request[0];
                // A null result means the response yielded a token. A non-null request means the
                // refresh was not accepted; it is freed in the finally block and the interactive
                // flow below runs instead.
                Request = FOAuthClient.process(FHttpClient.getResponseHeaders(), Buffer);
                if (Request == null)
                {
                    FAccessToken = FOAuthClient.getAccessToken();
                    FExpiresAt = FOAuthClient.getExpiresAt();
                    FExpiresIn = FOAuthClient.getExpiresIn();
                    FTokenType = FOAuthClient.getTokenType();
                    if (!SBStrUtils.stringIsEmpty(FOAuthClient.getRefreshToken()))
                        FRefreshToken = FOAuthClient.getRefreshToken();
                    ((TElHTTPParams)FHttpClient.getRequestParameters()).getCustomHeaders().clear();
                    // The session ends here, because a silent renewal needs no later
                    // completeAuthorization: the client is detached, and the OAuth client and
                    // private stream are freed.
                    FHttpClient.setOutputStream(null);
                    Object[] tempRef_FOAuthClient = new Object[1];
                    tempRef_FOAuthClient[0] = FOAuthClient;
                    SBUtils.freeAndNil(tempRef_FOAuthClient);
                    FOAuthClient = (TElOAuth2Client)tempRef_FOAuthClient[0];
                    Object[] tempRef_FHttpOutput = new Object[1];
                    tempRef_FHttpOutput[0] = FHttpOutput;
                    SBUtils.freeAndNil(tempRef_FHttpOutput);
                    FHttpOutput = (TElStream)tempRef_FHttpOutput[0];
                    return result;
                }
            }
            finally 
            { 
                Object[] tempRef_Request2 = new Object[1];
                tempRef_Request2[0] = Request;
                SBUtils.freeAndNil(tempRef_Request2);
                Request = (TElOAuth2Request)tempRef_Request2[0];
            } 
        }
        // No refresh token, or the refresh failed: the request URL from start() is the
        // authorization page to show.
        Request = FOAuthClient.start();
        try 
        { 
            result = Request.getURL();
        }
        finally 
        { 
            Object[] tempRef_Request3 = new Object[1];
            tempRef_Request3[0] = Request;
            SBUtils.freeAndNil(tempRef_Request3);
            Request = (TElOAuth2Request)tempRef_Request3[0];
        } 
        return result;
    }

    /**
     * Needs a prior startAuthorization (14610 otherwise) and a non-empty code (14611). The code is
     * wrapped in a one-line request header, e.g. code "abc" becomes "GET /?code=abc HTTP/1.1",
     * which process turns into the token request.
     */
    public final void completeAuthorization(String AuthCode)
    {
        byte[] Buffer = new byte[0];
        TElStringList Header  = null;
        TElOAuth2Request Request  = null;
        if (FOAuthClient != null)
        {
            if (!SBStrUtils.stringIsEmpty(AuthCode))
            {
                Request = new TElOAuth2Request();
                try 
                { 
                    Header = new TElStringList();
                    try 
                    { 
                        // Feed the code to the OAuth client as if it came in a redirect request line
                        java.lang.String requestLine = "";
                        java.lang.String[] tempRef_requestLine = new String[1];
                        tempRef_requestLine[0] = requestLine;
                        java.lang.String[] requestLineParts = new String[3];
                        java.lang.String[] tempRef_requestLineParts = requestLineParts;
                        requestLineParts[0] = "GET /?code=";
                        requestLineParts[1] = SBEncoding.urlEncode(AuthCode);
                        requestLineParts[2] = " HTTP/1.1";
                        system.fpc_unicodestr_concat_multi(tempRef_requestLine, tempRef_requestLineParts);
                        requestLine = tempRef_requestLine[0];
                        Header.add(requestLine);
                        // The placeholder request is freed before process hands back the real
                        // token request.
                        Object[] tempRef_Request = new Object[1];
                        tempRef_Request[0] = Request;
                        SBUtils.freeAndNil(tempRef_Request);
                        Request = (TElOAuth2Request)tempRef_Request[0];
                        Request = FOAuthClient.process(Header, SBUtils.emptyArray());
                    }
                    finally 
                    { 
                        Object[] tempRef_Header = new Object[1];
                        tempRef_Header[0] = Header;
                        SBUtils.freeAndNil(tempRef_Header);
                        Header = (TElStringList)tempRef_Header[0];
                    } 
                    ((TElHTTPParams)FHttpClient.getRequestParameters()).getCustomHeaders().assign(Request.getHeader());
                    // The token response is read from the stream the client writes to, which is the
                    // caller's own when one was set after startAuthorization.
                    checkHttpClient();
                    // Whatever stream the client writes to is cleared and read back, whether it is
                    // the private one or the caller's.
                    TElStream Output = FHttpClient.getOutputStream();
                    SBStreams.streamClear(Output);
                    try 
                    { 
                        FHttpClient.post(Request.getURL(), Request.getBody());
                    }
                    finally 
                    { 
                        ((TElHTTPParams)FHttpClient.getRequestParameters()).getCustomHeaders().clear();
                    } 
                    // Same read-back as in startAuthorization: size the buffer, reset the position
                    // to 0, read everything, then clear the stream.
                    Buffer = (byte[])system.fpc_setlength_dynarr_generic(Buffer, new byte[(int)SBStreams.streamSize(Output)] ,false, true);
                    if ((Buffer != null ? Buffer.length : (long) 0) > 0)
                    {
                        Output.setPosition(0);
                        byte[][] tempRef_Buffer2 = new byte[1][];
                        tempRef_Buffer2[0] = Buffer;
                        SBStreams.streamRead(Output, tempRef_Buffer2, 0  , (int)(Buffer != null ? Buffer.length : (long) 0));
                        Buffer = tempRef_Buffer2[0];
                        SBStreams.streamClear(Output);
                    }
                    Object[] tempRef_Request2 = new Object[1];
                    tempRef_Request2[0] = Request;
                    SBUtils.freeAndNil(tempRef_Request2);
                    Request = (TElOAuth2Request)tempRef_Request2[0];
                    Request = FOAuthClient.process(FHttpClient.getResponseHeaders(), Buffer);
                    // A non-null request here means the token response was not accepted, which
                    // raises 14612; the OAuth client stays set, so the flow is not reset by this
                    // failure.
                    if (Request != null)
                        throw new EElSimpleOAuth2ClientError(14612, "Authorization failed");
                    byte[][] tempRef_Buffer3 = new byte[1][];
                    tempRef_Buffer3[0] = Buffer;
                    SBUtils.releaseArray(tempRef_Buffer3);
                    Buffer = tempRef_Buffer3[0];
                }
                finally 
                { 
                    Object[] tempRef_Request3 = new Object[1];
                    tempRef_Request3[0] = Request;
                    SBUtils.freeAndNil(tempRef_Request3);
                    Request = (TElOAuth2Request)tempRef_Request3[0];
                } 
                // Copies the token data only after a successful exchange. The refresh token is
                // replaced only when the server sent one, so an earlier token survives responses
                // that omit it.
                FAccessToken = FOAuthClient.getAccessToken();
                FExpiresAt = FOAuthClient.getExpiresAt();
                FExpiresIn = FOAuthClient.getExpiresIn();
                FTokenType = FOAuthClient.getTokenType();
                if (!SBStrUtils.stringIsEmpty(FOAuthClient.getRefreshToken()))
                    FRefreshToken = FOAuthClient.getRefreshToken();
                Object[] tempRef_FOAuthClient2 = new Object[1];
                tempRef_FOAuthClient2[0] = FOAuthClient;
                SBUtils.freeAndNil(tempRef_FOAuthClient2);
                FOAuthClient = (TElOAuth2Client)tempRef_FOAuthClient2[0];
                // Frees the private stream if attached and detaches the output stream from the
                // client.
                closeSession();
            }
            else
                throw new EElSimpleOAuth2ClientError(14611, "Authorization code could not be empty");
        }
        else
            throw new EElSimpleOAuth2ClientError(14610, "Authorization not started; call StartAuthorization() method first");
    }

    /**
     * Returns true after a silent renewal or a successful code exchange. It returns false when an
     * OnWait handler sets Stop, or when the redirect carried no code.
     */
    public final boolean authorize()
    {
        TSBBoolean Stop = new TSBBoolean();
        String URL  = "";
        TElOAuth2RedirectReceiver Receiver  = null;
        boolean result = false;
        int Started = 0;
        int Left = 0;
        URL = startAuthorization();
        // An empty URL means the token was already renewed with the refresh token
        if (!SBStrUtils.stringIsEmpty(URL))
        {
            checkHttpClient();
            Receiver = createRedirectReceiver();
            try 
            { 
                // The receiver starts listening before the browser is launched, so a fast redirect
                // is not missed.
                Receiver.activate(FRedirectURL);
                doLaunchBrowser(URL);
                Started = (int)SBUtils.getTickCount();
                result = false;
                TSBBoolean.assign(false).fpcDeepCopy(Stop);
                while (!Receiver.receive())
                {
                    // Example: Timeout 120000 with 30000 ticks elapsed gives Left 90000, which is
                    // passed to OnWait.
                    Left = FTimeout - (SBUtils.tickDiff(Started, (int)SBUtils.getTickCount()));
                    doWait(Left, Stop);
                    // Stop is checked before the timeout, so stopping on the final poll returns
                    // false instead of raising 14614.
                    if (TSBBoolean.assign(Stop))
                        return result;
                    if (Left <= 0)
                        throw new EElSimpleOAuth2ClientError(14614, "Timeout exceeded while waiting for authorization code");
                }
                if (!SBStrUtils.stringIsEmpty(Receiver.getAuthorizationCode()))
                {
                    // completeAuthorization sees only the code, so the state that came back is checked here
                    if (!Receiver.getState().equals(FState))
                        throw new EElOAuth2Error(TElOAuth2Client.SB_OAUTH2_ERROR_STATE_MISMATCH, "State of the redirect does not match the request");
                    completeAuthorization(Receiver.getAuthorizationCode());
                    result = true;
                }
            }
            finally 
            { 
                // The receiver is freed on every path, including timeout and state-mismatch
                // exceptions.
                Object[] tempRef_Receiver = new Object[1];
                tempRef_Receiver[0] = Receiver;
                SBUtils.freeAndNil(tempRef_Receiver);
                Receiver = (TElOAuth2RedirectReceiver)tempRef_Receiver[0];
            } 
        }
        else
            result = true;
        return result;
    }

    /**
     * Empties the list but keeps the object, so FCustomParams can be non-null with no entries,
     * unlike after setCustomParam.
     */
    public final void clearCustomParams()
    {
        if (FCustomParams != null)
            FCustomParams.clear();
    }

    public java.util.Date getExpiresAt()
    {
        java.util.Date result = null;
        result = FExpiresAt;
        return result;
    }

    public int getExpiresIn()
    {
        int result = 0;
        result = FExpiresIn;
        return result;
    }

    public String getTokenType()
    {
        String result  = "";
        result = FTokenType;
        return result;
    }

    public String getAuthURL()
    {
        String result  = "";
        result = FAuthURL;
        return result;
    }

    public void setAuthURL(String Value)
    {
        FAuthURL = Value;
    }

    public boolean getAutoRefresh()
    {
        boolean result = false;
        result = FAutoRefresh;
        return result;
    }

    public void setAutoRefresh(boolean Value)
    {
        FAutoRefresh = Value;
    }

    public String getClientID()
    {
        String result  = "";
        result = FClientID;
        return result;
    }

    public void setClientID(String Value)
    {
        FClientID = Value;
    }

    public String getClientSecret()
    {
        String result  = "";
        result = FClientSecret;
        return result;
    }

    public void setClientSecret(String Value)
    {
        FClientSecret = Value;
    }

    public TElStringList getFailureResponse()
    {
        TElStringList result = null;
        result = FFailureResponse;
        return result;
    }

    public TElHTTPSClient getHTTPClient()
    {
        TElHTTPSClient result = null;
        result = FHttpClient;
        return result;
    }

    public String getRedirectURL()
    {
        String result  = "";
        result = FRedirectURL;
        return result;
    }

    public void setRedirectURL(String Value)
    {
        FRedirectURL = Value;
    }

    public String getRefreshToken()
    {
        String result  = "";
        result = FRefreshToken;
        return result;
    }

    public void setRefreshToken(String Value)
    {
        FRefreshToken = Value;
    }

    public String getScope()
    {
        String result  = "";
        result = FScope;
        return result;
    }

    public void setScope(String Value)
    {
        FScope = Value;
    }

    public String getState()
    {
        String result  = "";
        result = FState;
        return result;
    }

    public void setState(String Value)
    {
        FState = Value;
    }

    public TElStringList getSuccessResponse()
    {
        TElStringList result = null;
        result = FSuccessResponse;
        return result;
    }

    public int getTimeout()
    {
        int result = 0;
        result = FTimeout;
        return result;
    }

    public String getTokenURL()
    {
        String result  = "";
        result = FTokenURL;
        return result;
    }

    public void setTokenURL(String Value)
    {
        FTokenURL = Value;
    }

    /**
     * Returns a copy of the stored event, so changing the result does not change the handler this
     * object uses.
     */
    public TSBSimpleOAuth2LaunchBrowserEvent getOnLaunchBrowser()
    {
        TSBSimpleOAuth2LaunchBrowserEvent result = new TSBSimpleOAuth2LaunchBrowserEvent();
        FOnLaunchBrowser.fpcDeepCopy(result);
        return result;
    }

    /**
     * Copies into the existing event object, so later changes to Value have no effect here; a null
     * Value is not accepted.
     */
    public void setOnLaunchBrowser(TSBSimpleOAuth2LaunchBrowserEvent Value)
    {
        Value.fpcDeepCopy(FOnLaunchBrowser);
    }

    public TSBSimpleOAuth2WaitEvent getOnWait()
    {
        TSBSimpleOAuth2WaitEvent result = new TSBSimpleOAuth2WaitEvent();
        FOnWait.fpcDeepCopy(result);
        return result;
    }

    public void setOnWait(TSBSimpleOAuth2WaitEvent Value)
    {
        Value.fpcDeepCopy(FOnWait);
    }
    /**
     * Runs the typed-constant initializer once when the class loads; it currently does nothing.
     */
    static
    {
        fpc_init_typed_consts_helper();
    }

    public static void fpc_init_typed_consts_helper()
    {
    }

}
