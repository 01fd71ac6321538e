package ObnoRix.Base;

/** The side a certificate is validated for. */
public enum TSBHostRole
{
	hrServer,
	hrClient;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
