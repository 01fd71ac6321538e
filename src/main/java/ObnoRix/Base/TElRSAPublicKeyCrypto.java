/*
 * Performs RSA with PKCS#1 v1.5 padding; every operation goes through process, which builds a new
 * padded blinded engine on each call. encrypt pads the input under the public key. signDetached
 * hashes the input, wraps the hash with toBeSigned and encrypts it under the private key.
 * verifyDetached reverses that step with the public key and compares the result with a fresh hash.
 * Sign and verify agree only when FCryptoType and FUseAlgorithmPrefix hold the same values on both
 * sides.
 */
package ObnoRix.Base;

import java.util.Arrays;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.crypto.AsymmetricBlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.RSABlindedEngine;
import org.bouncycastle.crypto.params.ParametersWithRandom;

/**
 * RSA with PKCS#1 v1.5: encryption with the public key (key transport), and signatures over a hash
 * wrapped in a DigestInfo (UseAlgorithmPrefix) or, in the SSL3 form, over the bare hash.
 */
public class TElRSAPublicKeyCrypto extends TElPublicKeyCrypto
{
	protected TSBRSAPublicKeyCryptoType FCryptoType = TSBRSAPublicKeyCryptoType.rsapktPKCS1;
	protected boolean FUseAlgorithmPrefix = true;

	public TElRSAPublicKeyCrypto()
	{
	}

	public TElRSAPublicKeyCrypto(TElCustomCryptoProvider Prov)
	{
	}

	/** The signature algorithm given by its OID (DER content) sets the hash algorithm. */
	public TElRSAPublicKeyCrypto(byte[] OID, TElCustomCryptoProvider Prov)
	{
		// The OID's text form is mapped to a certificate algorithm and then to that algorithm's
		// hash; hashAlgorithmFor then uses this value instead of guessing from the hash length.
		FHashAlgorithm = SBConstants.getHashAlgorithmBySigAlgorithm(SBConstants.getCertAlgorithmByOID(SBConstants.oidToString(OID)));
	}

	public void setCryptoType(TSBRSAPublicKeyCryptoType Value)
	{
		FCryptoType = Value;
	}

	public void setUseAlgorithmPrefix(boolean Value)
	{
		FUseAlgorithmPrefix = Value;
	}

	protected TElRSAKeyMaterial key()
	{
		if (!(FKeyMaterial instanceof TElRSAKeyMaterial))
			throw new EObnoRixError("No RSA key material");
		return (TElRSAKeyMaterial) FKeyMaterial;
	}

	protected byte[] process(boolean Encrypt, CipherParameters Key, byte[] Data)
	{
		// A null key means the half that this direction needs is absent, for example signing with
		// a key that holds only a public half.
		if (Key == null)
			throw new EObnoRixError("The RSA key lacks the part this operation needs");
		AsymmetricBlockCipher c = new PKCS1Encoding(new RSABlindedEngine());
		// The encrypting direction, used for both encryption and signing, receives the shared
		// random source; the decrypting direction, used for verifying, gets the bare key.
		c.init(Encrypt, Encrypt ? new ParametersWithRandom(Key, SBRandom.getRandom()) : Key);
		try
		{
			return c.processBlock(Data, 0, Data.length);
		}
		catch (InvalidCipherTextException e)
		{
			// A failed padding check returns null instead of throwing; verifyDetached reports this
			// as an invalid signature.
			return null;
		}
	}

	@Override
	public int encrypt(byte[] InBuffer, int InIndex, int InSize, byte[] OutBuffer, int OutIndex, int OutSize)
	{
		return put(process(true, key().getPublicParams(), SBStrUtils.copy(InBuffer, InIndex, InSize)), OutBuffer, OutIndex, OutSize);
	}

	protected int hashAlgorithmFor(byte[] Hash)
	{
		if (FHashAlgorithm != SBConstants.SB_ALGORITHM_UNKNOWN)
			return FHashAlgorithm;
		// Only when no hash was configured does the length pick the algorithm: a 32-byte hash
		// gives 28932, and any unlisted length, such as 20, falls to 28929.
		switch (Hash.length)
		{
			case 16: return 28930;
			case 28: return 28935;
			case 32: return 28932;
			case 48: return 28933;
			case 64: return 28934;
			default: return 28929;
		}
	}

	/** The bytes that are signed: the hash, in a DigestInfo unless in SSL3 form or without prefix. */
	protected byte[] toBeSigned(byte[] Hash)
	{
		// Without the prefix the bare hash bytes are padded and signed as they are.
		if (FCryptoType == TSBRSAPublicKeyCryptoType.rsapktSSL3 || !FUseAlgorithmPrefix)
			return Hash;
		try
		{
			return new DigestInfo(digestAlgorithm(hashAlgorithmFor(Hash)), Hash).getEncoded();
		}
		catch (java.io.IOException e)
		{
			throw new EObnoRixError(e);
		}
	}

	protected static AlgorithmIdentifier digestAlgorithm(int HashAlgorithm)
	{
		ASN1ObjectIdentifier oid = SBConstants.getOIDByHashAlgorithm(HashAlgorithm);
		// A hash with no known OID is labelled with the SHA-1 OID, and the parameters are always
		// an explicit NULL.
		return new AlgorithmIdentifier(oid != null ? oid : org.bouncycastle.asn1.oiw.OIWObjectIdentifiers.idSHA1, DERNull.INSTANCE);
	}

	@Override
	public int signDetached(byte[] InBuffer, int InIndex, int InSize, byte[] OutBuffer, int OutIndex, int OutSize)
	{
		// 28929 here matches the fallback in hashAlgorithmFor.
		byte[] hash = inputHash(InBuffer, InIndex, InSize, 28929);
		return put(process(true, key().getPrivateParams(), toBeSigned(hash)), OutBuffer, OutIndex, OutSize);
	}

	@Override
	public TSBPublicKeyVerificationResult verifyDetached(byte[] InBuffer, int InIndex, int InSize, byte[] SigBuffer,
		int SigIndex, int SigSize)
	{
		// A key without a public half is reported as not found before any hashing is done.
		if (key().getPublicParams() == null)
			return TSBPublicKeyVerificationResult.pkvrKeyNotFound;
		byte[] hash = inputHash(InBuffer, InIndex, InSize, 28929);
		byte[] signed = process(false, key().getPublicParams(), SBStrUtils.copy(SigBuffer, SigIndex, SigSize));
		if (signed == null)
			return TSBPublicKeyVerificationResult.pkvrInvalidSignature;
		byte[] got = signed;
		// This condition mirrors the one in toBeSigned; if either is changed alone, verification
		// no longer matches signing.
		if (FCryptoType != TSBRSAPublicKeyCryptoType.rsapktSSL3 && FUseAlgorithmPrefix)
		{
			try
			{
				// Only the digest is taken from the DigestInfo, and a block that does not parse as
				// one counts as an invalid signature.
				got = DigestInfo.getInstance(signed).getDigest();
			}
			catch (RuntimeException e)
			{
				return TSBPublicKeyVerificationResult.pkvrInvalidSignature;
			}
		}
		return Arrays.equals(got, hash) ? TSBPublicKeyVerificationResult.pkvrSuccess : TSBPublicKeyVerificationResult.pkvrInvalidSignature;
	}
}
