package ObnoRix.SSLCommon;

/** Handshake message types; SBSSLClient.SSL3HandshakeTypes holds the wire code of each ordinal. */
public enum TSSL3HandshakeType
{
	htHelloRequest, htClientHello, htServerHello, htCertificate, htServerKeyExchange, htCertificateRequest, htServerHelloDone, htCertificateVerify, htClientKeyExchange, htFinished, htCertificateURL, htCertificateStatus, htHelloVerifyRequest, htNewSessionTicket, htSupplementalData;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
