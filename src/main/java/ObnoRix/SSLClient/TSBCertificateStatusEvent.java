/*
 * Lets code call a certificate-status handler as a plain value: the constructors hand the target
 * to the base type, and invoke packs its three arguments into an array for invokeObjectFunc.
 */
package ObnoRix.SSLClient;

import ObnoRix.Base.ArrayList;
import ObnoRix.SSLCommon.TSBCertificateStatusType;
import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/** Handler that receives the certificate status (OCSP responses) the server sent. */
public class TSBCertificateStatusEvent extends FpcBaseProcVarType
{
	public TSBCertificateStatusEvent(Object inst, String methodName, Class[] argTypes)
	{
		super(inst, methodName, argTypes);
	}

	public TSBCertificateStatusEvent(TMethod meth)
	{
		super(meth);
	}

	public TSBCertificateStatusEvent()
	{
	}

	/**
	 * Any value the handler returns is dropped.
	 */
	public final void invoke(TObject Sender, TSBCertificateStatusType StatusType, ArrayList Data)
	{
		invokeObjectFunc(new Object[] {Sender, StatusType, Data});
	}
}
