package ObnoRix.SSLClient;

import static org.junit.jupiter.api.Assertions.*;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TNotifyEvent;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.SSLCommon.TElSSLClass;
import ObnoRix.SSLCommon.TSBCertificateValidateEvent;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;

import javax.net.ssl.*;

import org.freepascal.rtl.TObject;
import org.junit.jupiter.api.*;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** S3 and S2: TElCustomSimpleSSLClient against JSSE echo servers, directly and through SOCKS5 and HTTP CONNECT proxies. */
class SimpleSSLClientTest
{
	static
	{
		// JSSE reads this once, when first used: DTLS 1.0 (and TLS 1.0/1.1 for the other SSLClient tests) stay enabled
		java.security.Security.setProperty("jdk.tls.disabledAlgorithms", "SSLv3");
	}

	static SSLContext server;
	final List<Closeable> open = Collections.synchronizedList(new ArrayList<>());
	final List<String> proxied = Collections.synchronizedList(new ArrayList<>());

	/** Behind the licence check: TElCustomSimpleSSLClient.open with, in place of FClient.open()/resume(), what those do after their check. */
	static class Client extends TElCustomSimpleSSLClient
	{
		int negotiated;

		Client(int Port)
		{
			setAddress("127.0.0.1");
			setPort(Port);
			setSocketTimeout(5000);
			setOnCiphersNegotiated(new TNotifyEvent(this, "negotiated", new Class[] {TObject.class}));
		}

		void negotiated(TObject Sender)
		{
			negotiated++;
		}

		void accept(TObject Sender, TElX509Certificate Cert, TSBBoolean Valid)
		{
			Valid.Value = true;
		}

		@Override
		public void open()
		{
			FErrorCode = 0;
			FDoUseInternalSocket = true;
			FSocket.setUseSocks(getUseSocks());
			FSocket.setSocksServer(getSocksServer());
			FSocket.setSocksPort(getSocksPort());
			FSocket.setSocksVersion(getSocksVersion());
			FSocket.setUseWebTunneling(getUseWebTunneling());
			FSocket.setWebTunnelAddress(getWebTunnelAddress());
			FSocket.setWebTunnelPort(getWebTunnelPort());
			if (FSocket.connect(getSocketTimeout()) != 0)
				throw new EElSimpleSSLClientError("Connection error");
			FLastOpTick = (int) SBUtils.getTickCount();
			boolean resume = FUseSSLSessionResumption && FSocket.getAddress().equals(FLastDestAddress)
				&& FSocket.getPort() == FLastDestPort && FClient.getCanResume();
			FDataLen = 0;
			TElSSLClient c = FClient;
			c.enterCS();
			try
			{
				c.FConnectionOpened = false;
				c.FSecureHandshake = false;
				c.FClientCertificates.clear();
				c.FClientRawKeys.clear();
				c.FExtensions.clearAcceptableCAs();
				c.FPSKIdentityHint = new byte[0];
				c.FHandshakeSpool = new byte[0];
				if (resume)
				{
					// TElSSLClient.resume, TLS
					c.FRenegotiating = true;
					c.FByteHandshakeBufferIndex = 0;
					c.tls1SendClientHello(false);
				}
				else
				{
					// TElSSLClient.open
					c.getConnectionInfo().reset();
					c.FRenegotiating = false;
					c.FCertificateRequestReceived = false;
					c.FCertHashAlgorithm = 0x7fff;
					c.FClientCertHashAlgorithm = 0x7fff;
					c.FLastClientVerify = SBUtils.emptyArray();
					c.FLastServerVerify = SBUtils.emptyArray();
					c.FChain = null;
					c.FPeerExtensions.clear();
					c.FPeerExtensions.disableAll();
					c.resetCryptos();
					c.finalizeZlib();
					c.FSessionTicket = new byte[0];
					if (c.getEnabled())
					{
						c.FNegotiationFailed = false;
						c.FMaxFragmentLength = 8192;
						c.sslNegotiate(true);
					}
					else
					{
						setActive(c);
						c.FConnectionOpened = true;
						c.getConnectionInfo().initializeNonSecure();
						c.doOpenConnection();
					}
				}
			}
			finally
			{
				c.leaveCS();
			}
			while (!FClient.getActive() && FErrorCode == 0)
				doMessageLoop(false);
			FLastDestAddress = FErrorCode == 0 ? FSocket.getAddress() : "";
			FLastDestPort = FErrorCode == 0 ? FSocket.getPort() : 0;
			if (FErrorCode != 0)
				throw new EElSimpleSSLClientError("Connection failed", FErrorCode);
		}

		static void setActive(TElSSLClass c)
		{
			try
			{
				java.lang.reflect.Field f = TElSSLClass.class.getDeclaredField("FActive");
				f.setAccessible(true);
				f.set(c, true);
			}
			catch (ReflectiveOperationException e)
			{
				throw new IllegalStateException(e);
			}
		}
	}

	@BeforeAll
	static void context() throws Exception
	{
		server = ObnoRix.Base.TestPKI.serverContext("TLSv1.2");
	}

	@AfterEach
	void closeAll() throws IOException
	{
		for (Closeable c : open.toArray(new Closeable[0]))
			c.close();
	}

