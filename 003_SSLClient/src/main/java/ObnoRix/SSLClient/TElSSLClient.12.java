package ObnoRix.SSLClient;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.SBX509;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElCustomCryptoProvider;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElMemoryCertStorage;
import ObnoRix.Base.TElSymmetricCrypto;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.SSLCommon.SBSSLCommon;
import ObnoRix.SSLCommon.TElSSLClass;
import ObnoRix.SSLCommon.TSBAlertDescription;
import ObnoRix.SSLCommon.TSBAlertLevel;
import ObnoRix.SSLCommon.TSBCloseReason;
import ObnoRix.SSLCommon.TSBDigestAlgorithm;
import ObnoRix.SSLCommon.TSBEncryptAlgorithm;
import ObnoRix.SSLCommon.TSSL3ContentType;
import org.freepascal.rtl.system;

public class TElSSLClient extends TElSSLClass
{

    protected TSBCertificateNeededExEvent FOnCertificateNeededEx;

    protected boolean FCertificateRequestReceived;

    protected int FByteHandshakeBufferIndex;


    protected TElSymmetricCrypto FInputCrypto;


    protected byte[] FSSL3ClientRandom; /* [32] */
    protected byte[] FSSL3ServerRandom; /* [32] */
    protected byte[] FSSL3MasterSecret; /* [48] */


    protected TSSL3CipherSuite FSSL3CurrentCipherSuite;
    protected TSSL3CipherSuite FSSL3PrevCipherSuite;

    protected TSSL3State FSSL3State;
    protected boolean FSecureHandshake;
    protected boolean FRenegotiating;


    protected TElCustomCertStorage FClientCertStorage;
    protected TElMemoryCertStorage FClientCertificates;

