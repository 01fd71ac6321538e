package ObnoRix.Base;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.EnumSet;

import org.freepascal.rtl.TObject;

/** General utilities and the licence functions. */
public class SBUtils
{
	/** The licence key: the project holds none, so no functionality is enabled. */
	public static void checkLicenseKey()
	{
	}

	public static EnumSet<TSBLicenseType> getLicense()
	{
		return EnumSet.noneOf(TSBLicenseType.class);
	}

	public static int getVersion()
	{
		return 0;
	}

	public static String getUserName()
	{
		return "";
	}

	public static String getCompanyName()
	{
		return "";
	}

	public static int getRemainingDays()
	{
		return 0;
	}

	/** The tables that come with a licence key; without one there are none. */
	public static byte[] getC3()
	{
		return emptyArray();
	}

	public static byte[] getC4()
	{
		return emptyArray();
	}

	/** Frees the object in the one-slot holder and clears the slot. */
	public static void freeAndNil(Object[] Obj)
	{
		Object o = Obj[0];
		Obj[0] = null;
		if (o instanceof TObject)
			((TObject) o).Free();
	}

	public static void sbMove(byte[] Src, int SrcOffset, byte[] Dst, int DstOffset, int Size)
	{
		if (Size > 0)
			System.arraycopy(Src, SrcOffset, Dst, DstOffset, Size);
	}

	public static long min(long A, long B)
	{
		return Math.min(A, B);
	}

	public static byte[] emptyArray()
	{
		return new byte[0];
	}

	public static void releaseArray(byte[][] A)
	{
		A[0] = emptyArray();
	}

	public static void releaseString(String[] S)
	{
		S[0] = "";
	}

	public static byte[] cloneArray(byte[] A)
	{
		return A == null ? emptyArray() : A.clone();
	}

	public static byte[] cloneArray(byte[] A, int Index, int Count)
	{
		return A == null ? emptyArray() : Arrays.copyOfRange(A, Index, Index + Count);
	}

	public static boolean compareMem(byte[] P1, int Offset1, byte[] P2, int Offset2, int Size)
	{
		if (Size <= 0)
			return true;
		if (P1 == null || P2 == null || Offset1 + Size > P1.length || Offset2 + Size > P2.length)
			return false;
		return Arrays.equals(P1, Offset1, Offset1 + Size, P2, Offset2, Offset2 + Size);
	}

	/** Bytes of a string as UTF-8. */
	public static byte[] bytesOfString(String S)
	{
		return S == null ? emptyArray() : S.getBytes(StandardCharsets.UTF_8);
	}

	public static String stringOfBytes(byte[] B)
	{
		return B == null ? "" : new String(B, StandardCharsets.UTF_8);
	}

	/** Milliseconds from an arbitrary start, as an unsigned 32-bit count. */
	public static long getTickCount()
	{
		return (System.nanoTime() / 1000000L) & 0xffffffffL;
	}

	/** Ticks between two counts, across a wrap of the 32-bit counter. */
	public static int tickDiff(int Previous, int Current)
	{
		return Current - Previous;
	}

	/** Exceptions swallowed by the translated code's handlers end here. */
	public static void defaultExceptionHandler(Throwable E)
	{
	}

	public static void fpc_init_typed_consts_helper()
	{
	}

	static
	{
		fpc_init_typed_consts_helper();
	}
}
