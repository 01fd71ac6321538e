/*
 * Wraps a handler method so stream code can hand it output. invoke packs Sender, UserData, Buffer,
 * Index and Size into one array for invokeObjectFunc, and the Callback constructor binds an
 * implementation by method name and parameter types.
 */
package ObnoRix.PGP;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/** Procedural type of handlers that take output: Size bytes of Buffer from Index. */
public final class TSBPGPWriteEvent extends FpcBaseProcVarType
{
	public TSBPGPWriteEvent(Object inst, String methodName, Class[] argTypes)
	{
		super(inst, methodName, argTypes);
	}

	public TSBPGPWriteEvent(TMethod meth)
	{
		super(meth);
	}

	public TSBPGPWriteEvent()
	{
	}

	public final void invoke(TObject Sender, TObject UserData, byte[] Buffer, int Index, int Size)
	{
		// Index and Size are boxed to Integer inside the argument array.
		invokeObjectFunc(new Object[] {Sender, UserData, Buffer, Index, Size});
	}

	public interface Callback
	{
		public void tsbpgpWriteEventCallback(TObject Sender, TObject UserData, byte[] Buffer, int Index, int Size);
	}

	public TSBPGPWriteEvent(Callback callback)
	{
		super(callback, "tsbpgpWriteEventCallback", new Class[] {TObject.class, TObject.class, byte[].class, int.class, int.class});
	}
}
