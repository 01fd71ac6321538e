/*
 * Holds the fixed byte strings used in key derivation and in Finished hashing, each built once at
 * class load by encoding its text.
 */
package ObnoRix.SSLCommon;

import java.nio.charset.StandardCharsets;

/** Labels of the TLS PRF (RFC 2246/5246/7627) and the SSL 3.0 sender codes, as bytes. */
public class SBSSLConstants
{
	public static final byte[] SB_SSL_MASTER_SECRET = label("master secret");
	public static final byte[] SB_SSL_EXTENDED_MASTER_SECRET = label("extended master secret");
	public static final byte[] SB_SSL_KEY_EXPANSION = label("key expansion");
	public static final byte[] SB_SSL_CLIENT_FINISHED = label("client finished");
	public static final byte[] SB_SSL_SERVER_FINISHED = label("server finished");
	public static final byte[] SB_SSL_CLIENT_WRITE_KEY = label("client write key");
	public static final byte[] SB_SSL_SERVER_WRITE_KEY = label("server write key");
	public static final byte[] SB_SSL_IV_BLOCK = label("IV block");
	public static final byte[] SB_SSL_CLNT = label("CLNT");
	public static final byte[] SB_SSL_SRVR = label("SRVR");

	static
	{
		// Static initializers run in textual order, so every label above exists before this block
		// runs; the helper it calls does nothing.
		fpc_init_typed_consts_helper();
	}

	/**
	 * US-ASCII gives one byte per character, so "master secret" becomes 13 bytes.
	 */
	private static byte[] label(String S)
	{
		return S.getBytes(StandardCharsets.US_ASCII);
	}

	public static void fpc_init_typed_consts_helper()
	{
	}
}
