/*
 * Keeps one flag per possible one-byte point format code; parsing and encoding both go through
 * that table, so duplicates collapse and codes come out ascending.
 */
package ObnoRix.SSLCommon;

/** ec_point_formats (RFC 8422, type 11): a one-byte-length list of point format codes (0 uncompressed). */
public class TElECPointsSSLExtension extends TElCustomSSLExtension
{
	protected final boolean[] FPoints = new boolean[256];

	public TElECPointsSSLExtension()
	{
		super(11, null);
	}

	public boolean getPointType(byte Index)
	{
		return FPoints[Index & 0xFF];
	}

	public void setPointType(byte Index, boolean Enabled)
	{
		FPoints[Index & 0xFF] = Enabled;
	}

	@Override
	public void clear()
	{
		java.util.Arrays.fill(FPoints, false);
	}

	@Override
	public byte[] getExtensionData()
	{
		// 257 bytes fit the length byte plus all 256 codes; the copy trims to n + 1, e.g. only
		// code 0 enabled gives 1 0.
		byte[] r = new byte[257];
		int n = 0;
		for (int i = 0; i < 256; i++)
			if (FPoints[i])
				r[++n] = (byte)i;
		r[0] = (byte)n;
		return java.util.Arrays.copyOf(r, n + 1);
	}

	@Override
	public void setExtensionData(byte[] Value)
	{
		clear();
		if (Value == null || Value.length == 0)
			return;
		for (int i = 1; i < Math.min(Value.length, 1 + (Value[0] & 0xFF)); i++)
			FPoints[Value[i] & 0xFF] = true;
	}
}
