/*
 * Wraps a handler that receives a sender, an encrypted XML element, the decryptor in use, an
 * integer previous result and an event parameters object, and returns nothing. The handler can be
 * bound by object, method name and parameter types, by a TMethod, or by a Callback implementation.
 * invoke packs the five arguments into an array for invokeObjectFunc and ignores any return value.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.XML.TElXMLDOMElement;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/**
 *
 * <p>Procedural type for handlers that take part in decrypting the key data of an
 * encrypted XML element.</p>
 */
public final class TSBXMLDecryptKeyDataEvent extends FpcBaseProcVarType {
    public TSBXMLDecryptKeyDataEvent(Object inst, String methodName, Class[] argTypes) {
        super(inst, methodName, argTypes);
    }

    public TSBXMLDecryptKeyDataEvent(TMethod meth) {
        super(meth);
    }

    public TSBXMLDecryptKeyDataEvent() {
    }


    public final void invoke(TObject Sender, TElXMLDOMElement EncryptedData, TElXMLDecryptor Decryptor, int PrevResult,
                             TELXMLDecryptKeyDataEventParams Params) {
        Object[] centinel = new Object[5];
        centinel[0] = Sender;
        centinel[1] = EncryptedData;
        centinel[2] = Decryptor;
        // The int is autoboxed to Integer when stored in the Object array.
        centinel[3] = PrevResult;
        centinel[4] = Params;
        invokeObjectFunc(centinel);
    }

    public interface Callback {
        public void tsbxmlDecryptKeyDataEventCallback(TObject Sender, TElXMLDOMElement EncryptedData,
                                                      TElXMLDecryptor Decryptor, int PrevResult,
                                                      TELXMLDecryptKeyDataEventParams Params);
    }

    public TSBXMLDecryptKeyDataEvent(Callback callback) {
        // Integer.TYPE names the primitive int, so the handler's fourth parameter must be declared
        // int, not Integer. Keep this list in step with the Callback method.
        super(callback, "tsbxmlDecryptKeyDataEventCallback", new Class[]
                {TObject.class, TElXMLDOMElement.class, TElXMLDecryptor.class, Integer.TYPE,
                        TELXMLDecryptKeyDataEventParams.class});
    }
}
