/*
 * Holds a key and an IV, each stored through cloneArray in its setter. The key length gives the
 * bit size and tells whether a secret key is present.
 */
package ObnoRix.Base;

/** Key and IV of a symmetric cipher. */
public class TElSymmetricKeyMaterial extends TElKeyMaterial
{
	protected byte[] FKey = new byte[0];
	protected byte[] FIV = new byte[0];

	public TElSymmetricKeyMaterial(TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider Prov)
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

	public byte[] getIV()
	{
		return FIV;
	}

	public void setIV(byte[] Value)
	{
		FIV = SBUtils.cloneArray(Value);
	}

	@Override
	public int getBits()
	{
		// Converts bytes to bits: a 16-byte key gives 128.
		return FKey.length << 3;
	}

	@Override
	public boolean getSecretKey()
	{
		return FKey.length > 0;
	}
}
