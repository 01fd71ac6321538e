package ObnoRix.SSLClient;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.*;

import ObnoRix.Base.*;
import ObnoRix.SSLCommon.*;
import java.io.*;
import java.net.*;
import java.security.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.BooleanSupplier;
import javax.net.ssl.*;
import org.bouncycastle.cert.jcajce.*;
import org.freepascal.rtl.TObject;
import org.junit.jupiter.api.*;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

/** TElSSLClient over the test's OnSend/OnReceive against JSSE (openssl s_server for PSK) on 127.0.0.1. */
class SSLClientTest
{
	static
	{
		Security.setProperty("jdk.tls.disabledAlgorithms", ""); // lets JSSE speak TLS 1.0 and 1.1 (read when JSSE is first used)
	}

	static java.security.cert.X509Certificate cert;
	static TElX509Certificate clientCert = new TElX509Certificate();
	static SSLContext ctx;
	static final String BIG = "x".repeat(20000); // more than one record

	Socket sock;
	SSLServerSocket ss;
	Process proc;
	final StringBuilder data = new StringBuilder();
	final List<String> events = new java.util.ArrayList<>();
	TElX509Certificate validated;
	final TSBCertificateValidity[] validity = new TSBCertificateValidity[1];
	boolean refuse, tamper;
	int recordLeft, headerGot;
	final byte[] header = new byte[5];
	Iterator<TElX509Certificate> certs = List.of(clientCert).iterator();

	@BeforeAll
	static void keys() throws Exception
	{
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		KeyPair kp = g.generateKeyPair();
		cert = new JcaX509CertificateConverter().getCertificate(TestPKI.cert("CN=localhost", kp, "CN=localhost", kp));
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null);
		ks.setKeyEntry("k", kp.getPrivate(), "p".toCharArray(), new java.security.cert.Certificate[] {cert});
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(ks, "p".toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
		tmf.init(ks);
		ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		// the client presents the server's own certificate, which the server trusts
		clientCert.loadFromBuffer(cert.getEncoded());
		clientCert.loadKeyFromBuffer(kp.getPrivate().getEncoded());
	}

	@AfterEach
	void cleanUp() throws Exception
	{
		if (sock != null)
			sock.close();
		if (ss != null)
			ss.close();
		if (proc != null)
			proc.destroyForcibly().waitFor();
	}

	public void onSend(TObject s, byte[] b)
	{
		try
		{
			sock.getOutputStream().write(b);
		}
		catch (IOException e)
		{
			events.add("send failed"); // the peer has gone
		}
	}

	public void onReceive(TObject s, byte[] b, int max, TSBInteger w)
	{
		try
		{
			w.Value = Math.max(0, sock.getInputStream().read(b, 0, max));
			// follows the server's records; with tamper set, flips the first body byte of its first application data
			for (int i = 0; i < w.Value; i++)
				if (recordLeft == 0)
				{
					header[headerGot++] = b[i];
					if (headerGot == 5)
					{
						headerGot = 0;
						recordLeft = (header[3] & 0xff) << 8 | (header[4] & 0xff);
					}
				}
				else
				{
					recordLeft--;
					if (tamper && header[0] == 23)
					{
						b[i] ^= 1;
						tamper = false;
					}
				}
		}
		catch (IOException e)
		{
			w.Value = 0;
		}
	}

	public void onData(TObject s, byte[] b)
	{
		data.append(new String(b, ISO_8859_1));
	}

	public void onError(TObject s, int code, boolean fatal, boolean remote)
	{
		events.add("error");
	}

	public void onClose(TObject s, TSBCloseReason r)
	{
		events.add("close");
	}

	public void onValidate(TObject s, TElX509Certificate c, TSBBoolean v)
	{
		validated = c;
		((TElSSLClient) s).internalValidate(validity, new int[1]);
		v.Value = !refuse;
	}

	public TElX509Certificate onCertNeeded(TObject s)
	{
		events.add("cert");
		return certs.hasNext() ? certs.next() : null;
	}

