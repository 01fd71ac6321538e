package ObnoRix.XMLSecurity;

import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;

/** An element in a SOAP Body (any name), worked on in place. */
public class TElXMLSOAPBodyEntry extends TElXMLCustomElement
{
	/** The SOAP namespace of the envelope. */
	protected String FSOAPNamespaceURI;

	public TElXMLSOAPBodyEntry(String ASOAPNamespaceURI)
	{
		FSOAPNamespaceURI = ASOAPNamespaceURI;
	}

	@Override
	public void loadFromXML(TElXMLDOMElement Element)
	{
		if (Element == null)
			throw new EElXMLSOAPError(725003, "No XML element available.");
		FXMLElement = Element;
	}

	@Override
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		throw new EElXMLSOAPError(729093, SBXMLSOAPCore.SSOAPUnsupportedOperation);
	}
}
