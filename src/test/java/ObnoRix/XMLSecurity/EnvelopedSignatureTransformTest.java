package ObnoRix.XMLSecurity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import org.junit.jupiter.api.Test;

import ObnoRix.XML.EElXMLTransformError;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;
import ObnoRix.XML.TElXMLDOMNodeList;

/** X7: the enveloped-signature transform, alone and in a Reference's digest. */
class EnvelopedSignatureTransformTest
{
	static final String DS = "http://www.w3.org/2000/09/xmldsig#";
	static final String XML = "<root xmlns:ds=\"" + DS + "\"><data>1</data><ds:Signature Id=\"s1\"><ds:SignedInfo>"
		+ "<ds:Reference URI=\"\"><ds:Transforms><ds:Transform Algorithm=\"http://www.w3.org/2000/09/xmldsig#enveloped-signature\"></ds:Transform>"
		+ "<ds:Transform Algorithm=\"http://www.w3.org/TR/2001/REC-xml-c14n-20010315\"></ds:Transform></ds:Transforms>"
		+ "<ds:DigestMethod Algorithm=\"http://www.w3.org/2001/04/xmlenc#sha256\"></ds:DigestMethod><ds:DigestValue></ds:DigestValue></ds:Reference>"
		+ "</ds:SignedInfo></ds:Signature><inner><ds:Signature Id=\"s2\"><ds:SignatureValue>AA==</ds:SignatureValue></ds:Signature></inner></root>";
	static final String WITHOUT_ANY = "<root xmlns:ds=\"" + DS + "\"><data>1</data><inner></inner></root>";
	static final String WITHOUT_S1 = "<root xmlns:ds=\"" + DS + "\"><data>1</data><inner><ds:Signature Id=\"s2\"><ds:SignatureValue>AA==</ds:SignatureValue></ds:Signature></inner></root>";

	static TElXMLDOMElement transformElement(TElXMLDOMDocument Doc)
	{
		TElXMLDOMElement ref = SBXMLSec.findChildElementSig(SBXMLSec.findChildElementSig(SBXMLSec.findChildElementSig(
			Doc.getDocumentElement(), "Signature"), "SignedInfo"), "Reference");
		return (TElXMLDOMElement)SBXMLSec.findChildElementSig(ref, "Transforms").getFirstChild();
	}

	static String transformed(TElXMLEnvelopedSignatureTransform T, short Kind)
	{
		assertEquals(4, Kind);
		assertEquals(1, T.FTransformedNodes.getLength());
		return ((TElXMLDOMElement)T.FTransformedNodes.getItem(0)).getOuterXMLCanonical((short)1);
	}

	@Test
	void signaturesAreLeftOut()
	{
		TElXMLDOMDocument doc = SBXMLTransform.loadDocumentFromData(XML.getBytes(StandardCharsets.UTF_8));
		TElXMLEnvelopedSignatureTransform t = new TElXMLEnvelopedSignatureTransform();
		t.loadFromXML(transformElement(doc));
		assertEquals(WITHOUT_ANY, transformed(t, t.transformData(doc.getDocumentElement(), null)));
		assertEquals(WITHOUT_ANY, transformed(t, t.transformData(XML.getBytes(StandardCharsets.UTF_8))));
		EElXMLTransformError e = assertThrows(EElXMLTransformError.class, () -> t.transformData("<a>".getBytes(StandardCharsets.UTF_8)));
		assertTrue(e.getMessage().startsWith("Cann't apply Enveloped Signature transform to binary data. ("), e.getMessage());
		t.setStrictMode(true);
		assertEquals(WITHOUT_S1, transformed(t, t.transformData(doc.getDocumentElement(), null)));
	}

	@Test
	void referenceDigestsTheTransformedDocument() throws Exception
	{
		TElXMLDOMDocument doc = SBXMLTransform.loadDocumentFromData(XML.getBytes(StandardCharsets.UTF_8));
		TElXMLReference ref = new TElXMLReference();
		ref.loadFromXML((TElXMLDOMElement)transformElement(doc).getParentNode().getParentNode());
		ref.updateDigestValue(null, null);
		TElXMLDOMElement saved = ref.saveToXML(new TElXMLDOMDocument());
		byte[] expected = MessageDigest.getInstance("SHA-256").digest(WITHOUT_ANY.getBytes(StandardCharsets.UTF_8));
		assertEquals(Base64.getEncoder().encodeToString(expected), SBXMLUtils.getTextFromXMLElement(SBXMLSec.findChildElementSig(saved, "DigestValue")));
	}

	/** A transform whose output is octets, as a program registers one: the base64 text of the node decoded. */
	public static class Base64Transform extends TElXMLTransform
	{
		public static String getDefaultTransformAlgorithmURI__fpcvirtualclassmethod__(Class<? extends TElXMLTransform> self)
		{
			return DS + "base64";
		}

		public static boolean isTransformAlgorithmSupported__fpcvirtualclassmethod__(Class<? extends TElXMLTransform> self, String Algorithm)
		{
			return (DS + "base64").equals(Algorithm);
		}

		public static TElXMLTransform create__fpcvirtualclassmethod__(Class<? extends TElXMLTransform> self)
		{
			return new Base64Transform();
		}

		@Override
		protected TElXMLTransform clone_2()
		{
			return new Base64Transform();
		}

		@Override
		public short transformData(byte[] Data)
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public short transformData(TElXMLDOMNode Node, TElXMLDOMNode Reference)
		{
			clearData();
			FTransformedData = Base64.getMimeDecoder().decode(Node.getNode().getTextContent());
			return 1;
		}

		@Override
		public short transformData(TElXMLDOMNodeList Nodes, TElXMLDOMNode[] Reference)
		{
			throw new UnsupportedOperationException();
		}
	}

	@Test
	void referenceDigestsOctetsATransformOutputs() throws Exception
	{
		String xml = "<root xmlns:ds=\"" + DS + "\"><data Id=\"d\">aGVsbG8=</data><ds:Reference URI=\"#d\"><ds:Transforms>"
			+ "<ds:Transform Algorithm=\"" + DS + "base64\"></ds:Transform></ds:Transforms>"
			+ "<ds:DigestMethod Algorithm=\"http://www.w3.org/2001/04/xmlenc#sha256\"></ds:DigestMethod><ds:DigestValue></ds:DigestValue></ds:Reference></root>";
		TElXMLDOMDocument doc = SBXMLTransform.loadDocumentFromData(xml.getBytes(StandardCharsets.UTF_8));
		TElXMLReference ref = new TElXMLReference();
		ref.loadFromXML(SBXMLSec.findChildElementSig(doc.getDocumentElement(), "Reference"));
		SBXMLTransform.registerTransformClass(Base64Transform.class);
		try
		{
			ref.updateDigestValue(null, null);
		}
		finally
		{
			SBXMLTransform.unregisterTransformClass(Base64Transform.class);
		}
		byte[] expected = MessageDigest.getInstance("SHA-256").digest("hello".getBytes(StandardCharsets.UTF_8));
		assertEquals(Base64.getEncoder().encodeToString(expected),
			SBXMLUtils.getTextFromXMLElement(SBXMLSec.findChildElementSig(ref.saveToXML(new TElXMLDOMDocument()), "DigestValue")));
	}
}
