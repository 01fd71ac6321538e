package ObnoRix.HTTPClient;

import org.freepascal.rtl.TObject;

/** A string kept as an object (a cached authorization header). */
public class TElStringValue extends TObject
{
	protected String FValue;

	public TElStringValue(String Value)
	{
		FValue = Value;
	}

	public String getValue()
	{
		return FValue;
	}
}
