/*
 * Orders the bulk ciphers so that every AEAD one comes from eaAES128GCM onward, which isAEADCipher
 * relies on.
 */
package ObnoRix.SSLCommon;

/** Bulk cipher of a cipher suite. */
public enum TSBEncryptAlgorithm
{
	eaNULL, eaRC4, eaRC2, eaDES, ea3DES, eaIDEA, eaAES128, eaAES256, eaCamellia128, eaCamellia256, eaSeed, eaAES128GCM, eaAES256GCM, eaCamellia128GCM, eaCamellia256GCM, eaChaCha20Poly1305;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
