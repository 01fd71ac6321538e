package ObnoRix.Base;

import org.freepascal.rtl.TObject;

/** Base of the CRL retrievers: fetches a CRL from a location (a URI, a directory name, ...). */
public abstract class TElCustomCRLRetriever extends TObject
{
	public abstract boolean supports(TSBGeneralName NameType, String Location);

	public abstract TElCertificateRevocationList getCRL(TElX509Certificate Certificate, TElX509Certificate CACertificate,
		TSBGeneralName NameType, String Location);

	static
	{
		fpc_init_typed_consts_helper();
	}

	public static void fpc_init_typed_consts_helper()
	{
	}
}
