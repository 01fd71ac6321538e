/*
 * Wraps a handler bound by name and argument types or by a TMethod; invoke passes sender and
 * buffer through invokeObjectFunc.
 */
package ObnoRix.SSLCommon;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/** Handler that writes the bytes to the transport. */
public class TSBSendEvent extends FpcBaseProcVarType
{
	public TSBSendEvent(Object inst, String methodName, Class[] argTypes)
	{
		super(inst, methodName, argTypes);
	}

	public TSBSendEvent(TMethod meth)
	{
		super(meth);
	}

	public TSBSendEvent()
	{
	}

	public final void invoke(TObject Sender, byte[] Buffer)
	{
		// The buffer array goes in as is, not copied.
		invokeObjectFunc(new Object[] {Sender, Buffer});
	}
}
