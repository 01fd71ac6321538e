/*
 * Gives WS-Security elements access to their Id through getID and setID, which read and write the
 * wsu Id straight on the wrapped DOM element via SBXMLWSSCore. Both need FXMLElement set, as the
 * parent-and-name constructor and the inherited loadFromXML do, and both throw EElXMLWSSError
 * otherwise. Constructors forward to TElXMLWSSEElement. The static create overloads pick a factory
 * of a given class at run time through nested procedure wrappers.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.XML.TElXMLDOMElement;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public class TElXMLWSSEBaseToken extends TElXMLWSSEElement
{
	static
	{
		fpc_init_typed_consts_helper();
	}
	
	/**
	 * Get the secutiry token Id value.
	 * <p></p>
	 * @return the secutiry token Id value.
	 */
	public final String getID()
	{
		String result = "";
		// No field holds the Id; it lives only on the DOM element, so with no element the call
		// throws rather than return an empty string.
		if (FXMLElement != null)
		{
			result = SBXMLWSSCore.wsuGetElementId(FXMLElement);
			return result;
		}
		else
		{
			throw new EElXMLWSSError(729346, "Token is not loaded");
		}
	}
	
	/**
	* Set the secutiry token Id value.
	* <p></p>
	* @param Value The specified value.
	*/
	public final void setID(String Value)
	{
		if (FXMLElement != null)
		{
			// The value goes straight into the DOM, so the next getID reads it back from the same
			// attribute.
			SBXMLWSSCore.wsuSetElementId(FXMLElement, Value);
		}
		else
		{
			throw new EElXMLWSSError(729346, "Token is not loaded");
		}
	}
		

	public TElXMLWSSEBaseToken() {}
	
	public TElXMLWSSEBaseToken(String AName)	{	super(AName); }
	
	/**
	 * Forwards to the base constructor that always throws EElXMLWSSError, so this overload never
	 * yields a token.
	 */
	public TElXMLWSSEBaseToken(TElXMLDOMElement ParentElement) {	super(ParentElement); }
	
	/**
	 * Builds a new element named AName under the parent, so getID and setID work at once; a null
	 * parent throws.
	 */
	public TElXMLWSSEBaseToken(TElXMLDOMElement ParentElement, String AName)	{ super(ParentElement, AName); }

	
	/**
	 * Target of the lookup made by create; the class argument c is not read here and is there only
	 * to match the looked-up signature.
	 */
	public static TElXMLWSSEBaseToken create__fpcvirtualclassmethod__(Class<? extends TElXMLWSSEElement> c, String AName)
    {
        return new TElXMLWSSEBaseToken(AName);
    }
	
	// Dispatches to the create__fpcvirtualclassmethod__ of the given class
	public static TElXMLWSSEBaseToken create(Class<? extends TElXMLWSSEElement> c, String AName) {
        CreateByNameProc p = new CreateByNameProc();
        Class[] argTypes = new Class[2];
        argTypes[0] = Class.class;
        argTypes[1] = String.class;
        // The procedure bound to c and the method name is deep-copied into the empty p, then p is
        // called with AName alone and its result cast to TElXMLWSSEBaseToken.
        new CreateByNameProc(c, "create__fpcvirtualclassmethod__", argTypes).fpcDeepCopy(p);
        return p.invoke(AName);
    }
	
	public static TElXMLWSSEBaseToken create__fpcvirtualclassmethod__(Class<? extends TElXMLWSSEElement> c, TElXMLDOMElement ParentElement, String AName)
    {
        return new TElXMLWSSEBaseToken(ParentElement, AName);
    }
	
	// Dispatches to the create__fpcvirtualclassmethod__ of the given class
	public static TElXMLWSSEBaseToken create(Class<? extends TElXMLWSSEElement> c, TElXMLDOMElement ParentElement, String AName) {
        // Same steps as the name-only overload, with three argument types so the parent-and-name
        // factory is the one found.
        CreateByParentProc p = new CreateByParentProc();
        Class[] argTypes = new Class[3];
        argTypes[0] = Class.class;
        argTypes[1] = TElXMLDOMElement.class;
        argTypes[2] = String.class;
        new CreateByParentProc(c, "create__fpcvirtualclassmethod__", argTypes).fpcDeepCopy(p);
        return p.invoke(ParentElement, AName);
    }
	
	public static void fpc_init_typed_consts_helper() {}
	
	/**
	 * The empty constructor supplies the copy target that create fills; the other two bind a
	 * method by name or from a TMethod.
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
         * Packs the name into a one-element Object array for the bound call and casts what comes
         * back.
         */
        public final TElXMLWSSEBaseToken invoke(String AName) {
            TElXMLWSSEBaseToken result = null;
            Object[] args = new Object[1];
            args[0] = AName;
            result = (TElXMLWSSEBaseToken)invokeObjectFunc(args);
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
         * Arguments go in declaration order, parent first and then name, matching the factory's
         * parameters after the class.
         */
        public final TElXMLWSSEBaseToken invoke(TElXMLDOMElement ParentElement, String AName) {
            TElXMLWSSEBaseToken result = null;
            Object[] args = new Object[2];
            args[0] = ParentElement;
            args[1] = AName;
            result = (TElXMLWSSEBaseToken)invokeObjectFunc(args);
            return result;
        }
    }
}
