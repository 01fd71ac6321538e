package ObnoRix.XMLSecurity;

import org.freepascal.rtl.TObject;

/** Parameters of the format-element event (used here only as a type). */
public class TElXMLFormatElementParams extends TObject
{
}
