package ObnoRix.PGP;

import ObnoRix.Base.TSBBoolean;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/**
 * Procedural type of handlers that supply input: at most MaxSize bytes into Buffer[0], their
 * count in Written[0], and Last set once no more input follows.
 */
public final class TSBPGPReadEvent extends FpcBaseProcVarType
{
	public TSBPGPReadEvent(Object inst, String methodName, Class[] argTypes)
	{
		super(inst, methodName, argTypes);
	}

	public TSBPGPReadEvent(TMethod meth)
	{
		super(meth);
	}

	public TSBPGPReadEvent()
	{
	}

	public final void invoke(TObject Sender, TObject UserData, byte[][] Buffer, int MaxSize, int[] Written, TSBBoolean Last)
	{
		invokeObjectFunc(new Object[] {Sender, UserData, Buffer, MaxSize, Written, Last});
	}

	public interface Callback
	{
		public void tsbpgpReadEventCallback(TObject Sender, TObject UserData, byte[][] Buffer, int MaxSize, int[] Written, TSBBoolean Last);
	}

	public TSBPGPReadEvent(Callback callback)
	{
		super(callback, "tsbpgpReadEventCallback", new Class[] {TObject.class, TObject.class, byte[][].class, int.class, int[].class, TSBBoolean.class});
	}
}
