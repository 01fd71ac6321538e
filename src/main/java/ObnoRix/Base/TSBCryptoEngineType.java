package ObnoRix.Base;

/** Kind of cryptographic engine behind a provider manager. */
public enum TSBCryptoEngineType
{
	etDefault, etFIPS;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
