package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.EElXMLAdESError;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

/**
 * This class represents XAdES <DigestAlgAndValue> element.
 */
public class TElXMLDigestAlgAndValue extends TElXMLAdESElement {

	// Stores DigestMethod child element.
	protected String FDigestMethod;
	// Stores DigestValue child element.
	protected byte[] FDigestValue;

	static
	{
		fpc_init_typed_consts_helper();
	}

	// Assigns DigestValue child element.
	public final void setDigestValue(byte[] Value)
	{
		// A copy is stored, so the caller's array stays independent of this element.
		FDigestValue = SBUtils.cloneArray(Value);
	}

  // Creates an instance of TElXMLDigestAlgAndValue class.
	public TElXMLDigestAlgAndValue(short AVersion)
	{
		this(AVersion, "DigestAlgAndValue");
	}

  // Creates an instance of TElXMLDigestAlgAndValue class with specified XML element local name.
	public TElXMLDigestAlgAndValue(short AVersion, String AName)
	{
		this(AVersion, AName, false);
	}

  // Creates an instance of TElXMLDigestAlgAndValue class with specified XML element local name.
	public TElXMLDigestAlgAndValue(short AVersion, String AName, boolean SupportedV141)
	{
      super(AVersion, AName, SupportedV141);
		FDigestMethod = SBXMLDefs.EmptyXMLString;
		FDigestValue = new byte [0];
	}

  // Destroys an instance of the TElXMLDigestAlgAndValue class.
	public void Destroy()
	{
		byte[][] buf = {FDigestValue}; SBUtils.releaseArray(buf); FDigestValue = buf[0];
		String[] FStrs = {FDigestMethod}; SBUtils.releaseString(FStrs); FDigestMethod = FStrs[0];
		super.Destroy();;
	}

	/**
	 * Copies content of the specified AdES element to the current element instance.
	 * 
	 * Description:
	 * 
	 * Use the Assign method to copy contents of the specified AdES element to the current element instance.
	 * The element assigned to the current instance must be of the same type.
	 * <b>Source</b> is the element to be copied to the current instance.
	 * 
	 * This method overrides TElXMLCustomElement.Assign.
	 */
	public void assign(TElXMLAdESElement Source)
	{
		// Only another TElXMLDigestAlgAndValue, or a subclass of it, is accepted; other AdES
		// elements throw.
		if (!(Source instanceof TElXMLDigestAlgAndValue))
			throw new EElXMLAdESError(726275, "Invalid type cast");
		super.assign(Source);
		FDigestMethod = ((TElXMLDigestAlgAndValue)Source).FDigestMethod;
		// The digest is cloned so the two instances do not share one array.
		FDigestValue = SBUtils.cloneArray(((TElXMLDigestAlgAndValue)Source).FDigestValue);
	}

	/**
	 * Erases contents of the AdES element instance.
	 * 
	 * Description:
	 * 
	 * Use the Clear method to erase current contents of the AdES element.
	 * 
	 * This method overrides TElXMLCustomElement.Clear.
	 */
	public void clear()
	{
		super.clear();
		FDigestMethod = SBXMLDefs.EmptyXMLString;
		FDigestValue = new byte [0];
	}

	/**
	 * Indicates whether the corresponding XAdES element is empty, that is, does not have enough information.
	 * 
	 * Description:
	 * 
	 * Use the IsEmpty method to learn whether the corresponding XAdES element is empty,
	 * that is, does not contain enough information to be saved to an XML document.
	 * 
	 * The DigestAlgAndValue element is considered 'empty' if both the DigestMethod
	 * and the DigestValue are empty.
	 * 
	 * This method overrides TElXMLCustomElement.IsEmpty.
	 */
	public boolean isEmpty()
	{
		boolean result=false;
		// Null counts as empty, which covers instances from the no-argument constructor. If only
		// one of the two fields is set, the element is not empty.
		result = (((FDigestMethod != null ? FDigestMethod.length() : 0) == 0 ) && ((FDigestValue != null ? FDigestValue.length : 0) == 0 ));
		return result;
	}

	/**
	 * Loads the XAdES element contents from an XML document element.
	 * 
	 * Description:
	 * 
	 * Use the LoadFromXML method to load the XAdES element contents from an XML document element.
	 * <b>Element</b> is an XML element to be used as the XAdES element contents source.
	 * The XML element must be a valid.
	 * 
	 * DigestAlgAndValue element containing proper DigestMethod and DigestValue child elements.
	 * 
	 * This method overrides TElXMLCustomElement.LoadFromXML.
	 */
	public void loadFromXML(TElXMLDOMElement Element)
	{
		TElXMLDOMElement T = null;
		// Clearing happens before validation, so a rejected element still leaves this instance
		// emptied.
		clear();
		if (Element != null)
		{
			// The local name is compared case-insensitively, but the namespace URI must match
			// exactly.
			if (!(Element instanceof TElXMLDOMElement) || 
				system.fpc_unicodestr_compare_equal(SBStrUtils.lowerCase(Element.getLocalName()), SBStrUtils.lowerCase(super.FName)) != 0 ||
				system.fpc_unicodestr_compare_equal(Element.getNamespaceURI(), super.FNamespaceURI) != 0)
				throw new EElXMLAdESError(725009, "Invalid XML element.");
			super.FXMLElement = Element;
			// Version 1 keeps the child elements in the XAdES namespace, others in the XML-DSig one
			if (super.FVersion != 1)
				T = SBXMLSec.findChildElementSig(Element, "DigestMethod");
			else
				T = SBXMLSec.findChildElementXAdES(Element, "DigestMethod", super.FNamespaceURI);
			// A missing DigestMethod or DigestValue child is not an error; the field just stays
			// empty.
			if (T != null)
				FDigestMethod = T.getAttribStrings("Algorithm");
			if (super.FVersion != 1)
				T = SBXMLSec.findChildElementSig(Element, "DigestValue");
			else
				T = SBXMLSec.findChildElementXAdES(Element, "DigestValue", super.FNamespaceURI);
			if (T != null)
				FDigestValue = SBXMLUtils.convertFromBase64String(SBXMLUtils.getTextFromXMLElement(T));
		}
		else
			throw new EElXMLAdESError(725003, "No XML element available.");
	}

