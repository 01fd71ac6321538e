/*
 * Keeps a loaded parameters element and, on save, clones its children under a new prefixed element
 * in the target document. Loading stores the element itself rather than a copy, so a later save
 * reads its current children.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.XML.EElXMLSecurityError;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

/** Parameters of a SignatureMethod: an element whose children are kept as loaded and written back. */
public abstract class TElXMLAlgorithmParameters extends TElXMLCustomElement
{
	protected final String FName;
	protected final String FNamespaceURI;
	protected final String FPrefix;
	protected TElXMLDOMElement FContent;

	protected TElXMLAlgorithmParameters(String AName, String ANamespaceURI, String APrefix)
	{
		FName = AName;
		FNamespaceURI = ANamespaceURI;
		FPrefix = APrefix;
	}

	@Override
	public void loadFromXML(TElXMLDOMElement Element)
	{
		if (Element == null)
			throw new EElXMLSecurityError(725006, "No XML element available.");
		FXMLElement = Element;
		// The element itself is kept, so changes made to it afterwards show up in the next save.
		FContent = Element;
	}

	@Override
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		if (Document == null)
			throw new EElXMLSecurityError(725002, "No XML document available.");
		// Only children are carried over below; attributes of the loaded element are not copied.
		TElXMLDOMElement result = Document.createElementNS(FNamespaceURI, FPrefix + ":" + FName);
		if (FContent != null)
			for (TElXMLDOMNode n = FContent.getFirstChild(); n != null; n = n.getNextSibling())
				result.appendChild(n.cloneNode(true, Document));
		FXMLElement = result;
		// After saving, the new element becomes the content, so the next save copies from it.
		FContent = result;
		return result;
	}
}
