/*
 * Wraps a handler that receives a sender and an X.509 certificate and returns a string. The
 * handler can be bound by object, method name and argument types, by a TMethod, or by a Callback
 * implementation. invoke passes both arguments in one array to invokeObjectFunc and casts the
 * result to String.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.TElX509Certificate;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/**
 *
 * <p>Procedural type for handlers that store a certificate and return a URI for it.</p>
 */
public final class TSBXAdESStoreCertificateEvent extends FpcBaseProcVarType {
    public TSBXAdESStoreCertificateEvent(Object inst, String methodName, Class[] argTypes) {
        super(inst, methodName, argTypes);
    }

    public TSBXAdESStoreCertificateEvent(TMethod meth) {
        super(meth);
    }

    public TSBXAdESStoreCertificateEvent() {
    }


    public final String invoke(TObject Sender, TElX509Certificate Cert) {
        String result = "";
        
        Object[] centinel = new Object[2];
        centinel[0] = Sender;
        centinel[1] = Cert;
        // The cast replaces the initial empty string. A null from the handler comes back as null,
        // and a non-String result throws ClassCastException.
        result = (String)invokeObjectFunc(centinel);
        
        return result;
    }

    public interface Callback {
        public String tsbxAdESStoreCertificateEventCallback(TObject Sender, TElX509Certificate Cert);
    }

    public TSBXAdESStoreCertificateEvent(Callback callback) {
        // Name and Class list must match the Callback method.
        super(callback, "tsbxAdESStoreCertificateEventCallback", new Class[]
                {TObject.class, TElX509Certificate.class});
    }
}
