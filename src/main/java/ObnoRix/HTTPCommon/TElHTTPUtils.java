package ObnoRix.HTTPCommon;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.util.Date;
import java.util.Locale;

import ObnoRix.Base.TElStringList;

/** Header list and HTTP date helpers. */
public class TElHTTPUtils
{
	private static final DateTimeFormatter[] DateFormats = {
		DateTimeFormatter.RFC_1123_DATE_TIME,
		DateTimeFormatter.ofPattern("EEEE, dd-MMM-yy HH:mm:ss zzz", Locale.US),
		new DateTimeFormatterBuilder().appendPattern("EEE MMM ").padNext(2).appendPattern("d HH:mm:ss yyyy").toFormatter(Locale.US).withZone(ZoneOffset.UTC),
		DateTimeFormatter.ofPattern("EEE, dd-MMM-yyyy HH:mm:ss zzz", Locale.US)};

	/** RFC 1123 form, e.g. "Sun, 06 Nov 1994 08:49:37 GMT". */
	public static String dateTimeToHTTPTime(Date Value)
	{
		return DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.ofInstant(Value.toInstant(), ZoneOffset.UTC));
	}

	/** Parses the RFC 1123, RFC 850 and asctime forms (and the cookie form with dashes); raises EElHTTPSError otherwise. */
	public static Date httpTimeToDateTime(String Value)
	{
		String v = Value == null ? "" : Value.trim();
		for (DateTimeFormatter f : DateFormats)
		{
			try
			{
				return Date.from(ZonedDateTime.parse(v, f).toInstant());
			}
			catch (java.time.DateTimeException e)
			{
				// try the next form
			}
		}
		throw new EElHTTPSError("Invalid date/time value");
	}

	private static int indexOfHeader(TElStringList Headers, String Name)
	{
		for (int i = 0; i < Headers.getCount(); i++)
		{
			String s = Headers.getString(i);
			int p = s.indexOf(':');
			if (p > 0 && s.substring(0, p).trim().equalsIgnoreCase(Name.trim()))
				return i;
		}
		return -1;
	}

	/** The value of the first "Name: value" line, "" when absent. */
	public static String getHeaderByName(TElStringList Headers, String Name)
	{
		int i = indexOfHeader(Headers, Name);
		return i < 0 ? "" : Headers.getString(i).substring(Headers.getString(i).indexOf(':') + 1).trim();
	}

	/** Replaces the first line of the header, or adds one. */
	public static void setHeaderByName(TElStringList Headers, String Name, String Value)
	{
		int i = indexOfHeader(Headers, Name);
		if (i < 0)
			Headers.add(Name + ": " + Value);
		else
		{
			Headers.removeAt(i);
			Headers.insert(i, Name + ": " + Value);
		}
	}

	/** Sets every "Name: value" line of Source in Dest; lines without a name are added as they are. */
	public static void mergeHeaders(TElStringList Source, TElStringList Dest)
	{
		for (int i = 0; i < Source.getCount(); i++)
		{
			String s = Source.getString(i);
			int p = s.indexOf(':');
			if (p > 0)
				setHeaderByName(Dest, s.substring(0, p).trim(), s.substring(p + 1).trim());
			else
				Dest.add(s);
		}
	}
}
