package ObnoRix.Base;

import org.freepascal.rtl.TObject;

/**
 * DNS settings of a TElSocket. Names are resolved through InetAddress (the system resolver), so
 * there is nothing of its own to copy yet.
 */
public class TElDNSSettings extends TObject
{
	static
	{
		fpc_init_typed_consts_helper();
	}

	public void assign(TElDNSSettings Source)
	{
	}

	public static void fpc_init_typed_consts_helper()
	{
	}
}
