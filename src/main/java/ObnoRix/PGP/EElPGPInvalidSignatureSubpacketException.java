/*
 * Message-only subclass of EElPGPException, to be caught apart from others.
 */
package ObnoRix.PGP;

public class EElPGPInvalidSignatureSubpacketException extends EElPGPException
{
	public EElPGPInvalidSignatureSubpacketException(String AMessage)
	{
		super(AMessage);
	}
}
