package ObnoRix.PGP;

import org.bouncycastle.openpgp.PGPSecretKey;
import org.freepascal.rtl.TObject;

/** An OpenPGP secret (primary) key (held as a bcpg key). */
public class TElPGPSecretKey extends TObject
{
	protected PGPSecretKey FKey;

	public TElPGPSecretKey(PGPSecretKey Key)
	{
		FKey = Key;
	}

	/** The public part of the key. */
	public TElPGPCustomPublicKey getPublicKey()
	{
		return new TElPGPCustomPublicKey(FKey.getPublicKey());
	}

	public static void fpc_init_typed_consts_helper()
	{
	}

	static
	{
		fpc_init_typed_consts_helper();
	}
}
