/*
 * Holds a PGP signature expiration time and converts it to and from its 4-byte big-endian
 * subpacket body, type 3. saveToBuffer follows a size-query protocol: it reports the needed size
 * until the caller supplies a buffer large enough. create builds an instance by reflectively
 * invoking create__fpcvirtualclassmethod__ through a method wrapper.
 */
package ObnoRix.PGP;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public class TElPGPExpirationTimeSignatureSubpacket extends TElPGPSignatureSubpacket 
{
	int FExpirationTime;


	byte getPacketType()
	{
		short result = 0;
		result = (short) 3;
		return (byte)result;
	}


	protected void loadFromBuffer(byte[] Buffer, int Size)
	{
		// The body must be exactly 4 bytes, big-endian. For example, 00 01 51 80 loads as 86400;
		// any other size raises EElPGPInvalidSignatureSubpacketException.
		if (Size == 4)
			FExpirationTime = ((Buffer[0]  &  0xff) <<  24) | (((Buffer[1]  &  0xff) <<  16) | (((Buffer[2]  &  0xff) <<  8) | (Buffer[3] & 0xff)));
		else
			throw new EElPGPInvalidSignatureSubpacketException("Invalid signature subpacket");
	}


	protected void saveToBuffer(byte[][] Buffer, int[] Size)
	{
		byte tmp;
		// An empty buffer or one with Size under 4 only gets Size set to 4, so the caller can
		// allocate and call again. Only a large enough buffer receives the bytes.
		if ((Buffer[0] != null ? Buffer[0].length : 0) == 0)
		{
			Size[0] = 4;
		}
		else
			if (Size[0] < 4)
			{
				Size[0] = 4;
			}
			else
			{
				// Writes the int's raw 32 bits, most significant byte first: 86400 becomes 00 01
				// 51 80, and -1 becomes FF FF FF FF.
				tmp = (byte)(((FExpirationTime  >>>  24)  &  0xff) & 0xff);
				Buffer[0][0] = tmp;
				tmp = (byte)(((FExpirationTime  >>>  16)  &  0xff) & 0xff);
				Buffer[0][1] = tmp;
				tmp = (byte)(((FExpirationTime  >>>  8)  &  0xff) & 0xff);
				Buffer[0][2] = tmp;
				tmp = (byte)((FExpirationTime  &  0xff) & 0xff);
				Buffer[0][3] = tmp;
				Size[0] = 4;
			}
	}


	public void assign(TObject Source)
	{
		super.assign(Source);
		// super.assign runs before the type check, so a wrong Source type can already have copied
		// base fields when the exception is raised.
		if (!(Source instanceof TElPGPExpirationTimeSignatureSubpacket))
			throw new EElPGPInvalidTypeCastException("Invalid type cast");
		FExpirationTime = ((TElPGPExpirationTimeSignatureSubpacket) Source).FExpirationTime;
	}


	public void assignTo(TObject Dest)
	{
		if (Dest instanceof TElPGPExpirationTimeSignatureSubpacket)
			((TElPGPExpirationTimeSignatureSubpacket) Dest).assign(this);
		else
			throw new EElPGPInvalidTypeCastException("Invalid type cast");
	}


	public int getExpirationTime()
	{
		int result = 0;
		result = FExpirationTime;
		return result;
	}


	public void setExpirationTime(int value)
	{
		FExpirationTime = value;
	}

	
	public static TElPGPExpirationTimeSignatureSubpacket create__fpcvirtualclassmethod__(Class<? extends TElPGPExpirationTimeSignatureSubpacket> cls)
	{
		TElPGPExpirationTimeSignatureSubpacket result = null;
		// TElPGPSignatureSubpacket
		TElPGPSignatureSubpacket inst;
		inst = null;
		result = new TElPGPExpirationTimeSignatureSubpacket();
		return result;
	}


	public static TElPGPExpirationTimeSignatureSubpacket create(Class<? extends TElPGPExpirationTimeSignatureSubpacket> cls)
	{
		VirtualClassMethodProcVar result; result = new VirtualClassMethodProcVar();
		TElPGPSignatureSubpacket inst;
		inst = null;
		(new VirtualClassMethodProcVar(cls, "create__fpcvirtualclassmethod__", new Class[] {Class.class})).fpcDeepCopy(result);
		// Resolves create__fpcvirtualclassmethod__ on cls by name with a single Class parameter,
		// then invokes it and returns the casted result.
		TElPGPExpirationTimeSignatureSubpacket invoke = result.invoke();
		return invoke;
	}
	
	
	
	/**
	 * Wraps a method reference and casts the result of invoking it to the subpacket type.
	 */
	@SuppressWarnings("rawtypes")
	private final static class VirtualClassMethodProcVar extends FpcBaseProcVarType
	{
		public VirtualClassMethodProcVar(Object inst, String methodName, Class[] argTypes) {
			super(inst, methodName, argTypes);
		}
		public VirtualClassMethodProcVar(TMethod meth) {
			super(meth);
		}
		public VirtualClassMethodProcVar() {
			super();
		}
		
		
		public final TElPGPExpirationTimeSignatureSubpacket invoke()
		{
			TElPGPExpirationTimeSignatureSubpacket result = null;
			result = (TElPGPExpirationTimeSignatureSubpacket) invokeObjectFunc(new Object[] {});
			return result;
		}
	}

	
	
	
	public static void fpc_init_typed_consts_helper()
	{
	}
	
	static {
		fpc_init_typed_consts_helper();
	}
}
