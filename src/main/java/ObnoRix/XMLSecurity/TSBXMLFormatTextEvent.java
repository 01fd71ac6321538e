/*
 * Wraps a handler that receives a sender, a text value, a short text type, an integer level and a
 * path, and returns a string. The handler can be bound by object, method name and parameter types,
 * by a TMethod, or by a Callback implementation. invoke packs the five arguments, boxing the
 * primitives, calls invokeObjectFunc and casts the result to String.
 */
package ObnoRix.XMLSecurity;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/**
 *
 * <p>Procedural type for handlers called to format a piece of XML text; the
 * handler returns the resulting text.</p>
 */
public final class TSBXMLFormatTextEvent extends FpcBaseProcVarType {
    public TSBXMLFormatTextEvent(Object inst, String methodName, Class[] argTypes) {
        super(inst, methodName, argTypes);
    }

    public TSBXMLFormatTextEvent(TMethod meth) {
        super(meth);
    }

    public TSBXMLFormatTextEvent() {
    }


    public final String invoke(TObject Sender, String Text, short TextType, int Level, String Path) {
        String result = "";
        
        Object[] centinel = new Object[5];
        centinel[0] = Sender;
        centinel[1] = Text;
        centinel[2] = TextType;
        centinel[3] = Level;
        centinel[4] = Path;
        // A null from the handler is returned as null, replacing the empty default. A non-String
        // return throws ClassCastException.
        result = (String)invokeObjectFunc(centinel);
        
        return result;
    }

    public interface Callback {
        public String tsbxmlFormatTextEventCallback(TObject Sender, String Text, short TextType, int Level,
                                                    String Path);
    }

    public TSBXMLFormatTextEvent(Callback callback) {
        // Short.TYPE and Integer.TYPE are primitive classes, matching the short and int parameters
        // of the Callback method.
        super(callback, "tsbxmlFormatTextEventCallback", new Class[]
                {TObject.class, String.class, Short.TYPE, Integer.TYPE, String.class});
    }
}
