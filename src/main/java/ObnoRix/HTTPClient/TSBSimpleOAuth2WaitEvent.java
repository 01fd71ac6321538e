/*
 * Event value wrapping a handler called during the wait for the authorization redirect; Stop is a
 * mutable holder, so setting it inside the handler is visible to the caller.
 */
package ObnoRix.HTTPClient;

import ObnoRix.Base.TSBBoolean;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/** Called while waiting for the authorization redirect; Stop ends the wait. */
public class TSBSimpleOAuth2WaitEvent extends FpcBaseProcVarType
{
	public TSBSimpleOAuth2WaitEvent(Object inst, String methodName, Class[] argTypes)
	{
		super(inst, methodName, argTypes);
	}

	public TSBSimpleOAuth2WaitEvent(TMethod meth)
	{
		super(meth);
	}

	public TSBSimpleOAuth2WaitEvent()
	{
	}

	/**
	 * TimeLeft is boxed on the way in.
	 */
	public final void invoke(TObject Sender, int TimeLeft, TSBBoolean Stop)
	{
		invokeObjectFunc(new Object[] {Sender, TimeLeft, Stop});
	}
}
