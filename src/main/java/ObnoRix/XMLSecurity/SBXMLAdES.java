package ObnoRix.XMLSecurity;

/** XAdES versions: 1 v1.1.1, 2 v1.2.2, 3 v1.3.2, 4 v1.4.1 (0 unknown). */
public final class SBXMLAdES
{
	static final String[] NAMESPACES = {"http://uri.etsi.org/01903/v1.1.1#", "http://uri.etsi.org/01903/v1.2.2#",
		"http://uri.etsi.org/01903/v1.3.2#", "http://uri.etsi.org/01903/v1.4.1#"};

	static
	{
		fpc_init_typed_consts_helper();
	}

	public static short getXAdESVersion(String NamespaceURI)
	{
		for (int i = 0; i < NAMESPACES.length; i++)
			if (NAMESPACES[i].equals(NamespaceURI))
				return (short)(i + 1);
		return 0;
	}

	/** The namespace of an element of the version; v1.4.1 keeps the v1.3.2 one for elements it did not add. */
	static String getXAdESNamespaceURI(short Version, boolean SupportedV141)
	{
		if (Version >= 4)
			return SupportedV141 ? NAMESPACES[3] : NAMESPACES[2];
		return NAMESPACES[Math.max(Version, 1) - 1];
	}

	/** The Type of the Reference to SignedProperties. */
	public static String getXAdESReferenceType(short Version)
	{
		return Version == 1 ? "http://uri.etsi.org/01903/v1.1.1#SignedProperties" : "http://uri.etsi.org/01903#SignedProperties";
	}

	public static void fpc_init_typed_consts_helper()
	{
	}
}
