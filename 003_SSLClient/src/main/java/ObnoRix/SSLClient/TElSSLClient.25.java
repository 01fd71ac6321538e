package ObnoRix.SSLClient;
import ObnoRix.Base.SBUtils;
import ObnoRix.SSLCommon.SBSSLCommon;
import ObnoRix.SSLCommon.TElSSLClass;
import ObnoRix.SSLCommon.TSBAlertDescription;
import ObnoRix.SSLCommon.TSBAlertLevel;
import ObnoRix.SSLCommon.TSBCloseReason;
import ObnoRix.SSLCommon.TSBEncryptAlgorithm;
import ObnoRix.SSLCommon.TSSL3ContentType;
import org.freepascal.rtl.system;

public class TElSSLClient extends TElSSLClass
{

	protected long FTLS1ServerSeqNum;
	protected int FTLS1ServerEpoch;
	protected TSSL3CipherSuite FTLS1CurrentCipherSuite;
	protected TSSL3CipherSuite FTLS1PrevCipherSuite;
	protected TSSL3State FTLS1State;
	protected boolean FNegotiationFailed;
	protected boolean FSecureHandshake;
	protected boolean FSessionClosed;
	protected boolean FRenegotiating;
	protected byte[] FHandshakeSpool;
	protected byte[] FDTLSHandshakeCache;

protected final void tls1ParseOnRecordLayer(byte[] Buffer, int Size, TSSL3ContentType ContentType, int DTLSEpoch, long DTLSSeqNum)
	{
		byte[] TmpBuf = new byte[0], OutBuf = new byte[0], Ptr = new byte[0];
		int PadLen, Len = 0, RealLen = 0, IVSize, RealHashSize;
			int padIdx = 0;
		TSBEncryptAlgorithm EncryptAlgorithm = TSBEncryptAlgorithm.eaNULL;
		boolean AEADCipher = false, DecRes = false, MacRes = false, PadRes = false;
		
		 
try
		{
		if ( FNegotiationFailed || ContentType.fpcOrdinal() == 5 )
		{
			doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adUnexpectedMessage), true, false);
			doCloseConnection(TSBCloseReason.crError);
			return;
		}
		Len = Size;
		TmpBuf = new byte[Size];
		SBUtils.sbMove(Buffer, 0, TmpBuf, 0, Size);
		RealLen = Len;
		if ( (FTLS1State.fpcOrdinal() != 12 && FTLS1State.fpcOrdinal() != 10 && !FSecureHandshake) || 
				super.FUseDTLS && DTLSEpoch == 0 ) 
		{
			// record is not protected
			if ( super.FUseDTLS )
				((TElSSLClass)this).dtlsUpdatePacketWindow(DTLSSeqNum, (FTLS1ServerEpoch - 1 == DTLSEpoch));
			Ptr = TmpBuf;
		}
		else
		{
			if ( !FSecureHandshake )
			{
				EncryptAlgorithm = FTLS1CurrentCipherSuite.EncryptAlgorithm;
				IVSize = FTLS1CurrentCipherSuite.IVSize & 0xFF;
				RealHashSize = FTLS1CurrentCipherSuite.HashSize & 0xFF;
				AEADCipher = FTLS1CurrentCipherSuite.AEADCipher;
			}
			else
			{
				EncryptAlgorithm = FTLS1PrevCipherSuite.EncryptAlgorithm;
				IVSize = FTLS1PrevCipherSuite.IVSize & 0xFF;
				RealHashSize = FTLS1PrevCipherSuite.HashSize & 0xFF;
				AEADCipher = FTLS1PrevCipherSuite.AEADCipher;
			};
			if ( EncryptAlgorithm.fpcOrdinal() == 0 )
				DecRes = true;
			else
			{
				OutBuf = new byte[Len];
				byte[][] tempArray_2 = new byte[1][];
				byte[][] tempRef_0 = tempArray_2;
				tempRef_0[0] = OutBuf;
				int[] tempArray_3 = new int[1];
				int[] tempRef_1 = tempArray_3;
				tempRef_1[0] = Len;
				boolean tempb_0 = tls1DecryptRecord(ContentType, TmpBuf, tempRef_0, tempRef_1);
				OutBuf = tempRef_0[0];
				Len = tempRef_1[0];
				DecRes = tempb_0;
				if ( (OutBuf != null ? OutBuf.length : 0) < Len )
					OutBuf = (byte[]) system.fpc_setlength_dynarr_generic(OutBuf, new byte[Len], false, true);
				SBUtils.sbMove(OutBuf, 0, TmpBuf, 0, Len);
			};
			MacRes = false;
			PadRes = false;
			switch ( super.FVersion )
			{
				case  16: 
				case  8: 
				{
					if ( (!AEADCipher && Len < IVSize) )
					{
						Ptr = new byte[0];
						RealLen = 0;
						break;
					}
					else
						if ( AEADCipher )
					{
						MacRes = true;
						PadRes = true;
						Ptr = SBUtils.cloneArray(TmpBuf);
						RealLen = Len;
						break;
					}
					else
						Ptr = SBUtils.cloneArray(TmpBuf, IVSize, (TmpBuf != null ? TmpBuf.length : 0) - IVSize);
					RealLen = Len - IVSize;
					break;
				}
				case  4: 
				{
					MacRes = AEADCipher;
					PadRes = MacRes;
					Ptr = SBUtils.cloneArray(TmpBuf);
					RealLen = Len;
					break;
				}
				default: 
				{
					Ptr = SBUtils.emptyArray();
					RealLen = Len;
					break;
				}
			};
			Ptr = (byte[]) system.fpc_setlength_dynarr_generic(Ptr, new byte[RealLen], false, true);
			if ( !AEADCipher ) 
			{
				MacRes = tls1VerifyMAC(Ptr, ContentType, DTLSEpoch, DTLSSeqNum);
				if ( super.FUseDTLS ) 
				{
					if ( MacRes ) 
						((TElSSLClass)this).dtlsUpdatePacketWindow(DTLSSeqNum, (FTLS1ServerEpoch - 1 == DTLSEpoch));
				}
				;
				// verifying padding		
				PadLen = -1;
				if ( IVSize > 0 && Len > 0 ) 
				{
					PadLen = TmpBuf[Len - 1] & 0xFF;
					PadRes = 0 + PadLen < Len;
					if ( !PadRes ) 
						;
					else
					{
						PadRes = true;
						for ( padIdx = 0; padIdx <= PadLen - 1; padIdx++ )
						{
							if ( (TmpBuf[Len - padIdx - 1 - 1] & 0xFF) != PadLen )
							{
								PadRes = false;
							}
						};
					};
				}
				else
					PadRes = true;
				Len = (Len - RealHashSize - PadLen - 1);
				switch ( super.FVersion )
				{
					case  16: 
					case  8: 
					{
						RealLen = (Len - IVSize);
						break;
					}
					case  4: 
					{
						RealLen = Len;
						break;
					}
					default: 
					{
						RealLen = 0;
						break;
					}
				};
				if ( RealLen < 0 )
					RealLen = 0;
				Ptr = (byte[]) system.fpc_setlength_dynarr_generic(Ptr, new byte[RealLen], false, true);
			}
			else
				if ( super.FUseDTLS ) 
				((TElSSLClass)this).dtlsUpdatePacketWindow(DTLSSeqNum, (FTLS1ServerEpoch - 1 == DTLSEpoch)
				);
			;
			if ( !DecRes || !(MacRes && PadRes) )
			{
				if ( !super.FUseDTLS )
				{
					tls1SendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adBadRecordMac);
					doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adBadRecordMac), true, false);
					doCloseConnection(TSBCloseReason.crError);
				};
				return;
			};
			// decompressing
			if ( super.FCompressionAlgorithm == 1 )
			{
				super.FDecompressionResult = new byte[0];
				if ( !tls1Decompress(Ptr) )
				{
					tls1SendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adDecompressionFailure);
					FNegotiationFailed = true;
					doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adDecompressionFailure), true, false);
					doCloseConnection(TSBCloseReason.crError);
					return;
				};
				Ptr = super.FDecompressionResult;
			};
		};
		switch ( ContentType.fpcOrdinal() )
		{
			case  0: 
			{
				// change cipher spec
				if ( !super.FUseDTLS )
					tls1ParseOnChangeCipherSpecLayer();
				else
					if ( FTLS1ServerEpoch == DTLSEpoch ) 
					dtlsParseOnChangeCipherSpecLayer(Ptr, 0, RealLen);
				break;
			}
			case  1: 
			{
				// alert
				tls1ParseOnAlertLayer(Ptr);
				break;
			}
			case  2: 
			{
				// handshake
				if ( !super.FUseDTLS )
					tls1ParseOnHandshakeLayer(Ptr);
				else
					dtlsParseOnHandshakeLayer(Ptr, 0, RealLen);
				break;
			}
			case  3: 
			{
				// application data
				if ( super.FUseDTLS ) 
					((TElSSLClass)this).dtlsStopRetransmissionTimer();
				doData(Ptr);
				break;
			}
			case  4: 
			{
				// heartbeat
				if ( !super.FUseDTLS ) 
					tls1ParseOnHeartbeatLayer(Ptr);
				else
					dtlsParseOnHeartbeatLayer(Ptr);
				break;
			}
			case  5:
			{
				tls1SendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adUnexpectedMessage);
				doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adUnexpectedMessage), true, false);
				doCloseConnection(TSBCloseReason.crError);
				break;
			}
			default:
				break;
		};
		FTLS1ServerSeqNum++;
}
		finally
		{
			SBUtils.releaseArray(new byte[][] { TmpBuf });
			SBUtils.releaseArray(new byte[][] { OutBuf });
			SBUtils.releaseArray(new byte[][] { Ptr });
		}
	}

	protected final void tls1ParseOnHandshakeLayer(byte[] Buffer)
	{
		byte[] TmpBuf = new byte[0], BIB = new byte[0];
		int HandshakeLen = 0, OldLen = 0, Len = 0, PrefixLen = 0, HashPrefixLen = 0;
		short msgType = 0;
		
		 
try
		{
		if ( !super.FUseDTLS )
			PrefixLen = 4;
		else
			PrefixLen = 12;
		OldLen = FHandshakeSpool != null ? FHandshakeSpool.length : 0;
		Len = Buffer != null ? Buffer.length : 0;
		FHandshakeSpool = (byte[]) system.fpc_setlength_dynarr_generic(FHandshakeSpool, new byte[OldLen + Len], false, true);
		SBUtils.sbMove(Buffer, 0, FHandshakeSpool, OldLen, Len);
		while ( (FHandshakeSpool != null ? FHandshakeSpool.length : 0) >= PrefixLen )
		{
			Len = FHandshakeSpool != null ? FHandshakeSpool.length : 0;
			HandshakeLen = (FHandshakeSpool[1] & 0xFF) << 16 | (FHandshakeSpool[2] & 0xFF) << 8 | FHandshakeSpool[3] & 0xFF;
			if ( HandshakeLen + PrefixLen > Len )
				break;
			if ( !super.FUseDTLS )
			{
				if ( (FHandshakeSpool[0] & 0xFF) != 20 )
				{
					TmpBuf = new byte[HandshakeLen + PrefixLen];
					SBUtils.sbMove(FHandshakeSpool, 0, TmpBuf, 0, TmpBuf.length);
					tls1AddToHash(TmpBuf);
				};
			}
			else
			{
				if ( (getOptions() & 2) != 2 )
					HashPrefixLen = 0;
				else
					HashPrefixLen = PrefixLen;
				if ( (FHandshakeSpool[0] & 0xFF) == 20 || (FHandshakeSpool[0] & 0xFF) == 3 && (getOptions() & 2) != 2 )
				{
					FDTLSHandshakeCache = new byte[HandshakeLen + PrefixLen];
					SBUtils.sbMove(FHandshakeSpool, 0, FDTLSHandshakeCache, 0, FDTLSHandshakeCache.length);
				}
				else
				{
					TmpBuf = new byte[HandshakeLen + PrefixLen - HashPrefixLen];
					SBUtils.sbMove(FHandshakeSpool, HashPrefixLen, TmpBuf, 0, TmpBuf.length);
					tls1AddToHash(TmpBuf);
				}
			};
			msgType = (short)(FHandshakeSpool[0] & 0xFF);
			BIB = SBUtils.cloneArray(FHandshakeSpool, PrefixLen, HandshakeLen);
			switch ( msgType )
			{
				case  20: 
				{
					tls1ParseServerFinished(BIB);
					break;
				}
				case  2: 
				{
					tls1ParseServerHello(BIB);
					break;
				}
				case  11: 
				{
					tls1ParseCertificate(BIB);
					break;
				}
				case  22: 
				{
					tls1ParseCertificateStatus(BIB);
					break;
				}
				case  13: 
				{
					tls1ParseCertificateRequest(BIB);
					break;
				}
				case  14: 
				{
					tls1ParseServerHelloDone();
					break;
				}
				case  4: 
				{
					tls1ParseNewSessionTicket(BIB);
					break;
				}
				case  0: 
				{
					tls1ParseServerHelloRequest();
					break;
				}
				case  12: 
				{
					tls1ParseServerKeyExchange(BIB);
					break;
				}
				case  3: 
				{
					dtlsParseHelloVerifyRequest(BIB, 0, HandshakeLen);
					break;
				}
				default:
				{
					tls1SendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adUnexpectedMessage);
					doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adUnexpectedMessage), true, false);
					doCloseConnection(TSBCloseReason.crError);
					return;
				}
			};
			// drop the processed message from the spool
			SBUtils.sbMove(FHandshakeSpool, HandshakeLen + PrefixLen, FHandshakeSpool, 0, Len - HandshakeLen - PrefixLen);
			FHandshakeSpool = (byte[]) system.fpc_setlength_dynarr_generic(FHandshakeSpool, new byte[Len - HandshakeLen - PrefixLen], false, true);
			if ( FNegotiationFailed )
				break;
			if ( msgType == 20 )
				break;
		};
}
		finally
		{
			SBUtils.releaseArray(new byte[][] { TmpBuf });
		}
	}

	protected final void tls1ParseOnChangeCipherSpecLayer()
	{
		FTLS1State = TSSL3State.st3ServerChangeCipherSpecReceived;
		if ( !FRenegotiating ) 
		{
			if ( FSecureHandshake )
				tls1SetInputKeys();
		}
		else
			tls1CalculateKeys();
		FTLS1ServerSeqNum = -1;
	}

	protected final void tls1ParseOnAlertLayer(byte[] Buffer)
	{
		if ( (Buffer != null ? Buffer.length : 0) < 2 )
		{
			doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adBadRecordMac), true, false);
			doCloseConnection(TSBCloseReason.crError);
			return;
		};
		if ( (Buffer[0] & 0xFF) != 1 )
		{
			doError(SBSSLCommon.convertToErrorCode(SBSSLCommon.convertSSLError((byte)(Buffer[1] & 0xFF))), true, true);
			doCloseConnection(TSBCloseReason.crError);
			return;
		};
		if ( (Buffer[1] & 0xFF) != 0 ) 
		{
			doError(SBSSLCommon.convertToErrorCode(SBSSLCommon.convertSSLError((byte)(Buffer[1] & 0xFF))), false, true);
		}
		else
		{
			doCloseConnection(TSBCloseReason.crClose);
			FSessionClosed = true;
		};
	}


}
