/*
 * Wraps one boolean in a mutable object; static helpers convert to and from plain booleans and
 * combine Value with not, and, or.
 */
package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseRecordType;

/** By-reference holder of a boolean (a Pascal var parameter). */
public class TSBBoolean extends FpcBaseRecordType
{
	public boolean Value;

	public static TSBBoolean assign(boolean b)
	{
		TSBBoolean r = new TSBBoolean();
		r.Value = b;
		return r;
	}

	public static boolean assign(TSBBoolean b)
	{
		return b.Value;
	}

	public static boolean not(TSBBoolean b)
	{
		return !b.Value;
	}

	public static boolean and(TSBBoolean a, boolean b)
	{
		return a.Value && b;
	}

	public static boolean or(TSBBoolean a, boolean b)
	{
		return a.Value || b;
	}

	/**
	 * Copies into an existing holder, so a caller keeping dest sees the new value.
	 */
	public void fpcDeepCopy(TSBBoolean dest)
	{
		dest.Value = Value;
	}
}
