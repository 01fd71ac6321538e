package ObnoRix.SSLClient;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.SBX509;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElMemoryCertStorage;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TElX509CertificateChain;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.SSLCommon.SBSSLCommon;
import ObnoRix.SSLCommon.TElSSLClass;
import ObnoRix.SSLCommon.TSBAlertDescription;
import ObnoRix.SSLCommon.TSBAlertLevel;
import ObnoRix.SSLCommon.TSBCloseReason;
import ObnoRix.SSLCommon.TSBEncryptAlgorithm;
import ObnoRix.SSLCommon.TSSL3ContentType;
import org.freepascal.rtl.system;

//---------------------------------------------------------------------------
public class TElSSLClient extends TElSSLClass 
{
	// SSL3 structures
	protected byte[] FSSL3ServerRandom;

	protected TSSL3CipherSuite FSSL3CurrentCipherSuite;
	protected TSSL3CipherSuite FSSL3PrevCipherSuite;
	
	//SSL3 server & client parameters
	protected TSSL3State FSSL3State;

	protected long FSSL3ServerSeqNum;

	protected boolean FNegotiationFailed;

	protected boolean FSecureHandshake;

	protected boolean FSessionClosed;
	
	protected boolean FRenegotiating;

	protected byte[] FSSL3SessionID;
	
	protected TElX509CertificateChain FChain;
	
