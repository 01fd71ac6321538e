/*
 * Fetches one certificate from an HTTP or HTTPS URL through a client the caller supplies with
 * setHTTPClient. The retriever does not own that client: Destroy only drops the reference.
 * retrieveCertificate writes the reply body into a memory stream and loads a certificate from it
 * only after a 200 reply. create looks up create__fpcvirtualclassmethod__ by name on the given
 * class and returns what that call produces.
 */
package ObnoRix.HTTPClient;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomCertificateRetriever;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBGeneralName;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;

public class TElHTTPCertificateRetriever extends TElCustomCertificateRetriever {
    public static TElHTTPCertificateRetriever create(Class<? extends TElHTTPCertificateRetriever> c) {
        CreateProcVar result = new CreateProcVar();
        new CreateProcVar(c, "create__fpcvirtualclassmethod__", new Class[] {Class.class}).fpcDeepCopy(result);
        return result.invoke();
    }

    /**
     * Not owned here. It must be set before retrieveCertificate, which otherwise returns null
     * without any request.
     */
    protected TElHTTPSClient FHTTPClient;

    static {
        fpc_init_typed_consts_helper();
    }

    public final void setHTTPClient(final TElHTTPSClient Value) {
        // Only the reference is replaced; the previous client is neither freed nor detached from
        // any stream.
        if (FHTTPClient != Value) {
            FHTTPClient = Value;
        }
    }

    @Override
    public void Destroy() {
        FHTTPClient = null;
        super.Destroy();
    }

    public boolean supportsLocation(TSBGeneralName NameType, String URI) {
        boolean result = false;
        result = SBStrUtils.stringStartsWith(URI, "http://", true) || SBStrUtils.stringStartsWith(URI, "https://", true);
        return result;
    }

    /**
     * Returns null for a null or empty URL, a missing client, a connection-shutdown error during
     * the GET, any reply other than exactly 200, or a body that fails to load when the handler
     * swallows the error. The caller owns a non-null result.
     */
    public TElX509Certificate retrieveCertificate(TElX509Certificate Certificate, TSBGeneralName NameType, String URL) {
        TElX509Certificate result = null;
        int ReplyCode = 0;
        TElMemoryStream ReplyStream;

        if (URL == null) {
            result = null;
            return result;
        }

        if ((URL.length() == 0) || (FHTTPClient == null)) {
            result = null;
            return result;
        }

        ReplyStream = new TElMemoryStream();
        try {
            FHTTPClient.setOutputStream(ReplyStream);
            try {
                ReplyCode = FHTTPClient.get(URL);
            } catch (EElHTTPSConnectionShutdownError e) {
                result = null;
                return result;
            }

            if (ReplyCode == 200) {
                result = new TElX509Certificate(null);
                try {
                    // The client has just written into the stream, so it is rewound first so the
                    // loader reads the body from its start.
                    ReplyStream.setPosition(0);
                    result.loadFromStreamAuto(ReplyStream, "", 0);
                } catch (Exception e) {
                    // When the handler returns false, the partly loaded certificate is freed and
                    // null is returned instead of an exception.
                    if (SBUtils.defaultExceptionHandler(e)) {
                        throw e;
                    } else {
                        Object[] os = new Object[] {result};
                        SBUtils.freeAndNil(os);
                        result = (TElX509Certificate) os[0];
                    }
                }
            } else {
                result = null;
            }
        } finally {
            // The stream is freed on every exit, including the early return after a shutdown
            // error.
            Object[] os = new Object[] {ReplyStream};
            SBUtils.freeAndNil(os);
            ReplyStream = (TElMemoryStream) os[0];
        }

        return result;
    }

    public TElHTTPSClient getHTTPClient() {
        TElHTTPSClient result = null;
        result = FHTTPClient;
        return result;
    }

    public TElHTTPCertificateRetriever(TSBBaseObject Owner) {
        super(Owner);
    }

    public TElHTTPCertificateRetriever() {}

    /**
     * Builds a plain retriever with no client attached.
     */
    public static TElHTTPCertificateRetriever create__fpcvirtualclassmethod__(Class<? extends TElHTTPCertificateRetriever> c) {
        TElHTTPCertificateRetriever result = null;
        TElHTTPCertificateRetriever create__fpcvirtualclassmethod__result = null;

        create__fpcvirtualclassmethod__result = new TElHTTPCertificateRetriever();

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

        /**
         * Calls the bound function with no arguments and casts its result to the retriever type.
         */
        public final TElHTTPCertificateRetriever invoke() {
            TElHTTPCertificateRetriever result;
            result = (TElHTTPCertificateRetriever) invokeObjectFunc(new Object[0]);
            return result;
        }
    }
}
