package ObnoRix.Base;

/** Outcome of a signature check; pkvrSuccess is ordinal 0. */
public enum TSBPublicKeyVerificationResult
{
	pkvrSuccess, pkvrInvalidSignature, pkvrKeyNotFound, pkvrFailure;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
