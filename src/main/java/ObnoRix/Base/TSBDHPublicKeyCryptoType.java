package ObnoRix.Base;

/** DH mode: raw computes the public value and the shared secret. */
public enum TSBDHPublicKeyCryptoType
{
	dhpktRaw;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
