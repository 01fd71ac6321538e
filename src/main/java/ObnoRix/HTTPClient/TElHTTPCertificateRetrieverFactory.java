package ObnoRix.HTTPClient;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.TElCustomCertificateRetriever;
import ObnoRix.Base.TElCustomCertificateRetrieverFactory;
import ObnoRix.Base.TElX509CertificateValidator;
import ObnoRix.Base.TSBGeneralName;

import org.freepascal.rtl.TObject;

public class TElHTTPCertificateRetrieverFactory extends TElCustomCertificateRetrieverFactory {
    static {
        fpc_init_typed_consts_helper();
    }

    /**
     * NameType is not checked; only the location prefix decides support.
     */
    public boolean supportsLocation(TSBGeneralName NameType, String URI) {
        boolean result = false;
        result = SBStrUtils.stringStartsWith(URI, "http://", true) || SBStrUtils.stringStartsWith(URI, "https://", true);
        return result;
    }

    /**
     * Each call returns a new TElHTTPIntCertificateRetriever that the caller must destroy.
     * Validator is cast as in the CRL factory, so a null leaves the retriever rejecting every
     * HTTPS server certificate.
     */
    public TElCustomCertificateRetriever getClientInstance(TObject Validator) {
        TElCustomCertificateRetriever result = null;

        result = new TElHTTPIntCertificateRetriever();
        ((TElHTTPIntCertificateRetriever) result).FValidator = (TElX509CertificateValidator) (Object) Validator;
        return result;
    }

    public static void fpc_init_typed_consts_helper() {}
}
