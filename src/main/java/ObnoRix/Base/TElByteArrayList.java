/*
 * Keeps byte arrays in insertion order without copying them, so a caller changing an array also
 * changes the list entry. add returns the new index, and indexOf finds the first entry equal in
 * content.
 */
package ObnoRix.Base;

import java.util.Arrays;

import org.freepascal.rtl.TObject;

/** List of byte arrays; indexOf compares contents. */
public class TElByteArrayList extends TObject
{
	protected final java.util.ArrayList<byte[]> FList = new java.util.ArrayList<byte[]>();

	static
	{
		fpc_init_typed_consts_helper();
	}

	public int add(byte[] Item)
	{
		FList.add(Item);
		return FList.size() - 1;
	}

	public void insert(int Index, byte[] Item)
	{
		FList.add(Index, Item);
	}

	public void delete(int Index)
	{
		FList.remove(Index);
	}

	public void clear()
	{
		FList.clear();
	}

	public int getCount()
	{
		return FList.size();
	}

	public byte[] getItem(int Index)
	{
		return FList.get(Index);
	}

	public void setItem(int Index, byte[] Item)
	{
		FList.set(Index, Item);
	}

	public int indexOf(byte[] Item)
	{
		// Arrays.equals also treats two nulls as equal, so a null Item matches the first null
		// entry.
		for (int i = 0; i < FList.size(); i++)
			if (Arrays.equals(FList.get(i), Item))
				return i;
		return -1;
	}

	public static void fpc_init_typed_consts_helper()
	{
	}
}
