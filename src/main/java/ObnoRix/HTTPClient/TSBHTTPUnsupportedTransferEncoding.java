package ObnoRix.HTTPClient;

import ObnoRix.Base.TSBBoolean;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/** An unknown transfer coding: the handler may supply a processor for it and set Success. */
public class TSBHTTPUnsupportedTransferEncoding extends FpcBaseProcVarType
{
	public TSBHTTPUnsupportedTransferEncoding(Object inst, String methodName, Class[] argTypes)
	{
		super(inst, methodName, argTypes);
	}

	public TSBHTTPUnsupportedTransferEncoding(TMethod meth)
	{
		super(meth);
	}

	public TSBHTTPUnsupportedTransferEncoding()
	{
	}

	public final void invoke(TObject Sender, String Encoding, TSBHTTPEncodingProcessorRef Processor, TSBBoolean Success)
	{
		invokeObjectFunc(new Object[] {Sender, Encoding, Processor, Success});
	}
}
