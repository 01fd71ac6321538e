package ObnoRix.Base;

import org.freepascal.rtl.TObject;

/**
 * Base of public key operations. Output buffers follow one rule: when OutSize (or the buffer) is too
 * small nothing is written and the needed size is returned; otherwise the written size is returned.
 */
public class TElPublicKeyCrypto extends TObject
{
	protected TElKeyMaterial FKeyMaterial;
	protected boolean FInputIsHash;
	protected int FHashAlgorithm = SBConstants.SB_ALGORITHM_UNKNOWN;

	public TElPublicKeyCrypto()
	{
	}

	public TElPublicKeyCrypto(TElCustomCryptoProvider Prov)
	{
	}

	public TElPublicKeyMaterial getKeyMaterial()
	{
		return (TElPublicKeyMaterial) FKeyMaterial;
	}

	public void setKeyMaterial(TElKeyMaterial Value)
	{
		FKeyMaterial = Value;
	}

	public void setInputIsHash(boolean Value)
	{
		FInputIsHash = Value;
	}

	public void setHashAlgorithm(int Value)
	{
		FHashAlgorithm = Value;
	}

	public int encrypt(byte[] InBuffer, int InIndex, int InSize, byte[] OutBuffer, int OutIndex, int OutSize)
	{
		throw new EObnoRixError("Encryption is not supported by " + getClass().getSimpleName());
	}

	public int decrypt(byte[] InBuffer, int InIndex, int InSize, byte[] OutBuffer, int OutIndex, int OutSize)
	{
		throw new EObnoRixError("Decryption is not supported by " + getClass().getSimpleName());
	}

	public int signDetached(byte[] InBuffer, int InIndex, int InSize, byte[] OutBuffer, int OutIndex, int OutSize)
	{
		throw new EObnoRixError("Signing is not supported by " + getClass().getSimpleName());
	}

	public TSBPublicKeyVerificationResult verifyDetached(byte[] InBuffer, int InIndex, int InSize, byte[] SigBuffer,
		int SigIndex, int SigSize)
	{
		throw new EObnoRixError("Verification is not supported by " + getClass().getSimpleName());
	}

	/** The input as a hash: as given with InputIsHash, otherwise hashed with the hash algorithm. */
	protected byte[] inputHash(byte[] InBuffer, int InIndex, int InSize, int DefaultHash)
	{
		byte[] in = SBStrUtils.copy(InBuffer, InIndex, InSize);
		if (FInputIsHash)
			return in;
		TElHashFunction h = new TElHashFunction(FHashAlgorithm == SBConstants.SB_ALGORITHM_UNKNOWN ? DefaultHash : FHashAlgorithm,
			(TElCustomCryptoProvider) null);
		h.update(in);
		return h.finish();
	}

	protected static int put(byte[] Data, byte[] OutBuffer, int OutIndex, int OutSize)
	{
		if (OutBuffer != null && OutSize >= Data.length && OutBuffer.length >= OutIndex + Data.length)
			System.arraycopy(Data, 0, OutBuffer, OutIndex, Data.length);
		return Data.length;
	}
}
