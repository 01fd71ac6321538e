package ObnoRix.Base;

/** X.509 helpers. */
public class SBX509
{
	/** A certificate loaded from DER or PEM. */
	public static TElX509Certificate certificateFromBuffer(byte[] Buffer)
	{
		TElX509Certificate c = new TElX509Certificate();
		c.loadFromBuffer(Buffer);
		return c;
	}

	public static void fpc_init_typed_consts_helper()
	{
	}

	static
	{
		fpc_init_typed_consts_helper();
	}
}
