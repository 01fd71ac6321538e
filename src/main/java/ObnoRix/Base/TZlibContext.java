package ObnoRix.Base;

import java.util.zip.Deflater;
import java.util.zip.Inflater;

import org.freepascal.rtl.FpcBaseRecordType;

/** State of a zlib stream that SBZlib compresses or decompresses piece by piece. */
public class TZlibContext extends FpcBaseRecordType
{
	public Deflater Deflate;
	public Inflater Inflate;
}
