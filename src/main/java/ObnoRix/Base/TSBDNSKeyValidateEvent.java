package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/** Asks the handler whether a DNSSEC key is trusted; it sets Valid. */
public class TSBDNSKeyValidateEvent extends FpcBaseProcVarType
{
	public TSBDNSKeyValidateEvent(Object inst, String methodName, Class[] argTypes)
	{
		super(inst, methodName, argTypes);
	}

	public TSBDNSKeyValidateEvent(TMethod meth)
	{
		super(meth);
	}

	public TSBDNSKeyValidateEvent()
	{
	}

	public final void invoke(TObject Sender, TElDNSPublicKeyRecord Key, TSBBoolean Valid)
	{
		invokeObjectFunc(new Object[] {Sender, Key, Valid});
	}
}
