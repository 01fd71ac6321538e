/*
 * Reads and writes a XAdES QualifyingPropertiesReference as its Id and URI attributes, checking
 * name and namespace on load. The resolved QualifyingProperties element is only held for callers:
 * loading, saving and isEmpty never touch it.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.XML.EElXMLAdESError;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;

/**
 * XAdES QualifyingPropertiesReference: URI and Id of qualifying properties kept elsewhere; the
 * element they resolve to is handed in with setQualifyingProperties.
 */
public class TElXMLQualifyingPropertiesReference extends TElXMLAdESElement
{
	protected String FID = "";
	protected String FURI = "";
	protected TElXMLDOMElement FQualifyingProperties;

	public TElXMLQualifyingPropertiesReference(short AVersion)
	{
		super(AVersion, "QualifyingPropertiesReference", false);
	}

	public TElXMLDOMElement getQualifyingProperties()
	{
		return FQualifyingProperties;
	}

	public void setQualifyingProperties(TElXMLDOMElement Value)
	{
		FQualifyingProperties = Value;
	}

	@Override
	public boolean isEmpty()
	{
		// A reference that has only a resolved element set still counts as empty.
		return FID.length() == 0 && FURI.length() == 0;
	}

	@Override
	public void loadFromXML(TElXMLDOMElement Element)
	{
		if (Element == null)
			throw new EElXMLAdESError(725003, "No XML element available.");
		if (!FName.equals(Element.getLocalName()) || !FNamespaceURI.equals(Element.getNamespaceURI()))
			throw new EElXMLAdESError(725009, "Invalid XML element.");
		FXMLElement = Element;
		FID = Element.getAttribStrings("Id");
		FURI = Element.getAttribStrings("URI");
	}

	@Override
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		if (Document == null)
			throw new EElXMLAdESError(725002, "No XML document available.");
		TElXMLDOMElement result = Document.createElementNS(FNamespaceURI, FName);
		if (FID.length() > 0)
			result.setAttribStrings("Id", FID);
		// URI is always written, even when blank; Id only when set.
		result.setAttribStrings("URI", FURI);
		// The new element, not yet attached to any parent, becomes FXMLElement.
		FXMLElement = result;
		return result;
	}
}
