/*
 * Base error of the XML units; it hands message and code to EObnoRixError in that order,
 * formatting first when parameters are given.
 */
package ObnoRix.XML;

import ObnoRix.Base.EObnoRixError;

/** Error of the XML units; messages take %d-style or {0}-style parameters. */
public class EElXMLError extends EObnoRixError
{
	public EElXMLError(int ErrorCode, String Message)
	{
		super(Message, ErrorCode);
	}

	public EElXMLError(int ErrorCode, String Format, Object... Params)
	{
		super(formatXMLMessage(Format, Params), ErrorCode);
	}

	protected static String formatXMLMessage(String Format, Object[] Params)
	{
		// Without a {0} marker the format goes to SBStrUtils.format; otherwise each {i} is
		// replaced by the text of Params[i], so "bad {0} at {1}" with ("x", 3) gives "bad x at 3".
		if (Format == null || !Format.contains("{0}"))
			return ObnoRix.Base.SBStrUtils.format(Format, Params);
		String s = Format;
		for (int i = 0; i < Params.length; i++)
			s = s.replace("{" + i + "}", String.valueOf(Params[i]));
		return s;
	}
}
