package ObnoRix.Base;

/** Stream helpers. */
public class SBStreams
{
	static
	{
		fpc_init_typed_consts_helper();
	}

	public static long streamSize(TElStream Stream)
	{
		return Stream.getLength();
	}

	public static long streamPosition(TElStream Stream)
	{
		return Stream.getPosition();
	}

	public static void streamRewind(TElStream Stream)
	{
		Stream.setPosition(0);
	}

	/** Empties the stream. */
	public static void streamClear(TElStream Stream)
	{
		Stream.setSize(0);
		Stream.setPosition(0);
	}

	/** Reads Count bytes into Buffer[0] at Offset; returns the number read. */
	public static int streamRead(TElStream Stream, byte[][] Buffer, int Offset, int Count)
	{
		int total = 0;
		for (int n; total < Count && (n = Stream.read(Buffer[0], Offset + total, Count - total)) > 0; )
			total += n;
		return total;
	}

	public static void fpc_init_typed_consts_helper()
	{
	}
}
