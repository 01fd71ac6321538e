/*
 * Event value wrapping a handler that is given the sender and the authorization URL; opening the
 * browser is left to the handler.
 */
package ObnoRix.HTTPClient;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/** The authorization URL to open in a browser. */
public class TSBSimpleOAuth2LaunchBrowserEvent extends FpcBaseProcVarType
{
	public TSBSimpleOAuth2LaunchBrowserEvent(Object inst, String methodName, Class[] argTypes)
	{
		super(inst, methodName, argTypes);
	}

	public TSBSimpleOAuth2LaunchBrowserEvent(TMethod meth)
	{
		super(meth);
	}

	public TSBSimpleOAuth2LaunchBrowserEvent()
	{
	}

	/**
	 * Arguments go in (Sender, URL) order.
	 */
	public final void invoke(TObject Sender, String URL)
	{
		invokeObjectFunc(new Object[] {Sender, URL});
	}
}
