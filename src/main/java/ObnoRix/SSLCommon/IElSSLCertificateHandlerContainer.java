package ObnoRix.SSLCommon;

/** Holder of handlers for certificate types other than X.509 (OpenPGP, raw keys). */
public interface IElSSLCertificateHandlerContainer
{
	void addCertTypeHandler(TElSSLCertificateTypeHandler Handler);

	void removeCertTypeHandler(TElSSLCertificateTypeHandler Handler);

	TElSSLCertificateTypeHandler getCertTypeHandler(TElSSLCertificateType CertType);
}
