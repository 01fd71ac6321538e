package ObnoRix.SSLCommon;

/**
 * renegotiation_info (RFC 5746, type 65281): the verify data of the previous handshake with a one-byte
 * length. With UseSignalingCipherSuite the client signals support by TLS_EMPTY_RENEGOTIATION_INFO_SCSV
 * in its first hello instead.
 */
public class TElRenegotiationInfoSSLExtension extends TElCustomSSLExtension
{
	protected byte[] FInfo = new byte[0];
	protected boolean FUseSignalingCipherSuite = true;

	public TElRenegotiationInfoSSLExtension()
	{
		super(65281, null);
	}

	public byte[] getInfo()
	{
		return FInfo;
	}

	public void setInfo(byte[] Value)
	{
		FInfo = Value == null ? new byte[0] : Value.clone();
	}

	public boolean getUseSignalingCipherSuite()
	{
		return FUseSignalingCipherSuite;
	}

	@Override
	public void clear()
	{
		FInfo = new byte[0];
	}

	@Override
	public byte[] getExtensionData()
	{
		byte[] r = new byte[FInfo.length + 1];
		r[0] = (byte)FInfo.length;
		System.arraycopy(FInfo, 0, r, 1, FInfo.length);
		return r;
	}

	@Override
	public void setExtensionData(byte[] Value)
	{
		clear();
		if (Value != null && Value.length > 0 && (Value[0] & 0xFF) == Value.length - 1)
			FInfo = java.util.Arrays.copyOfRange(Value, 1, Value.length);
	}
}
