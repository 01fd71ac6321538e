package ObnoRix.HTTPClient;

import ObnoRix.Base.TSBInteger;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/** Asks for up to MaxSize bytes of request data in Buffer; Read 0 ends the data. */
public class TSBHTTPDynamicDataNeededEvent extends FpcBaseProcVarType
{
	public TSBHTTPDynamicDataNeededEvent(Object inst, String methodName, Class[] argTypes)
	{
		super(inst, methodName, argTypes);
	}

	public TSBHTTPDynamicDataNeededEvent(TMethod meth)
	{
		super(meth);
	}

	public TSBHTTPDynamicDataNeededEvent()
	{
	}

	public final void invoke(TObject Sender, byte[] Buffer, int MaxSize, TSBInteger Read)
	{
		invokeObjectFunc(new Object[] {Sender, Buffer, MaxSize, Read});
	}
}
