package ObnoRix.SSLClient;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElCustomCryptoProvider;
import ObnoRix.Base.TElDSAKeyMaterial;
import ObnoRix.Base.TElDSAPublicKeyCrypto;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElMemoryCertStorage;
import ObnoRix.Base.TElPublicKeyCrypto;
import ObnoRix.Base.TElRSAKeyMaterial;
import ObnoRix.Base.TElRSAPublicKeyCrypto;
import ObnoRix.Base.TElSymmetricCrypto;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TSBRSAPublicKeyCryptoType;
import ObnoRix.SSLCommon.TElSSLClass;
import ObnoRix.SSLCommon.TSBDigestAlgorithm;
import ObnoRix.SSLCommon.TSSL3ContentType;
import ObnoRix.SSLCommon.TSSL3HandshakeType;
import org.freepascal.rtl.system;

public class TElSSLClient extends TElSSLClass {

    // Encrypts the record already placed in FOutBuffer (payload at offset 5, Len bytes long)
    // after appending its MAC and block padding, then sends it.
    protected final void ssl3SendEncrypted(TSSL3ContentType ContentType, int Len) {
        byte MACData[] = new byte[0];
        byte TmpBuf[] = new byte[0];
        int MACSize = 0;
        int i = 0;
        int AddedSize = 0;
        TSBDigestAlgorithm DigestAlgorithm = TSBDigestAlgorithm.daNULL;
        try {
            if (FSecureHandshake) {
                if (ContentType.fpcOrdinal() == 2) {
                    if ((int) FOutBuffer[5] == (int) SBSSLClient.SSL3HandshakeTypes[9]) {
                        DigestAlgorithm = FSSL3CurrentCipherSuite.DigestAlgorithm;
                    } else {
                        DigestAlgorithm = FSSL3PrevCipherSuite.DigestAlgorithm;
                    }
                } else {
                    DigestAlgorithm = FSSL3PrevCipherSuite.DigestAlgorithm;
                }
            } else {
                DigestAlgorithm = FSSL3CurrentCipherSuite.DigestAlgorithm;
            }

            if (DigestAlgorithm.fpcOrdinal() != 0) {
                MACSize = 20;
                MACData = (byte[]) system.fpc_setlength_dynarr_generic(MACData, new byte[20], false, true);
                TmpBuf = (byte[]) system.fpc_setlength_dynarr_generic(TmpBuf, new byte[Len], false, true);
                SBUtils.sbMove(FOutBuffer, 5, TmpBuf, 0, Len);
                byte[][] ref0 = {MACData};
                int[] ref1 = {MACSize};
                ssl3CalculateMACData(TmpBuf, ContentType, TSBRole.sClient, ref0, ref1);
                MACData = ref0[0];
                MACSize = ref1[0];
                SBUtils.sbMove(MACData, 0, FOutBuffer, Len + 5, MACSize);
            } else {
                MACSize = 0;
            }

            Len += MACSize;
            if (!FOutputCrypto.getIsStreamCipher()) {
                AddedSize = Len % FOutputCrypto.getBlockSize();
                AddedSize = FOutputCrypto.getBlockSize() - AddedSize;
                for (i = 0; i <= AddedSize - 1; i++) {
                    FOutBuffer[i + (Len + 5)] = (byte) (AddedSize - 1);
                }
                Len += AddedSize;
            }

            TmpBuf = (byte[]) system.fpc_setlength_dynarr_generic(TmpBuf, new byte[Len], false, true);
            {
                byte[][] ref0 = {TmpBuf};
                Len = FOutputCrypto.encryptUpdate(FOutBuffer, 5, Len, ref0, 0, Len);
                TmpBuf = ref0[0];
            }
            TmpBuf = (byte[]) system.fpc_setlength_dynarr_generic(TmpBuf, new byte[Len], false, true);
            ssl3SendOnRecordLayer(ContentType, TmpBuf);
        } finally {
            byte[][] ref0 = {MACData};
            SBUtils.releaseArray(ref0);
            MACData = ref0[0];
            byte[][] ref1 = {TmpBuf};
            SBUtils.releaseArray(ref1);
            TmpBuf = ref1[0];
        }
    }

