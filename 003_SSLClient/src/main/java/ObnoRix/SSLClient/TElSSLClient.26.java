package ObnoRix.SSLClient;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TNotifyEvent;
import ObnoRix.SSLCommon.SBSSLCommon;
import ObnoRix.SSLCommon.TElClientSSLExtensions;
import ObnoRix.SSLCommon.TElSSLClass;
import ObnoRix.SSLCommon.TElServerSSLExtensions;
import ObnoRix.SSLCommon.TSBAlertDescription;
import ObnoRix.SSLCommon.TSBAlertLevel;
import ObnoRix.SSLCommon.TSBCloseReason;
import ObnoRix.SSLCommon.TSSL3ContentType;
import ObnoRix.SSLCommon.TSSLVersion;
import org.freepascal.rtl.system;

public class TElSSLClient extends TElSSLClass
{

	protected int FTLS1ServerEpoch;

	protected byte[] FTLS1ServerRandom;

	protected byte[] FTLS1SessionID;

	protected TSSL3State FTLS1State;
	protected TSSLVersion FTLS1ServerVersion;
	protected TSSLVersion FDTLSVersionID;

	protected boolean FNegotiationFailed;
	protected boolean FSecureHandshake;
	protected boolean FRenegotiating;

	protected TElClientSSLExtensions FExtensions;
	protected TElServerSSLExtensions FPeerExtensions;

	protected byte[] FLastClientVerify;
	protected byte[] FLastServerVerify;

