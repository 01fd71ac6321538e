/*
 * Forwards both constructors to EElXMLError unchanged, so messages format exactly as they do
 * there.
 */
package ObnoRix.XML;

public class EElXMLAdESError extends EElXMLError
{
	public EElXMLAdESError(int ErrorCode, String Message)
	{
		super(ErrorCode, Message);
	}

	public EElXMLAdESError(int ErrorCode, String Format, Object... Params)
	{
		super(ErrorCode, Format, Params);
	}
}
