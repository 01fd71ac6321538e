/*
 * Tests KeyInfo parsing and saving for each kind of child, using RSA, DSA and P-256 EC keys and a
 * CA and leaf certificate that are made once for the class. loadAndSaveBack parses a KeyInfo with
 * a KeyName and nine items. It runs checkLoaded on the parsed form and again after saveAndLoad, so
 * both reading and writing must keep every item in order. The setKeyData tests build KeyInfo from
 * an X509Data or PGPData item and check which KeyValue is derived from it. The last test checks
 * that an incomplete or unknown KeyValue is refused, and that a KeyValue with no known child is
 * dropped.
 */
package ObnoRix.XMLSecurity;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;
import java.util.Date;
import java.util.Iterator;

import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.bcpg.PublicKeyAlgorithmTags;
import org.bouncycastle.bcpg.PublicKeyPacket;
import org.bouncycastle.openpgp.PGPKeyRingGenerator;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentSignerBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPDigestCalculatorProviderBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPKeyPair;
import org.bouncycastle.util.BigIntegers;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ObnoRix.Base.SBX509;
import ObnoRix.Base.TElMemoryCertStorage;
import ObnoRix.Base.TestPKI;
import ObnoRix.PGP.TElPGPSecretKey;
import ObnoRix.PGP.TElPGPSecretSubkey;
import ObnoRix.XML.EElXMLError;
import ObnoRix.XML.TElXMLDOMDocument;

/** X2: KeyInfo loaded and saved back; setKeyData from a certificate and from OpenPGP keys; extractAllCertificates. */
class XMLKeyInfoTest
{
	static final String DS = "http://www.w3.org/2000/09/xmldsig#";
	/**
	 * Shared by all tests and filled once by the BeforeAll method.
	 */
	static KeyPair rsa, dsa, ec;
	static byte[] caDer, leafDer;

	@BeforeAll
	static void keys() throws Exception
	{
		rsa = TestPKI.key();
		// The DSA pair is 2048 bits, and the EC pair uses secp256r1, the curve whose OID the EC
		// fragments name.
		KeyPairGenerator g = KeyPairGenerator.getInstance("DSA");
		g.initialize(2048);
		dsa = g.generateKeyPair();
		g = KeyPairGenerator.getInstance("EC");
		g.initialize(new ECGenParameterSpec("secp256r1"));
		ec = g.generateKeyPair();
		caDer = TestPKI.cert("CN=CA", rsa, "CN=CA", rsa).getEncoded();
		// The leaf carries the EC public key with CA as issuer, which the storage test below
		// relies on when it expects an EC KeyValue.
		leafDer = TestPKI.cert("CN=Leaf", ec, "CN=CA", rsa).getEncoded();
	}

	static String b64(BigInteger V)
	{
		// asUnsignedByteArray drops the sign byte that BigInteger.toByteArray adds when the top
		// bit is set. For example, a 2048-bit modulus encodes as 256 bytes, not 257.
		return Base64.getEncoder().encodeToString(BigIntegers.asUnsignedByteArray(V));
	}

	static TElXMLKeyInfo load(String Xml)
	{
		TElXMLDOMDocument doc = SBXMLTransform.loadDocumentFromData(Xml.getBytes(StandardCharsets.UTF_8));
		TElXMLKeyInfo k = new TElXMLKeyInfo();
		k.loadFromXML(doc.getDocumentElement());
		return k;
	}

	static TElXMLKeyInfo saveAndLoad(TElXMLKeyInfo K)
	{
		TElXMLDOMDocument doc = new TElXMLDOMDocument();
		// The saved element must become the document root, so that getDocumentElement finds it
		// when it is loaded again.
		doc.appendChild(K.saveToXML(doc));
		TElXMLKeyInfo r = new TElXMLKeyInfo();
		r.loadFromXML(doc.getDocumentElement());
		return r;
	}

	static BigInteger modulus(TElXMLKeyInfoItem Item)
	{
		// Throws ClassCastException if the item is not RSA key data, which itself fails the test.
		return ((TElXMLKeyInfoRSAData)Item).FRSAKeyMaterial.getPublicParams().getModulus();
	}

