package ObnoRix.Base;

import java.net.InetAddress;
import java.security.KeyStore;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Validates certificates: validity period, the host name of a TLS server, and a chain built
 * from the peer's chain and additional certificates up to a root the JDK trusts (its default
 * trust store, or the one javax.net.ssl.trustStore names).
 */
public class TElX509CertificateValidator extends TSBBaseObject
{
	/**
	 * Validates a TLS peer's certificate at ValidityMoment (null: now). For a server the
	 * certificate must name DomainName or IPAddress. Without CompleteChainValidation only the
	 * certificate itself is checked. No certificate cache is kept, so ResetCertificateCache
	 * changes nothing.
	 */
	public void validateForSSL(TElX509Certificate Certificate, String DomainName, String IPAddress, TSBHostRole HostRole,
		TElCustomCertStorage AdditionalCertificates, boolean CompleteChainValidation, Date ValidityMoment,
		boolean ResetCertificateCache, TElX509CertificateValidatorResult Result)
	{
		try
		{
			Result.Validity = validate(Certificate, DomainName, IPAddress, HostRole, AdditionalCertificates,
				CompleteChainValidation, ValidityMoment == null ? new Date() : ValidityMoment);
		}
		catch (Exception e)
		{
			Result.Validity = TSBCertificateValidity.cvInvalid;
		}
	}

	protected TSBCertificateValidity validate(TElX509Certificate Certificate, String DomainName, String IPAddress,
		TSBHostRole HostRole, TElCustomCertStorage AdditionalCertificates, boolean CompleteChainValidation, Date At)
		throws Exception
	{
		X509Certificate leaf = Certificate.getJCACertificate();
		leaf.checkValidity(At);
		if (HostRole == TSBHostRole.hrServer && !namesHost(leaf, DomainName, IPAddress))
			return TSBCertificateValidity.cvInvalid;
		if (!CompleteChainValidation)
			return TSBCertificateValidity.cvOk;
		List<X509Certificate> certs = new ArrayList<>();
		certs.add(leaf);
		TElX509CertificateChain chain = Certificate.getChain();
		for (int i = 0; chain != null && i < chain.getCount(); i++)
			certs.add(chain.getCertificate(i).getJCACertificate());
		for (int i = 0; AdditionalCertificates != null && i < AdditionalCertificates.getCount(); i++)
			certs.add(AdditionalCertificates.getCertificate(i).getJCACertificate());
		Set<TrustAnchor> anchors = new HashSet<>();
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init((KeyStore) null);
		for (TrustManager tm : tmf.getTrustManagers())
			if (tm instanceof X509TrustManager)
				for (X509Certificate c : ((X509TrustManager) tm).getAcceptedIssuers())
				{
					if (c.equals(leaf))
						return TSBCertificateValidity.cvOk;
					anchors.add(new TrustAnchor(c, null));
				}
		if (leaf.getIssuerX500Principal().equals(leaf.getSubjectX500Principal()))
			return TSBCertificateValidity.cvSelfSigned;
		X509CertSelector target = new X509CertSelector();
		target.setCertificate(leaf);
		PKIXBuilderParameters params = new PKIXBuilderParameters(anchors, target);
		params.addCertStore(CertStore.getInstance("Collection", new CollectionCertStoreParameters(certs)));
		params.setRevocationEnabled(false);
		params.setDate(At);
		CertPathBuilder.getInstance("PKIX").build(params);
		return TSBCertificateValidity.cvOk;
	}

	/** Whether a DNS name (a "*." wildcard covers one label) or IP address entry, or else the CN, names the host. */
	protected static boolean namesHost(X509Certificate Cert, String DomainName, String IPAddress) throws Exception
	{
		boolean hasDNS = false;
		java.util.Collection<List<?>> names = Cert.getSubjectAlternativeNames();
		if (names != null)
			for (List<?> n : names)
			{
				int type = (Integer) n.get(0);
				String v = (String) n.get(1);
				if (type == 2)
				{
					hasDNS = true;
					if (dnsMatches(v, DomainName))
						return true;
				}
				else if (type == 7 && (sameIP(v, IPAddress) || sameIP(v, DomainName)))
					return true;
			}
		if (!hasDNS)
			for (Rdn r : new LdapName(Cert.getSubjectX500Principal().getName()).getRdns())
				if (r.getType().equalsIgnoreCase("CN") && dnsMatches(r.getValue().toString(), DomainName))
					return true;
		return false;
	}

	protected static boolean dnsMatches(String Pattern, String Host)
	{
		if (Host == null || Host.isEmpty())
			return false;
		Pattern = Pattern.toLowerCase();
		Host = Host.toLowerCase();
		if (Pattern.startsWith("*."))
		{
			int dot = Host.indexOf('.');
			return dot > 0 && Host.substring(dot).equals(Pattern.substring(1));
		}
		return Pattern.equals(Host);
	}

	/** Compares B with the address A only when B is an address literal, so no name is looked up. */
	protected static boolean sameIP(String A, String B)
	{
		if (B == null || !(B.matches("[0-9.]+") || B.contains(":")))
			return false;
		try
		{
			return InetAddress.getByName(A).equals(InetAddress.getByName(B));
		}
		catch (Exception e)
		{
			return false;
		}
	}

	static
	{
		fpc_init_typed_consts_helper();
	}

	public static void fpc_init_typed_consts_helper()
	{
	}
}
