package ObnoRix.SSLClient;

/** Certificate type the server asks the client for (TLS codes 1, 2, 3, 4, 64, 65, 66). */
public enum TClientCertificateType
{
	ccRSA, ccDSS, ccRSADH, ccDSSDH, ccECDSA, ccRSA_ECDH, ccECDSA_ECDH;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
