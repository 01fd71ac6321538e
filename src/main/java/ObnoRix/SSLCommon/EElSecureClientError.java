/*
 * Narrows EElSSLError to client-side errors, so a handler that catches EElSSLError also catches
 * these; every constructor passes its arguments straight to the EElSSLError constructor of the
 * same shape.
 */
package ObnoRix.SSLCommon;

/** Error of the secure client: wrong settings or state. */
public class EElSecureClientError extends EElSSLError
{
	public EElSecureClientError(String AMessage)
	{
		super(AMessage);
	}

	public EElSecureClientError(String AMessage, int AErrorCode)
	{
		super(AMessage, AErrorCode);
	}

	public EElSecureClientError(int AErrorCode, String AMessage)
	{
		super(AErrorCode, AMessage);
	}

	public EElSecureClientError(String AMessage, Object[] Params)
	{
		super(AMessage, Params);
	}

	public EElSecureClientError(int AErrorCode, String AMessageFormat, Object... Params)
	{
		super(AErrorCode, AMessageFormat, Params);
	}
}
