package ObnoRix.Base;

import org.freepascal.rtl.TObject;

/** Set of DNS resource records; only a type handed to the DNS resolve event (resolution goes through InetAddress, so none is filled). */
public class TElDNSResourceRecordSet extends TObject
{
	static
	{
		fpc_init_typed_consts_helper();
	}

	public static void fpc_init_typed_consts_helper()
	{
	}
}
