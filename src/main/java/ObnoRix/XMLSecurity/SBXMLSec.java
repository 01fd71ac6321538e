package ObnoRix.XMLSecurity;

import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLDOMElement;

/** Lookups of XML-DSig and XAdES child elements. */
public final class SBXMLSec
{
	static final String DSIG_NS = "http://www.w3.org/2000/09/xmldsig#";
	static final String XENC_NS = "http://www.w3.org/2001/04/xmlenc#";

	static
	{
		fpc_init_typed_consts_helper();
	}

	/** The first child of the local name in the XML-DSig namespace or with the "ds" prefix. */
	public static TElXMLDOMElement findChildElementSig(TElXMLDOMElement Element, String LocalName)
	{
		return SBXMLUtils.findChildElement(Element, LocalName, DSIG_NS, "ds");
	}

	public static TElXMLDOMElement findChildElementXAdES(TElXMLDOMElement Element, String LocalName, String NamespaceURI)
	{
		return SBXMLUtils.findChildElement(Element, LocalName, NamespaceURI, null);
	}

	public static void fpc_init_typed_consts_helper()
	{
	}
}
