package ObnoRix.SSLClient;

import static org.junit.jupiter.api.Assertions.*;

import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBString;
import ObnoRix.SSLCommon.TElSSLConnectionInfo;
import ObnoRix.SSLCommon.TSBCertificateValidateEvent;
import ObnoRix.SSLCommon.TSBDataEvent;
import ObnoRix.SSLCommon.TSBEncryptAlgorithm;
import ObnoRix.SSLCommon.TSBErrorEvent;
import ObnoRix.SSLCommon.TSBKeyExchangeAlgorithm;
import ObnoRix.SSLCommon.TSBReceiveEvent;
import ObnoRix.SSLCommon.TSBSendEvent;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.function.BooleanSupplier;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.freepascal.rtl.TObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** S1 and S4: TElSSLClient over the caller's transport against JSSE (openssl s_server for PSK). */
class TElSSLClientTest
{
	static final char[] PW = "pw".toCharArray();
	static KeyPair serverKey, clientKey;
	static X509Certificate serverCert, clientCert;

	static
	{
		// lets the JSSE peer speak TLS 1.0 and 1.1 (read when JSSE is first used)
		Security.setProperty("jdk.tls.disabledAlgorithms", "SSLv3");
	}

	@BeforeAll
	static void certificates() throws Exception
	{
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		serverKey = g.generateKeyPair();
		clientKey = g.generateKeyPair();
		serverCert = selfSigned(serverKey, "CN=server");
		clientCert = selfSigned(clientKey, "CN=client");
	}

