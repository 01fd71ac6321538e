package ObnoRix.SSLCommon;

/** CertChainType of the CertificateURL message (RFC 6066): the ordinal is the wire code. */
public enum TSBCertChainType
{
	cctIndividualCerts, cctPkiPath;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
