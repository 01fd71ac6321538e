/*
 * Keeps an ordered list of strings in an ArrayList, with index access, CRLF text round-trips and
 * Name=value lookups. indexOfName is the search shared by value and setValue. It compares the part
 * before the first '=' with the name, ignoring case.
 */
package ObnoRix.Base;

import org.freepascal.rtl.TObject;

/** List of strings. */
public class TElStringList extends TObject
{
	protected java.util.ArrayList<String> FList = new java.util.ArrayList<String>();

	static
	{
		fpc_init_typed_consts_helper();
	}

	public int add(String S)
	{
		FList.add(S);
		// Returns the index of the new line, e.g. 2 after adding to a list of two lines.
		return FList.size() - 1;
	}

	public void assign(TElStringList Source)
	{
		FList.clear();
		if (Source != null)
			FList.addAll(Source.FList);
	}

	public void clear()
	{
		FList.clear();
	}

	public int getCount()
	{
		return FList.size();
	}

	public String getString(int Index)
	{
		return FList.get(Index);
	}

	public void insert(int Index, String S)
	{
		FList.add(Index, S);
	}

	public void removeAt(int Index)
	{
		FList.remove(Index);
	}

	public int indexOf(String S)
	{
		return FList.indexOf(S);
	}

	/** The lines, each ended by CRLF. */
	public String getText()
	{
		StringBuilder sb = new StringBuilder();
		for (String s : FList)
			sb.append(s).append("\r\n");
		return sb.toString();
	}

	/** Replaces the lines with those of Text (split at CRLF, CR or LF). */
	public void setText(String Text)
	{
		FList.clear();
		if (Text != null && Text.length() > 0)
			FList.addAll(java.util.Arrays.asList(Text.split("\r\n|\r|\n")));
	}

	private int indexOfName(String Name)
	{
		for (int i = 0; i < FList.size(); i++)
		{
			String s = FList.get(i);
			int p = s.indexOf('=');
			// A line without '=' never matches. Only the first '=' splits the name from the value,
			// so "a=b=c" has the name "a".
			if (p >= 0 && s.substring(0, p).equalsIgnoreCase(Name))
				return i;
		}
		return -1;
	}

	/** The value of the first "Name=value" line, "" when there is none. */
	public String value(String Name)
	{
		int i = indexOfName(Name);
		// For the line "a=b=c" and the name "a", this returns "b=c".
		return i < 0 ? "" : FList.get(i).substring(FList.get(i).indexOf('=') + 1);
	}

	public void setValue(String Name, String Value)
	{
		int i = indexOfName(Name);
		// Only the first matching line is replaced; later lines with the same name stay as they
		// are.
		if (i < 0)
			FList.add(Name + "=" + Value);
		else
			FList.set(i, Name + "=" + Value);
	}

	public static void fpc_init_typed_consts_helper()
	{
	}
}
