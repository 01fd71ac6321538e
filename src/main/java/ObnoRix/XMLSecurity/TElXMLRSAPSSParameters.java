/*
 * Binds the base parameter class to the RSAPSSParams element of the RFC 6931 namespace, with "pss"
 * as the third argument.
 */
package ObnoRix.XMLSecurity;

/** RSA-PSS parameters (RFC 6931 RSAPSSParams). */
public class TElXMLRSAPSSParameters extends TElXMLAlgorithmParameters
{
	public TElXMLRSAPSSParameters()
	{
		super("RSAPSSParams", "http://www.w3.org/2007/05/xmldsig-more#", "pss");
	}
}
