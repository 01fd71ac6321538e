package ObnoRix.PGP;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/** Procedural type of handlers that supply an entity with a temporary stream through Params. */
public final class TSBPGPTemporaryStreamEvent extends FpcBaseProcVarType
{
	public TSBPGPTemporaryStreamEvent(Object inst, String methodName, Class[] argTypes)
	{
		super(inst, methodName, argTypes);
	}

	public TSBPGPTemporaryStreamEvent(TMethod meth)
	{
		super(meth);
	}

	public TSBPGPTemporaryStreamEvent()
	{
	}

	public final void invoke(TObject Sender, TElPGPCreateStreamEventParams Params)
	{
		invokeObjectFunc(new Object[] {Sender, Params});
	}
}
