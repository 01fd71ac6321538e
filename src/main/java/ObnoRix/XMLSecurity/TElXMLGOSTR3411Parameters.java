package ObnoRix.XMLSecurity;

/** GOST R 34.11 hash parameters (cpxmlsec ParametersR3411). */
public class TElXMLGOSTR3411Parameters extends TElXMLAlgorithmParameters
{
	public TElXMLGOSTR3411Parameters()
	{
		super("ParametersR3411", "urn:ietf:params:xml:ns:cpxmlsec", "cpxmlsec");
	}
}
