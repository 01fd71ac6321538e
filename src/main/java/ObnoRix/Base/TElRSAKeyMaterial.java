/*
 * Holds an RSA key as BouncyCastle parameters, with a public half, a private half, or both. Each
 * loader replaces the public half and clears the private one, so the two halves never come from
 * different keys. setKeys takes both halves at once and rebuilds a missing public half from a CRT
 * private key. publicBytes writes the public half out as a PKCS#1 RSAPublicKey, and assign makes
 * this object share the source's parameter objects.
 */
package ObnoRix.Base;

import java.math.BigInteger;

import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.util.BigIntegers;

/** An RSA key (29697): public modulus and exponent, and the private key when present. */
public class TElRSAKeyMaterial extends TElPublicKeyMaterial
{
	protected RSAKeyParameters FPublic;
	protected RSAKeyParameters FPrivate;
	protected boolean FRawPublicKey;

	public TElRSAKeyMaterial()
	{
	}

	public TElRSAKeyMaterial(TElCustomCryptoProvider Prov)
	{
	}

	@Override
	public int getAlgorithm()
	{
		return 29697;
	}

	@Override
	public int getBits()
	{
		// The public modulus is preferred, so a key that holds only a private half still reports
		// its size; a key with neither half reports 0.
		RSAKeyParameters k = FPublic != null ? FPublic : FPrivate;
		return k == null ? 0 : k.getModulus().bitLength();
	}

	@Override
	public boolean getPublicKey()
	{
		return FPublic != null;
	}

	@Override
	public boolean getSecretKey()
	{
		return FPrivate != null;
	}

	public RSAKeyParameters getPublicParams()
	{
		return FPublic;
	}

	public RSAKeyParameters getPrivateParams()
	{
		return FPrivate;
	}

	@Override
	protected void setKeys(AsymmetricKeyParameter Public, AsymmetricKeyParameter Private)
	{
		FPrivate = (RSAKeyParameters) Private;
		FPublic = (RSAKeyParameters) Public;
		// Only a CRT private key carries the public exponent, so only that case rebuilds FPublic;
		// a plain private key leaves getPublicKey false.
		if (FPublic == null && Private instanceof org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters)
			FPublic = new RSAKeyParameters(false, FPrivate.getModulus(),
				((org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters) Private).getPublicExponent());
	}

	public void loadPublic(byte[] Modulus, int ModulusIndex, int ModulusSize, byte[] Exponent, int ExponentIndex, int ExponentSize)
	{
		// The sign argument 1 reads the bytes as an unsigned big-endian number, so a leading byte
		// of 0x80 gives 128 rather than -128.
		FPublic = new RSAKeyParameters(false, new BigInteger(1, SBStrUtils.copy(Modulus, ModulusIndex, ModulusSize)),
			new BigInteger(1, SBStrUtils.copy(Exponent, ExponentIndex, ExponentSize)));
		FPrivate = null;
	}

	/** Loads a PKCS#1 RSAPublicKey. */
	@Override
	public void loadPublic(byte[] Buffer, int StartIndex, int Count)
	{
		org.bouncycastle.asn1.pkcs.RSAPublicKey k = org.bouncycastle.asn1.pkcs.RSAPublicKey.getInstance(SBStrUtils.copy(Buffer, StartIndex, Count));
		FPublic = new RSAKeyParameters(false, k.getModulus(), k.getPublicExponent());
		FPrivate = null;
	}

	@Override
	protected byte[] publicBytes()
	{
		try
		{
			// FPublic must already be set, through a loader or setKeys.
			return new org.bouncycastle.asn1.pkcs.RSAPublicKey(FPublic.getModulus(), FPublic.getExponent()).getEncoded();
		}
		catch (java.io.IOException e)
		{
			throw new EObnoRixError(e);
		}
	}

	public void loadParameters(TElAlgorithmIdentifier AlgorithmIdentifier)
	{
	}

	public void setRawPublicKey(boolean Value)
	{
		FRawPublicKey = Value;
	}

	public byte[] getPublicModulus()
	{
		// asUnsignedByteArray drops the extra zero byte that BigInteger.toByteArray adds when the
		// top bit is set; with no public half the result is an empty array.
		return FPublic == null ? new byte[0] : BigIntegers.asUnsignedByteArray(FPublic.getModulus());
	}

	@Override
	public void assign(TElKeyMaterial Source)
	{
		if (!(Source instanceof TElRSAKeyMaterial))
			throw new EObnoRixError("Not an RSA key");
		TElRSAKeyMaterial s = (TElRSAKeyMaterial) Source;
		// The parameter objects are shared by reference, not copied.
		FPublic = s.FPublic;
		FPrivate = s.FPrivate;
		FRawPublicKey = s.FRawPublicKey;
	}
}
