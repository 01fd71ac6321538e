/*
 * Checks that each XAdES element type reads an XML fragment and writes it back unchanged, once for
 * each version from 1 to 4, and that an EncapsulatedX509Certificates list keeps its parsed
 * certificates lined up with its entries. The roundTrip helper loads a fragment into one instance
 * and saves it to a new document. It compares the canonical forms of the source and the saved
 * element, then loads the saved element into a second instance. Later assertions read fields from
 * that second instance, so they check what survived the save. A separate test checks that an
 * OtherRef built with version 4 and a true third argument saves in the v1.4.1 namespace.
 */
package ObnoRix.XMLSecurity;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import ObnoRix.Base.TElX509Certificate;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;

/** X3: XAdES elements loaded from and saved back to XML, in each version's namespace (4, v1.4.1, keeps v1.3.2 for these). */
class XAdESElementsTest
{
	/**
	 * XML-DSig namespace, used for DigestMethod and DigestValue and as the prefix of the sha1
	 * algorithm URI.
	 */
	static final String DS = "http://www.w3.org/2000/09/xmldsig#";
	/**
	 * Indexed by version minus one, so versions 3 and 4 both give v1.3.2 here. The v1.4.1
	 * namespace is checked only by the three-argument constructor test.
	 */
	static final String[] NS = {"http://uri.etsi.org/01903/v1.1.1#", "http://uri.etsi.org/01903/v1.2.2#",
		"http://uri.etsi.org/01903/v1.3.2#", "http://uri.etsi.org/01903/v1.3.2#"};

	/** Loads the element from Xml, saves it to a new document and checks both forms are the same. */
	static TElXMLDOMElement roundTrip(TElXMLAdESElement A, TElXMLAdESElement B, String Xml)
	{
		// The fragment is encoded as UTF-8 bytes and parsed, and its root element is the element
		// under test.
		TElXMLDOMElement src = SBXMLTransform.loadDocumentFromData(Xml.getBytes(StandardCharsets.UTF_8)).getDocumentElement();
		A.loadFromXML(src);
		TElXMLDOMElement saved = A.saveToXML(new TElXMLDOMDocument());
		// Any element, attribute or namespace that is dropped or renamed on save makes these
		// canonical strings differ and fails the test.
		assertEquals(src.getOuterXMLCanonical((short)3), saved.getOuterXMLCanonical((short)3));
		// B loads the saved element, not the source, so the caller's assertions on B check what
		// saving kept.
		B.loadFromXML(saved);
		return saved;
	}

