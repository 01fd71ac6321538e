/*
 * Turns the DSA class into ECDSA by overriding its three hooks, so signing, verifying and the r, s
 * encoding run unchanged on TElECKeyMaterial keys.
 */
package ObnoRix.Base;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.DSA;
import org.bouncycastle.crypto.signers.ECDSASigner;

/** ECDSA signatures over a hash, DER-encoded as SEQUENCE { r, s }. */
public class TElECDSAPublicKeyCrypto extends TElDSAPublicKeyCrypto
{
	public TElECDSAPublicKeyCrypto()
	{
	}

	public TElECDSAPublicKeyCrypto(TElCustomCryptoProvider Prov)
	{
	}

	@Override
	protected DSA signer()
	{
		return new ECDSASigner();
	}

	@Override
	protected CipherParameters privateParams()
	{
		// A key without a private scalar yields null here, which the parent's signDetached
		// rejects.
		return ((TElECKeyMaterial) FKeyMaterial).getPrivateParams();
	}

	@Override
	protected CipherParameters publicParams()
	{
		return ((TElECKeyMaterial) FKeyMaterial).getPublicParams();
	}
}
