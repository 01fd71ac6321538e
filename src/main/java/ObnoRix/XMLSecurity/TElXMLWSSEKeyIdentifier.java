package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBUtils;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.system;

/**
 * WS-Security KeyIdentifier. Unlike the WSSE elements, it caches ID, types and Base64 value in
 * fields and builds a new element on save.
 */
public class TElXMLWSSEKeyIdentifier extends TElXMLCustomElement
{
	protected String FValue;
	protected String FID;
	protected String FEncodingType;
	protected String FValueType;
	
	static
	{
		fpc_init_typed_consts_helper();
	}

	/**
	* Get the key data, decoded from the Base64 value.
	* <p></p>
	* @return the raw key bytes.
	*/
	public final byte[] getData()
	{
		byte[] result = new byte[0];
		// Decodes FValue on every call, so a value stored through setValue must already be Base64
		// text.
		result = SBXMLUtils.convertFromBase64String(FValue);
		return result;
	}
	
	/**
	* Set the key data.
	* <p></p>
	* @param AValue the raw key bytes, stored Base64-encoded.
	*/
	public final void setData(byte[] AValue)
	{
		FValue = SBXMLUtils.convertToBase64String(AValue);
		// Marks the value as Base64Binary so the saved element declares its encoding. setValue
		// leaves FEncodingType untouched.
		FEncodingType = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary";
	}
	
	@Override
	public void Destroy()
	{
		String[] idRef = new String[1];
		system.fpc_initialize_array_unicodestring(idRef, 0);
		idRef[0] = FID;
		SBUtils.releaseString(idRef);
		FID = idRef[0];
		
		String[] valueTypeRef = new String[1];
		system.fpc_initialize_array_unicodestring(valueTypeRef, 0);
		valueTypeRef[0] = FValueType;
		SBUtils.releaseString(valueTypeRef);
		FValueType = valueTypeRef[0];
		
		String[] encTypeRef = new String[1];
		system.fpc_initialize_array_unicodestring(encTypeRef, 0);
		encTypeRef[0] = FEncodingType;
		SBUtils.releaseString(encTypeRef);
		FEncodingType = encTypeRef[0];
		
		String[] valueRef = new String[1];
		system.fpc_initialize_array_unicodestring(valueRef, 0);
		valueRef[0] = FValue;
		SBUtils.releaseString(valueRef);
		FValue = valueRef[0];
		
		super.Destroy();
	}
	
	@Override
	public void clear()
	{
		super.clear();
		
		FID = SBXMLDefs.EmptyXMLString;
		FValueType = SBXMLDefs.EmptyXMLString;
		FEncodingType = SBXMLDefs.EmptyXMLString;
		FValue = SBXMLDefs.EmptyXMLString;
	}
	
	@Override
	public void loadFromXML(TElXMLDOMElement Element)
	{
		// Fields are cleared before the checks, so a rejected element still wipes the previous
		// values.
		clear();
		if (Element != null)
		{
			// Only a KeyIdentifier in the secext namespace is accepted; 0 means equal.
			if ((system.fpc_unicodestr_compare_equal(((TElXMLDOMNode)Element).getLocalName(), "KeyIdentifier") == 0) &&
			(system.fpc_unicodestr_compare_equal(((TElXMLDOMNode)Element).getNamespaceURI(), "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd") == 0))
			{
				FXMLElement = Element;
				FID = SBXMLWSSCore.wsuGetElementId(FXMLElement);
				FEncodingType = FXMLElement.getAttribStrings("EncodingType");
				FValueType = FXMLElement.getAttribStrings("ValueType");
				// The text is stored as-is, not decoded; getData decodes it on demand.
				FValue = SBXMLUtils.getStrictTextFromXMLElement(Element);
			}
			else
			{
				throw new EElXMLWSSError(725009, "Invalid XML element.");
			}
		}
		else
		{
			throw new EElXMLWSSError(725003, "No XML element available.");
		}
	}
	
	@Override
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		TElXMLDOMElement result = null;
		if (Document != null)
		{
			// A fresh element is created on each call and FXMLElement is repointed to it. It is
			// not inserted into Document, so the caller must attach the returned element.
			result = Document.createElementNS("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd", "KeyIdentifier");
			FXMLElement = result;
			
			// Null or empty fields are left out rather than written as empty attributes.
			if (FID != null && FID.length() > 0)
			{
				SBXMLWSSCore.wsuSetElementId(FXMLElement, FID);
			}
			
			if (FEncodingType != null && FEncodingType.length() > 0)
			{
				FXMLElement.setAttribStrings("EncodingType", FEncodingType);
			}
			
			if (FValueType != null && FValueType.length() > 0)
			{
				FXMLElement.setAttribStrings("ValueType", FValueType);
			}
			
			if (FValue != null && FValue.length() > 0)
			{
				if (Formatter == null)
				{
					SBXMLUtils.addTextToXMLElement(FValue, result);
				}
				else
				{
					Formatter.appendText(result, FValue, (short) 1);
				}
			}
		}
		else
		{
			// A null document throws 725002 before any field is touched.
			throw new EElXMLWSSError(725002, "No XML document available.");
		}
		return result;
	}

	/**
	 * Fetch key value in Base64 format.
	 * @return the key value.
	 */
    public String getValue() {
    	String result = "";
        result = FValue;
        return result;
    }

    /**
     * Set key value.
     * @param value the key value.
     */
    public void setValue(String value) {
        FValue = value;
    }

    /**
     * Fetch identifier's ID.
     * @return the identifier's ID.
     */
    public String getID() {
    	 String result = "";
         result = FID;
         return result;
    }

    /**
     * Assign identifier's ID.
     * @param value the identifier's ID.
     */
    public void setID(String value) {
        FID = value;
    }

    /**
     * Fetch token value type.
     * @return the value type URI.
     */
    public String getValueType() {
       String result = "";
       result = FValueType;
       return result;
    }

    /**
     * Assign token value type.
     * @param value the value type URI.
     */
    public void setValueType(String value) {
        FValueType = value;
    }

    /**
     * Fetch token value encoding type.
     * @return the encoding type URI.
     */
    public String getEncodingType() {
    	 String result = "";
         result = FEncodingType;
         return result;
    }

    /**
     * Assign token value encoding type.
     * @param value the encoding type URI.
     */
    public void setEncodingType(String value) {
        FEncodingType = value;
    }	

    public static void fpc_init_typed_consts_helper() {}

}