	/**
	 * Runs once per version, and the version picks the XAdES namespace that the fragments are
	 * written in.
	 */
	@ParameterizedTest
	@ValueSource(shorts = {1, 2, 3, 4})
	void elementsRoundTrip(short v) throws Exception
	{
		// A default namespace declaration on each root, which the unprefixed children inherit.
		String n = " xmlns=\"" + NS[v - 1] + "\"";
		// For version 1, DigestMethod and DigestValue get no declaration and so stay in the v1.1.1
		// namespace. For later versions they are moved into the XML-DSig namespace.
		String ds = v == 1 ? "" : " xmlns=\"" + DS + "\"";
		roundTrip(new TElXMLSignedProperties(v), new TElXMLSignedProperties(v), "<SignedProperties" + n + " Id=\"sp\"><SignedSignatureProperties>"
			+ "<SigningTime>2024-01-01T00:00:00Z</SigningTime></SignedSignatureProperties><SignedDataObjectProperties>"
			+ "<DataObjectFormat ObjectReference=\"#r\"><MimeType>text/xml</MimeType></DataObjectFormat></SignedDataObjectProperties></SignedProperties>");
		TElXMLDigestAlgAndValue dv = new TElXMLDigestAlgAndValue(v);
		roundTrip(new TElXMLDigestAlgAndValue(v), dv, "<DigestAlgAndValue" + n + "><DigestMethod" + ds + " Algorithm=\"" + DS + "sha1\"></DigestMethod>"
			+ "<DigestValue" + ds + ">AQID</DigestValue></DigestAlgAndValue>");
		// "AQID" must arrive as the bytes 1, 2, 3, which shows DigestValue is base64-decoded and
		// not kept as text.
		assertArrayEquals(new byte[]{1, 2, 3}, dv.getDigestValue());
		TElXMLObjectIdentifier oid = new TElXMLObjectIdentifier(v);
		roundTrip(new TElXMLObjectIdentifier(v), oid, "<ObjectIdentifier" + n + "><Identifier Qualifier=\"OIDAsURN\">urn:oid:1.2.3</Identifier>"
			+ "<Description>policy</Description><DocumentationReferences><DocumentationReference>http://a/b</DocumentationReference>"
			+ "</DocumentationReferences></ObjectIdentifier>");
		assertEquals("urn:oid:1.2.3", oid.getIdentifier());
		TElXMLCommitmentTypeIndicationList cl = new TElXMLCommitmentTypeIndicationList();
		// B is the list's first entry, so the qualifier count below is read through the list's
		// typed getter.
		cl.add(new TElXMLCommitmentTypeIndication(v));
		roundTrip(new TElXMLCommitmentTypeIndication(v), cl.getCommitmentTypeIndication(0), "<CommitmentTypeIndication" + n
			+ "><CommitmentTypeId><Identifier>urn:oid:1.2.840.113549.1.9.16.6.1</Identifier></CommitmentTypeId><ObjectReference>#r1</ObjectReference>"
			+ "<CommitmentTypeQualifiers><CommitmentTypeQualifier><note>n1</note></CommitmentTypeQualifier></CommitmentTypeQualifiers></CommitmentTypeIndication>");
		assertEquals(1, cl.getCommitmentTypeIndication(0).getCommitmentTypeQualifiers().getCount());
		TElXMLSignatureProductionPlace pp = new TElXMLSignatureProductionPlace(v);
		roundTrip(new TElXMLSignatureProductionPlace(v), pp, "<SignatureProductionPlace" + n
			+ "><City>Berlin</City><StateOrProvince>BE</StateOrProvince><PostalCode>10115</PostalCode><CountryName>DE</CountryName></SignatureProductionPlace>");
		assertEquals("10115", pp.getPostalCode());
		TElXMLSignatureProductionPlaceV2 pp2 = new TElXMLSignatureProductionPlaceV2(v);
		roundTrip(new TElXMLSignatureProductionPlaceV2(v), pp2, "<SignatureProductionPlaceV2" + n
			+ "><StreetAddress>Main 1</StreetAddress><City>Berlin</City><CountryName>DE</CountryName></SignatureProductionPlaceV2>");
		assertEquals("Main 1", pp2.getStreetAddress());
		roundTrip(new TElXMLSigPolicyQualifier(v), new TElXMLSigPolicyQualifier(v), "<SigPolicyQualifier" + n + "><SPURI>http://p/</SPURI></SigPolicyQualifier>");
		// An arbitrary attribute and a child in a foreign namespace must survive, because the
		// canonical comparison includes both.
		roundTrip(new TElXMLOtherRef(v), new TElXMLOtherRef(v), "<OtherRef" + n + " a=\"1\"><x xmlns=\"urn:x\">ref</x></OtherRef>");
		TElXMLSignedAssertionsList al = new TElXMLSignedAssertionsList();
		al.add(new TElXMLSignedAssertion(v));
		// getItem is not typed as an XAdES element, so the cast is needed to pass the entry as B.
		roundTrip(new TElXMLSignedAssertion(v), (TElXMLAdESElement)al.getItem(0), "<SignedAssertion" + n + "><saml>token</saml></SignedAssertion>");

		TElXMLEncapsulatedPKIDataList pl = new TElXMLEncapsulatedPKIDataList();
		pl.add(new TElXMLEncapsulatedPKIData(v));
		// The Encoding attribute is added only for versions after 1.
		roundTrip(new TElXMLEncapsulatedPKIData(v), pl.getPKIData(0), "<EncapsulatedPKIData" + n + " Id=\"e1\""
			+ (v == 1 ? "" : " Encoding=\"http://uri.etsi.org/01903/v1.2.2#DER\"") + ">BAUG</EncapsulatedPKIData>");
		// "BAUG" decodes to 4, 5, 6, which shows the element text is stored as decoded bytes.
		assertArrayEquals(new byte[]{4, 5, 6}, pl.getPKIData(0).getData());

		TElXMLEncapsulatedX509Certificates certs = new TElXMLEncapsulatedX509Certificates();
		TElX509Certificate cert = new TElX509Certificate();
		cert.loadFromBuffer(selfSigned());
		// addCertificate stores the certificate as an EncapsulatedPKIData entry of version v.
		// Saving that entry and loading it into a new one must give back the same DER.
		certs.addCertificate(cert, v);
		TElXMLEncapsulatedPKIData back = new TElXMLEncapsulatedPKIData(v);
		back.loadFromXML(certs.getPKIData(0).saveToXML(new TElXMLDOMDocument()));
		assertArrayEquals(cert.getCertificateBinary(), back.getData());
		assertArrayEquals(cert.getCertificateBinary(), certs.getCertificate(0).getCertificateBinary());
		// the parsed certificates stay with their entries when entries are inserted and deleted before them
		TElX509Certificate second = new TElX509Certificate();
		// Each selfSigned call makes a new key, so this certificate's DER differs from the first
		// one's and the index checks below can tell them apart.
		second.loadFromBuffer(selfSigned());
		certs.addCertificate(second, v);
		// Called for its effect, so the second entry already has a parsed certificate before the
		// indices shift.
		certs.getCertificate(1);
		// The entries are now back, cert, second, so cert moves to index 1.
		certs.insert(0, back);
		assertArrayEquals(cert.getCertificateBinary(), certs.getCertificate(1).getCertificateBinary());
		// The two deletes remove back and then cert, which leaves second at index 0.
		certs.delete(0);
		certs.delete(0);
		assertArrayEquals(second.getCertificateBinary(), certs.getCertificate(0).getCertificateBinary());
	}

	@Test
	void version141ElementsTakeItsNamespaceWhenSupported()
	{
		TElXMLOtherRef r = new TElXMLOtherRef((short)4, "OtherRef", true);
		assertEquals("http://uri.etsi.org/01903/v1.4.1#", r.saveToXML(new TElXMLDOMDocument()).getNamespaceURI());
	}

	/**
	 * Builds a DER certificate with a new EC key, the same name as subject and issuer, serial 1,
	 * and a validity that starts at time zero, signed with SHA256withECDSA.
	 */
	static byte[] selfSigned() throws Exception
	{
		KeyPair kp = KeyPairGenerator.getInstance("EC").generateKeyPair();
		X500Name name = new X500Name("CN=test");
		return new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(0), new Date(4102444800000L), name, kp.getPublic())
			.build(new JcaContentSignerBuilder("SHA256withECDSA").build(kp.getPrivate())).getEncoded();
	}
}
