package ObnoRix.XMLSecurity;

import org.freepascal.rtl.TObject;

/** XAdES OCSPRef (used here only as a type). */
public class TElXMLOCSPRef extends TObject
{
}
