/*
 * Wraps a handler bound by instance, method name and argument types or by a TMethod; invoke packs
 * sender, public key and Validate, in that order, into an Object array for invokeObjectFunc.
 */
package ObnoRix.SSLCommon;

import ObnoRix.Base.TElPublicKeyMaterial;
import ObnoRix.Base.TSBBoolean;
import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/** Handler that accepts or rejects the peer's raw public key through Validate. */
public class TSBRawPublicKeyValidateEvent extends FpcBaseProcVarType
{
	public TSBRawPublicKeyValidateEvent(Object inst, String methodName, Class[] argTypes)
	{
		super(inst, methodName, argTypes);
	}

	public TSBRawPublicKeyValidateEvent(TMethod meth)
	{
		super(meth);
	}

	public TSBRawPublicKeyValidateEvent()
	{
	}

	public final void invoke(TObject Sender, TElPublicKeyMaterial PublicKey, TSBBoolean Validate)
	{
		// Validate is put in the array as the same object, not a copy.
		invokeObjectFunc(new Object[] {Sender, PublicKey, Validate});
	}
}
