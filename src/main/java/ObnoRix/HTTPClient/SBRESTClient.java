package ObnoRix.HTTPClient;

/** Helpers of the REST client. */
public final class SBRESTClient
{
	static
	{
		fpc_init_typed_consts_helper();
	}

	/** Whether Value contains Sub, ignoring case. */
	public static boolean contains(String Value, String Sub)
	{
		return Value != null && Value.toLowerCase(java.util.Locale.ROOT).contains(Sub.toLowerCase(java.util.Locale.ROOT));
	}

	public static void fpc_init_typed_consts_helper()
	{
	}
}
