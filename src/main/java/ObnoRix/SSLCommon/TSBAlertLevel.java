package ObnoRix.SSLCommon;

/** Alert level: warning (1 on the wire) or fatal (2). */
public enum TSBAlertLevel
{
	alWarning, alFatal;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
