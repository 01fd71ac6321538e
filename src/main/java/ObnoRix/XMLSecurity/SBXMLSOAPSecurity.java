package ObnoRix.XMLSecurity;

public final class SBXMLSOAPSecurity
{
	static final String SSOAPFailedToModifySignatureElement = "Failed to modify signature element";
	static final String SSOAPInvalidParametersCombination = "This combination of parameters could not be used for this signature handler";
	static final String SSOAPFailedToChangeSecurityHeaderBlock = "Failed to change security header block for calculated signature";
	public static final void initialize()
	{
		if (!Initialized)
		{
			Initialized = true;
			
			SBXMLSOAP.registerSecurityHandler(TElXMLSOAPSignatureHandler.class);
			SBXMLSOAP.registerSecurityHandler(TElXMLWSSSignatureHandler.class);
		}
	}
	
	static boolean Initialized = false;
	static
	{
		initialize();
	}
	
	private static final void SBXMLSOAPSECURITY_$$_finalize()
	{
		SBXMLSOAP.unregisterSecurityHandler(TElXMLSOAPSignatureHandler.class);
		SBXMLSOAP.unregisterSecurityHandler(TElXMLWSSSignatureHandler.class);
		
	}
}
