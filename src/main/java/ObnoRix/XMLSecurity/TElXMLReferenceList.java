/*
 * Keeps the References of a SignedInfo in insertion order, with no removal; destroying the list
 * frees each one.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.ArrayList;

import org.freepascal.rtl.TObject;

/** The References of a SignedInfo; the list owns them. */
public class TElXMLReferenceList extends TObject
{
	protected final ArrayList FList = new ArrayList();

	public int add(TElXMLReference Reference)
	{
		return FList.add(Reference);
	}

	public int getCount()
	{
		return FList.getCount();
	}

	public TElXMLReference getReference(int Index)
	{
		return (TElXMLReference)FList.getItem(Index);
	}

	@Override
	public void Destroy()
	{
		// Items are freed one by one before the list empties, so no Reference outlives the list.
		for (int i = 0; i < FList.getCount(); i++)
			getReference(i).Free();
		FList.clear();
		super.Destroy();
	}
}
