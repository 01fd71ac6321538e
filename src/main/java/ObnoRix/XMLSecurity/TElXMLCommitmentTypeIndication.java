/*
 * Models a CommitmentTypeIndication element, which holds an object identifier, either a list of
 * object-reference strings or an all-signed-data-objects flag, and an optional list of qualifiers.
 * loadFromXML empties the object and checks the element's name and namespace against FName and
 * FNamespaceURI. It then fills the identifier, the flag, the references and the qualifiers from
 * child elements. saveToXML writes them back in the same order, and when a formatter is given it
 * routes every append through that formatter. The versioned constructors create the three owned
 * members, Destroy frees them, and clear only empties them.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStringList;
import ObnoRix.XML.EElXMLAdESError;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

public class TElXMLCommitmentTypeIndication extends TElXMLAdESElement 
{
    /**
     * When true, saveToXML writes an AllSignedDataObjects element and skips every ObjectReference
     * entry, even if FObjectReference still holds some.
     */
    protected boolean FAllSignedDataObjects;
    protected TElXMLObjectIdentifier FCommitmentTypeId;
    protected TElXMLAnyTypeList FCommitmentTypeQualifiers;
    protected TElStringList FObjectReference;

    public TElXMLCommitmentTypeIndication(short AVersion)
    {
    	super (AVersion, "CommitmentTypeIndication", false);
        FCommitmentTypeId = new TElXMLObjectIdentifier(AVersion, "CommitmentTypeId");
        FCommitmentTypeQualifiers = new TElXMLAnyTypeList();
        FObjectReference = new TElStringList();
        FAllSignedDataObjects = false;
    }

    public TElXMLCommitmentTypeIndication(short AVersion, String AName)
    {
    	super (AVersion, AName, false);
        FCommitmentTypeId = new TElXMLObjectIdentifier(AVersion, "CommitmentTypeId");
        FCommitmentTypeQualifiers = new TElXMLAnyTypeList();
        FObjectReference = new TElStringList();
        FAllSignedDataObjects = false;
    }

    public TElXMLCommitmentTypeIndication(short AVersion, String AName, boolean SupportedV141)
    {
    	super (AVersion, AName, SupportedV141);
        FCommitmentTypeId = new TElXMLObjectIdentifier(AVersion, "CommitmentTypeId");
        FCommitmentTypeQualifiers = new TElXMLAnyTypeList();
        FObjectReference = new TElStringList();
        FAllSignedDataObjects = false;
    }

    /**
     * Each member goes through freeAndNil in a one-element array, and the field is then reassigned
     * from os[0], so it takes whatever value the call left there.
     */
    public void Destroy()
    {
        Object[] os = new Object[] { FObjectReference };
        SBUtils.freeAndNil(os);
        FObjectReference = (TElStringList) os[0];
        Object[] os1 = new Object[] { FCommitmentTypeId };
        SBUtils.freeAndNil(os1);
        FCommitmentTypeId = (TElXMLObjectIdentifier) os1[0];
        Object[] os2 = new Object[] { FCommitmentTypeQualifiers };
        SBUtils.freeAndNil(os2);
        FCommitmentTypeQualifiers = (TElXMLAnyTypeList) os2[0];
        super.Destroy();
    }

    public void clear()
    {
        super.clear();
        FCommitmentTypeId.clear();
        FCommitmentTypeQualifiers.clear();
        FObjectReference.clear();
        FAllSignedDataObjects = false;
    }

    /**
     * Returns true only when the flag is false, the identifier is empty and both lists have no
     * entries; any one of these being set makes the element non-empty.
     */
    public boolean isEmpty()
    {
        boolean result = false;
        if (FAllSignedDataObjects || !(FCommitmentTypeId.isEmpty()) || FCommitmentTypeQualifiers.getCount() != 0 || FObjectReference.getCount() != 0)
            result = false;
        else
            result = true;
        return result;
    }

    public void loadFromXML(TElXMLDOMElement Element)
    {
        TElXMLDOMNode Node;
        TElXMLDOMElement Child;
        TElXMLCommitmentTypeQualifier CommitmentTypeQualifier;
        CommitmentTypeQualifier = null;
        // clear runs before any check, so a call that throws on a bad element still leaves this
        // object emptied.
        clear();
        if (Element == null)
            throw new EElXMLAdESError(725003, "No XML element available.");
        // Both local names are lowercased first, so an element named "commitmenttypeindication"
        // matches FName "CommitmentTypeIndication"; the namespace URI gets no such treatment, and
        // any nonzero comparison result rejects the element.
        if (!(Element instanceof TElXMLDOMElement) || 
        	system.fpc_unicodestr_compare_equal(SBStrUtils.lowerCase(((TElXMLDOMNode)Element).getLocalName()), SBStrUtils.lowerCase(FName)) != 0 || 
           system.fpc_unicodestr_compare_equal(Element.getNamespaceURI(), FNamespaceURI) != 0)
            throw new EElXMLAdESError(725009, "Invalid XML element.");
        FXMLElement = Element;
        Node = SBXMLSec.findChildElementXAdES(Element, "CommitmentTypeId", FNamespaceURI);
        if (Node != null)
            FCommitmentTypeId.loadFromXML((TElXMLDOMElement) Node);
        // Only the presence of AllSignedDataObjects is used; its content is ignored.
        Node = SBXMLSec.findChildElementXAdES(Element, "AllSignedDataObjects", FNamespaceURI);
        if (Node != null)
            FAllSignedDataObjects = true;
        // ObjectReference children are matched by lowercased local name only, without the
        // namespace filter used for the other children, and are kept in document order, duplicates
        // included.
        Node = ((TElXMLDOMNode)Element).getFirstChild();
        while (Node != null)
        {
            // Node type 1 is the DOM element node type, so text and comment nodes between children
            // are skipped.
            if (Node.getNodeType() == ((short) 1) && 
            	system.fpc_unicodestr_compare_equal(SBStrUtils.lowerCase(Node.getLocalName()), "objectreference") == 0)
                FObjectReference.add(SBXMLUtils.getStrictTextFromXMLElement((TElXMLDOMElement) Node));
            Node = Node.getNextSibling();
        }
        Child = SBXMLSec.findChildElementXAdES(Element, "CommitmentTypeQualifiers", FNamespaceURI);
        if (Child != null)
        {
            Node = ((TElXMLDOMNode)Child).getFirstChild();
            while (Node != null)
            {
                if (Node.getNodeType() == ((short) 1) && 
                	system.fpc_unicodestr_compare_equal(SBStrUtils.lowerCase(Node.getLocalName()), "commitmenttypequalifier") == 0)
                {
                    // Each qualifier is built with this element's version; if its load throws, it
                    // is freed before the exception is rethrown, while qualifiers added earlier
                    // stay in the list.
                    CommitmentTypeQualifier = new TElXMLCommitmentTypeQualifier(FVersion);
                    try 
                    {
                        ((TElXMLAnyType)CommitmentTypeQualifier).loadFromXML((TElXMLDOMElement) Node);
                        FCommitmentTypeQualifiers.add(CommitmentTypeQualifier);
                    }
                    catch (Throwable e) 
                    {
                        Object[] os = new Object[] { CommitmentTypeQualifier };
                        SBUtils.freeAndNil(os);
                        CommitmentTypeQualifier = (TElXMLCommitmentTypeQualifier) os[0];
                        throw e;
                    }
                }
                Node = Node.getNextSibling();
            }
        }
    }

    public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
    {
        TElXMLDOMElement result;
        TElXMLDOMElement T = null;
        TElXMLDOMElement T2 = null;
        int i;
        if (Document == null)
            throw new EElXMLAdESError(725002, "No XML document available.");
        // FXMLElement now points at the freshly created element, replacing any element remembered
        // from loadFromXML.
        result = Document.createElementNS(FNamespaceURI, FName);
        FXMLElement = result;
        if (Formatter == null)
        {
            // The identifier element is always written, even when it is empty.
            T = FCommitmentTypeId.saveToXML(Document);
            result.appendChild(T);
        }
        else
            Formatter.appendElement(result, FCommitmentTypeId, Document);
        // The two branches exclude each other: with the flag set, the stored references are not
        // written.
        if (!FAllSignedDataObjects)
        {
            for (i = 0; i <= FObjectReference.getCount()-1; i++)
            {
                T = Document.createElementNS(FNamespaceURI, "ObjectReference");
                if (Formatter == null)
                {
                    SBXMLUtils.addTextToXMLElement(FObjectReference.getString(i), T);
                    result.appendChild(T);
                }
                else
                    Formatter.appendElementWithText(result, T, FObjectReference.getString(i), ((short) 0));
            }
        }
        else 
        {
            T = Document.createElementNS(FNamespaceURI, "AllSignedDataObjects");
            if (Formatter == null)
                result.appendChild(T);
            else
                Formatter.appendElement(result, T);
        }
        // The container is written only when at least one qualifier exists, so an empty list
        // produces no CommitmentTypeQualifiers element.
        if (FCommitmentTypeQualifiers.getCount() > 0)
        {
            T = Document.createElementNS(FNamespaceURI, "CommitmentTypeQualifiers");
            // This push of result is matched by the pop below, which must run before the container
            // is appended to result.
            if (Formatter != null)
                Formatter.push(result);
            for (i = 0; i <= FCommitmentTypeQualifiers.getCount()-1; i++)
            {
                ((TElXMLAdESElement)(FCommitmentTypeQualifiers.getItem(i))).FName = "CommitmentTypeQualifier";
                if (Formatter == null)
                {
                	T2 = ((TElXMLCustomElement)(FCommitmentTypeQualifiers.getItem(i))).saveToXML(Document);
                    T.appendChild(T2);
                }
                else
                    Formatter.appendElement(T, FCommitmentTypeQualifiers.getItem(i), Document);
            }
            if (Formatter == null)
                result.appendChild(T);
            else
            {
                Formatter.pop();
                Formatter.appendElement(result, T);
            }
        }
        return result;
    }

    public boolean getAllSignedDataObjects()
    {
        boolean result = false;
        result = FAllSignedDataObjects;
        return result;
    }

    public void setAllSignedDataObjects(boolean value)
    {
        FAllSignedDataObjects = value;
    }

    public TElXMLObjectIdentifier getCommitmentTypeId()
    {
        TElXMLObjectIdentifier result = null;
        result = FCommitmentTypeId;
        return result;
    }

    public TElXMLAnyTypeList getCommitmentTypeQualifiers()
    {
        TElXMLAnyTypeList result = null;
        result = FCommitmentTypeQualifiers;
        return result;
    }

    public TElStringList getObjectReference()
    {
        TElStringList result = null;
        result = FObjectReference;
        return result;
    }

    /**
     * Unlike the other constructors, this one creates none of the three owned members.
     */
    public TElXMLCommitmentTypeIndication()
    {
    }

    /**
     * Target of the name-based lookup in create; it ignores cls and always builds this exact
     * class.
     */
    public static TElXMLCommitmentTypeIndication create__fpcvirtualclassmethod__(Class<? extends TElXMLCommitmentTypeIndication> cls, short AVersion, String AName, boolean SupportedV141)
    {
    	TElXMLCommitmentTypeIndication result = new TElXMLCommitmentTypeIndication(AVersion, AName, SupportedV141);
    	return result;
    }
    
    /**
     * Binds a reflected method and calls it with the three constructor arguments boxed into an
     * Object array.
     */
    private static final class  VirtualClassMethodProcVar extends FpcBaseProcVarType 
    {
    	public VirtualClassMethodProcVar(Object inst, String methodName, Class<?>[] argTypes )
    	{
    		super(inst, methodName, argTypes);
    	}
    	
    	public VirtualClassMethodProcVar(TMethod meth)
    	{
    		super(meth);
    	}
    	
    	public VirtualClassMethodProcVar()
    	{
    		super();
    	}
    	
    	public final TElXMLCommitmentTypeIndication invoke(short AVersion, String AName, boolean SupportedV141)
    	{
    		TElXMLCommitmentTypeIndication result = null;
    		final Object[] args=new Object[3];
    		args[0]=AVersion;
    		args[1]=AName;
    		args[2]=SupportedV141;
    		
    		result = (TElXMLCommitmentTypeIndication)this.invokeObjectFunc(args);
    		return result;
    	}
    }
    
    /**
     * The factory method is looked up from cls by name and by parameter types (Class, short,
     * String, boolean). The binding is copied into pv, which is then invoked.
     */
    public static TElXMLCommitmentTypeIndication create(Class<? extends TElXMLCommitmentTypeIndication> cls, final short AVersion, final String AName, final boolean SupportedV141)
    {
    	TElXMLCommitmentTypeIndication result=null;
		VirtualClassMethodProcVar pv=new VirtualClassMethodProcVar(),
    	     pc = new VirtualClassMethodProcVar(cls, "create__fpcvirtualclassmethod__", new Class<?>[]{Class.class, short.class, String.class, boolean.class});
    	
    	pc.fpcDeepCopy(pv);
    	
    	result = pv.invoke(AVersion, AName, SupportedV141);
    	return result;
    }

    static
    {
        fpc_init_typed_consts_helper();
    }

    public static void fpc_init_typed_consts_helper()
    {
    }

}
