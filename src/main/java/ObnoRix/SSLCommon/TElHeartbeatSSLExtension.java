/*
 * Holds one mode byte that getExtensionData writes as the whole body.
 */
package ObnoRix.SSLCommon;

/** heartbeat (RFC 6520, type 15): one mode byte, 1 peer_allowed_to_send or 2 peer_not_allowed_to_send. */
public class TElHeartbeatSSLExtension extends TElCustomSSLExtension
{
	protected byte FMode = 1;

	public TElHeartbeatSSLExtension()
	{
		super(15, null);
	}

	public byte getMode()
	{
		return FMode;
	}

	public void setMode(byte Value)
	{
		FMode = Value;
	}

	@Override
	public void clear()
	{
		FMode = 1;
	}

	@Override
	public byte[] getExtensionData()
	{
		return new byte[] {FMode};
	}

	@Override
	public void setExtensionData(byte[] Value)
	{
		// Any body that is not exactly one byte reads as mode 2, while clear() goes back to 1.
		FMode = (Value != null && Value.length == 1) ? Value[0] : 2;
	}
}
