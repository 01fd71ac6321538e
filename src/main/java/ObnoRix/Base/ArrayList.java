package ObnoRix.Base;

import java.util.Comparator;

import org.freepascal.rtl.TObject;

/** A list of objects; add returns the new item's index. */
public class ArrayList extends TObject
{
	protected final java.util.ArrayList<Object> FItems = new java.util.ArrayList<Object>();

	public int add(Object Item)
	{
		FItems.add(Item);
		return FItems.size() - 1;
	}

	public void insert(int Index, Object Item)
	{
		FItems.add(Index, Item);
	}

	public int getCount()
	{
		return FItems.size();
	}

	public Object getItem(int Index)
	{
		return FItems.get(Index);
	}

	public void setItem(int Index, Object Item)
	{
		FItems.set(Index, Item);
	}

	public int indexOf(Object Item)
	{
		return FItems.indexOf(Item);
	}

	public void removeAt(int Index)
	{
		FItems.remove(Index);
	}

	public void clear()
	{
		FItems.clear();
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
	public void sort(Comparator Comparer)
	{
		FItems.sort(Comparer);
	}
}