	/**
	 * Saves the contents of the XAdES element to an XML document.
	 * 
	 * Description:
	 * 
	 * Use the SaveToXML method to save the XAdES element contents to an XML document.
	 * <b>Document</b> is an XML document to be filled with the XAdES element contents.
	 * <b>Formatter</b> is an optional formatter used to append the child elements.
	 * 
	 * As a result, DigestAlgAndValue element is made, containing proper DigestMethod
	 * and DigestValue child elements.
	 * 
	 * This method overrides TElXMLCustomElement.SaveToXML.
	 */
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		TElXMLDOMElement result = null;
		String s = "";
		Object o = null;
		TElXMLDOMElement T = null;
		if (Document != null)
		{
			result = Document.createElementNS(super.FNamespaceURI, super.FName);
			super.FXMLElement = result;
			// The child namespace must match the one loadFromXML searches for this version, or
			// saved output will not load back.
			if (super.FVersion != 1)
				T = Document.createElementNS("http://www.w3.org/2000/09/xmldsig#", "DigestMethod");
			else
				T = Document.createElementNS(super.FNamespaceURI, "DigestMethod");
			// The Algorithm attribute is written even when the method is empty.
			T.setAttribStrings("Algorithm", FDigestMethod);
			if (Formatter == null)
			{
				result.appendChild(T);
			}
			else
			{
				Formatter.appendElement(result, T);
			}
			if (super.FVersion != 1)
				T = Document.createElementNS("http://www.w3.org/2000/09/xmldsig#", "DigestValue");
			else
				T = Document.createElementNS(super.FNamespaceURI, "DigestValue");
			// An empty digest produces an empty DigestValue element rather than omitting it.
			s = SBXMLUtils.convertToBase64String(FDigestValue);
			if (Formatter == null)
			{
				SBXMLUtils.addTextToXMLElement(s, T);
				result.appendChild(T);
			}
			else
			{
				Formatter.appendElementWithText(result, T, s, (short)1);
			}
			String[] FStrs = {s}; SBUtils.releaseString(FStrs); s = FStrs[0];
		}
		else
			throw new EElXMLAdESError(725002, "No XML document available.");
		return result;
	}

	/**
	 * Stores DigestMethod child element.
	 */
	public String getDigestMethod()
	{
		String result = "";
		result = FDigestMethod;
		return result;
	}

	public void setDigestMethod(String digestMethod)
	{
		FDigestMethod = digestMethod;
	}

	/**
	 * Stores DigestValue child element.
	 */
	public byte[] getDigestValue()
	{
		byte[] result = new byte[0];
		// The internal array is returned without a copy, so changes by the caller alter this
		// element.
		result = FDigestValue;
		return result;
	}

  /**
   * This constructor leaves FDigestMethod and FDigestValue unset (null).
   */
  public TElXMLDigestAlgAndValue() { super(); }

	public static TElXMLDigestAlgAndValue create__fpcvirtualclassmethod__(Class<? extends TElXMLDigestAlgAndValue> c, short AVersion, String AName, boolean SupportedV141) 
	{
		TElXMLDigestAlgAndValue result;
		Object o = null;
		result = new TElXMLDigestAlgAndValue(AVersion, AName, SupportedV141);
		return result;
	}

	private static final class VirtualClassMethodPv extends FpcBaseProcVarType {

		public VirtualClassMethodPv(Object inst, String methodName, Class[] argTypes)
		{
			super(inst, methodName, argTypes);
		}

		public VirtualClassMethodPv(TMethod meth)
		{
			super(meth);
		}

		public VirtualClassMethodPv() { super(); }

		public final TElXMLDigestAlgAndValue invoke(short AVersion, String AName, boolean SupportedV141)
		{
			TElXMLDigestAlgAndValue result = null;
			Object[] params = new Object[3];
			Object[] outParams = params;
			// The boxed values must follow the order and types of the factory method's parameters.
			params[0] = AVersion;
			params[1] = AName;
			params[2] = SupportedV141;
			result = (TElXMLDigestAlgAndValue)invokeObjectFunc(outParams);
			return result;
		}

	}

	public static TElXMLDigestAlgAndValue create(Class<? extends TElXMLDigestAlgAndValue> c, short AVersion, String AName, boolean SupportedV141) 
	{
		VirtualClassMethodPv pv = new VirtualClassMethodPv();
		Object o = null;
		// The factory is looked up by name through c with these parameter types, so renaming it or
		// changing its signature breaks create.
		new VirtualClassMethodPv(c, "create__fpcvirtualclassmethod__", new Class[]{Class.class, short.class, String.class, boolean.class}).fpcDeepCopy(pv);
		return pv.invoke(AVersion, AName, SupportedV141);
	}

	public static void fpc_init_typed_consts_helper() {}

} // class TElXMLDigestAlgAndValue