	protected final void ssl3ParseOnRecordLayer(byte[] Buffer, int Len, TSSL3ContentType ContentType)
	{
		byte[] TmpBuf = new byte[0];
		int PadLen = 0;
		TSBEncryptAlgorithm EncryptAlgorithm = TSBEncryptAlgorithm.eaNULL;
		int IVSize = 0;
		int HashSize =0;
		boolean MacRes = false;
		boolean PadRes = false;
		if ((FNegotiationFailed) || ((int)(ContentType.fpcOrdinal())==5))
		{
			doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adHandshakeFailure), true, false);
			doCloseConnection(TSBCloseReason.crError);
		}
		else
		{
			try
			{
				TmpBuf = (byte[]) system.fpc_setlength_dynarr_generic(TmpBuf, new byte[Len], false, true);
				SBUtils.sbMove(Buffer, 0, TmpBuf, 0, Len);
				//buffer should be decrypted here
				if ((((int)(FSSL3State.fpcOrdinal())==12)  || ((int)(FSSL3State.fpcOrdinal())==10)) || FSecureHandshake)
				{
					PadRes = true;
					if (!FSecureHandshake)
					{
						EncryptAlgorithm = FSSL3CurrentCipherSuite.EncryptAlgorithm;
						IVSize = FSSL3CurrentCipherSuite.IVSize & 0xFF;
						HashSize = FSSL3CurrentCipherSuite.HashSize & 0xFF;
					}
					else
					{
						EncryptAlgorithm = FSSL3PrevCipherSuite.EncryptAlgorithm;
						IVSize = FSSL3PrevCipherSuite.IVSize & 0xFF;
						HashSize = FSSL3PrevCipherSuite.HashSize & 0xFF;
					}
					if ((int)(EncryptAlgorithm.fpcOrdinal())!=0)
					{
						byte[][] arr = new byte[][]{TmpBuf};
						ssl3DecryptRecord(TmpBuf, arr);
						TmpBuf = arr[0];
					}
					MacRes = ssl3VerifyMAC(TmpBuf, ContentType);
					if (IVSize <= 0)
					{
						PadLen = -1;
					}
					else 
					{
						PadLen = TmpBuf[Len - 1] & 0xFF;
						if (IVSize - 1 < PadLen)
						{
							PadRes = false;
						}
						else
						{
							PadRes = true;
						}
					}
					Len = Len - HashSize - PadLen - 1;
					if ((PadRes == false) || (MacRes == false) || (Len < 0))
					{
						ssl3SendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adBadRecordMac);
						doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adBadRecordMac), true, false);
						doCloseConnection(TSBCloseReason.crError);
						return;
					}
					TmpBuf = (byte[]) system.fpc_setlength_dynarr_generic(TmpBuf, new byte[Len], false, true);
				}
				switch ((int)(ContentType.fpcOrdinal()))
				{
				case 0:
					{
						ssl3ParseOnChangeCipherSpecLayer();
						break;
					}
				case 1:
					{
						// alert record: level byte followed by description byte
						if ((TmpBuf != null ? TmpBuf.length : 0) < 2)
						{
							doCloseConnection(TSBCloseReason.crError);
						}
						else if (((TmpBuf[0] & 0xFF) != 1) || ((int)(SBSSLCommon.convertSSLError((byte)(TmpBuf[1] & 0xFF)).fpcOrdinal()) != 0))
						{
							doError(SBSSLCommon.convertToErrorCode(SBSSLCommon.convertSSLError((byte)(TmpBuf[1] & 0xFF))), (TmpBuf[0] & 0xFF) == 2, true);
							doCloseConnection(TSBCloseReason.crError);
						}
						else
						{
							doCloseConnection(TSBCloseReason.crClose);
							FSessionClosed = true;
						}
						break;
					}
				case 2:
					{
						ssl3ParseOnHandshakeLayer(TmpBuf);
						break;
					}
				case 3:
					{
						ssl3ParseApplicationData(TmpBuf);
						break;
					}
				}
				FSSL3ServerSeqNum = FSSL3ServerSeqNum + 1;
			}
			finally
			{
				byte[][] arr = new byte[][]{TmpBuf};
				SBUtils.releaseArray(arr);
				TmpBuf = arr[0];
			}
		}
	}
	
	protected final void ssl3ParseOnHandshakeLayer(byte[] Buffer)
	{
		byte[] TmpBuf = new byte[0];
		byte[] BIB = new byte[0];
		int HandshakeLen = 0;
		int Len = 0;
		int msgType = 0;
		try
		{
			BIB = Buffer;
			Len = Buffer != null ? Buffer.length : 0;
		
			if (Len < 4)
			{
				ssl3SendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adHandshakeFailure);
				doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adHandshakeFailure), true, false);
				doCloseConnection(TSBCloseReason.crError);
				return;
			}
			else
			{
				HandshakeLen = (((BIB[2]&0xFF) << 8) |
					((BIB[1]&0xFF) << 16)) |
					(BIB[3]&0xFF);
				if (HandshakeLen + 4 > Len)
				{
						ssl3SendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adHandshakeFailure);
						doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adHandshakeFailure), true, false);
						doCloseConnection(TSBCloseReason.crError);
						return;
				}
				else
				{
					if ((int)(BIB[0] & 0xFF) != 0x14)
					{
						TmpBuf = (byte[]) system.fpc_setlength_dynarr_generic(TmpBuf, new byte[HandshakeLen + 4], false, true);
						SBUtils.sbMove(BIB, 0, TmpBuf, 0, TmpBuf != null ? TmpBuf.length : 0);
						tls1AddToHash(TmpBuf);
					}
					msgType = BIB[0] & 0xFF;
					BIB = (byte[]) system.fpc_setlength_dynarr_generic(BIB, new byte[HandshakeLen], false, true);
					SBUtils.sbMove(Buffer, 4, BIB, 0, BIB != null ? BIB.length : 0);
					switch ((int)(msgType))
					{
					case 0:
						{
							ssl3ParseServerHelloRequest();
							break;
						}
					case 2:
						{
							ssl3ParseServerHello(BIB);
							break;
						}
					case 11:
						{
							ssl3ParseCertificate(BIB);
							break;
						}
					case 12:
						{
							ssl3ParseServerKeyExchange(BIB);
							break;
						}
					case 13:
						{
							ssl3ParseCertificateRequest(BIB);
							break;
						}
					case 14:
						{
							ssl3ParseServerHelloDone();
							break;
						}
					case 20:
						{
							ssl3ParseServerFinished(BIB);
							break;
						}
					default:
						{
							ssl3SendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adHandshakeFailure);
							doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adHandshakeFailure), true, false);
							doCloseConnection(TSBCloseReason.crError);
							break;
						}
					}
					if (HandshakeLen + 4 < Len)
					{
						BIB = (byte[]) system.fpc_setlength_dynarr_generic(BIB, new byte[Len - HandshakeLen - 4], false, true);
						SBUtils.sbMove(Buffer, HandshakeLen + 4, BIB, 0, Len - HandshakeLen - 4);
						ssl3ParseOnHandshakeLayer(BIB);
					}
				}
			}
		}
		finally
		{
			byte[][] arr = new byte[][]{TmpBuf};
			SBUtils.releaseArray(arr);
			TmpBuf = arr[0];
		}
	}
	
	protected final void ssl3ParseOnAlertLevel(byte[] Buffer)
	{
	}
	
	protected final void ssl3ParseServerHello(byte[] Buffer)
	{
		byte[] BIB = new byte[0];
		int tmpLen = 0;
		BIB = Buffer;
		
		if ((Buffer != null ? Buffer.length : 0) < 2)
		{
			ssl3SendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adIllegalParameter);
			doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adIllegalParameter), true, false);
			doCloseConnection(TSBCloseReason.crError);
		}
		else if (((int)(BIB[0] & 0xFF) == 2) && ((int)(BIB[1] & 0xFF) == 0))
		{
			ssl3SendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adInsufficientSecurity);
			doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adInsufficientSecurity), true, false);
			doCloseConnection(TSBCloseReason.crError);

		}
		else if (((int)(BIB[0] & 0xFF) == 3) && ((int)(BIB[1] & 0xFF) == 0))
		{
			FVersion = 2;
			if ((Buffer != null ? Buffer.length : 0) >= 35)
			{
				SBUtils.sbMove(BIB, 2, FSSL3ServerRandom, 0, 32);
				tmpLen = BIB[34] & 0xFF;
				if (((int)tmpLen > 32) || ((int)tmpLen + 37 > (Buffer != null ? Buffer.length : 0)))
				{
					ssl3SendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adIllegalParameter);
					doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adIllegalParameter), true, false);
					doCloseConnection(TSBCloseReason.crError);
				}
				else
				{
					if (FRenegotiating)
					{
						if (!SBUtils.compareMem(FSSL3SessionID, 0, BIB, 35, tmpLen))
						{
							FRenegotiating = false;
						}
					}
					FSSL3SessionID = (byte[]) system.fpc_setlength_dynarr_generic(FSSL3SessionID, new byte[tmpLen], false, true);
					SBUtils.sbMove(BIB, 35, FSSL3SessionID, 0, tmpLen);
					FSSL3CurrentCipherSuite.First = (byte)(BIB[tmpLen + 35] & 0xFF);
					FSSL3CurrentCipherSuite.Second = (byte)(BIB[tmpLen + 36] & 0xFF);
					ssl3GetCipherSuite((byte)(FSSL3CurrentCipherSuite.First & 0xFF), (byte)(FSSL3CurrentCipherSuite.Second & 0xFF));
					FSSL3State = TSSL3State.st3ServerHelloReceived;
				}
			}
			else
			{
				ssl3SendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adIllegalParameter);
				doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adIllegalParameter), true, false);
				doCloseConnection(TSBCloseReason.crError);
			}
		}
		else
		{
			ssl3SendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adIllegalParameter);
			doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adIllegalParameter), true, false);
			doCloseConnection(TSBCloseReason.crError);
		}
	}
	
	protected final void ssl3ParseCertificate(byte[] Buffer)
	{
		TSBBoolean Validity = new TSBBoolean();
		byte[] TmpBuf = new byte[0];
		byte[] BIB = new byte[0];
		int TotalLen = 0;
		int CertLen = 0;
		int ParsedLen = 0;
		int NextP = 0;
		TElMemoryCertStorage Lst = null;
		TElX509Certificate Cert = null;
		try
		{
			BIB = Buffer;
			int i;
			FSSL3State = TSSL3State.st3CertificateReceived;
		
			if ((Buffer != null ? Buffer.length : 0) < 3)
			{
				ssl3SendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adIllegalParameter);
				doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adIllegalParameter), true, false);
				doCloseConnection(TSBCloseReason.crError);
				return;
			}
			else
			{
				Lst = new TElMemoryCertStorage(null);
				try
				{
					Lst.setCloneCertificates(false);

					TotalLen = (((BIB[ 1]&0xFF) << 8) |
						((BIB[ 0]&0xFF) << 16)) |
						(BIB[ 2]&0xFF);
					ParsedLen = 0;
					NextP = 3;
					do
					{
						if (TotalLen <= ParsedLen)
							break;
						if ((Buffer != null ? Buffer.length : 0) < NextP + 3)
						{
							sslSendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adBadCertificate);
							doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adBadCertificate), true, false);
							doCloseConnection(TSBCloseReason.crError);
							return;
						}
						CertLen = (((BIB[NextP + 1]&0xFF) << 8) |
							((BIB[NextP]&0xFF) << 16)) |
							(BIB[NextP + 2]&0xFF);
						if ((Buffer != null ? Buffer.length : 0) < CertLen + (NextP + 3))
						{
							sslSendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adBadCertificate);
							doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adBadCertificate), true, false);
							doCloseConnection(TSBCloseReason.crError);
							return;
						}
						try
						{
							TmpBuf = (byte[]) system.fpc_setlength_dynarr_generic(TmpBuf, new byte[CertLen], false, true);
							SBUtils.sbMove(BIB, NextP + 3, TmpBuf, 0, CertLen);
							Cert = SBX509.certificateFromBuffer(TmpBuf);
							Lst.add(Cert, true);
							NextP = NextP + CertLen + 3;
							ParsedLen = ParsedLen + CertLen + 3;
						}
						catch (Exception e)
						{
							if (!SBUtils.defaultExceptionHandler(e))
							{
								sslSendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adBadCertificate);
								doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adBadCertificate), true, false);
								doCloseConnection(TSBCloseReason.crError);
								return;
							}
							else
							{
								throw e;
							}
						}
					}
					while (true);
					if (FChain != null)
					{
						Object[] arr0 = new Object[]{null};
						arr0[0] = FChain;
						SBUtils.freeAndNil(arr0);
						FChain = (TElX509CertificateChain)arr0[0];
					}
					FChain = ((TElCustomCertStorage)Lst).buildChain(0,false);
					if (getChain() != null)
					{
						// validate every certificate of the chain, from the last one down to the first
						if (getChain().getCount() - 1 >= 0)
						{
							i = getChain().getCount() - 1;
							do
							{
								TSBBoolean.assign(true).fpcDeepCopy(Validity);
								doCertificateValidate(getChain().getCertificate(i), Validity);
								if (TSBBoolean.not(Validity))
								{
									sslSendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adBadCertificate);
									FNegotiationFailed = true;
									doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adBadCertificate), true, false);
									doCloseConnection(TSBCloseReason.crError);
									return;
								}
								i--;
							}
							while (i >= 0);
						}
						getKeyFromCertificate(getChain().getCertificate(0).getCertificateBinary(),false);
					}
				}
				finally
				{
					Object[] arr0 = new Object[]{null};
					arr0[0] = Lst;
					SBUtils.freeAndNil(arr0);
					Lst = (TElMemoryCertStorage)arr0[0];
				}
			}
		}
		finally
		{
			byte[][] arr = new byte[][]{TmpBuf};
			SBUtils.releaseArray(arr);
			TmpBuf = arr[0];
		}
	}
}
