package ObnoRix.Base;

import org.freepascal.rtl.TObject;

/**
 * A step of an OAuth 2.0 flow: the URL to open (in a browser, or to post to) with the headers
 * and body to send.
 */
public class TElOAuth2Request extends TObject
{
	protected String FURL = "";
	protected TElStringList FHeader = new TElStringList();
	protected byte[] FBody = new byte[0];

	public String getURL()
	{
		return FURL;
	}

	public TElStringList getHeader()
	{
		return FHeader;
	}

	public byte[] getBody()
	{
		return FBody;
	}

	static
	{
		fpc_init_typed_consts_helper();
	}

	public static void fpc_init_typed_consts_helper()
	{
	}
}
