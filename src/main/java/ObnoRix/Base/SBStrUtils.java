package ObnoRix.Base;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** String and byte-string utilities. */
public class SBStrUtils
{
	/** Count bytes from the 0-based Index, clipped to the array. */
	public static byte[] copy(byte[] Buffer, int Index, int Count)
	{
		int len = Buffer == null ? 0 : Buffer.length;
		if (Index < 0)
			Index = 0;
		int end = (int) Math.min((long) len, (long) Index + Math.max(Count, 0));
		return Index >= end ? new byte[0] : Arrays.copyOfRange(Buffer, Index, end);
	}

	/** Pascal-style Format: %s and %d take the parameters in order. */
	public static String format(String Format, Object[] Args)
	{
		try
		{
			return String.format(Format, Args);
		}
		catch (java.util.IllegalFormatException e)
		{
			return Format;
		}
	}

	public static byte[] strToUTF8(String S)
	{
		return S == null ? new byte[0] : S.getBytes(StandardCharsets.UTF_8);
	}

	public static String utf8ToStr(byte[] B)
	{
		return B == null ? "" : new String(B, StandardCharsets.UTF_8);
	}

	public static String stringTrim(String S)
	{
		return S == null ? "" : S.trim();
	}

	public static final String EmptyString = "";

	public static String intToStr(long Value)
	{
		return Long.toString(Value);
	}

	public static int strToInt(String S)
	{
		return Integer.parseInt(stringTrim(S));
	}

	public static long strToInt64(String S)
	{
		return Long.parseLong(stringTrim(S));
	}

	public static boolean stringIsEmpty(String S)
	{
		return S == null || S.isEmpty();
	}

	public static String stringToUpper(String S)
	{
		return S == null ? "" : S.toUpperCase(java.util.Locale.ROOT);
	}

	public static String stringToLower(String S)
	{
		return S == null ? "" : S.toLowerCase(java.util.Locale.ROOT);
	}

	public static String upperCase(String S)
	{
		return stringToUpper(S);
	}

	public static String lowerCase(String S)
	{
		return stringToLower(S);
	}

	public static boolean stringEquals(String A, String B)
	{
		return stringEquals(A, B, false);
	}

	public static boolean stringEquals(String A, String B, boolean IgnoreCase)
	{
		A = A == null ? "" : A;
		B = B == null ? "" : B;
		return IgnoreCase ? A.equalsIgnoreCase(B) : A.equals(B);
	}

	public static boolean stringStartsWith(String S, String Prefix, boolean IgnoreCase)
	{
		S = S == null ? "" : S;
		Prefix = Prefix == null ? "" : Prefix;
		return S.regionMatches(IgnoreCase, 0, Prefix, 0, Prefix.length());
	}

	/** 1-based position of Sub in S, 0 when absent. */
	public static int stringIndexOf(String S, String Sub)
	{
		return S == null || Sub == null ? 0 : S.indexOf(Sub) + 1;
	}

	public static int stringIndexOf(String S, char C)
	{
		return S == null ? 0 : S.indexOf(C) + 1;
	}

	/** 1-based position of the last Sub in S, 0 when absent. */
	public static int sbRightPos(String Sub, String S)
	{
		return S == null || Sub == null ? 0 : S.lastIndexOf(Sub) + 1;
	}

	/** Pascal Copy: Count characters from the 1-based Start, clipped to the string. */
	public static String stringSubstring(String S, int Start, int Count)
	{
		if (S == null)
			return "";
		int b = Math.max(Start, 1) - 1;
		int e = (int) Math.min((long) S.length(), (long) b + Math.max(Count, 0));
		return b >= e ? "" : S.substring(b, e);
	}

	public static String stringSubstring(String S, int Start)
	{
		return stringSubstring(S, Start, Integer.MAX_VALUE);
	}

	public static String stringReplace(String S, String From, String To)
	{
		return S == null ? "" : S.replace(From, To == null ? "" : To);
	}

	/** Splits "name=value" at the first '='; true when a non-empty value follows it. */
	public static boolean stringSplitPV(String S, String[] Name, String[] Value)
	{
		return stringSplitPV(S, Name, Value, '=');
	}

