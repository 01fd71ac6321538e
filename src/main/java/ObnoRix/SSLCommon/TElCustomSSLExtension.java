package ObnoRix.SSLCommon;

import org.freepascal.rtl.TObject;

/**
 * A hello extension: its type, whether it is sent or was received, and its data. Subclasses encode
 * and parse their own data; the Server flag picks the server's form (set before parsing what the
 * server sent, cleared before writing the client's). This base keeps the data as raw bytes.
 */
public class TElCustomSSLExtension extends TObject
{
	protected boolean FEnabled;
	protected boolean FServer;
	protected int FExtensionType;
	protected byte[] FData = new byte[0];
	private byte[] FDefaultData = new byte[0];

	public TElCustomSSLExtension()
	{
	}

	/** An extension of the given type whose body, until set, is DefaultData (null for none). */
	public TElCustomSSLExtension(int ExtensionType, byte[] DefaultData)
	{
		FExtensionType = ExtensionType;
		if (DefaultData != null)
			FDefaultData = DefaultData;
		FData = FDefaultData.clone();
	}

	public boolean getEnabled()
	{
		return FEnabled;
	}

	public void setEnabled(boolean Value)
	{
		FEnabled = Value;
	}

	public void setServer(boolean Value)
	{
		FServer = Value;
	}

	public int getExtensionType()
	{
		return FExtensionType;
	}

	public void setExtensionType(int Value)
	{
		FExtensionType = Value;
	}

	/** The extension body as sent on the wire. */
	public byte[] getExtensionData()
	{
		return FData.clone();
	}

	/** Parses the extension body; a body that does not parse leaves the content cleared. */
	public void setExtensionData(byte[] Value)
	{
		FData = Value == null ? new byte[0] : Value.clone();
	}

	/** Resets the content to its initial state (the Enabled flag is kept). */
	public void clear()
	{
		FData = FDefaultData.clone();
	}
}
