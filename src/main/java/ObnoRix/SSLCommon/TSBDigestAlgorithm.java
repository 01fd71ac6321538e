package ObnoRix.SSLCommon;

/** MAC digest of a cipher suite. */
public enum TSBDigestAlgorithm
{
	daNULL, daMD5, daSHA, daSHA256, daSHA384, daSHA512;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
