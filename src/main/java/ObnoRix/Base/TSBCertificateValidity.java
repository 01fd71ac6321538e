package ObnoRix.Base;

/** Outcome of a certificate validation; cvOk must stay ordinal 0. */
public enum TSBCertificateValidity
{
	cvOk,
	cvSelfSigned,
	cvInvalid,
	cvStorageError;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
