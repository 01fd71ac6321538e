/*
 * Binds a method taking (TObject, TElStringList) through the FpcBaseProcVarType base so it can be
 * called as a header event.
 */
package ObnoRix.HTTPCommon;

import ObnoRix.Base.TElStringList;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.TObject;

/** Handler of a header list (prepared request headers or received response headers). */
public class TSBHTTPHeadersEvent extends FpcBaseProcVarType
{
	public TSBHTTPHeadersEvent(Object inst, String methodName, Class[] argTypes)
	{
		super(inst, methodName, argTypes);
	}

	public TSBHTTPHeadersEvent(TMethod meth)
	{
		super(meth);
	}

	public TSBHTTPHeadersEvent()
	{
	}

	/**
	 * Packs Sender and Headers into the argument array for the bound method.
	 */
	public final void invoke(TObject Sender, TElStringList Headers)
	{
		invokeObjectFunc(new Object[] {Sender, Headers});
	}
}
