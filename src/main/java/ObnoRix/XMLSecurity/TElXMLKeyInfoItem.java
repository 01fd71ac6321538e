/*
 * Sets the contract for each KeyInfo child: a subclass reads itself from a DOM node and builds a
 * new node in a given document.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.TObject;

/** One child of a KeyInfo element. */
public abstract class TElXMLKeyInfoItem extends TObject
{
	public abstract void loadFromXML(TElXMLDOMNode Node);

	public abstract TElXMLDOMNode saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter);
}
