package ObnoRix.SSLCommon;

/**
 * status_request (RFC 6066, type 5) or status_request_v2 (RFC 6961, type 17) as the status type says:
 * the client asks for OCSP with no responder ids and no request extensions; the server answers empty.
 */
public class TElCertificateStatusSSLExtension extends TElCustomSSLExtension
{
	protected TSBCertificateStatusType FStatusType = TSBCertificateStatusType.cstOCSP;

	public TElCertificateStatusSSLExtension()
	{
		super(5, null);
	}

	public void setStatusType(TSBCertificateStatusType Value)
	{
		FStatusType = Value;
	}

	@Override
	public int getExtensionType()
	{
		return FStatusType == TSBCertificateStatusType.cstOCSP ? 5 : 17;
	}

	@Override
	public byte[] getExtensionData()
	{
		if (FServer)
			return new byte[0];
		if (FStatusType == TSBCertificateStatusType.cstOCSP)
			return new byte[] {1, 0, 0, 0, 0};
		// one CertificateStatusRequestItemV2 of type ocsp_multi with a 4-byte empty request
		return new byte[] {0, 7, 2, 0, 4, 0, 0, 0, 0};
	}
}
