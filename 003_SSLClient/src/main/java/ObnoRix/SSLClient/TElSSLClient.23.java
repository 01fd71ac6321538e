package ObnoRix.SSLClient;

import ObnoRix.Base.SBRandom;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElAEADChaCha20Poly1305SymmetricCrypto;
import ObnoRix.Base.TElSymmetricCrypto;
import ObnoRix.Base.TSBPoly1305Mode;
import ObnoRix.SSLCommon.TElSSLClass;
import ObnoRix.SSLCommon.TSBAlertDescription;
import ObnoRix.SSLCommon.TSBAlertLevel;
import ObnoRix.SSLCommon.TSBCloseReason;
import ObnoRix.SSLCommon.TSBDigestAlgorithm;
import ObnoRix.SSLCommon.TSSL3ContentType;
import org.freepascal.rtl.system;

/**
 * Outgoing payloads are staged in FOutBuffer from offset 5. The buffer needs room after the
 * payload for the MAC and block padding.
 */
public class TElSSLClient extends TElSSLClass
{
	protected byte[] FOutBuffer;
	protected TElSymmetricCrypto FOutputCrypto;
	protected TElSymmetricCrypto FPrevOutputCrypto;
	protected long FTLS1ClientSeqNum;
	protected long FTLS1PrevClientSeqNum;
	protected int FTLS1ClientEpoch;
	protected TSSL3CipherSuite FTLS1CurrentCipherSuite;
	protected TSSL3CipherSuite FTLS1PrevCipherSuite;
	protected TSSL3State FTLS1State;
	protected boolean FNegotiationFailed;
	protected boolean FSecureHandshake;
	protected int FMaxFragmentLength;

