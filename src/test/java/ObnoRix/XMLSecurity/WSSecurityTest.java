package ObnoRix.XMLSecurity;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.junit.jupiter.api.Test;

import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

/** X4: WS-Security header elements, written into a document that is saved and loaded back. */
class WSSecurityTest
{
	static final String WSSE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
	static final String WSU = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";
	static final String B64 = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary";

	static TElXMLDOMElement reload(TElXMLDOMElement Root)
	{
		return SBXMLTransform.loadDocumentFromData(Root.getOuterXMLCanonical((short)1).getBytes(StandardCharsets.UTF_8)).getDocumentElement();
	}

	static TElXMLDOMElement child(TElXMLDOMElement Parent, int Index)
	{
		TElXMLDOMNode n = Parent.getFirstChild();
		for (int i = 0; i < Index; i++)
			n = n.getNextSibling();
		return (TElXMLDOMElement)n;
	}

	@Test
	void headerElementsRoundTrip()
	{
		TElXMLDOMDocument doc = new TElXMLDOMDocument();
		TElXMLDOMElement security = doc.createElementNS(WSSE, "wsse:Security");
		doc.appendChild(security);
		new TElXMLWSSEBaseToken(security, "UsernameToken").setID("tok1");
		((TElXMLWSSENonce)TElXMLWSSENonce.create(TElXMLWSSENonce.class, security, "Nonce")).setEncodingType(B64);
		TElXMLWSSEKeyIdentifier ki = new TElXMLWSSEKeyIdentifier();
		ki.setData(new byte[]{1, 2, 3, (byte)0xff});
		ki.setValueType("urn:x509");
		security.appendChild(ki.saveToXML(doc));
		Date created = new Date(1700000000000L);
		Date expires = new Date(1700000300500L);
		TElXMLWSUTimestamp ts1 = new TElXMLWSUTimestamp(security);
		ts1.setCreatedUTC(created);
		ts1.setExpiresUTC(expires);
		new TElXMLWSUTimestamp(security, "Timestamp").setCreatedUTC(created);

		TElXMLDOMElement back = reload(security);
		TElXMLWSSEElement sec = new TElXMLWSSEElement("Security");
		sec.loadFromXML(back);
		TElXMLWSSEBaseToken tok = new TElXMLWSSEBaseToken("UsernameToken");
		tok.loadFromXML(child(back, 0));
		assertEquals("tok1", tok.getID());
		TElXMLWSSENonce nonce = new TElXMLWSSENonce("Nonce");
		nonce.loadFromXML(child(back, 1));
		assertEquals(B64, nonce.getEncodingType());
		TElXMLWSSEKeyIdentifier ki2 = new TElXMLWSSEKeyIdentifier();
		ki2.loadFromXML(child(back, 2));
		assertArrayEquals(new byte[]{1, 2, 3, (byte)0xff}, ki2.getData());
		assertEquals(B64, ki2.getEncodingType());
		assertEquals("urn:x509", ki2.getValueType());
		for (int i = 3; i <= 4; i++)
		{
			assertEquals(WSU, child(back, i).getNamespaceURI());
			TElXMLWSUTimestamp ts = new TElXMLWSUTimestamp();
			ts.loadFromXML(child(back, i));
			assertEquals(created, ts.getCreatedUTC());
		}
		TElXMLWSUTimestamp ts = new TElXMLWSUTimestamp();
		ts.loadFromXML(child(back, 3));
		assertEquals(expires, ts.getExpiresUTC());
		assertEquals("2023-11-14T22:18:20.500Z", ts.getExpires().getXMLElement().getFirstChild().getNodeValue());
		// fractions of other lengths, as other writers give them, are parts of a second too
		ts.getExpires().getXMLElement().getFirstChild().setNodeValue("2023-11-14T22:18:20.5000000Z");
		assertEquals(expires, ts.getExpiresUTC());
	}

	@Test
	void elementsRefuseWhatTheyCannotDo()
	{
		TElXMLDOMDocument doc = new TElXMLDOMDocument();
		TElXMLDOMElement other = doc.createElementNS(WSU, "wsu:Security");
		assertEquals(725009, assertThrows(EElXMLWSSError.class, () -> new TElXMLWSSEElement("Security").loadFromXML(other)).getErrorCode());
		assertEquals(729346, assertThrows(EElXMLWSSError.class, () -> new TElXMLWSSEBaseToken("UsernameToken").getID()).getErrorCode());
		assertEquals(729093, assertThrows(EElXMLWSSError.class, () -> new TElXMLWSSEElement("Security").saveToXML(doc)).getErrorCode());
	}
}
