package ObnoRix.SSLCommon;

/** Name types of the server_name extension (host_name is 0). */
public enum TSBSSLServerNameType
{
	ntHostName;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
