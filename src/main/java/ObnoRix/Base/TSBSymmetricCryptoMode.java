package ObnoRix.Base;

/** Cipher modes; the record layer compares ordinal 5 (GCM) and 7 (ChaCha20-Poly1305). */
public enum TSBSymmetricCryptoMode
{
	cmDefault, cmECB, cmCBC, cmCTR, cmCFB8, cmGCM, cmCCM, cmAEADChaCha20Poly1305;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
