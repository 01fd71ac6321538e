package ObnoRix.Base;

/** HTTP protocol version; the code compares ordinals (0 HTTP/1.0, 1 HTTP/1.1). */
public enum TSBHTTPVersion
{
	hvHTTP10,
	hvHTTP11;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
