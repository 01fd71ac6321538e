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
	public static boolean defaultExceptionHandler(Throwable E)
	{
		return false;
	}

	public static boolean compareMem(byte[] P1, byte[] P2)
	{
		return Arrays.equals(P1 == null ? emptyArray() : P1, P2 == null ? emptyArray() : P2);
	}

	public static int compareStr(String A, String B)
	{
		return (A == null ? "" : A).compareTo(B == null ? "" : B);
	}

	public static byte[] sbConcatArrays(byte[] A, byte[] B)
	{
		A = A == null ? emptyArray() : A;
		B = B == null ? emptyArray() : B;
		byte[] r = Arrays.copyOf(A, A.length + B.length);
		System.arraycopy(B, 0, r, A.length, B.length);
		return r;
	}

	/** Dates are java.util.Date (an instant); the empty date is time 0. */
	public static java.util.Date emptyDateTime()
	{
		return new java.util.Date(0L);
	}

	public static boolean isEmptyDateTime(java.util.Date D)
	{
		return D == null || D.getTime() == 0L;
	}

	public static java.util.Date now()
	{
		return new java.util.Date();
	}

	public static java.util.Date utcNow()
	{
		return new java.util.Date();
	}

	public static java.util.Date dateTimeUtcNow()
	{
		return new java.util.Date();
	}

	public static int dateTimeCompare(java.util.Date A, java.util.Date B)
	{
		return Long.compare(A.getTime(), B.getTime());
	}

	public static boolean dateTimeAfter(java.util.Date A, java.util.Date B)
	{
		return A.getTime() > B.getTime();
	}

	public static String dateTimeToString(java.util.Date D)
	{
		return java.time.format.DateTimeFormatter.ISO_INSTANT.format(D.toInstant());
	}

	static final java.util.List<TObject> GlobalObjects = new java.util.ArrayList<>();

	/** Keeps a shared object (a default factory, ...) for the program's lifetime. */
	public static synchronized void registerGlobalObject(TObject Obj)
	{
		GlobalObjects.add(Obj);
	}

	public static long max(long A, long B)
	{
		return Math.max(A, B);
	}

	/** Number of significant bits in Count bytes (big-endian) at Index. */
	public static int bufferBitCount(byte[] Buffer, int Index, int Count)
	{
		for (int i = 0; i < Count; i++)
			if (Buffer[Index + i] != 0)
				return (Count - i - 1) * 8 + 32 - Integer.numberOfLeadingZeros(Buffer[Index + i] & 0xFF);
		return 0;
	}

	public static boolean compareContent(byte[] A, byte[] B)
	{
		return java.util.Arrays.equals(A == null ? emptyArray() : A, B == null ? emptyArray() : B);
	}

	/** Sets Count bytes at Offset to Value. */
	public static void fillChar(byte[] Buffer, int Count, byte Value, int Offset)
	{
		if (Count > 0)
			java.util.Arrays.fill(Buffer, Offset, Offset + Count, Value);
	}

	/** The array without its leading zero bytes. */
	public static byte[] trimLeadingZeros(byte[] A)
	{
		int i = 0;
		while (A != null && i < A.length && A[i] == 0)
			i++;
		return cloneArray(A, i, A == null ? 0 : A.length - i);
	}

	public static byte[] getByteArrayFromByte(byte B)
	{
		return new byte[] {B};
	}

	public static byte[] getByteArrayFromDWordLE(int V)
	{
		return new byte[] {(byte) V, (byte) (V >>> 8), (byte) (V >>> 16), (byte) (V >>> 24)};
	}

	public static byte[] getByteArrayFromInt64LE(long V)
	{
		byte[] r = new byte[8];
		for (int i = 0; i < 8; i++)
			r[i] = (byte) (V >>> (8 * i));
		return r;
	}

	public static int swapInt32(int V)
	{
		return Integer.reverseBytes(V);
	}

	/** Digest size in bits of a hash algorithm, -1 when unknown. */
	public static int getDigestSizeBits(int Algorithm)
	{
		return TElHashFunction.getDigestSizeBits(TElHashFunction.class, Algorithm, null);
	}

	/** An OLE automation date (days since 1899-12-30); 0 stands for "no date". */
	public static java.util.Date dateTimeFromOADate(double OADate)
	{
		if (OADate == 0)
			return emptyDateTime();
		return new java.util.Date(Math.round((OADate - 25569) * 86400000.0));
	}

	/** The 20-byte digest at Index as five big-endian words. */
	public static void byteArrayToDigest160(byte[] Buffer, int Index, TMessageDigest160 Digest)
	{
		java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(Buffer, Index, 20);
		Digest.A = b.getInt();
		Digest.B = b.getInt();
		Digest.C = b.getInt();
		Digest.D = b.getInt();
		Digest.E = b.getInt();
	}

	public static byte[] digestToByteArray160(TMessageDigest160 Digest)
	{
		return java.nio.ByteBuffer.allocate(20).putInt(Digest.A).putInt(Digest.B).putInt(Digest.C).putInt(Digest.D).putInt(Digest.E).array();
	}

	public static void fpc_init_typed_consts_helper()
	{
	}

	static
	{
		fpc_init_typed_consts_helper();
	}
}
