package ObnoRix.SSLCommon;

import org.freepascal.rtl.TObject;

/**
 * One record of a DTLS flight. Outgoing: content type, epoch and the bytes (header and body) to send.
 * Incoming: a handshake fragment (type, message length and sequence, fragment offset and body) or a
 * ChangeCipherSpec marker.
 */
public class TElDTLSFlightItem extends TObject
{
	public TSSL3ContentType ContentType;
	public byte[] Data;
	public int Epoch;
	public int HandshakeType;
	public int MessageLength;
	public int MessageSeq;
	public int FragmentOffset;

	/** Outgoing record: Header[HeaderStart..+HeaderLen) followed by Buffer[Start..+Len). */
	public TElDTLSFlightItem(TSSL3ContentType ContentType, byte[] Header, int HeaderStart, int HeaderLen, byte[] Buffer,
		int Start, int Len, int Epoch)
	{
		this.ContentType = ContentType;
		this.Epoch = Epoch;
		Data = new byte[HeaderLen + Len];
		if (HeaderLen > 0)
			System.arraycopy(Header, HeaderStart, Data, 0, HeaderLen);
		if (Len > 0)
			System.arraycopy(Buffer, Start, Data, HeaderLen, Len);
	}

	/** Incoming handshake fragment; its body is FragLen bytes at Buffer[Start]. */
	public TElDTLSFlightItem(int HandshakeType, int MsgLen, int MsgSeq, int FragOffset, int FragLen, byte[] Buffer, int Start)
	{
		ContentType = TSSL3ContentType.ctHandshake;
		this.HandshakeType = HandshakeType;
		MessageLength = MsgLen;
		MessageSeq = MsgSeq;
		FragmentOffset = FragOffset;
		Data = new byte[FragLen];
		System.arraycopy(Buffer, Start, Data, 0, FragLen);
	}

	/** Incoming marker without body (ChangeCipherSpec). */
	public TElDTLSFlightItem(TSSL3ContentType ContentType)
	{
		this.ContentType = ContentType;
		Data = new byte[0];
		MessageSeq = -1;
	}
}
