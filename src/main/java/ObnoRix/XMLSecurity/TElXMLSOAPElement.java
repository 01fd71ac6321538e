/*
 * Wraps an existing or newly inserted SOAP element identified by version, namespace and local
 * name. loadFromXML accepts only an element matching both the namespace and the name, and
 * saveToXML always refuses, so instances work on the DOM in place.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;

/**
 * A SOAP envelope element, worked on in place. An empty namespace means the SOAP namespace of
 * the version.
 */
public class TElXMLSOAPElement extends TElXMLCustomElement
{
	protected short FVersion;
	protected String FNamespaceURI;
	protected String FName;

	/**
	 * Leaves the three fields unset; loadFromXML compares against FName and FNamespaceURI, so both
	 * must be filled before it is called.
	 */
	public TElXMLSOAPElement()
	{
	}

	public TElXMLSOAPElement(short AVersion, String ANamespaceURI, String AName)
	{
		FVersion = AVersion;
		// A null or blank namespace falls back to the SOAP namespace of AVersion, so callers can
		// pass "" to mean the envelope's own namespace.
		FNamespaceURI = ANamespaceURI == null || ANamespaceURI.length() == 0 ? SBXMLSOAPCore.getSOAPNamespaceURI(AVersion) : ANamespaceURI;
		FName = AName;
	}

	/** Makes the element in ParentElement, before BeforeChild or at the end. */
	public TElXMLSOAPElement(TElXMLDOMElement ParentElement, TElXMLDOMElement BeforeChild, short AVersion, String ANamespaceURI, String AName)
	{
		// Chaining resolves FNamespaceURI first, which createElementNS below depends on.
		this(AVersion, ANamespaceURI, AName);
		if (ParentElement == null)
			throw new EElXMLSOAPError(725003, "No XML element available.");
		// The element is made by the parent's own document, so it can be inserted without
		// importing.
		FXMLElement = ParentElement.getOwnerDocument().createElementNS(FNamespaceURI, FName);
		ParentElement.insertBefore(FXMLElement, BeforeChild);
	}

	@Override
	public void loadFromXML(TElXMLDOMElement Element)
	{
		// clear runs before the checks, so a rejected element still leaves the object cleared.
		clear();
		if (Element == null)
			throw new EElXMLSOAPError(725003, "No XML element available.");
		if (!FName.equals(Element.getLocalName()) || !FNamespaceURI.equals(Element.getNamespaceURI()))
			throw new EElXMLSOAPError(725009, "Invalid XML element.");
		FXMLElement = Element;
	}

	@Override
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		throw new EElXMLSOAPError(729093, SBXMLSOAPCore.SSOAPUnsupportedOperation);
	}
}