	/**
	 * Protects and sends Len payload bytes starting at FOutBuffer[5]. Epoch selects the DTLS keys
	 * and sequence number. Len is updated as compression, MAC and padding change the size.
	 */
	protected final void tls1SendEncrypted(TSSL3ContentType ContentType, int Len, int Epoch)
	{
		byte[] MACData = new byte[0];
		byte[] IVBuf = new byte[0];
		byte[] TmpBuf = new byte[0];
		TSBDigestAlgorithm DigestAlgorithm;
		byte[] GCMExpNonce;
		byte[] GCMNonce;
		byte[] GCMData;
		int MACSize;
		int IVSize;
		int AddedSize;
		long SeqNum;
		TElSymmetricCrypto Crypto;
		int EncSize;
		int ExpNonceLen;
		boolean AEADCipher;
		int OutLen;
		MACSize = 0;
		IVSize = 0;
		AddedSize = 0;
		DigestAlgorithm = TSBDigestAlgorithm.daNULL;
		SeqNum = 0;
		Crypto = null;
		EncSize = 0;
		ExpNonceLen = 0;
		AEADCipher = false;
		OutLen = 0;
		GCMExpNonce = new byte[0];
		GCMNonce = new byte[0];
		GCMData = new byte[0];
		try 
		{
			// get cipher suite for this record protection
			// We may be here while sending the second FINISHED message
			if (FSecureHandshake)
			{
				// With secure handshake on, only this handshake message type uses the current
				// suite. Every other record still uses the previous suite.
				if (ContentType.fpcOrdinal() == 2 && (FOutBuffer[5] & 0xff) == (SBSSLClient.SSL3HandshakeTypes[9] & 0xff))
				{
					DigestAlgorithm = FTLS1CurrentCipherSuite.DigestAlgorithm;
					AEADCipher = FTLS1CurrentCipherSuite.AEADCipher;
				}
				else
				{
					DigestAlgorithm = FTLS1PrevCipherSuite.DigestAlgorithm;
					AEADCipher = FTLS1PrevCipherSuite.AEADCipher;
				}
			}
			else
			{
				DigestAlgorithm = FTLS1CurrentCipherSuite.DigestAlgorithm;
				AEADCipher = FTLS1CurrentCipherSuite.AEADCipher;
			}
			// Outside states 12 and 8, and without secure handshake, the payload is sent
			// unprotected under epoch 0.
			if ((FTLS1State.fpcOrdinal() != 12) && (FTLS1State.fpcOrdinal() != 8) && !FSecureHandshake)
			{
				TmpBuf = (byte[])system.fpc_setlength_dynarr_generic(TmpBuf, new byte[Len], false, true);
				SBUtils.sbMove(FOutBuffer, 5, TmpBuf, 0, Len);
				tls1SendOnRecordLayer(ContentType, TmpBuf,  0);
			}
			else
			{
				// A payload longer than the maximum fragment length is copied out and handed to
				// the fragmenting sender. Nothing below runs for it.
				if (FMaxFragmentLength < Len)
				{
					TmpBuf = (byte[])system.fpc_setlength_dynarr_generic(TmpBuf, new byte[Len], false, true);
					SBUtils.sbMove(FOutBuffer, 5, TmpBuf, 0, Len);
					tls1SendFragmented(ContentType, TmpBuf, SBUtils.emptyArray(), SBUtils.emptyArray(), true,  0);
				}
				else
				{
					// Records of content type 2 sent in state 8 go into the hash as plaintext,
					// before compression, MAC and encryption.
					if ((FTLS1State.fpcOrdinal() == 8) && (ContentType.fpcOrdinal() == 2))
					{
						TmpBuf = (byte[])system.fpc_setlength_dynarr_generic(TmpBuf, new byte[Len], false, true);
						SBUtils.sbMove(FOutBuffer, 5, TmpBuf, 0, Len);
						tls1AddToHash(TmpBuf);
					}
					// We're client, so we may have to compress the data
					if (super.FCompressionAlgorithm == 1)
					{
						// The previous result is cleared so stale bytes are not copied back after
						// this call.
						super.FCompressionResult = new byte[0];
						if (!tls1Compress(TmpBuf))
						{
							tls1SendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adInternalError);
							FNegotiationFailed = true;
							doError(73733, true, false);
							doCloseConnection(TSBCloseReason.crError);
							// The finally block still runs and releases the buffers.
							return;
						}
						// Compressed bytes overwrite the payload at offset 5 and Len becomes their
						// count, so the MAC and encryption cover the compressed form.
						Len = super.FCompressionResult != null ? super.FCompressionResult.length : 0;
						SBUtils.sbMove(super.FCompressionResult, 0, FOutBuffer, 5, Len);
					}
					if ((DigestAlgorithm.fpcOrdinal() != 0) && !AEADCipher)
					{
						// We need a MAC
						MACSize = SBSSLClient.TLS1MaxDigestSize;
						if (!super.FUseDTLS)
						{
							SeqNum = FTLS1ClientSeqNum;
						}
						else
						{
							// In DTLS, a record for an epoch other than the current one uses the
							// previous sequence number here, and the previous output crypto below,
							// so it matches that epoch's keys.
							if (FTLS1ClientEpoch != Epoch)
							{
								SeqNum = FTLS1PrevClientSeqNum;
							}
							else
							{
								SeqNum = FTLS1ClientSeqNum;
							}
						}
						MACData = (byte[])system.fpc_setlength_dynarr_generic(MACData, new byte[SBSSLClient.TLS1MaxDigestSize], false, true);
						TmpBuf = (byte[])system.fpc_setlength_dynarr_generic(TmpBuf, new byte[Len], false, true);
						SBUtils.sbMove(FOutBuffer, 5, TmpBuf, 0, Len);
						byte[][] macDataRef = new byte[1][];
						system.fpc_initialize_array_dynarr(macDataRef, 0);
						macDataRef[0] = MACData;
						int[] macSizeRef = new int[]{MACSize};
						// The MAC buffer is sized for the largest digest. The call reports the
						// real size, and only that many bytes are copied.
						tls1CalculateMACData(TmpBuf, ContentType, TSBRole.sClient, macDataRef, macSizeRef,  Epoch, SeqNum);
						MACData = macDataRef[0];
						MACSize = macSizeRef[0];
						SBUtils.sbMove(MACData, 0, FOutBuffer, Len + 5, MACSize);
					}
					else
						MACSize = 0;
					// The MAC sits right after the payload at Len+5, and the padding and
					// encryption below cover payload plus MAC.
					Len += MACSize;
					if (!super.FUseDTLS)
					{
						Crypto = FOutputCrypto;
					}
					else if (FTLS1ClientEpoch != Epoch)
					{
						Crypto = FPrevOutputCrypto;
					}
					else
					{
						Crypto = FOutputCrypto;
					}
					if (Crypto != null)
					{
						if (Crypto.getMode().fpcOrdinal() != 7)
						{
							if (Crypto.getMode().fpcOrdinal() == 5)
							{
								// we are in AEAD mode
								// we don't need either stream-related IV or MAC
								byte[][] expNonceRef = new byte[1][];
								system.fpc_initialize_array_dynarr(expNonceRef, 0);
								expNonceRef[0] = GCMExpNonce;
								GCMNonce = tls1GenerateAEADNonce(expNonceRef);
								GCMExpNonce = expNonceRef[0];
								ExpNonceLen = GCMExpNonce != null ? GCMExpNonce.length : 0;
								GCMData = tls1GenerateAEADAdditionalData(TSBRole.sClient, ContentType, Len,  Epoch);
								Crypto.setTagSize(16);
								Crypto.setNonce(GCMNonce);
								TmpBuf = new byte[0];
								EncSize = 0;
								int queryAadLen = GCMData != null ? GCMData.length : 0;
								byte[] queryInBuf = FOutBuffer;
								int queryInOffset = 5;
								byte[][] queryOutRef = new byte[1][];
								system.fpc_initialize_array_dynarr(queryOutRef, 0);
								queryOutRef[0] = TmpBuf;
								int queryOutSize = EncSize;
								// This first call passes an empty output buffer and is used only
								// for the ciphertext length. The 16-byte tag set above is then
								// added, and the buffer is sized to the explicit nonce plus that
								// length.
								EncSize = Crypto.encryptAEAD(GCMData,  0, queryAadLen, queryInBuf, queryInOffset, Len, queryOutRef,  0, queryOutSize);
								TmpBuf = queryOutRef[0];
								EncSize += 16;
								TmpBuf = (byte[])system.fpc_setlength_dynarr_generic(TmpBuf, new byte[ExpNonceLen + EncSize], false, true);
								SBUtils.sbMove(GCMExpNonce, 0, TmpBuf, 0, ExpNonceLen);
								int aadLen = GCMData != null ? GCMData.length : 0;
								byte[] inBuf = FOutBuffer;
								int inOffset = 5;
								byte[][] outRef = new byte[1][];
								system.fpc_initialize_array_dynarr(outRef, 0);
								outRef[0] = TmpBuf;
								int outSize = EncSize;
								// The second call writes ciphertext and tag after the explicit
								// nonce. The buffer is then trimmed to the size actually written.
								EncSize = Crypto.encryptAEAD(GCMData,  0, aadLen, inBuf, inOffset, Len, outRef, ExpNonceLen, outSize);
								TmpBuf = outRef[0];
								TmpBuf = (byte[])system.fpc_setlength_dynarr_generic(TmpBuf, new byte[ExpNonceLen + EncSize], false, true);
								tls1SendOnRecordLayer(ContentType, TmpBuf,  Epoch);
							}
							else
							{
								// Calculate the size to be added to block size
								if (!Crypto.getIsStreamCipher())
								{
									// Padding is always 1 to blockSize bytes, each holding
									// AddedSize-1, so an already aligned Len still gets a whole
									// extra block. With block 16 and Len 37: 37 mod 16 = 5, so 11
									// bytes of value 10 are added and Len becomes 48.
									AddedSize = (Crypto.getBlockSize()) - (Len % (Crypto.getBlockSize()));
									for (int i = 0, stop = AddedSize - 1; i <= stop; i++)
										FOutBuffer[Len + 5 + i] = (byte)(AddedSize - 1);
									Len += AddedSize;
								}
								// Only versions 8 and 16 with a block cipher get an explicit IV
								// prefix. Otherwise the record carries only the encrypted data.
								if ((super.FVersion != 8) && (super.FVersion != 16) || Crypto.getIsStreamCipher())
								{
									TmpBuf = (byte[])system.fpc_setlength_dynarr_generic(TmpBuf, new byte[Len], false, true);
									IVSize = 0;
								}
								else
								{
									// We use explicit IV, so we have to generate
									IVSize = Crypto.getBlockSize();
									TmpBuf = (byte[])system.fpc_setlength_dynarr_generic(TmpBuf, new byte[Len + IVSize], false, true);
									IVBuf = (byte[])system.fpc_setlength_dynarr_generic(IVBuf, new byte[IVSize], false, true);
									SBRandom.sbRndGenerate(IVBuf,  0, IVSize);
									{
										int ivLen = IVSize;
										byte[] ivIn = IVBuf;
										int ivOffset = 0;
										byte[][] ivOutRef = new byte[1][];
										system.fpc_initialize_array_dynarr(ivOutRef, 0);
										ivOutRef[0] = TmpBuf;
										// The random IV is sent encrypted as the first block, so
										// the data below is written at offset IVSize in the same
										// buffer and continues the same cipher state.
										IVSize = Crypto.encryptUpdate(ivIn,  ivOffset, ivLen, ivOutRef,  0, IVSize);
										TmpBuf = ivOutRef[0];
									}
								}
								int dataLen = Len;
								byte[] dataBuf = FOutBuffer;
								int dataOffset = 5;
								byte[][] dataOutRef = new byte[1][];
								system.fpc_initialize_array_dynarr(dataOutRef, 0);
								dataOutRef[0] = TmpBuf;
								int dataOutSize = Len;
								Len = Crypto.encryptUpdate(dataBuf, dataOffset, dataLen, dataOutRef, IVSize, dataOutSize);
								TmpBuf = dataOutRef[0];
								TmpBuf = (byte[])system.fpc_setlength_dynarr_generic(TmpBuf, new byte[Len + IVSize], false, true);
								tls1SendOnRecordLayer(ContentType, TmpBuf,  Epoch);
							}
						}
						else
						{
							// ChaCha20+Poly1305 case
							// we're still in stream mode, but MAC is not needed as well
							GCMNonce = tls1BuildChaChaNonce(TSBRole.sClient,  Epoch);
							GCMData = tls1GenerateAEADAdditionalData(TSBRole.sClient, ContentType, Len, Epoch);
							Crypto.setTagSize(16);
							Crypto.setNonce(GCMNonce);
							((TElAEADChaCha20Poly1305SymmetricCrypto)Crypto).setAAD(GCMData);
							((TElAEADChaCha20Poly1305SymmetricCrypto)Crypto).setPoly1305Mode(TSBPoly1305Mode.pmSSL);
							OutLen = Len;
							TmpBuf = (byte[])system.fpc_setlength_dynarr_generic(TmpBuf, new byte[OutLen], false, true);
							int plainLen = Len;
							byte[] plainBuf = FOutBuffer;
							int plainOffset = 5;
							byte[][] cipherRef = new byte[1][];
							system.fpc_initialize_array_dynarr(cipherRef, 0);
							cipherRef[0] = TmpBuf;
							int cipherSize = OutLen;
							OutLen = Crypto.encryptUpdate(plainBuf, plainOffset, plainLen, cipherRef,  0, cipherSize);
							TmpBuf = cipherRef[0];
							EncSize = OutLen + Crypto.getTagSize();
							TmpBuf = (byte[])system.fpc_setlength_dynarr_generic(TmpBuf, new byte[EncSize], false, true);
							// The ChaCha20-Poly1305 tag is appended after the ciphertext. No
							// explicit nonce is sent, since the nonce is built from role and
							// epoch.
							for (int i = 0, stop = Crypto.getTagSize() - 1; i <= stop; i++)
								TmpBuf[OutLen + i] = (byte)(((TElAEADChaCha20Poly1305SymmetricCrypto)Crypto).getTag()[i]);
							tls1SendOnRecordLayer(ContentType, TmpBuf,  Epoch);
						}
					}
					else
					{
						// Crypto is nil
						// something went wrong - it is not supposed to normally happen
						doError(73734, true, false);
						doCloseConnection(TSBCloseReason.crError);
					}
				}
			}
		}
		finally
		{
			// This runs on every exit, including the early return, so the work buffers are always
			// released.
			byte[][] macDataHolder = new byte[1][];
			system.fpc_initialize_array_dynarr(macDataHolder, 0);
			macDataHolder[0] = MACData;
			SBUtils.releaseArray(macDataHolder);
			MACData = macDataHolder[0];
			byte[][] ivBufHolder = new byte[1][];
			system.fpc_initialize_array_dynarr(ivBufHolder, 0);
			ivBufHolder[0] = IVBuf;
			SBUtils.releaseArray(ivBufHolder);
			IVBuf = ivBufHolder[0];
			byte[][] tmpBufHolder = new byte[1][];
			system.fpc_initialize_array_dynarr(tmpBufHolder, 0);
			tmpBufHolder[0] = TmpBuf;
			SBUtils.releaseArray(tmpBufHolder);
			TmpBuf = tmpBufHolder[0];
		}
	}

}
