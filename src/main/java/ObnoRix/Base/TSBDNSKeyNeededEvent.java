package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/** Asks for the DNSSEC key of Owner with the given tag and algorithm; the handler stores it in Key[0] and says whether the caller frees it. */
public class TSBDNSKeyNeededEvent extends FpcBaseProcVarType
{
	public TSBDNSKeyNeededEvent(Object inst, String methodName, Class[] argTypes)
	{
		super(inst, methodName, argTypes);
	}

	public TSBDNSKeyNeededEvent(TMethod meth)
	{
		super(meth);
	}

	public TSBDNSKeyNeededEvent()
	{
	}

	public final void invoke(TObject Sender, String Owner, short KeyTag, byte Algorithm, TElDNSPublicKeyRecord[] Key, TSBBoolean ReleaseKey)
	{
		invokeObjectFunc(new Object[] {Sender, Owner, KeyTag, Algorithm, Key, ReleaseKey});
	}
}
