package ObnoRix.Base;

/** RSA scheme: PKCS#1 v1.5, OAEP, PSS, or the SSL3 raw form (no DigestInfo). */
public enum TSBRSAPublicKeyCryptoType
{
	rsapktPKCS1, rsapktOAEP, rsapktPSS, rsapktSSL3;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
