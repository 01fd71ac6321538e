package ObnoRix.SSLClient;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.SBZlib;
import ObnoRix.Base.TSBZLibOutputFunc;
import ObnoRix.Base.TZlibContext;
import ObnoRix.SSLCommon.SBSSLCommon;
import ObnoRix.SSLCommon.TElDTLSFlightItem;
import ObnoRix.SSLCommon.TElSSLClass;
import ObnoRix.SSLCommon.TSBAlertDescription;
import ObnoRix.SSLCommon.TSBCloseReason;
import ObnoRix.SSLCommon.TSSL3ContentType;
import ObnoRix.SSLCommon.TSSLVersion;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

// State shared between dtlsAttemptProcessFlight and its helper functions
class FlightProcessVars
{
	TElSSLClient self;
}

public class TElSSLClient extends TElSSLClass
{
	protected long FTLS1ServerSeqNum;
	protected int FTLS1ServerEpoch;
	protected int FTLS1LastPacketEpoch;
	protected TSSL3State FTLS1State;
	protected TSSL3ContentType FTLS1RecordType;
	protected TZlibContext FTLS1ZlibInputCtx;
	protected TZlibContext FTLS1ZlibOutputCtx;
	protected boolean FNegotiationFailed;
	protected boolean FSecureHandshake;
	protected boolean FRenegotiating;
	protected byte[] FDTLSCookie;
	protected boolean FDTLSHelloVerifyRequestReceived;

	/**
	 * Walks DTLS records, each with a 13-byte header: type(1), version(2), epoch(2), sequence(6),
	 * length(2). It stops when fewer than 13 bytes remain or a record's version differs from
	 * FSSLVersion.
	 */
	protected final void dtlsParseOnRecordLayer(byte[] P, int StartIndex, int Len, TSSL3ContentType ContentType)
	{
		int PacketEpoch = 0;
		long PacketSeqNum = 0;
		int PacketLen = 0;
		int Ptr = 0;
		boolean PrevEpoch = false;
		Ptr = StartIndex;
		while(true)
		{
			if (!(Len >= 13))
			{
				break;
			}
			if (!((P[Ptr + 1] & 0xff) == (FSSLVersion.Major & 0xff) && (P[Ptr + 2] & 0xff) == (FSSLVersion.Minor & 0xff)))
			{
				break;
			}
			// A type byte below 20 or above 24 leaves FTLS1RecordType as it was for the previous
			// record.
			if ((P[Ptr] & 0xff) >= 20)
			{
				switch ((P[Ptr] & 0xff) - 20)
				{
					case 0:
						FTLS1RecordType = TSSL3ContentType.ctChangeCipherSpec;
						break;
					case 1:
						FTLS1RecordType = TSSL3ContentType.ctAlert;
						break;
					case 2:
						FTLS1RecordType = TSSL3ContentType.ctHandshake;
						break;
					case 3:
						FTLS1RecordType = TSSL3ContentType.ctApplicationData;
						break;
					case 4:
						FTLS1RecordType = TSSL3ContentType.ctHeartbeat;
						break;
				}
			}
			// This only rebinds the parameter, so the caller never sees the new type.
			ContentType = FTLS1RecordType;
			PacketEpoch = (P[Ptr + 3] & 0xff) << 8 | P[Ptr + 4] & 0xff;
			PacketSeqNum = 0xffffffffL & P[Ptr + 6] & 0xff;
			PacketSeqNum = PacketSeqNum | (long)(P[Ptr + 5] & 0xff) << 40;
			PacketSeqNum = PacketSeqNum | 0xffffffffL & (P[Ptr + 7] & 0xff) << 24;
			PacketSeqNum = PacketSeqNum | 0xffffffffL & (P[Ptr + 8] & 0xff) << 16;
			PacketSeqNum = PacketSeqNum | 0xffffffffL & (P[Ptr + 9] & 0xff) << 8;
			PacketSeqNum = PacketSeqNum | P[Ptr + 10] & 0xff;
			PacketLen = (P[Ptr + 11] & 0xff) << 8 | P[Ptr + 12] & 0xff;
			// Only records from the current epoch or the one before are checked against a replay
			// window. PrevEpoch picks which window is used.
			if ((PacketEpoch == FTLS1ServerEpoch) || (PacketEpoch == FTLS1ServerEpoch - 1))
			{
				if (FTLS1ServerEpoch - 1 != PacketEpoch)
					PrevEpoch = false;
				else
					PrevEpoch = true;
				if (!dtlsIsPacketReceived(PacketSeqNum, PrevEpoch))
				{
					FTLS1LastPacketEpoch = PacketEpoch;
					// Only current-epoch records whose declared body fits in the remaining bytes
					// are parsed.
					if ((PacketLen + 13 <= Len) && (FTLS1ServerEpoch == PacketEpoch))
						tls1ParseOnRecordLayer(SBUtils.cloneArray(P, Ptr + 13, PacketLen), PacketLen, ContentType, PacketEpoch, PacketSeqNum);
				}
			}
			// Skipped records are still stepped over by header plus declared length. If Len goes
			// negative, the loop ends at the length check.
			Len -= PacketLen + 13;
			Ptr += PacketLen + 13;
		}
	}

