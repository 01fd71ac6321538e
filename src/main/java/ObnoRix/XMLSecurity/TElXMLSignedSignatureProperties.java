package ObnoRix.XMLSecurity;

/** XAdES SignedSignatureProperties; its content is kept as loaded. */
public class TElXMLSignedSignatureProperties extends TElXMLAnyType
{
	public TElXMLSignedSignatureProperties(short AVersion)
	{
		super(AVersion, "SignedSignatureProperties", false);
	}
}
