package ObnoRix.Base;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.jcajce.JcaBasicOCSPRespBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

/** Keys, certificates and responders (RFC 3161, OCSP) made with bcpkix for the tests, and memory streams to and from bytes. */
public class TestPKI
{
	public static KeyPair key() throws Exception
	{
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(1024);
		return g.generateKeyPair();
	}

	/** All bytes of S, read from its start. */
	public static byte[] bytes(TElStream S)
	{
		byte[] b = new byte[(int) S.getLength()];
		S.setPosition(0);
		S.read(b, 0, b.length);
		return b;
	}

	/** A memory stream holding B, positioned at its start. */
	public static TElMemoryStream stream(byte[] B)
	{
		TElMemoryStream s = new TElMemoryStream();
		s.write(B, 0, B.length);
		s.setPosition(0);
		return s;
	}

	/** A server context for Protocol (TLS or DTLS) whose key managers hold Key and its certificate Chain. */
	public static SSLContext serverContext(String Protocol, KeyPair Key, X509CertificateHolder... Chain) throws Exception
	{
		Certificate[] c = new Certificate[Chain.length];
		for (int i = 0; i < c.length; i++)
			c[i] = new JcaX509CertificateConverter().getCertificate(Chain[i]);
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null);
		ks.setKeyEntry("k", Key.getPrivate(), new char[0], c);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(ks, new char[0]);
		SSLContext ctx = SSLContext.getInstance(Protocol);
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	/** A server context for Protocol with a fresh RSA key and its self-signed CN=localhost certificate. */
	public static SSLContext serverContext(String Protocol) throws Exception
	{
		KeyPair k = key();
		return serverContext(Protocol, k, cert("CN=localhost", k, "CN=localhost", k));
	}

	/** A PKCS#12 trust store file (password "pw") holding the CA certificate, for javax.net.ssl.trustStore. */
	public static File trustStore(X509CertificateHolder CA) throws Exception
	{
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null);
		ks.setCertificateEntry("ca", new JcaX509CertificateConverter().getCertificate(CA));
		File f = File.createTempFile("trust", ".p12");
		try (FileOutputStream o = new FileOutputStream(f))
		{
			ks.store(o, "pw".toCharArray());
		}
		return f;
	}

	/** A certificate valid for the next hour. */
	public static X509CertificateHolder cert(String Subject, KeyPair Key, String Issuer, KeyPair IssuerKey, Extension... Ext) throws Exception
	{
		JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name(Issuer), BigInteger.valueOf(System.nanoTime()),
			new Date(System.currentTimeMillis() - 60000), new Date(System.currentTimeMillis() + 3600000), new X500Name(Subject), Key.getPublic());
		for (Extension e : Ext)
			b.addExtension(e);
		return b.build(new JcaContentSignerBuilder("SHA256withRSA").build(IssuerKey.getPrivate()));
	}

	public static TElX509Certificate el(X509CertificateHolder H) throws Exception
	{
		TElX509Certificate c = new TElX509Certificate();
		c.loadFromBuffer(H.getEncoded());
		return c;
	}

	/** A granted TimeStampResp for an encoded request, signed by the TSA key and carrying its certificate. */
	public static byte[] timestamp(byte[] Request, KeyPair TSAKey, X509CertificateHolder TSACert) throws Exception
	{
		TimeStampTokenGenerator g = new TimeStampTokenGenerator(new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA",
			TSAKey.getPrivate(), new JcaX509CertificateConverter().getCertificate(TSACert)),
			new JcaDigestCalculatorProviderBuilder().build().get(new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1)), new ASN1ObjectIdentifier("1.2.3.4"));
		g.addCertificates(new JcaCertStore(List.of(new JcaX509CertificateConverter().getCertificate(TSACert))));
		return new TimeStampResponseGenerator(g, TSPAlgorithms.ALLOWED).generate(new TimeStampRequest(Request), BigInteger.ONE, new Date()).getEncoded();
	}

	/** A successful OCSPResponse to an encoded request giving Status, echoing its nonce unless Nonce is given. */
	public static byte[] ocsp(byte[] Request, CertificateStatus Status, KeyPair SignerKey, byte[] Nonce, X509CertificateHolder... Certs) throws Exception
	{
		OCSPReq r = new OCSPReq(Request);
		BasicOCSPRespBuilder b = new JcaBasicOCSPRespBuilder(SignerKey.getPublic(), new JcaDigestCalculatorProviderBuilder().build().get(CertificateID.HASH_SHA1));
		b.setResponseExtensions(Nonce == null ? new Extensions(r.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce))
			: new Extensions(new Extension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce, false, Nonce)));
		b.addResponse(r.getRequestList()[0].getCertID(), Status);
		return new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL,
			b.build(new JcaContentSignerBuilder("SHA256withRSA").build(SignerKey.getPrivate()), Certs, new Date())).getEncoded();
	}
}
