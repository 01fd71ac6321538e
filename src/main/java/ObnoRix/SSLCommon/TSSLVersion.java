package ObnoRix.SSLCommon;

import org.freepascal.rtl.FpcBaseRecordType;

/** Protocol version as it appears on the wire (3,1 for TLS 1.0; 254,255 for DTLS 1.0). */
public class TSSLVersion extends FpcBaseRecordType
{
	public byte Major;
	public byte Minor;

	public void fpcDeepCopy(TSSLVersion dest)
	{
		dest.Major = Major;
		dest.Minor = Minor;
	}
}
