package ObnoRix.XML;

/** Constants of the XML units. */
public final class SBXMLDefs
{
	public static final String EmptyXMLString = "";

	/** A namespace known under its default version URI. */
	public static final class TNamespaceVersions
	{
		private final String FDefault;

		TNamespaceVersions(String ADefault)
		{
			FDefault = ADefault;
		}

		public String getDefaultVersion()
		{
			return FDefault;
		}
	}

	public static final TNamespaceVersions xmlSOAPEnvelopeNamespace_v1_2 = new TNamespaceVersions("http://www.w3.org/2003/05/soap-envelope");

	static
	{
		fpc_init_typed_consts_helper();
	}

	public static void fpc_init_typed_consts_helper()
	{
	}
}
