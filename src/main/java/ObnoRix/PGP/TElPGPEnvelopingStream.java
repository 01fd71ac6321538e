/*
 * Produces a PGP literal data packet from input text and surrounds it with signature packets.
 * initialize creates and configures a fresh literal, hooks its events and writes the leading
 * signature packets. dataAvailable then runs a small state machine: state 0 writes the literal
 * header through save, and state 1 reads input in chunks of up to 64 KiB into FBuffer. The literal
 * drains FBuffer through onEntityRead and emits packet bytes through onEntityWrite. When input
 * ends, onEntityFinish sets state 255, frees the literal, writes the trailing signatures in
 * one-pass mode and notifies the next stream.
 */
package ObnoRix.PGP;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TNotifyEvent;
import ObnoRix.Base.TSBBoolean;

import java.util.Date;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElPGPEnvelopingStream extends TElPGPStream 
{
	protected String FFilename;

	protected Date FTimestamp;

	/**
	 * Recreated on every initialize and freed in nFinalize, so it exists only while a message is
	 * being produced.
	 */
	protected TElPGPLiteral FLiteral = null;

	/**
	 * Holds copies owned by this stream: addSignature stores a copy, and removeSignature,
	 * clearSignatures and Destroy free them.
	 */
	protected ArrayList FSignatures = new ArrayList();

	protected boolean FUseOnePassSignatures = false;

	protected boolean FTextMode = false;

	protected void initialize()
	{
		try
		{
			// Any literal left from an earlier run is freed before a fresh one is created.
			Object[] tmp1 = new Object[1];
			tmp1[0] = FLiteral;
			SBUtils.freeAndNil(tmp1);
			FLiteral = (TElPGPLiteral)tmp1[0];
			FLiteral = new TElPGPLiteral();
			((TElPGPEntity) FLiteral).setOldPacket(FUseOldPackets);
			// set event handlers
			FLiteral.setOnRead(new TSBPGPReadEvent(this, "onEntityRead", new Class[] {TObject.class, TObject.class, Class.forName("[[B"), int.class, Class.forName("[I"), TSBBoolean.class}));
			FLiteral.setOnWrite(new TSBPGPWriteEvent(this, "onEntityWrite", new Class[] {TObject.class, TObject.class, Class.forName("[B"), int.class, int.class}));
			FLiteral.setOnFinish(new TNotifyEvent(this, "onEntityFinish", new Class[] {TObject.class}));
			FLiteral.setOnTemporaryStream(new TSBPGPTemporaryStreamEvent(this, "onEntityTempStream", new Class[] {TObject.class, TElPGPCreateStreamEventParams.class}));
			int tmp2;
			if (FFilename == null)
				tmp2 = 0;
			else
				tmp2 = FFilename.length();
			// A null or empty filename becomes "_CONSOLE", and the field itself is overwritten, so
			// getFilename returns that value afterwards.
			if (tmp2 == 0)
				FFilename = "_CONSOLE";
			FLiteral.setFilename(FFilename);
			FLiteral.setTimestamp(FTimestamp);
			FLiteral.setTextMode(FTextMode);
			((TElPGPEntity) FLiteral).setAsyncMode(true);

			((TElPGPEntity) FLiteral).setOldPacket(getUseOldPackets());

			((TElPGPStreamingEntity) FLiteral).setWriteFixedLength(getUseOldPackets());
			// State 0 means the literal header has not been written yet; dataAvailable moves it to
			// 1.
			FState = 0;
			// Without one-pass signatures the full signature packets go out now, ahead of the
			// literal. With them, only the one-pass headers go first and the signatures follow in
			// nFinalize.
			if (!FUseOnePassSignatures)
				flushSignaturePackets();
			else
				flushOnePassSignaturePackets();
		}
		catch (Throwable e)
		{
			throw rethrow(e);
		}
	}


	protected void processBlock(byte[] Buffer, int Index, int Size)
	{
		writeToInternalBuffer(Buffer, Index, Size);
		// Loops until the literal has pulled all of FBuffer through onEntityRead; each
		// dataAvailable call must consume data for the loop to end.
		while ((FBuffer != null ? FBuffer.length : 0) > 0)
		((TElPGPStreamingEntity) FLiteral).dataAvailable();
	}


	protected void nFinalize()
	{
		Object[] tmp2 = new Object[1];
		tmp2[0] = FLiteral;
		SBUtils.freeAndNil(tmp2);
		FLiteral = (TElPGPLiteral)tmp2[0];
		if (FUseOnePassSignatures)
			flushSignaturePackets();
	}


	protected final void onEntityRead(TObject Sender, TObject UserData, byte[][] Buffer, int MaxSize, int[] Written, TSBBoolean Last)
	{
		// Takes at most MaxSize bytes from the front of FBuffer and shifts the rest down. For
		// example, with 100 buffered and MaxSize 64, 64 are handed over, 36 stay and Last is
		// false. The next call hands over 36 and sets Last to FLastChunk.
		Written[0] = (int) SBUtils.min( FBuffer != null ? FBuffer.length : 0, MaxSize);
		Buffer[0] = (byte[]) system.fpc_setlength_dynarr_generic(Buffer[0], new byte[Written[0]], false, true);
		SBUtils.sbMove(FBuffer, 0, Buffer[0], 0, Written[0]);
		SBUtils.sbMove(FBuffer, Written[0],FBuffer, 0, (FBuffer != null ? FBuffer.length : 0) - Written[0]);
		FBuffer  = (byte[]) system.fpc_setlength_dynarr_generic( FBuffer, new byte[(FBuffer != null ? FBuffer.length : 0) - Written[0]], false, true);
		if ((FBuffer != null ? FBuffer.length : 0) != 0)
			TSBBoolean.assign(false).fpcDeepCopy(Last);
		else
			TSBBoolean.assign(FLastChunk).fpcDeepCopy(Last);
	}


	protected final void onEntityWrite(TObject Sender, TObject UserData, byte[] Buffer, int Index, int Size)
	{
		writeToOutput(Buffer, Index, Size);
	}


	protected final void onEntityFinish(TObject Sender)
	{
		// 255 marks the run as finished, which keeps dataAvailable from finishing it a second
		// time. FPassTo is notified afterwards so the next stream can read what was written.
		FState = 255;
		nFinalize();
		if (FOnFinish.method.code != null)
			FOnFinish.invoke(this);
		if (FPassTo != null)
			FPassTo.dataAvailable();
	}


	protected final void flushSignaturePackets()
	{
		byte[] buffer;
		int i;

		buffer = new byte[0];
		i = 0;
		TElMemoryStream ms = new TElMemoryStream();
		try
		{
			// Signatures are serialized in list order into memory and sent as one write. The
			// finally block frees the memory stream and releases the buffer even if a save fails.
			for (i = 0; i <= FSignatures.getCount() - 1; i ++)
				((TElPGPSignature) FSignatures.getItem(i)).saveToStream(ms);
			buffer = (byte[]) system.fpc_setlength_dynarr_generic(buffer, new byte[(int) ms.getLength()], false, true);
			ms.setPosition((long) 0);
			ms.read(buffer, 0, (buffer != null ? buffer.length : 0));
			writeToOutput(buffer, 0, (buffer != null ? buffer.length : 0));
			i = 0;
		}
		finally
		{
			Object[] tmp6 = new Object[1];
			tmp6[0] = ms;
			SBUtils.freeAndNil(tmp6);
			ms = (TElMemoryStream)tmp6[0];
			byte[][] tmp7 = new byte[1][];
			system.fpc_initialize_array_dynarr(tmp7, 0);
			tmp7[0] = buffer;
			SBUtils.releaseArray(tmp7);
			buffer = tmp7[0];
		}
	}


	protected final void flushOnePassSignaturePackets()
	{
		byte[] buffer;
		int i;
		boolean nested;

		buffer = new byte[0];
		i = 0;
		nested = false;
		TElMemoryStream ms = new TElMemoryStream();
		try
		{
			// Written in reverse list order, with nested true for all but index 0. With three
			// signatures the order is index 2 (true), 1 (true), 0 (false).
			for (i = FSignatures.getCount() - 1; i >= 0; i --)
			{
				nested = i != 0;
				((TElPGPSignature) FSignatures.getItem(i)).saveOnePassToStream(ms, nested);
			}
			buffer = (byte[]) system.fpc_setlength_dynarr_generic(buffer, new byte[(int) ms.getLength()], false, true);
			ms.setPosition((long) 0);
			ms.read(buffer, 0, (buffer != null ? buffer.length : 0));
			writeToOutput(buffer, 0, (buffer != null ? buffer.length : 0));
			i = 0;
		}
		finally
		{
			Object[] tmp2 = new Object[1];
			tmp2[0] = ms;
			SBUtils.freeAndNil(tmp2);
			ms = (TElMemoryStream)tmp2[0];
			byte[][] tmp3 = new byte[1][];
			system.fpc_initialize_array_dynarr(tmp3, 0);
			tmp3[0] = buffer;
			SBUtils.releaseArray(tmp3);
			buffer = tmp3[0];
		}
	}


	public final int getSignatureCount()
	{
		int result = 0;
		result = FSignatures.getCount();
		return result;
	}


	public final TElPGPSignature getSignature(int Index)
	{
		TElPGPSignature result = null;
		// Valid indexes run from 0 to count minus 1; anything else raises EElPGPException rather
		// than reaching the list.
		if ((Index < 0) || (FSignatures.getCount() <= Index))
			throw new EElPGPException("Index out of bounds");
		result = 
		(TElPGPSignature) FSignatures.getItem(Index);
		return result;
	}


	public void Destroy()
	{
		Object[] tmp4 = new Object[1];
		tmp4[0] = FLiteral;
		SBUtils.freeAndNil(tmp4);
		FLiteral = (TElPGPLiteral)tmp4[0];

		clearSignatures();
		Object[] tmp5 = new Object[1];
		tmp5[0] = FSignatures;
		SBUtils.freeAndNil(tmp5);
		FSignatures = (ArrayList)tmp5[0];

		String[] tmp6 = new String[1];
		system.fpc_initialize_array_unicodestring(tmp6, 0);
		tmp6[0] = FFilename;
		SBUtils.releaseString(tmp6);
		FFilename = tmp6[0];
		super.Destroy();
	}


	public void dataAvailable()
	{
		TSBBoolean Last = new TSBBoolean();
		byte[] Buffer;
		int Written;

		Buffer = new byte[0];
		Written = 0;
		try
		{
			TSBBoolean.assign(false).fpcDeepCopy(Last);
			// State 0 only writes the literal header and returns; input is read on later calls, in
			// state 1. State 255 does nothing.
			if (FState == 0)
			{
				((TElPGPStreamingEntity) FLiteral).save(null, null);
				FState = 1;
			}
			else
				if (FState == 1)
				{
					Buffer = (byte[]) system.fpc_setlength_dynarr_generic(Buffer, new byte[65536], false, true); // Input buffer

					byte[][] tmp3 = new byte[1][];
					system.fpc_initialize_array_dynarr(tmp3, 0);
					tmp3[0] = Buffer;
					int readFromInput = readFromInput(tmp3, 65536, Last);
					Buffer = tmp3[0];
					Written = readFromInput;
					FLastChunk = TSBBoolean.assign(Last);
					// An empty final read means input is exhausted. The literal is prompted once
					// more and finished unless onEntityFinish has already run.
					if (FLastChunk && (Written == 0))
					{
						((TElPGPStreamingEntity) FLiteral).dataAvailable();
						if (FState != 255)
							onEntityFinish(FLiteral);
					}
					processBlock(Buffer, 0, Written);
				}
			Written = 0;
		}
		finally
		{
			byte[][] tmp4 = new byte[1][];
			system.fpc_initialize_array_dynarr(tmp4, 0);
			tmp4[0] = Buffer;
			SBUtils.releaseArray(tmp4);
			Buffer = tmp4[0];
		}
	}


	public final int addSignature(TElPGPSignature Signature)
	{
		int result = 0;
		// TElPGPSignature
		TElPGPSignature sig;

		result = 0;
		sig = null;
		sig = new TElPGPSignature();
		// The caller keeps its own object; the list receives an independent copy made through
		// assign.
		sig.assign(Signature);
		result = FSignatures.add(sig);
		sig = null;
		return result;
	}


	public final void removeSignature(int Index)
	{
		if ((Index < 0) || (FSignatures.getCount() <= Index))
			throw new EElPGPException("Index out of bounds");
		((TElPGPSignature) FSignatures.getItem(Index)).Free();
		FSignatures.removeAt(Index);
	}


	public final void clearSignatures()
	{
		int i;

		i = 0;
		for (i = 0; i <= FSignatures.getCount() - 1; i ++)
			((TElPGPSignature) FSignatures.getItem(i)).Free();
		FSignatures.clear();
	}


	public String getFilename()
	{
		String result = "";
		result = FFilename;
		return result;
	}


	public void setFilename(String value)
	{
		FFilename = value;
	}


	public Date getTimestamp()
	{
		Date result = null;
		result = FTimestamp;
		return result;
	}


	public void setTimestamp(Date value)
	{
		FTimestamp = value;
	}


	public boolean getTextMode()
	{
		boolean result = false;
		result = FTextMode;
		return result;
	}


	public void setTextMode(boolean value)
	{
		FTextMode = value;
	}


	public boolean getUseOnePassSignatures()
	{
		boolean result = false;
		result = FUseOnePassSignatures;
		return result;
	}


	public void setUseOnePassSignatures(boolean value)
	{
		FUseOnePassSignatures = value;
	}
	
		
    
    public static void fpc_init_typed_consts_helper()
	{
	}
	
	// rethrows checked exceptions (e.g. from Class.forName) without wrapping them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
	
	static {
		fpc_init_typed_consts_helper();
	}
}
