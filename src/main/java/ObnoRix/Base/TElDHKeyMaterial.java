/*
 * Holds Diffie-Hellman P, G and Y as BigIntegers, loaded from BouncyCastle key parameters,
 * unsigned byte slices, an AlgorithmIdentifier or a DER INTEGER; TElDHPublicKeyCrypto reads them
 * back through the getters. No private exponent is kept: setKeys reduces a private key to its
 * public value.
 */
package ObnoRix.Base;

import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.params.DHKeyParameters;
import org.bouncycastle.crypto.params.DHPrivateKeyParameters;
import org.bouncycastle.crypto.params.DHPublicKeyParameters;

/** Diffie-Hellman parameters (29703): prime P, generator G and the peer's public value Y. */
public class TElDHKeyMaterial extends TElPublicKeyMaterial
{
	protected BigInteger FP;
	protected BigInteger FG;
	protected BigInteger FY;

	public TElDHKeyMaterial()
	{
	}

	public TElDHKeyMaterial(TElCustomCryptoProvider Prov)
	{
	}

	@Override
	public int getAlgorithm()
	{
		return 29703;
	}

	@Override
	public int getBits()
	{
		// Key size is the prime's bit length, e.g. a 2048-bit P gives 2048; 0 until P is loaded.
		return FP == null ? 0 : FP.bitLength();
	}

	@Override
	public boolean getPublicKey()
	{
		return FY != null;
	}

	public BigInteger getP()
	{
		return FP;
	}

	public BigInteger getG()
	{
		return FG;
	}

	public BigInteger getY()
	{
		return FY;
	}

	@Override
	protected void setKeys(AsymmetricKeyParameter Public, AsymmetricKeyParameter Private)
	{
		DHKeyParameters k = (DHKeyParameters) (Public != null ? Public : Private);
		FP = k.getParameters().getP();
		FG = k.getParameters().getG();
		// With only a private key, Y = G^X mod P is computed here, so the material still carries a
		// public value.
		FY = Public != null ? ((DHPublicKeyParameters) Public).getY() : FG.modPow(((DHPrivateKeyParameters) Private).getX(), FP);
	}

	public void loadPublic(byte[] P, int PIndex, int PSize, byte[] G, int GIndex, int GSize, byte[] Y, int YIndex, int YSize)
	{
		// Sign 1 reads each slice as an unsigned big-endian number, so a first byte of 0x80 or
		// more never makes a value negative.
		FP = new BigInteger(1, SBStrUtils.copy(P, PIndex, PSize));
		FG = new BigInteger(1, SBStrUtils.copy(G, GIndex, GSize));
		FY = new BigInteger(1, SBStrUtils.copy(Y, YIndex, YSize));
	}

	/** Takes p and g from a DH AlgorithmIdentifier (the first two integers of its parameters). */
	public void loadParameters(TElAlgorithmIdentifier AlgorithmIdentifier)
	{
		ASN1Sequence s = ASN1Sequence.getInstance(AlgorithmIdentifier.getParametersPrimitive());
		// Elements after the second are not read.
		FP = ASN1Integer.getInstance(s.getObjectAt(0)).getValue();
		FG = ASN1Integer.getInstance(s.getObjectAt(1)).getValue();
	}

	/** Loads the public value y (a DER INTEGER). */
	@Override
	public void loadPublic(byte[] Buffer, int StartIndex, int Count)
	{
		// Replaces only Y; P and G stay as an earlier load left them.
		FY = ASN1Integer.getInstance(SBStrUtils.copy(Buffer, StartIndex, Count)).getValue();
	}

	@Override
	public void assign(TElKeyMaterial Source)
	{
		if (!(Source instanceof TElDHKeyMaterial))
			throw new EObnoRixError("Not a DH key");
		TElDHKeyMaterial s = (TElDHKeyMaterial) Source;
		FP = s.FP;
		FG = s.FG;
		FY = s.FY;
	}
}
