package ObnoRix.Base;

/** The shared OCSP client manager. */
public final class SBOCSPClient
{
	static TElOCSPClientManager G_Manager;

	/** The shared manager, made at the first call. */
	public static synchronized TElOCSPClientManager ocspClientManagerAddRef()
	{
		if (G_Manager == null)
			G_Manager = new TElOCSPClientManager();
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
