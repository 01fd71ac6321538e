package ObnoRix.Base;

/** Errors of the OAuth 2.0 client and its redirect receiver. */
public class EElOAuth2Error extends EObnoRixError
{
	public EElOAuth2Error(int AErrorCode, String AMessage)
	{
		super(AErrorCode, AMessage);
	}

	static
	{
		fpc_init_typed_consts_helper();
	}

	public static void fpc_init_typed_consts_helper()
	{
	}
}
