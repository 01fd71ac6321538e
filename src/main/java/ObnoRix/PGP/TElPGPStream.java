package ObnoRix.PGP;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TNotifyEvent;
import ObnoRix.Base.TSBBoolean;

import java.util.Arrays;

import org.freepascal.rtl.TObject;

/**
 * Base of the PGP processing streams. Input comes from OnRead, output goes to OnWrite; after
 * start() the caller pumps the stream with dataAvailable until OnFinish fires. PassTo is the
 * next stream of a chain, told through dataAvailable once this one finishes.
 */
public abstract class TElPGPStream extends TObject
{
	protected int FState;

	/** Input taken in but not yet consumed. */
	protected byte[] FBuffer = new byte[0];

	protected boolean FLastChunk;

	protected long FProcessedLength;

	protected boolean FUseOldPackets;

	protected TElPGPStream FPassTo;

	protected TNotifyEvent FOnFinish = new TNotifyEvent();

	protected TSBPGPReadEvent FOnRead = new TSBPGPReadEvent();

	protected TSBPGPWriteEvent FOnWrite = new TSBPGPWriteEvent();

	protected abstract void initialize();

	protected abstract void processBlock(byte[] Buffer, int Index, int Size);

	protected abstract void nFinalize();

	public abstract void dataAvailable();

	/** Prepares the stream for pumping with dataAvailable. */
	public void start()
	{
		FBuffer = new byte[0];
		FLastChunk = false;
		initialize();
	}

	/** Reads at most MaxSize bytes of input into Buffer[0]; without a handler the input is empty. */
	protected int readFromInput(byte[][] Buffer, int MaxSize, TSBBoolean Last)
	{
		int[] Written = new int[1];
		if (FOnRead.method.code != null)
			FOnRead.invoke(this, null, Buffer, MaxSize, Written, Last);
		else
			TSBBoolean.assign(true).fpcDeepCopy(Last);
		return Written[0];
	}

	protected void writeToOutput(byte[] Buffer, int Index, int Size)
	{
		if ((Size > 0) && (FOnWrite.method.code != null))
			FOnWrite.invoke(this, null, Buffer, Index, Size);
	}

	/** Appends to FBuffer. */
	protected void writeToInternalBuffer(byte[] Buffer, int Index, int Size)
	{
		int old = FBuffer != null ? FBuffer.length : 0;
		FBuffer = Arrays.copyOf(FBuffer != null ? FBuffer : new byte[0], old + Size);
		SBUtils.sbMove(Buffer, Index, FBuffer, old, Size);
	}

	/** Gives an entity of this stream a temporary stream in memory. */
	protected void onEntityTempStream(TObject Sender, TElPGPCreateStreamEventParams Params)
	{
		Params.setStream(new TElMemoryStream());
	}

	public long getProcessedLength()
	{
		return FProcessedLength;
	}

	public boolean getUseOldPackets()
	{
		return FUseOldPackets;
	}

	public void setUseOldPackets(boolean value)
	{
		FUseOldPackets = value;
	}

	public void setPassTo(TElPGPStream value)
	{
		FPassTo = value;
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

	public static void fpc_init_typed_consts_helper()
	{
	}

	static
	{
		fpc_init_typed_consts_helper();
	}
}
