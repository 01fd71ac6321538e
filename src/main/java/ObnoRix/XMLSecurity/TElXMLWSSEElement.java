/*
 * Base wrapper for an element in the WS-Security extension namespace, keeping the expected local
 * name, the namespace URI and a reference to the DOM element (FXMLElement) it stands for. A DOM
 * element comes either from the parent-and-name constructor, which creates and appends a new node,
 * or from loadFromXML, which takes an existing node only when its local name and namespace match.
 * Destroy releases both strings before the inherited teardown. saveToXML is not supported here.
 * The static create overloads choose a factory of a given class at run time through nested
 * procedure wrappers.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBUtils;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

public class TElXMLWSSEElement extends TElXMLCustomElement
{
	/**
	 * Local name that loadFromXML requires and that the parent-based constructor gives the new
	 * node; empty after the default constructor.
	 */
	protected  String FName;
	/**
	 * Namespace URI used the same way; each constructor that returns sets it to the WS-Security
	 * extension namespace.
	 */
	protected String FNamespaceURI;
	
	static
	{
		fpc_init_typed_consts_helper();
	}

	public TElXMLWSSEElement()
	{
		// No DOM element is made here; one arrives only through loadFromXML.
		FName = SBXMLDefs.EmptyXMLString;
		FNamespaceURI = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
	}
	
	public TElXMLWSSEElement(String AName)
	{
		// Only the name is stored; like the default constructor, this creates no node.
		FName = AName;
		FNamespaceURI = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
	}
	
	/**
	 * Always throws, so any subclass constructor that forwards just a parent fails the same way.
	 */
	public TElXMLWSSEElement(TElXMLDOMElement ParentElement) { throw new EElXMLWSSError(729093, "This operation is not supported"); }
	
	public TElXMLWSSEElement(TElXMLDOMElement ParentElement, String AName)
	{
		super();
		// Name and namespace are set only on this branch, since a null parent ends in an
		// exception.
		if (ParentElement != null)
		{
			FName = AName;
			FNamespaceURI = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
			// The node is created by the parent's owner document, so it belongs to the same
			// document as the parent before it is appended under it.
			FXMLElement = ((TElXMLDOMNode)ParentElement).getOwnerDocument().createElementNS(FNamespaceURI, FName);
			((TElXMLDOMNode)ParentElement).appendChild(FXMLElement);
		}
		else
		{
			throw new EElXMLWSSError(725003, "No XML element available.");
		}
	}

	@Override
	public void Destroy()
	{
		// Each string passes through a one-element array so SBUtils.releaseString can replace the
		// reference, and the array's value is then written back to the field; both fields are
		// handled before super.Destroy runs.
		String[] nameRef = new String[1];
		system.fpc_initialize_array_unicodestring(nameRef, 0);
		nameRef[0] = FName;
		SBUtils.releaseString(nameRef);
		FName = nameRef[0];
		
		String[] namespaceRef = new String[1];
		system.fpc_initialize_array_unicodestring(namespaceRef, 0);
		namespaceRef[0] = FNamespaceURI;
		SBUtils.releaseString(namespaceRef);
		FNamespaceURI = namespaceRef[0];
		super.Destroy();
	}
	
	@Override
	public void loadFromXML(TElXMLDOMElement Element)
	{
		// clear() runs before any check, so it happens even when the element is then rejected.
		clear();
		if (Element != null)
		{
			// A compare result of 0 counts as equal. Example: with FName "Nonce", a Nonce element
			// in the WS-Security namespace is accepted; a Nonce in another namespace, or an
			// element with any other local name, throws.
			if ((system.fpc_unicodestr_compare_equal(((TElXMLDOMNode)Element).getLocalName(), FName) == 0) &&
					(system.fpc_unicodestr_compare_equal(((TElXMLDOMNode)Element).getNamespaceURI(), FNamespaceURI) == 0))
			{
				// Kept by reference, not copied, so later reads and writes act on the caller's DOM
				// tree.
				FXMLElement = Element;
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
		// Always throws at this level, whatever the document or formatter.
		throw new EElXMLWSSError(729093, "This operation is not supported");
	}
	
	
	/**
	 * The class argument c is not read; it is part of the signature that create looks up by name.
	 */
	public static TElXMLWSSEElement create__fpcvirtualclassmethod__(Class<? extends TElXMLWSSEElement> c, String AName)
    {
        return new TElXMLWSSEElement(AName);
    }

	// Dispatches to the create__fpcvirtualclassmethod__ of the given class
	public static TElXMLWSSEElement create(Class<? extends TElXMLWSSEElement> c, String AName) {
        CreateByNameProc p = new CreateByNameProc();
        Class[] argTypes = new Class[2];
        argTypes[0] = Class.class;
        argTypes[1] = String.class;
        // The procedure bound to c is deep-copied into the empty p, and p is called with AName
        // alone; the result is cast to TElXMLWSSEElement.
        new CreateByNameProc(c, "create__fpcvirtualclassmethod__", argTypes).fpcDeepCopy(p);
        return p.invoke(AName);
    }
	
	public static TElXMLWSSEElement create__fpcvirtualclassmethod__(Class<? extends TElXMLWSSEElement> c, TElXMLDOMElement ParentElement, String AName)
    {
        // Same target role as the name-only factory, building the node under ParentElement.
        return new TElXMLWSSEElement(ParentElement, AName);
    }
	
	// Dispatches to the create__fpcvirtualclassmethod__ of the given class
	public static TElXMLWSSEElement create(Class<? extends TElXMLWSSEElement> c, TElXMLDOMElement ParentElement, String AName) {
        CreateByParentProc p = new CreateByParentProc();
        Class[] argTypes = new Class[3];
        argTypes[0] = Class.class;
        argTypes[1] = TElXMLDOMElement.class;
        argTypes[2] = String.class;
        // Three argument types select the parent-and-name factory rather than the name-only one.
        new CreateByParentProc(c, "create__fpcvirtualclassmethod__", argTypes).fpcDeepCopy(p);
        return p.invoke(ParentElement, AName);
    }
	
	public static void fpc_init_typed_consts_helper() {}
	
	/**
	 * The empty constructor gives the target create copies into; the others bind by method name or
	 * from a TMethod.
	 */
	private static final class CreateByNameProc extends FpcBaseProcVarType {
        public CreateByNameProc(Object inst, String methodName, Class[] argTypes)
        {
        	super(inst, methodName, argTypes);
        }
        
        public CreateByNameProc(TMethod meth)
        {
        	super(meth);
        }
        
        public CreateByNameProc()
        {
        	super();
        }

        public final TElXMLWSSEElement invoke(String AName) {
            TElXMLWSSEElement result = null;
            Object[] args = new Object[1];
            args[0] = AName;
            result = (TElXMLWSSEElement)invokeObjectFunc(args);
            return result;
        }
    }
	
	 private static final class CreateByParentProc extends FpcBaseProcVarType {
	        public CreateByParentProc(Object inst, String methodName, Class[] argTypes)
	        {
	        	super(inst, methodName, argTypes);
	        }
	        public CreateByParentProc(TMethod meth)
	        {
	        	super(meth);
	        }
	        public CreateByParentProc()
	        {
	        	super();
	        }

	        /**
	         * Arguments are packed in parameter order, parent then name, and the result is cast to
	         * TElXMLWSSEElement.
	         */
	        public final TElXMLWSSEElement invoke(TElXMLDOMElement ParentElement, String AName) {
	            TElXMLWSSEElement result = null;
	            Object[] args = new Object[2];
	            args[0] = ParentElement;
	            args[1] = AName;
	            result = (TElXMLWSSEElement)invokeObjectFunc(args);
	            return result;
	        }
	    }

}
