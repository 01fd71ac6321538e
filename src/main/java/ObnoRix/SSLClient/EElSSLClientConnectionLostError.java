/*
 * Defines the exception raised when an SSL client connection is lost.
 * SBSimpleSSL.reportConnectionLoss throws it with the message "Connection lost" and a result code.
 * It adds no state or logic to EElSimpleSSLClientError: each constructor hands its arguments up
 * unchanged. What happens to codes, format strings, parameters and causes is therefore decided
 * further up, in EObnoRixError.
 */
package ObnoRix.SSLClient;

/**
 * Inherits from EElSimpleSSLClientError, so a catch for that type also receives lost-connection
 * errors.
 */
public class EElSSLClientConnectionLostError extends EElSimpleSSLClientError
{
	/**
	 * Runs once when the class loads; the helper it calls has an empty body, so loading does
	 * nothing else.
	 */
	static
	{
		fpc_init_typed_consts_helper();
	}

	public EElSSLClientConnectionLostError(String AMessage) {
		super(AMessage);
	}

	public EElSSLClientConnectionLostError(int AErrorCode, String AMessage) {
		super(AErrorCode, AMessage);
	}

	public EElSSLClientConnectionLostError(int AErrorCode, int ASupplErrorCode, String AMessage) {
		super(AErrorCode, ASupplErrorCode, AMessage);
	}

	public EElSSLClientConnectionLostError(int AErrorCode, String AMessage, boolean AInsertErrorCodeToMessage) {
		super(AErrorCode, AMessage, AInsertErrorCodeToMessage);
	}

	/**
	 * The format overloads differ only in how many String and int parameters follow the format
	 * string. Each one picks the superclass constructor with the same parameter list.
	 */
	public EElSSLClientConnectionLostError(int AErrorCode, String AMessageFormat, String Param1) {
		super(AErrorCode, AMessageFormat, Param1);
	}

	public EElSSLClientConnectionLostError(int AErrorCode, String AMessageFormat, int Param1) {
		super(AErrorCode, AMessageFormat, Param1);
	}

	public EElSSLClientConnectionLostError(int AErrorCode, String AMessageFormat, String Param1, int Param2) {
		super(AErrorCode, AMessageFormat, Param1, Param2);
	}

	public EElSSLClientConnectionLostError(int AErrorCode, String AMessageFormat, int Param1, String Param2) {
		super(AErrorCode, AMessageFormat, Param1, Param2);
	}

	public EElSSLClientConnectionLostError(int AErrorCode, String AMessageFormat, int Param1, int Param2) {
		super(AErrorCode, AMessageFormat, Param1, Param2);
	}

	public EElSSLClientConnectionLostError(int AErrorCode, String AMessageFormat, String Param1, String Param2) {
		super(AErrorCode, AMessageFormat, Param1, Param2);
	}

	public EElSSLClientConnectionLostError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3) {
		super(AErrorCode, AMessageFormat, Param1, Param2, Param3);
	}

	public EElSSLClientConnectionLostError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3, int Param4) {
		super(AErrorCode, AMessageFormat, Param1, Param2, Param3, Param4);
	}

	/**
	 * The same format overloads with a supplementary code placed between the error code and the
	 * format string.
	 */
	public EElSSLClientConnectionLostError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1) {
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
	}

	public EElSSLClientConnectionLostError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1) {
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
	}

	public EElSSLClientConnectionLostError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, int Param2) {
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
	}

	public EElSSLClientConnectionLostError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, String Param2) {
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
	}

	public EElSSLClientConnectionLostError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1, String Param2) {
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
	}

	/**
	 * This (String, int) form is the one reportConnectionLoss calls, with the caller's nonzero
	 * result code or with 10058.
	 */
	public EElSSLClientConnectionLostError(String Message, int Code) {
		super(Message, Code);
	}

	public EElSSLClientConnectionLostError(String Message, int Code, boolean InsertCodeToErrorMessage) {
		super(Message, Code, InsertCodeToErrorMessage);
	}

	/**
	 * Callers pass the format parameters as one Object array they build themselves, not as
	 * varargs.
	 */
	public EElSSLClientConnectionLostError(String Message, Object[] Params) {
		super(Message, Params);
	}

	/**
	 * Implicitly calls the superclass no-argument constructor, so no message or code is supplied
	 * here.
	 */
	public EElSSLClientConnectionLostError() {
	}

	/**
	 * Pairs a message with a causing Throwable; both go up unchanged.
	 */
	public EElSSLClientConnectionLostError(String para1, Throwable para2) {
		super(para1, para2);
	}

	public EElSSLClientConnectionLostError(Throwable para1) {
		super(para1);
	}

	/**
	 * Has no body, so the call from the static block has no effect.
	 */
	public static void fpc_init_typed_consts_helper()
	{
	}
}
