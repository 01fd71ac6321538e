package ObnoRix.HTTPClient;

/** Keep-alive policy; the code compares ordinals. */
public enum TSBHTTPKeepAlivePolicy
{
	/** HTTP/1.1 keeps the connection, HTTP/1.0 does not. */
	kapStandardDefined,
	kapPreferKeepAlive,
	/** No Connection header: the server decides. */
	kapRelyOnServer,
	kapKeepAlivesDisabled;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
