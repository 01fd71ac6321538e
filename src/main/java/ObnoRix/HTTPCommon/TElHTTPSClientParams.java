/*
 * Carries the state of one HTTP request: redirect and reconnect flags, content length and type,
 * the current, new and relocation URLs, method and status code as ints, and two object lists for
 * data and sent streams. Each member is a field accessor. The two stream lists have setters but no
 * getters in this class.
 */
package ObnoRix.HTTPCommon;

import ObnoRix.Base.TSBObjectList;

import org.freepascal.rtl.TObject;

/** The request state an HTTP client hands to its SAML adapter and reads back from it. */
public class TElHTTPSClientParams extends TObject
{
	protected boolean FAllowRedirection;
	protected boolean FDoReconnect;
	protected boolean FIntoDataRedirection;
	/**
	 * -1 until set.
	 */
	protected long FContentLength = -1;
	protected String FContentType = "";
	protected String FNewURL = "";
	protected String FRelocationURL = "";
	protected String FURL = "";
	/**
	 * Method and status code are plain ints, 0 until set.
	 */
	protected int FRequestMethod;
	protected int FServerStatusCode;
	/**
	 * Lists are stored as given, not copied, and are null until set.
	 */
	protected TSBObjectList FDataStreams;
	protected TSBObjectList FSentStreams;

	public boolean getAllowRedirection()
	{
		return FAllowRedirection;
	}

	public void setAllowRedirection(boolean Value)
	{
		FAllowRedirection = Value;
	}

	public boolean getDoReconnect()
	{
		return FDoReconnect;
	}

	public void setDoReconnect(boolean Value)
	{
		FDoReconnect = Value;
	}

	public boolean getIntoDataRedirection()
	{
		return FIntoDataRedirection;
	}

	public void setIntoDataRedirection(boolean Value)
	{
		FIntoDataRedirection = Value;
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

	public String getNewURL()
	{
		return FNewURL;
	}

	public void setNewURL(String Value)
	{
		FNewURL = Value;
	}

	public String getRelocationURL()
	{
		return FRelocationURL;
	}

	public void setRelocationURL(String Value)
	{
		FRelocationURL = Value;
	}

	public String getURL()
	{
		return FURL;
	}

	public void setURL(String Value)
	{
		FURL = Value;
	}

	public int getRequestMethod()
	{
		return FRequestMethod;
	}

	public void setRequestMethod(int Value)
	{
		FRequestMethod = Value;
	}

	public int getServerStatusCode()
	{
		return FServerStatusCode;
	}

	public void setServerStatusCode(int Value)
	{
		FServerStatusCode = Value;
	}

	public void setDataStreams(TSBObjectList Value)
	{
		FDataStreams = Value;
	}

	public void setSentStreams(TSBObjectList Value)
	{
		FSentStreams = Value;
	}
}