	public byte[] onKey(TObject s, String hint, TSBString identity)
	{
		events.add("hint " + hint);
		identity.Value = "client1";
		return new byte[] {1, 2, 3, 4, 5, 6, 7, 8};
	}

	TestSSLClient client(int versions, int port) throws IOException
	{
		sock = new Socket("127.0.0.1", port);
		sock.setSoTimeout(50);
		TestSSLClient cl = new TestSSLClient();
		cl.setOnSend(new TSBSendEvent(this, "onSend", new Class[] {TObject.class, byte[].class}));
		cl.setOnReceive(new TSBReceiveEvent(this, "onReceive", new Class[] {TObject.class, byte[].class, int.class, TSBInteger.class}));
		cl.setOnData(new TSBDataEvent(this, "onData", new Class[] {TObject.class, byte[].class}));
		cl.setOnError(new TSBErrorEvent(this, "onError", new Class[] {TObject.class, int.class, boolean.class, boolean.class}));
		cl.setOnCloseConnection(new TSBCloseConnectionEvent(this, "onClose", new Class[] {TObject.class, TSBCloseReason.class}));
		cl.setOnCertificateValidate(new TSBCertificateValidateEvent(this, "onValidate", new Class[] {TObject.class, TElX509Certificate.class, TSBBoolean.class}));
		cl.setOnCertificateNeededEx(new TSBCertificateNeededExEvent(this, "onCertNeeded", new Class[] {TObject.class}));
		cl.setOnKeyNeeded(new TSBClientKeyNeededEvent(this, "onKey", new Class[] {TObject.class, String.class, TSBString.class}));
		cl.setVersions((short) versions);
		return cl;
	}

