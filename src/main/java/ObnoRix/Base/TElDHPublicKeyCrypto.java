package ObnoRix.Base;

import java.math.BigInteger;

import org.bouncycastle.util.BigIntegers;

/**
 * Diffie-Hellman in raw form over the key material's P, G and peer value Y, with the input as the
 * private exponent X: encrypt gives the own public value G^X mod P, decrypt the shared secret Y^X mod P
 * (both as long as P).
 */
public class TElDHPublicKeyCrypto extends TElPublicKeyCrypto
{
	protected TSBDHPublicKeyCryptoType FCryptoType = TSBDHPublicKeyCryptoType.dhpktRaw;

	public void setCryptoType(TSBDHPublicKeyCryptoType Value)
	{
		FCryptoType = Value;
	}

	protected int power(boolean Shared, byte[] InBuffer, int InIndex, int InSize, byte[] OutBuffer, int OutIndex, int OutSize)
	{
		TElDHKeyMaterial k = (TElDHKeyMaterial) FKeyMaterial;
		if (k == null || k.getP() == null || (Shared && k.getY() == null))
			throw new EObnoRixError("DH parameters are not set");
		BigInteger x = new BigInteger(1, SBStrUtils.copy(InBuffer, InIndex, InSize));
		BigInteger r = (Shared ? k.getY() : k.getG()).modPow(x, k.getP());
		return put(BigIntegers.asUnsignedByteArray((k.getP().bitLength() + 7) / 8, r), OutBuffer, OutIndex, OutSize);
	}

	@Override
	public int encrypt(byte[] InBuffer, int InIndex, int InSize, byte[] OutBuffer, int OutIndex, int OutSize)
	{
		return power(false, InBuffer, InIndex, InSize, OutBuffer, OutIndex, OutSize);
	}

	@Override
	public int decrypt(byte[] InBuffer, int InIndex, int InSize, byte[] OutBuffer, int OutIndex, int OutSize)
	{
		return power(true, InBuffer, InIndex, InSize, OutBuffer, OutIndex, OutSize);
	}
}
