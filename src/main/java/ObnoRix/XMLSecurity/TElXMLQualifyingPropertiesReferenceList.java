/*
 * Holds QualifyingPropertiesReference objects in insertion order and frees them when it is cleared
 * or destroyed.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.ArrayList;

import org.freepascal.rtl.TObject;

/** A list that owns its QualifyingPropertiesReference elements. */
public class TElXMLQualifyingPropertiesReferenceList extends TObject
{
	protected final ArrayList FList = new ArrayList();

	public int add(TElXMLQualifyingPropertiesReference Item)
	{
		return FList.add(Item);
	}

	public void clear()
	{
		// Each item is freed before the list drops it, so callers must not keep using items after
		// clear.
		for (int i = 0; i < FList.getCount(); i++)
			getQualifyingPropertiesReference(i).Free();
		FList.clear();
	}

	public int getCount()
	{
		return FList.getCount();
	}

	public TElXMLQualifyingPropertiesReference getQualifyingPropertiesReference(int Index)
	{
		return (TElXMLQualifyingPropertiesReference)FList.getItem(Index);
	}

	@Override
	public void Destroy()
	{
		// Destroying runs clear, which frees every item held.
		clear();
		super.Destroy();
	}
}
