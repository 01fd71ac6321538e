package ObnoRix.Base;

import org.freepascal.rtl.TObject;

/** Hands out working buffers; Java's collector does the reuse, so a released array is only dropped. */
public class TElByteArrayManager extends TObject
{
	public byte[] getArray(int Size)
	{
		return new byte[Size];
	}

	/** Grows or shrinks A[0] to Size, keeping its contents. */
	public void resizeArray(byte[][] A, int Size)
	{
		A[0] = java.util.Arrays.copyOf(A[0] == null ? new byte[0] : A[0], Size);
	}

	public void releaseArray(byte[][] A)
	{
		A[0] = new byte[0];
	}
}
