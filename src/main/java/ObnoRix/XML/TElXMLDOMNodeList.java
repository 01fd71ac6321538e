package ObnoRix.XML;

import org.freepascal.rtl.TObject;
import org.w3c.dom.NodeList;

/** The (live) list of the children of a node. */
public class TElXMLDOMNodeList extends TObject
{
	protected final NodeList FList;

	/** The children of Root (OwnRoot: Root is a holder made for the list). */
	public TElXMLDOMNodeList(TElXMLDOMNode Root, boolean OwnRoot)
	{
		FList = Root.FNode.getChildNodes();
	}

	public int getLength()
	{
		return FList.getLength();
	}

	public TElXMLDOMNode getItem(int Index)
	{
		return TElXMLDOMNode.wrap(FList.item(Index));
	}
}
