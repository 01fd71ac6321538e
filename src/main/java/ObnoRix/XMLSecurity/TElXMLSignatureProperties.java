/*
 * Sets up a signature properties container with name prefix "Signature" and the XML-DSig
 * namespace, using the prefix "ds".
 */
package ObnoRix.XMLSecurity;

public class TElXMLSignatureProperties extends TElXMLProperties
{
    static { fpc_init_typed_consts_helper(); }
  public TElXMLSignatureProperties()
  {
    super.FNamePrefix = "Signature";
    super.FNamespaceURI = "http://www.w3.org/2000/09/xmldsig#";
    super.FPrefix = "ds";
  }

  public static void fpc_init_typed_consts_helper() {
  }
}
