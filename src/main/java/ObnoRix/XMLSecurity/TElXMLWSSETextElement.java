/*
 * Adds no members of its own; each constructor hands its arguments to the matching
 * TElXMLWSSEElement constructor.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.XML.TElXMLDOMElement;

/** A WS-Security element that holds text. */
public class TElXMLWSSETextElement extends TElXMLWSSEElement
{
	public TElXMLWSSETextElement()
	{
	}

	public TElXMLWSSETextElement(String AName)
	{
		super(AName);
	}

	public TElXMLWSSETextElement(TElXMLDOMElement ParentElement)
	{
		super(ParentElement);
	}

	public TElXMLWSSETextElement(TElXMLDOMElement ParentElement, String AName)
	{
		super(ParentElement, AName);
	}
}
