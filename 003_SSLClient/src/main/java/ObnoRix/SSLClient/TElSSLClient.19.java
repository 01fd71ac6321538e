package ObnoRix.SSLClient;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElDSAKeyMaterial;
import ObnoRix.Base.TElECKeyMaterial;
import ObnoRix.Base.TElKeyMaterial;
import ObnoRix.Base.TElKeyMaterialStorage;
import ObnoRix.Base.TElMemoryCertStorage;
import ObnoRix.Base.TElPublicKeyMaterial;
import ObnoRix.Base.TElRSAKeyMaterial;
import ObnoRix.SSLCommon.SBSSLCommon;
import ObnoRix.SSLCommon.TElCustomSSLExtension;
import ObnoRix.SSLCommon.TElSSLCertificateTypeHandler;
import ObnoRix.SSLCommon.TElSSLClass;
import ObnoRix.SSLCommon.TElServerSSLExtensions;
import ObnoRix.SSLCommon.TSBAlertDescription;
import ObnoRix.SSLCommon.TSBAlertLevel;
import ObnoRix.SSLCommon.TSBCloseReason;
import ObnoRix.SSLCommon.TSBSignatureAlgorithm;
import ObnoRix.SSLCommon.TSSL3HandshakeType;
import org.freepascal.rtl.system;

public class TElSSLClient extends TElSSLClass 
{
	protected boolean FCertificateRequestReceived;
	protected TSSL3CipherSuite FTLS1CurrentCipherSuite;
	protected TElMemoryCertStorage FClientCertificates;
	protected TElKeyMaterialStorage FClientRawKeys;
	protected int FClientRawKeyIndex;
	protected TElServerSSLExtensions FPeerExtensions;
	protected int FClientCertHashAlgorithm;
	protected TSBSignatureAlgorithm FClientCertSigAlgorithm;



