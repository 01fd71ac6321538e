/*
 * Holds the common request header strings, the credentials and a content range, on top of the
 * length, type, date, cookies and custom headers kept by TElHTTPParams. Strings default to empty
 * and range numbers to -1. assign copies every field from Source after the inherited ones, and
 * getCookie turns the cookie lines into one header value.
 */
package ObnoRix.HTTPCommon;

/** Request header values and credentials; an empty value sends no header. */
public class TElHTTPCustomRequestParams extends TElHTTPParams
{
	protected String FAccept = "";
	protected String FAcceptCharset = "";
	protected String FAcceptLanguage = "";
	protected String FAuthorization = "";
	protected String FConnection = "";
	protected String FFrom = "";
	protected String FHost = "";
	protected String FIfMatch = "";
	protected String FIfNoneMatch = "";
	protected String FReferer = "";
	protected String FUserAgent = "";
	protected String FUsername = "";
	protected String FPassword = "";
	/**
	 * Start, end and full size of the range; -1 means unset.
	 */
	protected long FContentRangeStart = -1;
	protected long FContentRangeEnd = -1;
	protected long FContentRangeFullSize = -1;

	/**
	 * The base call first takes the length, type, date, cookies and custom headers; only then come
	 * the fields of this class.
	 */
	public void assign(TElHTTPCustomRequestParams Source)
	{
		super.assign(Source);
		FAccept = Source.FAccept;
		FAcceptCharset = Source.FAcceptCharset;
		FAcceptLanguage = Source.FAcceptLanguage;
		FAuthorization = Source.FAuthorization;
		FConnection = Source.FConnection;
		FFrom = Source.FFrom;
		FHost = Source.FHost;
		FIfMatch = Source.FIfMatch;
		FIfNoneMatch = Source.FIfNoneMatch;
		FReferer = Source.FReferer;
		FUserAgent = Source.FUserAgent;
		FUsername = Source.FUsername;
		FPassword = Source.FPassword;
		FContentRangeStart = Source.FContentRangeStart;
		FContentRangeEnd = Source.FContentRangeEnd;
		FContentRangeFullSize = Source.FContentRangeFullSize;
	}

	/** The Cookie header value built from getCookies(). */
	public String getCookie()
	{
		// Splits the cookie list text at CRLF and joins the lines with "; ", so lines "a=1" and
		// "b=2" give "a=1; b=2". An empty list gives "" without calling getText.
		return getCookies().getCount() == 0 ? "" : String.join("; ", getCookies().getText().split("\r\n"));
	}

	public String getAccept()
	{
		return FAccept;
	}

	public String getAcceptCharset()
	{
		return FAcceptCharset;
	}

	public String getAcceptLanguage()
	{
		return FAcceptLanguage;
	}

	public String getAuthorization()
	{
		return FAuthorization;
	}

	public String getConnection()
	{
		return FConnection;
	}

	public void setConnection(String Value)
	{
		FConnection = Value;
	}

	public String getFrom()
	{
		return FFrom;
	}

	public String getHost()
	{
		return FHost;
	}

	public String getIfMatch()
	{
		return FIfMatch;
	}

	public String getIfNoneMatch()
	{
		return FIfNoneMatch;
	}

	public String getReferer()
	{
		return FReferer;
	}

	public String getUserAgent()
	{
		return FUserAgent;
	}

	public void setUserAgent(String Value)
	{
		FUserAgent = Value;
	}

	public String getUsername()
	{
		return FUsername;
	}

	public void setUsername(String Value)
	{
		FUsername = Value;
	}

	public String getPassword()
	{
		return FPassword;
	}

	public void setPassword(String Value)
	{
		FPassword = Value;
	}

	public long getContentRangeStart()
	{
		return FContentRangeStart;
	}

	public long getContentRangeEnd()
	{
		return FContentRangeEnd;
	}

	public long getContentRangeFullSize()
	{
		return FContentRangeFullSize;
	}

}
