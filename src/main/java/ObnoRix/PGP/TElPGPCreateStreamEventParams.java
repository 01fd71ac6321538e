package ObnoRix.PGP;

import ObnoRix.Base.TElStream;

import org.freepascal.rtl.TObject;

/** What a temporary-stream handler hands back: the stream, owned by the entity that asked. */
public class TElPGPCreateStreamEventParams extends TObject
{
	protected TElStream FStream;

	public TElStream getStream()
	{
		return FStream;
	}

	public void setStream(TElStream value)
	{
		FStream = value;
	}
}
