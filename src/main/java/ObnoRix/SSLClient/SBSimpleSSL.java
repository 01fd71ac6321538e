/*
 * Holds a validation-handler message constant and a helper that always throws a lost-connection
 * error.
 */
package ObnoRix.SSLClient;

public final class SBSimpleSSL
{
	static final String SUnassignedValidationHandler = "Certificate validation handler is not assigned. Please handle the OnCertificateValidate event and implement proper certificate validation code there.";

	/**
	 * Never returns normally. A nonzero ResultCode is kept as the error code, while zero is
	 * replaced by 10058, so the thrown error never carries code 0.
	 */
	static final void reportConnectionLoss(int ResultCode)
	{
		if (ResultCode != 0)
			throw new EElSSLClientConnectionLostError("Connection lost", ResultCode);
		else
			throw new EElSSLClientConnectionLostError("Connection lost", 10058);
	}
}
