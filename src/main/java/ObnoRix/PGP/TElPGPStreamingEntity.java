package ObnoRix.PGP;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElStream;

import java.io.IOException;
import java.io.OutputStream;

import org.freepascal.rtl.TObject;

/**
 * An entity whose body is data streamed through it. save(Stream, UserData) writes the packet
 * with the data read from OnRead: with partial body lengths as the data comes, or, with
 * WriteFixedLength, held in a temporary stream (from OnTemporaryStream) until the length is known.
 */
public abstract class TElPGPStreamingEntity extends TElPGPEntity
{
	protected boolean FWriteFixedLength;

	protected OutputStream FBody;

	protected TElStream FTempStream;

	protected TSBPGPTemporaryStreamEvent FOnTemporaryStream = new TSBPGPTemporaryStreamEvent();

	/** Writes the packet header to Out and returns the stream for the body; Length -1: partial lengths. */
	protected abstract OutputStream openBody(OutputStream Out, long Length) throws IOException;

	public void save(TElStream Stream, TObject UserData)
	{
		try
		{
			FBody = null;
			if (FWriteFixedLength)
			{
				TElPGPCreateStreamEventParams Params = new TElPGPCreateStreamEventParams();
				if (FOnTemporaryStream.method.code != null)
					FOnTemporaryStream.invoke(this, Params);
				FTempStream = Params.getStream() != null ? Params.getStream() : new TElMemoryStream();
			}
			else
				FBody = openBody(output(Stream), -1);
		}
		catch (IOException e)
		{
			throw new EElPGPException("Cannot write packet: " + e.getMessage());
		}
		begin(Stream, UserData, true);
	}

	protected void saveData(byte[] Data, boolean Last) throws IOException
	{
		if (FBody != null)
			FBody.write(Data);
		else
			FTempStream.write(Data, 0, Data.length);
		if (!Last)
			return;
		if (FBody == null)
		{
			FBody = openBody(output(FStream), FTempStream.getLength());
			FTempStream.setPosition(0);
			byte[] Chunk = new byte[ChunkSize];
			for (int n; (n = FTempStream.read(Chunk, 0, ChunkSize)) > 0; )
				FBody.write(Chunk, 0, n);
			Object[] tmp = new Object[] {FTempStream};
			SBUtils.freeAndNil(tmp);
			FTempStream = null;
		}
		FBody.close();
		FBody = null;
	}

	public void setWriteFixedLength(boolean value)
	{
		FWriteFixedLength = value;
	}

	public void setOnTemporaryStream(TSBPGPTemporaryStreamEvent value)
	{
		value.fpcDeepCopy(FOnTemporaryStream);
	}
}
