package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBUtils;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLDOMElement;

import java.util.Date;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

/**
 *
 * <p>The element represents a WS-Security Utility timestamp with optional Created
 * and Expires children.</p><p>Description of virtual constructors:</p><p>    <b>Create</b> creates an empty timestamp and links it to new XML DOM 
 * element with the name AName.</p><p>    <b>Create</b> creates an empty timestamp and links it to new XML DOM 
 * element with the name AName created and inserted into DOM tree as a child 
 * of the ParentElement XML DOM element. If ParentElement is nil <b>Create</b> 
 * will raise an exception.</p>
 */
public class TElXMLWSUTimestamp extends TElXMLWSSEBaseToken {
    /**
     * Each child is null until it is created, set or loaded. While null, the UTC getters return an
     * empty datetime instead of failing.
     */
    protected TElXMLWSUDateTime FCreated;
    protected TElXMLWSUDateTime FExpires;
    
    /**
     * <p>Returns the UTC datetime of the Created element, or an empty datetime
     * if there is no Created element.</p>
     */
    public final Date getCreatedUTC() {
        Date result = null;
        
        if (FCreated == null) {
            result = SBUtils.emptyDateTime();
        } else {
            result = FCreated.getValueUTC();
        }
        
        return result;
    }
    
    /**
     * <p>Returns the UTC datetime of the Expires element, or an empty datetime
     * if there is no Expires element.</p>
     */
    public final Date getExpiresUTC() {
        Date result = null;
        
        if (FExpires == null) {
            result = SBUtils.emptyDateTime();
        } else {
            result = FExpires.getValueUTC();
        }
        
        return result;
    }
    
    /**
     * <p>Sets the UTC datetime of the Created element, creating the element if needed.</p>
     */
    public final void setCreatedUTC(Date Value) {
        // createCreated throws if a Created child already exists, so it is called only while the
        // field is null. Later calls just overwrite the value.
        if (FCreated == null) {
            createCreated();
        }
        
        FCreated.setValueUTC(Value);
    }
    
    /**
     * <p>Sets the UTC datetime of the Expires element, creating the element if needed.</p>
     */
    public final void setExpiresUTC(Date Value) {
        // Same pattern as setCreatedUTC: the Expires child is made once, and after that only its
        // value is replaced.
        if (FExpires == null) {
            createExpires();
        }
        
        FExpires.setValueUTC(Value);
    }
    
    public TElXMLWSUTimestamp() {
        super("Timestamp");
        // Children created or looked up by this timestamp use the WS-Security utility namespace
        // stored here.
        FNamespaceURI = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";
    }
    
    public TElXMLWSUTimestamp(String AName) {
        super(AName);
        FNamespaceURI = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";
    }
    
    public TElXMLWSUTimestamp(TElXMLDOMElement ParentElement) {
        this(ParentElement, "Timestamp");
    }
    
    /**
     * <p>Creates a new element named AName and appends it as a child of ParentElement.</p>
     */
    public TElXMLWSUTimestamp(TElXMLDOMElement ParentElement, String AName) {
        // The base is built from the name only. The DOM node is created below, after the parent
        // check, so a null parent never leaves a detached node behind.
        super(AName);
        
        if (ParentElement == null) {
            throw new EElXMLWSSError(725003, "No XML element available.");
        }
        
        FNamespaceURI = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";
        // The node comes from the parent's owner document so it can be appended into that same
        // tree.
        FXMLElement = ParentElement.getOwnerDocument().createElementNS(FNamespaceURI, FName);
        ParentElement.appendChild(FXMLElement);
    }
    
    @Override
    public void Destroy() {
        {
            // freeAndNil takes a one-element array so it can change the reference. Reading the
            // slot back gives the field whatever value freeAndNil left there.
            Object[] tempObj = new Object[1];
            tempObj[0] = FCreated;
            SBUtils.freeAndNil(tempObj);
            FCreated = (TElXMLWSUDateTime) tempObj[0];
        }
        
        {
            Object[] tempObj = new Object[1];
            tempObj[0] = FExpires;
            SBUtils.freeAndNil(tempObj);
            FExpires = (TElXMLWSUDateTime) tempObj[0];
        }
        
        // Both children are released before the base token is destroyed.
        super.Destroy();
    }
    
    /**
     * <p>Clears the token and releases the Created and Expires elements.</p>
     */
    @Override
    public void clear() {
        // After the base clears, both children are released. The getters then fall back to empty
        // datetimes, and createCreated and createExpires may be called again.
        super.clear();
        
        {
            Object[] tempObj = new Object[1];
            tempObj[0] = FCreated;
            SBUtils.freeAndNil(tempObj);
            FCreated = (TElXMLWSUDateTime) tempObj[0];
        }
        
        {
            Object[] tempObj = new Object[1];
            tempObj[0] = FExpires;
            SBUtils.freeAndNil(tempObj);
            FExpires = (TElXMLWSUDateTime) tempObj[0];
        }
    }
    
    /**
     * Appends a new Created child under getXMLElement(). Throws error 729357 if one already
     * exists.
     */
    public final void createCreated() {
        if (FCreated == null) {
            FCreated = new TElXMLWSUDateTime(getXMLElement(), "Created");
        } else {
            throw new EElXMLWSSError(729357, "Timestamp element already contains a Created element");
        }
    }
    
    /**
     * Same as createCreated, but for Expires. Throws error 729358 if one already exists.
     */
    public final void createExpires() {
        if (FExpires == null) {
            FExpires = new TElXMLWSUDateTime(getXMLElement(), "Expires");
        } else {
            throw new EElXMLWSSError(729358, "Timestamp element already contains a Expires element");
        }
    }
    
