package ObnoRix.XML;

import java.util.ArrayDeque;

import org.freepascal.rtl.TObject;

/**
 * Builds element content for the elements' saveToXML. This base appends nodes as they are; push
 * and pop keep the enclosing elements for formatters that lay out by depth.
 */
public class TElXMLCustomFormatter extends TObject
{
	protected final ArrayDeque<TElXMLDOMElement> FParents = new ArrayDeque<TElXMLDOMElement>();

	public void push(TElXMLDOMElement Parent)
	{
		FParents.push(Parent);
	}

	public void pop()
	{
		FParents.pop();
	}

	public void appendElement(TElXMLDOMElement Parent, TElXMLDOMElement Child)
	{
		Parent.appendChild(Child);
	}

	/** Saves Element with this formatter and appends the result to Parent. */
	public TElXMLDOMElement appendElement(TElXMLDOMElement Parent, TElXMLCustomElement Element, TElXMLDOMDocument Document)
	{
		TElXMLDOMElement e = saveUnder(Parent, Element, Document);
		appendElement(Parent, e);
		return e;
	}

	public void appendElementWithText(TElXMLDOMNode Parent, TElXMLDOMNode Child, String Text, short TextType)
	{
		appendText(Child, Text, TextType);
		Parent.appendChild(Child);
	}

	public void appendText(TElXMLDOMNode Parent, String Text, short TextType)
	{
		SBXMLUtils.addTextToXMLElement(Text, Parent);
	}

	public TElXMLDOMElement insertBefore(TElXMLDOMElement Parent, TElXMLDOMNode RefChild, TElXMLCustomElement Element, TElXMLDOMDocument Document)
	{
		TElXMLDOMElement e = saveUnder(Parent, Element, Document);
		Parent.insertBefore(e, RefChild);
		return e;
	}

	/** Saves Element with this formatter while Parent is the current parent. */
	private TElXMLDOMElement saveUnder(TElXMLDOMElement Parent, TElXMLCustomElement Element, TElXMLDOMDocument Document)
	{
		push(Parent);
		try
		{
			return Element.saveToXML(Document, this);
		}
		finally
		{
			pop();
		}
	}
}
