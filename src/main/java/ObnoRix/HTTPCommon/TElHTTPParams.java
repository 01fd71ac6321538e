package ObnoRix.HTTPCommon;

import java.util.Date;

import ObnoRix.Base.TElStringList;

import org.freepascal.rtl.TObject;

/** Header values shared by requests: length (-1 when unset), type, date (time 0 when unset), cookies, custom headers. */
public class TElHTTPParams extends TObject
{
	protected long FContentLength = -1;
	protected String FContentType = "";
	protected Date FDate = new Date(0L);
	protected final TElStringList FCookies = new TElStringList();
	protected final TElStringList FCustomHeaders = new TElStringList();

	public void assign(TElHTTPParams Source)
	{
		FContentLength = Source.FContentLength;
		FContentType = Source.FContentType;
		FDate = Source.FDate;
		FCookies.assign(Source.FCookies);
		FCustomHeaders.assign(Source.FCustomHeaders);
	}

	public long getContentLength()
	{
		return FContentLength;
	}

	public void setContentLength(long Value)
	{
		FContentLength = Value;
	}

	public String getContentType()
	{
		return FContentType;
	}

	public void setContentType(String Value)
	{
		FContentType = Value;
	}

	public Date getDate()
	{
		return FDate;
	}

	public void setDate(Date Value)
	{
		FDate = Value;
	}

	/** Cookies to send, one "name=value" per line. */
	public TElStringList getCookies()
	{
		return FCookies;
	}

	/** Extra header lines ("Name: value"), merged over the built-in ones. */
	public TElStringList getCustomHeaders()
	{
		return FCustomHeaders;
	}
}
