/*
 * Wraps a handler bound by instance, method name and argument types or by a TMethod; invoke passes
 * only the sender through invokeObjectFunc and carries no other data.
 */
package ObnoRix.SSLCommon;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/** Handler called before the hello extensions are written. */
public class TSBExtensionsPreparedEvent extends FpcBaseProcVarType
{
	public TSBExtensionsPreparedEvent(Object inst, String methodName, Class[] argTypes)
	{
		super(inst, methodName, argTypes);
	}

	public TSBExtensionsPreparedEvent(TMethod meth)
	{
		super(meth);
	}

	public TSBExtensionsPreparedEvent()
	{
	}

	public final void invoke(TObject Sender)
	{
		invokeObjectFunc(new Object[] {Sender});
	}
}
