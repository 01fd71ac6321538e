package ObnoRix.Base;

import java.io.ByteArrayOutputStream;

import org.freepascal.rtl.TObject;

/** A DER element: its tag byte (constructed bit included, e.g. 48 for SEQUENCE) and content. */
public abstract class TElASN1CustomTag extends TObject
{
	protected byte FTagId;

	public byte getTagId()
	{
		return FTagId;
	}

	public boolean getIsConstrained()
	{
		return false;
	}

	public boolean checkType(byte TagId, boolean Constrained)
	{
		return FTagId == TagId && getIsConstrained() == Constrained;
	}

	/** The content octets (for a constrained tag: the encoded fields). */
	protected abstract byte[] contentBytes();

	/** The whole DER encoding. */
	public byte[] getEncoded()
	{
		byte[] c = contentBytes();
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.write(FTagId);
		if (c.length < 128)
			o.write(c.length);
		else
		{
			int n = c.length > 0xFFFFFF ? 4 : c.length > 0xFFFF ? 3 : c.length > 0xFF ? 2 : 1;
			o.write(0x80 | n);
			for (int i = n - 1; i >= 0; i--)
				o.write(c.length >>> (8 * i));
		}
		o.write(c, 0, c.length);
		return o.toByteArray();
	}

	/** Writes the encoding; with Size too small only the needed Size is reported and false returned. */
	public boolean saveToBuffer(byte[][] Buffer, int Index, int[] Size)
	{
		byte[] e = getEncoded();
		if (Size[0] < e.length || Buffer[0] == null || Buffer[0].length < Index + e.length)
		{
			Size[0] = e.length;
			return false;
		}
		System.arraycopy(e, 0, Buffer[0], Index, e.length);
		Size[0] = e.length;
		return true;
	}
}