	/**
	 * Handshake fragments have a 12-byte header: type(1), length(3), message_seq(2),
	 * fragment_offset(3), fragment_length(3). Only fragments newer than
	 * FDTLSIncomingHandshakeMessageSeq that fit in Len are queued. Processing is then attempted
	 * even if nothing was queued.
	 */
	protected final void dtlsParseOnHandshakeLayer(byte[] Buffer, int StartIndex, int Len)
	{
		int Ptr = 0;
		int HT = 0;
		int MsgLen = 0;
		int MsgSeq = 0;
		int FragOffset = 0;
		int FragLen = 0;
		Ptr = StartIndex;
		while(true)
		{
			if (!(Len >= 12))
			{
				break;
			}
			HT = Buffer[Ptr] & 0xff;
			MsgLen = (Buffer[Ptr + 1] & 0xff) << 16 | (Buffer[Ptr + 2] & 0xff) << 8 | Buffer[Ptr + 3] & 0xff;
			MsgSeq = (Buffer[Ptr + 4] & 0xff) << 8 | Buffer[Ptr + 5] & 0xff;
			FragOffset = (Buffer[Ptr + 6] & 0xff) << 16 | (Buffer[Ptr + 7] & 0xff) << 8 | Buffer[Ptr + 8] & 0xff;
			FragLen = (Buffer[Ptr + 9] & 0xff) << 16 | (Buffer[Ptr + 10] & 0xff) << 8 | Buffer[Ptr + 11] & 0xff;
			if (FDTLSIncomingHandshakeMessageSeq < MsgSeq)
			{
				if (FragLen + 12 <= Len)
					FDTLSIncomingFlight.add(new TElDTLSFlightItem(HT, MsgLen, MsgSeq, FragOffset, FragLen, Buffer, Ptr + 12));
			}
			Len -= FragLen + 12;
			Ptr += FragLen + 12;
		}
		dtlsAttemptProcessFlight();
	}

	protected final void dtlsParseOnChangeCipherSpecLayer(byte[] Buffer, int StartIndex, int Len)
	{
		FTLS1ServerEpoch++;
		// The window is saved before it is reset, so records from the now-previous epoch can still
		// be checked with PrevEpoch.
		dtlsSavePacketWindow();
		dtlsResetPacketWindow();
		FDTLSIncomingFlight.add(new TElDTLSFlightItem(TSSL3ContentType.ctChangeCipherSpec));
		FTLS1State = TSSL3State.st3ServerChangeCipherSpecReceived;
		if (!FRenegotiating)
		{
			if (FSecureHandshake)
				tls1SetInputKeys();
			FTLS1ServerSeqNum = -1L;
		}
		else
		{
			tls1CalculateKeys();
			FTLS1ServerSeqNum = -1L;
		}
	}

