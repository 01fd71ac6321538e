/*
 * Decodes and encodes gzip or, when FGzipped is clear, deflate with java.util.zip. Decoding holds
 * input in FHeader until a gzip header can be stripped or two bytes show a zlib wrapper. It then
 * streams the input through one Inflater, dropping each gzip member's 8-byte trailer before the
 * next member. Encoding gives a whole gzip member per call, or sync-flushed output of one kept
 * Deflater. initialize frees both zlib objects and the buffered state; reset also clears the
 * flags.
 */
package ObnoRix.HTTPCommon;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.GZIPOutputStream;
import java.util.zip.Inflater;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TSBBoolean;

/**
 * The gzip and deflate codings through java.util.zip. Decoding takes all input it is given and
 * keeps what the gzip header still lacks. Encoding makes one gzip member per call (members may
 * follow each other), or flushed pieces of one deflate stream.
 */
public class TElHTTPCompressedProcessor extends TElHTTPEncodingProcessor
{
	protected boolean FGzipped;
	protected boolean FDeflated;
	protected int FCompressionLevel = Deflater.DEFAULT_COMPRESSION;
	protected Inflater FInflater;
	protected Deflater FDeflater;
	protected byte[] FHeader = new byte[0];
	/**
	 * Trailer bytes (CRC-32 and length) of the last gzip member still to drop from the next input.
	 */
	private int FTrailerLeft;

	@Override
	public void initialize(boolean Encoding)
	{
		super.initialize(Encoding);
		end();
		FHeader = new byte[0];
		FTrailerLeft = 0;
	}

	/** Ends any run and clears the coding flags. */
	public void reset()
	{
		initialize(FEncoding);
		FGzipped = false;
		FDeflated = false;
	}

	private void end()
	{
		if (FInflater != null)
			FInflater.end();
		if (FDeflater != null)
			FDeflater.end();
		FInflater = null;
		FDeflater = null;
	}

	public boolean getGzipped()
	{
		return FGzipped;
	}

	public void setGzipped(boolean Value)
	{
		FGzipped = Value;
	}

	public boolean getDeflated()
	{
		return FDeflated;
	}

	public void setDeflated(boolean Value)
	{
		FDeflated = Value;
	}

	public void setCompressionLevel(int Value)
	{
		FCompressionLevel = Value;
	}

	/** Length of the gzip header (RFC 1952) at the start of B, -1 while incomplete. */
	private static int gzipHeaderLength(byte[] B)
	{
		if (B.length < 10)
			return -1;
		if ((B[0] & 0xff) != 0x1f || (B[1] & 0xff) != 0x8b || B[2] != 8)
			throw new EElHTTPSError("Invalid GZIP header.");
		// Flags: 4 is an extra field with a little-endian length, 8 a name and 16 a comment, each
		// ending in 0, and 2 a header CRC. For example, flags 8 with name "a" gives 10+2 = 12.
		int flags = B[3], p = 10;
		if ((flags & 4) != 0)
		{
			if (B.length < p + 2)
				return -1;
			p += 2 + ((B[p] & 0xff) | (B[p + 1] & 0xff) << 8);
		}
		for (int f = 8; f <= 16; f <<= 1)
			if ((flags & f) != 0)
			{
				while (p < B.length && B[p] != 0)
					p++;
				if (p++ >= B.length)
					return -1;
			}
		if ((flags & 2) != 0)
			p += 2;
		return p <= B.length ? p : -1;
	}

	@Override
	public byte[] decodeData(byte[] Buffer, int Start, int Count, int[] Processed, TSBBoolean NoMoreData)
	{
		Processed[0] = Count;
		int t = Math.min(FTrailerLeft, Count);
		FTrailerLeft -= t;
		byte[] in = java.util.Arrays.copyOfRange(Buffer, Start + t, Start + Count);
		if (FInflater == null)
		{
			byte[] all = SBUtils.sbConcatArrays(FHeader, in);
			int skip = 0;
			if (FGzipped)
				skip = gzipHeaderLength(all);
			else if (all.length < 2)
				skip = -1;
			if (skip < 0)
			{
				FHeader = all;
				return new byte[0];
			}
			// deflate should be zlib-wrapped (RFC 1950), but raw deflate data is met too
			boolean zlib = !FGzipped && (all[0] & 0x0f) == 8 && (((all[0] & 0xff) << 8) | (all[1] & 0xff)) % 31 == 0;
			FInflater = new Inflater(!zlib);
			FHeader = new byte[0];
			in = java.util.Arrays.copyOfRange(all, skip, all.length);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (FInflater.finished())
			return new byte[0];
		FInflater.setInput(in);
		byte[] buf = new byte[16384];
		try
		{
			int n;
			while (!FInflater.finished() && (n = FInflater.inflate(buf)) > 0)
				out.write(buf, 0, n);
		}
		catch (DataFormatException e)
		{
			throw new EElHTTPSError("Error while decoding response Transfer-Encoding", 100362);
		}
		// Bytes past the member's deflate data go back through decodeData, which drops up to 8 of
		// them as trailer and reads the next header. Any trailer bytes not yet seen are dropped
		// from the next call.
		if (FGzipped && FInflater.finished())
		{
			int rest = FInflater.getRemaining();
			FInflater.end();
			FInflater = null;
			FTrailerLeft = 8;
			byte[] next = decodeData(in, in.length - rest, rest, new int[1], NoMoreData);
			out.write(next, 0, next.length);
		}
		return out.toByteArray();
	}

	@Override
	public byte[] encodeData(byte[] Buffer, int Start, int Count)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (FGzipped)
		{
			// The initializer sets the level on GZIPOutputStream's own Deflater. Closing the
			// stream writes the trailer, so even Count 0 yields a whole member.
			try (GZIPOutputStream gz = new GZIPOutputStream(out)
			{
				{
					def.setLevel(FCompressionLevel);
				}
			})
			{
				gz.write(Buffer, Start, Count);
			}
			catch (IOException e)
			{
				throw new EElHTTPSError(e.getMessage(), e);
			}
			return out.toByteArray();
		}
		if (FDeflater == null)
			FDeflater = new Deflater(FCompressionLevel);
		FDeflater.setInput(Buffer, Start, Count);
		byte[] buf = new byte[16384];
		int n;
		while ((n = FDeflater.deflate(buf, 0, buf.length, Deflater.SYNC_FLUSH)) > 0)
			out.write(buf, 0, n);
		return out.toByteArray();
	}
}
