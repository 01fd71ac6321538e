/*
 * Models a XAdES SignedProperties element that carries an optional Id plus one
 * SignedSignatureProperties child and one SignedDataObjectProperties child. Each child is created
 * on first access with this object's FVersion, and clear and Destroy free both children.
 * loadFromXML resets the object, checks the element name and namespace, then loads each child that
 * is found in the same namespace. saveToXML writes the Id and any non-empty children in a fixed
 * order. The static create method builds an instance by reflectively calling a named factory on a
 * given class.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.EElXMLAdESError;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

/**
 * The TElXMLSignedProperties class represents the XAdES
 * &lt;SignedProperties&gt; element.
 * 
 */
public class TElXMLSignedProperties extends TElXMLAdESElement
{
	protected String FID;
	
	protected TElXMLSignedSignatureProperties FSignedSignatureProperties;
	
	protected TElXMLSignedDataObjectProperties FSignedDataObjectProperties;

	static
	{
		fpc_init_typed_consts_helper();
	}


	/**
	 * This attribute optionally identifies this element.
	 * 
	 */
	public String getID()
	{
		String result = "";
		result = FID;
		return result;
	}
	public void setID(String value)
	{
		FID = value;
	}


	/**
	 * This element contains all the XAdES elements that are signature
	 * properties.
	 * 
	 */
	public void setSignedSignatureProperties(TElXMLSignedSignatureProperties value)
	{
		FSignedSignatureProperties = value;
	}


	/**
	 * This element contains all the XAdES elements that are data object
	 * properties.
	 * 
	 */
	public void setSignedDataObjectProperties(TElXMLSignedDataObjectProperties value)
	{
		FSignedDataObjectProperties = value;
	}
	public final TElXMLSignedDataObjectProperties getSignedDataObjectProperties()
	{
		TElXMLSignedDataObjectProperties result = null;
		// Created lazily with the version passed to this object's constructor, so the child and
		// its parent use the same XAdES namespace version.
		if (FSignedDataObjectProperties == null)
			FSignedDataObjectProperties = new TElXMLSignedDataObjectProperties(super.FVersion);
			
		result = FSignedDataObjectProperties;
		return result;
	}
	public final TElXMLSignedSignatureProperties getSignedSignatureProperties()
	{
		TElXMLSignedSignatureProperties result = null;
		if (FSignedSignatureProperties == null)
			FSignedSignatureProperties = new TElXMLSignedSignatureProperties(super.FVersion);
			
		result = FSignedSignatureProperties;
		return result;
	}
	
	public TElXMLSignedProperties(short AVersion)
	{
		// Defaults the element name to "SignedProperties" and passes false for SupportedV141.
		super(AVersion, "SignedProperties", false);
		
		FID = SBXMLDefs.EmptyXMLString;
		FSignedSignatureProperties = null;
		FSignedDataObjectProperties = null;
	}
	
	public TElXMLSignedProperties(short AVersion, String AName)
	{
		super(AVersion, AName, false);
		
		FID = SBXMLDefs.EmptyXMLString;
		FSignedSignatureProperties = null;
		FSignedDataObjectProperties = null;
	}
	
	public TElXMLSignedProperties(short AVersion, String AName, boolean SupportedV141)
	{
		super(AVersion, AName, SupportedV141);
		
		FID = SBXMLDefs.EmptyXMLString;
		FSignedSignatureProperties = null;
		FSignedDataObjectProperties = null;
	}
	
	@Override
	public void Destroy()
	{
		Object[] os = new Object[] { FSignedSignatureProperties };
		SBUtils.freeAndNil(os);
		FSignedSignatureProperties = (TElXMLSignedSignatureProperties) os[0];
		Object[] os1 = new Object[] { FSignedDataObjectProperties };
		SBUtils.freeAndNil(os1);
		FSignedDataObjectProperties = (TElXMLSignedDataObjectProperties) os1[0];
		String[] ss = new String[] { FID };
		SBUtils.releaseString(ss);
		FID = ss[0];
		super.Destroy();
	}
	
	public void clear()
	{
		super.clear();
		
		FID = SBXMLDefs.EmptyXMLString;
		Object[] os = new Object[] { FSignedSignatureProperties };
		SBUtils.freeAndNil(os);
		FSignedSignatureProperties = (TElXMLSignedSignatureProperties) os[0];
		Object[] os1 = new Object[] { FSignedDataObjectProperties };
		SBUtils.freeAndNil(os1);
		FSignedDataObjectProperties = (TElXMLSignedDataObjectProperties) os1[0];
	}
	
