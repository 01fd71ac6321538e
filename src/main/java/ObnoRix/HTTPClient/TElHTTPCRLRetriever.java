/*
 * Downloads a certificate revocation list from an HTTP or HTTPS location and parses it, trying one
 * buffer loader and then a PEM loader. The constructor creates an owned HTTPS client with a socket
 * timeout of 5000 and binds its certificate-validation event to httpClientCertificateValidate.
 * That handler checks the server certificate with the validator the factory stores in FValidator.
 * getCRL writes the response body into a memory stream, copies it into a buffer and hands it to
 * the list's loaders. Destroy frees the owned client.
 */
package ObnoRix.HTTPClient;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCertificateRevocationList;
import ObnoRix.Base.TElCustomCRLRetriever;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TElX509CertificateValidator;
import ObnoRix.Base.TElX509CertificateValidatorResult;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBCertificateValidity;
import ObnoRix.Base.TSBGeneralName;
import ObnoRix.Base.TSBHostRole;
import ObnoRix.SSLClient.TElCustomSimpleSSLClient;
import ObnoRix.SSLCommon.TSBCertificateValidateEvent;

import org.freepascal.rtl.TObject;

public class TElHTTPCRLRetriever extends TElCustomCRLRetriever {
    /**
     * Created by the constructor and owned by this retriever: Destroy frees it, so a reference
     * taken from getHTTPClient is no longer usable once the retriever is destroyed.
     */
    protected TElHTTPSClient FHTTPClient;
    /**
     * Set only by TElHTTPCRLRetrieverFactory; while it stays null the validation handler rejects
     * every server certificate the HTTPS client asks about.
     */
    protected TElX509CertificateValidator FValidator;

    static {
        fpc_init_typed_consts_helper();
    }

    /**
     * The answer goes into Validate by deep copy rather than by reassigning the parameter, which
     * is how the client sees it. A certificate that is not entry 0 of its chain is accepted
     * unchecked. Entry 0, or a certificate with no chain, is checked against the client's remote
     * host and IP in the server role at the current time.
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
                FValidator.validateForSSL(Certificate, ((TElCustomSimpleSSLClient) FHTTPClient).getRemoteHost(),
                        ((TElCustomSimpleSSLClient) FHTTPClient).getRemoteIP(), TSBHostRole.hrServer, null, true, SBUtils.now(), true,
                        Res);
                // Only a validity ordinal of zero accepts the certificate; any other validity from
                // the validator rejects it.
                TSBBoolean.assign(Res.Validity.fpcOrdinal() == 0).fpcDeepCopy(Validate);
            }
        } else {
            TSBBoolean.assign(false).fpcDeepCopy(Validate);
        }
    }

    public TElHTTPCRLRetriever() {
        super();
        FHTTPClient = new TElHTTPSClient();
        ((TElCustomSimpleSSLClient) (FHTTPClient)).setSocketTimeout(5000);
        // The handler is bound by method name and parameter types, so renaming
        // httpClientCertificateValidate or changing its signature breaks the binding only at run
        // time.
        FHTTPClient.setOnCertificateValidate(new TSBCertificateValidateEvent(this, "httpClientCertificateValidate",
                new Class[] {TObject.class, TElX509Certificate.class, TSBBoolean.class}));
    }

    @Override
    public void Destroy() {
        // freeAndNil works on an array slot so it can free the object and clear the slot; copying
        // os[0] back leaves the field null after the free.
        Object[] os = new Object[] {FHTTPClient};
        SBUtils.freeAndNil(os);
        FHTTPClient = (TElHTTPSClient) os[0];
        super.Destroy();
    }

    public boolean supports(TSBGeneralName NameType, String Location) {
        boolean result = false;
        // ordinal 4 is the URI name type
        result = (NameType.fpcOrdinal() == 4) && (SBStrUtils.stringStartsWith(Location, "http://", true) || SBStrUtils.stringStartsWith(Location, "https://", true));
        return result;
    }

    /**
     * Returns null when the name is not a URI, the location is empty, no client exists, the reply
     * code is 400 or above, or neither loader accepts the body. The caller owns a non-null result.
     */
    public TElCertificateRevocationList getCRL(TElX509Certificate Certificate, TElX509Certificate CACertificate, TSBGeneralName NameType, String Location) {
        TElCertificateRevocationList result = null;
        byte[] Buf = new byte[0];
        TElMemoryStream ReplyStream = null;
        int ReplyCode = 0;
        int Res = 0;
        result = null;
        if ((NameType.fpcOrdinal() == 4) && !SBStrUtils.stringIsEmpty(Location) && FHTTPClient != null) {
            try {
                ReplyStream = new TElMemoryStream();
                try {
                    FHTTPClient.setOutputStream(ReplyStream);
                    ReplyCode = FHTTPClient.get(Location);
                    // Every code below 400 counts as success, so for example 200 or 304 leads to
                    // parsing the body, while 404 or 500 returns null without reading it.
                    if (ReplyCode < 400) {
                        // The client has just written the body into the stream, so the position is
                        // rewound before copying it out.
                        ReplyStream.setPosition(0);
                        result = new TElCertificateRevocationList();
                        try {
                            // The buffer is sized from the stream length, so an empty body gives a
                            // zero-length buffer that the loaders receive as is.
                            Buf = new byte[(int) ReplyStream.getLength()];
                            ReplyStream.read(Buf, 0, Buf.length);
                            Res = result.loadFromBuffer(Buf);
                            // A non-zero result from the first loader means the bytes were not
                            // accepted, so the PEM loader is tried with an empty second argument.
                            // If it also fails, the half-built list is freed and null is returned.
                            if (Res != 0) {
                                Res = result.loadFromBufferPEM(Buf, "");
                                if (Res != 0) {
                                    Object[] os = new Object[] {result};
                                    SBUtils.freeAndNil(os);
                                    result = (TElCertificateRevocationList) os[0];
                                }
                            }
                            byte[][] bs = new byte[][] {Buf};
                            SBUtils.releaseArray(bs);
                            Buf = bs[0];
                        } catch (Exception e) {
                            // The handler decides whether the exception propagates; when it
                            // returns false, the partly loaded list is freed and null is returned.
                            if (SBUtils.defaultExceptionHandler(e)) {
                                throw e;
                            } else {
                                Object[] os = new Object[] {result};
                                SBUtils.freeAndNil(os);
                                result = (TElCertificateRevocationList) os[0];
                            }
                        }
                    }
                } finally {
                    // Runs on every path out of the inner block, so the reply stream is freed even
                    // when get or a loader throws.
                    Object[] os = new Object[] {ReplyStream};
                    SBUtils.freeAndNil(os);
                    ReplyStream = (TElMemoryStream) os[0];
                }
            } catch (Exception e) {
                // Exceptions the handler does not rethrow are swallowed here; result then keeps
                // whatever value it held when the exception occurred.
                if (SBUtils.defaultExceptionHandler(e))
                    throw e;
            }
        }
        return result;
    }

    public TElHTTPSClient getHTTPClient() {
        TElHTTPSClient result = null;
        result = FHTTPClient;
        return result;
    }

    public static void fpc_init_typed_consts_helper() {}
}
