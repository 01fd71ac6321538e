package ObnoRix.XMLSecurity;

import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMNode;

/** A KeyInfo child this library does not read; it is saved back as loaded. */
public class TElXMLKeyInfoNode extends TElXMLKeyInfoItem
{
	protected TElXMLDOMNode FNode;
	protected boolean FCopyOnLoad;

	/** With CopyOnLoad a copy of the loaded node is kept, else the node itself. */
	public TElXMLKeyInfoNode(boolean CopyOnLoad)
	{
		FCopyOnLoad = CopyOnLoad;
	}

	@Override
	public void loadFromXML(TElXMLDOMNode Node)
	{
		FNode = FCopyOnLoad ? Node.cloneNode(true) : Node;
	}

	@Override
	public TElXMLDOMNode saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		return FNode == null ? null : FNode.cloneNode(true, Document);
	}
}
