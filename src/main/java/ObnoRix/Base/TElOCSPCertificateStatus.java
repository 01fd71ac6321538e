package ObnoRix.Base;

/** A certificate's status as an OCSP responder reports it. */
public enum TElOCSPCertificateStatus
{
	csGood,
	csRevoked,
	csUnknown;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
