package ObnoRix.Base;

import java.util.Arrays;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import org.freepascal.rtl.TObject;

/** zlib streams over java.util.zip; each compress call ends with a sync flush (as TLS compression needs). */
public class SBZlib
{
	public static void initializeCompression(TZlibContext Context, int Level)
	{
		if (Context.Deflate != null)
			Context.Deflate.end();
		Context.Deflate = new Deflater(Level);
	}

	public static void initializeDecompression(TZlibContext Context)
	{
		if (Context.Inflate != null)
			Context.Inflate.end();
		Context.Inflate = new Inflater();
	}

	/** Compresses InSize bytes; OutBuffer grows when the output does not fit, OutSize gets the output size. */
	public static void compress(TZlibContext Context, byte[] InBuffer, int InSize, byte[][] OutBuffer, int[] OutSize)
	{
		Context.Deflate.setInput(InBuffer == null ? new byte[0] : InBuffer, 0, InSize);
		OutSize[0] = drain(Context.Deflate, false, OutBuffer);
	}

	/** Takes all pending output (up to the end of the stream when Finish); Out grows as needed. */
	private static int drain(Deflater D, boolean Finish, byte[][] Out)
	{
		byte[] out = Out[0] == null || Out[0].length < 64 ? new byte[64] : Out[0];
		int n = 0;
		while (true)
		{
			n += D.deflate(out, n, out.length - n, Finish ? Deflater.NO_FLUSH : Deflater.SYNC_FLUSH);
			if (n < out.length && (!Finish || D.finished()))
				break;
			out = Arrays.copyOf(out, out.length * 2);
		}
		Out[0] = out;
		return n;
	}

	/** Ends the compressed stream; the last bytes go to OutBuffer and their count to OutSize. */
	public static void finalizeCompressionEx(TZlibContext Context, byte[][] OutBuffer, int[] OutSize)
	{
		Context.Deflate.finish();
		OutSize[0] = drain(Context.Deflate, true, OutBuffer);
		Context.Deflate.end();
		Context.Deflate = null;
	}

	/** Decompresses the input, handing each piece of output to OutputFunc. */
	public static void decompressEx(TZlibContext Context, byte[] InBuffer, int InSize, TSBZLibOutputFunc OutputFunc, TObject Param)
	{
		Inflater f = Context.Inflate;
		f.setInput(InBuffer == null ? new byte[0] : InBuffer, 0, InSize);
		byte[] out = new byte[16384];
		try
		{
			int n;
			while ((n = f.inflate(out)) > 0 || !f.needsInput() && !f.finished())
			{
				if (n > 0 && !OutputFunc.invoke(out, n, Param))
					return;
				if (n == 0 && f.needsDictionary())
					throw new EObnoRixError("zlib dictionary is not supported");
			}
		}
		catch (DataFormatException e)
		{
			throw new EObnoRixError("Invalid compressed data", e);
		}
	}

	public static void finalizeDecompressionEx(TZlibContext Context)
	{
		if (Context.Inflate != null)
			Context.Inflate.end();
		Context.Inflate = null;
	}

	public static void fpc_init_typed_consts_helper()
	{
	}

	static
	{
		fpc_init_typed_consts_helper();
	}
}
