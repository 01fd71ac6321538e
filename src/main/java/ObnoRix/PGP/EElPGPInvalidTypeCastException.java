package ObnoRix.PGP;

/**
 * Message-only subclass of EElPGPException, to be caught apart from others.
 */
public class EElPGPInvalidTypeCastException extends EElPGPException
{
	public EElPGPInvalidTypeCastException(String AMessage)
	{
		super(AMessage);
	}
}
