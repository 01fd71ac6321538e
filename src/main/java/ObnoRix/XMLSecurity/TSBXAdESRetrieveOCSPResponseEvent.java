/*
 * Wraps a handler that receives a sender, a URI, an OCSP reference and an event parameters object,
 * and returns nothing. The handler can be bound by object, method name and parameter types, by a
 * TMethod, or by a Callback implementation. invoke puts its four arguments into an array in
 * declared order and passes it to invokeObjectFunc, which makes the call; any return value is
 * dropped.
 */
package ObnoRix.XMLSecurity;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/**
 *
 * <p>Procedural type for handlers that retrieve an OCSP response referenced by a URI
 * and an OCSP reference.</p>
 */
public final class TSBXAdESRetrieveOCSPResponseEvent extends FpcBaseProcVarType {
    public TSBXAdESRetrieveOCSPResponseEvent(Object inst, String methodName, Class[] argTypes) {
        super(inst, methodName, argTypes);
    }

    public TSBXAdESRetrieveOCSPResponseEvent(TMethod meth) {
        super(meth);
    }

    public TSBXAdESRetrieveOCSPResponseEvent() {
    }


    public final void invoke(TObject Sender, String URI, TElXMLOCSPRef OCSPRef,
                             TElXAdESRetrieveOCSPResponseEventParams Params) {
        // The order here (Sender, URI, OCSPRef, Params) has to match the Class array used when the
        // handler was bound.
        Object[] centinel = new Object[4];
        centinel[0] = Sender;
        centinel[1] = URI;
        centinel[2] = OCSPRef;
        centinel[3] = Params;
        invokeObjectFunc(centinel);
    }

    public interface Callback {
        public void tsbxAdESRetrieveOCSPResponseEventCallback(TObject Sender, String URI, TElXMLOCSPRef OCSPRef,
                                                              TElXAdESRetrieveOCSPResponseEventParams Params);
    }

    public TSBXAdESRetrieveOCSPResponseEvent(Callback callback) {
        // This name and Class list must match the Callback method exactly; renaming either side
        // alone breaks the binding.
        super(callback, "tsbxAdESRetrieveOCSPResponseEventCallback", new Class[]
                {TObject.class, String.class, TElXMLOCSPRef.class, TElXAdESRetrieveOCSPResponseEventParams.class});
    }
}
