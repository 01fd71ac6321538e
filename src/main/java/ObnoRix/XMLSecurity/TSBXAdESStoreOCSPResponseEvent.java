/*
 * Wraps a handler that receives a sender and an OCSP response and returns a string. The handler is
 * bound by object, method name and argument types, by a TMethod, or through the Callback
 * interface. invoke puts both arguments in an array, calls invokeObjectFunc and casts the returned
 * object to String.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.TElOCSPResponse;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/**
 *
 * <p>Procedural type for handlers that store an OCSP response and return a URI for it.</p>
 */
public final class TSBXAdESStoreOCSPResponseEvent extends FpcBaseProcVarType {
    public TSBXAdESStoreOCSPResponseEvent(Object inst, String methodName, Class[] argTypes) {
        super(inst, methodName, argTypes);
    }

    public TSBXAdESStoreOCSPResponseEvent(TMethod meth) {
        super(meth);
    }

    public TSBXAdESStoreOCSPResponseEvent() {
    }


    public final String invoke(TObject Sender, TElOCSPResponse OCSPResponse) {
        String result = "";
        
        Object[] centinel = new Object[2];
        centinel[0] = Sender;
        centinel[1] = OCSPResponse;
        // The cast overwrites the initial empty string, so a handler returning null yields null,
        // and a non-String return raises ClassCastException.
        result = (String)invokeObjectFunc(centinel);
        
        return result;
    }

    public interface Callback {
        public String tsbxAdESStoreOCSPResponseEventCallback(TObject Sender, TElOCSPResponse OCSPResponse);
    }

    public TSBXAdESStoreOCSPResponseEvent(Callback callback) {
        // Name and parameter types must match the Callback method.
        super(callback, "tsbxAdESStoreOCSPResponseEventCallback", new Class[]
                {TObject.class, TElOCSPResponse.class});
    }
}
