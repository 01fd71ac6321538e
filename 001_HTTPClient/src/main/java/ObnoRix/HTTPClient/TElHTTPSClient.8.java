package ObnoRix.HTTPClient;

import ObnoRix.Base.AUTH_SEQ;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElDictionary;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TNotifyEvent;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBHTTPVersion;
import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBObjectList;
import ObnoRix.Base.TSBProgressEvent;
import ObnoRix.Base.TSBString;
import ObnoRix.HTTPCommon.TElCookieManager;
import ObnoRix.HTTPCommon.TElCustomSAMLAdapter;
import ObnoRix.HTTPCommon.TElHTTPChunkedProcessor;
import ObnoRix.HTTPCommon.TElHTTPCompressedProcessor;
import ObnoRix.HTTPCommon.TElHTTPCustomRequestParams;
import ObnoRix.HTTPCommon.TElHTTPParams;
import ObnoRix.HTTPCommon.TElHTTPSClientParams;
import ObnoRix.HTTPCommon.TSBHTTPHeadersEvent;
import ObnoRix.SSLClient.TElCustomSimpleSSLClient;
import ObnoRix.SSLCommon.TSBDataEvent;

import java.util.Date;
import org.freepascal.rtl.system;

public class TElHTTPSClient extends TElCustomSimpleSSLClient
{
	/**
	 * Builds the whole Cookie request header line from three sources in this order: the cookie
	 * manager, the request parameters' cookies, then FRequestCookies, joined with "; ". Returns an
	 * empty string when no source gives anything. Only the manager sets Format, so without a
	 * manager Format stays 0 and the plain prefix is used. Example: the manager gives "a=1" with
	 * format 2 and FRequestCookies holds "b=2", giving Cookie: $Version="1"; a=1; b=2.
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
					mgrCookie = Manager.getCookiesForURL(FURLBase2, getSSLEnabled(), gcFormat);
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
					String[] tempVar2 = new String[1];
					system.fpc_initialize_array_unicodestring(tempVar2,0);
					tempVar2[0] = result;
					system.fpc_unicodestr_concat(tempVar2, "Cookie: ", strbuf.toString());
					result = tempVar2[0];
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
		// The handler receives Processor, a copy taken from ref. Nothing here copies it back into
		// ref.
		ref.fpcDeepCopy(Processor);
		if (FOnUnsupportedTransferEncoding.method.code != null)
			FOnUnsupportedTransferEncoding.invoke(this, Encoding, Processor, Success);
	}
	
	@Override
	protected boolean getWebTunnelSettings(String[] /* out */ Address, int[] /* out */ Port, int[] /* out */ Auth, String[] /* out */ UserId, String[] /* out */ Password, TElStringList Headers) 
	{
		// All outputs are cleared first so that callers get defined values on both branches.
		Address[0] = null;
		UserId[0] = null;
		Password[0] = null;
		Port[0] = 0;
		Auth[0] = 0;
		boolean result = false;
		// The HTTP proxy is reported as the tunnel only when the proxy and encryption are both on
		// and web tunneling is off. Every other combination defers to the base class.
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
			// On this branch the proxy settings always count as a usable tunnel, whatever the host
			// value is.
			result = true;
			Address[0] = getHTTPProxyHost();
			Port[0] = getHTTPProxyPort();
			Auth[0] = getHTTPProxyAuthentication();
			UserId[0] = getHTTPProxyUsername();
			Password[0] = getHTTPProxyPassword();
			// Headers may be null when the caller wants no proxy request headers.
			if (Headers != null)
				Headers.assign(getHTTPProxyRequestHeaders());
		}
		return result;
	}
	
	protected String FCustomRequestMethod;
	protected byte[]FBuffer;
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
	protected int FServerStatusCode;
	protected Date FDate;
	protected TElCustomSAMLAdapter FSAMLAdapter;
	protected boolean FUseCompression;
	protected TElHTTPCompressedProcessor FRespCompressedProcessor;
	protected TElHTTPCompressedProcessor FRespTransCompressedProcessor;
	protected TElHTTPCompressedProcessor FRequCompressedProcessor;
	protected TElStringList FTransferEncodings;
	protected boolean FIgnoreUnknownTransferEncodings;
	protected boolean FReadUsingEvent;
	protected boolean FChunked;
	protected boolean FChunkedReq;
	protected TElHTTPChunkedProcessor FReqChunkedProcessor;
	protected TElHTTPChunkedProcessor FRespChunkedProcessor;
	protected TSBHTTPKeepAlivePolicy FKeepAlivePolicy;
	protected TElStringList FDoAuthor;
	protected TElStringList FPDoAuthor;
	protected TElStringList FAuthPrefs;
	protected boolean FUseOAuth2;
	protected boolean FIntoDataRedirection;
	protected String FURL;
	protected String FURLBase2;
	protected TSBObjectList FDataStreams;
	protected TSBObjectList FSentStreams;
	protected int FSendBufferSize;
	protected String FRelocationURL;
	protected int FMaxRedirections;
	protected TNotifyEvent FOnDocumentBegin;
	protected TNotifyEvent FOnDocumentEnd;
	protected int FRequestMethod;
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
	protected byte []FDelimiter;
	protected boolean FUse100Continue;
	protected boolean FSuppressRedirectionContent;
	protected AUTH_SEQ oSeq;
	protected AUTH_SEQ pSeq;
	protected TElCookieManager FCookieManager;
	protected TElDictionary FAuthHeadersMap;
	protected boolean FPersistentAuthHeader;
	protected TSBHTTPBeforeWebSocketClientUsedEvent FOnBeforeWebSocketClientUsed;
	protected TSBHTTPWebSocketConnectionEstablishedEvent FOnWebSocketConnectionEstablished;
	
	public final void setCookieManager(TElCookieManager AManager) 
	{
		if (FCookieManager != AManager)
		{
			FCookieManager = AManager;
		}
	}
	
	public final void setSendBufferSize(int Value) 
	{
		// Zero or negative sizes are ignored, and the previous size is kept.
		if (Value != FSendBufferSize && Value > 0)
			FSendBufferSize = Value;
	}
	
	public final void setHTTPProxyPort(int Value) 
	{
		// Ports outside 1..65535 are silently ignored, and the previous port stays in effect.
		if (Value != this.FHTTPProxyPort && Value > 0 && Value < 65536)
			this.FHTTPProxyPort = Value;
	}
	
	public final void setMaxRedirections(int Value) 
	{
		// Values below -1 are ignored.
		if (Value != FMaxRedirections && Value >= -1)
			FMaxRedirections = Value;
	}
	
	/**
	 * Copies Value into the existing parameters object instead of replacing the field. The field
	 * keeps its identity, and later changes to Value are not seen.
	 */
	public final void setRequestParameters(TElHTTPRequestParams Value) 
	{
		((TElHTTPCustomRequestParams)FRequestParameters).assign(Value);
	}
	
	public void setOutputStream(TElStream Stream) 
	{
		FOutputStream = Stream;
	}
	
	protected final void doCookie(String Cookie) 
	{
		// The cookie is stored before the event fires, so the handler already sees it in the
		// response cookie list.
		FResponseCookies.add(Cookie);
		if (FOnCookie.method.code != null) {
			// A handler exception propagates only when the default exception handler returns true.
			// Otherwise it is dropped and processing continues.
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
	
	protected final void doDocumentEnd() 
	{
		TElHTTPSClientParams Params = null;
		if (FOnDocumentEnd.method.code != null) {
			try { FOnDocumentEnd.invoke(this); }
			catch (Exception e) { if (SBUtils.defaultExceptionHandler(e)) { throw e; }} 
		}
		// Transfer encodings are released only after the OnDocumentEnd handler, so that handler
		// can still read them.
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
				// Params is released even if the adapter throws.
				Object[] tempObject2 = new Object[1];
				tempObject2[0] = Params;
				SBUtils.freeAndNil(tempObject2);
				Params = (TElHTTPSClientParams) tempObject2[0];
			}
		}
	}
	
	protected final void doDynamicDataNeeded(byte []Buffer, int ToRead, TSBInteger Read) 
	{
		// Read is zeroed first so that, with no handler attached, the caller sees that no data was
		// supplied.
		TSBInteger.assign(0).fpcDeepCopy(Read);
		if (FOnDynamicDataNeeded.method.code != null)
			FOnDynamicDataNeeded.invoke(this, Buffer, ToRead, Read);
	}
	
	protected final void doProgress(long Total, long Current, TSBBoolean Cancel) 
	{
		// Cancel starts as false, so with no handler attached the transfer goes on.
		TSBBoolean.assign(false).fpcDeepCopy(Cancel);
		if (FOnProgress.method.code != null)
			FOnProgress.invoke(this, Total, Current, Cancel);
	}
	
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
				// The SAML adapter decides before the user event runs. The OnRedirection handler
				// therefore sees the URL and permission as the adapter left them, and it may still
				// override them.
				FSAMLAdapter.handleRedirection(Params);
				applySAMLParams(Params);
				// Results go back into the caller's holders only after applySAMLParams has run.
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
		// The handler is given only the Size bytes starting at StartIndex, not the whole buffer.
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
	
	/**
	 * Only these six values flow back from SAML handling. The status code, URL and stream lists
	 * set in createSAMLParams are not read back.
	 */
	protected final void applySAMLParams(TElHTTPSClientParams Params) 
	{
		FDoReconnect = Params.getDoReconnect();
		FIntoDataRedirection = Params.getIntoDataRedirection();
		FRelocationURL = Params.getRelocationURL();
		FRequestMethod = Params.getRequestMethod();
		FRequestParameters.setContentLength(Params.getContentLength());
		FRequestParameters.setContentType(Params.getContentType());
	}
	
	protected TElHTTPSClient(boolean WSMode)
	{
		this();
		// The channel is freed together with the client only outside WSMode.
		if (!WSMode)
			this.FFreeChannelOnDestroy = true;
		else
			this.FFreeChannelOnDestroy = false;
	}
	
	/**
	 * Defaults are port 80, proxy port 3128, compression on, chunking off and at most 10
	 * redirections.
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
		// 4 * 1024 * 1024 = 4,194,304 bytes.
		this.FSendBufferSize = 4 * 1024 * 1024;
		FMaxRedirections = 10;
		this.FAuthPrefs = new TElStringList();
		this.FDoAuthor = new TElStringList();
		this.FPDoAuthor = new TElStringList();
		this.FUse100Continue = false;
		this.oSeq = new AUTH_SEQ();
		this.pSeq = new AUTH_SEQ();
		this.resetAuth();
		// The authentication preference order puts NTLM before Digest.
		this.FAuthPrefs.add("NTLM");
		this.FAuthPrefs.add("Digest");
		((TSBHTTPHeadersEvent)new TSBHTTPHeadersEvent()).fpcDeepCopy(this.FOnPreparedHeaders);
		((TSBHTTPHeadersEvent)new TSBHTTPHeadersEvent()).fpcDeepCopy(this.FOnReceivingHeaders);
		this.FCustomRequestMethod = "";
		this.FHTTPProxyRequestHeaders = new TElStringList();
		this.FSuppressRedirectionContent = true;
		// Requests default to HTTP/1.0.
		this.FVersion = TSBHTTPVersion.hvHTTP10;
		this.FAuthHeadersMap = new TElDictionary();
		this.FPersistentAuthHeader = true;
		this.FIgnoreUnknownTransferEncodings = false;
	}
}
