/*
 * Defines a policy qualifier element that reuses all behaviour of its parent type and only fixes
 * the default element name "SigPolicyQualifier", with a false SupportedV141 flag in the two
 * shorter constructors. Creating an instance through a class reference goes from create to a
 * nested callable holder. The holder looks up the static create__fpcvirtualclassmethod__ on the
 * given class by name and argument types, then runs it with the version, name and flag.
 */
package ObnoRix.XMLSecurity;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public class TElXMLSigPolicyQualifier extends TElXMLAnyType
{
    public TElXMLSigPolicyQualifier(short AVersion)
    {
        super(AVersion, "SigPolicyQualifier", false);
    }

    public TElXMLSigPolicyQualifier(short AVersion, String AName)
    {
        super(AVersion, AName, false);
    }

    public TElXMLSigPolicyQualifier(short AVersion, String AName, boolean SupportedV141)
    {
        super(AVersion, AName, SupportedV141);
    }

    /**
     * Ignores cls and builds the three-argument instance directly. create reaches this method by
     * name, so renaming it or changing its parameter list breaks that lookup.
     */
    public static TElXMLSigPolicyQualifier create__fpcvirtualclassmethod__(Class<? extends TElXMLSigPolicyQualifier> cls, short AVersion, String AName, boolean SupportedV141)
    {
        TElXMLSigPolicyQualifier result = null;
        result =  new TElXMLSigPolicyQualifier(AVersion, AName, SupportedV141);
        return result;
    }

    public static TElXMLSigPolicyQualifier create(Class<? extends TElXMLSigPolicyQualifier> cls, short AVersion, String AName, boolean SupportedV141)
    {
        TElXMLSigPolicyQualifier result = null;
        // Starts empty; fpcDeepCopy copies the lookup result into it before invoke is called on
        // it.
        VirtualClassMethodPV procVar = new VirtualClassMethodPV();
        // resolves the virtual class constructor by name through reflection
        (new VirtualClassMethodPV(cls, "create__fpcvirtualclassmethod__", new Class[]{Class.class, short.class, String.class, boolean.class})).fpcDeepCopy(procVar);
        result = procVar.invoke(AVersion, AName, SupportedV141);
        return result;
    }

    public TElXMLSigPolicyQualifier()
    {
    }

    private static final class VirtualClassMethodPV extends FpcBaseProcVarType
    {

        public VirtualClassMethodPV(Object inst, String methodName, Class[] argTypes)
        {
            super(inst, methodName, argTypes);
        }

        public VirtualClassMethodPV(TMethod meth)
        {
            super(meth);
        }

        public VirtualClassMethodPV()
        {
        }

        /**
         * Boxes the short and the boolean so the untyped call receives objects, then casts the
         * returned object back; a result of any other type throws ClassCastException.
         */
        public final TElXMLSigPolicyQualifier invoke(short AVersion, String AName, boolean SupportedV141)
        {
            TElXMLSigPolicyQualifier result = null;
            result = (TElXMLSigPolicyQualifier)invokeObjectFunc(new Object[]{
                Short.valueOf(AVersion), AName, Boolean.valueOf(SupportedV141)
            });
            return result;
        }
    }

    static 
    {
        fpc_init_typed_consts_helper();
    }

    public static void fpc_init_typed_consts_helper()
    {
    }
}
