/*
 * Declares an exception type for the SSL client package that holds no state or logic of its own.
 * The error code, supplementary code, message format and parameters all pass straight to
 * EObnoRixError. Only its class identity tells it apart in a catch clause.
 */
package ObnoRix.SSLClient;

import ObnoRix.Base.EObnoRixError;

/**
 * Extends EObnoRixError directly, not EElSimpleSSLClientError, so a handler for that type
 * or for EElSSLClientConnectionLostError does not catch this one. Constructors forward their
 * arguments unchanged.
 */
public class EElSSLCmdClientError extends EObnoRixError
{
	/**
	 * Executed once at class load; the helper it calls is empty, so nothing is initialised here.
	 */
	static
	{
		fpc_init_typed_consts_helper();
	}

	public EElSSLCmdClientError(String AMessage) {
		super(AMessage);
	}

	/**
	 * AErrorCode is a primary code; the next overload adds ASupplErrorCode as a second code.
	 */
	public EElSSLCmdClientError(int AErrorCode, String AMessage) {
		super(AErrorCode, AMessage);
	}

	public EElSSLCmdClientError(int AErrorCode, int ASupplErrorCode, String AMessage) {
		super(AErrorCode, ASupplErrorCode, AMessage);
	}

	public EElSSLCmdClientError(int AErrorCode, String AMessage, boolean AInsertErrorCodeToMessage) {
		super(AErrorCode, AMessage, AInsertErrorCodeToMessage);
	}

	/**
	 * From here through the six-argument form, the overloads vary only in the String/int mix of
	 * the format parameters. Java picks the constructor by the argument types at the call site.
	 */
	public EElSSLCmdClientError(int AErrorCode, String AMessageFormat, String Param1) {
		super(AErrorCode, AMessageFormat, Param1);
	}

	public EElSSLCmdClientError(int AErrorCode, String AMessageFormat, int Param1) {
		super(AErrorCode, AMessageFormat, Param1);
	}

	public EElSSLCmdClientError(int AErrorCode, String AMessageFormat, String Param1, int Param2) {
		super(AErrorCode, AMessageFormat, Param1, Param2);
	}

	public EElSSLCmdClientError(int AErrorCode, String AMessageFormat, int Param1, String Param2) {
		super(AErrorCode, AMessageFormat, Param1, Param2);
	}

	public EElSSLCmdClientError(int AErrorCode, String AMessageFormat, int Param1, int Param2) {
		super(AErrorCode, AMessageFormat, Param1, Param2);
	}

	public EElSSLCmdClientError(int AErrorCode, String AMessageFormat, String Param1, String Param2) {
		super(AErrorCode, AMessageFormat, Param1, Param2);
	}

	public EElSSLCmdClientError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3) {
		super(AErrorCode, AMessageFormat, Param1, Param2, Param3);
	}

	public EElSSLCmdClientError(int AErrorCode, String AMessageFormat, int Param1, int Param2, int Param3, int Param4) {
		super(AErrorCode, AMessageFormat, Param1, Param2, Param3, Param4);
	}

	/**
	 * The supplementary-code variants of the format constructors, with ASupplErrorCode placed
	 * before the format string.
	 */
	public EElSSLCmdClientError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1) {
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
	}

	public EElSSLCmdClientError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1) {
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1);
	}

	public EElSSLCmdClientError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, int Param2) {
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
	}

	public EElSSLCmdClientError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, int Param1, String Param2) {
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
	}

	public EElSSLCmdClientError(int AErrorCode, int ASupplErrorCode, String AMessageFormat, String Param1, String Param2) {
		super(AErrorCode, ASupplErrorCode, AMessageFormat, Param1, Param2);
	}

	/**
	 * Here the message comes before the code, the reverse of the AErrorCode forms. Swapping the
	 * two arguments therefore selects the (int, String) constructor instead.
	 */
	public EElSSLCmdClientError(String Message, int Code) {
		super(Message, Code);
	}

	public EElSSLCmdClientError(String Message, int Code, boolean InsertCodeToErrorMessage) {
		super(Message, Code, InsertCodeToErrorMessage);
	}

	/**
	 * The parameters arrive as a ready-built Object array.
	 */
	public EElSSLCmdClientError(String Message, Object[] Params) {
		super(Message, Params);
	}

	/**
	 * Leaves message and codes to whatever the superclass no-argument constructor sets.
	 */
	public EElSSLCmdClientError() {
	}

	/**
	 * Wraps a causing Throwable together with a message.
	 */
	public EElSSLCmdClientError(String para1, Throwable para2) {
		super(para1, para2);
	}

	public EElSSLCmdClientError(Throwable para1) {
		super(para1);
	}

	/**
	 * Empty body, so the static initializer's call does nothing.
	 */
	public static void fpc_init_typed_consts_helper()
	{
	}
}
