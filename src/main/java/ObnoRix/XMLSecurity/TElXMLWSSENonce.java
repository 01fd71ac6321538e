/*
 * WS-Security nonce element built on TElXMLWSSETextElement, adding access to its EncodingType
 * attribute. getEncodingType and setEncodingType act directly on the wrapped DOM element, so they
 * need FXMLElement set and throw EElXMLWSSError otherwise. Constructors forward to the superclass.
 * The static create overloads pick a factory of a given class at run time through nested procedure
 * wrappers that return TElXMLWSSENonce.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.XML.TElXMLDOMElement;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public class TElXMLWSSENonce extends TElXMLWSSETextElement
{
	static
	{
		fpc_init_typed_consts_helper();
	}
	
	/**
	 * Get the nonce's binary encoding type URI.
	 * <p></p>
	 * @return the nonce's binary encoding type URI.
	 */
	public final String getEncodingType()
	{
		String result = "";
		// No field caches the attribute; the DOM element is its only store, so without it the
		// getter throws instead of returning an empty value.
		if (FXMLElement != null)
		{
			result = FXMLElement.getAttribStrings("EncodingType");
			return result;
		}
		else
		{
			throw new EElXMLWSSError(729350, "Nonce is not loaded");
		}
	}
	
	/**
	 * Set the nonce's binary encoding type URI.
	 * <p></p>
	 * @param Value The specified value.
	 */
	public final void setEncodingType(String Value)
	{
		if (FXMLElement != null)
		{
			// Written onto the element at once; the getter reads back from the same attribute.
			FXMLElement.setAttribStrings("EncodingType", Value);
		}
		else
		{
			throw new EElXMLWSSError(729350, "Nonce is not loaded");
		}
	}
	
	

	public TElXMLWSSENonce() {}
	
	public TElXMLWSSENonce(String AName) {super(AName);}

	public TElXMLWSSENonce(TElXMLDOMElement ParentElement)	{ super(ParentElement);	}
	
	public TElXMLWSSENonce(TElXMLDOMElement ParentElement, String AName) { super(ParentElement, AName); }
	
	/**
	 * The class argument c is not read; it only matches the signature that create looks up.
	 */
	public static TElXMLWSSENonce create__fpcvirtualclassmethod__(Class<? extends TElXMLWSSEElement> c, String AName)
    {
        return new TElXMLWSSENonce(AName);
    }

	// Dispatches to the create__fpcvirtualclassmethod__ of the given class
	public static TElXMLWSSENonce create(Class<? extends TElXMLWSSEElement> c, String AName) {
        CreateByNameProc p = new CreateByNameProc();
        Class[] argTypes = new Class[2];
        argTypes[0] = Class.class;
        argTypes[1] = String.class;
        // The procedure bound to c and the method name is deep-copied into the empty p, which is
        // then called with AName alone and its result cast to TElXMLWSSENonce.
        new CreateByNameProc(c, "create__fpcvirtualclassmethod__", argTypes).fpcDeepCopy(p);
        return p.invoke(AName);
    }
	
	public static TElXMLWSSENonce create__fpcvirtualclassmethod__(Class<? extends TElXMLWSSEElement> c, TElXMLDOMElement ParentElement, String AName)
    {
        // Target of the three-argument lookup, building the nonce under ParentElement with name
        // AName.
        return new TElXMLWSSENonce(ParentElement, AName);
    }
	
	// Dispatches to the create__fpcvirtualclassmethod__ of the given class
	public static TElXMLWSSENonce create(Class<? extends TElXMLWSSEElement> c, TElXMLDOMElement ParentElement, String AName) {
        CreateByParentProc p = new CreateByParentProc();
        Class[] argTypes = new Class[3];
        argTypes[0] = Class.class;
        argTypes[1] = TElXMLDOMElement.class;
        argTypes[2] = String.class;
        // Same copy-then-invoke steps as the name-only overload, passing parent and name.
        new CreateByParentProc(c, "create__fpcvirtualclassmethod__", argTypes).fpcDeepCopy(p);
        return p.invoke(ParentElement, AName);
    }
	
	public static void fpc_init_typed_consts_helper() {}
	
	/**
	 * The empty constructor supplies the copy target used by create; the other two bind by method
	 * name or from a TMethod.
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

        /**
         * Wraps the name in a one-element Object array for the bound call.
         */
        public final TElXMLWSSENonce invoke(String AName) {
            TElXMLWSSENonce result = null;
            Object[] args = new Object[1];
            args[0] = AName;
            result = (TElXMLWSSENonce)invokeObjectFunc(args);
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
         * Arguments are placed in parameter order, parent first and then name, before the call and
         * the cast.
         */
        public final TElXMLWSSENonce invoke(TElXMLDOMElement ParentElement, String AName) {
            TElXMLWSSENonce result = null;
            Object[] args = new Object[2];
            args[0] = ParentElement;
            args[1] = AName;
            result = (TElXMLWSSENonce)invokeObjectFunc(args);
            return result;
        }
    }
}
