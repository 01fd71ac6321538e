package ObnoRix.SSLClient;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElCustomCryptoProvider;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.SSLCommon.SBSSLCommon;
import ObnoRix.SSLCommon.SBSSLConstants;
import ObnoRix.SSLCommon.TElSSLClass;
import ObnoRix.SSLCommon.TSBDigestAlgorithm;
import ObnoRix.SSLCommon.TSSL3ContentType;
import org.freepascal.rtl.system;

/**
 * SSL 3.0 client-side key, MAC and Finished computations on top of the shared SSL state. Side
 * ordinal 0 selects the client secrets and ordinal 1 the server sequence number.
 */
public class TElSSLClient extends TElSSLClass 
{
	/**
	 * Running copy of the handshake messages hashed into Finished. FByteHandshakeBufferIndex is
	 * the count of bytes in use.
	 */
	protected byte[]  FByteHandshakeBuffer;
	protected int FByteHandshakeBufferIndex;

	protected byte[] FSSL3ClientRandom;
	protected byte[] FSSL3ServerRandom;
	protected byte[] FSSL3PreMasterSecret;
	protected byte[] FSSL3DHPreMasterSecret;
	protected byte[] FSSL3MasterSecret;
	protected byte[] FSSL3ClientWriteMACSecret;
	protected byte[] FSSL3ServerWriteMACSecret;
	protected TSSL3CipherSuite FSSL3CurrentCipherSuite;          
	/**
	 * The MAC falls back to this suite while a secure handshake is in progress.
	 */
	protected TSSL3CipherSuite FSSL3PrevCipherSuite;  
	protected TSSL3State FSSL3State; 
	protected long FSSL3ClientSeqNum;
	protected long FSSL3ServerSeqNum;    
	protected boolean FSecureHandshake;
	protected boolean FRenegotiating;
		
