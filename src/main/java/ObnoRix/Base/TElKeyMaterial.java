package ObnoRix.Base;

import org.freepascal.rtl.TObject;

/** Base of key materials. Algorithm numbers: 29697 RSA, 29698 DSA, 29701 EC, 29703 DH, 29704 ECDH, 28xxx symmetric. */
public class TElKeyMaterial extends TObject
{
	public int getAlgorithm()
	{
		return 32767;
	}

	public int getBits()
	{
		return 0;
	}

	/** True when the secret (private) part is present. */
	public boolean getSecretKey()
	{
		return false;
	}

	public void assign(TElKeyMaterial Source)
	{
	}
}
