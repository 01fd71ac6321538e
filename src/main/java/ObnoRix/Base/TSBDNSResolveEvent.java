package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/** Reports a resolved host name: the records (null when the system resolver answered), the result code (0 success) and the DNSSEC status. */
public class TSBDNSResolveEvent extends FpcBaseProcVarType
{
	public TSBDNSResolveEvent(Object inst, String methodName, Class[] argTypes)
	{
		super(inst, methodName, argTypes);
	}

	public TSBDNSResolveEvent(TMethod meth)
	{
		super(meth);
	}

	public TSBDNSResolveEvent()
	{
	}

	public final void invoke(TObject Sender, String HostName, TElDNSResourceRecordSet Response, int Result, byte SecurityStatus)
	{
		invokeObjectFunc(new Object[] {Sender, HostName, Response, Result, SecurityStatus});
	}
}
