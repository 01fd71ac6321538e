/*
 * Event value wrapping a handler method called with the sender and the open WebSocket client; the
 * two are passed to the handler in one argument array, in that order.
 */
package ObnoRix.HTTPClient;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/** A WebSocket connection is open. */
public class TSBHTTPWebSocketConnectionEstablishedEvent extends FpcBaseProcVarType
{
	public TSBHTTPWebSocketConnectionEstablishedEvent(Object inst, String methodName, Class[] argTypes)
	{
		super(inst, methodName, argTypes);
	}

	public TSBHTTPWebSocketConnectionEstablishedEvent(TMethod meth)
	{
		super(meth);
	}

	public TSBHTTPWebSocketConnectionEstablishedEvent()
	{
	}

	public final void invoke(TObject Sender, TElWebSocketClient Client)
	{
		invokeObjectFunc(new Object[] {Sender, Client});
	}
}
