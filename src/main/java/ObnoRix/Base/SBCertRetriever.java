package ObnoRix.Base;

/** The shared certificate retriever manager. */
public final class SBCertRetriever
{
	static TElCertificateRetrieverManager G_Manager;

	/** The shared manager, made at the first call. */
	public static synchronized TElCertificateRetrieverManager certificateRetrieverManagerAddRef()
	{
		if (G_Manager == null)
			G_Manager = new TElCertificateRetrieverManager();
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