	protected final void tls1ParseOnHeartbeatLayer(byte[] Buffer)
	{
		byte[] Payload;
		byte[] Resp;
		int PLen; //word
		Payload = new byte[0];
		Resp = new byte[0];
		PLen = 0;
		Resp = SBUtils.emptyArray();
		try 
		{
			// A heartbeat message is at least a 1-byte type, a 2-byte length and 16 bytes of
			// padding.
			if ((Buffer == null ? 0 : Buffer.length) < 3+16)
			{
				sslSendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adDecodeError);
				doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adDecodeError), true, false);
				doCloseConnection(TSBCloseReason.crError);
				return;
			};

			if (!((Buffer[0] & 0xFF) == 1) && !((Buffer[0] & 0xFF) == 2))
			{
				sslSendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adDecodeError);
				doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adDecodeError), true, false);
				doCloseConnection(TSBCloseReason.crError);
				return;
			}

			if ((Buffer[0] & 0xFF) == 1 && super.FHeartbeatAllowResponse)
			{
				PLen = (((Buffer[1] & 0xFF) << 8) | (Buffer[2] & 0xFF)) & 0xffff;

				// Oversized or truncated requests are silently ignored
				if (PLen > 16365)
				{
					return;
				}

				if ((Buffer == null ? 0 : Buffer.length)-3 < PLen)
				{
					return;
				};

				Payload = (byte[]) system.fpc_setlength_dynarr_generic(Payload, new byte[PLen], false, true);
				SBUtils.sbMove(Buffer, 3, Payload, 0, PLen);
				Resp = createHeartbeatResponse(Payload);
				tls1SendEncrypted(TSSL3ContentType.ctHeartbeat, Resp, FTLS1ServerEpoch);
				return;
			} ;

			if ((Buffer[0] & 0xFF) == 2 && super.FHeartbeatAllowRequest)
			{
				PLen = (((Buffer[1] & 0xFF) << 8) | (Buffer[2] & 0xFF)) & 0xffff;

				// Response payload should be the same as one in request
				if ((super.FHeartbeatPayload == null ? 0 : super.FHeartbeatPayload.length) != PLen)
				{
					return;
				};

				if (SBUtils.compareMem(Buffer, 3, super.FHeartbeatPayload, 0, PLen))
				{
					if (((TNotifyEvent) super.FOnKeepAliveResponse).method.code != null)
					{
						((TNotifyEvent) super.FOnKeepAliveResponse).invoke(this);
					};
				};
			};
		}
	finally
	{
		// releaseArray takes a holder array so it can replace the reference; the result is copied
		// back into the local.
		byte[][] PayloadHolder = new byte[][] { Payload };
		SBUtils.releaseArray(PayloadHolder);
		Payload = PayloadHolder[0];
		byte[][] RespHolder = new byte[][] { Resp };
		SBUtils.releaseArray(RespHolder);
		Resp = RespHolder[0];
	}
	}

	protected final void tls1ParseServerHello(byte[] Buffer
	)
	{
		byte[] BIB;
		byte[] V;
		int tmpLen;
		short ComprAlg; // byte

		boolean RenegValue; // bool
		boolean GoodRI; // bool

		BIB = new byte[0];
		V = new byte[0];
		tmpLen = 0;
		ComprAlg = 0;
		RenegValue = false;
		GoodRI = false;

      V = new byte[0];
		BIB = Buffer;
		if ((Buffer == null ? 0 : Buffer.length) < 2)
		{
			tls1SendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adIllegalParameter);
			FNegotiationFailed = true;
			doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adIllegalParameter), true, false);
			doCloseConnection(TSBCloseReason.crError);
			return;
		}

		FTLS1ServerVersion.Major = (byte)(BIB[0] & 0xFF );
		FTLS1ServerVersion.Minor = (byte)(BIB[1] & 0xFF );

		// Validate server version
		if ((FTLS1ServerVersion.Major & 0xFF) == 0x03 && (FTLS1ServerVersion.Minor & 0xFF) == 0x00)
		{
			tls1SendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adInsufficientSecurity);
			FNegotiationFailed = true;
			doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adInsufficientSecurity), true, false);
			doCloseConnection(TSBCloseReason.crError);
			return;
		}

		// DTLS accepts only the exact version it offered; stream TLS accepts minor versions 0x01
		// to 0x03 under major 0x03.
		if (!((!FUseDTLS && (FTLS1ServerVersion.Major & 0xFF) == 0x03 && ((FTLS1ServerVersion.Minor & 0xFF) == 0x01 || (FTLS1ServerVersion.Minor & 0xFF) == 0x02 || (FTLS1ServerVersion.Minor & 0xFF) == 0x03)) || (FUseDTLS && (FDTLSVersionID.Minor & 0xFF) == (FTLS1ServerVersion.Minor & 0xFF) && (FDTLSVersionID.Major & 0xFF) == (FTLS1ServerVersion.Major & 0xFF))))
		{
			tls1SendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adIllegalParameter);
			FNegotiationFailed = true;
			doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adIllegalParameter), true, false);
			doCloseConnection(TSBCloseReason.crError);
			return;
		}

		FSSLVersion.Major = (byte)(FTLS1ServerVersion.Major & 0xFF );
		FSSLVersion.Minor = (byte)(FTLS1ServerVersion.Minor & 0xFF );
		// Minor 0x01 maps to version flag 4, 0x02 to 8 and 0x03 to 16, each only if that flag is
		// enabled in FVersions; DTLS always uses 8.
		if ((FTLS1ServerVersion.Minor & 0xFF) == 0x01 && (FVersions & 4) == 4)
		{
			super.FVersion = 4;
		}
		else
		{
			if ((FTLS1ServerVersion.Minor & 0xFF) == 0x02 && (FVersions & 8) == 8)
			{
				super.FVersion = 8;
			}
			else
			{
				if (FUseDTLS)
				{
					super.FVersion = 8;
				}
				else
				{
					if ((FTLS1ServerVersion.Minor & 0xFF) == 0x03 && (FVersions & 16) == 16)
					{
						super.FVersion = 16;
					}
					else
					{
						tls1SendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adProtocolVersion);
						FNegotiationFailed = true;
						doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adProtocolVersion), true, false);
						doCloseConnection(TSBCloseReason.crError);
						return;
					} ;
				}
			}
		}

		if (((Buffer == null ? 0 : Buffer.length) < 35))
		{
			tls1SendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adIllegalParameter);
			FNegotiationFailed = true;
			doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adIllegalParameter), true, false);
			doCloseConnection(TSBCloseReason.crError);
			return;
		}

		SBUtils.sbMove(BIB, 2, FTLS1ServerRandom, 0, 32);
		tmpLen = (BIB[34] & 0xFF);

		// ServerHello layout is 2 version bytes, 32 random bytes, a 1-byte session ID length, the
		// ID, 2 cipher suite bytes and 1 compression byte, so a 32-byte ID needs at least
		// 2+32+1+32+2+1 = 70 bytes.
		if (tmpLen > 32 || 38 + tmpLen > (Buffer == null ? 0 : Buffer.length))
		{
			tls1SendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adIllegalParameter);
			FNegotiationFailed = true;
			doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adIllegalParameter), true, false);
			doCloseConnection(TSBCloseReason.crError);
			return;
		};

		// Saved because a session ID mismatch below may clear the flag, and when both sides use
		// stateless TLS the saved value is restored.
		RenegValue = FRenegotiating;

		if ((FRenegotiating) && (!SBUtils.compareMem(BIB, 35, FTLS1SessionID, 0, tmpLen)))
		{
			FRenegotiating = false;
		}

		FTLS1SessionID = (byte[]) system.fpc_setlength_dynarr_generic(FTLS1SessionID, new byte[tmpLen], false, true);
		SBUtils.sbMove(BIB, 35, FTLS1SessionID, 0, tmpLen);

		tls1GetCipherSuite((byte)(BIB[35 + tmpLen] & 0xFF), (byte)(BIB[36 + tmpLen] & 0xFF));

		ComprAlg = (short)(BIB[37 + tmpLen]  & 0xFF);
		// Only compression method 1 is recorded; any other value leaves the current setting
		// unchanged.
		if (ComprAlg == 1)
		{
			super.FCompressionAlgorithm = 1;
		};

		if (((this.getVersions() & 1) != 0) || ((this.getVersions() & 2) != 0))
		{
			// do nothing: extensions are parsed only when version flags 1 and 2 are both clear
		}
		else
		{
			tls1ParseExtensions(BIB, 38 + tmpLen, (Buffer == null ? 0 : Buffer.length) - 38 - tmpLen);
		};

		if ((FExtensions.getStatelessTLS()) && (FPeerExtensions.getStatelessTLS()))
		{
			// restore the renegotiation flag saved before the session ID and extensions were processed
			FRenegotiating = RenegValue;
		}
		else
		{
			if ((FExtensions.getStatelessTLS()) && FRenegotiating && (!FPeerExtensions.getStatelessTLS()))
			{
				// With stateless TLS on our side only, an empty session ID from the server means
				// no session is resumed.
				if ((FTLS1SessionID == null ? 0 : FTLS1SessionID.length) == 0)
				{
					FRenegotiating = false;
				}
			}
		};

		if (super.FRenegotiationAttackPreventionMode.fpcOrdinal() == 1 || super.FRenegotiationAttackPreventionMode.fpcOrdinal() == 2)
		{
			GoodRI = false;
			if ( ! (FPeerExtensions.getRenegotiationInfo()).getEnabled() )
			{
				// Only mode 2 tolerates a server that sends no renegotiation info; mode 1 fails
				// the handshake.
				if (super.FRenegotiationAttackPreventionMode.fpcOrdinal() == 2)
				{
					GoodRI = true;
				}
			}
			else
			{
				V = FPeerExtensions.getRenegotiationInfo().getInfo();
				if (! FSecureHandshake )
				{
					// On an initial handshake the renegotiation info must be present but empty.
					GoodRI =   (V == null ? 0 : V.length)  == 0 ;
				}
				else
				{
					// On a secure renegotiation the server must echo 12 bytes of client verify
					// data followed by 12 bytes of server verify data, 24 in total.
					if ( (V == null ? 0 : V.length)  == 24 &&
							(FLastClientVerify == null ? 0 : FLastClientVerify.length) == 12 &&
							(FLastServerVerify == null ? 0 : FLastServerVerify.length) == 12 &&
							SBUtils.compareMem(V, 0, FLastClientVerify, 0, 12) && SBUtils.compareMem(V, 12, FLastServerVerify, 0, 12))
					{
						GoodRI = true;
					}
					else
					{
						GoodRI = false;
					}
				};
			};

			if (! GoodRI)
			{
				tls1SendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adHandshakeFailure);
				FNegotiationFailed = true;
				doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adHandshakeFailure), true, false);
				doCloseConnection(TSBCloseReason.crError);
				return;
			};
		};

		FTLS1State = TSSL3State.st3ServerHelloReceived;
	}

};
