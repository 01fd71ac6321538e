/*
 * Base state for XML processors: a key name, key data and a crypto provider manager. Only the
 * provider manager has public accessors here. The other two fields are left to subclasses.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomCryptoProviderManager;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.XML.SBXMLDefs;

import org.freepascal.rtl.TObject;

public class TElXMLProcessor extends TSBBaseObject
{

    protected String  FKeyName;
    protected TElXMLKeyInfoData FKeyData;
    protected TElCustomCryptoProviderManager FCryptoProviderManager;

    /**
     * Stores the reference as given, and null is accepted.
     */
    public final void setCryptoProviderManager(TElCustomCryptoProviderManager Value)
    {
        FCryptoProviderManager = Value;
    }

    /**
     * AOwner is not stored. All three fields start empty or null.
     */
    public TElXMLProcessor(TObject AOwner) {
        FKeyName = SBXMLDefs.EmptyXMLString;
        FKeyData = null;
        FCryptoProviderManager = null;
    }

    public TElXMLProcessor() {
        this(null);
    }

    public void Destroy()
    {
        String[] temp = {""};
        temp[0] = FKeyName;
        SBUtils.releaseString(temp);
        FKeyName = temp[0];
        // Only drops the reference. FKeyData is not freed here.
        FKeyData = null;
        super.Destroy();
    }

    public TElCustomCryptoProviderManager getCryptoProviderManager()
    {
        TElCustomCryptoProviderManager result = null;
        result = FCryptoProviderManager;
        return result;
    }

    static public void fpc_init_typed_consts_helper()
    {
    }

    static
    {
        // The class initializer calls the empty typed-constant helper.
        fpc_init_typed_consts_helper();
    }

}
