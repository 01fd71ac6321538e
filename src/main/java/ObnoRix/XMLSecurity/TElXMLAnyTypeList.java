/*
 * Owning list of any-type elements: clear and Destroy call Free on each item before emptying, so
 * an item must not also be owned elsewhere.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.ArrayList;

import org.freepascal.rtl.TObject;

/** A list that owns its XAdES any-type elements. */
public class TElXMLAnyTypeList extends TObject
{
	protected final ArrayList FList = new ArrayList();

	public int add(TElXMLAnyType Item)
	{
		return FList.add(Item);
	}

	public void clear()
	{
		for (int i = 0; i < FList.getCount(); i++)
			((TElXMLAnyType)FList.getItem(i)).Free();
		FList.clear();
	}

	public int getCount()
	{
		return FList.getCount();
	}

	public TElXMLAnyType getItem(int Index)
	{
		return (TElXMLAnyType)FList.getItem(Index);
	}

	@Override
	public void Destroy()
	{
		clear();
		super.Destroy();
	}
}
