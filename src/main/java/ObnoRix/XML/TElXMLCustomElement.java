package ObnoRix.XML;

import org.freepascal.rtl.TObject;

/** Base of the objects that load from and save to an XML element. */
public abstract class TElXMLCustomElement extends TObject
{
	/** The element last loaded from or saved to. */
	public TElXMLDOMElement FXMLElement;

	public void clear()
	{
	}

	public abstract void loadFromXML(TElXMLDOMElement Element);

	public abstract TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter);

	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document)
	{
		return saveToXML(Document, null);
	}

	public TElXMLDOMElement getXMLElement()
	{
		return FXMLElement;
	}

	public void setXMLElement(TElXMLDOMElement Value)
	{
		FXMLElement = Value;
	}
}
