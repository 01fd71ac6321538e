package ObnoRix.SSLCommon;

/** Which extension carries the server certificate types: chosen by content, cert_type (9), server_certificate_type (20). */
public enum TSBCertificateTypeExtension
{
	cteAuto, cteCertType, cteServerCertType;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
