/*
 * Reads and writes the text of a wsu element as a UTC java.util.Date. getValueUTC parses ISO-8601
 * text with an offset, and turns a missing element or blank text into SBUtils.emptyDateTime.
 * setValueUTC needs an element already present, from loading or from the parent constructor, and
 * replaces its text with a UTC value ending in Z.
 */
package ObnoRix.XMLSecurity;

import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.Date;
import java.util.TimeZone;

import ObnoRix.Base.SBUtils;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

/** A wsu element holding a UTC time (xsd:dateTime, as Created and Expires of a Timestamp). */
public class TElXMLWSUDateTime extends TElXMLWSSEElement
{
	public TElXMLWSUDateTime(String AName)
	{
		super(AName);
		// The base constructor's namespace is overridden so the element lands in the wsu
		// namespace.
		FNamespaceURI = SBXMLWSSCore.WSU_NS;
	}

	public TElXMLWSUDateTime(TElXMLDOMElement ParentElement, String AName)
	{
		this(AName);
		if (ParentElement == null)
			throw new EElXMLWSSError(725003, "No XML element available.");
		FXMLElement = ParentElement.getOwnerDocument().createElementNS(FNamespaceURI, AName);
		ParentElement.appendChild(FXMLElement);
	}

	private static SimpleDateFormat format(String Pattern)
	{
		SimpleDateFormat f = new SimpleDateFormat(Pattern);
		// Fixing the zone to UTC keeps the literal Z in the patterns true whatever the JVM's
		// default zone is.
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f;
	}

	public Date getValueUTC()
	{
		if (FXMLElement == null)
			return SBUtils.emptyDateTime();
		String s = SBXMLUtils.getTextFromXMLElement(FXMLElement);
		if (s.length() == 0)
			return SBUtils.emptyDateTime();
		try
		{
			// Text without an offset or Z, such as a bare local time, fails to parse and raises
			// the invalid value error.
			return Date.from(OffsetDateTime.parse(s).toInstant());
		}
		catch (DateTimeParseException e)
		{
			throw new EElXMLWSSError(729359, "Invalid date and time value ({0})", s);
		}
	}

	public void setValueUTC(Date Value)
	{
		if (FXMLElement == null)
			throw new EElXMLWSSError(729346, "Token is not loaded");
		TElXMLDOMNode n;
		// All existing children are removed first so the new text does not join the old.
		while ((n = FXMLElement.getFirstChild()) != null)
			FXMLElement.getNode().removeChild(n.getNode());
		// Milliseconds are written only when present: a time 12.250 seconds past a minute ends in
		// :12.250Z, and one of exactly 12 seconds ends in :12Z.
		SBXMLUtils.addTextToXMLElement(format(Value.getTime() % 1000 == 0 ? "yyyy-MM-dd'T'HH:mm:ss'Z'" : "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").format(Value), FXMLElement);
	}
}
