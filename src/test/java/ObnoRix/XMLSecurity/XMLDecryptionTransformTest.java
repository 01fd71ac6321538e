/*
 * Checks that after SBXMLEnc.initialize the transform factory maps the XML and Binary decrypt URIs
 * to their two transform classes, and gives null for another URI in that family. It then tests the
 * XML decryption transform. Input without EncryptedData passes through as the same node.
 * EncryptedData with no key data is refused with an error code, unless a loaded Except element
 * names its Id. The binary transform refuses input that holds no EncryptedData at all.
 */
package ObnoRix.XMLSecurity;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import ObnoRix.XML.EElXMLTransformError;
import ObnoRix.XML.TElXMLDOMDocument;

/** X8: SBXMLEnc's decryption transforms are registered and answer for their algorithm URIs. */
class XMLDecryptionTransformTest
{
	@Test
	void transformsAreRegistered()
	{
		// Must run before createTransform, or the decrypt URIs would not be found.
		SBXMLEnc.initialize();
		TElXMLTransform x = SBXMLTransform.createTransform("http://www.w3.org/2002/07/decrypt#XML");
		TElXMLTransform b = SBXMLTransform.createTransform("http://www.w3.org/2002/07/decrypt#Binary");
		assertEquals(TElXMLDecryptionTransform.class, x.getClass());
		assertEquals(TElXMLBinaryDecryptionTransform.class, b.getClass());
		assertEquals("http://www.w3.org/2002/07/decrypt#Binary", TElXMLTransform.getDefaultTransformAlgorithmURI(TElXMLBinaryDecryptionTransform.class));
		// An unknown URI in the decrypt family gives null rather than an exception.
		assertNull(SBXMLTransform.createTransform("http://www.w3.org/2002/07/decrypt#Other"));
	}

	@Test
	void encryptedDataNeedsAKeyUnlessExcepted()
	{
		String enc = "<xenc:EncryptedData xmlns:xenc=\"http://www.w3.org/2001/04/xmlenc#\" Id=\"e1\"/>";
		TElXMLDOMDocument plain = SBXMLTransform.loadDocumentFromData("<a><b/></a>".getBytes(StandardCharsets.UTF_8));
		TElXMLDOMDocument encrypted = SBXMLTransform.loadDocumentFromData(("<a>" + enc + "</a>").getBytes(StandardCharsets.UTF_8));
		TElXMLDecryptionTransform t = new TElXMLDecryptionTransform();
		// With no EncryptedData in the input, the transformed node is the input element itself.
		assertEquals(2, t.transformData(plain.getDocumentElement(), null));
		assertSame(plain.getDocumentElement(), t.FTransformedNode);
		assertEquals(SBXMLEnc.SB_XML_ENC_ERROR_NO_KEY_DATA, assertThrows(EElXMLTransformError.class,
			() -> t.transformData(encrypted.getDocumentElement(), null)).getErrorCode());
		TElXMLDOMDocument except = SBXMLTransform.loadDocumentFromData(("<ds:Transform xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\" "
			+ "Algorithm=\"http://www.w3.org/2002/07/decrypt#XML\"><dcrpt:Except xmlns:dcrpt=\"http://www.w3.org/2002/07/decrypt#\" URI=\"#e1\"/></ds:Transform>")
			.getBytes(StandardCharsets.UTF_8));
		// The Except URI "#e1" matches the Id of the EncryptedData, so that element is skipped and
		// the same input now passes.
		t.loadFromXML(except.getDocumentElement());
		assertEquals(2, t.transformData(encrypted.getDocumentElement(), null));

		TElXMLBinaryDecryptionTransform b = new TElXMLBinaryDecryptionTransform();
		// The plain document has no EncryptedData, so the binary transform fails with
		// NO_ENCRYPTEDDATA.
		assertEquals(SBXMLEnc.SB_XML_ENC_ERROR_NO_ENCRYPTEDDATA, assertThrows(EElXMLTransformError.class,
			() -> b.transformData(plain.getDocumentElement(), null)).getErrorCode());
	}
}
