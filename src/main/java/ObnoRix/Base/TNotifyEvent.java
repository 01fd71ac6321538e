/*
 * Wraps a handler that takes one TObject so it can be stored and later called through invoke,
 * which passes the sender to the base class's reflective call.
 */
package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/** Procedural type of handlers that take only the sender. */
public class TNotifyEvent extends FpcBaseProcVarType
{
	public TNotifyEvent(Object inst, String methodName, Class[] argTypes)
	{
		super(inst, methodName, argTypes);
	}

	public TNotifyEvent(TMethod meth)
	{
		super(meth);
	}

	public TNotifyEvent()
	{
	}

	public final void invoke(TObject Sender)
	{
		invokeObjectFunc(new Object[] {Sender});
	}

	public interface Callback
	{
		public void tNotifyEventCallback(TObject Sender);
	}

	public TNotifyEvent(Callback callback)
	{
		// Any Callback implementation can serve as the handler, because this method name and
		// argument type are what the base class looks up.
		super(callback, "tNotifyEventCallback", new Class[] {TObject.class});
	}
}
