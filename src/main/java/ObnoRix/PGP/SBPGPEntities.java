package ObnoRix.PGP;

/** Entity classes by OpenPGP packet tag. */
public class SBPGPEntities
{
	/** A new entity for the packet tag, or null for a tag no entity class handles. */
	public static TElPGPEntity createEntity(byte Tag)
	{
		switch (Tag & 0xff)
		{
			case 2:
				return new TElPGPSignature();
			case 11:
				return new TElPGPLiteral();
			default:
				return null;
		}
	}

	public static void fpc_init_typed_consts_helper()
	{
	}

	static
	{
		fpc_init_typed_consts_helper();
	}
}
