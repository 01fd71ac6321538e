/*
 * Wraps one int in a mutable object; static helpers convert to and from plain ints, compare Value
 * against an int or another holder, and add or subtract it.
 */
package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseRecordType;

/** By-reference holder of an integer (a Pascal var parameter). */
public class TSBInteger extends FpcBaseRecordType
{
	public int Value;

	public static TSBInteger assign(int i)
	{
		TSBInteger r = new TSBInteger();
		r.Value = i;
		return r;
	}

	public static int assign(TSBInteger i)
	{
		return i.Value;
	}

	public static boolean equal(TSBInteger a, int b)
	{
		return a.Value == b;
	}

	public static boolean not_equal(TSBInteger a, TSBInteger b)
	{
		return a.Value != b.Value;
	}

	public static boolean greater(TSBInteger a, int b)
	{
		return a.Value > b;
	}

	public static boolean lower(TSBInteger a, int b)
	{
		return a.Value < b;
	}

	public static int plus(int a, TSBInteger b)
	{
		return a + b.Value;
	}

	/**
	 * For example, minus(10, holder with 3) returns 7; int arithmetic wraps silently on overflow.
	 */
	public static int minus(int a, TSBInteger b)
	{
		return a - b.Value;
	}

	public void fpcDeepCopy(TSBInteger dest)
	{
		dest.Value = Value;
	}
}
