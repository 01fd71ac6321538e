package ObnoRix.HTTPCommon;

import java.nio.charset.StandardCharsets;

import org.freepascal.rtl.TObject;

/** A WebSocket frame as received, or a whole message put together from its fragments. */
public class TElWebSocketMessage extends TObject
{
	protected int FOpcode;
	protected boolean FFinal;
	protected boolean FMask;
	protected byte[] FData;

	public TElWebSocketMessage(int Opcode, boolean Final, boolean Mask, byte[] Data)
	{
		FOpcode = Opcode;
		FFinal = Final;
		FMask = Mask;
		FData = Data;
	}

	/** 0 continuation, 1 text, 2 binary, 8 close, 9 ping, 10 pong. */
	public int getOpcode()
	{
		return FOpcode;
	}

	public boolean getFinal()
	{
		return FFinal;
	}

	/** Whether the frame came masked. */
	public boolean getMask()
	{
		return FMask;
	}

	public byte[] getData()
	{
		return FData;
	}

	public String getText()
	{
		return new String(FData, StandardCharsets.UTF_8);
	}
}
