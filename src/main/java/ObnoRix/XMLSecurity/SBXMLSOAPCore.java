package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.system;

public final class SBXMLSOAPCore
{
	public static final short SOAP_v1_1 = 1;
	public static final short SOAP_v1_2 = 2;
	public static final String SSOAPUnsupportedOperation = "This operation is not supported";
	public static final String SSOAPDocumentElementExists = "The XML document already contains a DocumentElement";
	public static final String SSOAPEnvelopeBodyElementExists = "SOAP envelope already contain a Body element";
	public static final String SSOAPEnvelopeHeaderElementExists = "SOAP envelope already contain a Header element";
	public static final String SSOAPHeaderElementNotLoaded = "Header element is not loaded";
	public static final String SSOAPHeaderBlockNotLoaded = "Header block is not loaded";
	public static final String SSOAPBodyElementNotLoaded = "Body element is not loaded";
	public static final String getSOAPNamespaceURI(short Version)
	{
		String Result = "";
		
		if (Version >= 1)
			switch (Version)
			{
				case SOAP_v1_1:
				{
					Result = "http://schemas.xmlsoap.org/soap/envelope/";
					break;
				}
				case SOAP_v1_2:
				{
					Result = SBXMLDefs.xmlSOAPEnvelopeNamespace_v1_2.getDefaultVersion();
					break;
				}
				default:
				{
					Result = "http://schemas.xmlsoap.org/soap/envelope/";
					break;
				}
			}
		else
		{
			Result = "http://schemas.xmlsoap.org/soap/envelope/";
		}
		
		return Result;
	}
	
	public static final String soapSecGetElementId(TElXMLDOMElement Element)
	{
		String Result = "";
		TElXMLDOMNode Node = null;
		int i = 0;
		
		Node = null;
		
		if (Element == null)
		{
			throw new EElXMLSOAPError(725003, "No XML element available." );
		}
		
		Result = "";
		i = 0;
		while (i <= Element.getAttributes().getCount() - 1)
		{
			Node = Element.getAttributes().getItem(i);
			if ((Node.getNodeType() == 2) && (((system.fpc_unicodestr_compare_equal(Node.getLocalName(), "") == 0) || (system.fpc_unicodestr_compare_equal(Node.getLocalName(), "") == 0)) || (system.fpc_unicodestr_compare_equal(Node.getLocalName(), "") == 0)) && ((system.fpc_unicodestr_compare_equal(Node.getNamespaceURI(), "http://schemas.xmlsoap.org/soap/security/2000-12") == 0) || SBStrUtils.stringIsEmpty(Node.getNamespaceURI())))
			{
				Result = Node.getNodeValue();
				break;
			}
			i++;
		}
		
		return Result;
	}
	
	public static final void soapSecSetElementId(TElXMLDOMElement Element, String Value)
	{
		TElXMLDOMNode Node = null;
		int i = 0;
		
		Node = null;
		
		if (Element == null)
		{
			throw new EElXMLSOAPError(725003, "No XML element available." );
		}
		
		i = 0;
		while (i <= Element.getAttributes().getCount() - 1)
		{
			Node = Element.getAttributes().getItem(i);
			if ((Node.getNodeType() == 2) && (((system.fpc_unicodestr_compare_equal(Node.getLocalName(), "") == 0) || (system.fpc_unicodestr_compare_equal(Node.getLocalName(), "") == 0)) || (system.fpc_unicodestr_compare_equal(Node.getLocalName(), "") == 0)) && ((system.fpc_unicodestr_compare_equal(Node.getNamespaceURI(), "http://schemas.xmlsoap.org/soap/security/2000-12") == 0) || SBStrUtils.stringIsEmpty(Node.getNamespaceURI())))
			{
				Node.setNodeValue(Value);
				return;
			}
			i++;
		}
		
		Element.setAttributeNS("http://schemas.xmlsoap.org/soap/security/2000-12", "", Value);
	}
	
}
