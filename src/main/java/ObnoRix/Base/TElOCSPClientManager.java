package ObnoRix.Base;

import org.freepascal.rtl.TObject;

/** Holds the registered OCSP client factories and hands out clients for responder locations. */
public class TElOCSPClientManager extends TObject
{
	protected final java.util.ArrayList<TElCustomOCSPClientFactory> FFactories = new java.util.ArrayList<>();

	/** A factory registered again is kept once. */
	public synchronized void registerOCSPClientFactory(TElCustomOCSPClientFactory Factory)
	{
		if (!FFactories.contains(Factory))
			FFactories.add(Factory);
	}

	/** A client from the first factory that supports the location (its URL set), or null. */
	public synchronized TElOCSPClient findOCSPClientFor(String Location, TObject Validator)
	{
		for (TElCustomOCSPClientFactory f : FFactories)
			if (f.supportsLocation(Location))
			{
				TElOCSPClient c = f.getClientInstance(Validator);
				c.setURL(Location);
				return c;
			}
		return null;
	}

	static
	{
		fpc_init_typed_consts_helper();
	}

	public static void fpc_init_typed_consts_helper()
	{
	}
}
