package ObnoRix.HTTPCommon;

import org.freepascal.rtl.TObject;

/** The parts of a multipart request body, in order. */
public class TElHTTPMultipartList extends TObject
{
	protected final java.util.ArrayList<TElHTTPMultipartPart> FParts = new java.util.ArrayList<TElHTTPMultipartPart>();

	/** Adds a new part and returns it. */
	public TElHTTPMultipartPart add()
	{
		TElHTTPMultipartPart p = new TElHTTPMultipartPart();
		FParts.add(p);
		return p;
	}

	public int getCount()
	{
		return FParts.size();
	}

	public TElHTTPMultipartPart getPart(int Index)
	{
		return FParts.get(Index);
	}
}
