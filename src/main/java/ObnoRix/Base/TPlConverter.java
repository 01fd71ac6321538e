package ObnoRix.Base;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

import org.freepascal.rtl.TObject;

/** Converts text between two charsets. */
public class TPlConverter extends TObject
{
	protected String FSrcCharsetName = "utf-8";
	protected String FDstCharsetName = "utf-8";

	public void setSrcCharsetName(String Value)
	{
		FSrcCharsetName = Value;
	}

	public void setDstCharsetName(String Value)
	{
		FDstCharsetName = Value;
	}

	/** Converts Count bytes of Source (all that follow its position when 0) and writes them to Dest. */
	public void convert(TElStream Source, TElStream Dest, short Options, int Count)
	{
		ByteArrayOutputStream in = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int left = Count > 0 ? Count : Integer.MAX_VALUE, n;
		while (left > 0 && (n = Source.read(buf, 0, Math.min(buf.length, left))) > 0)
		{
			in.write(buf, 0, n);
			left -= n;
		}
		byte[] out = new String(in.toByteArray(), Charset.forName(FSrcCharsetName)).getBytes(Charset.forName(FDstCharsetName));
		Dest.write(out, 0, out.length);
	}
}
