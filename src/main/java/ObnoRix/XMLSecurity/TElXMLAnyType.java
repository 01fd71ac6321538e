/*
 * Stores a reference to an XAdES element and rebuilds it in a target document on save, copying
 * attributes and cloning children. Loading checks the local name case-insensitively and the
 * namespace exactly against the one fixed at construction. After each save the new element becomes
 * the content, so later saves copy from it.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.XML.EElXMLAdESError;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;

/** A XAdES element of any content: its attributes and children are kept as loaded and written back. */
public class TElXMLAnyType extends TElXMLAdESElement
{
	/** The element whose content this one holds. */
	protected TElXMLDOMElement FContent;

	public TElXMLAnyType()
	{
	}

	public TElXMLAnyType(short AVersion, String AName, boolean SupportedV141)
	{
		super(AVersion, AName, SupportedV141);
	}

	@Override
	public void assign(TElXMLAdESElement Source)
	{
		// Only another TElXMLAnyType can be assigned, and its content element is shared rather
		// than copied.
		if (!(Source instanceof TElXMLAnyType))
			throw new EElXMLAdESError(726275, "Invalid type cast");
		super.assign(Source);
		FContent = ((TElXMLAnyType)Source).FContent;
	}

	@Override
	public void clear()
	{
		super.clear();
		FContent = null;
	}

	@Override
	public boolean isEmpty()
	{
		// Empty means no content at all, or content with neither children nor attributes.
		return FContent == null || (FContent.getFirstChild() == null && FContent.getAttributes().getCount() == 0);
	}

	@Override
	public void loadFromXML(TElXMLDOMElement Element)
	{
		// clear runs before the checks, so a rejected element still leaves this object with no
		// content.
		clear();
		if (Element == null)
			throw new EElXMLAdESError(725003, "No XML element available.");
		// Both names are lowercased, so "commitmenttypequalifier" matches
		// "CommitmentTypeQualifier", while the namespace must match exactly.
		if (!SBStrUtils.lowerCase(Element.getLocalName()).equals(SBStrUtils.lowerCase(FName)) || !FNamespaceURI.equals(Element.getNamespaceURI()))
			throw new EElXMLAdESError(725009, "Invalid XML element.");
		FXMLElement = Element;
		FContent = Element;
	}

	@Override
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		if (Document == null)
			throw new EElXMLAdESError(725002, "No XML document available.");
		TElXMLDOMElement result = Document.createElementNS(FNamespaceURI, FName);
		if (FContent != null)
		{
			NamedNodeMap attrs = FContent.getNode().getAttributes();
			for (int i = 0; i < attrs.getLength(); i++)
			{
				Attr a = (Attr)attrs.item(i);
				// getName keeps any prefix, so attributes keep their qualified names, and xmlns
				// declarations are copied like other attributes.
				result.setAttributeNS(a.getNamespaceURI(), a.getName(), a.getValue());
			}
			for (TElXMLDOMNode n = FContent.getFirstChild(); n != null; n = n.getNextSibling())
				result.appendChild(n.cloneNode(true, Document));
		}
		FXMLElement = result;
		FContent = result;
		return result;
	}
}
