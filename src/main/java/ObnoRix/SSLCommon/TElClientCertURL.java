package ObnoRix.SSLCommon;

import ObnoRix.Base.TElKeyMaterial;
import org.freepascal.rtl.TObject;

/** A URL the server fetches the client certificate from, its SHA-1 hash, and the key that signs for it. */
public class TElClientCertURL extends TObject
{
	protected String FURL = "";
	protected byte[] FHash = new byte[0];
	protected TElKeyMaterial FPrivateKey;

	public String getURL()
	{
		return FURL;
	}

	public void setURL(String Value)
	{
		FURL = Value == null ? "" : Value;
	}

	public byte[] getHash()
	{
		return FHash;
	}

	public TElKeyMaterial getPrivateKey()
	{
		return FPrivateKey;
	}

}
