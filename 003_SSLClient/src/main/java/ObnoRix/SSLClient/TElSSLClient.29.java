package ObnoRix.SSLClient;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElAEADChaCha20Poly1305SymmetricCrypto;
import ObnoRix.Base.TElSymmetricCrypto;
import ObnoRix.Base.TSBPoly1305Mode;
import ObnoRix.SSLCommon.SBSSLCommon;
import ObnoRix.SSLCommon.TElSSLClass;
import ObnoRix.SSLCommon.TSBAlertDescription;
import ObnoRix.SSLCommon.TSBAlertLevel;
import ObnoRix.SSLCommon.TSBCloseReason;
import ObnoRix.SSLCommon.TSBDigestAlgorithm;
import ObnoRix.SSLCommon.TSSL3ContentType;
import org.freepascal.rtl.system;

public class TElSSLClient extends TElSSLClass {

    protected int FByteHandshakeBufferIndex;
    
    protected TElSymmetricCrypto FInputCrypto;
    protected TElSymmetricCrypto FPrevInputCrypto;
    protected int FTLS1ServerEpoch, FTLS1LastPacketEpoch;
    protected TSSL3CipherSuite FTLS1CurrentCipherSuite, FTLS1PrevCipherSuite;
    protected TSSL3State FTLS1State;
    protected boolean FSecureHandshake, FRenegotiating;
    protected byte[] FDTLSHandshakeCache;
    protected byte[] FLastServerVerify;