	/**
	 * Builds and sends the client Certificate handshake message in one of three layouts, chosen by
	 * the peer's client certificate type extension: an X.509 chain, data supplied by a type
	 * handler, or one raw public key.
	 */
	protected final void tls1SendClientCertificate()
	{
		byte[] CertificateList = new byte[0];
		byte[] TempBuf = new byte[0];
		int TempInt1 = 0;
		int TempInt2 = 0;
		int TempInt3 = 0;
		TElSSLCertificateTypeHandler Handler = null;
		TElKeyMaterial V = null;
		boolean Compared = false;
		try
		{
			TempInt1 = 0;
			if(((TElCustomSSLExtension)FPeerExtensions.getClientCertificateType()).getEnabled() == false || FPeerExtensions.getClientCertificateType().getCertType().fpcOrdinal() == 0)
			{
				if(!FCertificateRequestReceived)
				{
					// Without a certificate request, this sends an empty list: a 24-bit total
					// length of zero and no entries.
					CertificateList = (byte[]) system.fpc_setlength_dynarr_generic(CertificateList, new byte [3], false, true);
					CertificateList[0] = 0;
					CertificateList[1] = 0;
					CertificateList[2] = 0;
					TempInt2 = 0;
					tls1SendOnHandshakeLayer(TSSL3HandshakeType.htCertificate, CertificateList);
				}
				else
				{
					if(((TElCustomCertStorage)FClientCertificates).getCount() > 0)
					{
						// Only the first certificate sets the hash and signature algorithms. If
						// the storage is empty, both fields keep their old values and a list with
						// zero entries is sent.
						FClientCertHashAlgorithm = SBConstants.getHashAlgorithmBySigAlgorithm(((TElCustomCertStorage)FClientCertificates).getCertificate(0).getSignatureAlgorithm());
						if(((TElCustomCertStorage)FClientCertificates).getCertificate(0).getPublicKeyAlgorithm() == 0)
							FClientCertSigAlgorithm = TSBSignatureAlgorithm.saRSA;
						else if(((TElCustomCertStorage)FClientCertificates).getCertificate(0).getPublicKeyAlgorithm() == 4)
							FClientCertSigAlgorithm = TSBSignatureAlgorithm.saDSA;
						else
							FClientCertSigAlgorithm = TSBSignatureAlgorithm.saAnonymous;
						 
					}
					
					// Each entry adds its own 3-byte length prefix. For certificates of 1000 and
					// 500 bytes, TempInt1 is 1506 and the buffer is 1509 bytes.
					for(int for_to = ((TElCustomCertStorage)FClientCertificates).getCount() - 1, i = 0; i <= for_to; i++)
						TempInt1 += ((TElCustomCertStorage)FClientCertificates).getCertificate(i).getCertificateSize() + 3;
					CertificateList = (byte[]) system.fpc_setlength_dynarr_generic(CertificateList, new byte [TempInt1 + 3], false, true);
					TempInt2 = 0;
					// Lengths are 24-bit big-endian, so 1506 is written as 00 05 E2.
					CertificateList[TempInt2] = (byte)(TempInt1 >>> 16 & 255);
					CertificateList[TempInt2 + 1] = (byte)(TempInt1 >>> 8 & 255 & 255);
					CertificateList[TempInt2 + 2] = (byte)(TempInt1 & 255 & 255);
					TempInt2 += 3;
					for(int for_to2 = ((TElCustomCertStorage)FClientCertificates).getCount() - 1, i = 0; i <= for_to2; i++)
					{
						TempInt3 = ((TElCustomCertStorage)FClientCertificates).getCertificate(i).getCertificateSize();
						CertificateList[TempInt2] = (byte)((TempInt3 >>> 16) & 255);
						CertificateList[TempInt2+1] = (byte)(((TempInt3 >>> 8) & 255) & 255);
						CertificateList[TempInt2+2] = (byte)((TempInt3 & 255) & 255);
						TempInt2 += 3;
						// Entries are written in storage order, each right after its length
						// prefix.
						SBUtils.sbMove(((TElCustomCertStorage)FClientCertificates).getCertificate(i).getCertificateBinary(), 0, CertificateList, TempInt2, TempInt3);
						TempInt2 += TempInt3;
					}
					tls1SendOnHandshakeLayer(TSSL3HandshakeType.htCertificate, CertificateList);
				}
			}
			else if(FPeerExtensions.getClientCertificateType().getCertType().fpcOrdinal() != 2)
			{
				
				// If there is no handler for the negotiated type, the send fails with a fatal bad
				// certificate alert.
				Handler = getCertTypeHandler(FPeerExtensions.getClientCertificateType().getCertType());
				if(Handler != null)
				{
					byte[][] tempVar004 = new byte[1][];
					system.fpc_initialize_array_dynarr(tempVar004, 0);
					tempVar004[0] = TempBuf;
					TempInt1 = Handler.getDataForRemote(FTLS1CurrentCipherSuite.Index, FTLS1CurrentCipherSuite.KeyExchangeAlgorithm, tempVar004, 0);
					TempBuf = tempVar004[0];
					// A result of -1 means the handler supplied no data. Nothing is sent except
					// the alert.
					if(TempInt1 != -1)
					{
						TempInt2 = TempBuf != null ? TempBuf.length : 0;
						// The 7 extra bytes are the outer length (data + 4), one byte set to 1,
						// and the 3-byte data length. With 100 bytes of data, the outer length is
						// 104 and the message is 107 bytes.
						CertificateList = (byte[]) system.fpc_setlength_dynarr_generic(CertificateList, new byte [TempInt2 + 7], false, true);
						CertificateList[0] = (byte)(((TempInt2 + 4) >>> 16) & 255);
						CertificateList[1] = (byte)(((TempInt2 + 4) >>> 8) & 255 & 255);
						CertificateList[2] = (byte)(((TempInt2 + 4) & 255) & 255);
						CertificateList[3] = 1;
						CertificateList[4] = (byte)((TempInt2 >>> 16) & 255);
						CertificateList[5] = (byte)((TempInt2 >>> 8) & 255 & 255);
						CertificateList[6] = (byte)((TempInt2 & 255) & 255);
						SBUtils.sbMove((byte[]) TempBuf, 0, CertificateList, 7, TempInt2);
						tls1SendOnHandshakeLayer(TSSL3HandshakeType.htCertificate, CertificateList);
					}
					else
					{
						// The alert is sent before the error is reported and the connection is
						// closed.
						sslSendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adBadCertificate);
						doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adBadCertificate), true, false);
						doCloseConnection(TSBCloseReason.crError);
						return;
					}
				}
				else
				{
					sslSendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adBadCertificate);
					doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adBadCertificate), true, false);
					doCloseConnection(TSBCloseReason.crError);
					return;
				}
			}
			else
			{
				Compared = false;
				// The index stays -1 unless a key matches. The first matching key is used and the
				// loop stops.
				FClientRawKeyIndex = -1;
				for(int for_to3 = FClientRawKeys.getCount() - 1, i = 0; i <= for_to3; i++)
				{
					V = FClientRawKeys.getKeys(i);
					// Only the RSA, DSA or EC materials that report getPublicKey are considered.
					// Other keys are skipped.
					if((V instanceof TElRSAKeyMaterial || V instanceof TElDSAKeyMaterial || V instanceof TElECKeyMaterial) && ((TElPublicKeyMaterial)V).getPublicKey())
					{
						if((V.getAlgorithm() == 29697) && (FTLS1CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 1 || FTLS1CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 7 || FTLS1CurrentCipherSuite.SignatureAlgorithm.fpcOrdinal() == 1))
						{
							Compared = true;
						}
						// EC keys fit the key exchange algorithms with ordinals 9 and 10
						else if((V.getAlgorithm() == 29698) && (FTLS1CurrentCipherSuite.SignatureAlgorithm.fpcOrdinal() == 2) || ((V.getAlgorithm() == 29701 || V.getAlgorithm() == 29702) && (FTLS1CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 9 || FTLS1CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 10)))
						{
							Compared = true;
						}
						else
						{
							Compared = false;
						}
						if(Compared)
						{
							
							FClientRawKeyIndex = i;
							TempBuf = ((TElSSLClass)this).writeSubjectPublicKeyInfo((TElPublicKeyMaterial)(V));
							TempInt2 = TempBuf != null ? TempBuf.length : 0;
							// The 6 extra bytes are the outer length (key info + 3) followed by
							// the key info length. With a 294-byte SubjectPublicKeyInfo, the
							// lengths are 297 and 294 and the message is 300 bytes.
							CertificateList = (byte[]) system.fpc_setlength_dynarr_generic(CertificateList, new byte [TempInt2 + 6], false, true);
							CertificateList[0] = (byte)((((TempInt2 + 3) >>> 16 / 1) & 255 / 1 * 1));
							CertificateList[1] = (byte)((((TempInt2 + 3) >>> 8 / 1) & 255 / 1 / 1));
							CertificateList[2] = (byte)((((TempInt2 + 3) & 255 / 1 * 1)));
							CertificateList[3] = (byte)(((TempInt2 >>> 16 / 1) & 255 / 1 * 1));
							CertificateList[4] = (byte)(((TempInt2 >>> 8 / 1) & 255 / 1 / 1));
							CertificateList[5] = (byte)((TempInt2 & 255 / 1 * 1));
							SBUtils.sbMove((byte[]) TempBuf, 0, CertificateList, 6, TempInt2);
							tls1SendOnHandshakeLayer(TSSL3HandshakeType.htCertificate, CertificateList);
							break;
						}
					}
				}
				// This is also reached when the storage has no keys.
				if(!Compared)
				{
					sslSendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adBadCertificate);
					doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adBadCertificate), true, false);
					doCloseConnection(TSBCloseReason.crError);
					return;
				}
			}
		}
		finally
		{
			{
				// Both buffers are released on every path, including the early returns after an
				// alert.
				byte[][] tempVar005 = new byte[1][];
				system.fpc_initialize_array_dynarr(tempVar005, 0);
				tempVar005[0] = CertificateList;
				SBUtils.releaseArray(tempVar005);
			CertificateList = tempVar005[0];
			}
			{
				byte[][] tempVar006 = new byte[1][];
				system.fpc_initialize_array_dynarr(tempVar006, 0);
				tempVar006[0] = TempBuf;
				SBUtils.releaseArray(tempVar006);
			TempBuf = tempVar006[0];
			}
		}
	}


}
