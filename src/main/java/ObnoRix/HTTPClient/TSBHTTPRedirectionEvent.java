/*
 * Event value wrapping a redirect handler; NewURL and AllowRedirection are passed as mutable
 * holders, so the handler's changes are seen by the caller after invoke returns.
 */
package ObnoRix.HTTPClient;

import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBString;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/** A redirect: the handler may change NewURL and AllowRedirection. */
public class TSBHTTPRedirectionEvent extends FpcBaseProcVarType
{
	public TSBHTTPRedirectionEvent(Object inst, String methodName, Class[] argTypes)
	{
		super(inst, methodName, argTypes);
	}

	public TSBHTTPRedirectionEvent(TMethod meth)
	{
		super(meth);
	}

	public TSBHTTPRedirectionEvent()
	{
	}

	/**
	 * OldURL is a plain string, so the handler cannot change it.
	 */
	public final void invoke(TObject Sender, String OldURL, TSBString NewURL, TSBBoolean AllowRedirection)
	{
		invokeObjectFunc(new Object[] {Sender, OldURL, NewURL, AllowRedirection});
	}
}
