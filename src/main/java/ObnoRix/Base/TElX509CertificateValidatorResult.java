package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseRecordType;

/** The outcome of a certificate validation. */
public class TElX509CertificateValidatorResult extends FpcBaseRecordType
{
	public TSBCertificateValidity Validity = TSBCertificateValidity.cvInvalid;
}
