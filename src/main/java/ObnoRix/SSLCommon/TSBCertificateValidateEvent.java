/*
 * Wraps a handler bound either by instance, method name and argument types or by a TMethod; invoke
 * packs sender, certificate and Validate into an Object array for invokeObjectFunc.
 */
package ObnoRix.SSLCommon;

import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TSBBoolean;
import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/** Handler that accepts or rejects the peer certificate through Validate. */
public class TSBCertificateValidateEvent extends FpcBaseProcVarType
{
	public TSBCertificateValidateEvent(Object inst, String methodName, Class[] argTypes)
	{
		super(inst, methodName, argTypes);
	}

	public TSBCertificateValidateEvent(TMethod meth)
	{
		super(meth);
	}

	public TSBCertificateValidateEvent()
	{
	}

	public final void invoke(TObject Sender, TElX509Certificate Certificate, TSBBoolean Validate)
	{
		// Validate goes in as the same object, not a copy.
		invokeObjectFunc(new Object[] {Sender, Certificate, Validate});
	}
}