		// SSL 3.0 record MAC: hash(secret + pad2 + hash(secret + pad1 + seq_num + type + length + data))
		protected final void ssl3CalculateMACData(byte[]  Buffer, TSSL3ContentType  ContentType, TSBRole  Side, byte[ ][ ] MacBuffer, int[] MACSize)
		{
			byte[] CT = new byte[0];
			byte[]  MD128 = new byte[0];
			byte[]  MD160 = new byte[0];
			byte[] tmpS = new byte[0];
			byte[] StrSN = new byte[0];
			byte[] TmpBuf = new byte[0];
			TElHashFunction MD5Ctx = null;
			TElHashFunction SHACtx = null;
			long SN = 0;
			int i = 0;
			int Len = 0;
			TSBDigestAlgorithm DigestAlgorithm = TSBDigestAlgorithm.daNULL;
			int HashSize = 0;
			try
			{
				CT = (byte[]) system.fpc_setlength_dynarr_generic(CT, new byte[1], false, true);
				tmpS = (byte[]) system.fpc_setlength_dynarr_generic(tmpS, new byte[48], false, true);
				StrSN = (byte[]) system.fpc_setlength_dynarr_generic(StrSN, new byte[8], false, true);
				// Records are MACed with the previous suite while a secure handshake is under way.
				// The new suite applies only to the Finished message (handshake type 20) on the
				// client side. Buffer[0] is read here, so a handshake record must not be empty
				// when FSecureHandshake is set.
				if ((!FSecureHandshake) ||((ContentType.fpcOrdinal() == 2) && (((int )(Buffer[0] & 0xFF))== 20) && (Side.fpcOrdinal() == 0)))
				{
					DigestAlgorithm = FSSL3CurrentCipherSuite.DigestAlgorithm;
					// Masked to read the byte as unsigned. This is the number of MAC secret bytes
					// fed to the hash.
					HashSize = (int )(FSSL3CurrentCipherSuite.HashSize & 0xFF);
				}
				 else
				{
					DigestAlgorithm = FSSL3PrevCipherSuite.DigestAlgorithm;
					HashSize = (int )(FSSL3PrevCipherSuite.HashSize & 0xFF);
				}
				Len = (Buffer!=null?Buffer.length:0);
				switch (DigestAlgorithm.fpcOrdinal())
				{
					case 1:
					{
						// MD5
						MD5Ctx = new TElHashFunction(28930, (TElCustomCryptoProvider) null);
						try
						{
							if (Side.fpcOrdinal() != 0)
							{
								MD5Ctx.update(FSSL3ServerWriteMACSecret,0, HashSize);
							}
							 else
							{
								MD5Ctx.update(FSSL3ClientWriteMACSecret,0, HashSize);
							}
							for (i = 0;i <= 47; i++)
							{
								tmpS[i] = 0x36;
							}
							MD5Ctx.update(tmpS, 0,48);
							if (Side.fpcOrdinal() != 1)
							{
								SN = FSSL3ClientSeqNum;
							}
							 else
							{
								SN = FSSL3ServerSeqNum;
							}
							TmpBuf = SBUtils.getByteArrayFromInt64LE(SN);
							// sequence number in big-endian order
							for (i = 0;i <= 7; i++)
							{
								StrSN[i] = (byte)(TmpBuf[7 - i] & 0xFF);
							}
							MD5Ctx.update(StrSN, 0,(StrSN!=null?StrSN.length:0));
							switch (ContentType.fpcOrdinal())
							{
								case 0:
								{
									CT[0] = 20;
									break;
								}
								case 1:
								{
									CT[0] = 21;
									break;
								}
								case 2:
								{
									CT[0] = 22;
									break;
								}
								case 3:
								{
									CT[0] = 23;
									break;
								}
								case 4:
								{
									CT[0] = 24;
									break;
								}
								default:
								{
									break;
								}
							}
							MD5Ctx.update(CT,0, 1);
							// The length goes in as two big-endian bytes, for example 300 gives
							// 0x01 0x2C. Only the low 16 bits of Len are kept.
							CT[0] = (byte )((Len>>> 8)& 0xFF & 0xFFFFFFFF);
							MD5Ctx.update(CT,0, 1);
							CT[0] = (byte )(Len& 0xFF & 0xFFFFFFFF);
							MD5Ctx.update(CT,0, 1);
							MD5Ctx.update(Buffer,0,(Buffer!=null?Buffer.length:0));
							MD128 = MD5Ctx.finish();
							// The same context is reused for the outer hash, so it must be reset
							// after the inner digest is taken.
							MD5Ctx.reset();
							if (Side.fpcOrdinal() != 0)
							{
								MD5Ctx.update(FSSL3ServerWriteMACSecret,0, HashSize);
							}
							 else
							{
								MD5Ctx.update(FSSL3ClientWriteMACSecret,0, HashSize);
							}
							for (i = 0;i <= 47; i++)
							{
								tmpS[i] = 0x5C;
							}
							MD5Ctx.update(tmpS,0, 48);
							MD5Ctx.update(MD128,0,(MD128!=null?MD128.length:0));
							MD128 = MD5Ctx.finish();
						}
						finally
						{
							Object[] CtxRef = new Object[1];
							CtxRef[0] = MD5Ctx;
							SBUtils.freeAndNil(CtxRef);
							MD5Ctx = (TElHashFunction) CtxRef[0];
						}
						// MacBuffer[0] must already hold at least 16 bytes, because it is not
						// resized here.
						SBUtils.sbMove(MD128,0, MacBuffer[0],0,(MD128!=null?MD128.length:0));
						MACSize[0] = (MD128!=null?MD128.length:0);
						break;
					}
					case 2:
					{
						// SHA-1
						SHACtx = new TElHashFunction(28929, (TElCustomCryptoProvider) null);
						try
						{
							if (Side.fpcOrdinal() != 0)
							{
								SHACtx.update(FSSL3ServerWriteMACSecret,0, HashSize);
							}
							 else
							{
								SHACtx.update(FSSL3ClientWriteMACSecret,0, HashSize);
							}
							for (i = 0;i <= 39; i++)
							{
								tmpS[i] = 0x36;
							}
							SHACtx.update(tmpS,0, 40);
							if (Side.fpcOrdinal() != 1)
							{
								SN = FSSL3ClientSeqNum;
							}
							 else
							{
								SN = FSSL3ServerSeqNum;
							}
							TmpBuf = SBUtils.getByteArrayFromInt64LE(SN);
							// sequence number in big-endian order
							for (i = 0;i <= 7; i++)
							{
								StrSN[i] = (byte)(TmpBuf[7 - i] & 0xFF);
							}
							SHACtx.update(StrSN,0,(StrSN!=null?StrSN.length:0));
							switch (ContentType.fpcOrdinal())
							{
								case 0:
								{
									CT[0] = 20;
									break;
								}
								case 1:
								{
									CT[0] = 21;
									break;
								}
								case 2:
								{
									CT[0] = 22;
									break;
								}
								case 3:
								{
									CT[0] = 23;
									break;
								}
								case 4:
								{
									CT[0] = 24;
									break;
								}
								default:
								{
									break;
								}
							}
							SHACtx.update(CT,0, 1);
							CT[0] = (byte )((Len>>> 8)& 0xFF & 0xFFFFFFFF);
							SHACtx.update(CT,0, 1);
							CT[0] = (byte )(Len& 0xFF & 0xFFFFFFFF);
							SHACtx.update(CT,0, 1);
							SHACtx.update(Buffer,0,(Buffer!=null?Buffer.length:0));
							MD160 = SHACtx.finish();
							SHACtx.reset();
							if (Side.fpcOrdinal() != 0)
							{
								SHACtx.update(FSSL3ServerWriteMACSecret,0, HashSize);
							}
							 else
							{
								SHACtx.update(FSSL3ClientWriteMACSecret,0, HashSize);
							}
							for (i = 0;i <= 39; i++)
							{
								tmpS[i] = 0x5C;
							}
							SHACtx.update(tmpS,0, 40);
							SHACtx.update(MD160,0,(MD160!=null?MD160.length:0));
							MD160 = SHACtx.finish();
							// MacBuffer[0] must already hold at least 20 bytes.
							SBUtils.sbMove(MD160,0, MacBuffer[0],0,(MD160!=null?MD160.length:0));
						}
						finally
						{
							Object[] CtxRef = new Object[1];
							CtxRef[0] = SHACtx;
							SBUtils.freeAndNil(CtxRef);
							SHACtx = (TElHashFunction) CtxRef[0];
						}
						MACSize[0] = (MD160!=null?MD160.length:0);
						break;
					}
					default:
					{
						// Any other digest algorithm produces no MAC, and MacBuffer is left
						// untouched.
						MACSize[0] = 0;
						break;
					}
				}
			}
			finally
			{ 
			byte[][] ArrayRef = new byte[1][];
			ArrayRef[0] = MD128;
			SBUtils.releaseArray(ArrayRef);
			MD128 = ArrayRef[0];
			ArrayRef[0] = MD160;
			SBUtils.releaseArray(ArrayRef);
			MD160 = ArrayRef[0];
			ArrayRef[0] = TmpBuf;
			SBUtils.releaseArray(ArrayRef);
			TmpBuf = ArrayRef[0];
			}
		}
		
