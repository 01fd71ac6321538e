package ObnoRix.Base;

/** The shared CRL manager. */
public final class SBCRLStorage
{
	static TElCRLManager G_Manager;

	/** The shared manager, made at the first call. */
	public static synchronized TElCRLManager crlManagerAddRef()
	{
		if (G_Manager == null)
			G_Manager = new TElCRLManager();
		return G_Manager;
	}

	static
	{
		fpc_init_typed_consts_helper();
	}

	public static void fpc_init_typed_consts_helper()
	{
	}
}
