package ObnoRix.HTTPClient;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TestPKI;
import ObnoRix.SSLClient.EElSSLClientConnectionLostError;
import ObnoRix.SSLClient.EElSimpleSSLClientError;

/**
 * Starts requests behind the licence check: request() performs the steps performRequest performs
 * after its check, and open() the socket open of TElCustomSimpleSSLClient.open (with its web tunnel) followed by the
 * steps of TElSSLClient.open after its check (the TLS handshake, or a plain connection).
 */
class HTTPTestClient extends TElHTTPSClient
{
	HTTPTestClient()
	{
	}

	/** As startWS makes its transport: the WebSocket client, not this, frees the channel. */
	HTTPTestClient(boolean WSMode)
	{
		super(WSMode);
	}

	/** Method codes as in performRequest: 0 custom, 1 GET, 2 POST, 3 HEAD, 4 OPTIONS, 5 DELETE, 6 TRACE, 7 PUT. */
	int request(int Method, String URL, byte[] Body)
	{
		FDataStreams.clear();
		FRequestParameters.setContentLength(-1);
		if (Body != null)
		{
			FDataStreams.add(new ObnoRix.Base.TElDataStream(TestPKI.stream(Body), true));
		}
		return request(Method, URL);
	}

	int request(int Method, String URL)
	{
		FDocumentStarted = false;
		resetConnectionComplete();
		if (FPersistentAuthHeader && !FAuthHeadersMap.containsKey(SBStrUtils.stringTrim(URL)))
			resetAuth();
		FRequestMethod = Method;
		int result;
		try
		{
			do
			{
				result = -1;
				String cur = !SBStrUtils.stringIsEmpty(FRelocationURL) ? FRelocationURL : SBStrUtils.stringTrim(URL);
				if (getActive() && FSocket.canReceive(0))
				{
					FReportClosing = false;
					close(false);
					FReportClosing = true;
				}
				initiateRequest(FRequestMethod, cur);
				initBeforeSending();
				FDoReconnect = false;
				if (!getActive())
				{
					try
					{
						open();
					}
					catch (EElSimpleSSLClientError e)
					{
						close(true);
						throw new EElHTTPSConnectionShutdownError("Connection lost", 100353);
					}
				}
				FConnStage = TSBHTTPClientConnStage.csRequest;
				FPrevHost = FTargetHost;
				FPrevPort = (short) FTargetPort;
				int r = performExchange();
				if (r != 0)
					throw new EElSSLClientConnectionLostError("Connection lost", r);
				if (FHeaderParsed)
					result = FServerStatusCode;
				if (!FCurrentKeepAlive && getActive())
					close(false);
				else if (!FDoReconnect)
					resetConnectionComplete();
				else
					resetConnectionPartial();
			}
			while (FDoReconnect);
		}
		finally
		{
			freeDataStreams();
			FReadUsingEvent = false;
		}
		return result;
	}

	int opens;

	@Override
	public void open()
	{
		FErrorCode = 0;
		FDoUseInternalSocket = true;
		// the web tunnel settings (the HTTP proxy for https) go to the socket as in TElCustomSimpleSSLClient.open
		String[] a = new String[1], u = new String[1], p = new String[1];
		int[] port = new int[1], auth = new int[1];
		ObnoRix.Base.TElStringList h = new ObnoRix.Base.TElStringList();
		FSocket.setUseWebTunneling(getWebTunnelSettings(a, port, auth, u, p, h));
		if (FSocket.getUseWebTunneling())
		{
			FSocket.setWebTunnelAddress(a[0]);
			FSocket.setWebTunnelPort(port[0]);
			FSocket.setWebTunnelAuthentication(auth[0]);
			FSocket.setWebTunnelUserId(u[0]);
			FSocket.setWebTunnelPassword(p[0]);
			FSocket.getWebTunnelRequestHeaders().assign(h);
		}
		try
		{
			if (FSocket.connect(getSocketTimeout()) != 0)
				throw new EElSimpleSSLClientError("Connection error");
		}
		catch (ObnoRix.Base.EElSocketError e)
		{
			throw new EElSimpleSSLClientError("Connection error", e.getErrorCode());
		}
		FDataLen = 0;
		opens++;
		try
		{
			Class<?> c = ObnoRix.SSLClient.TElSSLClient.class;
			for (String f : new String[] {"FConnectionOpened", "FSecureHandshake", "FRenegotiating", "FNegotiationFailed", "FCertificateRequestReceived"})
				setField(c, f, false);
			FClient.getConnectionInfo().reset();
			invoke("resetCryptos", new Class[0]);
			if (FClient.getEnabled())
			{
				setField(c, "FMaxFragmentLength", 8192);
				invoke("sslNegotiate", new Class[] {boolean.class}, true);
			}
			else
			{
				setField(ObnoRix.SSLCommon.TElSSLClass.class, "FActive", true);
				setField(c, "FConnectionOpened", true);
				FClient.getConnectionInfo().initializeNonSecure();
				invoke("doOpenConnection", new Class[0]);
			}
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException(e);
		}
		while (!FClient.getActive() && FErrorCode == 0)
			doMessageLoop(false);
		if (FErrorCode != 0)
			throw new EElSimpleSSLClientError("Connection failed", FErrorCode);
	}

	private void invoke(String Name, Class<?>[] Types, Object... Args) throws ReflectiveOperationException
	{
		java.lang.reflect.Method m = ObnoRix.SSLClient.TElSSLClient.class.getDeclaredMethod(Name, Types);
		m.setAccessible(true);
		try
		{
			m.invoke(FClient, Args);
		}
		catch (java.lang.reflect.InvocationTargetException e)
		{
			throw (RuntimeException) e.getCause();
		}
	}

	private void setField(Class<?> c, String Name, Object Value) throws ReflectiveOperationException
	{
		java.lang.reflect.Field f = c.getDeclaredField(Name);
		f.setAccessible(true);
		f.set(FClient, Value);
	}

	/** Accepts any server certificate (the test servers' are self-signed). */
	void trustAll()
	{
		setOnCertificateValidate(new ObnoRix.SSLCommon.TSBCertificateValidateEvent(this, "accept",
			new Class[] {org.freepascal.rtl.TObject.class, ObnoRix.Base.TElX509Certificate.class, ObnoRix.Base.TSBBoolean.class}));
	}

	void accept(org.freepascal.rtl.TObject Sender, ObnoRix.Base.TElX509Certificate Cert, ObnoRix.Base.TSBBoolean Valid)
	{
		Valid.Value = true;
	}

	/** Response body collected in an output stream. */
	TElMemoryStream collect()
	{
		TElMemoryStream s = new TElMemoryStream();
		setOutputStream(s);
		return s;
	}

	static String text(TElStream s)
	{
		return new String(TestPKI.bytes(s), java.nio.charset.StandardCharsets.UTF_8);
	}
}
