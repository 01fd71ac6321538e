package ObnoRix.SSLClient;

/** Whose SSL 2.0 MAC secret and sequence number a MAC uses; ordinal 0 is the server's. */
public enum TSSL2SequenceNumberOwner
{
	snServer, snClient;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
