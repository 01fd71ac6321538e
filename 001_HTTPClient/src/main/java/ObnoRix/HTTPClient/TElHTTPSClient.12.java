package ObnoRix.HTTPClient;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TNotifyEvent;
import ObnoRix.Base.TSBHTTPVersion;
import ObnoRix.Base.TSBProgressEvent;
import ObnoRix.HTTPCommon.TElCookieManager;
import ObnoRix.HTTPCommon.TElCustomSAMLAdapter;
import ObnoRix.HTTPCommon.TSBHTTPHeadersEvent;
import ObnoRix.SSLClient.TElCustomSimpleSSLClient;
import ObnoRix.SSLCommon.TSBDataEvent;

import org.freepascal.rtl.FpcBaseProcVarType;

/**
 * HTTPS client: HTTP settings, proxy options, authentication flags and event
 * handlers, together with their accessor methods.
 */
public class TElHTTPSClient extends TElCustomSimpleSSLClient {
    protected String FHTTPProxyHost;
    protected int FHTTPProxyPort;
    protected String FHTTPProxyUsername;
    protected String FHTTPProxyPassword;
    protected boolean FNTLMAuth;
    protected boolean FForceNTLMAuth;
    protected boolean FDigestAuth;
    protected boolean FUseOAuth2;
    protected int FHTTPProxyAuthentication;
    protected TSBHTTPVersion FVersion;
    protected TElStringList FHTTPProxyRequestHeaders;
    protected boolean FUseHTTPProxy;
    protected boolean FUseCompression;
    protected TElCustomSAMLAdapter FSAMLAdapter;
    protected TSBHTTPBeforeWebSocketClientUsedEvent FOnBeforeWebSocketClientUsed;
    protected TSBHTTPWebSocketConnectionEstablishedEvent FOnWebSocketConnectionEstablished;
    protected int FSendBufferSize;
    protected TElCookieManager FCookieManager;
    protected TNotifyEvent FOnDocumentBegin;
    protected TNotifyEvent FOnDocumentEnd;
    protected TSBDataEvent FOnData;
    protected TSBHTTPHeadersEvent FOnReceivingHeaders;
    protected TSBProgressEvent FOnProgress;
    protected TSBHTTPRedirectionEvent FOnRedirection;
    protected TSBDataEvent FOnSendData;
    protected TSBHTTPDynamicDataNeededEvent FOnDynamicDataNeeded;
    protected TSBHTTPUnsupportedTransferEncoding FOnUnsupportedTransferEncoding;
    protected TSBHTTPCookieEvent FOnCookie;
    protected TSBHTTPHeadersEvent FOnPreparedHeaders;
    protected boolean FIgnoreUnknownTransferEncodings;
    protected int FMaxRedirections;
    protected TSBHTTPKeepAlivePolicy FKeepAlivePolicy;
    protected boolean FUse100Continue;
    protected boolean FSuppressRedirectionContent;
    protected boolean FPersistentAuthHeader;

    
    /**
     * Write-only through this class, since there is no getter for the policy. The value, including
     * null, is stored with no check.
     */
    public void setKeepAlivePolicy(TSBHTTPKeepAlivePolicy newKeepAlivePolicy) {
        FKeepAlivePolicy = newKeepAlivePolicy;
    }
    
    /**
     * Read-only through this class. The protected field can be changed only by subclasses or code
     * in this package.
     */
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
    
    /**
     * Stored as given. Null is not rejected here.
     */
    public void setHTTPVersion(TSBHTTPVersion newVersion) {
        FVersion = newVersion;
    }

    public boolean getUseNTLMAuth() {
        return FNTLMAuth;
    }

    /**
     * NTLM, Digest and OAuth2 are independent flags. Enabling one does not clear the others.
     */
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
 
    /**
     * Kept apart from UseNTLMAuth. Setting either flag never changes the other, so each must be
     * set on its own.
     */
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
    
    /**
     * Read-only here, like MaxRedirections. Any value in the field is returned as it is, with no
     * check.
     */
    public int getSendBufferSize() {
        return FSendBufferSize;
    }
    
    public boolean getUseCompression() {
        return FUseCompression;
    }
    
    public void setUseCompression(boolean newUseCompression) {
        FUseCompression = newUseCompression;
    }
    
    /**
     * Returns the stored manager reference with no copy. There is no setter here, so only
     * subclasses or code in this package can replace it through the protected field.
     */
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
    
    /**
     * The adapter is stored by reference, so the caller and the client share the same object.
     */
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

    /**
     * The host is stored without checks and is not tied to UseHTTPProxy. Setting a host does not
     * turn proxy use on.
     */
    public void setHTTPProxyHost(String newHost) {
        FHTTPProxyHost = newHost;
    }
    
    /**
     * There is no matching setter in this class. The port can be changed only through the
     * protected field.
     */
    public int getHTTPProxyPort() {
        return FHTTPProxyPort;
    }
    
    /**
     * Returns the stored list itself, not a copy, so headers added or removed by the caller change
     * the client's own proxy request headers. There is no setter, so the list object is never
     * replaced through this class.
     */
    public TElStringList getHTTPProxyRequestHeaders() {
        return FHTTPProxyRequestHeaders;
    }

    public int getHTTPProxyAuthentication() {
        return FHTTPProxyAuthentication;
    }

    /**
     * Any int is stored as given, with no range check.
     */
    public void setHTTPProxyAuthentication(int newHTTPProxyAuthentication) {
        FHTTPProxyAuthentication = newHTTPProxyAuthentication;
    }

    public boolean getUseHTTPProxy() {
        return FUseHTTPProxy;
    }

    /**
     * Only the flag changes. Host, port and credentials keep their values whether the flag is on
     * or off.
     */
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
        // Each call returns a new object filled from the stored handler, so changing the returned
        // value leaves the client's handler as it was. The same holds for every event getter
        // below.
        TSBHTTPBeforeWebSocketClientUsedEvent result = new TSBHTTPBeforeWebSocketClientUsedEvent();
        ((FpcBaseProcVarType) FOnBeforeWebSocketClientUsed).fpcDeepCopy(result);
        return result;
    }

    /**
     * The handler is copied into the object already held in the field, not stored by reference, so
     * later changes to newHandler do not reach the client. The field must already hold an
     * instance, and a null newHandler throws NullPointerException when fpcDeepCopy is called on
     * it. The same rule applies to every event setter below.
     */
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

    private void super$doClose(boolean p0) {
        super.doClose(p0);
    }
}
