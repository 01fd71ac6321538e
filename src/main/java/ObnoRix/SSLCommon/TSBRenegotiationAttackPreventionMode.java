package ObnoRix.SSLCommon;

/** RFC 5746 handling: off, required, or used when the peer supports it. */
public enum TSBRenegotiationAttackPreventionMode
{
	rapmCompatible, rapmStrict, rapmAuto;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
