package ObnoRix.SSLClient;

/** Side of the connection; ordinal 0 selects the client's keys and counters. */
public enum TSBRole
{
	sClient, sServer;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
