package ObnoRix.XMLSecurity;

import org.freepascal.rtl.TObject;

/** Parameters of the decrypt-key-data event (used here only as a type). */
public class TELXMLDecryptKeyDataEventParams extends TObject
{
}
