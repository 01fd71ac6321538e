package ObnoRix.XMLSecurity;

import org.freepascal.rtl.TObject;

/** Signs XML documents (used here only as a type). */
public class TElXMLSigner extends TObject
{
}
