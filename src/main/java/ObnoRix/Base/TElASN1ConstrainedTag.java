/*
 * Parses a run of DER elements into a tree of fields and writes them back out. A constructed
 * element (tag bit 0x20) becomes a nested TElASN1ConstrainedTag whose fields are parsed from its
 * content, and a primitive one becomes a TElASN1SimpleTag holding a copy of its bytes.
 * contentBytes concatenates each field's getEncoded, so a loaded tree encodes back to its
 * definite-length DER.
 */
package ObnoRix.Base;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * A constructed DER element holding fields. A tag made by createInstance and loaded with loadFromBuffer
 * holds the top-level elements found in the buffer.
 */
public class TElASN1ConstrainedTag extends TElASN1CustomTag
{
	protected final java.util.ArrayList<TElASN1CustomTag> FFields = new ArrayList<TElASN1CustomTag>();

	public static TElASN1ConstrainedTag createInstance()
	{
		return new TElASN1ConstrainedTag();
	}

	@Override
	public boolean getIsConstrained()
	{
		return true;
	}

	public int getCount()
	{
		return FFields.size();
	}

	public TElASN1CustomTag getField(int Index)
	{
		return FFields.get(Index);
	}

	/** Parses the DER elements in Size bytes at Index into fields; false when they are malformed. */
	public boolean loadFromBuffer(byte[] Buffer, int Index, int Size)
	{
		FFields.clear();
		try
		{
			parse(this, Buffer, Index, Index + Size);
			return true;
		}
		catch (RuntimeException e)
		{
			// Clears again so that a parse that fails partway leaves no partly filled fields.
			FFields.clear();
			return false;
		}
	}

	private static void parse(TElASN1ConstrainedTag Owner, byte[] B, int Pos, int End)
	{
		while (Pos < End)
		{
			byte tag = B[Pos++];
			// Low five bits all set mean a multi-byte tag number, which this parser does not read.
			if ((tag & 0x1F) == 0x1F)
				throw new EObnoRixError("High tag numbers are not supported");
			int len = B[Pos++] & 0xFF;
			// Long form: the low seven bits count the length bytes that follow, for example 0x82
			// 0x01 0x00 gives 256.
			if (len > 0x80)
			{
				int n = len & 0x7F;
				if (n > 4)
					throw new EObnoRixError("Bad length");
				len = 0;
				for (int i = 0; i < n; i++)
					len = (len << 8) | (B[Pos++] & 0xFF);
			}
			else if (len == 0x80)
				throw new EObnoRixError("Indefinite length");
			// A four-byte length with its top bit set comes out negative here and is rejected.
			if (len < 0 || Pos + len > End)
				throw new EObnoRixError("Element runs past the buffer");
			// Only the constructed bit decides whether the content is parsed further or kept as
			// raw bytes.
			if ((tag & 0x20) != 0)
			{
				TElASN1ConstrainedTag t = new TElASN1ConstrainedTag();
				t.FTagId = tag;
				parse(t, B, Pos, Pos + len);
				Owner.FFields.add(t);
			}
			else
				Owner.FFields.add(new TElASN1SimpleTag(tag, Arrays.copyOfRange(B, Pos, Pos + len)));
			Pos += len;
		}
	}

	@Override
	protected byte[] contentBytes()
	{
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		for (TElASN1CustomTag f : FFields)
			o.writeBytes(f.getEncoded());
		return o.toByteArray();
	}
}
