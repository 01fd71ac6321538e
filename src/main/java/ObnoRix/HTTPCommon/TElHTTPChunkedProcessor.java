/*
 * Decodes and encodes the chunked transfer coding. decodeData is a resumable state machine whose
 * position lives in FState and FRemaining, so size lines, data and trailers may be split across
 * calls; an incomplete line is left unconsumed, and Processed tells the caller how much was used.
 * initialize resets that state.
 */
package ObnoRix.HTTPCommon;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import ObnoRix.Base.TSBBoolean;

/** The chunked transfer coding (RFC 7230, 4.1). */
public class TElHTTPChunkedProcessor extends TElHTTPEncodingProcessor
{
	/**
	 * Decoder states: size line, chunk data, CRLF after data, trailer lines up to an empty one,
	 * finished.
	 */
	private static final int stSize = 0, stData = 1, stDataEnd = 2, stTrailer = 3, stDone = 4;

	protected int FState;
	protected long FRemaining;

	@Override
	public void initialize(boolean Encoding)
	{
		super.initialize(Encoding);
		FState = stSize;
		FRemaining = 0;
	}

	private static int lineEnd(byte[] B, int From, int To)
	{
		// Index of the CR of the first CRLF, or -1 if the line is still incomplete.
		for (int i = From; i + 1 < To; i++)
			if (B[i] == 13 && B[i + 1] == 10)
				return i;
		return -1;
	}

	@Override
	public byte[] decodeData(byte[] Buffer, int Start, int Count, int[] Processed, TSBBoolean NoMoreData)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int p = Start, end = Start + Count;
		// Also runs once in stDone with no input left, so NoMoreData is still set.
		loop:
		while (FState == stDone || p < end)
		{
			switch (FState)
			{
				case stSize:
				case stTrailer:
				{
					int e = lineEnd(Buffer, p, end);
					if (e < 0)
						break loop;
					String line = new String(Buffer, p, e - p, StandardCharsets.ISO_8859_1).trim();
					p = e + 2;
					if (FState == stTrailer)
					{
						if (line.isEmpty())
							FState = stDone;
						break;
					}
					int semi = line.indexOf(';');
					try
					{
						// A size line "1a;ext=x" gives 26; a size of 0 leads to the trailer.
						FRemaining = Long.parseLong(semi < 0 ? line : line.substring(0, semi).trim(), 16);
					}
					catch (NumberFormatException ex)
					{
						throw new EElHTTPSError("Error while decoding response Transfer-Encoding", 100362);
					}
					FState = FRemaining == 0 ? stTrailer : stData;
					break;
				}
				case stData:
				{
					// With 26 remaining and 10 bytes available, 10 are copied and 16 wait for the
					// next call.
					int n = (int) Math.min(FRemaining, end - p);
					out.write(Buffer, p, n);
					p += n;
					FRemaining -= n;
					if (FRemaining == 0)
						FState = stDataEnd;
					break;
				}
				case stDataEnd:
					// Both CRLF bytes must be present before moving on.
					if (end - p < 2)
						break loop;
					p += 2;
					FState = stSize;
					break;
				default:
					// the last chunk was read: anything after it is not ours
					NoMoreData.Value = true;
					p = end;
					break loop;
			}
		}
		Processed[0] = p - Start;
		return out.toByteArray();
	}

	/** One chunk of the data; nothing for no data (an empty chunk would end the body). */
	@Override
	public byte[] encodeData(byte[] Buffer, int Start, int Count)
	{
		if (Count <= 0)
			return new byte[0];
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes((Integer.toHexString(Count) + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
		out.write(Buffer, Start, Count);
		out.writeBytes(new byte[] {13, 10});
		return out.toByteArray();
	}

	/** The data's chunk followed by the last chunk. */
	public byte[] encodeLastData(byte[] Buffer, int Start, int Count)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(encodeData(Buffer, Start, Count));
		out.writeBytes(new byte[] {'0', 13, 10, 13, 10});
		return out.toByteArray();
	}
}
