package ObnoRix.SSLCommon;

/** Status request kind: status_request (5) or status_request_v2 (17). */
public enum TSBCertificateStatusType
{
	cstOCSP, cstMultiOCSP;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
