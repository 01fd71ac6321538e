/*
 * Holds what describes one part of a multipart body: form field name and value, file name, the
 * Content-* part headers and extra header lines, plus an optional data stream and whether it is to
 * be closed. Strings default to empty and the stream to null.
 */
package ObnoRix.HTTPCommon;

import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElStringList;

import org.freepascal.rtl.TObject;

/** One part of a multipart body: a field value or a stream, with its part headers. */
public class TElHTTPMultipartPart extends TObject
{
	protected String FFieldName = "";
	protected String FFieldValue = "";
	protected String FFilename = "";
	protected String FContentType = "";
	protected String FContentID = "";
	protected String FContentDisposition = "";
	protected String FContentDescription = "";
	protected String FContentTransferEncoding = "";
	/**
	 * Null until setStream gives one.
	 */
	protected TElStream FStream;
	protected boolean FCloseStream;
	/**
	 * A fixed list object; callers add lines through getCustomHeaders rather than replacing it.
	 */
	protected final TElStringList FCustomHeaders = new TElStringList();

	public String getFieldName()
	{
		return FFieldName;
	}

	public void setFieldName(String Value)
	{
		FFieldName = Value;
	}

	public String getFieldValue()
	{
		return FFieldValue;
	}

	public void setFieldValue(String Value)
	{
		FFieldValue = Value;
	}

	public String getFilename()
	{
		return FFilename;
	}

	public void setFilename(String Value)
	{
		FFilename = Value;
	}

	public String getContentType()
	{
		return FContentType;
	}

	public void setContentType(String Value)
	{
		FContentType = Value;
	}

	public String getContentID()
	{
		return FContentID;
	}

	public void setContentID(String Value)
	{
		FContentID = Value;
	}

	public String getContentDisposition()
	{
		return FContentDisposition;
	}

	public String getContentDescription()
	{
		return FContentDescription;
	}

	public String getContentTransferEncoding()
	{
		return FContentTransferEncoding;
	}

	public void setContentTransferEncoding(String Value)
	{
		FContentTransferEncoding = Value;
	}

	public TElStringList getCustomHeaders()
	{
		return FCustomHeaders;
	}

	public TElStream getStream()
	{
		return FStream;
	}

	public boolean getCloseStream()
	{
		return FCloseStream;
	}

	/** The part's data; with CloseStream the request frees the stream once it is sent. */
	public void setStream(TElStream Stream, boolean CloseStream)
	{
		FStream = Stream;
		FCloseStream = CloseStream;
	}
}
