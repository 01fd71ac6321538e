package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/** Progress of a transfer: total (-1 when unknown) and current bytes; the handler may cancel. */
public class TSBProgressEvent extends FpcBaseProcVarType
{
	public TSBProgressEvent(Object inst, String methodName, Class[] argTypes)
	{
		super(inst, methodName, argTypes);
	}

	public TSBProgressEvent(TMethod meth)
	{
		super(meth);
	}

	public TSBProgressEvent()
	{
	}

	public final void invoke(TObject Sender, long Total, long Current, TSBBoolean Cancel)
	{
		invokeObjectFunc(new Object[] {Sender, Total, Current, Cancel});
	}
}
