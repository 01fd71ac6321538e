/*
 * SOAP error subtype for security failures, taking a plain message only.
 */
package ObnoRix.XMLSecurity;

public class EElXMLSOAPSecurityError extends EElXMLSOAPError
{
	public EElXMLSOAPSecurityError(int ErrorCode, String Message)
	{
		super(ErrorCode, Message);
	}
}
