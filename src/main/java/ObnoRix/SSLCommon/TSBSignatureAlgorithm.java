package ObnoRix.SSLCommon;

/** Signature of a cipher suite's key exchange. */
public enum TSBSignatureAlgorithm
{
	saAnonymous, saRSA, saDSA, saECDSA, saNull;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
