/*
 * Wraps a handler that receives a sender, an XML element, an integer level, a path string and a
 * parameters object, and returns nothing. The handler can be bound by object, method name and
 * parameter types, by a TMethod, or through the Callback interface. invoke boxes the arguments
 * into one array in declared order and hands it to invokeObjectFunc.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.XML.TElXMLDOMElement;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/**
 *
 * <p>Procedural type for handlers called to format an XML element.</p>
 */
public final class TSBXMLFormatElementEvent extends FpcBaseProcVarType {
    public TSBXMLFormatElementEvent(Object inst, String methodName, Class[] argTypes) {
        super(inst, methodName, argTypes);
    }

    public TSBXMLFormatElementEvent(TMethod meth) {
        super(meth);
    }

    public TSBXMLFormatElementEvent() {
    }


    public final void invoke(TObject Sender, TElXMLDOMElement Element, int Level, String Path,
                             TElXMLFormatElementParams Params) {
        Object[] centinel = new Object[5];
        centinel[0] = Sender;
        centinel[1] = Element;
        // Level is autoboxed to Integer here because the array holds Objects.
        centinel[2] = Level;
        centinel[3] = Path;
        centinel[4] = Params;
        invokeObjectFunc(centinel);
    }

    public interface Callback {
        public void tsbxmlFormatElementEventCallback(TObject Sender, TElXMLDOMElement Element, int Level, String Path,
                                                     TElXMLFormatElementParams Params);
    }

    public TSBXMLFormatElementEvent(Callback callback) {
        // Integer.TYPE is the primitive int class, which matches the Callback method's int Level
        // rather than Integer.
        super(callback, "tsbxmlFormatElementEventCallback", new Class[]
                {TObject.class, TElXMLDOMElement.class, Integer.TYPE, String.class,
                        TElXMLFormatElementParams.class});
    }
}
