/*
 * Exception type for HTTP failures; each constructor passes its arguments unchanged to the
 * matching EObnoRixError constructor, so codes, supplementary codes and message formatting behave
 * as in the base class.
 */
package ObnoRix.HTTPCommon;

import ObnoRix.Base.EObnoRixError;

/** Base of the HTTP errors. */
public class EElHTTPSError extends EObnoRixError
{
	public EElHTTPSError()
	{
	}

	public EElHTTPSError(String AMessage)
	{
		super(AMessage);
	}

	public EElHTTPSError(String Message, Throwable Cause)
	{
		super(Message, Cause);
	}

	public EElHTTPSError(Throwable Cause)
	{
		super(Cause);
	}

	public EElHTTPSError(int AErrorCode, String AMessage)
	{
		super(AErrorCode, AMessage);
	}

	public EElHTTPSError(int AErrorCode, int ASupplErrorCode, String AMessage)
	{
		super(AErrorCode, ASupplErrorCode, AMessage);
	}

	/**
	 * AInsertErrorCodeToMessage is handed to the base class, which decides how the code appears in
	 * the text.
	 */
	public EElHTTPSError(int AErrorCode, String AMessage, boolean AInsertErrorCodeToMessage)
	{
		super(AErrorCode, AMessage, AInsertErrorCodeToMessage);
	}

	/**
	 * Params fill AMessageFormat; the formatting itself happens in the base class.
	 */
	public EElHTTPSError(int AErrorCode, String AMessageFormat, Object... Params)
	{
		super(AErrorCode, AMessageFormat, Params);
	}

	public EElHTTPSError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, Object... Params)
	{
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Params);
	}

	/**
	 * Message-first order: the chunked decoder raises its decoding error with code 100362 through
	 * this constructor.
	 */
	public EElHTTPSError(String Message, int Code)
	{
		super(Message, Code);
	}

	public EElHTTPSError(String Message, int Code, boolean InsertCodeToErrorMessage)
	{
		super(Message, Code, InsertCodeToErrorMessage);
	}

	public EElHTTPSError(String Message, Object[] Params)
	{
		super(Message, Params);
	}
}
