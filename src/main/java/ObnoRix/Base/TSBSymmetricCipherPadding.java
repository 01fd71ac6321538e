package ObnoRix.Base;

/** Block padding of a symmetric cipher. */
public enum TSBSymmetricCipherPadding
{
	cpNone, cpPKCS5;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
