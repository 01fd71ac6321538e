package ObnoRix.Base;

import org.freepascal.rtl.TObject;

/** Makes CRL retrievers for the locations it supports; registered with the CRL manager. */
public abstract class TElCustomCRLRetrieverFactory extends TObject
{
	public abstract boolean supports(TSBGeneralName NameType, String Location);

	/** A new retriever; Validator is the certificate validator that asks for it, or null. */
	public abstract TElCustomCRLRetriever getRetrieverInstance(TObject Validator);

	static
	{
		fpc_init_typed_consts_helper();
	}

	public static void fpc_init_typed_consts_helper()
	{
	}
}
