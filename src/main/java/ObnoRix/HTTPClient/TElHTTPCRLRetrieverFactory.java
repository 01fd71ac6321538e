package ObnoRix.HTTPClient;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.TElCustomCRLRetriever;
import ObnoRix.Base.TElCustomCRLRetrieverFactory;
import ObnoRix.Base.TElX509CertificateValidator;
import ObnoRix.Base.TSBGeneralName;

import org.freepascal.rtl.TObject;

public class TElHTTPCRLRetrieverFactory extends TElCustomCRLRetrieverFactory {
    static {
        fpc_init_typed_consts_helper();
    }

    public boolean supports(TSBGeneralName NameType, String Location) {
        boolean result = false;
        // ordinal 4 is the URI name type
        result = (NameType.fpcOrdinal() == 4) && (SBStrUtils.stringStartsWith(Location, "http://", true) || SBStrUtils.stringStartsWith(Location, "https://", true));
        return result;
    }

    /**
     * Each call returns a new retriever that the caller must destroy. Validator is cast to
     * TElX509CertificateValidator, so any other object type fails with ClassCastException. A null
     * passes the cast and leaves the retriever rejecting all HTTPS server certificates.
     */
    public TElCustomCRLRetriever getRetrieverInstance(TObject Validator) {
        TElCustomCRLRetriever result = null;

        result = new TElHTTPCRLRetriever();
        ((TElHTTPCRLRetriever) result).FValidator = (TElX509CertificateValidator) (Object) Validator;
        return result;
    }

    public static void fpc_init_typed_consts_helper() {}
}
