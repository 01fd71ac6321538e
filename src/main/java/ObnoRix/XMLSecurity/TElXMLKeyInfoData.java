package ObnoRix.XMLSecurity;

import java.math.BigInteger;

import ObnoRix.XML.EElXMLError;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.bouncycastle.util.BigIntegers;

/**
 * Key data of a KeyInfo: a key value, certificates or an OpenPGP key. The key value classes load
 * from and save to a whole ds:KeyValue element. The subclasses are made with
 * (CreateKeyMaterial, CryptoProviderManager, CryptoProvider); the provider makes the key material.
 */
public abstract class TElXMLKeyInfoData extends TElXMLKeyInfoItem
{
	/** Brings values taken from the key up to date; the key value classes read their key material when saving. */
	public void update()
	{
	}

	static EElXMLError invalidElement()
	{
		return new EElXMLError(725009, "Invalid XML element.");
	}

	/** The child element of Node with the local name; refused when missing. */
	static TElXMLDOMElement requireChild(TElXMLDOMNode Node, String LocalName)
	{
		TElXMLDOMElement e = Node instanceof TElXMLDOMElement ? SBXMLUtils.findChildElementByLocalName((TElXMLDOMElement)Node, LocalName) : null;
		if (e == null)
			throw invalidElement();
		return e;
	}

	static TElXMLDOMElement newKeyValue(TElXMLDOMDocument Document, String NamespaceURI, String Name)
	{
		TElXMLDOMElement r = Document.createElementNS(SBXMLSec.DSIG_NS, "KeyValue");
		r.appendChild(Document.createElementNS(NamespaceURI, Name));
		return r;
	}

	/** Appends a child element to Parent, with the text when not null or empty. */
	static TElXMLDOMElement addElement(TElXMLDOMElement Parent, String NamespaceURI, String Name, String Text)
	{
		TElXMLDOMElement e = Parent.getOwnerDocument().createElementNS(NamespaceURI, Name);
		SBXMLUtils.addTextToXMLElement(Text, e);
		Parent.appendChild(e);
		return e;
	}

	/** The CryptoBinary (base64, big-endian) value of the child element, null when absent. */
	static BigInteger getBinary(TElXMLDOMElement Parent, String Name)
	{
		TElXMLDOMElement e = SBXMLUtils.findChildElementByLocalName(Parent, Name);
		return e == null ? null : new BigInteger(1, SBXMLUtils.convertFromBase64String(SBXMLUtils.getTextFromXMLElement(e)));
	}

	static void addBinary(TElXMLDOMElement Parent, String NamespaceURI, String Name, BigInteger Value)
	{
		if (Value != null)
			addElement(Parent, NamespaceURI, Name, SBXMLUtils.convertToBase64String(BigIntegers.asUnsignedByteArray(Value)));
	}
}
