package ObnoRix.SSLCommon;

/**
 * client_certificate_url (RFC 6066, type 2): empty in both hellos; the URLs and chain type kept here
 * go into the client's CertificateURL message.
 */
public class TElClientCertURLsSSLExtension extends TElCustomSSLExtension
{
	protected final java.util.ArrayList<TElClientCertURL> FURLs = new java.util.ArrayList<>();
	protected TSBCertChainType FChainType = TSBCertChainType.cctIndividualCerts;

	public TElClientCertURLsSSLExtension()
	{
		super(2, null);
	}

	public TSBCertChainType getChainType()
	{
		return FChainType;
	}

	public int add()
	{
		FURLs.add(new TElClientCertURL());
		return FURLs.size() - 1;
	}

	public int getCount()
	{
		return FURLs.size();
	}

	public TElClientCertURL getURL(int Index)
	{
		return FURLs.get(Index);
	}

	@Override
	public void clear()
	{
		FURLs.clear();
	}

	@Override
	public byte[] getExtensionData()
	{
		return new byte[0];
	}

	@Override
	public void setExtensionData(byte[] Value)
	{
	}
}
