package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseRecordType;

/** By-reference holder of a string (a Pascal var parameter). */
public class TSBString extends FpcBaseRecordType
{
	public String Value = "";

	public static TSBString assign(String s)
	{
		TSBString r = new TSBString();
		r.Value = s;
		return r;
	}

	public static String assign(TSBString s)
	{
		return s.Value;
	}

	public void fpcDeepCopy(TSBString dest)
	{
		dest.Value = Value;
	}
}
