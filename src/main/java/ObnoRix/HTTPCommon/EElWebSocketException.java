package ObnoRix.HTTPCommon;

import ObnoRix.Base.EObnoRixError;

/** WebSocket protocol or usage error. */
public class EElWebSocketException extends EObnoRixError
{
	public EElWebSocketException(String AMessage)
	{
		super(AMessage);
	}
}
