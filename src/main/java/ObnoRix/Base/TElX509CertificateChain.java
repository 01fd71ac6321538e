package ObnoRix.Base;

import java.util.Date;

import org.freepascal.rtl.TObject;

/** A certificate chain, end-entity first; each certificate is issued by the next. */
public class TElX509CertificateChain extends TObject
{
	protected final java.util.ArrayList<TElX509Certificate> FCertificates = new java.util.ArrayList<TElX509Certificate>();
	protected boolean FCloneCertificates = true;

	public TElX509CertificateChain(TObject Owner)
	{
	}

	public void setCloneCertificates(boolean Value)
	{
		FCloneCertificates = Value;
	}

	/** The added certificate's Chain is this chain (validation callbacks find the head through it). */
	public int add(TElX509Certificate Certificate)
	{
		FCertificates.add(FCloneCertificates ? Certificate.copy(true) : Certificate);
		FCertificates.get(FCertificates.size() - 1).setChain(this);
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

	/**
	 * Checks that each certificate is issued by the next one and is valid at the given time (the
	 * empty date: now). The last certificate is left to be checked against trusted certificates.
	 */
	public TSBCertificateValidity validate(int[] Reason, Date ValidityMoment)
	{
		Date at = TElCustomCertStorage.moment(ValidityMoment);
		Reason[0] = 0;
		for (int i = 0; i < FCertificates.size(); i++)
		{
			if (!FCertificates.get(i).isValidAt(at))
				Reason[0] |= TElCustomCertStorage.REASON_INVALID_DATE;
			if (i + 1 < FCertificates.size() && !FCertificates.get(i).isIssuedBy(FCertificates.get(i + 1)))
				Reason[0] |= TElCustomCertStorage.REASON_INVALID_SIGNATURE;
		}
		return Reason[0] == 0 ? TSBCertificateValidity.cvOk : TSBCertificateValidity.cvInvalid;
	}
}
