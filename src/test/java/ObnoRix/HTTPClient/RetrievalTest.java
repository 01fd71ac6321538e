package ObnoRix.HTTPClient;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;


import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.freepascal.rtl.TObject;

import ObnoRix.Base.SBCRLStorage;
import ObnoRix.Base.SBCertRetriever;
import ObnoRix.Base.SBOCSPClient;
import ObnoRix.Base.TElCertificateRevocationList;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElOCSPCertificateStatus;
import ObnoRix.Base.TElOCSPClient;
import ObnoRix.Base.TElOCSPClientRequest;
import ObnoRix.Base.TElOCSPServerErrorParam;
import ObnoRix.Base.TElOCSPServerResultWithReply;
import ObnoRix.Base.TElTSPReply;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TElX509CertificateValidator;
import ObnoRix.Base.TSBGeneralName;
import ObnoRix.Base.TSBTSPErrorEvent;
import ObnoRix.Base.TestPKI;
import ObnoRix.HTTPCommon.TElHTTPParams;

/**
 * H9 to H13: timestamps, OCSP, CRLs and certificates over HTTP. The retrievers' own get/post is
 * guarded by the licence check, so past their checks the exchange goes through HTTPTestClient.
 */
class RetrievalTest
{
	static KeyPair caKey, leafKey, tsaKey;
	static X509CertificateHolder ca, leaf, tsa;
	static X509CRLHolder crl;
	HttpServer server;
	String base;
	CertificateStatus ocspStatus;
	String replyType;

