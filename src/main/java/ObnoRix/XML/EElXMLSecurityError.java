/*
 * Passes both constructors straight to EElXMLError, so message formatting follows the same rules
 * there.
 */
package ObnoRix.XML;

public class EElXMLSecurityError extends EElXMLError
{
	public EElXMLSecurityError(int ErrorCode, String Message)
	{
		super(ErrorCode, Message);
	}

	public EElXMLSecurityError(int ErrorCode, String Format, Object... Params)
	{
		super(ErrorCode, Format, Params);
	}
}
