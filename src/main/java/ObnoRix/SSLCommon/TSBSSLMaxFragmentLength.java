package ObnoRix.SSLCommon;

/** max_fragment_length values; the wire code is the ordinal plus one. */
public enum TSBSSLMaxFragmentLength
{
	mfl512, mfl1024, mfl2048, mfl4096;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