	protected final void ssl3ParseCertificateRequest(byte [] Buffer)
	{
		byte [] CBuf;
		byte [] PKBuf;
		byte [] BIB;
		int I1;
		int CurrIndex;
		int CSize;
		int PKSize;
		TClientCertificateType CT;
		TElX509Certificate NewCert;
		CBuf = new byte [0];
		PKBuf = new byte [0];
		BIB = new byte [0];
		I1 = 0;
		CSize = 0;
		PKSize = 0;
		CT = TClientCertificateType.ccRSA;
		NewCert = null;
		CurrIndex = 0;
		try
		{
			BIB = Buffer;
		// Buffer[0] counts the certificate types that follow, and the CA list starts right after
		// them. Example: Buffer[0] = 2 puts types at 1 and 2 and the CA list at 3, so at least 3
		// bytes are needed.
		if ((Buffer != null ? Buffer.length : 0) >= 1 && (Buffer != null ? Buffer.length : 0) >= (BIB[0] & 0xff) + 1)
		{
			CurrIndex = 0;
			CurrIndex = CurrIndex + ((BIB[CurrIndex + 0] & 0xff) + 1);
			if (!processAcceptableCAs(BIB, CurrIndex, (BIB != null ? BIB.length : 0) - CurrIndex))
			{
				sslSendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adHandshakeFailure);
				doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adHandshakeFailure), true, false);
				doCloseConnection(TSBCloseReason.crError);
				return;
			}
			FCertificateRequestReceived = true;
			// Stored client certificates take priority; only without them is a callback asked.
			if (FClientCertStorage == null || ((TElCustomCertStorage)FClientCertStorage).getCount() <= 0)
			{
				// A null code means no extended handler is set, so the older callback supplies one
				// certificate and key as raw buffers.
				if (((TSBCertificateNeededExEvent)FOnCertificateNeededEx).method.code == null)
				{
					CT = TClientCertificateType.ccRSA;
					// Each listed type overwrites CT, so the last one decides; 0 and unknown
					// values map to RSA.
					for (I1 = 0; I1 <= (BIB[0] & 0xff) - 1; I1++)
					{
						if ((BIB[1 + I1 + 0] & 0xff) >= 1)
						{
							switch ((BIB[1 + I1 + 0] & 0xff)
			) {

								case 1
								: CT = TClientCertificateType.ccRSA; 
									break;

								case 2
								: CT = TClientCertificateType.ccDSS; 
									break;

								case 3
								: CT = TClientCertificateType.ccRSADH; 
									break;

								case 4
								: CT = TClientCertificateType.ccDSSDH; 
									break;

								default
								: CT = TClientCertificateType.ccRSA; 
									break;

							}
						}
						else
						{
							CT = TClientCertificateType.ccRSA;
						}
					}
					// 4096 is the capacity offered to the callback, which returns the sizes it
					// actually filled.
					CSize = 4096;
					PKSize = 4096;
					CBuf = new byte [CSize];
					PKBuf = new byte [PKSize];
					byte [][] ref1 = new byte [1][];
					system.fpc_initialize_array_dynarr(ref1, 0);
					ref1[0] = CBuf; 
					int[] ref2 = new int[1];
					ref2[0] = CSize; 
					byte [][] ref3 = new byte [1][];
					system.fpc_initialize_array_dynarr(ref3, 0);
					ref3[0] = PKBuf; 
					int[] ref4 = new int[1];
					ref4[0] = PKSize; 
					doCertificateNeeded(ref1, ref2, ref3, ref4, CT);
					CBuf = ref1[0]; 
					CSize = ref2[0]; 
					PKBuf = ref3[0]; 
					PKSize = ref4[0]; 
					// Zero size means no certificate, and the handshake goes on without one.
					if (CSize <= 0)
					{
						// no client certificate supplied
					}
					else
						if (PKSize <= 0)
						{
							// A certificate without a key is fatal but, unlike the other failures
							// here, sends no alert.
							doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adBadCertificate), true, false);
							doCloseConnection(TSBCloseReason.crError);
							return;
						}
						else
						{
							try
							{
								NewCert = SBX509.certificateFromBuffer(CBuf);
								NewCert.loadKeyFromBuffer(PKBuf);
								FClientCertificates.add(NewCert, true);
							}
							catch (java.lang.Exception e)
							{
								// Load errors are swallowed unless the default handler asks for a
								// rethrow, leaving the list unchanged.
								if (SBUtils.defaultExceptionHandler(e))
									throw e;
							}
						}
				}
				else
				{
					requestCertificateChain();
				}
			}
			else
			{
				copyClientCertificates();
			}
		}
		else
		{
			sslSendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adHandshakeFailure);
			doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adHandshakeFailure), true, false);
			doCloseConnection(TSBCloseReason.crError);
			return;
		}
		}
		finally
		{
			{
				byte [][] ref5 = new byte [1][];
				system.fpc_initialize_array_dynarr(ref5, 0);
				ref5[0] = CBuf; 
				SBUtils.releaseArray(ref5);
				CBuf = ref5[0]; 
			}
			{
				byte [][] ref7 = new byte [1][];
				system.fpc_initialize_array_dynarr(ref7, 0);
				ref7[0] = PKBuf; 
				SBUtils.releaseArray(ref7);
				PKBuf = ref7[0]; 
			}
		}
	}

	protected final void ssl3ParseServerKeyExchange(byte [] Buffer)
	{
		// Ordinals 3 and 4 carry DH parameters and 1 carries RSA ones; other ordinals only advance
		// the state.
		if (FSSL3CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 3 || FSSL3CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 4)
		{
			sslParseDHEKeyExchange(Buffer);
		}
		else
			if (FSSL3CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 1)
			{
				sslParseRSAKeyExchange(Buffer);
			}
		FSSL3State = TSSL3State.st3ServerKeyExchangeReceived;
	}

    protected final void ssl3ParseServerHelloDone()
    {
        // The send order below is fixed: Certificate, ClientKeyExchange, CertificateVerify,
        // ChangeCipherSpec, Finished. CertificateVerify must follow the messages it covers in the
        // handshake hash.
        FSSL3State = TSSL3State.st3ServerHelloDoneReceived;
        if (FCertificateRequestReceived)
        {
            // Key exchange ordinals 0 and 4 never send a client certificate.
            if (FSSL3CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() != 0 && FSSL3CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() != 4)
                ssl3SendClientCertificate();
        }
        if (FSSL3CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() != 0)
            ssl3SendClientKeyExchange();
        // CertificateVerify is sent only when a certificate was actually sent.
        if (FCertificateRequestReceived && FClientCertificates.getCount() > 0)
        {
            if (FSSL3CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() != 0 && FSSL3CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() != 4)
                ssl3SendCertificateVerify();
        }
        ssl3SendChangeCipherSpec();
        ssl3SendClientFinished();
    }

	protected final void ssl3ParseServerHelloRequest()
	{
		if (!doRenegotiationRequest())
		{
			// Refusal is a warning, and the error is reported as non-fatal so the connection stays
			// open.
			ssl3SendAlert(TSBAlertLevel.alWarning, TSBAlertDescription.adNoRenegotiation);
			doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adNoRenegotiation), false, false);
		}
		else
		{
			// Marks a renegotiation so record MACs keep using the previous suite until new keys
			// take over.
			FSecureHandshake = true;
			FByteHandshakeBufferIndex = 0;
			ssl3SendClientHello();
		}
	}

	protected final void ssl3ParseServerFinished(byte [] Buffer)
	{
		byte [] realDigest;
		byte [] Header;
		realDigest = new byte [0];
		Header = new byte [0];
		try
		{
			Header = new byte [4];
			// An SSL3 Finished body is 36 bytes: a 16-byte MD5 part and a 20-byte SHA-1 part.
			realDigest = new byte [36];
			TSBRole sServer = TSBRole.sServer;
			byte [][] ref1 = new byte [1][];
			system.fpc_initialize_array_dynarr(ref1, 0);
			ref1[0] = realDigest; 
			// The expected digest must be taken before the server Finished enters the hash.
			ssl3CalculateFinishedDigest(sServer, ref1);
			realDigest = ref1[0]; 
			if ((Buffer != null ? Buffer.length : 0) != 36 || !SBUtils.compareMem(realDigest, 0, Buffer, 0, 36))
			{
				ssl3SendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adHandshakeFailure);
				doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adHandshakeFailure), true, false);
				doCloseConnection(TSBCloseReason.crError);
				return;
			}
			FSSL3State = TSSL3State.st3ServerFinishedReceived;
			FSSL3State = TSSL3State.st3EncryptedDataTransfer;
			super.FActive = true;
			if (!FRenegotiating)
			{
				doOpenConnectionInternal();
			}
			else
			{
				// Rebuilds the handshake header (type 0x14, 3-byte length) so the client Finished
				// covers the server's. Only the low length byte is set, which holds because the
				// body is 36 bytes.
				Header[0] = 0x14;
				Header[1] = 0;
				Header[2] = 0;
				Header[3] = (byte)(((Buffer != null ? Buffer.length : 0)) & 0xff);
				ssl3AddToHash(Header);
				ssl3AddToHash(Buffer);
				ssl3SendChangeCipherSpec();
				ssl3SendClientFinished();
				doOpenConnectionInternal();
			}
		}
		finally
		{
			{
				byte [][] ref3 = new byte [1][];
				system.fpc_initialize_array_dynarr(ref3, 0);
				ref3[0] = realDigest; 
				SBUtils.releaseArray(ref3);
				realDigest = ref3[0]; 
			}
		}
	}

    protected final void ssl3ParseApplicationData(byte [] Buffer)
    {
        doData(Buffer);
    }

	protected final void ssl3DecryptRecord(byte [] P, byte [][] DestP)
	{
		byte [] Buf;
		int Len;
		Buf = new byte [0];
		Len = 0;
		try
		{
			Len = P != null ? P.length : 0;
			Buf = new byte [Len];
			byte [][] ref1 = new byte [1][];
			system.fpc_initialize_array_dynarr(ref1, 0);
			ref1[0] = Buf; 
			// DestP[0] must have room for the Len bytes the decryptor returns.
			Len = FInputCrypto.decryptUpdate(P, 0, Len, ref1, 0, Len);
			Buf = ref1[0]; 
			SBUtils.sbMove(Buf, 0, DestP[0], 0, Len);
		}
		finally
		{
			{
				byte [][] ref2 = new byte [1][];
				system.fpc_initialize_array_dynarr(ref2, 0);
				ref2[0] = Buf; 
				SBUtils.releaseArray(ref2);
				Buf = ref2[0]; 
			}
		}
	}

	protected final boolean ssl3VerifyMAC(byte [] Buffer, TSSL3ContentType ContentType)
	{
		byte [] TmpBuf;
		byte [] RealMAC;
		boolean result = false;
		int padlen;
		int RealMACSize;
		TSBDigestAlgorithm DigestAlgorithm;
		TSBEncryptAlgorithm EncryptAlgorithm;
		int HashSize;
		TmpBuf = new byte [0];
		RealMAC = new byte [0];
		padlen = 0;
		RealMACSize = 0;
		DigestAlgorithm = TSBDigestAlgorithm.daNULL;
		EncryptAlgorithm = TSBEncryptAlgorithm.eaNULL;
		HashSize = 0;
		try
		{
			// During a renegotiation the records still arrive under the previous suite, so the old
			// digest, cipher and MAC size apply.
			if (!FSecureHandshake)
			{
				DigestAlgorithm = FSSL3CurrentCipherSuite.DigestAlgorithm;
				EncryptAlgorithm = FSSL3CurrentCipherSuite.EncryptAlgorithm;
				HashSize = (FSSL3CurrentCipherSuite.HashSize) & 0xff;
			}
			else
			{
				DigestAlgorithm = FSSL3PrevCipherSuite.DigestAlgorithm;
				EncryptAlgorithm = FSSL3PrevCipherSuite.EncryptAlgorithm;
				HashSize = (FSSL3PrevCipherSuite.HashSize) & 0xff;
			}
			// With no digest algorithm the record carries no MAC and is accepted unchecked.
			if (DigestAlgorithm.fpcOrdinal() == 0)
			{
				result = true;
				return result;
			}
			if ((Buffer != null ? Buffer.length : 0) < 1)
			{
				result = false;
				return result;
			}
			// Encrypt ordinals 0 and 1 add no padding, so only the MAC is stripped.
			if (EncryptAlgorithm.fpcOrdinal() == 1 || EncryptAlgorithm.fpcOrdinal() == 0)
			{
				padlen = 0;
			}
			else
			{
				// For block ciphers the last byte is the padding length, so padding plus that byte
				// take its value plus one. Example: a 64-byte record with a 20-byte MAC and a last
				// byte of 7 gives padlen 8, data of 36 bytes and the MAC at offsets 36 to 55.
				padlen = ((Buffer[(Buffer != null ? Buffer.length : 0) - 1] & 0xff) + 1);
			}
			RealMACSize = 20;
			RealMAC = new byte [20];
			// Taken when the MAC and padding would not fit in the record, and also when HashSize
			// plus padlen is zero.
			if ((Buffer != null ? Buffer.length : 0) - HashSize - padlen < 0 || (Buffer != null ? Buffer.length : 0) <= (Buffer != null ? Buffer.length : 0) - HashSize - padlen)
			{
				// malformed record: the MAC is still computed before failing
				TmpBuf = new byte [((int) SBUtils.max((Buffer != null ? Buffer.length : 0) - HashSize, 0L))];
				SBUtils.sbMove(Buffer, 0, TmpBuf, 0, TmpBuf != null ? TmpBuf.length : 0);
				TSBRole sServer = TSBRole.sServer;
				byte [][] ref1 = new byte [1][];
				system.fpc_initialize_array_dynarr(ref1, 0);
				ref1[0] = RealMAC; 
				int[] ref2 = new int[1];
				ref2[0] = RealMACSize; 
				ssl3CalculateMACData(TmpBuf, ContentType, sServer, ref1, ref2);
				RealMAC = ref1[0]; 
				RealMACSize = ref2[0]; 
				SBUtils.compareMem(RealMAC, 0, RealMAC, 0, RealMACSize);
				result = false;
				return result;
			}
			TmpBuf = new byte [(Buffer != null ? Buffer.length : 0) - HashSize - padlen];
			SBUtils.sbMove(Buffer, 0, TmpBuf, 0, TmpBuf != null ? TmpBuf.length : 0);
			TSBRole sServer = TSBRole.sServer;
			byte [][] ref3 = new byte [1][];
			system.fpc_initialize_array_dynarr(ref3, 0);
			ref3[0] = RealMAC; 
			int[] ref4 = new int[1];
			ref4[0] = RealMACSize; 
			ssl3CalculateMACData(TmpBuf, ContentType, sServer, ref3, ref4);
			RealMAC = ref3[0]; 
			RealMACSize = ref4[0]; 
			// A MAC length that differs from the suite's HashSize is rejected even if the leading
			// bytes match.
			if (RealMACSize != HashSize || !SBUtils.compareMem(Buffer, (Buffer != null ? Buffer.length : 0) - HashSize - padlen, RealMAC, 0, RealMACSize))
			{
				result = false;
				return result;
			}
			result = true;
			return result;
		}
		finally
		{
			{
				byte [][] ref5 = new byte [1][];
				system.fpc_initialize_array_dynarr(ref5, 0);
				ref5[0] = TmpBuf; 
				SBUtils.releaseArray(ref5);
				TmpBuf = ref5[0]; 
			}
			{
				byte [][] ref7 = new byte [1][];
				system.fpc_initialize_array_dynarr(ref7, 0);
				ref7[0] = RealMAC; 
				SBUtils.releaseArray(ref7);
				RealMAC = ref7[0]; 
			}
		}
	}

    protected final void ssl3CalculateSingleKeyBlock(byte [] Buffer, byte [][] OutputBuffer)
    {
        byte [] MD160;
        byte [] MD128;
        TElHashFunction SHACtx;
        TElHashFunction MD5Ctx;
        MD160 = new byte [0];
        MD128 = new byte [0];
        SHACtx = null;
        MD5Ctx = null;
        try
        {
            // Finishing SHACtx yields the 20 bytes read at line 472.
            SHACtx = new TElHashFunction(28929, (TElCustomCryptoProvider) null);
            MD5Ctx = new TElHashFunction(28930, (TElCustomCryptoProvider) null);
            try
            {
                // Buffer comes first, then master secret, server random and client random; any
                // other order gives different key bytes.
                SHACtx.update(Buffer, 0, Buffer != null ? Buffer.length : 0);
                SHACtx.update(FSSL3MasterSecret, 0, 48);
                SHACtx.update(FSSL3ServerRandom, 0, 32);
                SHACtx.update(FSSL3ClientRandom, 0, 32);
                MD160 = SHACtx.finish();
                // The outer hash takes the master secret and the 20-byte inner digest; only its 16
                // bytes are written to OutputBuffer.
                MD5Ctx.update(FSSL3MasterSecret, 0, 48);
                MD5Ctx.update(MD160, 0, 20);
                MD128 = MD5Ctx.finish();
            }
            finally
            {
                {
                    Object[] ref1 = new Object[1];
                    ref1[0] = SHACtx; 
                    SBUtils.freeAndNil(ref1);
                    SHACtx = (TElHashFunction)ref1[0]; 
                }
                {
                    Object[] ref3 = new Object[1];
                    ref3[0] = MD5Ctx; 
                    SBUtils.freeAndNil(ref3);
                    MD5Ctx = (TElHashFunction)ref3[0]; 
                }
            }
            OutputBuffer[0] = new byte [16];
            SBUtils.sbMove(MD128, 0, OutputBuffer[0], 0, 16);
        }
        finally
        {
            {
                byte [][] ref5 = new byte [1][];
                system.fpc_initialize_array_dynarr(ref5, 0);
                ref5[0] = MD160; 
                SBUtils.releaseArray(ref5);
                MD160 = ref5[0]; 
            }
            {
                byte [][] ref7 = new byte [1][];
                system.fpc_initialize_array_dynarr(ref7, 0);
                ref7[0] = MD128; 
                SBUtils.releaseArray(ref7);
                MD128 = ref7[0]; 
            }
        }
    }


}
