package ObnoRix.Base;

/** Error of TElSocket: a socket, proxy or tunnel failure with its code (and the proxy's reply as the supplementary code). */
public class EElSocketError extends EObnoRixError
{
	static
	{
		fpc_init_typed_consts_helper();
	}

	public EElSocketError(String AMessage)
	{
		super(AMessage);
	}

	public EElSocketError(String Message, int Code)
	{
		super(Message, Code);
	}

	public EElSocketError(int AErrorCode, String AMessage)
	{
		super(AErrorCode, AMessage);
	}

	public EElSocketError(int AErrorCode, int ASupplErrorCode, String AMessage)
	{
		super(AErrorCode, ASupplErrorCode, AMessage);
	}

	public static void fpc_init_typed_consts_helper()
	{
	}
}