		// SSL 3.0 Finished message: MD5 and SHA-1 hashes over the handshake messages, sender and master secret
		protected final void ssl3CalculateFinishedDigest(TSBRole  Side, byte[ ][ ] DigestBuffer)
		{
			byte[]  Sender = new byte[0];
			byte[]  Pad = new byte[0];
			byte[]  MD128 = new byte[0];
			byte[]  MD160 = new byte[0];
			TElHashFunction MD5Ctx = null;
			TElHashFunction SHACtx = null;
			int i = 0;
			try
			{
				Pad = (byte[]) system.fpc_setlength_dynarr_generic(Pad, new byte[48], false, true);
				MD5Ctx = new TElHashFunction(28930, (TElCustomCryptoProvider) null);
				SHACtx = new TElHashFunction(28929, (TElCustomCryptoProvider) null);
				try
				{
					// Only the first FByteHandshakeBufferIndex bytes hold handshake messages
					// collected so far.
					MD5Ctx.update(FByteHandshakeBuffer,0, FByteHandshakeBufferIndex);
					SHACtx.update(FByteHandshakeBuffer,0, FByteHandshakeBufferIndex);
					if (Side.fpcOrdinal() != 0)
					{
						Sender = TByteArrayConst.assign(SBSSLConstants.SB_SSL_SRVR);
					}
					 else
					{
						Sender = TByteArrayConst.assign(SBSSLConstants.SB_SSL_CLNT);
					}
					MD5Ctx.update(Sender,0, 4);
					// For key exchange ordinal 0, the master secret is left out of both the inner
					// and outer hashes.
					if (FSSL3CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() != 0)
					{
						MD5Ctx.update(FSSL3MasterSecret,0, 48);
					}
					SHACtx.update(Sender,0, 4);
					if (FSSL3CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() != 0)
					{
						SHACtx.update(FSSL3MasterSecret,0, 48);
					}
					for (i = 0;i <= 47; i++)
					{
						Pad[i] = 0x36;
					}
					MD5Ctx.update(Pad,0, 48);
					// SHA-1 takes 40 pad bytes and MD5 takes 48, both from the same buffer.
					SHACtx.update(Pad,0, 40);
					MD128 = MD5Ctx.finish();
					// The SHA-1 inner pad has already been fed at this point, so Pad can be
					// refilled with the outer value. Feeding SHA-1 after this refill would use the
					// wrong pad.
					for (i = 0;i <= 47; i++)
					{
						Pad[i] = 0x5C;
					}
					MD5Ctx.reset();
					if (FSSL3CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() != 0)
					{
						MD5Ctx.update(FSSL3MasterSecret,0, 48);
					}
					MD5Ctx.update(Pad,0, 48);
					MD5Ctx.update(MD128,0,(MD128!=null?MD128.length:0));
					MD160 = SHACtx.finish();
					SHACtx.reset();
					if (FSSL3CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() != 0)
					{
						SHACtx.update(FSSL3MasterSecret,0, 48);
					}
					SHACtx.update(Pad,0, 40);
					SHACtx.update(MD160,0,(MD160!=null?MD160.length:0));
					MD128 = MD5Ctx.finish();
					MD160 = SHACtx.finish();
				}
				finally
				{
					Object[] CtxRef = new Object[1];
					CtxRef[0] = MD5Ctx;
					SBUtils.freeAndNil(CtxRef);
					MD5Ctx = (TElHashFunction) CtxRef[0];
					Object[] ShaCtxRef = new Object[1];
					ShaCtxRef[0] = SHACtx;
					SBUtils.freeAndNil(ShaCtxRef);
					SHACtx = (TElHashFunction) ShaCtxRef[0];
				}
				// The 36-byte result is the 16-byte MD5 value followed by the 20-byte SHA-1 value.
				DigestBuffer[0] = (byte[]) system.fpc_setlength_dynarr_generic(DigestBuffer[0], new byte[36], false, true);
				SBUtils.sbMove(MD128,0, DigestBuffer[0],0, 16);
				SBUtils.sbMove(MD160,0, DigestBuffer[0],16, 20);
			}
			finally
			{ 
			byte[][] ArrayRef = new byte[1][];
			ArrayRef[0] = Sender;
			SBUtils.releaseArray(ArrayRef);
			Sender = ArrayRef[0];
			ArrayRef[0] = MD128;
			SBUtils.releaseArray(ArrayRef);
			MD128 = ArrayRef[0];
			ArrayRef[0] = MD160;
			SBUtils.releaseArray(ArrayRef);
			MD160 = ArrayRef[0];
			}
		}
		