	public static boolean stringSplitPV(String S, String[] Name, String[] Value, char Separator)
	{
		int i = S == null ? -1 : S.indexOf(Separator);
		Name[0] = i < 0 ? "" : S.substring(0, i);
		Value[0] = i < 0 ? "" : S.substring(i + 1);
		return i >= 0 && !Value[0].isEmpty();
	}

	public static byte[] encodeString(String S, String Charset)
	{
		return S == null ? new byte[0] : S.getBytes(java.nio.charset.Charset.forName(Charset));
	}

	public static byte[] sbCopy(byte[] Buffer)
	{
		return copy(Buffer, 0, Buffer == null ? 0 : Buffer.length);
	}

	public static byte[] sbCopy(byte[] Buffer, int Index, int Count)
	{
		return copy(Buffer, Index, Count);
	}

	/** 0-based position of Sub in Buffer at or after StartPos, -1 when absent. */
	public static int sbPos(byte[] Sub, byte[] Buffer, int StartPos)
	{
		if (Sub == null || Buffer == null || Sub.length == 0)
			return -1;
		outer:
		for (int i = Math.max(StartPos, 0); i <= Buffer.length - Sub.length; i++)
		{
			for (int j = 0; j < Sub.length; j++)
				if (Buffer[i + j] != Sub[j])
					continue outer;
			return i;
		}
		return -1;
	}

	public static void parseURL(String URL, boolean SingleNameIsPage, String[] Protocol, String[] Username, String[] Password,
		String[] Host, short[] Port, String[] Path, String[] Anchor, String[] Parameters)
	{
		parseURL(URL, SingleNameIsPage, Protocol, Username, Password, Host, Port, Path, Anchor, Parameters, "");
	}

	/**
	 * Splits scheme://user:password@host:port/path?params#anchor. Parameters keep their '?', the
	 * port is 0 when absent, and a URL without a scheme takes DefaultProtocol. With SingleNameIsPage
	 * a URL without a scheme is a path relative to the current page.
	 */
	public static void parseURL(String URL, boolean SingleNameIsPage, String[] Protocol, String[] Username, String[] Password,
		String[] Host, short[] Port, String[] Path, String[] Anchor, String[] Parameters, String DefaultProtocol)
	{
		String s = stringTrim(URL);
		Protocol[0] = DefaultProtocol == null ? "" : DefaultProtocol;
		Username[0] = "";
		Password[0] = "";
		Host[0] = "";
		Port[0] = 0;
		Anchor[0] = "";
		Parameters[0] = "";
		int i = s.indexOf('#');
		if (i >= 0)
		{
			Anchor[0] = s.substring(i + 1);
			s = s.substring(0, i);
		}
		i = s.indexOf('?');
		if (i >= 0)
		{
			Parameters[0] = s.substring(i);
			s = s.substring(0, i);
		}
		i = s.indexOf("://");
		if (i >= 0)
		{
			Protocol[0] = s.substring(0, i);
			s = s.substring(i + 3);
		}
		else if (SingleNameIsPage || s.startsWith("/"))
		{
			Path[0] = s;
			return;
		}
		i = s.indexOf('/');
		String auth = i < 0 ? s : s.substring(0, i);
		Path[0] = i < 0 ? "" : s.substring(i);
		i = auth.lastIndexOf('@');
		if (i >= 0)
		{
			String user = auth.substring(0, i);
			auth = auth.substring(i + 1);
			i = user.indexOf(':');
			Username[0] = i < 0 ? user : user.substring(0, i);
			Password[0] = i < 0 ? "" : user.substring(i + 1);
		}
		i = auth.lastIndexOf(':');
		if (i >= 0 && i > auth.lastIndexOf(']'))
		{
			Port[0] = (short) Integer.parseInt(auth.substring(i + 1));
			auth = auth.substring(0, i);
		}
		if (auth.startsWith("[") && auth.endsWith("]"))
			auth = auth.substring(1, auth.length() - 1);
		Host[0] = auth;
	}

	public static void fpc_init_typed_consts_helper()
	{
	}

	static
	{
		fpc_init_typed_consts_helper();
	}
}