	@BeforeAll
	static void pki() throws Exception
	{
		caKey = TestPKI.key();
		leafKey = TestPKI.key();
		tsaKey = TestPKI.key();
		ca = TestPKI.cert("CN=CA", caKey, "CN=CA", caKey);
		leaf = TestPKI.cert("CN=Leaf", leafKey, "CN=CA", caKey);
		tsa = TestPKI.cert("CN=TSA", tsaKey, "CN=TSA", tsaKey,
			new Extension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping).getEncoded()));
		X509v2CRLBuilder b = new X509v2CRLBuilder(new X500Name("CN=CA"), new Date());
		b.addCRLEntry(BigInteger.TEN, new Date(), 1);
		crl = b.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKey.getPrivate()));
	}

	@BeforeEach
	void start() throws Exception
	{
		StringWriter pem = new StringWriter();
		try (JcaPEMWriter w = new JcaPEMWriter(pem))
		{
			w.writeObject(crl);
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", x ->
		{
			byte[] in = x.getRequestBody().readAllBytes();
			byte[] out;
			try
			{
				switch (x.getRequestURI().getPath())
				{
					case "/tsa": out = TestPKI.timestamp(in, tsaKey, tsa); break;
					case "/ocsp": out = TestPKI.ocsp(in, ocspStatus, caKey, null); break;
					case "/crl.pem": out = pem.toString().getBytes(StandardCharsets.US_ASCII); break;
					default: out = crl.getEncoded(); break;
				}
			}
			catch (Exception e)
			{
				throw new java.io.IOException(e);
			}
			x.getResponseHeaders().add("Content-Type", replyType);
			x.sendResponseHeaders(200, out.length);
			x.getResponseBody().write(out);
			x.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterEach
	void stop()
	{
		server.stop(0);
	}

	/** The body of a 200 answer to a request made as the retrievers make theirs. */
	byte[] exchange(int Method, String Path, String ContentType, byte[] Body)
	{
		HTTPTestClient c = new HTTPTestClient();
		TElMemoryStream out = c.collect();
		((TElHTTPParams) c.getRequestParameters()).setContentType(ContentType);
		assertEquals(200, c.request(Method, base + Path, Body));
		return TestPKI.bytes(out);
	}

	final List<Integer> tspErrors = new ArrayList<Integer>();

	void tspError(TObject Sender, int Code)
	{
		tspErrors.add(Code);
	}

	@Test
	void timestampOfAHash() throws Exception
	{
		TElHTTPTSPClient t = new TElHTTPTSPClient();
		t.setHashAlgorithm(28932);
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(new byte[] {7});
		TElTSPReply reply = new TElTSPReply();
		t.setOnTSPError(new TSBTSPErrorEvent(this, "tspError", new Class[] {TObject.class, int.class}));
		assertEquals(83971, t.timestamp(hash, reply));
		assertArrayEquals(new int[] {2, 25}, new int[] {reply.ServerResult, reply.FailureInfo});
		assertEquals(List.of(83971), tspErrors);
		byte[][] req = new byte[1][], cms = new byte[1][];
		int[] result = new int[1], failure = new int[1];
		t.createRequest(hash, req);
		replyType = "application/timestamp-reply";
		assertEquals(0, t.processReply(exchange(2, "/tsa", "application/timestamp-query", req[0]), result, failure, cms));
		assertEquals(0, result[0]);
		assertTrue(cms[0].length > 0);
		assertEquals(0, t.matchTSPRequirements(hash));
	}

	@Test
	void ocspStatusOfACertificate() throws Exception
	{
		TElOCSPClient c = new TElHTTPOCSPClientFactory().getClientInstance(null);
		assertEquals(79877, c.performRequest(new TElOCSPServerResultWithReply()));
		c.setCertificate(TestPKI.el(leaf));
		c.setIssuerCertificate(TestPKI.el(ca));
		replyType = "application/ocsp-response";
		CertificateStatus[] given = {CertificateStatus.GOOD, new RevokedStatus(new Date(), 1), new UnknownStatus()};
		for (int i = 0; i < given.length; i++)
		{
			TElOCSPClientRequest req = new TElOCSPClientRequest();
			TElOCSPServerErrorParam status = new TElOCSPServerErrorParam();
			ocspStatus = given[i];
			assertEquals(0, c.createRequest(req));
			assertEquals(0, c.processReply(exchange(2, "/ocsp", "application/ocsp-request", req.Value), status));
			assertEquals(TElOCSPCertificateStatus.values()[i], c.getCertStatus());
			assertEquals(i == 1, c.getRevocationTime() != null);
		}
	}

	@Test
	void crlFromAURIInDerAndPem() throws Exception
	{
		TElHTTPCRLRetriever r = (TElHTTPCRLRetriever) new TElHTTPCRLRetrieverFactory().getRetrieverInstance(null);
		assertNull(r.getCRL(null, null, TSBGeneralName.gnDNSName, base + "/crl.der"));
		replyType = "application/pkix-crl";
		// loaded as getCRL loads a body: DER first, then PEM
		byte[] der = exchange(1, "/crl.der", null, null), pem = exchange(1, "/crl.pem", null, null);
		TElCertificateRevocationList l = new TElCertificateRevocationList();
		assertEquals(0, l.loadFromBuffer(der));
		assertEquals(1, l.getCount());
		l = new TElCertificateRevocationList();
		assertNotEquals(0, l.loadFromBuffer(pem));
		assertEquals(0, l.loadFromBufferPEM(pem, ""));
		assertEquals(1, l.getCount());
	}

	/** A certificate from a URL, by the factory's retriever, which checks the https server with its validator; its client runs behind the check. */
	@Test
	void certificateFromAURLOverHTTPSWithTheFactorysValidator() throws Exception
	{
		KeyPair k = TestPKI.key();
		X509CertificateHolder tlsCert = TestPKI.cert("CN=server", k, "CN=CA", caKey, new Extension(Extension.subjectAlternativeName, false,
			new GeneralNames(new GeneralName(GeneralName.iPAddress, "127.0.0.1")).getEncoded()));
		HttpsServer tls = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		tls.setHttpsConfigurator(new HttpsConfigurator(TestPKI.serverContext("TLSv1.2", k, tlsCert, ca)));
		tls.createContext("/", x ->
		{
			x.sendResponseHeaders(200, leaf.getEncoded().length);
			x.getResponseBody().write(leaf.getEncoded());
			x.close();
		});
		tls.start();
		File f = TestPKI.trustStore(ca);
		String url = "https://127.0.0.1:" + tls.getAddress().getPort() + "/leaf.cer";
		assertNull(new TElHTTPCertificateRetriever().retrieveCertificate(null, TSBGeneralName.gnUniformResourceIdentifier, url), "no client");
		System.setProperty("javax.net.ssl.trustStore", f.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", "pw");
		try
		{
			for (TObject validator : new TObject[] {null, new TElX509CertificateValidator()})
			{
				TElHTTPIntCertificateRetriever r = (TElHTTPIntCertificateRetriever) new TElHTTPCertificateRetrieverFactory().getClientInstance(validator);
				HTTPTestClient c = new HTTPTestClient();
				c.setOnCertificateValidate(r.getHTTPClient().getOnCertificateValidate());
				r.getHTTPClient().Free();
				r.FHTTPClient = c;
				// retrieveCertificate's steps around its get
				TElMemoryStream s = c.collect();
				if (validator == null)
				{
					assertThrows(EElHTTPSConnectionShutdownError.class, () -> c.request(1, url));
					continue;
				}
				assertEquals(200, c.request(1, url));
				s.setPosition(0);
				TElX509Certificate got = new TElX509Certificate(null);
				got.loadFromStreamAuto(s, "", 0);
				assertArrayEquals(leaf.getEncoded(), got.getCertificateBinary());
			}
		}
		finally
		{
			System.clearProperty("javax.net.ssl.trustStore");
			System.clearProperty("javax.net.ssl.trustStorePassword");
			f.delete();
			tls.stop(0);
		}
	}

	@Test
	void registeredFactoriesServeHTTPLocations()
	{
		TSBGeneralName uri = TSBGeneralName.gnUniformResourceIdentifier;
		assertNull(SBCRLStorage.crlManagerAddRef().findCRLRetriever(uri, "http://h/c.crl", null));
		SBHTTPCRL.registerHTTPCRLRetrieverFactory();
		SBHTTPCRL.registerHTTPCRLRetrieverFactory();
		SBHTTPCertRetriever.registerHTTPCertificateRetrieverFactory();
		SBHTTPOCSPClient.registerHTTPOCSPClientFactory();
		assertTrue(SBCRLStorage.crlManagerAddRef().findCRLRetriever(uri, "https://h/c.crl", null) instanceof TElHTTPCRLRetriever);
		assertNull(SBCRLStorage.crlManagerAddRef().findCRLRetriever(uri, "ldap://h/c.crl", null));
		assertTrue(SBCertRetriever.certificateRetrieverManagerAddRef().findCertificateRetriever(uri, "http://h/ca.cer", null)
			instanceof TElHTTPIntCertificateRetriever);
		TElOCSPClient c = SBOCSPClient.ocspClientManagerAddRef().findOCSPClientFor("http://h/ocsp", null);
		assertTrue(c instanceof TElHTTPOCSPIntClient);
		assertEquals("http://h/ocsp", c.getURL());
		assertNull(SBOCSPClient.ocspClientManagerAddRef().findOCSPClientFor("ftp://h/ocsp", null));
	}
}
