/*
 * Wraps a handler that receives a sender, a URI, a V2 certificate identifier and an event
 * parameters object, and returns nothing. The handler is bound by target object, method name and
 * parameter types, by a TMethod, or through the Callback interface. invoke packs its four
 * arguments into an array and hands it to invokeObjectFunc, which makes the call; any value that
 * comes back is ignored.
 */
package ObnoRix.XMLSecurity;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/**
 *
 * <p>Procedural type for handlers that retrieve a certificate referenced by a URI
 * and a V2 certificate identifier.</p>
 */
public final class TSBXAdESRetrieveCertificateV2Event extends FpcBaseProcVarType {
    public TSBXAdESRetrieveCertificateV2Event(Object inst, String methodName, Class[] argTypes) {
        super(inst, methodName, argTypes);
    }

    public TSBXAdESRetrieveCertificateV2Event(TMethod meth) {
        super(meth);
    }

    public TSBXAdESRetrieveCertificateV2Event() {
    }


    public final void invoke(TObject Sender, String URI, TElXMLCertIDV2 CertID,
                             TElXAdESRetrieveCertificateEventParams Params) {
        // Slot order must match the parameter types given at binding: Sender, URI, CertID, Params.
        Object[] centinel = new Object[4];
        centinel[0] = Sender;
        centinel[1] = URI;
        centinel[2] = CertID;
        centinel[3] = Params;
        invokeObjectFunc(centinel);
    }

    public interface Callback {
        public void tsbxAdESRetrieveCertificateV2EventCallback(TObject Sender, String URI, TElXMLCertIDV2 CertID,
                                                               TElXAdESRetrieveCertificateEventParams Params);
    }

    public TSBXAdESRetrieveCertificateV2Event(Callback callback) {
        // The name string and the four Class entries must stay in step with the Callback method's
        // name and parameter list.
        super(callback, "tsbxAdESRetrieveCertificateV2EventCallback", new Class[]
                {TObject.class, String.class, TElXMLCertIDV2.class, TElXAdESRetrieveCertificateEventParams.class});
    }
}
