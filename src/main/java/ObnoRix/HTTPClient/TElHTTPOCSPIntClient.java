/*
 * Fetches OCSP data through an HTTPS client that it creates and owns, and decides whether that
 * client may trust the responder's certificate. The constructor registers
 * httpClientCertificateValidate as the client's certificate callback, which uses the validator set
 * by the factory. Destroy frees the client.
 */
package ObnoRix.HTTPClient;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TElX509CertificateValidator;
import ObnoRix.Base.TElX509CertificateValidatorResult;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBCertificateValidity;
import ObnoRix.Base.TSBHostRole;
import ObnoRix.SSLClient.TElCustomSimpleSSLClient;
import ObnoRix.SSLCommon.TSBCertificateValidateEvent;

import org.freepascal.rtl.TObject;

class TElHTTPOCSPIntClient extends TElHTTPOCSPClient {
	protected TElX509CertificateValidator FValidator;

	static {
		fpc_init_typed_consts_helper();
	}

	/**
	 * The callback is bound by name and parameter types in the constructor, so this signature must
	 * stay (TObject, TElX509Certificate, TSBBoolean). The verdict is copied into Validate: false
	 * when there is no validator, otherwise the result of SSL validation against the remote host
	 * and IP in the server role.
	 */
	protected final void httpClientCertificateValidate(TObject Sender,
			TElX509Certificate Certificate, TSBBoolean Validate) {
		TSBCertificateValidity Validity = TSBCertificateValidity.cvOk;
		int Reason = 0;
		TElX509CertificateValidatorResult Res = new TElX509CertificateValidatorResult();
		if (this.FValidator != null) {
			if (Certificate.getChain() != null) {

				// Only the first certificate of the chain is validated here
				if (!(Certificate.getChain().getCertificate(0)
						.equals(Certificate))) {
					// Certificates other than the chain's first are accepted unchecked.
					TSBBoolean.assign(true).fpcDeepCopy(Validate);
					return;
				}
			}

			this.FValidator.validateForSSL(Certificate,
					((TElCustomSimpleSSLClient) super.FHTTPClient)
							.getRemoteHost(),
					((TElCustomSimpleSSLClient) super.FHTTPClient)
							.getRemoteIP(),
					TSBHostRole.hrServer, null, true,
					SBUtils.now(), true, Res);

			// Only a validity whose ordinal is 0 counts as trusted.
			TSBBoolean.assign(Res.Validity.fpcOrdinal() == 0).fpcDeepCopy(Validate);
		} else {
			TSBBoolean.assign(false).fpcDeepCopy(Validate);
		}
	}

	public TElHTTPOCSPIntClient() {
		super.FHTTPClient = new TElHTTPSClient();

		((TElCustomSimpleSSLClient) super.FHTTPClient).setSocketTimeout(5000);
		super.FHTTPClient
				.setOnCertificateValidate(new TSBCertificateValidateEvent(
						(TObject) this, "httpClientCertificateValidate",
						(Class<?>[]) new Class[] { TObject.class,
								TElX509Certificate.class, TSBBoolean.class }));
	}

	@Override
	public void Destroy() {
		// freeAndNil works on a one-element holder, and reading slot 0 back stores what it left
		// there in the field before the parent's Destroy runs.
		Object[] clientRef = new Object[] { super.FHTTPClient };
		SBUtils.freeAndNil(clientRef);
		super.FHTTPClient = (TElHTTPSClient) clientRef[0];
		super.Destroy();
	}

	public static void fpc_init_typed_consts_helper() {
	}
}
