/*
 * Holds a DSig Object element's Id, MimeType and Encoding attributes and its content nodes.
 * loadFromXML clears all state, checks that the element's local name is Object, records the
 * element and collects each child except text that is only white space. saveToXML creates a new
 * Object, writes the attributes that are not empty and clones each data node into the target
 * document. It then records the new element in place of the loaded one.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.ArrayList;
import ObnoRix.XML.EElXMLSecurityError;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

/** An XML-DSig Object: Id, MimeType, Encoding and its data nodes (white space between them left out). */
public class TElXMLObject extends TElXMLCustomElement
{
	protected String FID = "";
	protected String FMimeType = "";
	protected String FEncoding = "";
	/**
	 * Holds DOM nodes of the loaded element by reference; each item is cast to TElXMLDOMNode when
	 * it is saved.
	 */
	protected final ArrayList FDataList = new ArrayList();

	public ArrayList getDataList()
	{
		return FDataList;
	}

	@Override
	public void clear()
	{
		super.clear();
		FID = "";
		FMimeType = "";
		FEncoding = "";
		FDataList.clear();
	}

	public boolean isEmpty()
	{
		// An Object counts as empty only when it has no attributes and no data nodes.
		return FID.length() == 0 && FMimeType.length() == 0 && FEncoding.length() == 0 && FDataList.getCount() == 0;
	}

	@Override
	public void loadFromXML(TElXMLDOMElement Element)
	{
		// Clearing runs before the checks, so a failed load still leaves the object empty.
		clear();
		if (Element == null)
			throw new EElXMLSecurityError(725006, "No XML element available.");
		if (!"Object".equals(Element.getLocalName()))
			throw new EElXMLSecurityError(725009, "Invalid XML element.");
		FXMLElement = Element;
		FID = Element.getAttribStrings("Id");
		FMimeType = Element.getAttribStrings("MimeType");
		FEncoding = Element.getAttribStrings("Encoding");
		for (TElXMLDOMNode n = Element.getFirstChild(); n != null; n = n.getNextSibling())
			if (n.getNodeType() != 3 || n.getNodeValue().trim().length() > 0)
				FDataList.add(n);
	}

	@Override
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		if (Document == null)
			throw new EElXMLSecurityError(725002, "No XML document available.");
		TElXMLDOMElement result = Document.createElementNS(SBXMLSec.DSIG_NS, "Object");
		if (FID.length() > 0)
			result.setAttribStrings("Id", FID);
		if (FMimeType.length() > 0)
			result.setAttribStrings("MimeType", FMimeType);
		if (FEncoding.length() > 0)
			result.setAttribStrings("Encoding", FEncoding);
		for (int i = 0; i < FDataList.getCount(); i++)
			result.appendChild(((TElXMLDOMNode)FDataList.getItem(i)).cloneNode(true, Document));
		// After a save, FXMLElement refers to the new element instead of any loaded one.
		FXMLElement = result;
		return result;
	}
}
