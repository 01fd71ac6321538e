package ObnoRix.Base;

import java.util.ArrayList;

import org.freepascal.rtl.TObject;

/** A distinguished name as a list of attribute types (OID DER content), values and value tags. */
public class TElRelativeDistinguishedName extends TObject
{
	protected final ArrayList<byte[]> FTypes = new ArrayList<byte[]>();
	protected final ArrayList<byte[]> FValues = new ArrayList<byte[]>();
	protected final ArrayList<Byte> FTags = new ArrayList<Byte>();

	public int getCount()
	{
		return FTypes.size();
	}

	public byte[] getOID(int Index)
	{
		return FTypes.get(Index);
	}

	public byte[] getValue(int Index)
	{
		return FValues.get(Index);
	}

	public byte getTag(int Index)
	{
		return FTags.get(Index);
	}

	/** Loads a Name (SEQUENCE OF SET OF SEQUENCE { type, value }); false when the tag has another shape. */
	public boolean loadFromTag(TElASN1ConstrainedTag Tag, boolean IgnoreTopSequence)
	{
		FTypes.clear();
		FValues.clear();
		FTags.clear();
		for (int i = 0; i < Tag.getCount(); i++)
		{
			if (!Tag.getField(i).checkType((byte) 0x31, true))
				return false;
			TElASN1ConstrainedTag set = (TElASN1ConstrainedTag) Tag.getField(i);
			for (int j = 0; j < set.getCount(); j++)
			{
				if (!set.getField(j).checkType((byte) 0x30, true))
					return false;
				TElASN1ConstrainedTag atv = (TElASN1ConstrainedTag) set.getField(j);
				if (atv.getCount() != 2 || !atv.getField(0).checkType((byte) 6, false) || atv.getField(1).getIsConstrained())
					return false;
				FTypes.add(((TElASN1SimpleTag) atv.getField(0)).getContent());
				FValues.add(((TElASN1SimpleTag) atv.getField(1)).getContent());
				FTags.add(atv.getField(1).getTagId());
			}
		}
		return true;
	}
}
