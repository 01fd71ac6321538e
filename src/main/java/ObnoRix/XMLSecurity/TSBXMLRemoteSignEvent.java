/*
 * Wraps a bound method that takes a sender and a hash and returns a byte array, called through
 * invoke. The target comes from an instance with a method name and argument types, from a TMethod,
 * or from a Callback, which is looked up by its method name and two parameter types.
 */
package ObnoRix.XMLSecurity;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

public final class TSBXMLRemoteSignEvent extends FpcBaseProcVarType {
    public TSBXMLRemoteSignEvent(Object inst, String methodName, @SuppressWarnings("rawtypes") Class[] argTypes) {
        super(inst, methodName, argTypes);
    }

    public TSBXMLRemoteSignEvent(TMethod meth){
        super(meth);
    }
    
    public TSBXMLRemoteSignEvent() {
        super();
    }

    public final byte[] invoke(TObject Sender, byte[] Hash)
    {
      byte[] result = new byte[0];

      Object arg[] = new Object[2];
      arg[0] = Sender;
      arg[1] = Hash;

      // A non-null result that is not a byte array throws ClassCastException here.
      result = (byte[])invokeObjectFunc(arg);

      return result;
    }

    public static interface Callback {
        byte[] tsbxmlRemoteSignEventCallback(TObject Sender, byte[] Hash);
    };
    
    public TSBXMLRemoteSignEvent(Callback callback) {
        super(callback, "tsbxmlRemoteSignEventCallback", 
          new Class[] { TObject.class, byte[].class });
    }
}
