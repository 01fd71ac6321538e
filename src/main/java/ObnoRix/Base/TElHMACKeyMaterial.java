package ObnoRix.Base;

/** The key of an HMAC computed by TElHashFunction. */
public class TElHMACKeyMaterial extends TElKeyMaterial
{
	protected byte[] FKey = new byte[0];

	public TElHMACKeyMaterial(TElCustomCryptoProvider Prov)
	{
	}

	public byte[] getKey()
	{
		return FKey;
	}

	public void setKey(byte[] Value)
	{
		FKey = SBUtils.cloneArray(Value);
	}
}
