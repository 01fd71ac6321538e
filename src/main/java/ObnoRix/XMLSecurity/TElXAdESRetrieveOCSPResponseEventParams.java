package ObnoRix.XMLSecurity;

import org.freepascal.rtl.TObject;

/** Parameters of the XAdES retrieve-OCSP-response event (used here only as a type). */
public class TElXAdESRetrieveOCSPResponseEventParams extends TObject
{
}