	void thread(Closeable c, Callable r)
	{
		open.add(c);
		Thread t = new Thread(() ->
		{
			try
			{
				r.call();
			}
			catch (Exception e)
			{
				// peer gone
			}
		});
		t.setDaemon(true);
		t.start();
	}

	interface Callable
	{
		void call() throws Exception;
	}

	/** A TLS or plain echo server. */
	int echo(boolean Tls) throws IOException
	{
		ServerSocket ss = Tls ? server.getServerSocketFactory().createServerSocket(0, 5, InetAddress.getLoopbackAddress())
			: new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		thread(ss, () ->
		{
			for (;;)
			{
				Socket s = ss.accept();
				thread(s, () -> s.getInputStream().transferTo(s.getOutputStream()));
			}
		});
		return ss.getLocalPort();
	}

	/** A SOCKS5 (no authentication) or HTTP CONNECT proxy. */
	int proxy(boolean Socks) throws IOException
	{
		ServerSocket ss = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		thread(ss, () ->
		{
			for (;;)
			{
				Socket s = ss.accept();
				thread(s, () ->
				{
					DataInputStream in = new DataInputStream(s.getInputStream());
					OutputStream out = s.getOutputStream();
					int port;
					if (Socks)
					{
						in.readNBytes(in.readUnsignedShort() & 0xff);
						out.write(new byte[] {5, 0});
						in.readNBytes(4);
						port = in.readInt() == 0x7f000001 ? in.readUnsignedShort() : 0;
						proxied.add("SOCKS " + port);
						out.write(new byte[] {5, 0, 0, 1, 0, 0, 0, 0, 0, 0});
					}
					else
					{
						BufferedReader r = new BufferedReader(new InputStreamReader(in));
						String line = r.readLine();
						proxied.add(line);
						port = Integer.parseInt(line.replaceAll(".*:(\\d+) .*", "$1"));
						while (!r.readLine().isEmpty())
							;
						out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
					}
					Socket t = new Socket(InetAddress.getLoopbackAddress(), port);
					thread(t, () -> t.getInputStream().transferTo(out));
					in.transferTo(t.getOutputStream());
				});
			}
		});
		return ss.getLocalPort();
	}

	Client client(int Port)
	{
		Client c = new Client(Port);
		c.setOnCertificateValidate(new TSBCertificateValidateEvent(c, "accept",
			new Class[] {TObject.class, TElX509Certificate.class, TSBBoolean.class}));
		return c;
	}

	static void exchange(Client c)
	{
		c.sendText("h\u00e9llo ");
		c.sendData("world".getBytes());
		byte[] b = new byte[12];
		assertEquals(5, c.receiveData(b, 0, 5, true));
		assertEquals(7, c.receiveData(b, 5, 7, true));
		assertEquals("h\u00e9llo world", new String(b, StandardCharsets.UTF_8));
		c.sendText("x");
		assertTrue(c.canReceive(3000));
		assertEquals(1, c.receiveData(b, 0, 12, false));
	}

	@ParameterizedTest
	@ValueSource(strings = {"tls", "plain", "socks", "tunnel"})
	void openSendReceiveClose(String Route) throws Exception
	{
		int port = echo(!Route.equals("plain"));
		Client c = client(port);
		c.setEnabled(!Route.equals("plain"));
		if (Route.equals("socks"))
		{
			c.setUseSocks(true);
			c.setSocksServer("127.0.0.1");
			c.setSocksPort(proxy(true));
		}
		else if (Route.equals("tunnel"))
		{
			c.setUseWebTunneling(true);
			c.setWebTunnelAddress("127.0.0.1");
			c.setWebTunnelPort(proxy(false));
		}
		c.open();
		assertTrue(c.getActive());
		assertThrows(EElSimpleSSLClientError.class, () -> c.setPort(port + 1));
		exchange(c);
		c.close(false);
		assertFalse(c.getActive());
		assertEquals(Route.equals("socks") ? List.of("SOCKS " + port) : Route.equals("tunnel")
			? List.of("CONNECT 127.0.0.1:" + port + " HTTP/1.1") : List.of(), proxied);
	}

	@Test
	void openWithoutValidationHandlerIsRefused() throws Exception
	{
		Client c = new Client(echo(true));
		assertTrue(assertThrows(EElSimpleSSLClientError.class, c::open).getMessage().contains("validation handler"));
		c.close(true);
	}

	/** S2: the second connection resumes by session ID, or by the ticket when the client asks for one. */
	@ParameterizedTest
	@ValueSource(booleans = {false, true})
	void secondConnectionResumes(boolean Ticket) throws Exception
	{
		Client c = client(echo(true));
		c.getExtensions().setStatelessTLS(Ticket);
		c.setUseSSLSessionResumption(true);
		// JSSE 17 will not resume a session made without the extended master secret
		c.FClient.setUseExtendedMasterSecret(true);
		c.open();
		assertFalse(c.getConnectionInfo().getResumedSession());
		assertEquals(Ticket, c.FClient.FSessionTicket.length > 0);
		c.close(false);
		c.open();
		assertTrue(c.getConnectionInfo().getResumedSession());
		exchange(c);
		c.close(false);
	}

	@Test
	void renegotiateCiphers() throws Exception
	{
		Client c = client(echo(true));
		c.open();
		exchange(c);
		c.renegotiateCiphers();
		exchange(c);
		assertEquals(1, c.negotiated);
		c.close(false);
	}
}