	public boolean isEmpty()
	{
		boolean result = false;
		result = ((FID == null) ? 0 : FID.length()) == 0 && (FSignedSignatureProperties == null || FSignedSignatureProperties.isEmpty()) && (FSignedDataObjectProperties == null || FSignedDataObjectProperties.isEmpty());
		return result;
	}
	
	
	//! Reads all the information contained in the element.
	//! @param Element The XML element to load from.
	public void loadFromXML(TElXMLDOMElement Element)
	{
		TElXMLDOMElement T = null;
		// Clearing first means that a rejected element still leaves no previous Id or children
		// behind.
		clear();
		if ( Element == null)
			throw new EElXMLAdESError(725003, "No XML element available.");
			
		// The local name is compared case-insensitively, so "signedproperties" matches an FName of
		// "SignedProperties", while the namespace must match FNamespaceURI exactly.
		if ( !(Element instanceof TElXMLDOMElement) || system.fpc_unicodestr_compare_equal(SBStrUtils.lowerCase(Element.getLocalName()), SBStrUtils.lowerCase(super.FName)) != 0 || system.fpc_unicodestr_compare_equal(Element.getNamespaceURI(), super.FNamespaceURI) != 0 )
			throw new EElXMLAdESError(725009, "Invalid XML element.");
			
		FXMLElement = Element;
		FID = Element.getAttribStrings("Id");
		
		// Children are searched by name within FNamespaceURI, and a missing child leaves its field
		// null instead of creating an empty object.
		T = SBXMLSec.findChildElementXAdES(Element, "SignedSignatureProperties", super.FNamespaceURI);
		if (T != null)
			getSignedSignatureProperties().loadFromXML(T);
		
		T = SBXMLSec.findChildElementXAdES(Element, "SignedDataObjectProperties", super.FNamespaceURI);
		if (T != null)
			getSignedDataObjectProperties().loadFromXML(T);
	}
	
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		TElXMLDOMElement result = null;
		TElXMLDOMElement T = null;
		if ( Document == null)
			throw new EElXMLAdESError(725002, "No XML document available.");
			
		// Name and namespace come from the base element, so a subclass constructed with another
		// AName writes that name.
		result = Document.createElementNS(super.FNamespaceURI, super.FName);
		FXMLElement = result;
		
		if (((FID == null) ? 0 : FID.length()) > 0)
			result.setAttribStrings("Id", FID);
		
		// Empty children are skipped, so a document saved from a freshly created object contains
		// only the bare element and possibly its Id.
		if (FSignedSignatureProperties != null && !FSignedSignatureProperties.isEmpty())
			if (Formatter == null)
			{
				T = FSignedSignatureProperties.saveToXML(Document);
				result.appendChild(T);
			}
			else
				Formatter.appendElement(result, FSignedSignatureProperties, Document);
			
		if (FSignedDataObjectProperties != null && !FSignedDataObjectProperties.isEmpty())
			if (Formatter == null)
			{
				T = FSignedDataObjectProperties.saveToXML(Document);
				result.appendChild(T);
			}
			else
				Formatter.appendElement(result, FSignedDataObjectProperties, Document);
			
		return result;
	}

	public TElXMLSignedProperties()
	{
	}

	public static TElXMLSignedProperties create__fpcvirtualclassmethod__(Class<? extends TElXMLSignedProperties> c, short AVersion, String AName, boolean SupportedV141)
	{
		TElXMLSignedProperties result = null;
		result = new TElXMLSignedProperties(AVersion, AName, SupportedV141);
		return result;
	}

	// Looks up create__fpcvirtualclassmethod__ on the given class, so subclasses can supply their own
	public static TElXMLSignedProperties create(Class<? extends TElXMLSignedProperties> c, short AVersion, String AName, boolean SupportedV141)
	{
		TElXMLSignedProperties result = null;
		VirtualCreateProcVar pv = new VirtualCreateProcVar();
		// The leading Class entry matches the first parameter of create__fpcvirtualclassmethod__,
		// which is how the lookup on c finds that signature.
		Class[] argTypes = new Class[] { Class.class, short.class, String.class, boolean.class };
		// The configured proc-var is deep-copied into pv, and the call is then made through that
		// copy.
		new VirtualCreateProcVar(c, "create__fpcvirtualclassmethod__", argTypes).fpcDeepCopy(pv);
		result = pv.invoke(AVersion, AName, SupportedV141);
		return result;
	}

	public static void fpc_init_typed_consts_helper()
	{
	}


	private static final class VirtualCreateProcVar extends FpcBaseProcVarType
	{
		public VirtualCreateProcVar(Object inst, String methodName, Class[] argTypes)
		{
			super(inst, methodName, argTypes);
		}
		public VirtualCreateProcVar(TMethod meth)
		{
			super(meth);
		}
		public VirtualCreateProcVar()
		{
		}
		/**
		 * Boxes the three arguments into an Object array in declaration order and casts the
		 * reflective call's result back to TElXMLSignedProperties.
		 */
		public final TElXMLSignedProperties invoke(short AVersion, String AName, boolean SupportedV141)
		{
			TElXMLSignedProperties result = null;
			Object[] tmpArgs = new Object[3];
			(tmpArgs)[0] = AVersion;
			(tmpArgs)[1] = AName;
			(tmpArgs)[2] = SupportedV141;
			result = (TElXMLSignedProperties)invokeObjectFunc(tmpArgs);
			return result;
		}
	}
}
