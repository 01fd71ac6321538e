/*
 * Groups the hello extensions of one side: each known extension is a fixed object made with this
 * container and handed out by its getter, so callers change its settings in place, while other
 * types live in a resizable list. clear() and disableAll() both walk the array built by known();
 * the first resets content and drops the other extensions, the second turns off every Enabled flag
 * and session tickets. A known field left out of known() is skipped by both.
 */
package ObnoRix.SSLCommon;

import org.freepascal.rtl.TObject;

/** The hello extensions one side sends: one object per known extension, plus a list of other ones. */
public class TElCustomSSLExtensions extends TObject
{
	protected final TElServerNameSSLExtension FServerName = new TElServerNameSSLExtension();
	protected final TElMaxFragmentLengthSSLExtension FMaxFragmentLength = new TElMaxFragmentLengthSSLExtension();
	protected final TElClientCertURLsSSLExtension FClientCertURLs = new TElClientCertURLsSSLExtension();
	/** trusted_ca_keys (type 3): the client's list is empty. */
	protected final TElCustomSSLExtension FTrustedCAs = new TElCustomSSLExtension(3, new byte[] {0, 0});
	/**
	 * truncated_hmac (type 4) starts with an empty body.
	 */
	protected final TElCustomSSLExtension FTruncatedHMAC = new TElCustomSSLExtension(4, null);
	protected final TElCertificateStatusSSLExtension FCertificateStatus = new TElCertificateStatusSSLExtension();
	/** user_mapping (RFC 4681, type 6): the client offers upn_domain_hint (64). */
	protected final TElCustomSSLExtension FUserName = new TElCustomSSLExtension(6, new byte[] {1, 64});
	/** cert_hash_types (draft type 13 of TLS 1.2): SHA-1 and SHA-256. */
	protected final TElCustomSSLExtension FCertHashTypes = new TElCustomSSLExtension(13, new byte[] {2, 2, 4});
	protected final TElECCurvesSSLExtension FECCurves = new TElECCurvesSSLExtension();
	protected final TElECPointsSSLExtension FECPoints = new TElECPointsSSLExtension();
	protected final TElSRPSSLExtension FSRP = new TElSRPSSLExtension();
	protected final TElSignatureAlgorithmsSSLExtension FSignatureAlgorithms = new TElSignatureAlgorithmsSSLExtension();
	protected final TElHeartbeatSSLExtension FHeartbeat = new TElHeartbeatSSLExtension();
	protected final TElRenegotiationInfoSSLExtension FRenegotiationInfo = new TElRenegotiationInfoSSLExtension();
	/**
	 * extended_master_secret (type 23) likewise starts with an empty body.
	 */
	protected final TElCustomSSLExtension FExtendedMasterSecret = new TElCustomSSLExtension(23, null);
	/**
	 * Both certificate type lists share one class; only the extension type differs, 19 for the
	 * client's and 20 for the server's.
	 */
	protected final TElCertificateTypeSSLExtension FClientCertificateType = new TElCertificateTypeSSLExtension(19);
	protected final TElCertificateTypeSSLExtension FServerCertificateType = new TElCertificateTypeSSLExtension(20);
	/**
	 * Extensions of types without their own field; entries come from setOtherCount and are set up
	 * through getOtherExtension.
	 */
	protected final java.util.ArrayList<TElCustomSSLExtension> FOthers = new java.util.ArrayList<>();
	protected boolean FStatelessTLS;

	public TElServerNameSSLExtension getServerName()
	{
		return FServerName;
	}

	public TElMaxFragmentLengthSSLExtension getMaxFragmentLength()
	{
		return FMaxFragmentLength;
	}

	public TElClientCertURLsSSLExtension getClientCertURLs()
	{
		return FClientCertURLs;
	}

	public TElCustomSSLExtension getTrustedCAs()
	{
		return FTrustedCAs;
	}

	public TElCustomSSLExtension getTruncatedHMAC()
	{
		return FTruncatedHMAC;
	}

	public TElCertificateStatusSSLExtension getCertificateStatus()
	{
		return FCertificateStatus;
	}

	public TElCustomSSLExtension getUserName()
	{
		return FUserName;
	}

	public TElCustomSSLExtension getCertHashTypes()
	{
		return FCertHashTypes;
	}

	public TElECCurvesSSLExtension getECCurves()
	{
		return FECCurves;
	}

	public TElECPointsSSLExtension getECPoints()
	{
		return FECPoints;
	}

	public TElSRPSSLExtension getSRP()
	{
		return FSRP;
	}

	public TElSignatureAlgorithmsSSLExtension getSignatureAlgorithms()
	{
		return FSignatureAlgorithms;
	}

	public TElHeartbeatSSLExtension getHeartbeat()
	{
		return FHeartbeat;
	}

	public TElRenegotiationInfoSSLExtension getRenegotiationInfo()
	{
		return FRenegotiationInfo;
	}

	public TElCustomSSLExtension getExtendedMasterSecret()
	{
		return FExtendedMasterSecret;
	}

	public TElCertificateTypeSSLExtension getClientCertificateType()
	{
		return FClientCertificateType;
	}

	public TElCertificateTypeSSLExtension getServerCertificateType()
	{
		return FServerCertificateType;
	}

	/** Session tickets (RFC 5077) are used. */
	public boolean getStatelessTLS()
	{
		return FStatelessTLS;
	}

	public void setStatelessTLS(boolean Value)
	{
		FStatelessTLS = Value;
	}

	public int getOtherCount()
	{
		return FOthers.size();
	}

	/** Resizes the list of other extensions; new entries are empty and disabled. */
	public void setOtherCount(int Value)
	{
		// Shrinks from the end, so lower indexes keep their objects; a zero or negative Value
		// empties the list. Example: 3 entries and Value 5 keep all three and append two new ones.
		while (FOthers.size() > Value)
			FOthers.remove(FOthers.size() - 1);
		while (FOthers.size() < Value)
			FOthers.add(new TElCustomSSLExtension());
	}

	public TElCustomSSLExtension getOtherExtension(int Index)
	{
		return FOthers.get(Index);
	}

	/**
	 * A fresh array on each call with every fixed extension field; FOthers is not in it, so
	 * callers handle that list themselves.
	 */
	private TElCustomSSLExtension[] known()
	{
		return new TElCustomSSLExtension[] {FServerName, FMaxFragmentLength, FClientCertURLs, FTrustedCAs, FTruncatedHMAC,
			FCertificateStatus, FUserName, FCertHashTypes, FECCurves, FECPoints, FSRP, FSignatureAlgorithms, FHeartbeat,
			FRenegotiationInfo, FExtendedMasterSecret, FClientCertificateType, FServerCertificateType};
	}

	/** Resets the content of every extension and drops the other ones. */
	public void clear()
	{
		// Each extension resets through its own clear(), e.g. curves emptied and heartbeat mode
		// back to 1; Enabled flags and StatelessTLS stay as they are.
		for (TElCustomSSLExtension e : known())
			e.clear();
		// Other extensions are removed rather than reset, so objects got earlier from
		// getOtherExtension no longer belong to the container.
		FOthers.clear();
	}

	/** Marks every extension as not sent / not received. */
	public void disableAll()
	{
		// The other extensions' Enabled flags are not touched.
		for (TElCustomSSLExtension e : known())
			e.setEnabled(false);
		// Session tickets are switched off along with the extensions.
		FStatelessTLS = false;
	}
}
