package ObnoRix.Base;

import org.freepascal.rtl.TObject;

/** Settings view over the socket it was made for. */
public class TElSocketSettings extends TObject
{
	protected TElSocket FOwner;

	static
	{
		fpc_init_typed_consts_helper();
	}

	public TElSocketSettings(TElSocket Owner)
	{
		FOwner = Owner;
	}

	public static void fpc_init_typed_consts_helper()
	{
	}
}