    protected final void ssl3SendEncrypted(TSSL3ContentType ContentType, byte[] Buffer) {
        byte MACData[] = new byte[0];
        byte Buf[] = new byte[0];
        byte Pad[] = new byte[0];
        int MACSize = 0;
        int Len = 0;
        int AddedSize = 0;
        int TotalLen = 0;
        int OutIndex = 0;
        int OutLen = 0;
        int i = 0;
        TSBDigestAlgorithm DigestAlgorithm = TSBDigestAlgorithm.daNULL;
        try {
            Len = (Buffer != null ? Buffer.length : 0);
            MACData = (byte[]) system.fpc_setlength_dynarr_generic(MACData, new byte[20], false, true);
            if (FSecureHandshake) {
                if (ContentType.fpcOrdinal() == 2) {
                    if ((int) FOutBuffer[5] == (int) SBSSLClient.SSL3HandshakeTypes[9]) {
                        DigestAlgorithm = FSSL3CurrentCipherSuite.DigestAlgorithm;
                    } else {
                        DigestAlgorithm = FSSL3PrevCipherSuite.DigestAlgorithm;
                    }
                } else {
                    DigestAlgorithm = FSSL3PrevCipherSuite.DigestAlgorithm;
                }
            } else {
                DigestAlgorithm = FSSL3CurrentCipherSuite.DigestAlgorithm;
            }

            if (DigestAlgorithm.fpcOrdinal() != 0) {
                MACSize = 20;
                byte[][] ref0 = {MACData};
                int[] ref1 = {MACSize};
                ssl3CalculateMACData(Buffer, ContentType, TSBRole.sClient, ref0, ref1);
                MACData = ref0[0];
                MACSize = ref1[0];
            } else {
                MACSize = 0;
            }

            if (!FOutputCrypto.getIsStreamCipher()) {
                AddedSize = (MACSize + Len) % FOutputCrypto.getBlockSize();
                AddedSize = FOutputCrypto.getBlockSize() - AddedSize;
            } else {
                AddedSize = 0;
            }

            Pad = (byte[]) system.fpc_setlength_dynarr_generic(Pad, new byte[AddedSize], false, true);
            for (i = 0; i <= AddedSize - 1; i++) {
                Pad[i] = (byte) (AddedSize - 1);
            }

            TotalLen = AddedSize + (Len + MACSize);
            Buf = (byte[]) system.fpc_setlength_dynarr_generic(Buf, new byte[TotalLen + FOutputCrypto.getBlockSize()], false, true);
            OutIndex = 0;
            OutLen = Len + FOutputCrypto.getBlockSize();
            {
                byte[][] ref0 = {Buf};
                OutLen = FOutputCrypto.encryptUpdate(Buffer, 0, Len, ref0, OutIndex, OutLen);
                Buf = ref0[0];
            }
            OutIndex += OutLen;
            OutLen = MACSize + FOutputCrypto.getBlockSize();
            {
                byte[][] ref7 = {Buf};
                OutLen = FOutputCrypto.encryptUpdate(MACData, 0, MACSize, ref7, OutIndex, OutLen);
                Buf = ref7[0];
            }
            OutIndex += OutLen;
            OutLen = AddedSize + FOutputCrypto.getBlockSize();
            {
                byte[][] ref8 = {Buf};
                OutLen = FOutputCrypto.encryptUpdate(Pad, 0, AddedSize, ref8, OutIndex, OutLen);
                Buf = ref8[0];
            }
            OutIndex += OutLen;
            Buf = (byte[]) system.fpc_setlength_dynarr_generic(Buf, new byte[OutIndex], false, true);
            ssl3SendOnRecordLayer(ContentType, Buf);
        } finally {
            byte[][] ref0 = {MACData};
            SBUtils.releaseArray(ref0);
            MACData = ref0[0];
            byte[][] ref1 = {Buf};
            SBUtils.releaseArray(ref1);
            Buf = ref1[0];
            byte[][] ref2 = {Pad};
            SBUtils.releaseArray(ref2);
            Pad = ref2[0];
        }
    }

    protected final void ssl3SendEncryptedHandshake(byte[] Buffer1, byte[] Buffer2) {
        int Len = 0;
        Len = (Buffer1 != null ? Buffer1.length : 0) + (Buffer2 != null ? Buffer2.length : 0);
        SBUtils.sbMove(Buffer1, 0, FOutBuffer, 5, Buffer1 != null ? Buffer1.length : 0);
        SBUtils.sbMove(Buffer2, 0, FOutBuffer, 5 + (Buffer1 != null ? Buffer1.length : 0), Buffer2 != null ? Buffer2.length : 0);
        ssl3SendEncrypted(TSSL3ContentType.ctHandshake, Len);
    }

    protected final void ssl3SendChangeCipherSpec() {
        ssl3SendOnChangeCipherSpecLayer();
    }

