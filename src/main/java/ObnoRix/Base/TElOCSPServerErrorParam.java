package ObnoRix.Base;

/** Holder of the responder's status (an out parameter). */
public class TElOCSPServerErrorParam
{
	public TElOCSPServerError Value = TElOCSPServerError.oseInternalError;
}
