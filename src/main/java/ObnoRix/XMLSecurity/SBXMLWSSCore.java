/*
 * Reads and writes the Id attribute in the WS-Security utility namespace on an element.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.XML.TElXMLDOMElement;

/** The wsu:Id attribute of WS-Security elements. */
public final class SBXMLWSSCore
{
	static final String WSU_NS = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";

	static
	{
		fpc_init_typed_consts_helper();
	}

	public static String wsuGetElementId(TElXMLDOMElement Element)
	{
		org.w3c.dom.Element e = (org.w3c.dom.Element)Element.getNode();
		// Matched by namespace and local name, so any prefix bound to that namespace works; an
		// absent attribute gives an empty string.
		return e.getAttributeNS(WSU_NS, "Id");
	}

	public static void wsuSetElementId(TElXMLDOMElement Element, String Value)
	{
		// Always written with the wsu prefix; canonicalize's namespace pass adds the matching
		// xmlns:wsu declaration if none is in scope.
		Element.setAttributeNS(WSU_NS, "wsu:Id", Value);
	}

	public static void fpc_init_typed_consts_helper()
	{
	}
}
