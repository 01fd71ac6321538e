/*
 * Defines an OtherRef element type on top of TElXMLAnyType. It adds only constructors and a create
 * factory, so all data handling is inherited. The three-argument constructor passes name and
 * SupportedV141 through. The shorter ones fix SupportedV141 to false, and the one-argument form
 * also fixes the name to OtherRef.
 */
package ObnoRix.XMLSecurity;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public class TElXMLOtherRef extends TElXMLAnyType
{
    public TElXMLOtherRef(short AVersion)
    {
        // Default element name is OtherRef; SupportedV141 is false.
        super(AVersion, "OtherRef", false);
    }

    public TElXMLOtherRef(short AVersion, String AName)
    {
        super(AVersion, AName, false);
    }

    public TElXMLOtherRef(short AVersion, String AName, boolean SupportedV141)
    {
        super(AVersion, AName, SupportedV141);
    }

    /**
     * Relies on the parent's no-argument constructor.
     */
    public TElXMLOtherRef() {
		
    }

/**
 * Always constructs a TElXMLOtherRef with the given version, name and flag, and does not read c.
 */
static public TElXMLOtherRef create__fpcvirtualclassmethod__(Class<? extends TElXMLOtherRef> c, short AVersion, String AName, boolean SupportedV141)
    {
        Object tmpObject = null;
        TElXMLOtherRef result = new TElXMLOtherRef(AVersion, AName, SupportedV141);
        return result;
    }

/**
 * Builds a proc-var from c and the method name, copies it into procVar1 with fpcDeepCopy, and
 * invokes that copy with the three constructor arguments.
 */
static public TElXMLOtherRef create(Class<? extends TElXMLOtherRef> c, short AVersion, String AName, boolean SupportedV141)
    {
            Class[] argsTypes = { Class.class, short.class, String.class, boolean.class };
            VirtualClassMethodProcVar procVar1 = new VirtualClassMethodProcVar();
            VirtualClassMethodProcVar procVar2 = null;

            // resolved by name so that the class's virtual constructor is used
            procVar2 = new VirtualClassMethodProcVar(c, "create__fpcvirtualclassmethod__", argsTypes);
            procVar2.fpcDeepCopy(procVar1);

            return procVar1.invoke(AVersion, AName, SupportedV141);
        }

    static private final class VirtualClassMethodProcVar extends FpcBaseProcVarType {
        public VirtualClassMethodProcVar(Object inst, String methodName, Class[] argTypes) {
            super(inst, methodName, argTypes);
        }
        public VirtualClassMethodProcVar(final TMethod meth) {
            super(meth);
        }
        public VirtualClassMethodProcVar() {
            super();
        }

            /**
             * Boxes the three arguments, passes them to invokeObjectFunc and casts the result back
             * to TElXMLOtherRef.
             */
            final public TElXMLOtherRef invoke(short AVersion, String AName, boolean SupportedV141)
            {
                TElXMLOtherRef result = null;
                Object[] prms = { AVersion, AName, SupportedV141 };
                result = (TElXMLOtherRef)invokeObjectFunc(prms);
                return result;
            }
    }

/**
 * Typed constants
 */
static public void fpc_init_typed_consts_helper()
    {
    }

static {
        // The class initializer calls the empty typed-constant helper.
        fpc_init_typed_consts_helper();
    }
}
