/*
 * Adapts one PGP entity, built from a packet type byte, to the TElPGPStream chain. initialize
 * binds the entity's read, write and finish events to this object's handlers, switches the entity
 * to async mode and starts load. After that the entity pulls input through onEntityRead and pushes
 * output through onEntityWrite, while dataAvailable forwards each input notification to it.
 */
package ObnoRix.PGP;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TNotifyEvent;
import ObnoRix.Base.TSBBoolean;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElPGPEntityStream extends TElPGPStream 
{
	TElPGPEntity FEntity;
	
	
	

	final void onEntityRead(TObject Sender, TObject UserData, byte[][] Buffer, int MaxSize, int[] Written, TSBBoolean Last)
	{
		// The one-element array lets readFromInput replace the buffer array, and whatever array it
		// leaves is copied back into the caller's slot.
		byte[][] tmpBuffer = new byte[1][]; system.fpc_initialize_array_dynarr(tmpBuffer, 0);
		tmpBuffer[0] = Buffer[0];
		
		
		int readFromInput = readFromInput(tmpBuffer, MaxSize, Last);
		Buffer[0] = tmpBuffer[0];
		Written[0] = readFromInput;
		long readLength = Written[0];
		FProcessedLength += readLength;
	}


	final void onEntityWrite(TObject Sender, TObject UserData, byte[] Buffer, int Index, int Size)
	{
		writeToOutput(Buffer, Index, Size);
	}


	final void onEntityFinish(TObject Sender)
	{
		nFinalize();
		if (FOnFinish.method.code != null)
			FOnFinish.invoke(this);
	}


	protected void initialize()
	{
		try
		{
			FProcessedLength = 0;
			// The parameterless constructor leaves FEntity null, so such a stream finishes at once
			// instead of loading.
			if (FEntity == null)
			{
				nFinalize();
				if (FOnFinish.method.code != null)
					FOnFinish.invoke(this);
			}
			else
			{ // set event handlers
				// Handlers are looked up by method name and parameter types, so each Class array
				// must match its handler's signature exactly. Class.forName throws a checked
				// exception, which the catch passes on through rethrow.
				FEntity.setOnRead(new TSBPGPReadEvent(this, "onEntityRead", new Class[] {TObject.class, TObject.class, Class.forName("[[B"), int.class, Class.forName("[I"), TSBBoolean.class}));
				FEntity.setOnWrite(new TSBPGPWriteEvent(this, "onEntityWrite", new Class[] {TObject.class, TObject.class, Class.forName("[B"), int.class, int.class}));
				FEntity.setOnFinish(new TNotifyEvent(this, "onEntityFinish", new Class[] {TObject.class}));
				FEntity.setAsyncMode(true);
				FBuffer = new byte[0];
				FEntity.load(null, null);
			}
		}
		catch (Throwable e)
		{
			throw rethrow(e);
		}
	}


	protected void processBlock(byte[] Buffer, int Index, int Size)
	{
	}


	protected void nFinalize()
	{
	}


	public TElPGPEntityStream()
	{
		super();

	}
	
	
	public TElPGPEntityStream(byte PktType) 
    {
        super();
        short tmp_02;
        tmp_02 = (short)(PktType  &  0xff);
        FEntity = SBPGPEntities.createEntity(((byte)tmp_02));
    }

    public void Destroy()
    {
        Object[] tmp = new Object[1];
        tmp[0] = FEntity;
        SBUtils.freeAndNil(tmp);
        FEntity = (TElPGPEntity)tmp[0];
        super.Destroy();
    }


	public void dataAvailable()
	{
		// Needs FEntity to be set, which only the packet-type constructor does.
		FEntity.dataAvailable();
	}


	public TElPGPEntity getEntity()
	{
		TElPGPEntity result = null;
		result = FEntity;
		return result;
	}
	
    
    public static void fpc_init_typed_consts_helper()
	{
	}
	
	// rethrows checked exceptions (e.g. from Class.forName) without wrapping them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		// The cast is erased, so the original Throwable leaves unchanged and this method never
		// returns normally.
		throw (T) thrown;
	}
	
	static {
		fpc_init_typed_consts_helper();
	}
}
