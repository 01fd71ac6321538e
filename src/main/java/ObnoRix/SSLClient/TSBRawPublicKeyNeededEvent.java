package ObnoRix.SSLClient;

import ObnoRix.Base.TElPublicKeyMaterial;
import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/** Handler that returns the client's raw public key (RFC 7250), or null when there is none. */
public class TSBRawPublicKeyNeededEvent extends FpcBaseProcVarType
{
	public TSBRawPublicKeyNeededEvent(Object inst, String methodName, Class[] argTypes)
	{
		super(inst, methodName, argTypes);
	}

	public TSBRawPublicKeyNeededEvent(TMethod meth)
	{
		super(meth);
	}

	public TSBRawPublicKeyNeededEvent()
	{
	}

	public final TElPublicKeyMaterial invoke(TObject Sender)
	{
		return (TElPublicKeyMaterial) invokeObjectFunc(new Object[] {Sender});
	}
}