    /**
     * Handles a server HelloRequest by refusing it or starting a new handshake with a fresh
     * ClientHello.
     */
    protected final void tls1ParseServerHelloRequest() {
        // A refused renegotiation sends only a warning-level no_renegotiation alert.
        if (!doRenegotiationRequest()) 
        {
            tls1SendAlert(TSBAlertLevel.alWarning, TSBAlertDescription.adNoRenegotiation);
            doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adNoRenegotiation), false, false);
        } 
        else 
        {
			FSecureHandshake = true;
            // Handshake counters restart before the new ClientHello; the DTLS message sequence
            // restarts at 0.
            FByteHandshakeBufferIndex = 0;
            FRenegotiating = false;
            FDTLSHandshakeMessageSeq = 0;
            if (FUseDTLS) {
                if (FDTLSRetransmissionTimer != null)
                    FDTLSRetransmissionTimer.setInterval(this.getTimerValue());
                dtlsInitFlight();
            }
            tls1SendClientHello(false);
            if (FUseDTLS)
                dtlsFlushFlight();
		}
	}
    
    protected final void tls1ParseServerFinished(byte[] Buffer) {
        byte[] RealDigest = new byte[]{}; 
        byte[] Header = new byte[]{};
        int PrefixLen;

        try {

	        Header = (byte[])system.fpc_setlength_dynarr_generic(Header,new byte[4],false,true);

	        RealDigest = tls1CalculateFinishedDigest(TSBRole.sServer);
	        // Any length or content mismatch with the expected server verify data gives a fatal
	        // decrypt_error alert and closes the connection.
	        if ((Buffer != null ? Buffer.length : 0) != (RealDigest != null ? RealDigest.length : 0)
	                || !SBUtils.compareMem(RealDigest, 0, Buffer, 0, RealDigest != null ? RealDigest.length : 0)) {
                tls1SendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adDecryptError);
                doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adDecryptError), true, false);
                doCloseConnection(TSBCloseReason.crError);
	        } 
	        else 
	        {
	            FLastServerVerify = SBUtils.cloneArray(RealDigest);
	            // The state passes through ServerFinishedReceived straight into
	            // EncryptedDataTransfer.
	            FTLS1State = TSSL3State.st3ServerFinishedReceived;
	            FTLS1State = TSSL3State.st3EncryptedDataTransfer;
                FActive = true;
                if (!FRenegotiating)
                    doOpenConnectionInternal();
                else 
                {
                    if (!FUseDTLS) {
                        // During renegotiation the server Finished is hashed with a rebuilt
                        // header: type 20 and a 24-bit length of 12. This happens before the
                        // client Finished is computed from that hash.
                        Header[0] = (byte)20; // Finished handshake message type
                        Header[1] = (byte)0;
                        Header[2] = (byte)0;
                        Header[3] = (byte)12;
                        tls1AddToHash(Header);
                        tls1AddToHash(Buffer);
                    } 
                    else 
                    {
                        // With option bit 2 set, the first 12 bytes (4 + 8) of the cached DTLS
                        // message are left out of the hash.
                        if ((this.getOptions() & 2) == 2)
                            PrefixLen = (0 + 4) + 8;
                        else 
                            PrefixLen = 0;

                        tls1AddToHash(SBUtils.cloneArray(FDTLSHandshakeCache,PrefixLen,(FDTLSHandshakeCache != null ? FDTLSHandshakeCache.length : 0) - PrefixLen));
                    }
                    tls1SendChangeCipherSpec();
                    tls1SendClientFinished();
                    doOpenConnectionInternal();
                }
                // After the handshake completes, the DTLS retransmission interval is set to 10000.
                if (FUseDTLS && FDTLSRetransmissionTimer != null)
                    FDTLSRetransmissionTimer.setInterval(10000);
	        }
        }
        finally {
            // releaseArray takes the array by reference, so it is passed in a one-element holder
            // and read back.
            byte[][] RealDigestRef = new byte[][]{RealDigest};
            SBUtils.releaseArray(RealDigestRef);
            RealDigest = RealDigestRef[0];
            byte[][] HeaderRef = new byte[][]{Header};
            SBUtils.releaseArray(HeaderRef);
            Header = HeaderRef[0];
        }
    }
    
    /**
     * Decrypts one incoming record into OutBuffer[0] and sets Len[0] to the plaintext length.
     */
    protected final boolean tls1DecryptRecord(TSSL3ContentType ContentType, byte[] InBuffer, byte[][] OutBuffer, int[] Len) {
        byte[] TagData = new byte[]{};
        byte[] Buf = new byte[]{}; 
        byte[] GCMNonce;
        byte[] GCMData;
        byte[] DecData = new byte[]{};
        boolean result = false; 
        int OutLen;
        TElSymmetricCrypto Crypto = null;  
        int DataLen;
	
        try 
		{
            TagData = new byte[16]; 
            GCMNonce = new byte[]{};
            GCMData = new byte[]{};
            result = true;

            if (!FUseDTLS)
                Crypto = FInputCrypto;
            else /*if this is DTLS and the server epoch and last packet epochs don't match then look for corresponding crypto*/
                if (FTLS1ServerEpoch != FTLS1LastPacketEpoch) {
                    // DTLS records are only read from the current server epoch or the one just
                    // before it, which uses FPrevInputCrypto. With server epoch 2, a record from
                    // epoch 1 is decrypted with the previous crypto, and a record from epoch 0
                    // gets no crypto and ends the connection.
                    if (FTLS1ServerEpoch - 1 != FTLS1LastPacketEpoch)
                        Crypto = null;
                    else 
                        Crypto = FPrevInputCrypto;

                } else
                    Crypto = FInputCrypto;

            if (Crypto == null) {
                doError(73734, true, false);
                doCloseConnection(TSBCloseReason.crError);
                return false;
            }

            Buf = (byte[])system.fpc_setlength_dynarr_generic(Buf,new byte[Len[0]],false,true);

            // ChaCha20-Poly1305 mode
            if (Crypto.getMode().fpcOrdinal() == 7) {
                // Records shorter than the tag are rejected.
                if (Len[0] < 16) 
                    return false;

                // The last 16 bytes are the Poly1305 tag. For Len 116, bytes 0..99 are ciphertext
                // and the tag starts at offset 100.
                DataLen = Len[0] - 16;
                GCMNonce = tls1BuildChaChaNonce(TSBRole.sServer, FTLS1LastPacketEpoch);
                GCMData = tls1GenerateAEADAdditionalData(TSBRole.sServer, ContentType, DataLen, FTLS1LastPacketEpoch);
                Crypto.setTagSize(16);
                Crypto.setNonce(GCMNonce);
                ((TElAEADChaCha20Poly1305SymmetricCrypto)(Object)Crypto).setAAD(GCMData);

                DecData = (byte[])system.fpc_setlength_dynarr_generic(DecData,new byte[DataLen],false,true);

				SBUtils.sbMove(InBuffer, 0, DecData, 0, DecData != null ? DecData.length : 0);
                SBUtils.sbMove(InBuffer, DataLen, TagData, 0, 16);
                ((TElAEADChaCha20Poly1305SymmetricCrypto)(Object)Crypto).setTag(TagData);
                ((TElAEADChaCha20Poly1305SymmetricCrypto)(Object)Crypto).setPoly1305Mode(TSBPoly1305Mode.pmSSL);
                OutLen = DataLen;
                Buf = (byte[])system.fpc_setlength_dynarr_generic(Buf,new byte[DataLen],false,true);

                try {
                    byte[][] BufRef = new byte[][]{Buf};
                    OutLen = Crypto.decryptUpdate(DecData, 0, DataLen, BufRef, 0, OutLen);
                    Buf = BufRef[0];

                    Buf = (byte[])system.fpc_setlength_dynarr_generic(Buf,new byte[OutLen],false,true);
                    SBUtils.sbMove(Buf, 0, OutBuffer[0], 0, OutLen);
                    Len[0] = OutLen;
                }
                catch (Throwable e) {
                    // A failure inside decryptUpdate is reported as false with Len set to 0.
                    Len[0] = 0;
                    return false;	
                }
            }
            else    		 	
                // AEAD mode with an explicit nonce
                if (Crypto.getMode().fpcOrdinal() == 5) {
                    if (Len[0] < 8)  
                        return false;

                    // The first 8 bytes are the explicit nonce, and the rest is ciphertext plus a
                    // 16-byte tag. The additional data therefore uses DataLen - 16; for Len 124
                    // that is 116 - 16 = 100.
                    DataLen = Len[0] - 8;
                    GCMNonce = tls1BuildRemoteAEADNonce(InBuffer, 0, 8);
                    GCMData = tls1GenerateAEADAdditionalData(TSBRole.sServer, ContentType, DataLen - 16, FTLS1LastPacketEpoch);
                    Crypto.setTagSize(16);
                    Crypto.setNonce(GCMNonce);
                    Buf = new byte[]{};
                    OutLen = 0;

                    byte[][] BufRef = new byte[][]{Buf};
                    // The first call gets an empty buffer and length 0. Its result sizes Buf for
                    // the second call, which writes the plaintext.
                    OutLen = Crypto.decryptAEAD(GCMData,0, GCMData != null ? GCMData.length : 0, InBuffer, 8, DataLen,
                        BufRef, 0, OutLen);
                    Buf = BufRef[0];
                    Buf = (byte[])system.fpc_setlength_dynarr_generic(Buf,new byte[OutLen],false,true);
                    BufRef = new byte[][]{Buf};
                    OutLen = Crypto.decryptAEAD(GCMData, 0, GCMData != null ? GCMData.length : 0, InBuffer, 8, DataLen, BufRef, 0, OutLen); 
                    Buf = BufRef[0];

                    if (OutLen < 0) 
                        return false;
		    
                    SBUtils.sbMove(Buf, 0, OutBuffer[0], 0, OutLen);
                    Len[0] = OutLen;
                }
                else {// other ciphers
                    byte[][] BufRef = new byte[][]{Buf};
                    Len[0] = Crypto.decryptUpdate(InBuffer, 0, Len[0], BufRef, 0, Len[0]);
                    Buf = BufRef[0];
                    SBUtils.sbMove(Buf, 0, OutBuffer[0], 0, Len[0]);
                }
        }
        finally 
		{
            byte[][] BufRef = new byte[][]{Buf};
            SBUtils.releaseArray(BufRef);
            Buf = BufRef[0];
        }

        return result;
    }

    /**
     * Checks the MAC at the end of a decrypted record, after stripping block padding when the
     * suite uses an IV.
     */
    protected final boolean tls1VerifyMAC(byte[] Buffer, TSSL3ContentType ContentType, int DTLSEpoch, long DTLSSeqNum) {
		byte[] RealMAC = new byte[]{}; int realMACSize;
		byte[] TmpBuf = new byte[]{}; 
		int gotMACSize; int MacSizeOrPad2; int Len; int IVSize; 
		TSBDigestAlgorithm DigestAlgorithm;
		int RealHashSize;
		boolean result = false;
	
		try {
            DigestAlgorithm = TSBDigestAlgorithm.daNULL;
			gotMACSize = 0;
			MacSizeOrPad2 = 0;
			RealHashSize = 0;
			IVSize = 0;
			// Once a HelloRequest has set FSecureHandshake, records are checked against the
			// previous cipher suite.
			if (!FSecureHandshake) {
				DigestAlgorithm = FTLS1CurrentCipherSuite.DigestAlgorithm;
				// Sizes are read as 0..255.
				RealHashSize = FTLS1CurrentCipherSuite.RealHashSize & 0xff;
				IVSize = FTLS1CurrentCipherSuite.IVSize & 0xff;
			} 
			else {
				DigestAlgorithm = FTLS1PrevCipherSuite.DigestAlgorithm;
				RealHashSize = FTLS1PrevCipherSuite.RealHashSize & 0xff;
				IVSize = FTLS1PrevCipherSuite.IVSize & 0xff;
			}
	
            // Ordinal 0 means no MAC is checked and the record passes.
            if (DigestAlgorithm.fpcOrdinal() == 0) 
                result = true;
			else 
			{
				if ((Buffer != null ? Buffer.length : 0) == 0) 
					result = false;
				else {
					Len = Buffer != null ? Buffer.length : 0;
					if (IVSize <= 0) {
						MacSizeOrPad2 = 0;
				    } 
					else 
					{
						if (Len <= 0) 
							return false;
						// With an IV the last byte gives the padding length, and one is added for
						// the length byte itself. A last byte of 3 strips 4 bytes.
						MacSizeOrPad2 = (int)(Buffer[Len - 1] + 1) & 0xFF;
					}
	
					RealMAC = new byte[SBSSLClient.TLS1MaxDigestSize];
					realMACSize = SBSSLClient.TLS1MaxDigestSize;
					byte[][] RealMACRef = new byte[][]{RealMAC};
					int[] realMACSizeRef = new int[]{realMACSize};
					// A record too short for MAC plus padding still has a MAC computed over all of
					// it. gotMACSize 0 then fails the size check unless the computed MAC is empty.
					if (Len - RealHashSize - MacSizeOrPad2 < 0) {
						MacSizeOrPad2 = 0;
						TmpBuf = SBStrUtils.copy(Buffer, 0, Len);
						tls1CalculateMACData(TmpBuf, ContentType, TSBRole.sServer, RealMACRef, realMACSizeRef, DTLSEpoch, DTLSSeqNum);
						gotMACSize = 0;
					} 
					else 
					{
						TmpBuf = SBStrUtils.copy(Buffer, 0, Len - RealHashSize - MacSizeOrPad2);
						tls1CalculateMACData(TmpBuf, ContentType, TSBRole.sServer, RealMACRef, realMACSizeRef, DTLSEpoch, DTLSSeqNum);
						gotMACSize = RealHashSize;
					}
					RealMAC = RealMACRef[0];
					realMACSize = realMACSizeRef[0];
	
					if (realMACSize == gotMACSize) 
						result = SBUtils.compareMem(Buffer, Len - RealHashSize - MacSizeOrPad2, RealMAC, 0, realMACSize);
					else 
					{
						// The failing path still runs a comparison; its result is discarded.
						SBUtils.compareMem(Buffer, 0, Buffer, 0, (int)SBUtils.min(Buffer != null ? Buffer.length : 0, realMACSize));
						result = false;
					}
	
				}
			}
        }
		finally 
		{
			byte[][] RealMACRef = new byte[][]{RealMAC};
			SBUtils.releaseArray(RealMACRef);
			RealMAC = RealMACRef[0];
			byte[][] TmpBufRef = new byte[][]{TmpBuf};
			SBUtils.releaseArray(TmpBufRef);
			TmpBuf = TmpBufRef[0];
		}
	
		return result;
	}

}
