package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseRecordType;

/** A timestamping server's answer: PKIStatus, failure bit number and the token (CMS). */
public class TElTSPReply extends FpcBaseRecordType
{
	public int ServerResult;
	public int FailureInfo;
	public byte[] ReplyCMS = new byte[0];
}
