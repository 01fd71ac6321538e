package ObnoRix.HTTPCommon;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;

import ObnoRix.Base.SBEncoding;
import ObnoRix.Base.SBRandom;
import ObnoRix.Base.SBUtils;
import ObnoRix.SSLCommon.TElSSLClass;
import ObnoRix.SSLCommon.TSBDataEvent;

import org.freepascal.rtl.TObject;

/**
 * A WebSocket endpoint (RFC 6455) over a TLS/plain control: frames data to send (masked in
 * client mode 0), parses what the control delivers, answers pings and closes, and queues text,
 * binary and pong messages for receive().
 */
public abstract class TElWebSocketBase extends TObject
{
	public static final int opContinuation = 0, opText = 1, opBinary = 2, opClose = 8, opPing = 9, opPong = 10;

	protected TElSSLClass FControl;
	protected boolean FOwnControl;
	protected Object FTag;
	protected boolean FOwnTag;
	protected int FMode;
	protected String FProtocolStr = "";
	protected String FExtensionsStr = "";
	protected String FPeerSubProtocolStr = "";
	protected String FPeerExtensionsStr = "";
	protected byte[] FInput = new byte[0];
	protected int FFragmentOpcode;
	protected final ByteArrayOutputStream FFragments = new ByteArrayOutputStream();
	protected final ArrayDeque<TElWebSocketMessage> FMessages = new ArrayDeque<TElWebSocketMessage>();
	protected boolean FCloseSent;
	protected boolean FClosed;
	protected int FCloseCode;

	protected TElWebSocketBase()
	{
	}

	protected TElWebSocketBase(TElSSLClass Control)
	{
		setControl(Control);
	}

	/** Sends the bytes of a frame through the control. */
	protected abstract void intDoSend(byte[] Buffer);

	protected abstract void intCloseControl(boolean Silent);

	/** The peer chose a subprotocol or extension that was not offered. */
	protected abstract void optionNotFound();

