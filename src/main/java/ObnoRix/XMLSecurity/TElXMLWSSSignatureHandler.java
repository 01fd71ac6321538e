/*
 * Plugs into the SOAP signature handler dispatch under the name "WSS". It claims a signature when
 * that is a ds:Signature directly inside a wsse:Security element of the WS-Security 1.0 namespace,
 * and its class-method create makes a fresh handler.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.XML.TElXMLDOMElement;

/** Handles a ds:Signature held in a wsse:Security header (OASIS WS-Security 1.0). */
public class TElXMLWSSSignatureHandler extends TElXMLSOAPCustomSignatureHandler
{
	static final String WSSE_NS = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";

	public static String getName__fpcvirtualclassmethod__(Class<? extends TElXMLSOAPCustomSignatureHandler> self)
	{
		return "WSS";
	}

	public static boolean isSignatureSupported__fpcvirtualclassmethod__(Class<? extends TElXMLSOAPCustomSignatureHandler> self, TElXMLDOMElement Signature)
	{
		// Shares the parent test with the SOAP-SEC handler, differing only in namespace and local
		// name.
		return TElXMLSOAPSignatureHandler.isSignatureIn(Signature, WSSE_NS, "Security");
	}

	public static TElXMLSOAPCustomSignatureHandler create__fpcvirtualclassmethod__(Class<? extends TElXMLSOAPCustomSignatureHandler> self)
	{
		return new TElXMLWSSSignatureHandler();
	}
}
