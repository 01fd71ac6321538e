package ObnoRix.Base;

import org.freepascal.rtl.TObject;

/** A stream queued for sending, with its start position and whether it is freed once sent. */
public class TElDataStream extends TObject
{
	protected TElStream FStream;
	protected long FStart;
	protected boolean FFreeOnSent;

	public TElDataStream(TElStream Stream, boolean FreeOnSent)
	{
		FStream = Stream;
		FFreeOnSent = FreeOnSent;
		FStart = Stream == null ? 0 : Stream.getPosition();
	}

	/** Sends a copy of the bytes from a stream of its own. */
	public TElDataStream(byte[] Data)
	{
		this(new TElMemoryStream(), true);
		FStream.write(Data, 0, Data == null ? 0 : Data.length);
		FStream.setPosition(0);
	}

	public TElStream getStream()
	{
		return FStream;
	}

	public void setStream(TElStream Value)
	{
		FStream = Value;
	}

	public long getStart()
	{
		return FStart;
	}

	public boolean getFreeOnSent()
	{
		return FFreeOnSent;
	}
}
