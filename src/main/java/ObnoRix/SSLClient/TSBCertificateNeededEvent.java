package ObnoRix.SSLClient;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/** Handler that fills Params with a client certificate and private key of the asked type. */
public class TSBCertificateNeededEvent extends FpcBaseProcVarType
{
	public TSBCertificateNeededEvent(Object inst, String methodName, Class[] argTypes)
	{
		super(inst, methodName, argTypes);
	}

	public TSBCertificateNeededEvent(TMethod meth)
	{
		super(meth);
	}

	public TSBCertificateNeededEvent()
	{
	}

	public final void invoke(TObject Sender, TElCertificateNeededEventParams Params, TClientCertificateType CertificateType)
	{
		invokeObjectFunc(new Object[] {Sender, Params, CertificateType});
	}
}
