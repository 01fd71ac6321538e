/*
 * Signs and verifies with DSA through BouncyCastle's DSA interface. signer, privateParams and
 * publicParams are hooks a subclass overrides to swap the algorithm and key type, which lets the
 * ECDSA class reuse the signing, encoding and parsing steps unchanged. Both directions pass the
 * input through inputHash with algorithm 28929 before the DSA step.
 */
package ObnoRix.Base;

import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.DSA;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.DSASigner;

/** DSA signatures over a hash, DER-encoded as SEQUENCE { r, s } as TLS carries them. */
public class TElDSAPublicKeyCrypto extends TElPublicKeyCrypto
{
	public TElDSAPublicKeyCrypto()
	{
	}

	public TElDSAPublicKeyCrypto(TElCustomCryptoProvider Prov)
	{
	}

	protected DSA signer()
	{
		return new DSASigner();
	}

	protected CipherParameters privateParams()
	{
		return ((TElDSAKeyMaterial) FKeyMaterial).getPrivateParams();
	}

	protected CipherParameters publicParams()
	{
		return ((TElDSAKeyMaterial) FKeyMaterial).getPublicParams();
	}

	@Override
	public int signDetached(byte[] InBuffer, int InIndex, int InSize, byte[] OutBuffer, int OutIndex, int OutSize)
	{
		CipherParameters k = privateParams();
		if (k == null)
			throw new EObnoRixError("No private key");
		DSA s = signer();
		// A random source goes in with the key because DSA needs a fresh secret value for every
		// signature.
		s.init(true, new ParametersWithRandom(k, SBRandom.getRandom()));
		BigInteger[] rs = s.generateSignature(inputHash(InBuffer, InIndex, InSize, 28929));
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(new ASN1Integer(rs[0]));
		v.add(new ASN1Integer(rs[1]));
		try
		{
			// The IOException from encoding is rethrown as EObnoRixError.
			return put(new DERSequence(v).getEncoded(), OutBuffer, OutIndex, OutSize);
		}
		catch (java.io.IOException e)
		{
			throw new EObnoRixError(e);
		}
	}

	@Override
	public TSBPublicKeyVerificationResult verifyDetached(byte[] InBuffer, int InIndex, int InSize, byte[] SigBuffer,
		int SigIndex, int SigSize)
	{
		CipherParameters k = publicParams();
		// A missing public key is reported as a result value rather than thrown.
		if (k == null)
			return TSBPublicKeyVerificationResult.pkvrKeyNotFound;
		BigInteger r, s;
		try
		{
			ASN1Sequence seq = ASN1Sequence.getInstance(SBStrUtils.copy(SigBuffer, SigIndex, SigSize));
			// A sequence with fewer than two elements or with non-INTEGER elements throws a
			// RuntimeException, caught below as an invalid signature; elements after the second
			// are not read.
			r = ASN1Integer.getInstance(seq.getObjectAt(0)).getValue();
			s = ASN1Integer.getInstance(seq.getObjectAt(1)).getValue();
		}
		catch (RuntimeException e)
		{
			return TSBPublicKeyVerificationResult.pkvrInvalidSignature;
		}
		DSA v = signer();
		v.init(false, k);
		return v.verifySignature(inputHash(InBuffer, InIndex, InSize, 28929), r, s) ? TSBPublicKeyVerificationResult.pkvrSuccess
			: TSBPublicKeyVerificationResult.pkvrInvalidSignature;
	}
}
