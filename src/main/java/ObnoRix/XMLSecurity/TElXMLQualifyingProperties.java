/*
 * Maps a XAdES QualifyingProperties element to its Id and Target strings and an owned
 * SignedProperties object, and back. loadFromXML clears all state and checks the element's name
 * and namespace against FName and FNamespaceURI. It then passes any SignedProperties child to the
 * nested object. saveToXML rebuilds the element in a given document, and both methods record the
 * element they used in FXMLElement.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.XML.EElXMLAdESError;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;

/** XAdES QualifyingProperties: Target, Id and SignedProperties. */
public class TElXMLQualifyingProperties extends TElXMLAdESElement
{
	protected String FID = "";
	protected String FTarget = "";
	protected TElXMLSignedProperties FSignedProperties;

	public TElXMLQualifyingProperties(short AVersion)
	{
		super(AVersion, "QualifyingProperties", false);
		FSignedProperties = new TElXMLSignedProperties(AVersion);
	}

	public TElXMLSignedProperties getSignedProperties()
	{
		return FSignedProperties;
	}

	public String getTarget()
	{
		return FTarget;
	}

	public void setTarget(String Value)
	{
		FTarget = Value;
	}

	@Override
	public void clear()
	{
		super.clear();
		FID = "";
		FTarget = "";
		FSignedProperties.clear();
	}

	@Override
	public boolean isEmpty()
	{
		// The object counts as empty only when both attributes are blank and the nested
		// SignedProperties reports itself empty.
		return FID.length() == 0 && FTarget.length() == 0 && FSignedProperties.isEmpty();
	}

	@Override
	public void loadFromXML(TElXMLDOMElement Element)
	{
		// Clearing first means a missing SignedProperties child leaves the nested object cleared
		// rather than holding data from an earlier load.
		clear();
		if (Element == null)
			throw new EElXMLAdESError(725003, "No XML element available.");
		if (!FName.equals(Element.getLocalName()) || !FNamespaceURI.equals(Element.getNamespaceURI()))
			throw new EElXMLAdESError(725009, "Invalid XML element.");
		FXMLElement = Element;
		FID = Element.getAttribStrings("Id");
		FTarget = Element.getAttribStrings("Target");
		TElXMLDOMElement T = SBXMLSec.findChildElementXAdES(Element, "SignedProperties", FNamespaceURI);
		if (T != null)
			FSignedProperties.loadFromXML(T);
	}

	@Override
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		if (Document == null)
			throw new EElXMLAdESError(725002, "No XML document available.");
		TElXMLDOMElement result = Document.createElementNS(FNamespaceURI, FName);
		FXMLElement = result;
		if (FID.length() > 0)
			result.setAttribStrings("Id", FID);
		// Target is written even when blank, whereas Id is left out when blank.
		result.setAttribStrings("Target", FTarget);
		// An empty SignedProperties is omitted; with a formatter, placing the child is left to it.
		if (!FSignedProperties.isEmpty())
		{
			if (Formatter == null)
				result.appendChild(FSignedProperties.saveToXML(Document));
			else
				Formatter.appendElement(result, FSignedProperties, Document);
		}
		return result;
	}

	@Override
	public void Destroy()
	{
		// The nested object is owned here, so it is freed before the base teardown.
		FSignedProperties.Free();
		super.Destroy();
	}
}
