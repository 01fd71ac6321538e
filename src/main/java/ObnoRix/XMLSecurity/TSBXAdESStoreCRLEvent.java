/*
 * Wraps a handler that receives a sender and a CRL and returns a string. The handler can be bound
 * by object, method name and argument types, by a TMethod, or through the Callback interface.
 * invoke passes both arguments in one array to invokeObjectFunc and casts what comes back to
 * String.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.TElCertificateRevocationList;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/**
 *
 * <p>Procedural type for handlers that store a CRL and return a URI for it.</p>
 */
public final class TSBXAdESStoreCRLEvent extends FpcBaseProcVarType {
    public TSBXAdESStoreCRLEvent(Object inst, String methodName, Class[] argTypes) {
        super(inst, methodName, argTypes);
    }

    public TSBXAdESStoreCRLEvent(TMethod meth) {
        super(meth);
    }

    public TSBXAdESStoreCRLEvent() {
    }


    public final String invoke(TObject Sender, TElCertificateRevocationList CRL) {
        String result = "";
        
        Object[] centinel = new Object[2];
        centinel[0] = Sender;
        centinel[1] = CRL;
        // The cast replaces the initial empty string, so a null from the handler is returned as
        // null, and a non-String value raises ClassCastException.
        result = (String)invokeObjectFunc(centinel);
        
        return result;
    }

    public interface Callback {
        public String tsbxAdESStoreCRLEventCallback(TObject Sender, TElCertificateRevocationList CRL);
    }

    public TSBXAdESStoreCRLEvent(Callback callback) {
        // Name and parameter types must match the Callback method.
        super(callback, "tsbxAdESStoreCRLEventCallback", new Class[]
                {TObject.class, TElCertificateRevocationList.class});
    }
}
