package ObnoRix.Base;

import org.freepascal.rtl.TObject;

/** Makes certificate retrievers for the locations it supports; registered with the manager. */
public abstract class TElCustomCertificateRetrieverFactory extends TObject
{
	public abstract boolean supportsLocation(TSBGeneralName NameType, String URI);

	/** A new retriever; Validator is the certificate validator that asks for it, or null. */
	public abstract TElCustomCertificateRetriever getClientInstance(TObject Validator);

	static
	{
		fpc_init_typed_consts_helper();
	}

	public static void fpc_init_typed_consts_helper()
	{
	}
}
