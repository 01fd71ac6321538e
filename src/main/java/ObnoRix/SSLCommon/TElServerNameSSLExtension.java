/*
 * Keeps a list of server names and converts it to and from the extension body. getExtensionData
 * writes a two-byte list length, then a type byte, a two-byte length and the UTF-8 bytes for each
 * name. setExtensionData clears the list before parsing.
 */
package ObnoRix.SSLCommon;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/** server_name (RFC 6066, type 0): the client lists host names; the server answers with an empty body. */
public class TElServerNameSSLExtension extends TElCustomSSLExtension
{
	protected final java.util.ArrayList<TElSSLServerName> FNames = new java.util.ArrayList<>();

	public TElServerNameSSLExtension()
	{
		super(0, null);
	}

	public int add()
	{
		FNames.add(new TElSSLServerName());
		return FNames.size() - 1;
	}

	public int getCount()
	{
		return FNames.size();
	}

	public TElSSLServerName getName(int Index)
	{
		return FNames.get(Index);
	}

	@Override
	public void clear()
	{
		FNames.clear();
	}

	@Override
	public byte[] getExtensionData()
	{
		// On the server side the body is empty whatever the list holds.
		if (FServer)
			return new byte[0];
		ByteArrayOutputStream list = new ByteArrayOutputStream();
		for (TElSSLServerName n : FNames)
		{
			byte[] b = n.getName().getBytes(StandardCharsets.UTF_8);
			list.write(n.getNameType().ordinal());
			list.write(b.length >> 8);
			list.write(b.length);
			list.write(b, 0, b.length);
		}
		byte[] l = list.toByteArray();
		byte[] r = new byte[l.length + 2];
		r[0] = (byte)(l.length >> 8);
		r[1] = (byte)l.length;
		System.arraycopy(l, 0, r, 2, l.length);
		return r;
	}

	@Override
	public void setExtensionData(byte[] Value)
	{
		clear();
		if (Value == null || Value.length < 2)
			return;
		// The declared list length is capped at the bytes present: for example, 20 bytes declaring
		// 100 give end 20, and parsing stops at the first name that runs past end.
		int end = Math.min(Value.length, 2 + (((Value[0] & 0xFF) << 8) | (Value[1] & 0xFF)));
		int p = 2;
		while (p + 3 <= end)
		{
			int len = ((Value[p + 1] & 0xFF) << 8) | (Value[p + 2] & 0xFF);
			if (p + 3 + len > end)
				break;
			// Only type 0 entries are added; other types are skipped over by their length.
			if (Value[p] == 0)
				getName(add()).setName(new String(Value, p + 3, len, StandardCharsets.UTF_8));
			p += 3 + len;
		}
	}
}
