package ObnoRix.Base;

/** The default crypto provider manager. */
public class SBCryptoProvManager
{
	private static final TElCustomCryptoProviderManager FDefault = new TElCustomCryptoProviderManager();

	public static TElCustomCryptoProviderManager defaultCryptoProviderManager()
	{
		return FDefault;
	}

	public static void fpc_init_typed_consts_helper()
	{
	}

	static
	{
		fpc_init_typed_consts_helper();
	}
}
