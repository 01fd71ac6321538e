/*
 * Reads and writes an OpenPGP literal data packet through Bouncy Castle. openBody writes the
 * header with the file name, timestamp and format, then returns the body stream that the streaming
 * base class fills. loadPacket parses a whole packet, keeps those three fields and copies its data
 * to output(null).
 */
package ObnoRix.PGP;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPLiteralDataGenerator;

/** Literal data packet (tag 11): file name, timestamp, text or binary mode and the data. */
public class TElPGPLiteral extends TElPGPStreamingEntity
{
	protected String FFilename = "";

	protected Date FTimestamp;

	protected boolean FTextMode;

	protected OutputStream openBody(OutputStream Out, long Length) throws IOException
	{
		PGPLiteralDataGenerator gen = new PGPLiteralDataGenerator(FOldPacket);
		char format = FTextMode ? PGPLiteralData.TEXT : PGPLiteralData.BINARY;
		// A null timestamp is replaced by the current time when the header is written, so two
		// saves without a set timestamp can carry different times.
		Date time = FTimestamp != null ? FTimestamp : new Date();
		String name = FFilename != null ? FFilename : "";
		// Length -1 (save without WriteFixedLength) writes partial body lengths through a
		// ChunkSize buffer. Otherwise the header carries the exact length, which the bytes written
		// later must match.
		if (Length < 0)
			return gen.open(Out, format, name, time, new byte[ChunkSize]);
		return gen.open(Out, format, name, Length, time);
	}

	protected void loadPacket(byte[] Packet) throws IOException
	{
		PGPLiteralData ld;
		try
		{
			ld = new PGPLiteralData(new ByteArrayInputStream(Packet));
		}
		catch (ClassCastException e)
		{
			// A ClassCastException from the parse is reported as EElPGPException.
			throw new EElPGPException("Not a literal data packet");
		}
		FFilename = ld.getFileName();
		FTimestamp = ld.getModificationTime();
		// Any format other than binary sets text mode, so a reloaded packet is written back as
		// TEXT.
		FTextMode = ld.getFormat() != PGPLiteralData.BINARY;
		InputStream in = ld.getInputStream();
		OutputStream out = output(null);
		byte[] Chunk = new byte[ChunkSize];
		// Copies until a read returns 0 or -1.
		for (int n; (n = in.read(Chunk)) > 0; )
			out.write(Chunk, 0, n);
	}

	public String getFilename()
	{
		return FFilename;
	}

	public void setFilename(String value)
	{
		FFilename = value;
	}

	public Date getTimestamp()
	{
		return FTimestamp;
	}

	public void setTimestamp(Date value)
	{
		FTimestamp = value;
	}

	public boolean getTextMode()
	{
		return FTextMode;
	}

	public void setTextMode(boolean value)
	{
		FTextMode = value;
	}
}
