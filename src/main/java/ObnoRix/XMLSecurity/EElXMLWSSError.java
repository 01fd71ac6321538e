/*
 * Exception for WS-Security errors; both constructors pass the code and message or format straight
 * to EElXMLError.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.XML.EElXMLError;

public class EElXMLWSSError extends EElXMLError
{
	public EElXMLWSSError(int ErrorCode, String Message)
	{
		super(ErrorCode, Message);
	}

	public EElXMLWSSError(int ErrorCode, String Format, Object... Params)
	{
		super(ErrorCode, Format, Params);
	}
}
