/*
 * Exception for SOAP-level XML errors, passing the code and a plain or formatted message to
 * EElXMLError.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.XML.EElXMLError;

public class EElXMLSOAPError extends EElXMLError
{
	public EElXMLSOAPError(int ErrorCode, String Message)
	{
		super(ErrorCode, Message);
	}

	public EElXMLSOAPError(int ErrorCode, String Format, Object... Params)
	{
		super(ErrorCode, Format, Params);
	}
}
