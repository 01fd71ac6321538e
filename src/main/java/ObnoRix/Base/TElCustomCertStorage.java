package ObnoRix.Base;

import java.util.Date;

import org.freepascal.rtl.TObject;

/** A list of certificates that can build chains and validate against the certificates it holds. */
public class TElCustomCertStorage extends TObject
{
	public static final int REASON_INVALID_SIGNATURE = 1;
	public static final int REASON_INVALID_DATE = 2;
	public static final int REASON_UNKNOWN_CA = 4;

	protected final java.util.ArrayList<TElX509Certificate> FCertificates = new java.util.ArrayList<TElX509Certificate>();
	protected boolean FCloneCertificates = true;

	public TElCustomCertStorage(TObject Owner)
	{
	}

	public void setCloneCertificates(boolean Value)
	{
		FCloneCertificates = Value;
	}

	public int add(TElX509Certificate Certificate, boolean CopyPrivateKey)
	{
		FCertificates.add(FCloneCertificates ? Certificate.copy(CopyPrivateKey) : Certificate);
		return FCertificates.size() - 1;
	}

	public int getCount()
	{
		return FCertificates.size();
	}

	public TElX509Certificate getCertificate(int Index)
	{
		return FCertificates.get(Index);
	}

	public void clear()
	{
		FCertificates.clear();
	}

	/** Index of a certificate with the same encoding, -1 when none. */
	public int indexOf(TElX509Certificate Certificate)
	{
		for (int i = 0; i < FCertificates.size(); i++)
			if (java.util.Arrays.equals(FCertificates.get(i).getCertificateBinary(), Certificate.getCertificateBinary()))
				return i;
		return -1;
	}

	/** Adds to Storage each certificate it does not hold yet. */
	public void exportTo(TElCustomCertStorage Storage)
	{
		for (TElX509Certificate c : FCertificates)
			if (Storage.indexOf(c) < 0)
				Storage.add(c, true);
	}

	/** Index of the certificate that the ChainIndex-th chain starts at. */
	public int getChain(int ChainIndex)
	{
		return leaves().get(ChainIndex);
	}

	public void importFrom(TElX509CertificateChain Chain)
	{
		for (int i = 0; i < Chain.getCount(); i++)
			add(Chain.getCertificate(i), true);
	}

	/** Indexes of the chain ends: certificates that issued no other certificate here. */
	protected java.util.List<Integer> leaves()
	{
		java.util.List<Integer> r = new java.util.ArrayList<Integer>();
		for (int i = 0; i < FCertificates.size(); i++)
		{
			boolean issuer = false;
			for (int j = 0; j < FCertificates.size() && !issuer; j++)
				issuer = j != i && FCertificates.get(j).isIssuedBy(FCertificates.get(i));
			if (!issuer)
				r.add(i);
		}
		return r;
	}

	public int getChainCount()
	{
		return leaves().size();
	}

	/** The chain that starts at the ChainIndex-th chain end, up through the issuers held here. */
	public TElX509CertificateChain buildChain(int ChainIndex)
	{
		java.util.List<Integer> l = leaves();
		if (ChainIndex < 0 || ChainIndex >= l.size())
			return null;
		TElX509CertificateChain chain = new TElX509CertificateChain(null);
		chain.setCloneCertificates(false);
		TElX509Certificate c = FCertificates.get(l.get(ChainIndex));
		while (c != null && chain.getCount() <= FCertificates.size())
		{
			chain.add(c);
			if (c.getSelfSigned())
				break;
			TElX509Certificate next = null;
			for (TElX509Certificate x : FCertificates)
				if (x != c && c.isIssuedBy(x))
					next = x;
			c = next;
		}
		return chain;
	}

	public TElX509CertificateChain buildChain(int ChainIndex, boolean Reserved)
	{
		return buildChain(ChainIndex);
	}

	static Date moment(Date D)
	{
		return SBUtils.isEmptyDateTime(D) ? new Date() : D;
	}

	/** Validates a certificate against this storage: it or its issuer must be held here. */
	public TElCertificateValidityInfo validate(TElX509Certificate Certificate, Date ValidityMoment)
	{
		TElCertificateValidityInfo r = new TElCertificateValidityInfo();
		boolean trusted = indexOf(Certificate) >= 0;
		for (int i = 0; !trusted && i < FCertificates.size(); i++)
			trusted = Certificate.isIssuedBy(FCertificates.get(i));
		if (!trusted)
			r.Reason |= REASON_UNKNOWN_CA;
		if (!Certificate.isValidAt(moment(ValidityMoment)))
			r.Reason |= REASON_INVALID_DATE;
		r.Validity = r.Reason == 0 ? TSBCertificateValidity.cvOk
			: !trusted && Certificate.getSelfSigned() ? TSBCertificateValidity.cvSelfSigned : TSBCertificateValidity.cvInvalid;
		return r;
	}
}
