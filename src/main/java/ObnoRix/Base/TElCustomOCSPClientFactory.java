package ObnoRix.Base;

import org.freepascal.rtl.TObject;

/** Makes OCSP clients for the responder locations it supports; registered with the manager. */
public abstract class TElCustomOCSPClientFactory extends TObject
{
	public abstract boolean supportsLocation(String URI);

	/** A new client; Validator is the certificate validator that asks for it, or null. */
	public abstract TElOCSPClient getClientInstance(TObject Validator);

	static
	{
		fpc_init_typed_consts_helper();
	}

	public static void fpc_init_typed_consts_helper()
	{
	}
}
