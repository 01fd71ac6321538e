/*
 * Exposes an element's attribute map by index, wrapping each attribute node on request through
 * TElXMLDOMNode.wrap.
 */
package ObnoRix.XML;

import org.freepascal.rtl.TObject;
import org.w3c.dom.NamedNodeMap;

/** The attributes of an element. */
public class TElXMLDOMNamedNodeMap extends TObject
{
	protected final NamedNodeMap FMap;

	TElXMLDOMNamedNodeMap(NamedNodeMap AMap)
	{
		FMap = AMap;
	}

	public int getCount()
	{
		return FMap.getLength();
	}

	public TElXMLDOMNode getItem(int Index)
	{
		return TElXMLDOMNode.wrap(FMap.item(Index));
	}
}
