/*
 * Gives the SSL layer its own error type; each constructor forwards its arguments unchanged to the
 * matching EObnoRixError constructor, which handles the message, the code and any format
 * parameters.
 */
package ObnoRix.SSLCommon;

import ObnoRix.Base.EObnoRixError;

/** Error of the SSL/TLS layer. */
public class EElSSLError extends EObnoRixError
{
	public EElSSLError(String AMessage)
	{
		super(AMessage);
	}

	public EElSSLError(String AMessage, int AErrorCode)
	{
		super(AMessage, AErrorCode);
	}

	public EElSSLError(int AErrorCode, String AMessage)
	{
		super(AErrorCode, AMessage);
	}

	public EElSSLError(String AMessage, Object[] Params)
	{
		super(AMessage, Params);
	}

	public EElSSLError(int AErrorCode, String AMessageFormat, Object... Params)
	{
		super(AErrorCode, AMessageFormat, Params);
	}
}
