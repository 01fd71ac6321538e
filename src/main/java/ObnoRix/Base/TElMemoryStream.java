/*
 * Reads and writes bytes at a shared position over a buffer that grows on write; FSize marks the
 * logical end, which may be less than the buffer's length.
 */
package ObnoRix.Base;

import java.util.Arrays;

/** A stream over a growable byte buffer held in memory. */
public class TElMemoryStream extends TElStream
{
	protected byte[] FData = new byte[0];

	protected int FSize;

	protected int FPosition;

	public int read(byte[] Buffer, int Offset, int Count)
	{
		// Caps reads at the bytes left before FSize; at or past the end it returns 0.
		int n = Math.min(Count, FSize - FPosition);
		if (n <= 0)
			return 0;
		System.arraycopy(FData, FPosition, Buffer, Offset, n);
		FPosition += n;
		return n;
	}

	public void write(byte[] Buffer, int Offset, int Count)
	{
		if (Count <= 0)
			return;
		int end = FPosition + Count;
		// Grows to at least double: a 10-byte buffer written 6 bytes at position 8 needs 14 and
		// becomes 20.
		if (end > FData.length)
			FData = Arrays.copyOf(FData, Math.max(end, FData.length * 2));
		System.arraycopy(Buffer, Offset, FData, FPosition, Count);
		FPosition = end;
		FSize = Math.max(FSize, end);
	}

	public long getPosition()
	{
		return FPosition;
	}

	public void setPosition(long Value)
	{
		FPosition = (int) Value;
	}

	public long getLength()
	{
		return FSize;
	}

	@Override
	public void setSize(long Value)
	{
		FSize = (int) Value;
		if (FSize > FData.length)
			FData = Arrays.copyOf(FData, FSize);
		else
			Arrays.fill(FData, FSize, FData.length, (byte) 0);
		FPosition = Math.min(FPosition, FSize);
	}
}
