package ObnoRix.Base;

import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.params.DSAPrivateKeyParameters;
import org.bouncycastle.crypto.params.DSAPublicKeyParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.RSAKeyParameters;

/** Base of asymmetric key materials. */
public class TElPublicKeyMaterial extends TElKeyMaterial
{
	/** True when the public part is present. */
	public boolean getPublicKey()
	{
		return false;
	}

	public void loadPublic(byte[] Buffer, int StartIndex, int Count)
	{
		throw new EObnoRixError("Public key loading is not supported by " + getClass().getSimpleName());
	}

	/** Writes the public key; with Size too small only the needed Size is reported and false returned. */
	public boolean savePublic(byte[] Buffer, int StartIndex, TSBInteger Size)
	{
		return putBytes(publicBytes(), Buffer, StartIndex, Size);
	}

	protected byte[] publicBytes()
	{
		throw new EObnoRixError("Public key saving is not supported by " + getClass().getSimpleName());
	}

	/** Sets BouncyCastle key parameters (public, private, or both). */
	protected void setKeys(AsymmetricKeyParameter Public, AsymmetricKeyParameter Private)
	{
	}

	static boolean putBytes(byte[] Data, byte[] Buffer, int StartIndex, TSBInteger Size)
	{
		if (Buffer == null || Size.Value < Data.length || Buffer.length < StartIndex + Data.length)
		{
			Size.Value = Data.length;
			return false;
		}
		System.arraycopy(Data, 0, Buffer, StartIndex, Data.length);
		Size.Value = Data.length;
		return true;
	}

	/** The key material of a BouncyCastle key pair (either part may be null). */
	public static TElPublicKeyMaterial fromKeys(AsymmetricKeyParameter Public, AsymmetricKeyParameter Private)
	{
		AsymmetricKeyParameter k = Public != null ? Public : Private;
		TElPublicKeyMaterial r;
		if (k instanceof RSAKeyParameters)
			r = new TElRSAKeyMaterial();
		else if (k instanceof DSAPublicKeyParameters || k instanceof DSAPrivateKeyParameters)
			r = new TElDSAKeyMaterial(null);
		else if (k instanceof ECPublicKeyParameters || k instanceof ECPrivateKeyParameters)
			r = new TElECKeyMaterial();
		else if (k instanceof org.bouncycastle.crypto.params.DHKeyParameters)
			r = new TElDHKeyMaterial();
		else
			throw new EObnoRixError("Unsupported key type");
		r.setKeys(Public, Private);
		return r;
	}
}