		protected final void ssl3AddToHash(byte[] Buffer)
		{
			// FByteHandshakeBuffer must already have room for Buffer past the index, because it is
			// not grown here. A null Buffer adds nothing.
			SBUtils.sbMove(Buffer,0, FByteHandshakeBuffer,FByteHandshakeBufferIndex,(Buffer!=null?Buffer.length:0));
			int Len = (Buffer!=null?Buffer.length:0);
			FByteHandshakeBufferIndex += Len;
		}
		
		protected final void ssl3ParseOnChangeCipherSpecLayer()
		{
			FSSL3State = TSSL3State.st3ServerChangeCipherSpecReceived;
			// During renegotiation all keys are recomputed. Otherwise input keys are switched only
			// when a secure handshake is active.
			if (!FRenegotiating)
			{
				if (FSecureHandshake)
				{
					ssl3SetInputKeys();
				}
				// Set to -1 as a long (all bits set), so a single increment wraps it to 0.
				// Sequence numbers restart at zero after ChangeCipherSpec.
				FSSL3ServerSeqNum = 0xFFFFFFFFFFFFFFFFL;
			}
			 else
			{
				ssl3CalculateKeys();
				FSSL3ServerSeqNum = 0xFFFFFFFFFFFFFFFFL;
			}
		}
		
