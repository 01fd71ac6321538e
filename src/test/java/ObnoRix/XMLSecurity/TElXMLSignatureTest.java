package ObnoRix.XMLSecurity;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.xml.security.c14n.Canonicalizer;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;

/** X1: TElXMLSignature loaded from and saved back to XML. */
class TElXMLSignatureTest
{
	static final String DS = "http://www.w3.org/2000/09/xmldsig#";
	static final String XADES = "http://uri.etsi.org/01903/v1.3.2#";

	static final String SIGNED_INFO = "<ds:SignedInfo><ds:CanonicalizationMethod Algorithm=\"http://www.w3.org/2001/10/xml-exc-c14n#\">"
		+ "<ec:InclusiveNamespaces xmlns:ec=\"http://www.w3.org/2001/10/xml-exc-c14n#\" PrefixList=\"ds xades\"></ec:InclusiveNamespaces></ds:CanonicalizationMethod>"
		+ "<ds:SignatureMethod Algorithm=\"http://www.w3.org/2000/09/xmldsig#hmac-sha1\"><ds:HMACOutputLength>160</ds:HMACOutputLength></ds:SignatureMethod>"
		+ "<ds:Reference URI=\"#obj1\"><ds:Transforms><ds:Transform Algorithm=\"http://www.w3.org/2001/10/xml-exc-c14n#\"></ds:Transform></ds:Transforms>"
		+ "<ds:DigestMethod Algorithm=\"http://www.w3.org/2000/09/xmldsig#sha1\"></ds:DigestMethod><ds:DigestValue>AAEC</ds:DigestValue></ds:Reference></ds:SignedInfo>"
		+ "<ds:SignatureValue>AQID</ds:SignatureValue>";

	static TElXMLDOMElement load(String Xml)
	{
		return SBXMLTransform.loadDocumentFromData(Xml.getBytes(StandardCharsets.UTF_8)).getDocumentElement();
	}

	static TElXMLDOMElement roundTrip(TElXMLSignature Sig, TElXMLDOMElement Source)
	{
		Sig.loadFromXML(Source);
		TElXMLDOMDocument out = new TElXMLDOMDocument();
		TElXMLDOMElement e = Sig.saveToXML(out);
		out.appendChild(e);
		return e;
	}

	@Test
	void loadAndSaveKeepEveryElementAndValue()
	{
		String xml = "<ds:Signature xmlns:ds=\"" + DS + "\" Id=\"sig1\">" + SIGNED_INFO
			+ "<ds:Object Id=\"obj1\" MimeType=\"text/xml\"><data xmlns=\"urn:test\">payload</data></ds:Object>"
			+ "<ds:Object><ds:SignatureProperties Id=\"props\"><ds:SignatureProperty Id=\"p1\" Target=\"#sig1\">"
			+ "<t:time xmlns:t=\"urn:t\">2024</t:time></ds:SignatureProperty></ds:SignatureProperties></ds:Object></ds:Signature>";
		TElXMLDOMElement src = load(xml);
		TElXMLSignature sig = new TElXMLSignature();
		TElXMLDOMElement saved = roundTrip(sig, src);
		assertEquals(src.getOuterXMLCanonical((short)3), saved.getOuterXMLCanonical((short)3));
		assertEquals("ds xades", sig.getSignedInfo().getInclusiveNamespacesPrefixList());
		assertEquals(160, sig.getSignedInfo().getSignatureMethod().getHMACOutputLength());

		TElXMLSignatureProperties props = new TElXMLSignatureProperties();
		props.loadFromXML((TElXMLDOMElement)sig.getObjects().getObject(1).getDataList().getItem(0));
		TElXMLSignatureProperties again = new TElXMLSignatureProperties();
		again.loadFromXML(props.saveToXML(new TElXMLDOMDocument()));
		assertEquals("props", again.getID());
		assertEquals("#sig1", again.getPropery(0).getTarget());
		assertEquals("<t:time xmlns:t=\"urn:t\">2024</t:time>", ((TElXMLDOMElement)again.getPropery(0).getPropertyNode().getFirstChild()).getOuterXMLCanonical((short)3));
	}

	/** The Object holds a QualifyingPropertiesReference before the QualifyingProperties: both are taken out. */
	@Test
	void savingDigestsTheSignedProperties() throws Exception
	{
		String xml = "<ds:Signature xmlns:ds=\"" + DS + "\" xmlns:xades=\"" + XADES + "\" Id=\"sig1\">" + SIGNED_INFO
			+ "<ds:Object><xades:QualifyingPropertiesReference URI=\"http://example.com/qp.xml\"></xades:QualifyingPropertiesReference>"
			+ "<xades:QualifyingProperties Target=\"#sig1\"><xades:SignedProperties Id=\"sp1\"><xades:SignedSignatureProperties>"
			+ "<xades:SigningTime>2024-05-01T10:00:00Z</xades:SigningTime></xades:SignedSignatureProperties></xades:SignedProperties>"
			+ "</xades:QualifyingProperties></ds:Object></ds:Signature>";
		TElXMLSignature sig = new TElXMLSignature();
		TElXMLDOMElement saved = roundTrip(sig, load(xml));
		assertEquals(1, sig.getQualifyingPropertiesReferences().getCount());
		assertEquals("sp1", sig.getQualifyingProperties().getSignedProperties().getID());

		StringWriter w = new StringWriter();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(saved.getOwnerDocument().getNode()), new StreamResult(w));
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		Document doc = f.newDocumentBuilder().parse(new java.io.ByteArrayInputStream(w.toString().getBytes(StandardCharsets.UTF_8)));
		ByteArrayOutputStream c14n = new ByteArrayOutputStream();
		Canonicalizer.getInstance(Canonicalizer.ALGO_ID_C14N_OMIT_COMMENTS).canonicalizeSubtree(doc.getElementsByTagNameNS(XADES, "SignedProperties").item(0), c14n);
		byte[] expected = MessageDigest.getInstance("SHA-256").digest(c14n.toByteArray());

		NodeList refs = doc.getElementsByTagNameNS(DS, "Reference");
		Element ref = (Element)refs.item(1);
		assertEquals(2, refs.getLength());
		assertEquals("#sp1", ref.getAttribute("URI"));
		assertEquals("http://uri.etsi.org/01903#SignedProperties", ref.getAttribute("Type"));
		assertEquals(Base64.getEncoder().encodeToString(expected), ref.getElementsByTagNameNS(DS, "DigestValue").item(0).getTextContent());
		assertEquals(2, doc.getElementsByTagNameNS(XADES, "QualifyingPropertiesReference").getLength()
			+ doc.getElementsByTagNameNS(XADES, "QualifyingProperties").getLength());
	}
}
