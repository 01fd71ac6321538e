package ObnoRix.Base;

import org.freepascal.rtl.TObject;

/** A certificate storage held in memory. */
public class TElMemoryCertStorage extends TElCustomCertStorage
{
	public TElMemoryCertStorage(TObject Owner)
	{
		super(Owner);
	}
}
