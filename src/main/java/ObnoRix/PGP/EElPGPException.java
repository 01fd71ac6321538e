/*
 * Base error type for the OpenPGP code, carrying only a message.
 */
package ObnoRix.PGP;

import ObnoRix.Base.EObnoRixError;

public class EElPGPException extends EObnoRixError
{
	public EElPGPException(String AMessage)
	{
		super(AMessage);
	}
}
