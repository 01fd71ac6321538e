/*
 * Wraps a handler bound by instance, method name and argument types or by a TMethod; invoke hands
 * only the sender to invokeObjectFunc and carries no other data.
 */
package ObnoRix.SSLCommon;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/** Handler called after the peer's hello extensions are read. */
public class TSBExtensionsReceivedEvent extends FpcBaseProcVarType
{
	public TSBExtensionsReceivedEvent(Object inst, String methodName, Class[] argTypes)
	{
		super(inst, methodName, argTypes);
	}

	public TSBExtensionsReceivedEvent(TMethod meth)
	{
		super(meth);
	}

	public TSBExtensionsReceivedEvent()
	{
	}

	public final void invoke(TObject Sender)
	{
		invokeObjectFunc(new Object[] {Sender});
	}
}
