package ObnoRix.XMLSecurity;

import org.freepascal.rtl.TObject;

/** Decrypts XML-Enc data (used here only as a type). */
public class TElXMLDecryptor extends TObject
{
}
