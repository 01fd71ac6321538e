package ObnoRix.Base;

import org.freepascal.rtl.TObject;

/** Splits a string at any of a set of delimiter characters. */
public class TElStringTokenizer extends TObject
{
	protected String FSourceString = "";
	protected String FDelimiters = " ";
	protected boolean FTrimSpaces;
	protected boolean FReturnEmptyTokens;

	public void setSourceString(String Value)
	{
		FSourceString = Value == null ? "" : Value;
	}

	public void setDelimiters(String Value)
	{
		FDelimiters = Value == null ? "" : Value;
	}

	public void setTrimSpaces(boolean Value)
	{
		FTrimSpaces = Value;
	}

	public void setReturnEmptyTokens(boolean Value)
	{
		FReturnEmptyTokens = Value;
	}

	/** Every token of the source string, in a new list owned by the caller. */
	public TElStringList getAll()
	{
		TElStringList r = new TElStringList();
		int start = 0;
		for (int i = 0; i <= FSourceString.length(); i++)
		{
			if (i < FSourceString.length() && FDelimiters.indexOf(FSourceString.charAt(i)) < 0)
				continue;
			String t = FSourceString.substring(start, i);
			if (FTrimSpaces)
				t = t.trim();
			if (FReturnEmptyTokens || !t.isEmpty())
				r.add(t);
			start = i + 1;
		}
		return r;
	}
}
