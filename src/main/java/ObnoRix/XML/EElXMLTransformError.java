/*
 * Both constructors delegate unchanged to EElXMLError, so messages are formatted by the same
 * rules.
 */
package ObnoRix.XML;

public class EElXMLTransformError extends EElXMLError
{
	public EElXMLTransformError(int ErrorCode, String Message)
	{
		super(ErrorCode, Message);
	}

	public EElXMLTransformError(int ErrorCode, String Format, Object... Params)
	{
		super(ErrorCode, Format, Params);
	}
}
