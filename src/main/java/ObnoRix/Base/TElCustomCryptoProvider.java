package ObnoRix.Base;

import org.freepascal.rtl.TObject;

/** A source of cryptographic services; the work is done by the JDK and BouncyCastle. */
public class TElCustomCryptoProvider extends TObject
{
}
