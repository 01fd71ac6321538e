package ObnoRix.Base;

import java.util.HashMap;

import org.freepascal.rtl.TObject;

/** Objects by string key; adding under an existing key replaces its object. */
public class TElDictionary extends TObject
{
	protected final HashMap<String, TObject> FItems = new HashMap<String, TObject>();

	public void add(String Key, TObject Value)
	{
		FItems.put(Key, Value);
	}

	public boolean containsKey(String Key)
	{
		return FItems.containsKey(Key);
	}

	/** The object under Key, null when absent. */
	public TObject getItem(String Key)
	{
		return FItems.get(Key);
	}

	public void clear()
	{
		FItems.clear();
	}
}
