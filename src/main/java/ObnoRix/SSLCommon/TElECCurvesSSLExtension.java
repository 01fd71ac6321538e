/*
 * Keeps the enabled curve ids as bits indexed by id, so duplicates collapse and getExtensionData
 * always writes the ids in ascending order.
 */
package ObnoRix.SSLCommon;

import java.util.BitSet;

/** supported_groups / elliptic_curves (RFC 8422, type 10): a two-byte-length list of two-byte TLS curve ids. */
public class TElECCurvesSSLExtension extends TElCustomSSLExtension
{
	protected final BitSet FCurves = new BitSet();

	public TElECCurvesSSLExtension()
	{
		super(10, null);
	}

	/** Index is the TLS named-curve id. */
	public boolean isCurveEnabled(int Index)
	{
		// The guard avoids BitSet.get's exception on a negative index; such ids read as disabled.
		return Index >= 0 && FCurves.get(Index);
	}

	public void setCurves(int Index, boolean Enabled)
	{
		FCurves.set(Index, Enabled);
	}

	@Override
	public void clear()
	{
		FCurves.clear();
	}

	@Override
	public byte[] getExtensionData()
	{
		int n = FCurves.cardinality();
		byte[] r = new byte[2 + 2 * n];
		r[0] = (byte)((2 * n) >> 8);
		r[1] = (byte)(2 * n);
		int p = 2;
		// Example: curves 23 and 24 enabled give n 2 and the bytes 0 4 0 23 0 24.
		for (int c = FCurves.nextSetBit(0); c >= 0; c = FCurves.nextSetBit(c + 1))
		{
			r[p++] = (byte)(c >> 8);
			r[p++] = (byte)c;
		}
		return r;
	}

	@Override
	public void setExtensionData(byte[] Value)
	{
		clear();
		if (Value == null || Value.length < 2)
			return;
		// The list ends at the declared length or the buffer end, whichever comes first; a
		// trailing odd byte is ignored.
		int end = Math.min(Value.length, 2 + (((Value[0] & 0xFF) << 8) | (Value[1] & 0xFF)));
		for (int p = 2; p + 1 < end; p += 2)
			FCurves.set(((Value[p] & 0xFF) << 8) | (Value[p + 1] & 0xFF));
	}
}