		// SSL 3.0 master secret: three MD5(PMS + SHA1(label + PMS + client random + server random)) blocks
		protected final void ssl3PreCalculateKeys()
		{
			byte[] PMS = new byte[0];
			byte[]  MD160 = new byte[0];
			byte[]  MD128 = new byte[0];
			byte[]  C = new byte[0];
			byte[]  CB = new byte[0];
			int PMSSize = 0;
			TElHashFunction MD5Ctx = null;
			TElHashFunction SHACtx = null;
			try
			{
				CB = (byte[]) system.fpc_setlength_dynarr_generic(CB, new byte[3], false, true);
				PMSSize = 0;
				// Key exchange ordinal 1 uses a fixed 48-byte premaster secret. Ordinals 2 to 4
				// use the DH secret at its actual length. Any other ordinal leaves PMSSize at 0,
				// so the secret adds nothing to the hashes.
				if (FSSL3CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 1)
				{
					PMS = FSSL3PreMasterSecret;
					PMSSize = 48;
				}
				 else
				{
					if ((FSSL3CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 3)|| (FSSL3CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 4)|| (FSSL3CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 2))
					{
						PMS = FSSL3DHPreMasterSecret;
						PMSSize = ((FSSL3DHPreMasterSecret!=null?FSSL3DHPreMasterSecret.length:0));
					}
					 else
					{
						PMS = FSSL3PreMasterSecret;
					}
				}
				SHACtx = new TElHashFunction(28929, (TElCustomCryptoProvider) null);
				MD5Ctx = new TElHashFunction(28930, (TElCustomCryptoProvider) null);
				try
				{
					// Each of the three rounds uses a label one byte longer than the previous one,
					// taking 1, 2 and 3 bytes from SingleKeys3. Each round fills 16 bytes of the
					// 48-byte master secret.
					C = SBSSLCommon.SingleKeys3[0];
					SBUtils.sbMove(C,0, CB,0, 1);
					SHACtx.update(CB,0, 1);
					SHACtx.update(PMS,0, PMSSize);
					// Both randoms are read as exactly 32 bytes each.
					SHACtx.update(FSSL3ClientRandom,0, 32);
					SHACtx.update(FSSL3ServerRandom,0, 32);
					MD5Ctx.update(PMS,0, PMSSize);
					MD160 = SHACtx.finish();
					MD5Ctx.update(MD160,0, 20);
					MD128 = MD5Ctx.finish();
					// FSSL3MasterSecret must already be at least 48 bytes long.
					SBUtils.sbMove(MD128,0, FSSL3MasterSecret,0, 16);
					SHACtx.reset();
					C = SBSSLCommon.SingleKeys3[1];
					SBUtils.sbMove(C,0, CB,0, 2);
					SHACtx.update(CB,0, 2);
					SHACtx.update(PMS,0, PMSSize);
					SHACtx.update(FSSL3ClientRandom,0, 32);
					SHACtx.update(FSSL3ServerRandom,0, 32);
					MD5Ctx.reset();
					MD5Ctx.update(PMS,0, PMSSize);
					MD160 = SHACtx.finish();
					MD5Ctx.update(MD160,0, 20);
					MD128 = MD5Ctx.finish();
					SBUtils.sbMove(MD128,0, FSSL3MasterSecret,16, 16);
					SHACtx.reset();
					C = SBSSLCommon.SingleKeys3[2];
					SBUtils.sbMove(C,0, CB,0, 3);
					SHACtx.update(CB,0, 3);
					SHACtx.update(PMS,0, PMSSize);
					SHACtx.update(FSSL3ClientRandom,0, 32);
					SHACtx.update(FSSL3ServerRandom,0, 32);
					MD5Ctx.reset();
					MD5Ctx.update(PMS,0, PMSSize);
					MD160 = SHACtx.finish();
					MD5Ctx.update(MD160,0, 20);
					MD128 = MD5Ctx.finish();
					SBUtils.sbMove(MD128,0, FSSL3MasterSecret,32, 16);
				}
				finally
				{
					Object[] CtxRef = new Object[1];
					CtxRef[0] = SHACtx;
					SBUtils.freeAndNil(CtxRef);
					SHACtx = (TElHashFunction) CtxRef[0];
					Object[] Md5CtxRef = new Object[1];
					Md5CtxRef[0] = MD5Ctx;
					SBUtils.freeAndNil(Md5CtxRef);
					MD5Ctx = (TElHashFunction) Md5CtxRef[0];
				}
			}
			finally
			{ 
			byte[][] ArrayRef = new byte[1][];
			ArrayRef[0] = MD160;
			SBUtils.releaseArray(ArrayRef);
			MD160 = ArrayRef[0];
			ArrayRef[0] = MD128;
			SBUtils.releaseArray(ArrayRef);
			MD128 = ArrayRef[0];
			ArrayRef[0] = CB;
			SBUtils.releaseArray(ArrayRef);
			CB = ArrayRef[0];
			}
		}
		
}
