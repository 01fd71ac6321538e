package ObnoRix.XMLSecurity;

import ObnoRix.XML.EElXMLTransformError;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;
import ObnoRix.XML.TElXMLDOMNodeList;

/**
 * The W3C Decryption Transform, XML mode (decrypt#XML): xenc:EncryptedData in the input, except
 * those named by dcrpt:Except, is to be decrypted. No key is given to a transform made from its
 * algorithm URI, so input without such data passes through and input with it is refused.
 */
public class TElXMLDecryptionTransform extends TElXMLTransform
{
	/** The Ids (without "#") of the dcrpt:Except elements. */
	protected final java.util.ArrayList<String> FExcept = new java.util.ArrayList<String>();

	public TElXMLDecryptionTransform()
	{
		FTransformAlgorithmURI = "http://www.w3.org/2002/07/decrypt#XML";
	}

	public static String getDefaultTransformAlgorithmURI__fpcvirtualclassmethod__(Class<? extends TElXMLTransform> self)
	{
		return "http://www.w3.org/2002/07/decrypt#XML";
	}

	public static boolean isTransformAlgorithmSupported__fpcvirtualclassmethod__(Class<? extends TElXMLTransform> self, String Algorithm)
	{
		return "http://www.w3.org/2002/07/decrypt#XML".equals(Algorithm);
	}

	public static TElXMLTransform create__fpcvirtualclassmethod__(Class<? extends TElXMLTransform> self)
	{
		return new TElXMLDecryptionTransform();
	}

	@Override
	protected TElXMLTransform clone_2()
	{
		TElXMLDecryptionTransform r = (TElXMLDecryptionTransform)createTransform(getClass());
		r.FTransformAlgorithmURI = FTransformAlgorithmURI;
		r.FXMLElement = FXMLElement;
		r.FExcept.addAll(FExcept);
		return r;
	}

	@Override
	public void loadFromXML(TElXMLDOMElement Element)
	{
		super.loadFromXML(Element);
		FExcept.clear();
		for (TElXMLDOMNode n = Element.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof TElXMLDOMElement && "Except".equals(n.getLocalName()))
				FExcept.add(((TElXMLDOMElement)n).getAttribStrings("URI").replaceFirst("^#", ""));
	}

	/** Whether Node is or holds an xenc:EncryptedData that is not excepted. */
	protected boolean hasEncryptedData(TElXMLDOMNode Node)
	{
		if (Node instanceof TElXMLDOMElement && "EncryptedData".equals(Node.getLocalName()) && SBXMLSec.XENC_NS.equals(Node.getNamespaceURI()))
			return !FExcept.contains(((TElXMLDOMElement)Node).getAttribStrings("Id"));
		for (TElXMLDOMNode n = Node.getFirstChild(); n != null; n = n.getNextSibling())
			if (hasEncryptedData(n))
				return true;
		return false;
	}

	protected EElXMLTransformError failed(int Code)
	{
		return new EElXMLTransformError(Code, SBXMLEnc.SFXMLDecryptTransformFailed, Code);
	}

	@Override
	public short transformData(byte[] Data)
	{
		clearData();
		FLoadedDocument = SBXMLTransform.loadDocumentFromData(Data);
		return transformData(FLoadedDocument.getDocumentElement(), null);
	}

	@Override
	public short transformData(TElXMLDOMNode Node, TElXMLDOMNode Reference)
	{
		clearData();
		if (Node != null && hasEncryptedData(Node))
			throw failed(SBXMLEnc.SB_XML_ENC_ERROR_NO_KEY_DATA);
		FTransformedNode = Node;
		FReferenceNode = Reference != null || Node == null ? Reference : Node.getParentNode();
		return 2;
	}

	@Override
	public short transformData(TElXMLDOMNodeList Nodes, TElXMLDOMNode[] Reference)
	{
		clearData();
		for (int i = 0; Nodes != null && i < Nodes.getLength(); i++)
			if (hasEncryptedData(Nodes.getItem(i)))
				throw failed(SBXMLEnc.SB_XML_ENC_ERROR_NO_KEY_DATA);
		FTransformedNodes = Nodes;
		FReferenceNodes = Reference;
		return 4;
	}
}
