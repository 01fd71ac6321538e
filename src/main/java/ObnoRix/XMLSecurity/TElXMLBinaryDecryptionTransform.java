package ObnoRix.XMLSecurity;

import ObnoRix.XML.EElXMLTransformError;
import ObnoRix.XML.TElXMLDOMNode;
import ObnoRix.XML.TElXMLDOMNodeList;

/**
 * The W3C Decryption Transform, binary mode (decrypt#Binary): its output is the octets of the
 * decrypted xenc:EncryptedData. No key is given to a transform made from its algorithm URI, so
 * input is refused: with no EncryptedData there is nothing to decrypt, with it no key data.
 */
public class TElXMLBinaryDecryptionTransform extends TElXMLDecryptionTransform
{
	public TElXMLBinaryDecryptionTransform()
	{
		FTransformAlgorithmURI = "http://www.w3.org/2002/07/decrypt#Binary";
	}

	public static String getDefaultTransformAlgorithmURI__fpcvirtualclassmethod__(Class<? extends TElXMLTransform> self)
	{
		return "http://www.w3.org/2002/07/decrypt#Binary";
	}

	public static boolean isTransformAlgorithmSupported__fpcvirtualclassmethod__(Class<? extends TElXMLTransform> self, String Algorithm)
	{
		return "http://www.w3.org/2002/07/decrypt#Binary".equals(Algorithm);
	}

	public static TElXMLTransform create__fpcvirtualclassmethod__(Class<? extends TElXMLTransform> self)
	{
		return new TElXMLBinaryDecryptionTransform();
	}

	@Override
	protected EElXMLTransformError failed(int Code)
	{
		return new EElXMLTransformError(Code, SBXMLEnc.SFXMLBinDecryptTransformFailed, Code);
	}

	@Override
	public short transformData(TElXMLDOMNode Node, TElXMLDOMNode Reference)
	{
		clearData();
		throw failed(Node != null && hasEncryptedData(Node) ? SBXMLEnc.SB_XML_ENC_ERROR_NO_KEY_DATA : SBXMLEnc.SB_XML_ENC_ERROR_NO_ENCRYPTEDDATA);
	}

	@Override
	public short transformData(TElXMLDOMNodeList Nodes, TElXMLDOMNode[] Reference)
	{
		clearData();
		boolean enc = false;
		for (int i = 0; Nodes != null && i < Nodes.getLength(); i++)
			enc |= hasEncryptedData(Nodes.getItem(i));
		throw failed(enc ? SBXMLEnc.SB_XML_ENC_ERROR_NO_KEY_DATA : SBXMLEnc.SB_XML_ENC_ERROR_NO_ENCRYPTEDDATA);
	}
}
