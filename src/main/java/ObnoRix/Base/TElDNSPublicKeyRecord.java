package ObnoRix.Base;

import org.freepascal.rtl.TObject;

/** DNSSEC public key (DNSKEY) record; only a type handed to the DNS key events. */
public class TElDNSPublicKeyRecord extends TObject
{
	static
	{
		fpc_init_typed_consts_helper();
	}

	public static void fpc_init_typed_consts_helper()
	{
	}
}
