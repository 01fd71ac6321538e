package ObnoRix.PGP;

import ObnoRix.Base.TElPublicKeyMaterial;

import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.operator.bc.BcPGPKeyConverter;
import org.freepascal.rtl.TObject;

/** An OpenPGP public key or subkey (held as a bcpg key). */
public class TElPGPCustomPublicKey extends TObject
{
	protected PGPPublicKey FKey;

	public TElPGPCustomPublicKey(PGPPublicKey Key)
	{
		FKey = Key;
	}

	/** The 8-byte key ID, high byte first. */
	public byte[] getKeyID()
	{
		return java.nio.ByteBuffer.allocate(8).putLong(FKey.getKeyID()).array();
	}

	/** The public key packet (public key or subkey), header included. */
	public byte[] getKeyPacket()
	{
		try
		{
			return FKey.getPublicKeyPacket().getEncoded();
		}
		catch (java.io.IOException e)
		{
			throw new EElPGPException(e.getMessage());
		}
	}

	/** The key as key material of its algorithm (RSA, DSA, EC...). */
	public TElPublicKeyMaterial exportKeyMaterial()
	{
		try
		{
			return TElPublicKeyMaterial.fromKeys(new BcPGPKeyConverter().getPublicKey(FKey), null);
		}
		catch (PGPException e)
		{
			throw new EElPGPException(e.getMessage());
		}
	}

	public static void fpc_init_typed_consts_helper()
	{
	}

	static
	{
		fpc_init_typed_consts_helper();
	}
}