    /**
     * <p>Initializes the timestamp with the data in the XML element.</p>
     */
    @Override
    public void loadFromXML(TElXMLDOMElement Element) {
        TElXMLDOMElement expiresElement = null;
        // The base token is loaded first. The children are then looked up by local name in the
        // WS-Security utility namespace.
        super.loadFromXML(Element);
        
        TElXMLDOMElement element = SBXMLUtils.findChildElement(Element, "Created", "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd", "");
        
        // A missing Created child leaves FCreated as it was.
        if (element != null) {
            // Built without a parent and filled from the existing node, so loading adds no DOM
            // nodes.
            FCreated = new TElXMLWSUDateTime("Created");
            FCreated.loadFromXML(element);
        }
        
        expiresElement = SBXMLUtils.findChildElement(Element, "Expires", "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd", "");
        
        if (expiresElement != null) {
            FExpires = new TElXMLWSUDateTime("Expires");
            FExpires.loadFromXML(expiresElement);
        }
    }
    
    /**
     * <p>Returns the Created element, or null if there is none.</p>
     */
    public TElXMLWSUDateTime getCreated() {
        // Returns the held object itself, or null when there is no Created child.
        TElXMLWSUDateTime result = null;
        
        result = FCreated;
        
        return result;
    }
    
    /**
     * <p>Returns the Expires element, or null if there is none.</p>
     */
    public TElXMLWSUDateTime getExpires() {
        TElXMLWSUDateTime result = null;
        
        result = FExpires;
        
        return result;
    }
    
    /**
     * Target of the reflective call in create(). It ignores vclass and always builds this class
     * from AName.
     */
    public static TElXMLWSUTimestamp create__fpcvirtualclassmethod__(Class<? extends TElXMLWSSEElement> vclass, String AName) {
        TElXMLWSUTimestamp result = null;
        
        result = new TElXMLWSUTimestamp(AName);
        
        return result;
    }
    
    /**
     * Class-method dispatch: finds the static method create__fpcvirtualclassmethod__ on vclass by
     * name and parameter types, then calls it. A subclass declaring one with the same signature
     * therefore builds its own type.
     */
    public static TElXMLWSUTimestamp create(Class<? extends TElXMLWSSEElement> vclass, String AName) {
        final class CreateProcVar extends FpcBaseProcVarType {
            private CreateProcVar(Object inst, String methodName, Class[] argTypes) {
                super(inst, methodName, argTypes);
            }

            private CreateProcVar(TMethod meth) {
                super(meth);
            }

            private CreateProcVar() {
            }

            public TElXMLWSUTimestamp invoke(String AName) {
                TElXMLWSUTimestamp result = null;
        
                Object[] args = new Object[1];
                args[0] = AName;
                result = (TElXMLWSUTimestamp) invokeObjectFunc(args);
        
                return result;
            }

        }
        // Empty holder. The temporary bound to vclass is deep-copied into it before the call.
        CreateProcVar procVar = new CreateProcVar();
        
        // Parameter types of create__fpcvirtualclassmethod__, in order: the class argument, then
        // the name.
        Class[] types = new Class[2];
        types[0] = Class.class;
        types[1] = String.class;
        
        new CreateProcVar(vclass, "create__fpcvirtualclassmethod__", types).fpcDeepCopy(procVar);
        
        TElXMLWSUTimestamp result = procVar.invoke(AName);
        
        return result;
    }
    
    /**
     * Reflective target for the parent-taking create(). It ignores vclass, and a null
     * ParentElement throws from the constructor.
     */
    public static TElXMLWSUTimestamp create__fpcvirtualclassmethod__(Class<? extends TElXMLWSSEElement> vclass, TElXMLDOMElement ParentElement, String AName) {
        TElXMLWSUTimestamp result = null;
        
        result = new TElXMLWSUTimestamp(ParentElement, AName);
        
        return result;
    }
    
    /**
     * Same dispatch as create(vclass, AName), matched on the types Class, TElXMLDOMElement and
     * String.
     */
    public static TElXMLWSUTimestamp create(Class<? extends TElXMLWSSEElement> vclass, TElXMLDOMElement ParentElement, String AName) {
        final class CreateWithParentProcVar extends FpcBaseProcVarType {
            private CreateWithParentProcVar(Object inst, String methodName, Class[] argTypes) {
                super(inst, methodName, argTypes);
            }

            private CreateWithParentProcVar(TMethod meth) {
                super(meth);
            }

            private CreateWithParentProcVar() {
            }

            public TElXMLWSUTimestamp invoke(TElXMLDOMElement ParentElement, String AName) {
                TElXMLWSUTimestamp result = null;
        
                Object[] args = new Object[2];
                args[0] = ParentElement;
                args[1] = AName;
                result = (TElXMLWSUTimestamp) invokeObjectFunc(args);
        
                return result;
            }

        }
        CreateWithParentProcVar procVar = new CreateWithParentProcVar();
        
        Class[] types = new Class[3];
        types[0] = Class.class;
        types[1] = TElXMLDOMElement.class;
        types[2] = String.class;
        
        new CreateWithParentProcVar(vclass, "create__fpcvirtualclassmethod__", types).fpcDeepCopy(procVar);
        
        TElXMLWSUTimestamp result = procVar.invoke(ParentElement, AName);
        
        return result;
    }
    
    static {
        // Runs the helper once at class load. The helper has an empty body.
        fpc_init_typed_consts_helper();
    }
    
    public static void fpc_init_typed_consts_helper() {
    }

}