	static X509Certificate selfSigned(KeyPair k, String dn) throws Exception
	{
		X500Name n = new X500Name(dn);
		return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(n, BigInteger.ONE,
			new Date(System.currentTimeMillis() - 60000), new Date(System.currentTimeMillis() + 3600000), n, k.getPublic())
			.build(new JcaContentSignerBuilder("SHA256withRSA").build(k.getPrivate())));
	}

	/** What TElSSLClient.open() does after its licence test, then the handshake. */
	static void openBehindCheck(TElSSLClient c)
	{
		c.enterCS();
		try
		{
			c.getConnectionInfo().reset();
			c.FSecureHandshake = false;
			c.FConnectionOpened = false;
			c.FRenegotiating = false;
			c.FCertificateRequestReceived = false;
			c.FCertHashAlgorithm = 0x7fff;
			c.FClientCertHashAlgorithm = 0x7fff;
			c.FLastClientVerify = SBUtils.emptyArray();
			c.FLastServerVerify = SBUtils.emptyArray();
			c.FChain = null;
			c.FClientCertificates.clear();
			c.FClientRawKeys.clear();
			c.FPeerExtensions.clear();
			c.FPeerExtensions.disableAll();
			c.FExtensions.clearAcceptableCAs();
			c.FPSKIdentityHint = new byte[0];
			c.FHandshakeSpool = new byte[0];
			c.resetCryptos();
			c.finalizeZlib();
			c.FSessionTicket = new byte[0];
			c.FNegotiationFailed = false;
			c.FMaxFragmentLength = 8192;
			c.sslNegotiate(true);
		}
		finally
		{
			c.leaveCS();
		}
	}

	static short suiteIndex(int code)
	{
		for (int i = 0; i < SBSSLClient.TLS1Suites.length; i++)
			if ((SBSSLClient.TLS1SuitesFirsts[i] << 8 | SBSSLClient.TLS1SuitesSeconds[i]) == code)
				return SBSSLClient.TLS1Suites[i];
		throw new IllegalArgumentException();
	}

	/** A TElSSLClient over a TCP socket (or, with port 0, over nothing but a record of what it sends). */
	static final class Conn implements AutoCloseable
	{
		final TElSSLClient c = new TElSSLClient(null);
		final Socket sock;
		final ByteArrayOutputStream sent = new ByteArrayOutputStream(), data = new ByteArrayOutputStream();
		TElX509Certificate validated, clientCertificate;
		byte[] psk;
		int error;

		Conn(int port) throws IOException
		{
			sock = port == 0 ? null : new Socket(InetAddress.getLoopbackAddress(), port);
			if (sock != null)
				sock.setSoTimeout(50);
			c.setOnSend(new TSBSendEvent(this, "onSend", new Class[] {TObject.class, byte[].class}));
			c.setOnReceive(new TSBReceiveEvent(this, "onReceive", new Class[] {TObject.class, byte[].class, int.class, TSBInteger.class}));
			c.setOnData(new TSBDataEvent(this, "onData", new Class[] {TObject.class, byte[].class}));
			c.setOnError(new TSBErrorEvent(this, "onError", new Class[] {TObject.class, int.class, boolean.class, boolean.class}));
			c.setOnCertificateValidate(new TSBCertificateValidateEvent(this, "onValidate",
				new Class[] {TObject.class, TElX509Certificate.class, TSBBoolean.class}));
			c.setOnCertificateNeededEx(new TSBCertificateNeededExEvent(this, "onCertificateNeededEx", new Class[] {TObject.class}));
			c.setOnKeyNeeded(new TSBClientKeyNeededEvent(this, "onKeyNeeded", new Class[] {TObject.class, String.class, TSBString.class}));
		}

		void onSend(TObject s, byte[] b) throws IOException
		{
			sent.write(b);
			if (sock != null)
				sock.getOutputStream().write(b);
		}

		void onReceive(TObject s, byte[] b, int max, TSBInteger written) throws IOException
		{
			int n;
			try
			{
				n = sock.getInputStream().read(b, 0, max);
			}
			catch (SocketTimeoutException e)
			{
				n = 0;
			}
			TSBInteger.assign(Math.max(n, 0)).fpcDeepCopy(written);
		}

		void onData(TObject s, byte[] b)
		{
			data.writeBytes(b);
		}

		void onError(TObject s, int code, boolean fatal, boolean remote)
		{
			error = code;
		}

		void onValidate(TObject s, TElX509Certificate cert, TSBBoolean validate)
		{
			validated = cert;
			TSBBoolean.assign(true).fpcDeepCopy(validate);
		}

		TElX509Certificate onCertificateNeededEx(TObject s)
		{
			TElX509Certificate r = clientCertificate;
			clientCertificate = null;
			return r;
		}

		byte[] onKeyNeeded(TObject s, String hint, TSBString identity)
		{
			TSBString.assign("Client_identity").fpcDeepCopy(identity);
			return psk;
		}

		void pump(BooleanSupplier done)
		{
			long end = System.currentTimeMillis() + 10000;
			while (!done.getAsBoolean() && error == 0 && System.currentTimeMillis() < end)
				c.dataAvailable();
		}

		/** Handshake, then one line there and back. */
		String exchange(String line)
		{
			openBehindCheck(c);
			pump(c::getActive);
			assertTrue(c.getActive(), "handshake, error " + error);
			c.sendData((line + "\n").getBytes(StandardCharsets.US_ASCII));
			pump(() -> data.toString().endsWith("\n"));
			return data.toString().trim();
		}

		@Override
		public void close() throws IOException
		{
			if (sock != null)
				sock.close();
		}
	}

	/** A JSSE server on 127.0.0.1 for one connection: answers a line with "echo:" + line, then waits for the close. */
	static final class Server implements AutoCloseable
	{
		final SSLServerSocket ss;
		final Thread thread = new Thread(this::serve);
		volatile String suite, peer;
		volatile boolean closeNotify;

		Server(String protocol, String suite, boolean needClientAuth) throws Exception
		{
			KeyStore ks = KeyStore.getInstance("PKCS12"), ts = KeyStore.getInstance("PKCS12");
			ks.load(null, null);
			ks.setKeyEntry("s", serverKey.getPrivate(), PW, new Certificate[] {serverCert});
			ts.load(null, null);
			ts.setCertificateEntry("c", clientCert);
			KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
			kmf.init(ks, PW);
			TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
			tmf.init(ts);
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
			ss = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getLoopbackAddress());
			ss.setEnabledProtocols(new String[] {protocol});
			ss.setEnabledCipherSuites(new String[] {suite});
			ss.setNeedClientAuth(needClientAuth);
			thread.start();
		}

		void serve()
		{
			try (SSLSocket s = (SSLSocket) ss.accept())
			{
				s.setSoTimeout(10000);
				String line = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII)).readLine();
				suite = s.getSession().getCipherSuite();
				if (s.getNeedClientAuth())
					peer = s.getSession().getPeerPrincipal().getName();
				s.getOutputStream().write(("echo:" + line + "\n").getBytes(StandardCharsets.US_ASCII));
				closeNotify = s.getInputStream().read() == -1;
			}
			catch (IOException e)
			{
				// the test sees what was not recorded
			}
		}

		@Override
		public void close() throws Exception
		{
			ss.close();
			thread.join(10000);
		}
	}

	@Test
	void openKeepsItsLicenceCheck()
	{
		assertThrows(EElLicenseError.class, () -> new TElSSLClient(null).open());
	}

	@ParameterizedTest
	@CsvSource({
		"TLSv1.2, TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256, 16, kaECDHE_RSA, eaAES128GCM, 128",
		"TLSv1.2, TLS_DHE_RSA_WITH_AES_256_GCM_SHA384, 16, kaDHE, eaAES256GCM, 256",
		"TLSv1.2, TLS_RSA_WITH_AES_128_CBC_SHA256, 16, kaRSA, eaAES128, 128",
		"TLSv1.2, TLS_ECDHE_RSA_WITH_CHACHA20_POLY1305_SHA256, 16, kaECDHE_RSA, eaChaCha20Poly1305, 256",
		"TLSv1.1, TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA, 8, kaECDHE_RSA, eaAES256, 256",
		"TLSv1, TLS_RSA_WITH_AES_128_CBC_SHA, 4, kaRSA, eaAES128, 128"})
	void handshakeDataAndCloseNotify(String protocol, String suite, short version, TSBKeyExchangeAlgorithm kex,
		TSBEncryptAlgorithm enc, int keyBits) throws Exception
	{
		try (Server srv = new Server(protocol, suite, false); Conn conn = new Conn(srv.ss.getLocalPort()))
		{
			// with the extended master secret the session hash must take in the (EC)DH ClientKeyExchange too
			conn.c.getExtensions().getExtendedMasterSecret().setEnabled(true);
			assertEquals("echo:ping", conn.exchange("ping"));
			assertArrayEquals(serverCert.getEncoded(), conn.validated.getCertificateBinary());
			TElSSLConnectionInfo info = conn.c.getConnectionInfo();
			assertEquals(version, info.getVersion());
			assertEquals(conn.c.getCipherSuite(), info.getCiphersuite());
			assertEquals(kex, info.getKeyExchangeAlgorithm());
			assertEquals(enc, info.getEncryptionAlgorithm());
			assertEquals(keyBits, info.getSymmetricKeyBits());
			assertEquals(2048, info.getPublicKeyBits());
			conn.c.close(false);
			srv.thread.join(10000);
			assertEquals(suite, srv.suite);
			assertTrue(srv.closeNotify);
		}
	}

	@Test
	void clientCertificateFromOnCertificateNeededEx() throws Exception
	{
		try (Server srv = new Server("TLSv1.2", "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256", true);
			Conn conn = new Conn(srv.ss.getLocalPort()))
		{
			conn.clientCertificate = new TElX509Certificate();
			conn.clientCertificate.loadFromBuffer(clientCert.getEncoded());
			conn.clientCertificate.loadKeyFromBuffer(clientKey.getPrivate().getEncoded());
			assertEquals("echo:ping", conn.exchange("ping"));
			conn.c.close(false);
			srv.thread.join(10000);
			assertEquals("CN=client", srv.peer);
		}
	}

	@Test
	void noCommonSuiteReachesOnError() throws Exception
	{
		try (Server srv = new Server("TLSv1.2", "TLS_RSA_WITH_AES_128_GCM_SHA256", false); Conn conn = new Conn(srv.ss.getLocalPort()))
		{
			conn.c.setCipherSuite(suiteIndex(0x009C), false);
			openBehindCheck(conn.c);
			conn.pump(conn.c::getActive);
			assertNotEquals(0, conn.error);
			assertFalse(conn.c.getActive());
		}
	}

	@Test
	void pskFromOnKeyNeeded() throws Exception
	{
		int port;
		try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			port = free.getLocalPort();
		}
		Process p = new ProcessBuilder("openssl", "s_server", "-accept", "127.0.0.1:" + port, "-nocert", "-psk", "0102030405060708090a0b0c0d0e0f10",
			"-cipher", "PSK-AES128-CBC-SHA", "-tls1_2", "-rev", "-naccept", "1", "-quiet").redirectErrorStream(true)
			.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		try
		{
			Conn conn = null;
			for (int i = 0; conn == null; i++)
				try
				{
					conn = new Conn(port);
				}
				catch (IOException e)
				{
					if (i > 100)
						throw e;
					Thread.sleep(50);
				}
			try (Conn c = conn)
			{
				c.psk = new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
				assertEquals("gnip", c.exchange("ping"));
				assertEquals(TSBKeyExchangeAlgorithm.kaPSK, c.c.getConnectionInfo().getKeyExchangeAlgorithm());
			}
		}
		finally
		{
			p.destroy();
			p.waitFor();
		}
	}

	@Test
	void helloOffersDeflateOnlyWhenEnabled() throws Exception
	{
		for (boolean deflate : new boolean[] {false, true})
			try (Conn conn = new Conn(0))
			{
				conn.c.setCompressionAlgorithm((short) 1, deflate);
				openBehindCheck(conn.c);
				byte[] b = conn.sent.toByteArray();
				int o = 44 + b[43];
				o += 2 + ((b[o] & 0xff) << 8 | (b[o + 1] & 0xff));
				byte[] methods = java.util.Arrays.copyOfRange(b, o + 1, o + 1 + b[o]);
				assertArrayEquals(deflate ? new byte[] {1, 0} : new byte[] {0}, methods);
			}
	}
}
