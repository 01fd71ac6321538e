package ObnoRix.Base;

/**
 * Base of the library's exceptions: a message and an error code. Message formats take %s/%d
 * parameters; with AInsertErrorCodeToMessage the code is put in front of the message.
 */
public class EObnoRixError extends RuntimeException
{
	protected int FErrorCode;
	protected int FSupplErrorCode;

	public EObnoRixError()
	{
		super("");
	}

	public EObnoRixError(String AMessage)
	{
		super(AMessage);
	}

	public EObnoRixError(String Message, Throwable Cause)
	{
		super(Message, Cause);
	}

	public EObnoRixError(Throwable Cause)
	{
		super(Cause);
	}

	public EObnoRixError(int AErrorCode, String AMessage)
	{
		this(AMessage, AErrorCode);
	}

	public EObnoRixError(int AErrorCode, int ASupplErrorCode, String AMessage)
	{
		this(AMessage, AErrorCode);
		FSupplErrorCode = ASupplErrorCode;
	}

	public EObnoRixError(int AErrorCode, String AMessage, boolean AInsertErrorCodeToMessage)
	{
		this(AMessage, AErrorCode, AInsertErrorCodeToMessage);
	}

	public EObnoRixError(String Message, int Code)
	{
		super(Message);
		FErrorCode = Code;
	}

	public EObnoRixError(String Message, int Code, boolean InsertCodeToErrorMessage)
	{
		super(InsertCodeToErrorMessage ? "Error " + Code + ": " + Message : Message);
		FErrorCode = Code;
	}

	public EObnoRixError(String Message, Object[] Params)
	{
		super(SBStrUtils.format(Message, Params));
	}

	public EObnoRixError(int AErrorCode, String AMessageFormat, Object... Params)
	{
		this(SBStrUtils.format(AMessageFormat, Params), AErrorCode);
	}

	public EObnoRixError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, Object... Params)
	{
		this(SBStrUtils.format(AMessageFormat, Params), AErrorCode);
		FSupplErrorCode = ASupplErrorCode;
	}

	public int getErrorCode()
	{
		return FErrorCode;
	}

	public int getSupplErrorCode()
	{
		return FSupplErrorCode;
	}
}
