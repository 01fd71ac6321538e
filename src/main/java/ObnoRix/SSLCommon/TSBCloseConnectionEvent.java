/*
 * Wraps a handler bound by instance, method name and argument types or by a TMethod; invoke
 * forwards sender and close reason, in that order, through invokeObjectFunc.
 */
package ObnoRix.SSLCommon;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/** Handler told that the connection closed, and why. */
public class TSBCloseConnectionEvent extends FpcBaseProcVarType
{
	public TSBCloseConnectionEvent(Object inst, String methodName, Class[] argTypes)
	{
		super(inst, methodName, argTypes);
	}

	public TSBCloseConnectionEvent(TMethod meth)
	{
		super(meth);
	}

	public TSBCloseConnectionEvent()
	{
	}

	public final void invoke(TObject Sender, TSBCloseReason CloseReason)
	{
		invokeObjectFunc(new Object[] {Sender, CloseReason});
	}
}
