/*
 * Keeps a DSA key as BouncyCastle parameter objects that TElDSAPublicKeyCrypto fetches for signing
 * and verifying. Domain parameters come from setKeys or loadParameters, and loadPublic builds on
 * whatever parameters are already loaded, so loadParameters goes first.
 */
package ObnoRix.Base;

import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.x509.DSAParameter;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.params.DSAKeyParameters;
import org.bouncycastle.crypto.params.DSAParameters;
import org.bouncycastle.crypto.params.DSAPrivateKeyParameters;
import org.bouncycastle.crypto.params.DSAPublicKeyParameters;

/** A DSA key (29698): domain parameters, public value and the private value when present. */
public class TElDSAKeyMaterial extends TElPublicKeyMaterial
{
	protected DSAParameters FParams;
	protected DSAPublicKeyParameters FPublic;
	protected DSAPrivateKeyParameters FPrivate;

	public TElDSAKeyMaterial()
	{
	}

	public TElDSAKeyMaterial(TElCustomCryptoProvider Prov)
	{
	}

	@Override
	public int getAlgorithm()
	{
		return 29698;
	}

	@Override
	public int getBits()
	{
		// Size is the bit length of p, e.g. 2048 for a 2048-bit p; 0 before any parameters are
		// set.
		return FParams == null ? 0 : FParams.getP().bitLength();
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

	public DSAPublicKeyParameters getPublicParams()
	{
		return FPublic;
	}

	public DSAPrivateKeyParameters getPrivateParams()
	{
		return FPrivate;
	}

	@Override
	protected void setKeys(AsymmetricKeyParameter Public, AsymmetricKeyParameter Private)
	{
		FPublic = (DSAPublicKeyParameters) Public;
		FPrivate = (DSAPrivateKeyParameters) Private;
		// Domain parameters are taken from the public key when given, else from the private one.
		FParams = ((DSAKeyParameters) (Public != null ? Public : Private)).getParameters();
		// With only a private key, the public value y = g^x mod p is derived so verification still
		// has a key.
		if (FPublic == null && FParams != null)
			FPublic = new DSAPublicKeyParameters(FParams.getG().modPow(FPrivate.getX(), FParams.getP()), FParams);
	}

	/** Takes p, q and g from a DSA AlgorithmIdentifier. */
	public void loadParameters(TElAlgorithmIdentifier AlgorithmIdentifier)
	{
		// The parameters must form a SEQUENCE of p, q and g.
		DSAParameter p = DSAParameter.getInstance(AlgorithmIdentifier.getParametersPrimitive());
		FParams = new DSAParameters(p.getP(), p.getQ(), p.getG());
	}

	/** Loads the public value y (a DER INTEGER). */
	@Override
	public void loadPublic(byte[] Buffer, int StartIndex, int Count)
	{
		BigInteger y = ASN1Integer.getInstance(SBStrUtils.copy(Buffer, StartIndex, Count)).getValue();
		// Uses FParams as it stands at this moment, so parameters loaded later do not reach this
		// public key.
		FPublic = new DSAPublicKeyParameters(y, FParams);
		// The new public value belongs to no known private key, so an old private value is
		// dropped.
		FPrivate = null;
	}

	@Override
	public void assign(TElKeyMaterial Source)
	{
		if (!(Source instanceof TElDSAKeyMaterial))
			throw new EObnoRixError("Not a DSA key");
		TElDSAKeyMaterial s = (TElDSAKeyMaterial) Source;
		FParams = s.FParams;
		FPublic = s.FPublic;
		FPrivate = s.FPrivate;
	}
}
