package ObnoRix.SSLCommon;

import ObnoRix.Base.TElRelativeDistinguishedName;

/** The extensions the client sends, and what the client learnt from the server's CertificateRequest. */
public class TElClientSSLExtensions extends TElCustomSSLExtensions
{
	protected final java.util.ArrayList<TElRelativeDistinguishedName> FAcceptableCAs = new java.util.ArrayList<>();
	protected boolean FFallbackConnection;

	/** Adds a CA name the server accepts client certificates from. */
	public void addAcceptableCAs(TElRelativeDistinguishedName Name)
	{
		FAcceptableCAs.add(Name);
	}

	public void clearAcceptableCAs()
	{
		FAcceptableCAs.clear();
	}

	/** The hello is a retry at a lower version: TLS_FALLBACK_SCSV (RFC 7507) is sent. */
	public boolean getFallbackConnection()
	{
		return FFallbackConnection;
	}

}
