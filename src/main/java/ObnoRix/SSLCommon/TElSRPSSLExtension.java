/*
 * Keeps the name as a string and converts it to UTF-8 only when encoding.
 */
package ObnoRix.SSLCommon;

import java.nio.charset.StandardCharsets;

/** srp (RFC 5054, type 12): the user name, UTF-8 with a one-byte length. */
public class TElSRPSSLExtension extends TElCustomSSLExtension
{
	protected String FName = "";

	public TElSRPSSLExtension()
	{
		super(12, null);
	}

	public String getName()
	{
		return FName;
	}

	public void setName(String Value)
	{
		FName = Value == null ? "" : Value;
	}

	@Override
	public void clear()
	{
		FName = "";
	}

	@Override
	public byte[] getExtensionData()
	{
		byte[] b = FName.getBytes(StandardCharsets.UTF_8);
		// Names longer than 255 UTF-8 bytes are cut to their first 255 bytes to fit the one-byte
		// length.
		byte[] r = new byte[Math.min(b.length, 255) + 1];
		r[0] = (byte)(r.length - 1);
		System.arraycopy(b, 0, r, 1, r.length - 1);
		return r;
	}

	@Override
	public void setExtensionData(byte[] Value)
	{
		clear();
		// The declared length must fit in the buffer; e.g. 3 a b c gives abc, and bytes past that
		// length are ignored.
		if (Value != null && Value.length > 0 && (Value[0] & 0xFF) < Value.length)
			FName = new String(Value, 1, Value[0] & 0xFF, StandardCharsets.UTF_8);
	}
}
