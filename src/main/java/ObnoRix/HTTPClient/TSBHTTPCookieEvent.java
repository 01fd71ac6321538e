/*
 * Event value wrapping a handler method; invoke forwards the sender and the cookie string as a
 * two-element argument array.
 */
package ObnoRix.HTTPClient;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/** A cookie (a Set-Cookie value) received. */
public class TSBHTTPCookieEvent extends FpcBaseProcVarType
{
	public TSBHTTPCookieEvent(Object inst, String methodName, Class[] argTypes)
	{
		super(inst, methodName, argTypes);
	}

	public TSBHTTPCookieEvent(TMethod meth)
	{
		super(meth);
	}

	public TSBHTTPCookieEvent()
	{
	}

	/**
	 * The argument order must match the handler's (TObject, String) parameters.
	 */
	public final void invoke(TObject Sender, String Cookie)
	{
		invokeObjectFunc(new Object[] {Sender, Cookie});
	}
}