	static void checkLoaded(TElXMLKeyInfo K)
	{
		RSAPublicKey r = (RSAPublicKey)rsa.getPublic();
		assertEquals("key-1", K.getKeyName());
		// KeyName is not counted as an item: the nine are RSA, DSA, the two EC forms, X509Data,
		// PGPData, RetrievalMethod, AgreementMethod and the foreign element.
		assertEquals(9, K.getCount());
		assertEquals(r.getModulus(), modulus(K.getItem(0)));
		assertEquals(((DSAPublicKey)dsa.getPublic()).getY(), ((TElXMLKeyInfoDSAData)K.getItem(1)).FDSAKeyMaterial.getPublicParams().getY());
		// Items 2 and 3 are the xmldsig11 ECKeyValue and the xmldsig-more ECDSAKeyValue. Both must
		// give the same point X and the same curve value.
		for (int i = 2; i <= 3; i++)
		{
			TElXMLKeyInfoECData e = (TElXMLKeyInfoECData)K.getItem(i);
			assertEquals(((ECPublicKey)ec.getPublic()).getW().getAffineX(), e.FECKeyMaterial.getPublicParams().getQ().getAffineXCoord().toBigInteger());
			assertEquals(25088 + 23, e.FECKeyMaterial.getCurve());
		}
		TElXMLKeyInfoX509Data x = (TElXMLKeyInfoX509Data)K.getItem(4);
		assertArrayEquals(caDer, x.getCertStorage().getCertificate(0).getCertificateBinary());
		assertArrayEquals(leafDer, x.getCertStorage().getCertificate(1).getCertificateBinary());
		// X509SubjectName is not put into the certificate storage. It is kept as an other node, so
		// it still appears after the save.
		assertEquals("X509SubjectName", x.FOtherNodes.get(0).getLocalName());
		// The PGPKeyID text "AQIDBAUGBwg=" must decode to the bytes 1 to 8.
		assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6, 7, 8}, ((TElXMLKeyInfoPGPData)K.getItem(5)).FKeyID);
		TElXMLKeyInfoRetrievalMethod m = (TElXMLKeyInfoRetrievalMethod)K.getItem(6);
		assertEquals("#cert", m.FURI);
		assertEquals(DS + "rawX509Certificate", m.FRetrievalType);
		// Transforms are kept as an element, and its first child is the single Transform.
		assertEquals("Transform", m.FTransforms.getFirstChild().getLocalName());
		TElXMLKeyInfoAgreementMethod a = (TElXMLKeyInfoAgreementMethod)K.getItem(7);
		assertEquals("http://www.w3.org/2009/xmlenc11#ECDH-ES", a.FAlgorithm);
		assertArrayEquals(new byte[]{9, 9}, a.FKANonce);
		// OriginatorKeyInfo is parsed as a nested KeyInfo, so its RSA KeyValue is read the same
		// way as the top-level one.
		assertEquals(r.getModulus(), modulus(a.FOriginatorKeyInfo.getItem(0)));
		assertEquals("other", a.FRecipientKeyInfo.getKeyName());
		TElXMLKeyInfoNode n = (TElXMLKeyInfoNode)K.getItem(8);
		// An element in an unknown namespace is kept whole as a node item, text included.
		assertEquals("urn:other", n.FNode.getNamespaceURI());
		assertEquals("bar", n.FNode.getFirstChild().getNodeValue());
	}

	@Test
	void loadAndSaveBack() throws Exception
	{
		RSAPublicKey r = (RSAPublicKey)rsa.getPublic();
		DSAPublicKey d = (DSAPublicKey)dsa.getPublic();
		ECPublicKey e = (ECPublicKey)ec.getPublic();
		String rsaValue = "<ds:KeyValue><ds:RSAKeyValue><ds:Modulus>" + b64(r.getModulus()) + "</ds:Modulus><ds:Exponent>"
			+ b64(r.getPublicExponent()) + "</ds:Exponent></ds:RSAKeyValue></ds:KeyValue>";
		// The ECKeyValue PublicKey is an uncompressed point: the byte 4, then X and Y each padded
		// to 32 bytes. Padding is needed because the unsized asUnsignedByteArray drops leading
		// zero bytes. The ECDSAKeyValue form gives X and Y as decimal attribute values.
		String xml = "<ds:KeyInfo xmlns:ds=\"" + DS + "\" xmlns:xenc=\"http://www.w3.org/2001/04/xmlenc#\"><ds:KeyName>key-1</ds:KeyName>" + rsaValue
			+ "<ds:KeyValue><ds:DSAKeyValue><ds:P>" + b64(d.getParams().getP()) + "</ds:P><ds:Q>" + b64(d.getParams().getQ()) + "</ds:Q><ds:G>"
			+ b64(d.getParams().getG()) + "</ds:G><ds:Y>" + b64(d.getY()) + "</ds:Y></ds:DSAKeyValue></ds:KeyValue>"
			+ "<ds:KeyValue><ECKeyValue xmlns=\"http://www.w3.org/2009/xmldsig11#\"><NamedCurve URI=\"urn:oid:1.2.840.10045.3.1.7\"/><PublicKey>"
			+ Base64.getEncoder().encodeToString(org.bouncycastle.util.Arrays.concatenate(new byte[]{4}, BigIntegers.asUnsignedByteArray(32, e.getW().getAffineX()),
				BigIntegers.asUnsignedByteArray(32, e.getW().getAffineY()))) + "</PublicKey></ECKeyValue></ds:KeyValue>"
			+ "<ds:KeyValue><ECDSAKeyValue xmlns=\"http://www.w3.org/2001/04/xmldsig-more#\"><DomainParameters><NamedCurve URN=\"urn:oid:1.2.840.10045.3.1.7\"/>"
			+ "</DomainParameters><PublicKey><X Value=\"" + e.getW().getAffineX() + "\"/><Y Value=\"" + e.getW().getAffineY() + "\"/></PublicKey></ECDSAKeyValue></ds:KeyValue>"
			+ "<ds:X509Data><ds:X509Certificate>" + Base64.getEncoder().encodeToString(caDer) + "</ds:X509Certificate><ds:X509Certificate>"
			+ Base64.getEncoder().encodeToString(leafDer) + "</ds:X509Certificate><ds:X509SubjectName>CN=Leaf</ds:X509SubjectName></ds:X509Data>"
			+ "<ds:PGPData><ds:PGPKeyID>AQIDBAUGBwg=</ds:PGPKeyID></ds:PGPData>"
			+ "<ds:RetrievalMethod URI=\"#cert\" Type=\"" + DS + "rawX509Certificate\"><ds:Transforms><ds:Transform Algorithm=\"http://www.w3.org/TR/1999/REC-xpath-19991116\"/></ds:Transforms></ds:RetrievalMethod>"
			+ "<xenc:AgreementMethod Algorithm=\"http://www.w3.org/2009/xmlenc11#ECDH-ES\"><xenc:KA-Nonce>CQk=</xenc:KA-Nonce><xenc:OriginatorKeyInfo>" + rsaValue
			+ "</xenc:OriginatorKeyInfo><xenc:RecipientKeyInfo><ds:KeyName>other</ds:KeyName></xenc:RecipientKeyInfo></xenc:AgreementMethod>"
			+ "<o:Foo xmlns:o=\"urn:other\">bar</o:Foo></ds:KeyInfo>";
		TElXMLKeyInfo k = load(xml);
		checkLoaded(k);
		// The second check proves that saving writes every item back in the same order.
		checkLoaded(saveAndLoad(k));

		// the X509Data certificates go to the storage once
		TElMemoryCertStorage storage = new TElMemoryCertStorage(null);
		// Extracting twice must not add duplicates, so the storage ends with exactly the two
		// X509Data certificates, in document order.
		k.extractAllCertificates(storage);
		k.extractAllCertificates(storage);
		assertEquals(2, storage.getCount());
		assertArrayEquals(leafDer, storage.getCertificate(1).getCertificateBinary());
	}

	@Test
	void keyDataFromCertificate()
	{
		// a certificate loaded from DER gives its KeyValue and the X509Data
		TElXMLKeyInfoX509Data x = new TElXMLKeyInfoX509Data(true, null, null);
		x.setCertificate(SBX509.certificateFromBuffer(caDer));
		x.setIncludeKeyValue(true);
		TElXMLKeyInfo k = new TElXMLKeyInfo();
		k.setKeyData(x);
		TElXMLKeyInfo saved = saveAndLoad(k);
		// The saved form holds the KeyValue generated from the certificate first, then the
		// X509Data.
		assertEquals(2, saved.getCount());
		assertEquals(((RSAPublicKey)rsa.getPublic()).getModulus(), modulus(saved.getItem(0)));
		assertArrayEquals(caDer, ((TElXMLKeyInfoX509Data)saved.getItem(1)).getCertStorage().getCertificate(0).getCertificateBinary());

		// without a certificate, the KeyValue is that of the first chain's end-entity in the storage
		TElMemoryCertStorage storage = new TElMemoryCertStorage(null);
		// The storage holds CA and leaf but no single certificate is set, so the KeyValue comes
		// from the leaf and is EC, not RSA.
		storage.add(SBX509.certificateFromBuffer(caDer), false);
		storage.add(SBX509.certificateFromBuffer(leafDer), false);
		x = new TElXMLKeyInfoX509Data(true, null, null);
		x.setCertStorage(storage);
		x.setIncludeKeyValue(true);
		k.setKeyData(x);
		// k is reused, and the count of 1 shows setKeyData replaced the earlier data. Before
		// saving, the items hold only the generated KeyValue.
		assertEquals(1, k.getCount());
		assertSame(x.FGeneratedKeyValue, k.getItem(0));
		assertEquals(((ECPublicKey)ec.getPublic()).getW().getAffineY(),
			((TElXMLKeyInfoECData)k.getItem(0)).FECKeyMaterial.getPublicParams().getQ().getAffineYCoord().toBigInteger());
		// After the save, the X509Data follows the KeyValue and carries both stored certificates.
		assertEquals(2, ((TElXMLKeyInfoX509Data)saveAndLoad(k).getItem(1)).getCertStorage().getCount());
	}

	@Test
	void keyDataFromOpenPGPKeys() throws Exception
	{
		// Makes a key ring with the RSA pair as master and, below, the DSA pair as subkey, so each
		// setKeyData call derives a different KeyValue type.
		PGPKeyRingGenerator g = new PGPKeyRingGenerator(PGPSignature.POSITIVE_CERTIFICATION, new JcaPGPKeyPair(PublicKeyPacket.VERSION_4, PublicKeyAlgorithmTags.RSA_GENERAL, rsa, new Date()),
			"test", new JcaPGPDigestCalculatorProviderBuilder().build().get(HashAlgorithmTags.SHA1), null, null,
			new JcaPGPContentSignerBuilder(PublicKeyAlgorithmTags.RSA_GENERAL, HashAlgorithmTags.SHA256), null);
		g.addSubKey(new JcaPGPKeyPair(PublicKeyPacket.VERSION_4, PublicKeyAlgorithmTags.DSA, dsa, new Date()));
		Iterator<PGPSecretKey> keys = g.generateSecretKeyRing().getSecretKeys();
		// The ring lists the master key first and the subkey second.
		PGPSecretKey master = keys.next(), sub = keys.next();

		TElXMLKeyInfoPGPData p = new TElXMLKeyInfoPGPData(true, null, null);
		p.setSecretKey(new TElPGPSecretKey(master));
		p.setIncludeKeyValue(true);
		TElXMLKeyInfo k = new TElXMLKeyInfo();
		k.setKeyData(p);
		TElXMLKeyInfo saved = saveAndLoad(k);
		assertEquals(((RSAPublicKey)rsa.getPublic()).getModulus(), modulus(saved.getItem(0)));
		TElXMLKeyInfoPGPData sp = (TElXMLKeyInfoPGPData)saved.getItem(1);
		// FKeyID holds the key ID big-endian. longValue keeps the low 64 bits, so it matches even
		// when the ID's top bit is set.
		assertEquals(master.getKeyID(), new BigInteger(sp.FKeyID).longValue());
		assertArrayEquals(master.getPublicKey().getPublicKeyPacket().getEncoded(), sp.FKeyPacket);

		p = new TElXMLKeyInfoPGPData(true, null, null);
		p.setSecretKey(new TElPGPSecretSubkey(sub));
		p.setIncludeKeyValue(true);
		k.setKeyData(p);
		// A subkey gives a KeyValue from its own DSA key, not from the RSA master.
		assertEquals(((DSAPublicKey)dsa.getPublic()).getY(), ((TElXMLKeyInfoDSAData)k.getItem(0)).FDSAKeyMaterial.getPublicParams().getY());
	}

	@Test
	void incompleteOrUnknownKeyValuesAreRefused()
	{
		String head = "<ds:KeyInfo xmlns:ds=\"" + DS + "\"><ds:KeyValue>", tail = "</ds:KeyValue></ds:KeyInfo>";
		// An RSAKeyValue without an Exponent is refused.
		assertThrows(EElXMLError.class, () -> load(head + "<ds:RSAKeyValue><ds:Modulus>AQAB</ds:Modulus></ds:RSAKeyValue>" + tail));
		// An EC curve OID that is not recognised is refused rather than skipped.
		assertThrows(EElXMLError.class, () -> load(head + "<ECKeyValue xmlns=\"http://www.w3.org/2009/xmldsig11#\"><NamedCurve URI=\"urn:oid:1.2.3.4\"/>"
			+ "<PublicKey>BA==</PublicKey></ECKeyValue>" + tail));
		// a KeyValue with no known child is dropped
		assertEquals(0, load(head + "<ds:Other/>" + tail).getCount());
	}
}
