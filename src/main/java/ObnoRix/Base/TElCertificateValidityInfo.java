package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseRecordType;

/** Result of validating a certificate: the validity and the reason bits (TElCustomCertStorage.REASON_...). */
public class TElCertificateValidityInfo extends FpcBaseRecordType
{
	public TSBCertificateValidity Validity = TSBCertificateValidity.cvOk;
	public int Reason;

	public void fpcDeepCopy(TElCertificateValidityInfo dest)
	{
		dest.Validity = Validity;
		dest.Reason = Reason;
	}
}
