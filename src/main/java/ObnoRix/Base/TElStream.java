package ObnoRix.Base;

import org.freepascal.rtl.TObject;

/** Base of the library's streams: sequential read and write at a position within a length. */
public abstract class TElStream extends TObject
{
	/** Reads up to Count bytes into Buffer at Offset; returns the number read (0 at the end). */
	public abstract int read(byte[] Buffer, int Offset, int Count);

	public abstract void write(byte[] Buffer, int Offset, int Count);

	public abstract long getPosition();

	public abstract void setPosition(long Value);

	public abstract long getLength();

	public long getSize()
	{
		return getLength();
	}

	/** Streams that can change their size override this. */
	public void setSize(long Value)
	{
		throw new UnsupportedOperationException("The stream size cannot be changed");
	}
}
