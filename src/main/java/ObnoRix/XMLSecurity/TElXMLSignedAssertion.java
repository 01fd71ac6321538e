/*
 * Defines an any-type element whose default name is "SignedAssertion". It adds only constructors
 * and the reflective create factory, which calls the static create__fpcvirtualclassmethod__ found
 * on the given class.
 */
package ObnoRix.XMLSecurity;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public class TElXMLSignedAssertion extends TElXMLAnyType
{
    static { fpc_init_typed_consts_helper(); }
  /**
   * Uses "SignedAssertion" as the element name and false for SupportedV141.
   */
  public TElXMLSignedAssertion(short AVersion)
  {
    super(AVersion, "SignedAssertion", false);
  }

  public TElXMLSignedAssertion(short AVersion, String AName)
  {
    super(AVersion, AName, false);
  }

  public TElXMLSignedAssertion(short AVersion, String AName, boolean SupportedV141)
  {
    super(AVersion, AName, SupportedV141);
  }

  public TElXMLSignedAssertion()
  {
  }

  /**
   * Looks up create__fpcvirtualclassmethod__ on _self by the four parameter types (Class, short,
   * String, boolean), copies the bound proc var into pv, and invokes it with the three remaining
   * values.
   */
  public static TElXMLSignedAssertion create(Class<? extends TElXMLSignedAssertion> _self, short AVersion, String AName, boolean SupportedV141)
  {
    // dispatches to the class-specific create__fpcvirtualclassmethod__ via reflection
    VirtualClassMethodProcVar pv = new VirtualClassMethodProcVar();
    Class[] argTypes = new Class[4];
    argTypes[0] = Class.class;
    argTypes[1] = short.class;
    argTypes[2] = String.class;
    argTypes[3] = boolean.class;
    new VirtualClassMethodProcVar(_self, "create__fpcvirtualclassmethod__", argTypes).fpcDeepCopy(pv);
    TElXMLSignedAssertion result = pv.invoke(AVersion, AName, SupportedV141);
    return result;
  }

  public static void fpc_init_typed_consts_helper() {
  }

  /**
   * Always builds this exact class, whatever subclass is passed as _self.
   */
  public static TElXMLSignedAssertion create__fpcvirtualclassmethod__(Class<? extends TElXMLSignedAssertion> _self, short AVersion, String AName, boolean SupportedV141)
  {
    Object result = null;
    result = new TElXMLSignedAssertion(AVersion,AName,SupportedV141);
    return (TElXMLSignedAssertion) result;
  }

  private static final class VirtualClassMethodProcVar extends FpcBaseProcVarType
  {
    public VirtualClassMethodProcVar (Object inst, String methodName, Class[] argTypes)
    {
      super(inst, methodName, argTypes);
    }

    public VirtualClassMethodProcVar (TMethod meth)
    {
      super(meth);
    }

    public VirtualClassMethodProcVar ()
    {
    }
    

    /**
     * Boxes the arguments in parameter order and casts the object returned by invokeObjectFunc.
     */
    public final TElXMLSignedAssertion invoke(short AVersion, String AName, boolean SupportedV141)
    {
      TElXMLSignedAssertion result = null;
      Object[] params = new Object[3];
      params[0] = AVersion;
      params[1] = AName;
      params[2] = SupportedV141;
      result = (TElXMLSignedAssertion) invokeObjectFunc(params);
      return result;
    }

  }
}
