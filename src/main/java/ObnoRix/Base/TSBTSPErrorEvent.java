/*
 * Wraps a bound method, given as instance, name and argument types or as a TMethod; invoke boxes
 * the sender and error code into an array for invokeObjectFunc.
 */
package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/** Procedural type of handlers told of a timestamping error code. */
public class TSBTSPErrorEvent extends FpcBaseProcVarType
{
	public TSBTSPErrorEvent(Object inst, String methodName, Class[] argTypes)
	{
		super(inst, methodName, argTypes);
	}

	public TSBTSPErrorEvent(TMethod meth)
	{
		super(meth);
	}

	public TSBTSPErrorEvent()
	{
	}

	public final void invoke(TObject Sender, int ErrorCode)
	{
		invokeObjectFunc(new Object[] {Sender, ErrorCode});
	}
}
