/*
 * Event value wrapping a handler that receives the sender and the numeric HTTP status from a
 * timestamp request.
 */
package ObnoRix.HTTPClient;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/** A timestamp server answered with an HTTP error status. */
public class TSBHTTPTSPErrorEvent extends FpcBaseProcVarType
{
	public TSBHTTPTSPErrorEvent(Object inst, String methodName, Class[] argTypes)
	{
		super(inst, methodName, argTypes);
	}

	public TSBHTTPTSPErrorEvent(TMethod meth)
	{
		super(meth);
	}

	public TSBHTTPTSPErrorEvent()
	{
	}

	/**
	 * ResponseCode is boxed to an Integer when put into the argument array.
	 */
	public final void invoke(TObject Sender, int ResponseCode)
	{
		invokeObjectFunc(new Object[] {Sender, ResponseCode});
	}
}
