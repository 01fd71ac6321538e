package ObnoRix.XML;

import java.util.Base64;

import javax.xml.XMLConstants;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** Helpers over the DOM layer. */
public final class SBXMLUtils
{
	static
	{
		fpc_init_typed_consts_helper();
	}

	public static void addTextToXMLElement(String Text, TElXMLDOMNode Element)
	{
		if (Text != null && Text.length() > 0)
			Element.FNode.appendChild(Element.FNode.getOwnerDocument().createTextNode(Text));
	}

	/** The element's own text and CDATA content, as it stands. */
	public static String getStrictTextFromXMLElement(TElXMLDOMElement Element)
	{
		StringBuilder sb = new StringBuilder();
		for (Node n = Element.FNode.getFirstChild(); n != null; n = n.getNextSibling())
			if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE)
				sb.append(n.getNodeValue());
		return sb.toString();
	}

	/** The element's own text, without surrounding white space. */
	public static String getTextFromXMLElement(TElXMLDOMElement Element)
	{
		return getStrictTextFromXMLElement(Element).trim();
	}

	/** The first child element of the local name in the namespace, or with the prefix. */
	public static TElXMLDOMElement findChildElement(TElXMLDOMElement Element, String LocalName, String NamespaceURI, String Prefix)
	{
		for (Node n = Element.FNode.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n.getNodeType() != Node.ELEMENT_NODE || !LocalName.equals(TElXMLDOMNode.wrap(n).getLocalName()))
				continue;
			String ns = n.getNamespaceURI() == null ? "" : n.getNamespaceURI();
			if (ns.equals(NamespaceURI == null ? "" : NamespaceURI) || (Prefix != null && Prefix.length() > 0 && Prefix.equals(n.getPrefix())))
				return (TElXMLDOMElement)TElXMLDOMNode.wrap(n);
		}
		return null;
	}

	public static TElXMLDOMElement findChildElementByLocalName(TElXMLDOMElement Element, String LocalName)
	{
		for (Node n = Element.FNode.getFirstChild(); n != null; n = n.getNextSibling())
			if (n.getNodeType() == Node.ELEMENT_NODE && LocalName.equals(TElXMLDOMNode.wrap(n).getLocalName()))
				return (TElXMLDOMElement)TElXMLDOMNode.wrap(n);
		return null;
	}

	public static String convertToBase64String(byte[] Data)
	{
		return Data == null ? "" : Base64.getEncoder().encodeToString(Data);
	}

	public static byte[] convertFromBase64String(String Data)
	{
		return Data == null ? new byte[0] : Base64.getMimeDecoder().decode(Data);
	}

	/**
	 * Gives Element and its descendants of the namespace the prefix, and declares it on Element.
	 * Elements appended later take it when canonicalized (TElXMLDOMNode.fixNamespaces).
	 */
	public static void addPrefixes(TElXMLDOMElement Element, String Prefix, String NamespaceURI)
	{
		String p = Prefix == null ? "" : Prefix;
		((Element)Element.FNode).setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, p.length() == 0 ? "xmlns" : "xmlns:" + p, NamespaceURI);
		setPrefix(Element.FNode, p, NamespaceURI);
	}

	private static void setPrefix(Node N, String Prefix, String NamespaceURI)
	{
		if (NamespaceURI.equals(N.getNamespaceURI()))
			N.setPrefix(Prefix.length() == 0 ? null : Prefix);
		for (Node n = N.getFirstChild(); n != null; n = n.getNextSibling())
			if (n.getNodeType() == Node.ELEMENT_NODE)
				setPrefix(n, Prefix, NamespaceURI);
	}

	public static void fpc_init_typed_consts_helper()
	{
	}
}
