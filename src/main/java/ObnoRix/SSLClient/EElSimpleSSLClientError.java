/*
 * Defines the general error type for the simple SSL client. It carries no fields or behaviour
 * beyond EObnoRixError, and only its place in the class hierarchy matters to handlers. The
 * constructor overloads mirror those of its superclass one for one.
 */
package ObnoRix.SSLClient;

import ObnoRix.Base.EObnoRixError;

/**
 * Base type for EElSSLClientConnectionLostError, so catching it also catches lost connections.
 * Every constructor forwards its arguments unchanged to EObnoRixError.
 */
public class EElSimpleSSLClientError extends EObnoRixError
{
	/**
	 * Class-load hook that only calls the empty helper below.
	 */
	static
	{
		fpc_init_typed_consts_helper();
	}

	public EElSimpleSSLClientError(String AMessage) {
		super(AMessage);
	}

	/**
	 * The primary error code comes first; the three-argument overload adds a supplementary code
	 * before the message.
	 */
	public EElSimpleSSLClientError(int AErrorCode, String AMessage) {
		super(AErrorCode, AMessage);
	}

	public EElSimpleSSLClientError(int AErrorCode, int ASupplErrorCode, String AMessage) {
		super(AErrorCode, ASupplErrorCode, AMessage);
	}

	/**
	 * The boolean flag is handed up as is; whether the code is inserted into the message is
	 * decided in EObnoRixError.
	 */
	public EElSimpleSSLClientError(int AErrorCode, String AMessage, boolean AInsertErrorCodeToMessage) {
		super(AErrorCode, AMessage, AInsertErrorCodeToMessage);
	}

	/**
	 * The format overloads cover one to four parameters in String/int combinations. The compiler
	 * binds each call by its argument types.
	 */
	public EElSimpleSSLClientError(int AErrorCode, String AMessageFormat, String Param1) {
		super(AErrorCode, AMessageFormat, Param1);
	}

	public EElSimpleSSLClientError(int AErrorCode, String AMessageFormat, int Param1) {
		super(AErrorCode, AMessageFormat, Param1);
	}

	public EElSimpleSSLClientError(int AErrorCode, String AMessageFormat, String Param1, int Param2) {
		super(AErrorCode, AMessageFormat, Param1, Param2);
	}

	public EElSimpleSSLClientError(int AErrorCode, String AMessageFormat, int Param1, String Param2) {
		super(AErrorCode, AMessageFormat, Param1, Param2);
	}

	public EElSimpleSSLClientError(int AErrorCode, String AMessageFormat, int Param1, int Param2) {
		super(AErrorCode, AMessageFormat, Param1, Param2);
	}

	public EElSimpleSSLClientError(int AErrorCode, String AMessageFormat, String Param1, String Param2) {
		super(AErrorCode, AMessageFormat, Param1, Param2);
	}

	public EElSimpleSSLClientError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3) {
		super(AErrorCode, AMessageFormat, Param1, Param2, Param3);
	}

	public EElSimpleSSLClientError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3, int Param4) {
		super(AErrorCode, AMessageFormat, Param1, Param2, Param3, Param4);
	}

	/**
	 * The same format family, with a supplementary error code inserted after the main one.
	 */
	public EElSimpleSSLClientError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1) {
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
	}

	public EElSimpleSSLClientError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1) {
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
	}

	public EElSimpleSSLClientError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, int Param2) {
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
	}

	public EElSimpleSSLClientError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, String Param2) {
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
	}

	public EElSimpleSSLClientError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1, String Param2) {
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
	}

	/**
	 * The message comes first here, unlike the AErrorCode overloads; (String, int) and (int,
	 * String) are different constructors.
	 */
	public EElSimpleSSLClientError(String Message, int Code) {
		super(Message, Code);
	}

	public EElSimpleSSLClientError(String Message, int Code, boolean InsertCodeToErrorMessage) {
		super(Message, Code, InsertCodeToErrorMessage);
	}

	/**
	 * The caller supplies the parameter list as an Object array.
	 */
	public EElSimpleSSLClientError(String Message, Object[] Params) {
		super(Message, Params);
	}

	/**
	 * Relies on the superclass no-argument constructor for its defaults.
	 */
	public EElSimpleSSLClientError() {
	}

	/**
	 * Keeps a causing Throwable alongside the message.
	 */
	public EElSimpleSSLClientError(String para1, Throwable para2) {
		super(para1, para2);
	}

	public EElSimpleSSLClientError(Throwable para1) {
		super(para1);
	}

	/**
	 * Has no body; the static block's call to it does nothing.
	 */
	public static void fpc_init_typed_consts_helper()
	{
	}
}
