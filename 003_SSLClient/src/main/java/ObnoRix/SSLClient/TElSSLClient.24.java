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

public class TElSSLClient extends TElSSLClass {
    protected byte[] FOutBuffer;
    protected TElSymmetricCrypto FOutputCrypto;
    /**
     * Output cipher of the previous DTLS epoch, used for records sent with an older epoch number.
     */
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
    protected final void tls1SendEncrypted(TSSL3ContentType ContentType, byte[] Buffer, int Epoch)
    {
        byte[] MACData = new byte[0];
        byte[] IVBuffer = new byte[0];
        byte[] Pad = new byte[0];
        byte[] Buf = new byte[0];
        byte[] GCMExpNonce = new byte[0];
        byte[] GCMNonce = new byte[0];
        byte[] GCMData = new byte[0];

        int Len = 0, MACSize = 0, i = 0, IVSize = 0, AddedSize = 0, TotalLen = 0, OutIndex = 0, OutLen = 0;
        TSBDigestAlgorithm DigestAlgorithm = TSBDigestAlgorithm.daNULL;
        long SeqNum = 0;

        TElSymmetricCrypto Crypto = null;
        boolean AEADCipher = false;
        int ExpNonceLen = 0;
        try
        {
            GCMExpNonce = new byte[0];
            GCMNonce = new byte[0];
            GCMData = new byte[0];
            if (FSecureHandshake)
            {
                if (ContentType.fpcOrdinal() == 2)
                {
                    // FOutBuffer[5] is the first byte after the 5-byte header area that
                    // tls1SendEncryptedHandshake fills, so it is the handshake message type. Only
                    // that message uses the current suite while FSecureHandshake is set; all other
                    // records keep the previous suite.
                    if ( FOutBuffer[5] == SBSSLClient.SSL3HandshakeTypes[9]  )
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
                    DigestAlgorithm = FTLS1PrevCipherSuite.DigestAlgorithm;
                    AEADCipher = FTLS1PrevCipherSuite.AEADCipher;
                }
            }
            else
            {
                DigestAlgorithm = FTLS1CurrentCipherSuite.DigestAlgorithm;
                AEADCipher = FTLS1CurrentCipherSuite.AEADCipher;
            }
            MACData = (byte[]) system.fpc_setlength_dynarr_generic(MACData, new byte[SBSSLClient.TLS1MaxDigestSize], false, true);
            Len = Buffer != null ? Buffer.length : 0;
            // Outside these states, when not in a secure handshake and not on DTLS, the buffer
            // goes out as is with epoch 0.
            if ((FTLS1State.fpcOrdinal() != 12) &&
                    (FTLS1State.fpcOrdinal() != 8) && (!FSecureHandshake) && (!FUseDTLS))
                tls1SendOnRecordLayer(ContentType, Buffer, 0);
            else
            {
                // Oversized payloads go to tls1SendFragmented uncompressed. Compression below
                // happens only for a single record.
                if ( FMaxFragmentLength < Len)
                {
                    tls1SendFragmented(ContentType, Buffer, SBUtils.emptyArray(), SBUtils.emptyArray(), true, 0);
                }
                else
                {
                    if (FCompressionAlgorithm == 1)
                    {
                        FCompressionResult = new byte[0];
                        // On compression failure a fatal alert is sent, the negotiation is marked
                        // failed and the connection closed, and no record is sent.
                        if (!tls1Compress(Buffer))
                        {
                            tls1SendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adInternalError);
                            FNegotiationFailed = true;
                            doError(73733, true, false);
                            doCloseConnection(TSBCloseReason.crError);
                            return;
                        }
                        // From here on, Len and Buffer refer to the compressed data, so the MAC,
                        // padding and AEAD additional data all cover the compressed bytes.
                        Len = FCompressionResult != null ? FCompressionResult.length : 0;
                        Buffer = FCompressionResult;
                    }
                    if ((DigestAlgorithm.fpcOrdinal() != 0) && (!AEADCipher))
                    {
                        MACSize = SBSSLClient.TLS1MaxDigestSize;

                        if (!FUseDTLS)
                            SeqNum = FTLS1ClientSeqNum;
                        else
                        {
                            // A record for an epoch other than the current one takes the previous
                            // sequence number. The cipher choice below must follow the same test,
                            // or MAC and keys would belong to different epochs.
                            if (FTLS1ClientEpoch != Epoch)
                                SeqNum = FTLS1PrevClientSeqNum;
                            else
                                SeqNum = FTLS1ClientSeqNum;
                        }
                        byte[][] MACDataBuf = new byte[][] { MACData };
                        int[] MACSizeBuf = new int[] { MACSize };
                        // MACSize goes in as the capacity of MACData and comes back as the actual
                        // digest length.
                        tls1CalculateMACData(Buffer, ContentType, TSBRole.sClient, MACDataBuf, MACSizeBuf, Epoch, SeqNum);
                        MACData = MACDataBuf[0];
                        MACSize = MACSizeBuf[0];
                    }
                    else
                        MACSize = 0;

                    if (!FUseDTLS)
                        Crypto = FOutputCrypto;
                    else
                    {
                        // Mirrors the sequence-number choice above, so an older-epoch record is
                        // encrypted with the previous output cipher.
                        if (FTLS1ClientEpoch != Epoch)
                            Crypto = FPrevOutputCrypto;
                        else
                            Crypto = FOutputCrypto;
                    }

                    if (Crypto != null)
                    {
                        // block and stream ciphers: MAC, padding and an explicit IV for TLS 1.1/1.2
                        if ((Crypto.getMode().fpcOrdinal() != 5) && (Crypto.getMode().fpcOrdinal() != 7))
                        {
                            if (!Crypto.getIsStreamCipher())
                            {
                                int bufSize;
                                // When MACSize + Len is already a multiple of the block size,
                                // bufSize is 0 and a whole block of padding is added, so AddedSize
                                // is always between 1 and the block size. For example, with block
                                // 16, MAC 20 and Len 100, 120 % 16 = 8 gives 8 pad bytes; with Len
                                // 108, 128 % 16 = 0 gives 16.
                                bufSize = (MACSize + Len) % Crypto.getBlockSize();
                                AddedSize = Crypto.getBlockSize() - bufSize;
                            }
                            else
                                AddedSize = 0;
                            Pad = (byte[]) system.fpc_setlength_dynarr_generic(Pad, new byte[AddedSize], false, true);
                            i = 0;
                            int stop = AddedSize - 1;
                            i--;
                            while (stop > i)
                            {
                                i++;
                                // Every pad byte, including the final length byte, holds AddedSize
                                // - 1. For example, 8 pad bytes are each 7. With a stream cipher
                                // AddedSize is 0, stop is -1 and the loop never runs.
                                Pad[i] = (byte)((AddedSize - 1) & 0xFF);
                            }

                            if (((super.FVersion == 8) || (super.FVersion == 16)) && (!Crypto.getIsStreamCipher()))
                            {
                                IVSize = Crypto.getBlockSize();
                                IVBuffer = (byte[]) system.fpc_setlength_dynarr_generic(IVBuffer, new byte[IVSize], false, true);
                                SBRandom.sbRndGenerate(IVBuffer, 0, IVSize);
                            }
                            else
                                IVSize = 0;
                            TotalLen = IVSize + Len + MACSize + AddedSize;
                            // One extra block of room covers output that encryptUpdate may hold
                            // over between calls.
                            Buf = (byte[]) system.fpc_setlength_dynarr_generic(Buf, new byte[TotalLen + Crypto.getBlockSize()], false, true);
                            OutIndex = 0;
                            if (IVSize > 0)
                            {
                                OutLen = IVSize + Crypto.getBlockSize();
                                byte[][] BufBuf = new byte[][] { Buf };
                                int OutLenBuf = OutLen;
                                // The random explicit IV goes through the same cipher ahead of the
                                // data, so it becomes the first ciphertext block.
                                OutLen = Crypto.encryptUpdate(IVBuffer, 0, IVSize, BufBuf, OutIndex, OutLenBuf);
                                Buf = BufBuf[0];
                                OutIndex = OutIndex + OutLen;
                            }
                            OutLen = Len + Crypto.getBlockSize();
                            byte[][] BufBuf1 = new byte[][] { Buf };
                            int OutLenBuf1 = OutLen;
                            OutLen = Crypto.encryptUpdate(Buffer, 0, Len, BufBuf1, OutIndex, OutLenBuf1);
                            Buf = BufBuf1[0];
                            OutIndex = OutIndex + OutLen;
                            OutLen = MACSize + Crypto.getBlockSize();
                            byte[][] BufBuf2 = new byte[][] { Buf };
                            int OutLenBuf2 = OutLen;
                            OutLen = Crypto.encryptUpdate(MACData, 0, MACSize, BufBuf2, OutIndex, OutLenBuf2);
                            Buf = BufBuf2[0];
                            OutIndex = OutIndex + OutLen;
                            OutLen = AddedSize + Crypto.getBlockSize();
                            byte[][] BufBuf3 = new byte[][] { Buf };
                            int OutLenBuf3 = OutLen;
                            OutLen = Crypto.encryptUpdate(Pad, 0, AddedSize, BufBuf3, OutIndex, OutLenBuf3);
                            Buf = BufBuf3[0];
                            OutIndex = OutIndex + OutLen;
                            // Trims Buf to the bytes actually produced.
                            Buf = (byte[]) system.fpc_setlength_dynarr_generic(Buf, new byte[OutIndex], false, true);
                            tls1SendOnRecordLayer(ContentType, Buf, Epoch);
                        } else
                        {
                            // GCM: explicit nonce followed by the AEAD output
                            if (Crypto.getMode().fpcOrdinal() == 5)
                            {
                                byte[][] GCMExpNonceBuf = new byte[][] { GCMExpNonce };
                                GCMNonce = tls1GenerateAEADNonce(GCMExpNonceBuf);
                                GCMExpNonce = GCMExpNonceBuf[0];
                                ExpNonceLen = GCMExpNonce != null ? GCMExpNonce.length : 0;
                                // Additional data uses Len after compression, which is the
                                // plaintext length being protected.
                                GCMData = tls1GenerateAEADAdditionalData(TSBRole.sClient, ContentType, Len, Epoch);
                                Crypto.setTagSize(16);
                                Crypto.setNonce(GCMNonce);
                                Buf = new byte[0];
                                OutLen = 0;
                                int GCMDataLen = GCMData != null ? GCMData.length : 0;
                                byte[][] BufBuf4 = new byte[][] { Buf };
                                int OutLenBuf4 = OutLen;
                                // This first call gets an empty buffer with zero capacity, and
                                // only its returned length is used, to size Buf with room for the
                                // explicit nonce in front.
                                OutLen = Crypto.encryptAEAD(GCMData, 0, GCMDataLen, Buffer, 0, Len, BufBuf4, 0, OutLenBuf4);
                                Buf = BufBuf4[0];
                                Buf = (byte[]) system.fpc_setlength_dynarr_generic(Buf, new byte[OutLen + ExpNonceLen], false, true);
                                SBUtils.sbMove(GCMExpNonce, 0, Buf, 0, ExpNonceLen);
                                GCMDataLen = GCMData != null ? GCMData.length : 0;
                                byte[][] BufBuf5 = new byte[][] { Buf };
                                int OutLenBuf5 = OutLen;
                                // The second call writes the AEAD output after the explicit nonce,
                                // at offset ExpNonceLen, so the record is nonce followed by
                                // ciphertext and tag.
                                OutLen = Crypto.encryptAEAD(GCMData, 0, GCMDataLen, Buffer, 0, Len, BufBuf5, ExpNonceLen, OutLenBuf5);
                                Buf = BufBuf5[0];
                                Buf = (byte[]) system.fpc_setlength_dynarr_generic(Buf, new byte[OutLen + ExpNonceLen], false, true);

                                tls1SendOnRecordLayer(ContentType, Buf, Epoch);
                            }
                            else
                            {
                                // ChaCha20-Poly1305: ciphertext followed by the tag
                                GCMNonce = tls1BuildChaChaNonce(TSBRole.sClient, Epoch);
                                GCMData = tls1GenerateAEADAdditionalData(TSBRole.sClient, ContentType, Len, Epoch);
                                Crypto.setTagSize(16);
                                Crypto.setNonce(GCMNonce);
                                ((TElAEADChaCha20Poly1305SymmetricCrypto) Crypto).setAAD(GCMData);
                                ((TElAEADChaCha20Poly1305SymmetricCrypto) Crypto).setPoly1305Mode(TSBPoly1305Mode.pmSSL);

                                OutLen = Len;
                                Buf = (byte[]) system.fpc_setlength_dynarr_generic(Buf, new byte[OutLen], false, true);
                                byte[][] BufBuf6 = new byte[][] { Buf };
                                int OutLenBuf6 = OutLen;
                                OutLen = Crypto.encryptUpdate(Buffer, 0, Len, BufBuf6, 0, OutLenBuf6);
                                Buf = BufBuf6[0];
                                Buf = (byte[]) system.fpc_setlength_dynarr_generic(Buf, new byte[OutLen + Crypto.getTagSize()], false, true);
                                // i is still 0 on this path because only the block/stream branch
                                // changes it. Stepping back to -1 copies tag bytes 0 to TagSize -
                                // 1 right after the ciphertext.
                                i--;
                                int stop1 = Crypto.getTagSize() - 1;
                                while (stop1 > i)
                                {
                                    i++;
                                    Buf[OutLen + i] = (byte)(((TElAEADChaCha20Poly1305SymmetricCrypto) Crypto).getTag()[i] & 0xFF);
                                }
                                tls1SendOnRecordLayer(ContentType, Buf, Epoch);
                            }
                        }
                    }
                    else
                    {
                        // With no output cipher the connection is closed and nothing is sent.
                        doError(73734, true, false);
                        doCloseConnection(TSBCloseReason.crError);
                        return;
                    }
                }
            }
        }
        finally
        {
            // The MAC, IV, pad and output buffers are released on every exit, including the early
            // returns.
            byte[][] MACDataBuf7 = new byte[][] { MACData };
            SBUtils.releaseArray(MACDataBuf7);
            MACData = MACDataBuf7[0];
            byte[][] IVBufferBuf8 = new byte[][] { IVBuffer };
            SBUtils.releaseArray(IVBufferBuf8);
            IVBuffer = IVBufferBuf8[0];
            byte[][] PadBuf9 = new byte[][] { Pad };
            SBUtils.releaseArray(PadBuf9);
            Pad = PadBuf9[0];
            byte[][] BufBuf10 = new byte[][] { Buf };
            SBUtils.releaseArray(BufBuf10);
            Buf = BufBuf10[0];
        }

    }
    protected final void tls1SendEncryptedHandshake(byte[] Buffer1, byte[] Buffer2, int Epoch)
    {
        int Len = 0;
        Len = (Buffer2 != null ? Buffer2.length : 0) + (Buffer1 != null ? Buffer1.length : 0);
        // Messages are placed after the first 5 bytes of FOutBuffer, which must hold both buffers
        // plus those 5 bytes.
        SBUtils.sbMove(Buffer1, 0, FOutBuffer, 5, Buffer1 != null ? Buffer1.length : 0);
        SBUtils.sbMove(Buffer2, 0, FOutBuffer, 5 + (Buffer1 != null ? Buffer1.length : 0), Buffer2 != null ? Buffer2.length : 0);
        tls1SendEncrypted(TSSL3ContentType.ctHandshake, Len, 0);
    }
}
