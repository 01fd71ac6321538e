/*
 * Wraps a handler bound by instance, method name and argument types or by a TMethod; invoke passes
 * sender and Allow through invokeObjectFunc.
 */
package ObnoRix.SSLCommon;

import ObnoRix.Base.TSBBoolean;
import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/** Handler that allows or refuses a renegotiation the peer asks for. */
public class TSBRenegotiationRequestEvent extends FpcBaseProcVarType
{
	public TSBRenegotiationRequestEvent(Object inst, String methodName, Class[] argTypes)
	{
		super(inst, methodName, argTypes);
	}

	public TSBRenegotiationRequestEvent(TMethod meth)
	{
		super(meth);
	}

	public TSBRenegotiationRequestEvent()
	{
	}

	public final void invoke(TObject Sender, TSBBoolean Allow)
	{
		// Allow is passed as the same object, not a copy.
		invokeObjectFunc(new Object[] {Sender, Allow});
	}
}
