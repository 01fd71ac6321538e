/*
 * Lets code call a certificate-choice handler: invoke packs the sender, the certificates and the
 * index holder into an argument array for invokeObjectFunc and ignores its result.
 */
package ObnoRix.SSLClient;

import ObnoRix.Base.TElX509Certificate;
import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/** Handler that picks one of the client certificates by setting CertificateIndex[0] (-1: none). */
public class TSBChooseCertificateEvent extends FpcBaseProcVarType
{
	public TSBChooseCertificateEvent(Object inst, String methodName, Class[] argTypes)
	{
		super(inst, methodName, argTypes);
	}

	public TSBChooseCertificateEvent(TMethod meth)
	{
		super(meth);
	}

	public TSBChooseCertificateEvent()
	{
	}

	/**
	 * CertificateIndex is an array so that the handler's write to element 0 is seen by the caller.
	 */
	public final void invoke(TObject Sender, TElX509Certificate[] Certificates, int[] CertificateIndex)
	{
		invokeObjectFunc(new Object[] {Sender, Certificates, CertificateIndex});
	}
}