	static void pump(TestSSLClient cl, BooleanSupplier done)
	{
		long end = System.currentTimeMillis() + 5000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end)
			cl.dataAvailable();
	}

	/** Handshake, the server's greeting, a line sent and the answer to it, then close_notify. */
	void exchange(TestSSLClient cl, String greeting, String line, String answer)
	{
		cl.start();
		pump(cl, () -> cl.getActive() && data.toString().startsWith(greeting) || events.contains("error"));
		assertTrue(cl.getActive(), events.toString());
		cl.sendData((line + "\n").getBytes(ISO_8859_1));
		pump(cl, () -> data.toString().equals(greeting + answer) || events.contains("error"));
		assertEquals(greeting + answer, data.toString());
		cl.close(false);
		assertFalse(cl.getActive());
		assertTrue(events.contains("close"), events.toString());
	}

	/** JSSE server on one protocol and suite: greets, answers a line with its length and 20000 bytes, then waits for close_notify. */
	Future<String> serve(String proto, String suite, boolean needClientAuth) throws IOException
	{
		ss = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		ss.setEnabledProtocols(new String[] {proto});
		ss.setEnabledCipherSuites(new String[] {suite});
		ss.setNeedClientAuth(needClientAuth);
		FutureTask<String> f = new FutureTask<>(() ->
		{
			try (SSLSocket c = (SSLSocket) ss.accept())
			{
				c.setSoTimeout(5000);
				c.getOutputStream().write("hello".getBytes(ISO_8859_1));
				String line = new BufferedReader(new InputStreamReader(c.getInputStream(), ISO_8859_1)).readLine();
				c.getOutputStream().write(("got " + line.length() + BIG).getBytes(ISO_8859_1));
				return c.getSession().getCipherSuite() + (needClientAuth ? " " + c.getSession().getPeerPrincipal() : "")
					+ (c.getInputStream().read() == -1 ? " closed" : "");
			}
		});
		new Thread(f).start();
		return f;
	}

	@ParameterizedTest
	@CsvSource({
		"TLSv1.2, 16, TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256, 0xC02F, kaECDHE_RSA, eaAES128GCM, 128, 256, false, true",
		"TLSv1.2, 16, TLS_DHE_RSA_WITH_AES_256_GCM_SHA384, 0x009F, kaDHE, eaAES256GCM, 256, 2048, false, true",
		"TLSv1.2, 16, TLS_RSA_WITH_AES_128_CBC_SHA256, 0x003C, kaRSA, eaAES128, 128, 2048, true, false",
		"TLSv1.2, 16, TLS_ECDHE_RSA_WITH_CHACHA20_POLY1305_SHA256, 0xCCA8, kaECDHE_RSA, eaChaCha20Poly1305, 256, 256, false, false",
		"TLSv1.1, 8, TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA, 0xC014, kaECDHE_RSA, eaAES256, 256, 256, false, false",
		"TLSv1, 4, TLS_RSA_WITH_AES_128_CBC_SHA, 0x002F, kaRSA, eaAES128, 128, 2048, true, true"})
	void handshakeDataAndConnectionInfo(String proto, int version, String suite, int code, TSBKeyExchangeAlgorithm kex, TSBEncryptAlgorithm enc,
		int symBits, int kexBits, boolean clientAuth, boolean ems) throws Exception
	{
		Future<String> server = serve(proto, suite, clientAuth);
		TestSSLClient cl = client(28, ss.getLocalPort());
		cl.setUseExtendedMasterSecret(ems);
		TElMemoryCertStorage trusted = new TElMemoryCertStorage(null);
		trusted.add(clientCert, true);
		cl.setCertStorage(trusted);
		exchange(cl, "hello", BIG, "got 20000" + BIG);
		assertEquals(suite + (clientAuth ? " CN=localhost" : "") + " closed", server.get(5, TimeUnit.SECONDS));
		assertArrayEquals(cert.getEncoded(), validated.getCertificateBinary());
		assertEquals(TSBCertificateValidity.cvOk, validity[0]); // the chain and the storage checked now
		assertEquals(clientAuth, events.contains("cert"));
		TElSSLConnectionInfo ci = cl.getConnectionInfo();
		assertEquals(version, ci.getVersion());
		int i = ci.getCiphersuite();
		assertEquals(code, SBSSLClient.TLS1SuitesFirsts[i] << 8 | SBSSLClient.TLS1SuitesSeconds[i]);
		assertEquals(kex, ci.getKeyExchangeAlgorithm());
		assertEquals(enc, ci.getEncryptionAlgorithm());
		assertEquals(symBits, ci.getSymmetricKeyBits());
		assertEquals(2048, ci.getPublicKeyBits());
		assertEquals(kexBits, ci.getKeyExchangeKeyBits());
		assertEquals(kex != TSBKeyExchangeAlgorithm.kaRSA, ci.getPFSCipher());
		assertEquals(!suite.contains("CBC"), ci.getAEADCipher());
		assertEquals(kex == TSBKeyExchangeAlgorithm.kaECDHE_RSA ? 23 : 0, ci.getNamedECCurve()); // secp256r1
	}

	/** No common suite, the server certificate refused, no client certificate for a server that needs one, a record altered on its way (its MAC). */
	@ParameterizedTest
	@CsvSource({"suite, false", "refuse, false", "nocert, true", "tamper, false"})
	void failureReachesOnErrorAndCloses(String what, boolean needClientAuth) throws Exception
	{
		Future<String> server = serve("TLSv1.2", what.equals("tamper") ? "TLS_RSA_WITH_AES_128_CBC_SHA256" : "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256", needClientAuth);
		TestSSLClient cl = client(16, ss.getLocalPort());
		for (int i = 0; i < 229 && what.equals("suite"); i++)
			cl.setCipherSuite((short) SBSSLClient.TLS1Suites[i], SBSSLClient.TLS1SuitesEncryptions[i] == TSBEncryptAlgorithm.eaAES256);
		refuse = what.equals("refuse");
		tamper = what.equals("tamper");
		certs = Collections.emptyIterator();
		cl.start();
		pump(cl, () -> events.contains("close"));
		assertTrue(events.contains("error") && events.contains("close"), events.toString());
		assertFalse(cl.getActive());
		assertThrows(ExecutionException.class, () -> server.get(5, TimeUnit.SECONDS));
	}

	@Test
	void pskThroughOnKeyNeeded() throws Exception
	{
		int port;
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
		{
			port = s.getLocalPort();
		}
		try
		{
			proc = new ProcessBuilder("openssl", "s_server", "-accept", "127.0.0.1:" + port, "-naccept", "1", "-nocert", "-tls1_2", "-rev",
				"-psk", "0102030405060708", "-psk_hint", "hint", "-psk_identity", "client1", "-cipher", "PSK-AES128-CBC-SHA256").redirectErrorStream(true).start();
		}
		catch (IOException e)
		{
			Assumptions.abort("no openssl binary");
		}
		BufferedReader out = new BufferedReader(new InputStreamReader(proc.getInputStream(), ISO_8859_1));
		for (String l = out.readLine(); l != null && !l.startsWith("ACCEPT"); l = out.readLine())
		{
		}
		TestSSLClient cl = client(16, port);
		exchange(cl, "", "ping", "gnip\n");
		assertEquals("hint hint", events.get(0));
		assertTrue(proc.waitFor(5, TimeUnit.SECONDS)); // s_server ends after close_notify
		assertFalse(out.lines().anyMatch(l -> l.contains("PSK warning")), "identity"); // warns of a wrong identity
		assertEquals(TSBKeyExchangeAlgorithm.kaPSK, cl.getConnectionInfo().getKeyExchangeAlgorithm());
	}

	/** A client key as openssl writes an EC key: PEM with the curve's block first, and SEC1 DER. */
	@Test
	void clientKeyFromPEMAfterParametersAndFromSEC1() throws Exception
	{
		KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
		g.initialize(new java.security.spec.ECGenParameterSpec("secp256r1"));
		KeyPair kp = g.generateKeyPair();
		byte[] sec1 = new org.bouncycastle.asn1.sec.ECPrivateKey(256, ((java.security.interfaces.ECPrivateKey) kp.getPrivate()).getS(),
			org.bouncycastle.asn1.sec.SECObjectIdentifiers.secp256r1).getEncoded();
		StringWriter pem = new StringWriter();
		try (org.bouncycastle.util.io.pem.PemWriter w = new org.bouncycastle.util.io.pem.PemWriter(pem))
		{
			w.writeObject(new org.bouncycastle.util.io.pem.PemObject("EC PARAMETERS", org.bouncycastle.asn1.sec.SECObjectIdentifiers.secp256r1.getEncoded()));
			w.writeObject(new org.bouncycastle.util.io.pem.PemObject("EC PRIVATE KEY", sec1));
		}
		org.bouncycastle.cert.X509CertificateHolder holder = ObnoRix.Base.TestPKI.cert("CN=ec", kp, "CN=ec", ObnoRix.Base.TestPKI.key());
		for (byte[] key : new byte[][] {pem.toString().getBytes(ISO_8859_1), sec1})
		{
			TElX509Certificate c = ObnoRix.Base.TestPKI.el(holder);
			c.loadKeyFromBuffer(key);
			assertTrue(c.getPrivateKeyExists());
		}
	}

	@Test
	void openKeepsItsLicenceTest()
	{
		assertThrows(EElLicenseError.class, () -> new TElSSLClient().open());
	}

	@ParameterizedTest
	@ValueSource(booleans = {false, true})
	void helloOffersDeflateOnlyWhenEnabled(boolean deflate) throws Exception
	{
		try (ServerSocket plain = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
		{
			TestSSLClient cl = client(0x10, plain.getLocalPort());
			cl.setCompressionAlgorithm((short) 1, deflate);
			cl.start();
			try (Socket peer = plain.accept())
			{
				InputStream in = peer.getInputStream();
				byte[] h = in.readNBytes(5);
				byte[] b = in.readNBytes((h[3] & 0xff) << 8 | (h[4] & 0xff));
				// handshake header, version and random, then the session ID, the suites and the compression methods
				int o = 39 + b[38];
				o += 2 + ((b[o] & 0xff) << 8 | (b[o + 1] & 0xff));
				assertArrayEquals(deflate ? new byte[] {1, 0} : new byte[] {0}, Arrays.copyOfRange(b, o + 1, o + 1 + b[o]));
			}
		}
	}
}
