/*
 * Wraps a handler bound by name and argument types or by a TMethod; invoke passes sender, code and
 * the fatal and remote flags through invokeObjectFunc.
 */
package ObnoRix.SSLCommon;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/** Handler told of a protocol error. */
public class TSBErrorEvent extends FpcBaseProcVarType
{
	public TSBErrorEvent(Object inst, String methodName, Class[] argTypes)
	{
		super(inst, methodName, argTypes);
	}

	public TSBErrorEvent(TMethod meth)
	{
		super(meth);
	}

	public TSBErrorEvent()
	{
	}

	public final void invoke(TObject Sender, int ErrorCode, boolean Fatal, boolean Remote)
	{
		// The int and the booleans are autoboxed to Integer and Boolean.
		invokeObjectFunc(new Object[] {Sender, ErrorCode, Fatal, Remote});
	}
}