	protected final void dtlsParseOnHeartbeatLayer(byte[] Buffer)
	{
		tls1ParseOnHeartbeatLayer(Buffer);
	}

	/**
	 * The body is server_version(2), cookie_length(1), cookie. Any mismatch or truncation fails
	 * the negotiation with an unexpected_message alert.
	 */
	protected final void dtlsParseHelloVerifyRequest(byte[] Buffer, int StartIndex, int Len)
	{
		int CookieLen = 0;
		boolean Error = false;
		FDTLSHelloVerifyRequestReceived = true;
		Error = false;
		if (Len >= 3)
		{
			if ((FSSLVersion.Major & 0xff) == (Buffer[StartIndex] & 0xff) && (FSSLVersion.Minor & 0xff) == (Buffer[StartIndex + 1] & 0xff))
			{
				CookieLen = Buffer[StartIndex + 2] & 0xff;
				if (Len - 3 < CookieLen)
					Error = true;
				else
				{
					FDTLSCookie = new byte[CookieLen];
					SBUtils.sbMove(Buffer, StartIndex + 3, FDTLSCookie, 0, CookieLen);
				}
			}
			else
				Error = true;
		}
		else
			Error = true;
		if (!Error)
		{
			dtlsInitFlight();
			tls1SendClientHello(true);
			dtlsFlushFlight();
		}
		else
		{
			FNegotiationFailed = true;
			doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adUnexpectedMessage), true, false);
			doCloseConnection(TSBCloseReason.crError);
		}
	}

	/**
	 * Precedence is HelloVerifyRequest, then HelloRequest, then a flight starting with
	 * ServerHello, then a lone Finished. Nothing runs until the needed messages are fully
	 * reassembled, so partial flights wait for more fragments.
	 */
	protected final void dtlsAttemptProcessFlight()
	{
		FlightProcessVars vars = new FlightProcessVars();
		byte[] pktBody = new byte[0];
		int startSeq = 0;
		int endSeq = 0;
		int seq = 0;
		int pktType = 0;
		vars.self = this;
		try
		{
			pktBody = new byte[0];
			// handshake types: 0 HelloRequest, 2 ServerHello, 3 HelloVerifyRequest,
			// 14 ServerHelloDone, 20 Finished
			if (dtlsHandshakePacketPresent(3))
			{
				if (dtlsHandshakePacketCompleted(3))
				{
					// The cached ClientHello is dropped so it cannot later be added to the
					// handshake hash.
					vars.self.FClientHelloCache = new byte[0];
					pktBody = dtlsAssembleCanonicalPacket(3);
					vars.self.tls1ParseOnHandshakeLayer(pktBody);
					dtlsCompleteFlight();
				}
			}
			else if (dtlsHandshakePacketPresent(0))
			{
				if (dtlsHandshakePacketCompleted(0))
				{
					vars.self.FClientHelloCache = new byte[0];
					pktBody = dtlsAssembleCanonicalPacket(0);
					vars.self.tls1ParseOnHandshakeLayer(pktBody);
					dtlsCompleteFlight();
				}
			}
			else if (dtlsHandshakePacketPresent(2))
			{
				// During renegotiation, a ServerHello with a different session ID clears
				// FRenegotiating, and the flight is then handled as a full one ending at
				// ServerHelloDone. A matching ID keeps the flight abbreviated, ending at Finished.
				if (vars.self.FRenegotiating && dtlsHandshakePacketCompleted(2))
				{
					pktBody = dtlsAssembleCanonicalPacket(2);
					if (!serverHelloContainsOriginalSessionID(vars, pktBody,
							0, (pktBody!= null?pktBody.length:0)))
					{
						vars.self.FRenegotiating = false;
					}
					else
					{
						extractServerRandom(vars, pktBody, 0,
								(pktBody!= null?pktBody.length:0));
					}
				}
				if (!(vars.self.FRenegotiating) &&
						dtlsHandshakePacketPresent(14))
				{
					startSeq = dtlsGetHandshakePacketSeq(2);
					endSeq = dtlsGetHandshakePacketSeq(14);
					if (dtlsHandshakePacketRangeCompleted(startSeq, endSeq, false))
					{
						// With option bit 2 clear, the cached ClientHello is hashed ahead of the
						// server messages.
						if ((getOptions() & 2) == 0)
							vars.self.tls1AddToHash(vars.self.FClientHelloCache);
						dtlsInitFlight();
						try
						{
							try
							{
								// Pre-decrement plus post-increment covers startSeq..endSeq
								// inclusive. For example, startSeq 1 and endSeq 4 parse 1, 2, 3,
								// 4.
								seq = startSeq - 1;
								while(seq++ < endSeq)
								{
									pktType = dtlsGetHandshakePacketBySeq(seq);
									pktBody = dtlsAssembleCanonicalPacket(pktType);
									vars.self.tls1ParseOnHandshakeLayer(pktBody);
								}
							}
							finally
							{
								// The nested finally blocks complete and then flush the flight
								// even if parsing throws.
								dtlsCompleteFlight();
							}
						}
						finally
						{
							dtlsFlushFlight();
						}
					}
				}
				else if (vars.self.FRenegotiating &&
						dtlsHandshakePacketPresent(20))
				{
					startSeq = dtlsGetHandshakePacketSeq(2);
					endSeq = dtlsGetHandshakePacketSeq(20);
					if (dtlsHandshakePacketRangeCompleted(startSeq, endSeq, true))
					{
						if ((getOptions() & 2) == 0)
							vars.self.tls1AddToHash(vars.self.FClientHelloCache);
						dtlsInitFlight();
						try
						{
							try
							{
								seq = startSeq - 1;
								while(seq++ < endSeq)
								{
									pktType = dtlsGetHandshakePacketBySeq(seq);
									pktBody = dtlsAssembleCanonicalPacket(pktType);
									vars.self.tls1ParseOnHandshakeLayer(pktBody);
								}
							}
							finally
							{
								dtlsCompleteFlight();
							}
						}
						finally
						{
							dtlsFlushFlight();
						}
						// Setting -1 lets the next flight's message_seq 0 pass the newer-than
						// check in dtlsParseOnHandshakeLayer.
						FDTLSIncomingHandshakeMessageSeq = -1;
					}
				}
			}
			else if (dtlsHandshakePacketPresent(20))
			{
				startSeq = dtlsGetHandshakePacketSeq(20);
				endSeq = startSeq;
				if (dtlsHandshakePacketRangeCompleted(startSeq, endSeq, true))
				{
					dtlsInitFlight();
					try
					{
						try
						{
							seq = startSeq - 1;
							while(seq++ < endSeq)
							{
								pktType = dtlsGetHandshakePacketBySeq(seq);
								pktBody = dtlsAssembleCanonicalPacket(pktType);
								vars.self.tls1ParseOnHandshakeLayer(pktBody);
							}
						}
						finally
						{
							dtlsCompleteFlight();
						}
					}
					finally
					{
						dtlsFlushFlight();
					}
					FDTLSIncomingHandshakeMessageSeq = -1;
				}
			}
		}
		finally
		{
			SBUtils.releaseArray(new byte[][] {pktBody});
		}
	}

	public static final boolean serverHelloContainsOriginalSessionID(FlightProcessVars parent,
			byte[] Buffer, int StartIndex, int Size)
	{
		byte[] SID = new byte[0];
		boolean result = false;
		int SIDSize = 0;
		try
		{
			// 12-byte DTLS handshake header, 2-byte version, 32-byte random, then the session ID
			if (Size < 12 + 2 + 32 + 1)
				result = false;
			else
			{
				// The byte at offset 46 is the session ID length. With SIDSize 32, at least 79
				// bytes are required.
				SIDSize = Buffer[StartIndex + 12 + 2 + 32] & 0xff;
				if (12 + 2 + 32 + 1 + SIDSize > Size)
					result = false;
				else
				{
					SID = SBUtils.cloneArray(Buffer, StartIndex + 12 + 2 + 32 + 1, SIDSize);
					result = SBUtils.compareContent(parent.self.FTLS1SessionID, SID);
				}
			}
		}
		finally
		{
			SBUtils.releaseArray(new byte[][] {SID});
		}
		return result;
	}

	public static final void extractServerRandom(FlightProcessVars parent,
			byte[] Buffer, int StartIndex, int Size)
	{
		// The server random is the 32 bytes at offset 14 and is copied only if they are all
		// present.
		if (Size >= 12 + 2 + 32)
			SBUtils.sbMove(Buffer, StartIndex + 12 + 2, parent.self.FTLS1ServerRandom, 0, 32);
	}

	protected final boolean tls1Compress(byte[] InBuffer)
	{
		byte[] TmpBuf = new byte[0];
		boolean result = false;
		int OldLen = 0;
		int OutSize = 0;
		int InSize = 0;
		try
		{
			InSize = InBuffer!= null?InBuffer.length:0;
			result = true;
			OldLen = FCompressionResult!= null?FCompressionResult.length:0;
			// reserve room for output that may be slightly larger than the input
			OutSize = (int)(system.fpc_round_real(InSize * 1.0001) + 12);
			TmpBuf = new byte[OutSize];
			// The output is appended after OldLen, and the buffer is trimmed to the real
			// compressed size afterwards.
			FCompressionResult = (byte[]) system.fpc_setlength_dynarr_generic(FCompressionResult,
					new byte[OldLen + OutSize], false, true);
			try
			{
				byte[][] outBuf = new byte[][] {TmpBuf};
				int[] outSize = new int[] {OutSize};
				SBZlib.compress(FTLS1ZlibOutputCtx, InBuffer, InSize, outBuf, outSize);
				TmpBuf = outBuf[0];
				OutSize = outSize[0];
				SBUtils.sbMove(TmpBuf, 0, FCompressionResult, OldLen, OutSize);
				FCompressionResult = (byte[]) system.fpc_setlength_dynarr_generic(FCompressionResult,
						new byte[OldLen + OutSize], false, true);
			}
			catch (Exception exc)
			{
				// The exception is rethrown only when the handler asks for it. Otherwise failure
				// is reported as false.
				if (SBUtils.defaultExceptionHandler(exc))
					throw exc;
				result = false;
			}
		}
		finally
		{
			SBUtils.releaseArray(new byte[][] {TmpBuf});
		}
		return result;
	}

	protected final boolean tls1Decompress(byte[] InBuffer)
	{
		try
		{
			boolean result = false;
			result = true;
			try
			{
				// Each decompressed chunk is passed to zlibOutputFunc, which appends it to
				// FDecompressionResult.
				SBZlib.decompressEx(FTLS1ZlibInputCtx, InBuffer, (InBuffer!= null?InBuffer.length:0), new TSBZLibOutputFunc(this, "zlibOutputFunc", new Class[] {Class.forName("[B"), int.class, TObject.class}), null);
			}
			catch (Exception exc)
			{
				if (SBUtils.defaultExceptionHandler(exc))
					throw exc;
				result = false;
			}
			return result;
		}
		catch (Throwable undeclared)
		{
			// Checked exceptions, such as from Class.forName, leave through rethrow$.
			throw rethrow$(undeclared);
		}
	}

	/**
	 * Appends Size bytes to FDecompressionResult and always returns true. A Size of 0 leaves it
	 * unchanged.
	 */
	protected final boolean zlibOutputFunc(byte[] Buffer, int Size, TObject param)
	{
		boolean result = false;
		int OldLen = 0;
		OldLen = FDecompressionResult!= null?FDecompressionResult.length:0;
		FDecompressionResult = (byte[]) system.fpc_setlength_dynarr_generic(FDecompressionResult,
				new byte[OldLen + Size], false, true);
		SBUtils.sbMove(Buffer, 0, FDecompressionResult, OldLen, Size);
		result = true;
		return result;
	}
}
