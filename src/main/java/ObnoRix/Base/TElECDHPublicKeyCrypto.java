/*
 * Computes an ECDH shared secret from this key material's private scalar and a peer point given as
 * bytes, decoded on the material's own curve; only decrypt is overridden.
 */
package ObnoRix.Base;

import org.bouncycastle.crypto.agreement.ECDHBasicAgreement;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.util.BigIntegers;

/** ECDH: decrypt takes the peer's public point and gives the shared x coordinate (field-size bytes). */
public class TElECDHPublicKeyCrypto extends TElPublicKeyCrypto
{
	@Override
	public int decrypt(byte[] InBuffer, int InIndex, int InSize, byte[] OutBuffer, int OutIndex, int OutSize)
	{
		TElECKeyMaterial k = (TElECKeyMaterial) FKeyMaterial;
		if (k == null || !k.getSecretKey())
			throw new EObnoRixError("No EC private key");
		ECDHBasicAgreement a = new ECDHBasicAgreement();
		a.init(k.getPrivateParams());
		ECPublicKeyParameters peer = new ECPublicKeyParameters(
			k.domain().getCurve().decodePoint(SBStrUtils.copy(InBuffer, InIndex, InSize)), k.domain());
		// The x coordinate is left-padded to the field size in bytes, e.g. 32 for a 256-bit curve
		// and 66 for a 521-bit one.
		return put(BigIntegers.asUnsignedByteArray(a.getFieldSize(), a.calculateAgreement(peer)), OutBuffer, OutIndex, OutSize);
	}
}
