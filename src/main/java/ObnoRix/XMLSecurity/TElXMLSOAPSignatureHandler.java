package ObnoRix.XMLSecurity;

import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

/** Handles a ds:Signature held in a SOAP-SEC:Signature header entry (SOAP Security Extensions). */
public class TElXMLSOAPSignatureHandler extends TElXMLSOAPCustomSignatureHandler
{
	static final String SOAP_SEC_NS = "http://schemas.xmlsoap.org/soap/security/2000-12";

	public static String getName__fpcvirtualclassmethod__(Class<? extends TElXMLSOAPCustomSignatureHandler> self)
	{
		return "SOAP-SEC";
	}

	public static boolean isSignatureSupported__fpcvirtualclassmethod__(Class<? extends TElXMLSOAPCustomSignatureHandler> self, TElXMLDOMElement Signature)
	{
		return isSignatureIn(Signature, SOAP_SEC_NS, "Signature");
	}

	public static TElXMLSOAPCustomSignatureHandler create__fpcvirtualclassmethod__(Class<? extends TElXMLSOAPCustomSignatureHandler> self)
	{
		return new TElXMLSOAPSignatureHandler();
	}

	/** Whether Signature is a ds:Signature whose parent element has the namespace and local name. */
	static boolean isSignatureIn(TElXMLDOMElement Signature, String NamespaceURI, String LocalName)
	{
		if (Signature == null || !"Signature".equals(Signature.getLocalName()) || !SBXMLSec.DSIG_NS.equals(Signature.getNamespaceURI()))
			return false;
		TElXMLDOMNode p = Signature.getParentNode();
		return p instanceof TElXMLDOMElement && LocalName.equals(p.getLocalName()) && NamespaceURI.equals(p.getNamespaceURI());
	}
}
