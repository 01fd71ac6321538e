package ObnoRix.Base;

/** OCSPResponseStatus of an OCSP responder's answer (RFC 6960; code 4 is not used). */
public enum TElOCSPServerError
{
	oseSuccessful,
	oseMalformedRequest,
	oseInternalError,
	oseTryLater,
	oseSigRequired,
	oseUnauthorized;

	public int fpcOrdinal()
	{
		return ordinal();
	}

	/** The value for a status code; an unknown code counts as an internal error. */
	public static TElOCSPServerError fromCode(int Code)
	{
		return Code >= 0 && Code <= 3 ? values()[Code] : Code == 5 ? oseSigRequired : Code == 6 ? oseUnauthorized : oseInternalError;
	}
}
