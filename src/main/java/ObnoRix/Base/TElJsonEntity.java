/*
 * Converts between UTF-8 JSON text and plain Java values held in one TElJsonEntity. read runs a
 * recursive-descent Parser whose cursor walks the decoded string, building LinkedHashMap,
 * ArrayList, String, BigDecimal, Boolean and null; write walks the same shapes back through append
 * into a StringBuilder and puts its UTF-8 bytes into the stream.
 */
package ObnoRix.Base;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.freepascal.rtl.TObject;

/**
 * A JSON value: an object (Map of String to value, in order), array (List), String, number
 * (BigDecimal), Boolean or null (JSON null), with nested values in the same Java forms.
 */
public class TElJsonEntity extends TObject
{
	protected Object FValue;

	public TElJsonEntity(Object Value)
	{
		FValue = Value;
	}

	public Object getValue()
	{
		return FValue;
	}

	/** Parses UTF-8 JSON text; raises EObnoRixError when it is not JSON. */
	public static TElJsonEntity read(Class<? extends TElJsonEntity> ClassRef, byte[] Data)
	{
		Parser p = new Parser(new String(Data, StandardCharsets.UTF_8));
		Object v = p.value();
		// Trailing whitespace is allowed, but any other text after the first value is an error.
		p.skip();
		if (p.i != p.s.length())
			throw p.error();
		return new TElJsonEntity(v);
	}

	/** Writes compact UTF-8 JSON. */
	public void write(TElMemoryStream Stream)
	{
		write((char) 0, 0, Stream);
	}

	/** Writes UTF-8 JSON indented with CharsPerLevel IndentChars per level (compact when IndentChar is 0). */
	public void write(char IndentChar, int CharsPerLevel, TElMemoryStream Stream)
	{
		StringBuilder sb = new StringBuilder();
		// E.g. with ' ' and 2, a map with key a holding the list [1] comes out as {\r\n  "a":
		// [\r\n    1\r\n  ]\r\n}.
		append(sb, FValue, IndentChar == 0 ? "" : String.valueOf(IndentChar).repeat(CharsPerLevel), 0);
		byte[] b = sb.toString().getBytes(StandardCharsets.UTF_8);
		Stream.write(b, 0, b.length);
	}

	private static void newLine(StringBuilder sb, String Indent, int Level)
	{
		// An empty indent means compact output with no line breaks at all.
		if (!Indent.isEmpty())
			sb.append("\r\n").append(Indent.repeat(Level));
	}

	private static void append(StringBuilder sb, Object v, String Indent, int Level)
	{
		if (v instanceof Map || v instanceof List)
		{
			boolean obj = v instanceof Map;
			sb.append(obj ? '{' : '[');
			int k = 0;
			for (Object e : obj ? ((Map<?, ?>) v).entrySet() : (List<?>) v)
			{
				sb.append(k++ > 0 ? "," : "");
				newLine(sb, Indent, Level + 1);
				if (obj)
				{
					// Keys go through the string branch and get the same escaping; any key object
					// is first turned into text with toString.
					append(sb, ((Map.Entry<?, ?>) e).getKey().toString(), Indent, Level + 1);
					sb.append(Indent.isEmpty() ? ":" : ": ");
					e = ((Map.Entry<?, ?>) e).getValue();
				}
				append(sb, e, Indent, Level + 1);
			}
			// Empty containers stay as {} or [] with no line break inside.
			if (k > 0)
				newLine(sb, Indent, Level);
			sb.append(obj ? '}' : ']');
		}
		else if (v instanceof String)
		{
			sb.append('"');
			// Only the quote and the backslash get a backslash in front; characters below 32
			// become a backslash-u escape with four hex digits, and all others, non-ASCII
			// included, are written as they are and UTF-8 encoded afterwards.
			for (char c : ((String) v).toCharArray())
				if (c == '"' || c == '\\')
					sb.append('\\').append(c);
				else if (c < 32)
					sb.append(String.format("\\u%04x", (int) c));
				else
					sb.append(c);
			sb.append('"');
		}
		else
			sb.append(v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : String.valueOf(v));
	}

	private static class Parser
	{
		final String s;
		int i;

		Parser(String S)
		{
			s = S;
		}

		EObnoRixError error()
		{
			return new EObnoRixError("Invalid JSON at position " + i);
		}

		void skip()
		{
			while (i < s.length() && Character.isWhitespace(s.charAt(i)))
				i++;
		}

		boolean take(char c)
		{
			skip();
			if (i < s.length() && s.charAt(i) == c)
			{
				i++;
				return true;
			}
			return false;
		}

		void expect(char c)
		{
			if (!take(c))
				throw error();
		}

		Object value()
		{
			skip();
			if (i >= s.length())
				throw error();
			char c = s.charAt(i);
			if (take('{'))
			{
				Map<String, Object> m = new LinkedHashMap<String, Object>();
				if (!take('}'))
				{
					do
					{
						skip();
						if (i >= s.length() || s.charAt(i) != '"')
							throw error();
						String k = string();
						expect(':');
						// A repeated key replaces the earlier value but keeps the position where
						// it first appeared.
						m.put(k, value());
					}
					while (take(','));
					expect('}');
				}
				return m;
			}
			if (take('['))
			{
				List<Object> l = new java.util.ArrayList<Object>();
				if (!take(']'))
				{
					do
						l.add(value());
					while (take(','));
					expect(']');
				}
				return l;
			}
			if (c == '"')
				return string();
			// Literals match by prefix only; text right after them, such as the second e in truee,
			// is left to the caller, which then fails on it.
			for (String w : new String[] {"true", "false", "null"})
				if (s.startsWith(w, i))
				{
					i += w.length();
					return w.equals("null") ? null : Boolean.valueOf(w);
				}
			int b = i;
			// A number is the longest run of these characters; BigDecimal decides whether it is
			// valid, and an empty run, caused by an unexpected character, fails there too.
			while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0)
				i++;
			try
			{
				return new BigDecimal(s.substring(b, i));
			}
			catch (NumberFormatException e)
			{
				throw error();
			}
		}

		String string()
		{
			StringBuilder sb = new StringBuilder();
			for (i++; i < s.length() && s.charAt(i) != '"'; i++)
			{
				char c = s.charAt(i);
				if (c == '\\' && i + 1 < s.length())
				{
					c = s.charAt(++i);
					// Escapes b, f, n, r and t map to control characters; any other escaped
					// character, such as a quote, slash or backslash, stands for itself.
					int k = "bfnrt".indexOf(c);
					if (c == 'u' && i + 4 < s.length())
					{
						c = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16);
						i += 4;
					}
					else if (k >= 0)
						c = "\b\f\n\r\t".charAt(k);
				}
				sb.append(c);
			}
			// Reaching the end without a closing quote is an error; otherwise the increment moves
			// past the quote.
			if (i++ >= s.length())
				throw error();
			return sb.toString();
		}
	}
}
