package ObnoRix.SSLCommon;

/** Certificate types of the cert_type extensions; the ordinal is the wire code. */
public enum TElSSLCertificateType
{
	ctX509, ctOpenPGP, ctRawKey;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
