package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

/** Called on every pump step while a client waits; returning false stops the wait. */
public class TElMessageLoopEvent extends FpcBaseProcVarType
{
	public TElMessageLoopEvent(Object inst, String methodName, Class[] argTypes)
	{
		super(inst, methodName, argTypes);
	}

	public TElMessageLoopEvent(TMethod meth)
	{
		super(meth);
	}

	public TElMessageLoopEvent()
	{
	}

	public final boolean invoke()
	{
		return (Boolean) invokeObjectFunc(new Object[0]);
	}
}
