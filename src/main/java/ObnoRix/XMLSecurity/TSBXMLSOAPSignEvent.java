/*
 * Wraps a bound method that receives a sender and a TElXMLSigner and returns nothing. invoke packs
 * both into an argument array and ignores any result. A Callback is bound by the string name
 * passed below, so that string must match the interface method's name.
 */
package ObnoRix.XMLSecurity;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBXMLSOAPSignEvent extends FpcBaseProcVarType {
    public TSBXMLSOAPSignEvent(Object inst, String methodName, Class[] argTypes) {
        super(inst, methodName, argTypes);
    }

    public TSBXMLSOAPSignEvent(TMethod meth){
        super(meth);
    }
    
    public TSBXMLSOAPSignEvent() {
        super();
    }

    public final void invoke(TObject Sender, TElXMLSigner Signer)
    {
      Object arg[] = new Object[2];
      arg[0] = Sender;
      arg[1] = Signer;

      invokeObjectFunc(arg);
    }

    public static interface Callback {
        void tsbxmlsoapSignEventCallback(TObject Sender, TElXMLSigner Signer);
    };
    
    public TSBXMLSOAPSignEvent(Callback callback) {
        super(callback, "tsbxmlsoapSignEventCallback", 
          new Class[] { TObject.class, TElXMLSigner.class });
    }
}