    protected final void ssl3SendClientFinished() {
        byte TmpBuf[] = new byte[0];
        try {
            if (!FRenegotiating) {
                ssl3CalculateKeys();
            }

            TmpBuf = (byte[]) system.fpc_setlength_dynarr_generic(TmpBuf, new byte[36], false, true);
            byte[][] ref0 = {TmpBuf};
            ssl3CalculateFinishedDigest(TSBRole.sClient, ref0);
            TmpBuf = ref0[0];
            SBUtils.sbMove(TmpBuf, 0, FOutBuffer, 9, 36);
            ssl3SendOnHandshakeLayer(TSSL3HandshakeType.htFinished, TmpBuf);
            FSSL3State = TSSL3State.st3FinishedSent;
            if (FRenegotiating) {
                FSSL3State = TSSL3State.st3EncryptedDataTransfer;
            }

        } finally {
            byte[][] ref1 = {TmpBuf};
            SBUtils.releaseArray(ref1);
            TmpBuf = ref1[0];
        }
    }

    protected final void ssl3SendCertificateVerify() {
        byte Digest[] = new byte[0];
        byte MD128[] = new byte[0];
        byte MD160[] = new byte[0];
        byte Pad[] = new byte[0];
        byte TmpBuf[] = new byte[0];
        TElHashFunction MD5Ctx = null;
        TElHashFunction SHACtx = null;
        int SigSize = 0;
        int i = 0;
        TElX509Certificate Cert = null;
        TElRSAPublicKeyCrypto Crypto = null;
        TElRSAKeyMaterial KeyMaterial = null;
        TElDSAPublicKeyCrypto DSACrypto = null;
        TElDSAKeyMaterial DSAKeyMaterial = null;
        try {
            Pad = (byte[]) system.fpc_setlength_dynarr_generic(Pad, new byte[48], false, true);
            Crypto = null;
            KeyMaterial = null;
            DSACrypto = null;
            DSAKeyMaterial = null;
            Digest = (byte[]) system.fpc_setlength_dynarr_generic(Digest, new byte[20 + 16], false, true);
            ssl3PreCalculateKeys();
            // MD5 and SHA-1 hash contexts
            MD5Ctx = new TElHashFunction(28930, (TElCustomCryptoProvider) null);
            SHACtx = new TElHashFunction(28929, (TElCustomCryptoProvider) null);
            try {
                // SSL3 CertificateVerify hashes: inner pass with pad 0x36, outer pass with pad 0x5C
                MD5Ctx.update(FByteHandshakeBuffer, 0, FByteHandshakeBufferIndex);
                MD5Ctx.update(FSSL3MasterSecret, 0, 48);
                SHACtx.update(FByteHandshakeBuffer, 0, FByteHandshakeBufferIndex);
                SHACtx.update(FSSL3MasterSecret, 0, 48);
                for (i = 0; i <= 47; i++) {
                    Pad[i] = 54;
                }
                MD5Ctx.update(Pad, 0, 48);
                SHACtx.update(Pad, 0, 40);
                MD128 = MD5Ctx.finish();
                MD160 = SHACtx.finish();
                MD5Ctx.reset();
                SHACtx.reset();
                MD5Ctx.update(FSSL3MasterSecret, 0, 48);
                SHACtx.update(FSSL3MasterSecret, 0, 48);
                for (i = 0; i <= 47; i++) {
                    Pad[i] = 92;
                }
                MD5Ctx.update(Pad, 0, 48);
                SHACtx.update(Pad, 0, 40);
                MD5Ctx.update(MD128, 0, (MD128 != null ? MD128.length : 0));
                SHACtx.update(MD160, 0, (MD160 != null ? MD160.length : 0));
                MD128 = MD5Ctx.finish();
                MD160 = SHACtx.finish();
            } finally {
                Object[] ref0 = {MD5Ctx};
                SBUtils.freeAndNil(ref0);
                MD5Ctx = (TElHashFunction) ref0[0];
                Object[] ref1 = {SHACtx};
                SBUtils.freeAndNil(ref1);
                SHACtx = (TElHashFunction) ref1[0];
            }

            SBUtils.sbMove(MD128, 0, Digest, 0, 16);
            SBUtils.sbMove(MD160, 0, Digest, 16, 20);
            Cert = ((TElCustomCertStorage) FClientCertificates).getCertificate(0);
            try {
                if (Cert.getKeyMaterial() instanceof TElRSAKeyMaterial) {
                    KeyMaterial = new TElRSAKeyMaterial(null);
                    try {
                        KeyMaterial.assign(Cert.getKeyMaterial());
                        Crypto = new TElRSAPublicKeyCrypto();
                        try {
                            Crypto.setCryptoType(TSBRSAPublicKeyCryptoType.rsapktSSL3);
                            ((TElPublicKeyCrypto) Crypto).setInputIsHash(true);
                            ((TElPublicKeyCrypto) Crypto).setKeyMaterial(KeyMaterial);
                            Crypto.setUseAlgorithmPrefix(false);
                            SigSize = 65525;
                            TmpBuf = (byte[]) system.fpc_setlength_dynarr_generic(TmpBuf, new byte[SigSize], false, true);
                            SigSize = ((TElPublicKeyCrypto) Crypto).signDetached(Digest, 0, 36, TmpBuf, 2, SigSize);
                            TmpBuf = (byte[]) system.fpc_setlength_dynarr_generic(TmpBuf, new byte[SigSize + 2], false, true);
                            TmpBuf[0] = (byte) ((SigSize >>> 8) & 0xFF & 0xFF);
                            TmpBuf[1] = (byte) (SigSize & 0xFF & 0xFF);
                        } finally {
                            Object[] ref0 = {Crypto};
                            SBUtils.freeAndNil(ref0);
                            Crypto = (TElRSAPublicKeyCrypto) ref0[0];
                        }

                    } finally {
                        Object[] ref0 = {KeyMaterial};
                        SBUtils.freeAndNil(ref0);
                        KeyMaterial = (TElRSAKeyMaterial) ref0[0];
                    }

                } else if (Cert.getKeyMaterial() instanceof TElDSAKeyMaterial) {
                    DSAKeyMaterial = new TElDSAKeyMaterial(null);
                    try {
                        DSAKeyMaterial.assign(Cert.getKeyMaterial());
                        DSACrypto = new TElDSAPublicKeyCrypto();
                        try {
                            ((TElPublicKeyCrypto) DSACrypto).setKeyMaterial(DSAKeyMaterial);
                            ((TElPublicKeyCrypto) DSACrypto).setInputIsHash(true);
                            SigSize = 65525;
                            TmpBuf = (byte[]) system.fpc_setlength_dynarr_generic(TmpBuf, new byte[SigSize], false, true);
                            // DSA signs the SHA-1 part of the digest only
                            SigSize = ((TElPublicKeyCrypto) DSACrypto).signDetached(Digest, 16, 20, TmpBuf, 2, SigSize);
                            TmpBuf = (byte[]) system.fpc_setlength_dynarr_generic(TmpBuf, new byte[SigSize + 2], false, true);
                            TmpBuf[0] = (byte) ((SigSize >>> 8) & 0xFF & 0xFF);
                            TmpBuf[1] = (byte) (SigSize & 0xFF & 0xFF);
                        } finally {
                            Object[] ref0 = {DSACrypto};
                            SBUtils.freeAndNil(ref0);
                            DSACrypto = (TElDSAPublicKeyCrypto) ref0[0];
                        }

                    } finally {
                        Object[] ref0 = {DSAKeyMaterial};
                        SBUtils.freeAndNil(ref0);
                        DSAKeyMaterial = (TElDSAKeyMaterial) ref0[0];
                    }

                } else {
                    SigSize = 0;
                }

            } catch (Exception e$) {
                if (SBUtils.defaultExceptionHandler(e$)) {
                    throw e$;
                }
                SigSize = 0;
                TmpBuf = (byte[]) system.fpc_setlength_dynarr_generic(TmpBuf, new byte[2], false, true);
                TmpBuf[0] = 0;
                TmpBuf[1] = 0;
            }

            ssl3SendOnHandshakeLayer(TSSL3HandshakeType.htCertificateVerify, TmpBuf);
        } finally {
            byte[][] ref3 = {Digest};
            SBUtils.releaseArray(ref3);
            Digest = ref3[0];
            byte[][] ref4 = {MD128};
            SBUtils.releaseArray(ref4);
            MD128 = ref4[0];
            byte[][] ref5 = {MD160};
            SBUtils.releaseArray(ref5);
            MD160 = ref5[0];
            byte[][] ref6 = {TmpBuf};
            SBUtils.releaseArray(ref6);
            TmpBuf = ref6[0];
        }
    }

    protected byte FOutBuffer[];
    protected byte FByteHandshakeBuffer[];
    protected int FByteHandshakeBufferIndex;
    protected TElSymmetricCrypto FOutputCrypto;
    protected byte FSSL3MasterSecret[];
    protected TSSL3CipherSuite FSSL3CurrentCipherSuite;
    protected TSSL3CipherSuite FSSL3PrevCipherSuite;
    protected TSSL3State FSSL3State;
    protected boolean FSecureHandshake;
    protected boolean FRenegotiating;
    protected TElMemoryCertStorage FClientCertificates;
}
