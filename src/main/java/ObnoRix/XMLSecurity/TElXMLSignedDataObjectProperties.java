package ObnoRix.XMLSecurity;

/** XAdES SignedDataObjectProperties; its content is kept as loaded. */
public class TElXMLSignedDataObjectProperties extends TElXMLAnyType
{
	public TElXMLSignedDataObjectProperties(short AVersion)
	{
		super(AVersion, "SignedDataObjectProperties", false);
	}
}
