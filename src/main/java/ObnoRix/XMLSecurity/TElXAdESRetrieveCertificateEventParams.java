package ObnoRix.XMLSecurity;

import org.freepascal.rtl.TObject;

/** Parameters of the XAdES retrieve-certificate event (used here only as a type). */
public class TElXAdESRetrieveCertificateEventParams extends TObject
{
}
