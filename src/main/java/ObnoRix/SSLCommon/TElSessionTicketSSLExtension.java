package ObnoRix.SSLCommon;

/** SessionTicket (RFC 5077, type 35): the ticket itself is the body (empty to ask for a new one). */
public class TElSessionTicketSSLExtension extends TElCustomSSLExtension
{
	public TElSessionTicketSSLExtension()
	{
		super(35, null);
	}

	public byte[] getTicket()
	{
		return FData;
	}

	public void setTicket(byte[] Value)
	{
		FData = Value == null ? new byte[0] : Value.clone();
	}
}
