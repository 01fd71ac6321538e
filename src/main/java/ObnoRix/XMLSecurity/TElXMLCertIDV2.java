package ObnoRix.XMLSecurity;

import org.freepascal.rtl.TObject;

/** XAdES CertIDV2 (used here only as a type). */
public class TElXMLCertIDV2 extends TObject
{
}
