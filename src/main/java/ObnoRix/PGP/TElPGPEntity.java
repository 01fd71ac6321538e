package ObnoRix.PGP;

import ObnoRix.Base.TElStream;
import ObnoRix.Base.TNotifyEvent;
import ObnoRix.Base.TSBBoolean;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

import org.bouncycastle.openpgp.PGPException;
import org.freepascal.rtl.TObject;

/**
 * Base of the OpenPGP packet entities. load(Stream, UserData) reads the packet from Stream, or,
 * with Stream null, from OnRead; in async mode the caller then pumps with dataAvailable, each call
 * taking one chunk of input, until OnFinish fires. Output goes to the stream given or to OnWrite.
 */
public abstract class TElPGPEntity extends TObject
{
	protected static final int ChunkSize = 65536;

	protected boolean FOldPacket;

	protected boolean FAsyncMode;

	protected boolean FSaving;

	protected boolean FFinished = true;

	protected TElStream FStream;

	protected TObject FUserData;

	protected ByteArrayOutputStream FPacket;

	protected TSBPGPReadEvent FOnRead = new TSBPGPReadEvent();

	protected TSBPGPWriteEvent FOnWrite = new TSBPGPWriteEvent();

	protected TNotifyEvent FOnFinish = new TNotifyEvent();

	/** Decodes the whole packet (header included); the packet body's data goes to OnWrite (the stream given is the input then). */
	protected abstract void loadPacket(byte[] Packet) throws IOException, PGPException;

	/** Takes one chunk of data to save; the streaming entities override it. */
	protected void saveData(byte[] Data, boolean Last) throws IOException
	{
	}

	public void load(TElStream Stream, TObject UserData)
	{
		FPacket = new ByteArrayOutputStream();
		begin(Stream, UserData, false);
	}

	protected final void begin(TElStream Stream, TObject UserData, boolean Saving)
	{
		FStream = Stream;
		FUserData = UserData;
		FSaving = Saving;
		FFinished = false;
		if (!FAsyncMode)
			while (!FFinished)
				dataAvailable();
	}

	public void dataAvailable()
	{
		if (FFinished)
			return;
		TSBBoolean Last = new TSBBoolean();
		byte[] Data = readInput(Last);
		try
		{
			if (FSaving)
				saveData(Data, Last.Value);
			else
			{
				FPacket.write(Data, 0, Data.length);
				if (Last.Value)
				{
					byte[] Packet = FPacket.toByteArray();
					FPacket = null;
					if (Packet.length == 0)
						throw new EElPGPException("No packet data");
					FOldPacket = (Packet[0] & 0x40) == 0;
					loadPacket(Packet);
				}
			}
		}
		catch (IOException | PGPException e)
		{
			throw new EElPGPException("Invalid packet: " + e.getMessage());
		}
		if (Last.Value)
		{
			FFinished = true;
			// last, as a handler may free this entity
			if (FOnFinish.method.code != null)
				FOnFinish.invoke(this);
		}
	}

	/** One chunk of input from the stream or OnRead; Last is set once no more follows. */
	protected final byte[] readInput(TSBBoolean Last)
	{
		byte[][] Buffer = new byte[][] {new byte[ChunkSize]};
		int n;
		if (FStream != null)
		{
			n = FStream.read(Buffer[0], 0, ChunkSize);
			Last.Value = FStream.getPosition() >= FStream.getLength();
		}
		else if (FOnRead.method.code != null)
		{
			int[] Written = new int[1];
			FOnRead.invoke(this, FUserData, Buffer, ChunkSize, Written, Last);
			n = Written[0];
		}
		else
		{
			n = 0;
			Last.Value = true;
		}
		return Arrays.copyOf(Buffer[0], n);
	}

	/** An OutputStream onto the stream given or, for null, onto OnWrite. */
	protected final OutputStream output(TElStream Target)
	{
		return new OutputStream()
		{
			public void write(int b)
			{
				write(new byte[] {(byte) b}, 0, 1);
			}

			public void write(byte[] b, int off, int len)
			{
				if (len <= 0)
					return;
				if (Target != null)
					Target.write(b, off, len);
				else if (FOnWrite.method.code != null)
					FOnWrite.invoke(TElPGPEntity.this, FUserData, b, off, len);
			}
		};
	}

	public boolean getOldPacket()
	{
		return FOldPacket;
	}

	public void setOldPacket(boolean value)
	{
		FOldPacket = value;
	}

	public void setAsyncMode(boolean value)
	{
		FAsyncMode = value;
	}

	public void setOnRead(TSBPGPReadEvent value)
	{
		value.fpcDeepCopy(FOnRead);
	}

	public void setOnWrite(TSBPGPWriteEvent value)
	{
		value.fpcDeepCopy(FOnWrite);
	}

	public void setOnFinish(TNotifyEvent value)
	{
		value.fpcDeepCopy(FOnFinish);
	}
}
