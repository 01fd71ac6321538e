/*
 * Wraps a bound method like the other procedural types; invoke packs its three arguments into an
 * array for invokeObjectFunc.
 */
package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/** Receives decompressed data: (Buffer, Size, Param), returns false to stop. */
public class TSBZLibOutputFunc extends FpcBaseProcVarType
{
	public TSBZLibOutputFunc(Object inst, String methodName, Class[] argTypes)
	{
		super(inst, methodName, argTypes);
	}

	public TSBZLibOutputFunc(TMethod meth)
	{
		super(meth);
	}

	public TSBZLibOutputFunc()
	{
	}

	public final boolean invoke(byte[] Buffer, int Size, TObject Param)
	{
		// The result is unboxed from Boolean, so a null return throws NullPointerException.
		return (Boolean) invokeObjectFunc(new Object[] {Buffer, Size, Param});
	}
}
