package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseRecordType;

/** State of one authentication exchange (with a server or with a proxy). */
public class AUTH_SEQ extends FpcBaseRecordType
{
	/** HTTP method code (0 custom: cRequest), for Digest. */
	public int RequestMethod;
	public String cRequest = "";
	public String RequestURI = "";
	/** Digest: the last nonce and how often it was used. */
	public String Nonce = "";
	public int NonceCount;
}
