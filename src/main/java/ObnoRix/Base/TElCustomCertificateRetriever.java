package ObnoRix.Base;

/** Base of the certificate retrievers: fetches a certificate (an issuer, ...) from a location. */
public abstract class TElCustomCertificateRetriever extends TSBBaseObject
{
	public TElCustomCertificateRetriever()
	{
	}

	public TElCustomCertificateRetriever(TSBBaseObject Owner)
	{
	}

	public abstract boolean supportsLocation(TSBGeneralName NameType, String URI);

	public abstract TElX509Certificate retrieveCertificate(TElX509Certificate Certificate, TSBGeneralName NameType, String URL);

	static
	{
		fpc_init_typed_consts_helper();
	}

	public static void fpc_init_typed_consts_helper()
	{
	}
}
