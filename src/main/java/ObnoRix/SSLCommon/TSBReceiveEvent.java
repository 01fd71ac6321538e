package ObnoRix.SSLCommon;

import ObnoRix.Base.TSBInteger;
import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/** Handler that reads up to MaxSize transport bytes into Buffer and reports the count in Written. */
public class TSBReceiveEvent extends FpcBaseProcVarType
{
	public TSBReceiveEvent(Object inst, String methodName, Class[] argTypes)
	{
		super(inst, methodName, argTypes);
	}

	public TSBReceiveEvent(TMethod meth)
	{
		super(meth);
	}

	public TSBReceiveEvent()
	{
	}

	public final void invoke(TObject Sender, byte[] Buffer, int MaxSize, TSBInteger Written)
	{
		invokeObjectFunc(new Object[] {Sender, Buffer, MaxSize, Written});
	}
}
