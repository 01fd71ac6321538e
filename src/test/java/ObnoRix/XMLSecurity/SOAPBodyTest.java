package ObnoRix.XMLSecurity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import ObnoRix.XML.EElXMLError;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;

/** X5: a SOAP Body with its entries, per SOAP version; the SOAP-SEC id helpers (their attribute names are blank). */
class SOAPBodyTest
{
	@ParameterizedTest
	@ValueSource(shorts = {1, 2})
	void bodyEntriesRoundTrip(short Version)
	{
		String ns = SBXMLSOAPCore.getSOAPNamespaceURI(Version);
		assertEquals(Version == 1 ? "http://schemas.xmlsoap.org/soap/envelope/" : "http://www.w3.org/2003/05/soap-envelope", ns);
		TElXMLDOMDocument doc = new TElXMLDOMDocument();
		TElXMLDOMElement env = doc.createElementNS(ns, "soap:Envelope");
		doc.appendChild(env);
		TElXMLSOAPBody body = new TElXMLSOAPBody(env, Version, "");
		body.getXMLElement().appendChild(doc.createElementNS("urn:a", "a:GetQuote"));
		body.getXMLElement().appendChild(doc.createElementNS("urn:a", "a:GetTime"));

		TElXMLDOMElement back = SBXMLTransform.loadDocumentFromData(env.getOuterXMLCanonical((short)1).getBytes(StandardCharsets.UTF_8)).getDocumentElement();
		TElXMLSOAPBody loaded = new TElXMLSOAPBody(Version, "");
		loaded.loadFromXML((TElXMLDOMElement)back.getFirstChild());
		assertEquals(2, loaded.getEntryCount());
		assertEquals("GetTime", loaded.getEntry(1).getXMLElement().getLocalName());
		TElXMLSOAPBody other = new TElXMLSOAPBody((short)(3 - Version), "");
		assertEquals(725009, assertThrows(EElXMLError.class, () -> other.loadFromXML((TElXMLDOMElement)back.getFirstChild())).getErrorCode());
	}

	@Test
	void soapSecIdHelpersUseTheirBlankAttributeName()
	{
		String Id = "id-1";
		TElXMLDOMElement e = new TElXMLDOMDocument().createElementNS("urn:a", "a:GetQuote");
		assertEquals("", SBXMLSOAPCore.soapSecGetElementId(e));
		SBXMLSOAPCore.soapSecSetElementId(e, Id);
		SBXMLSOAPCore.soapSecSetElementId(e, Id);
		assertEquals(1, e.getAttributes().getCount());
		assertEquals("", e.getAttributes().getItem(0).getLocalName());
		assertEquals(Id, SBXMLSOAPCore.soapSecGetElementId(e));
	}
}
