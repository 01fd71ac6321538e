/*
 * Wraps a handler bound by name and argument types or by a TMethod; invoke passes sender and
 * buffer through invokeObjectFunc.
 */
package ObnoRix.SSLCommon;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/** Handler that receives decrypted application data. */
public class TSBDataEvent extends FpcBaseProcVarType
{
	public TSBDataEvent(Object inst, String methodName, Class[] argTypes)
	{
		super(inst, methodName, argTypes);
	}

	public TSBDataEvent(TMethod meth)
	{
		super(meth);
	}

	public TSBDataEvent()
	{
	}

	public final void invoke(TObject Sender, byte[] Buffer)
	{
		// The buffer array itself is passed, not copied.
		invokeObjectFunc(new Object[] {Sender, Buffer});
	}
}
