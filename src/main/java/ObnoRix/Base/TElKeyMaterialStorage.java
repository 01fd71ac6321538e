/*
 * Keeps public key materials in an ordered list that add, getKeys and importFrom share; valid
 * indexes run from 0 to getCount() - 1.
 */
package ObnoRix.Base;

import org.freepascal.rtl.TObject;

/** A list of key materials. */
public class TElKeyMaterialStorage extends TObject
{
	protected final java.util.ArrayList<TElPublicKeyMaterial> FKeys = new java.util.ArrayList<TElPublicKeyMaterial>();

	public TElKeyMaterialStorage(TObject Owner)
	{
	}

	public int add(TElPublicKeyMaterial Key)
	{
		FKeys.add(Key);
		// Index of the new entry, e.g. 2 after two earlier adds.
		return FKeys.size() - 1;
	}

	public void clear()
	{
		FKeys.clear();
	}

	public int getCount()
	{
		return FKeys.size();
	}

	public TElPublicKeyMaterial getKeys(int Index)
	{
		return FKeys.get(Index);
	}

	public void importFrom(TElKeyMaterialStorage Storage)
	{
		FKeys.addAll(Storage.FKeys);
	}
}
