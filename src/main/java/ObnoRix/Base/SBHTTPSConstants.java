package ObnoRix.Base;

/** HTTP request methods (method code - 1) and protocol versions (by TSBHTTPVersion ordinal). */
public class SBHTTPSConstants
{
	public static final String[] HTTPCommandStrings = {"GET", "POST", "HEAD", "OPTIONS", "DELETE", "TRACE", "PUT", "CONNECT"};
	public static final String[] HTTPVersionStrings = {"HTTP/1.0", "HTTP/1.1"};
	public static final byte[] HTTP10ByteArray = SBUtils.bytesOfString("HTTP/1.0");
	public static final byte[] HTTP11ByteArray = SBUtils.bytesOfString("HTTP/1.1");

	static
	{
		fpc_init_typed_consts_helper();
	}

	public static void fpc_init_typed_consts_helper()
	{
	}
}
