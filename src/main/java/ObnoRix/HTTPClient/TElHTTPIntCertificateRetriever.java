/*
 * Certificate retriever that creates and owns its HTTPS client instead of taking one from the
 * caller. It is built by TElHTTPCertificateRetrieverFactory. The no-argument constructor sets a
 * socket timeout of 5000 on the client and binds its validation event by name to
 * httpClientCertificateValidate, which checks server certificates with FValidator. Fetching and
 * parsing come unchanged from the base retrieveCertificate. Destroy frees the owned client and
 * clears the validator reference.
 */
package ObnoRix.HTTPClient;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TElX509CertificateValidator;
import ObnoRix.Base.TElX509CertificateValidatorResult;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBCertificateValidity;
import ObnoRix.Base.TSBHostRole;
import ObnoRix.SSLClient.TElCustomSimpleSSLClient;
import ObnoRix.SSLCommon.TSBCertificateValidateEvent;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

class TElHTTPIntCertificateRetriever extends TElHTTPCertificateRetriever {
    /**
     * Set by the factory. Destroy clears this reference but does not free the validator.
     */
    protected TElX509CertificateValidator FValidator;

    static {
        fpc_init_typed_consts_helper();
    }

    /**
     * Unlike the no-argument constructor, this one creates no client, so FHTTPClient stays null
     * and retrieveCertificate returns null until setHTTPClient is called.
     */
    public TElHTTPIntCertificateRetriever(TSBBaseObject Owner) {
        super(Owner);
    }

    public static TElHTTPIntCertificateRetriever create(Class<? extends TElHTTPCertificateRetriever> c) {
        CreateProcVar result = new CreateProcVar();
        new CreateProcVar(c, "create__fpcvirtualclassmethod__", new Class[] {Class.class}).fpcDeepCopy(result);
        return result.invoke();
    }

    /**
     * Entry 0 of the chain, or a certificate with no chain, goes to the validator with the
     * client's remote host and IP in the server role at the current time. Later chain entries are
     * accepted unchecked. The verdict is written into Validate by deep copy.
     */
    protected final void httpClientCertificateValidate(TObject Sender, TElX509Certificate Certificate,
            TSBBoolean Validate) {
        TSBCertificateValidity Validity = TSBCertificateValidity.cvOk;
        int Reason = 0;

        TElX509CertificateValidatorResult Res = new TElX509CertificateValidatorResult();
        if (FValidator != null) {
            // only the first certificate of the chain is validated, the others are accepted
            if ((Certificate.getChain() != null) && (!Certificate.getChain().getCertificate(0).equals(Certificate))) {
                TSBBoolean.assign(true).fpcDeepCopy(Validate);
            } else {
                FValidator.validateForSSL(Certificate, ((TElCustomSimpleSSLClient) (FHTTPClient)).getRemoteHost(),
                        ((TElCustomSimpleSSLClient) (FHTTPClient)).getRemoteIP(), TSBHostRole.hrServer, null, true, SBUtils.now(), true,
                        Res);
                // Only a validity ordinal of zero accepts the certificate.
                TSBBoolean.assign(Res.Validity.fpcOrdinal() == 0).fpcDeepCopy(Validate);
            }
        } else {
            // With no validator set, every server certificate is rejected.
            TSBBoolean.assign(false).fpcDeepCopy(Validate);
        }
    }

    public TElHTTPIntCertificateRetriever() {
        super();
        FHTTPClient = new TElHTTPSClient();
        ((TElCustomSimpleSSLClient) (FHTTPClient)).setSocketTimeout(5000);
        // Binding by name and parameter types means a renamed or re-typed handler fails only at
        // run time.
        FHTTPClient.setOnCertificateValidate(new TSBCertificateValidateEvent(this, "httpClientCertificateValidate",
                new Class[] {TObject.class, TElX509Certificate.class, TSBBoolean.class}));
    }

    @Override
    public void Destroy() {
        // The client was created in the constructor, so it is freed here, unlike in the base
        // class, which only drops its reference.
        Object[] os = new Object[] {FHTTPClient};
        SBUtils.freeAndNil(os);
        FHTTPClient = (TElHTTPSClient) os[0];
        FValidator = null;
        super.Destroy();
    }

    /**
     * Builds a retriever through the no-argument constructor, so the result already owns a
     * configured HTTPS client.
     */
    public static TElHTTPIntCertificateRetriever create__fpcvirtualclassmethod__(Class<? extends TElHTTPCertificateRetriever> c) {
        TElHTTPIntCertificateRetriever result = null;
        TElHTTPIntCertificateRetriever create__fpcvirtualclassmethod__result = null;

        create__fpcvirtualclassmethod__result = new TElHTTPIntCertificateRetriever();

        result = create__fpcvirtualclassmethod__result;
        return result;
    }

    public static void fpc_init_typed_consts_helper() {}

    private static final class CreateProcVar extends FpcBaseProcVarType {
        public CreateProcVar(Object inst, String methodName, Class[] argTypes) {
            super(inst, methodName, argTypes);
        }

        public CreateProcVar(TMethod meth) {
            super(meth);
        }

        public CreateProcVar() {
            super();
        }

        public final TElHTTPIntCertificateRetriever invoke() {
            TElHTTPIntCertificateRetriever result;
            result = (TElHTTPIntCertificateRetriever) invokeObjectFunc(new Object[0]);
            return result;
        }
    }
}
