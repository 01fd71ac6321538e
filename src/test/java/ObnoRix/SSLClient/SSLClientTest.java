/*
 * Tests `TElSSLClient`, through `TestSSLClient`, over a plain TCP socket to 127.0.0.1. Its send
 * and receive callbacks write to and read from that socket, and the other callbacks record
 * received data and an event list. Three kinds of server are used: a JSSE server socket on one
 * protocol and suite (`serve`), an `openssl s_server` for PSK, and `handServer`, which writes raw
 * handshake bytes to reach failure paths. `pump` repeatedly calls `dataAvailable` until a
 * condition holds or 5 seconds pass, and the tests assert on what the callbacks recorded. Static
 * keys are made once in `@BeforeAll`; instance fields start fresh for each test.
 */
package ObnoRix.SSLClient;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.*;

import ObnoRix.Base.*;
import ObnoRix.SSLCommon.*;
import java.io.*;
import java.math.BigInteger;
import java.net.*;
import java.security.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.BooleanSupplier;
import javax.net.ssl.*;
import org.bouncycastle.cert.jcajce.*;
import org.bouncycastle.util.BigIntegers;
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
	static PrivateKey serverKey;
	static SSLContext ctx;
	/**
	 * 20000 bytes is more than the 16384-byte limit on a TLS record's plaintext, so it travels in
	 * several records.
	 */
	static final String BIG = "x".repeat(20000); // more than one record

	Socket sock;
	SSLServerSocket ss;
	Process proc;
	final StringBuilder data = new StringBuilder();
	final List<String> events = new java.util.ArrayList<>();
	TElX509Certificate validated;
	/**
	 * A one-element array so `internalValidate` can store its result in it.
	 */
	final TSBCertificateValidity[] validity = new TSBCertificateValidity[1];
	boolean refuse, tamper, sendFromThread;
	/**
	 * `recordLeft`, `headerGot` and `header` carry the record-parsing state across `onReceive`
	 * calls, since a header or body may be split between reads.
	 */
	int recordLeft, headerGot;
	final byte[] header = new byte[5];
	/**
	 * Hands out the client certificate at most once; a test can replace the iterator to offer
	 * none.
	 */
	Iterator<TElX509Certificate> certs = List.of(clientCert).iterator();

	@BeforeAll
	static void keys() throws Exception
	{
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		KeyPair kp = g.generateKeyPair();
		serverKey = kp.getPrivate();
		// A self-signed certificate for CN=localhost over the freshly generated 2048-bit RSA key.
		cert = new JcaX509CertificateConverter().getCertificate(TestPKI.cert("CN=localhost", kp, "CN=localhost", kp));
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null);
		ks.setKeyEntry("k", kp.getPrivate(), "p".toCharArray(), new java.security.cert.Certificate[] {cert});
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(ks, "p".toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
		// The trust store is the same key store, so the server trusts its own certificate.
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
			// `read` returns -1 at end of stream; `max` turns that into 0. A 50 ms timeout throws
			// and also yields 0 below.
			w.Value = Math.max(0, sock.getInputStream().read(b, 0, max));
			// follows the server's records; with tamper set, flips the first body byte of its first application data
			for (int i = 0; i < w.Value; i++)
				if (recordLeft == 0)
				{
					// The 5-byte record header (type, version, length) is collected byte by byte,
					// because it may span reads.
					header[headerGot++] = b[i];
					if (headerGot == 5)
					{
						headerGot = 0;
						// The body length is big-endian in header bytes 3 and 4; for example, 0x40
						// 0x00 gives 16384.
						recordLeft = (header[3] & 0xff) << 8 | (header[4] & 0xff);
					}
				}
				else
				{
					recordLeft--;
					if (tamper && header[0] == 23)
					{
						b[i] ^= 1;
						// Cleared after the first change, so only one byte is ever flipped.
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
		if (sendFromThread)
		{
			// another thread sends while this one is inside the client's record processing
			sendFromThread = false;
			// `sendData` is called from a new thread while the client is still delivering this
			// record.
			Thread t = new Thread(() -> ((TElSSLClient) s).sendData("line\n".getBytes(ISO_8859_1)));
			t.start();
			try
			{
				// If the sender is still alive after 300 ms, it was blocked, which the test
				// records as "send waited".
				t.join(300);
			}
			catch (InterruptedException e)
			{
			}
			events.add(t.isAlive() ? "send waited" : "send ran");
		}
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
		// Returns null once the iterator is used up, so no client certificate is offered.
		return certs.hasNext() ? certs.next() : null;
	}

	public byte[] onKey(TObject s, String hint, TSBString identity)
	{
		events.add("hint " + hint);
		// The identity and the key bytes match the `-psk_identity` and `-psk` values given to
		// `s_server`.
		identity.Value = "client1";
		return new byte[] {1, 2, 3, 4, 5, 6, 7, 8};
	}

	TestSSLClient client(int versions, int port) throws IOException
	{
		sock = new Socket("127.0.0.1", port);
		// A 50 ms timeout makes `onReceive` return quickly, so `pump` can recheck its condition.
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
		// `pump` fails nothing itself when the 5 seconds run out; callers assert on the state
		// afterwards.
		long end = System.currentTimeMillis() + 5000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end)
			cl.dataAvailable();
	}

	/** Handshake, the server's greeting, a line sent and the answer to it, then close_notify. */
	void exchange(TestSSLClient cl, String greeting, String line, String answer)
	{
		cl.start();
		// Waits for both the end of the handshake and the greeting, or stops early on any error.
		pump(cl, () -> cl.getActive() && data.toString().startsWith(greeting) || events.contains("error"));
		assertTrue(cl.getActive(), events.toString());
		cl.sendData((line + "\n").getBytes(ISO_8859_1));
		pump(cl, () -> data.toString().equals(greeting + answer) || events.contains("error"));
		assertEquals(greeting + answer, data.toString());
		cl.close(false);
		// The test expects `close(false)` to have ended the connection and raised `onClose` by the
		// time it returns.
		assertFalse(cl.getActive());
		assertTrue(events.contains("close"), events.toString());
	}

	/** JSSE server on one protocol and suite: greets, answers a line with its length and 20000 bytes, then waits for close_notify. */
	Future<String> serve(String proto, String suite, boolean needClientAuth) throws IOException
	{
		// Port 0 picks a free port, and a backlog of 1 is enough for the single client.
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
				// `readLine` blocks until the client's newline arrives.
				String line = new BufferedReader(new InputStreamReader(c.getInputStream(), ISO_8859_1)).readLine();
				c.getOutputStream().write(("got " + line.length() + BIG).getBytes(ISO_8859_1));
				// The result names the negotiated suite, adds the client's principal when client
				// auth is on, and ends with " closed" only if the next read sees the end of input
				// after the client's close_notify.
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
		// 28 is 4 + 8 + 16, the sum of the three version codes the table expects from
		// `getVersion`; each row's protocol must then be negotiated.
		TestSSLClient cl = client(28, ss.getLocalPort());
		cl.setUseExtendedMasterSecret(ems);
		TElMemoryCertStorage trusted = new TElMemoryCertStorage(null);
		// The trusted storage holds the server's own certificate, so validation can come out as
		// `cvOk`.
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
		// The suite code is rebuilt from the table's two bytes at the negotiated index; for
		// example, 0xC0 and 0x2F give 0xC02F.
		assertEquals(code, SBSSLClient.TLS1SuitesFirsts[i] << 8 | SBSSLClient.TLS1SuitesSeconds[i]);
		assertEquals(kex, ci.getKeyExchangeAlgorithm());
		assertEquals(enc, ci.getEncryptionAlgorithm());
		assertEquals(symBits, ci.getSymmetricKeyBits());
		assertEquals(2048, ci.getPublicKeyBits());
		// The expected bits are 256 for ECDHE over a 256-bit curve and 2048 for DHE and RSA key
		// exchange.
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
		// "tamper" uses a CBC suite, so the flipped byte surfaces as a MAC failure.
		Future<String> server = serve("TLSv1.2", what.equals("tamper") ? "TLS_RSA_WITH_AES_128_CBC_SHA256" : "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256", needClientAuth);
		TestSSLClient cl = client(16, ss.getLocalPort());
		// For "suite", the first 229 table entries are set so that only the AES-256 ones are
		// enabled. The server offers only an AES-128 GCM suite, so no suite is shared.
		for (int i = 0; i < 229 && what.equals("suite"); i++)
			cl.setCipherSuite((short) SBSSLClient.TLS1Suites[i], SBSSLClient.TLS1SuitesEncryptions[i] == TSBEncryptAlgorithm.eaAES256);
		refuse = what.equals("refuse");
		tamper = what.equals("tamper");
		// An empty iterator means `onCertNeeded` returns null, so "nocert" sends no certificate.
		certs = Collections.emptyIterator();
		cl.start();
		pump(cl, () -> events.contains("close"));
		assertTrue(events.contains("error") && events.contains("close"), events.toString());
		assertFalse(cl.getActive());
		// The server task throws in each of the four cases, so `get` wraps its exception.
		assertThrows(ExecutionException.class, () -> server.get(5, TimeUnit.SECONDS));
	}

	/** sendData from another thread waits while dataAvailable processes a record. */
	@Test
	void sendWaitsForRecordProcessing() throws Exception
	{
		Future<String> server = serve("TLSv1.2", "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256", false);
		TestSSLClient cl = client(16, ss.getLocalPort());
		sendFromThread = true;
		cl.start();
		// The server reads "line", four characters, and so answers "got 4".
		pump(cl, () -> data.toString().equals("hellogot 4" + BIG) || events.contains("error"));
		// The list must hold only that one entry: neither an error nor a close happened.
		assertEquals(List.of("send waited"), events);
		cl.close(false);
		assertTrue(server.get(5, TimeUnit.SECONDS).endsWith("closed"));
	}

	@Test
	void pskThroughOnKeyNeeded() throws Exception
	{
		int port;
		// Binds an ephemeral port and frees it again, so `s_server` can be told a port that is
		// free.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
		{
			port = s.getLocalPort();
		}
		try
		{
			// `-rev` makes `s_server` answer each line reversed, and `-naccept 1` makes it exit
			// after one connection, which `waitFor` relies on below.
			proc = new ProcessBuilder("openssl", "s_server", "-accept", "127.0.0.1:" + port, "-naccept", "1", "-nocert", "-tls1_2", "-rev",
				"-psk", "0102030405060708", "-psk_hint", "hint", "-psk_identity", "client1", "-cipher", "PSK-AES128-CBC-SHA256").redirectErrorStream(true).start();
		}
		catch (IOException e)
		{
			// Aborting marks the test as skipped instead of failed.
			Assumptions.abort("no openssl binary");
		}
		BufferedReader out = new BufferedReader(new InputStreamReader(proc.getInputStream(), ISO_8859_1));
		// Reads the server's output until it prints a line starting with ACCEPT, after which it is
		// listening.
		for (String l = out.readLine(); l != null && !l.startsWith("ACCEPT"); l = out.readLine())
		{
		}
		TestSSLClient cl = client(16, port);
		// `s_server` sends no greeting, so the expected greeting is empty and "ping" comes back as
		// "gnip".
		exchange(cl, "", "ping", "gnip\n");
		// The hint passed to `onKey` is "hint", so the first event is "hint hint".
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
		// A SEC1 `ECPrivateKey` for a 256-bit order, carrying the private scalar and the curve's
		// OID.
		byte[] sec1 = new org.bouncycastle.asn1.sec.ECPrivateKey(256, ((java.security.interfaces.ECPrivateKey) kp.getPrivate()).getS(),
			org.bouncycastle.asn1.sec.SECObjectIdentifiers.secp256r1).getEncoded();
		StringWriter pem = new StringWriter();
		try (org.bouncycastle.util.io.pem.PemWriter w = new org.bouncycastle.util.io.pem.PemWriter(pem))
		{
			// The EC PARAMETERS block holds only the curve's OID and comes before the key block.
			w.writeObject(new org.bouncycastle.util.io.pem.PemObject("EC PARAMETERS", org.bouncycastle.asn1.sec.SECObjectIdentifiers.secp256r1.getEncoded()));
			w.writeObject(new org.bouncycastle.util.io.pem.PemObject("EC PRIVATE KEY", sec1));
		}
		// The certificate carries the EC public key and is signed with the TestPKI key.
		org.bouncycastle.cert.X509CertificateHolder holder = ObnoRix.Base.TestPKI.cert("CN=ec", kp, "CN=ec", ObnoRix.Base.TestPKI.key());
		for (byte[] key : new byte[][] {pem.toString().getBytes(ISO_8859_1), sec1})
		{
			// A fresh certificate in each pass, so each key format is loaded on its own.
			TElX509Certificate c = ObnoRix.Base.TestPKI.el(holder);
			c.loadKeyFromBuffer(key);
			assertTrue(c.getPrivateKeyExists());
		}
	}

	/** A ServerHello naming a suite the client did not offer (TLS_RSA_WITH_AES_128_CBC_SHA, disabled), over TLS 1.2 and SSL 3.0. */
	@ParameterizedTest
	@CsvSource({"16, 3", "2, 0"})
	void suiteNotOfferedRefused(int versions, int minor) throws Exception
	{
		// An empty rest means the server sends the ServerHello and nothing more.
		handServer(versions, minor, 0x002F, (c, s) -> new byte[0]);
	}

	/** Ephemeral DH with a 512-bit prime, signed by the server's certificate or under a PSK. */
	@ParameterizedTest
	@ValueSource(ints = {0x009E, 0x00AA}) // TLS_DHE_RSA_WITH_AES_128_GCM_SHA256, TLS_DHE_PSK_WITH_AES_128_GCM_SHA256
	void shortDHPrimeRefused(int suite) throws Exception
	{
		BigInteger p = new BigInteger("c841f6698a983223137cf08844285bba1a09e12bcdbef396797c082d8203b0f2b6b72a7adcc09a61505087a92f5b465a8b75ea67ff1a4b56c547c8de5befac47", 16);
		ByteArrayOutputStream params = new ByteArrayOutputStream();
		// A length of 64 bytes, which is 512 bits, then the prime itself.
		params.write(new byte[] {0, 64});
		params.write(BigIntegers.asUnsignedByteArray(64, p));
		// Then the generator (length 1, value 2) and the length, 64, of the server's public value.
		params.write(new byte[] {0, 1, 2, 0, 64});
		// The public value is 2 raised to a random 256-bit exponent, mod p.
		params.write(BigIntegers.asUnsignedByteArray(64, BigInteger.TWO.modPow(new BigInteger(256, new SecureRandom()), p)));
		handServer(16, 3, suite, (clientRandom, serverRandom) ->
		{
			ByteArrayOutputStream m = new ByteArrayOutputStream();
			if (suite == 0x00AA)
				message(m, 12, new byte[] {0, 0}, params.toByteArray()); // an empty identity hint
			else
			{
				byte[] der = cert.getEncoded();
				// A Certificate message holds a 3-byte list length (der + 3), then a 3-byte
				// certificate length. The leading zero bytes assume the DER is under 65536 bytes.
				message(m, 11, new byte[] {0, (byte) ((der.length + 3) >> 8), (byte) (der.length + 3), 0, (byte) (der.length >> 8), (byte) der.length}, der);
				Signature sig = Signature.getInstance("SHA256withRSA");
				sig.initSign(serverKey);
				sig.update(clientRandom);
				sig.update(serverRandom);
				// As in TLS 1.2, the signature covers the client random, the server random and the
				// parameters, in that order.
				sig.update(params.toByteArray());
				byte[] sv = sig.sign();
				// The bytes 4 and 1 name SHA-256 with RSA, followed by the 2-byte length of the
				// signature.
				message(m, 12, params.toByteArray(), new byte[] {4, 1, (byte) (sv.length >> 8), (byte) sv.length}, sv);
			}
			// Type 14 is ServerHelloDone, with an empty body.
			message(m, 14);
			return m.toByteArray();
		});
	}

	interface Messages
	{
		byte[] after(byte[] clientRandom, byte[] serverRandom) throws Exception;
	}

	/** A handshake message: type, 3-byte length, the parts. */
	static void message(ByteArrayOutputStream m, int type, byte[]... parts) throws IOException
	{
		int n = Arrays.stream(parts).mapToInt(b -> b.length).sum();
		// The first of the three length bytes is always 0, so a message body must stay under 65536
		// bytes.
		m.write(new byte[] {(byte) type, 0, (byte) (n >> 8), (byte) n});
		for (byte[] b : parts)
			m.write(b);
	}

	/** A server by hand: answers the ClientHello with a ServerHello for the suite and the messages built from both randoms; the client must fail and close. */
	void handServer(int versions, int minor, int suite, Messages rest) throws Exception
	{
		try (ServerSocket plain = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
		{
			TestSSLClient cl = client(versions, plain.getLocalPort());
			// Disables 0x00 0x2F (TLS_RSA_WITH_AES_128_CBC_SHA), the suite
			// `suiteNotOfferedRefused` makes the server pick.
			for (int i = 0; i < 229; i++)
				if (SBSSLClient.TLS1SuitesFirsts[i] == 0 && SBSSLClient.TLS1SuitesSeconds[i] == 0x2F)
					cl.setCipherSuite((short) SBSSLClient.TLS1Suites[i], false);
			cl.start();
			try (Socket peer = plain.accept())
			{
				InputStream in = peer.getInputStream();
				byte[] h = in.readNBytes(5);
				// Reads the ClientHello record's body. Skipping the 4-byte handshake header and
				// the 2-byte version, the random is bytes 6 to 37; this assumes the ClientHello
				// fits in one record.
				byte[] clientRandom = Arrays.copyOfRange(in.readNBytes((h[3] & 0xff) << 8 | (h[4] & 0xff)), 6, 38);
				byte[] serverRandom = new byte[32];
				new SecureRandom().nextBytes(serverRandom);
				ByteArrayOutputStream m = new ByteArrayOutputStream();
				// The server version is 3.minor, followed by the random, a zero session ID length,
				// the 2-byte suite and compression method 0.
				message(m, 2, new byte[] {3, (byte) minor}, serverRandom, new byte[] {0, (byte) (suite >> 8), (byte) suite, 0}); // no session ID, no compression
				m.write(rest.after(clientRandom, serverRandom));
				// Record header: 22 for handshake, version 3.minor, then the 2-byte length of all
				// the messages.
				peer.getOutputStream().write(new byte[] {22, 3, (byte) minor, (byte) (m.size() >> 8), (byte) m.size()});
				m.writeTo(peer.getOutputStream());
				pump(cl, () -> events.contains("close"));
			}
			assertTrue(events.contains("error") && events.contains("close"), events.toString());
		}
	}

	@Test
	void openKeepsItsLicenceTest()
	{
		// A `TElSSLClient` built directly rather than through `TestSSLClient` must throw
		// `EElLicenseError` from `open`.
		assertThrows(EElLicenseError.class, () -> new TElSSLClient().open());
	}

	@ParameterizedTest
	@ValueSource(booleans = {false, true})
	void helloOffersDeflateOnlyWhenEnabled(boolean deflate) throws Exception
	{
		try (ServerSocket plain = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
		{
			TestSSLClient cl = client(0x10, plain.getLocalPort());
			// Compression method 1 is DEFLATE; the flag turns it on or off.
			cl.setCompressionAlgorithm((short) 1, deflate);
			cl.start();
			try (Socket peer = plain.accept())
			{
				InputStream in = peer.getInputStream();
				byte[] h = in.readNBytes(5);
				byte[] b = in.readNBytes((h[3] & 0xff) << 8 | (h[4] & 0xff));
				// handshake header, version and random, then the session ID, the suites and the compression methods
				int o = 39 + b[38];
				// Skips the 2-byte cipher suite length and the suites, landing on the compression
				// methods' length byte.
				o += 2 + ((b[o] & 0xff) << 8 | (b[o + 1] & 0xff));
				// With DEFLATE enabled, the list must be exactly 1 then 0 (DEFLATE, then null);
				// otherwise it is only 0.
				assertArrayEquals(deflate ? new byte[] {1, 0} : new byte[] {0}, Arrays.copyOfRange(b, o + 1, o + 1 + b[o]));
			}
		}
	}
}
