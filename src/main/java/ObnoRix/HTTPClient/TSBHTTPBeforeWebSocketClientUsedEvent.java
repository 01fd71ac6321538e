/*
 * Wraps a handler method as an event value; a handler is bound either by instance, method name and
 * parameter types or by a TMethod.
 */
package ObnoRix.HTTPClient;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/** A WebSocket client and its HTTP transport, before the upgrade request. */
public class TSBHTTPBeforeWebSocketClientUsedEvent extends FpcBaseProcVarType
{
	public TSBHTTPBeforeWebSocketClientUsedEvent(Object inst, String methodName, Class[] argTypes)
	{
		super(inst, methodName, argTypes);
	}

	public TSBHTTPBeforeWebSocketClientUsedEvent(TMethod meth)
	{
		super(meth);
	}

	public TSBHTTPBeforeWebSocketClientUsedEvent()
	{
	}

	/**
	 * Arguments reach the handler in the order Sender, Client, HTTPClient.
	 */
	public final void invoke(TObject Sender, TElWebSocketClient Client, TElHTTPSClient HTTPClient)
	{
		invokeObjectFunc(new Object[] {Sender, Client, HTTPClient});
	}
}
