/*
 * Wraps a handler bound by instance, method name and argument types or by a TMethod; invoke hands
 * just the sender to invokeObjectFunc, with nothing else.
 */
package ObnoRix.SSLCommon;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/** Handler told that the secure connection is open. */
public class TSBOpenConnectionEvent extends FpcBaseProcVarType
{
	public TSBOpenConnectionEvent(Object inst, String methodName, Class[] argTypes)
	{
		super(inst, methodName, argTypes);
	}

	public TSBOpenConnectionEvent(TMethod meth)
	{
		super(meth);
	}

	public TSBOpenConnectionEvent()
	{
	}

	public final void invoke(TObject Sender)
	{
		invokeObjectFunc(new Object[] {Sender});
	}
}
