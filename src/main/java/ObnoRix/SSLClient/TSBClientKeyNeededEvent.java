package ObnoRix.SSLClient;

import ObnoRix.Base.TSBString;
import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/** Handler that returns the pre-shared key for the server's identity hint and sets the client identity. */
public class TSBClientKeyNeededEvent extends FpcBaseProcVarType
{
	public TSBClientKeyNeededEvent(Object inst, String methodName, Class[] argTypes)
	{
		super(inst, methodName, argTypes);
	}

	public TSBClientKeyNeededEvent(TMethod meth)
	{
		super(meth);
	}

	public TSBClientKeyNeededEvent()
	{
	}

	public final byte[] invoke(TObject Sender, String Hint, TSBString Identity)
	{
		return (byte[]) invokeObjectFunc(new Object[] {Sender, Hint, Identity});
	}
}