	/** Sec-WebSocket-Accept for a key: base64(SHA-1(key + the RFC 6455 GUID)). */
	public static String createWebSocketAccept(Class ClassRef, String Key)
	{
		try
		{
			byte[] h = MessageDigest.getInstance("SHA-1").digest((Key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.ISO_8859_1));
			return SBEncoding.base64EncodeArray(h, false);
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** Takes over Control: the data it decrypts or receives now comes here. */
	public void setControl(TElSSLClass Control)
	{
		FControl = Control;
		if (Control != null)
			Control.setOnData(new TSBDataEvent(this, "handleData", new Class[] {TObject.class, byte[].class}));
	}

	public TElSSLClass getControl()
	{
		return FControl;
	}

	protected void handleData(TObject Sender, byte[] Buffer)
	{
		FInput = SBUtils.sbConcatArrays(FInput, Buffer);
		while (!FClosed)
		{
			int n = parseFrame();
			if (n == 0)
				break;
			FInput = java.util.Arrays.copyOfRange(FInput, n, FInput.length);
		}
	}

	/** Parses the first whole frame of FInput, hands it to processMsg; returns its length, 0 if incomplete. */
	private int parseFrame()
	{
		byte[] b = FInput;
		if (b.length < 2)
			return 0;
		boolean masked = (b[1] & 0x80) != 0;
		long len = b[1] & 0x7f;
		int p = 2;
		if (len >= 126)
		{
			int k = len == 126 ? 2 : 8;
			if (b.length < p + k)
				return 0;
			len = 0;
			for (int i = 0; i < k; i++)
				len = (len << 8) | (b[p++] & 0xff);
			if (len < 0)
			{
				doCloseConnection(false, 1002);
				return 0;
			}
		}
		if (len > Integer.MAX_VALUE - 16 || b.length < p + (masked ? 4 : 0) + len)
			return 0;
		byte[] data = java.util.Arrays.copyOfRange(b, p + (masked ? 4 : 0), p + (masked ? 4 : 0) + (int) len);
		if (masked)
			for (int i = 0; i < data.length; i++)
				data[i] ^= b[p + (i & 3)];
		processMsg(new TElWebSocketMessage(b[0] & 0x0f, (b[0] & 0x80) != 0, masked, data));
		return p + (masked ? 4 : 0) + (int) len;
	}

	/** Handles one received frame. */
	protected void processMsg(TElWebSocketMessage Msg)
	{
		switch (Msg.getOpcode())
		{
			case opPing:
				if (!FCloseSent)
					sendFrame(opPong, Msg.getData());
				break;
			case opPong:
				FMessages.add(Msg);
				break;
			case opClose:
				FCloseCode = Msg.getData().length >= 2 ? ((Msg.getData()[0] & 0xff) << 8) | (Msg.getData()[1] & 0xff) : 1005;
				doCloseConnection(false, FCloseCode == 1005 ? 1000 : FCloseCode);
				break;
			case opText:
			case opBinary:
			case opContinuation:
				if (Msg.getOpcode() != opContinuation)
				{
					FFragments.reset();
					FFragmentOpcode = Msg.getOpcode();
				}
				FFragments.writeBytes(Msg.getData());
				if (Msg.getFinal())
					FMessages.add(new TElWebSocketMessage(FFragmentOpcode, true, Msg.getMask(), FFragments.toByteArray()));
				break;
			default:
				doCloseConnection(false, 1002);
		}
	}

	/** Sends a close frame with Code (unless one was sent) and closes the control. */
	protected void doCloseConnection(boolean Silent, int Code)
	{
		if (FClosed)
			return;
		if (!FCloseSent)
			sendFrame(opClose, new byte[] {(byte) (Code >> 8), (byte) Code});
		FClosed = true;
		intCloseControl(Silent);
	}

	protected void sendFrame(int Opcode, byte[] Data)
	{
		if (FCloseSent)
			throw new EElWebSocketException("The connection is closing");
		FCloseSent = Opcode == opClose;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0x80 | Opcode);
		int m = FMode == 0 ? 0x80 : 0;
		if (Data.length < 126)
			out.write(m | Data.length);
		else if (Data.length < 65536)
			out.writeBytes(new byte[] {(byte) (m | 126), (byte) (Data.length >> 8), (byte) Data.length});
		else
		{
			out.write(m | 127);
			for (int s = 56; s >= 0; s -= 8)
				out.write((int) ((long) Data.length >> s));
		}
		byte[] d = Data;
		if (m != 0)
		{
			byte[] key = new byte[4];
			SBRandom.sbRndGenerate(key, 4);
			out.writeBytes(key);
			d = Data.clone();
			for (int i = 0; i < d.length; i++)
				d[i] ^= key[i & 3];
		}
		out.writeBytes(d);
		intDoSend(out.toByteArray());
	}

	public void sendText(String Text)
	{
		sendFrame(opText, Text.getBytes(StandardCharsets.UTF_8));
	}

	public void sendBinary(byte[] Data)
	{
		sendFrame(opBinary, Data);
	}

	public void sendPing(byte[] Data)
	{
		sendFrame(opPing, Data);
	}

	/** Starts the closing handshake; the connection closes when the peer's close arrives. */
	public void close(int Code)
	{
		sendFrame(opClose, new byte[] {(byte) (Code >> 8), (byte) Code});
	}

	/** The next received text, binary or pong message, null when none is waiting. */
	public TElWebSocketMessage receive()
	{
		return FMessages.poll();
	}

	public boolean getClosed()
	{
		return FClosed;
	}

	/** The status code of the peer's close frame (1005 when it had none). */
	public int getCloseCode()
	{
		return FCloseCode;
	}

	/** 0 client (frames masked), 1 server. */
	public int getMode()
	{
		return FMode;
	}

	public void setMode(int Value)
	{
		FMode = Value;
	}

	public void setOwnControl(boolean Value)
	{
		FOwnControl = Value;
	}

	public Object getTag()
	{
		return FTag;
	}

	public void setTag(Object Value)
	{
		FTag = Value;
	}

	public void setOwnTag(boolean Value)
	{
		FOwnTag = Value;
	}

	public String getProtocolStr()
	{
		return FProtocolStr;
	}

	/** Subprotocols to offer, comma-separated. */
	public void setProtocolStr(String Value)
	{
		FProtocolStr = Value;
	}

	public String getExtensionsStr()
	{
		return FExtensionsStr;
	}

	/** The subprotocol the peer chose; one not offered calls optionNotFound. */
	public void setPeerSubProtocolStr(String Value)
	{
		FPeerSubProtocolStr = Value == null ? "" : Value.trim();
		if (!FPeerSubProtocolStr.isEmpty() && !names(FProtocolStr).contains(FPeerSubProtocolStr))
			optionNotFound();
	}

	/** The extensions the peer accepted; one not offered calls optionNotFound. */
	public void setPeerExtensionsStr(String Value)
	{
		FPeerExtensionsStr = Value == null ? "" : Value.trim();
		if (!FPeerExtensionsStr.isEmpty() && !names(FExtensionsStr).containsAll(names(FPeerExtensionsStr)))
			optionNotFound();
	}

	/** The names of a comma-separated list, without their parameters. */
	private static java.util.List<String> names(String List)
	{
		java.util.ArrayList<String> r = new java.util.ArrayList<String>();
		for (String s : (List == null ? "" : List).split(","))
			if (!s.isBlank())
				r.add(s.split(";")[0].trim());
		return r;
	}

	@Override
	public void Destroy()
	{
		if (FOwnControl && FControl != null)
			FControl.Free();
		if (FOwnTag && FTag instanceof TObject)
			((TObject) FTag).Free();
		FControl = null;
		FTag = null;
		super.Destroy();
	}
}
