package ObnoRix.Base;

/** The responder's status and its raw reply. */
public class TElOCSPServerResultWithReply
{
	public TElOCSPServerError Result = TElOCSPServerError.oseInternalError;
	public byte[] Reply = new byte[0];
}
