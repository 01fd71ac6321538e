/*
 * Checks which signature handler SBXMLSOAP returns for a ds:Signature, chosen by the header
 * element that contains it. A SOAP-SEC Signature header gives the SOAP handler and a WS-Security
 * header gives the WSS handler. A body signature, or a header in another namespace, gives null.
 * The test then unregisters the WSS handler and registers it again in a finally block. This
 * restores the shared registry for later tests even when an assertion fails.
 */
package ObnoRix.XMLSecurity;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import ObnoRix.XML.TElXMLDOMElement;

/** X6: the SOAP signature handler registry and the handler picked for a ds:Signature. */
class XMLSOAPHandlerTest
{
	static final String DS = "xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\"";

	/** The ds:Signature of an envelope whose header holds Header, with a ds:Signature in the body too. */
	static TElXMLDOMElement[] signatures(String Header)
	{
		String xml = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" " + DS + "><s:Header>" + Header
			+ "</s:Header><s:Body><ds:Signature/></s:Body></s:Envelope>";
		// Uses the underlying W3C DOM to find every ds:Signature by namespace, in document order,
		// so the header's signature comes before the body's.
		org.w3c.dom.NodeList l = ((org.w3c.dom.Document)SBXMLTransform.loadDocumentFromData(xml.getBytes(StandardCharsets.UTF_8)).getNode())
			.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Signature");
		return new TElXMLDOMElement[]{(TElXMLDOMElement)TElXMLDOMElement.wrap(l.item(0)), (TElXMLDOMElement)TElXMLDOMElement.wrap(l.item(1))};
	}

	@Test
	void handlerForSignature()
	{
		// Registers the handlers, and must run before any lookup.
		SBXMLSOAPSecurity.initialize();
		TElXMLDOMElement[] soapSec = signatures("<SOAP-SEC:Signature xmlns:SOAP-SEC=\"http://schemas.xmlsoap.org/soap/security/2000-12\"><ds:Signature/></SOAP-SEC:Signature>");
		TElXMLDOMElement[] wss = signatures("<wsse:Security xmlns:wsse=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\"><ds:Signature/></wsse:Security>");
		assertTrue(SBXMLSOAP.getSOAPSignatureHandler(soapSec[0]) instanceof TElXMLSOAPSignatureHandler);
		assertTrue(SBXMLSOAP.getSOAPSignatureHandler(wss[0]) instanceof TElXMLWSSSignatureHandler);
		// The body signature has no security header around it, so no handler is found.
		assertNull(SBXMLSOAP.getSOAPSignatureHandler(wss[1]));
		assertNull(SBXMLSOAP.getSOAPSignatureHandler(signatures("<Security xmlns=\"urn:other\"><ds:Signature/></Security>")[0]), "a header of another namespace");

		// registration is by name: a second handler of a known name is refused; unregistering removes it
		assertThrows(EElXMLSOAPSecurityError.class, () -> SBXMLSOAP.registerSecurityHandler(TElXMLWSSSignatureHandler.class));
		SBXMLSOAP.unregisterSecurityHandler(TElXMLWSSSignatureHandler.class);
		try
		{
			// Only WSS lookups are affected by unregistering, and the SOAP-SEC handler is still
			// found.
			assertNull(SBXMLSOAP.getSOAPSignatureHandler(wss[0]));
			assertNotNull(SBXMLSOAP.getSOAPSignatureHandler(soapSec[0]));
		}
		finally
		{
			SBXMLSOAP.registerSecurityHandler(TElXMLWSSSignatureHandler.class);
		}
		assertTrue(SBXMLSOAP.getSOAPSignatureHandler(wss[0]) instanceof TElXMLWSSSignatureHandler);
	}
}
