package ObnoRix.Base;

import java.math.BigInteger;

/** SRP-6a values a server sends (N, g, salt s, B) and, once computed, the shared secret S. */
public class TElSRPKeyMaterial extends TElPublicKeyMaterial
{
	protected BigInteger FN;
	protected BigInteger FG;
	protected byte[] FSalt = new byte[0];
	protected BigInteger FB;
	protected byte[] FS = new byte[0];

	@Override
	public int getBits()
	{
		return FN == null ? 0 : FN.bitLength();
	}

	@Override
	public boolean getPublicKey()
	{
		return FB != null;
	}

	public void loadPublicValues(byte[] N, byte[] G, byte[] Salt, byte[] B)
	{
		FN = new BigInteger(1, N);
		FG = new BigInteger(1, G);
		FSalt = SBUtils.cloneArray(Salt);
		FB = new BigInteger(1, B);
		FS = new byte[0];
	}

	/** The shared secret S (the TLS premaster secret). */
	public byte[] getS()
	{
		return FS;
	}

	@Override
	public void assign(TElKeyMaterial Source)
	{
		TElSRPKeyMaterial s = (TElSRPKeyMaterial) Source;
		FN = s.FN;
		FG = s.FG;
		FSalt = s.FSalt;
		FB = s.FB;
		FS = s.FS;
	}
}
