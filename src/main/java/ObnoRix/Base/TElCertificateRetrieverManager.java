package ObnoRix.Base;

import org.freepascal.rtl.TObject;

/** Holds the registered certificate retriever factories and hands out retrievers for locations. */
public class TElCertificateRetrieverManager extends TObject
{
	protected final java.util.ArrayList<TElCustomCertificateRetrieverFactory> FFactories = new java.util.ArrayList<>();

	/** A factory registered again is kept once. */
	public synchronized void registerCertificateRetrieverFactory(TElCustomCertificateRetrieverFactory Factory)
	{
		if (!FFactories.contains(Factory))
			FFactories.add(Factory);
	}

	/** A retriever from the first factory that supports the location, or null. */
	public synchronized TElCustomCertificateRetriever findCertificateRetriever(TSBGeneralName NameType, String Location,
		TObject Validator)
	{
		for (TElCustomCertificateRetrieverFactory f : FFactories)
			if (f.supportsLocation(NameType, Location))
				return f.getClientInstance(Validator);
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
