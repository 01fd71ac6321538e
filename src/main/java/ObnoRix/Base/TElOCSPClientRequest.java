package ObnoRix.Base;

/** Holder of an encoded OCSP request (an out parameter). */
public class TElOCSPClientRequest
{
	public byte[] Value = new byte[0];
}
