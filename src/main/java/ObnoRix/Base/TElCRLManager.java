package ObnoRix.Base;

import org.freepascal.rtl.TObject;

/** Holds the registered CRL retriever factories and hands out retrievers for locations. */
public class TElCRLManager extends TObject
{
	protected final java.util.ArrayList<TElCustomCRLRetrieverFactory> FFactories = new java.util.ArrayList<>();

	/** A factory registered again is kept once. */
	public synchronized void registerCRLRetrieverFactory(TElCustomCRLRetrieverFactory Factory)
	{
		if (!FFactories.contains(Factory))
			FFactories.add(Factory);
	}

	/** A retriever from the first factory that supports the location, or null. */
	public synchronized TElCustomCRLRetriever findCRLRetriever(TSBGeneralName NameType, String Location, TObject Validator)
	{
		for (TElCustomCRLRetrieverFactory f : FFactories)
			if (f.supports(NameType, Location))
				return f.getRetrieverInstance(Validator);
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
