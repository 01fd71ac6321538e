package ObnoRix.HTTPClient;

/** Stage of an HTTP exchange; the code compares ordinals. */
public enum TSBHTTPClientConnStage
{
	csHandshake,
	csRequest,
	csResponse;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
