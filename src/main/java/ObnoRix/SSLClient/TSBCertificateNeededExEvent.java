package ObnoRix.SSLClient;

import ObnoRix.Base.TElX509Certificate;
import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/** Handler that returns the next client certificate (with its private key), or null when there is none. */
public class TSBCertificateNeededExEvent extends FpcBaseProcVarType
{
	public TSBCertificateNeededExEvent(Object inst, String methodName, Class[] argTypes)
	{
		super(inst, methodName, argTypes);
	}

	public TSBCertificateNeededExEvent(TMethod meth)
	{
		super(meth);
	}

	public TSBCertificateNeededExEvent()
	{
	}

	public final TElX509Certificate invoke(TObject Sender)
	{
		return (TElX509Certificate) invokeObjectFunc(new Object[] {Sender});
	}
}
