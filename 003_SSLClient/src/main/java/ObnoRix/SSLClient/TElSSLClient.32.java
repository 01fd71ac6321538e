package ObnoRix.SSLClient;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.SBZlib;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElCustomCryptoProvider;
import ObnoRix.Base.TElCustomCryptoProviderManager;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElSRPKeyMaterial;
import ObnoRix.Base.TElSymmetricCrypto;
import ObnoRix.Base.TElSymmetricCryptoFactory;
import ObnoRix.Base.TElSymmetricKeyMaterial;
import ObnoRix.Base.TSBSymmetricCipherPadding;
import ObnoRix.Base.TSBSymmetricCryptoMode;
import ObnoRix.Base.TZlibContext;
import ObnoRix.SSLCommon.SBSSLCommon;
import ObnoRix.SSLCommon.SBSSLConstants;
import ObnoRix.SSLCommon.TElClientSSLExtensions;
import ObnoRix.SSLCommon.TElCustomSSLExtension;
import ObnoRix.SSLCommon.TElCustomSSLExtensions;
import ObnoRix.SSLCommon.TElSSLClass;
import ObnoRix.SSLCommon.TElServerSSLExtensions;
import ObnoRix.SSLCommon.TSBAlertDescription;
import ObnoRix.SSLCommon.TSBCloseReason;
import org.freepascal.rtl.system;

public class TElSSLClient extends TElSSLClass {
    protected TElSRPKeyMaterial FSRPParams;
    protected byte[] FHandshakeBufferToSecret;
    protected int FHandshakeBufferToSecretIndex;
    protected TElSymmetricCrypto FInputCrypto;
    protected TElSymmetricCrypto FOutputCrypto;
    protected byte[] FInputGCMNonce;
    protected TElSymmetricKeyMaterial FInputKeyMaterial;
    protected TElSymmetricKeyMaterial FOutputKeyMaterial;
    protected byte[] FTLS1ClientRandom;
    protected byte[] FTLS1ServerRandom;
    protected byte[] FTLS1PreMasterSecret;
    protected byte[] FTLS1DHPreMasterSecret;
    protected byte[] FTLS1ECPreMasterSecret;
    protected byte[] FTLS1PSKPreMasterSecret;
    protected byte[] FTLS1MasterSecret;
    protected byte[] FTLS1ClientWriteMACSecret;
    protected byte[] FTLS1ServerWriteMACSecret;
    protected byte[] FTLS1TempServerWriteMACSecret;
    protected byte[] FTLS1PrevClientWriteMACSecret;
    protected byte[] FTLS1PrevServerWriteMACSecret;
    protected byte[] FTLS1ClientWriteKey;
    protected byte[] FTLS1ServerWriteKey;
    protected byte[] FTLS1ClientWriteIV;
    protected byte[] FTLS1ServerWriteIV;
    protected TSSL3CipherSuite FTLS1CurrentCipherSuite;
    protected TSSL3CipherSuite FTLS1PrevCipherSuite;
    protected TZlibContext FTLS1ZlibInputCtx;
    protected TZlibContext FTLS1ZlibOutputCtx;
    protected boolean FZlibInputInitialized;
    protected boolean FZlibOutputInitialized;
    protected boolean FSecureHandshake;
    protected boolean FRenegotiating;
    protected TElClientSSLExtensions FExtensions;
    protected TElServerSSLExtensions FPeerExtensions;
    protected TElCustomCryptoProviderManager FCryptoProviderManager;

    /**
     * Derives the master secret and the per-direction MAC secrets, keys and IVs for
     * FTLS1CurrentCipherSuite, then rebuilds the output cipher and, unless FSecureHandshake is
     * set, the input cipher. If a cipher cannot be created, it raises an illegal-parameter error,
     * closes the connection and returns early.
     */
    protected final void tls1CalculateKeys() {
        byte[] TmpLab, StrPMS, StrMS, Seed, KeyBlock, Key, MD128, MD160;
        int Alg, MacAlg;
        TElSymmetricCryptoFactory Fac;
        boolean GCMMode, ChaChaMode;
        TElHashFunction MD5Ctx, SHACtx, HashFunc;
        TmpLab = new byte[0];
        StrPMS = new byte[0];
        StrMS = new byte[0];
        Seed = new byte[0];
        KeyBlock = new byte[0];
        Key = new byte[0];
        MD128 = new byte[0];
        MD160 = new byte[0];
        Alg = 0;
        MacAlg = 0;
        Fac = null;
        GCMMode = false;
        ChaChaMode = false;
        MD5Ctx = null;
        SHACtx = null;
        HashFunc = null;
        try {
            // A renegotiation keeps the existing master secret and skips choosing a pre-master
            // secret.
            if (!FRenegotiating) {
                Seed = new byte[0];
                // pick the pre-master secret that belongs to the key exchange algorithm
                switch (FTLS1CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal()) {
                    case 3:
                        StrPMS = (byte[]) system.fpc_setlength_dynarr_generic(StrPMS, new byte[FTLS1DHPreMasterSecret != null ? FTLS1DHPreMasterSecret.length : 0], false, true);
                        SBUtils.sbMove(FTLS1DHPreMasterSecret, 0, StrPMS, 0, StrPMS != null ? StrPMS.length : 0);
                        break;
                    case 4:
                        StrPMS = (byte[]) system.fpc_setlength_dynarr_generic(StrPMS, new byte[FTLS1DHPreMasterSecret != null ? FTLS1DHPreMasterSecret.length : 0], false, true);
                        SBUtils.sbMove(FTLS1DHPreMasterSecret, 0, StrPMS, 0, FTLS1DHPreMasterSecret != null ? FTLS1DHPreMasterSecret.length : 0);
                        break;
                    case 2:
                        StrPMS = (byte[]) system.fpc_setlength_dynarr_generic(StrPMS, new byte[FTLS1DHPreMasterSecret != null ? FTLS1DHPreMasterSecret.length : 0], false, true);
                        SBUtils.sbMove(FTLS1DHPreMasterSecret, 0, StrPMS, 0, FTLS1DHPreMasterSecret != null ? FTLS1DHPreMasterSecret.length : 0);
                        break;
                    case 1:
                        // This branch always takes exactly 48 bytes from FTLS1PreMasterSecret,
                        // whatever that array's length.
                        StrPMS = (byte[]) system.fpc_setlength_dynarr_generic(StrPMS, new byte[48], false, true);
                        SBUtils.sbMove(FTLS1PreMasterSecret, 0, StrPMS, 0, 48);
                        break;
                    case 8:
                        // SRP uses the shared value from FSRPParams as the pre-master secret.
                        StrPMS = SBUtils.cloneArray(FSRPParams.getS());
                        break;
                    case 5:
                    case 6:
                    case 7:
                    case 14:
                        StrPMS = (byte[]) system.fpc_setlength_dynarr_generic(StrPMS, new byte[FTLS1PSKPreMasterSecret != null ? FTLS1PSKPreMasterSecret.length : 0], false, true);
                        SBUtils.sbMove(FTLS1PSKPreMasterSecret, 0, StrPMS, 0, StrPMS != null ? StrPMS.length : 0);
                        break;
                    case 13:
                    case 10:
                    case 12:
                    case 11:
                    case 9:
                        StrPMS = (byte[]) system.fpc_setlength_dynarr_generic(StrPMS, new byte[FTLS1ECPreMasterSecret != null ? FTLS1ECPreMasterSecret.length : 0], false, true);
                        SBUtils.sbMove(FTLS1ECPreMasterSecret, 0, StrPMS, 0, StrPMS != null ? StrPMS.length : 0);
                        break;
                    // Any other key exchange leaves the pre-master secret empty.
                    default:
                        StrPMS = new byte[0];
                }
                // The extended master secret is used only when both our extension and the peer's
                // are enabled. Otherwise the plain label and the 64-byte random seed apply.
                if ((!((TElCustomSSLExtension) (((TElCustomSSLExtensions) (FExtensions)).getExtendedMasterSecret())).getEnabled()) || (!((TElCustomSSLExtension) (((TElCustomSSLExtensions) (FPeerExtensions)).getExtendedMasterSecret())).getEnabled())) {
                    TmpLab = TByteArrayConst.assign(SBSSLConstants.SB_SSL_MASTER_SECRET);
                    Seed = (byte[]) system.fpc_setlength_dynarr_generic(Seed, new byte[64], false, true);
                    // The master secret seed is client random then server random, 32 bytes each,
                    // 64 in total.
                    SBUtils.sbMove(FTLS1ClientRandom, 0, Seed, 0, 32);
                    SBUtils.sbMove(FTLS1ServerRandom, 0, Seed, 32, 32);
                } else {
                    TmpLab = TByteArrayConst.assign(SBSSLConstants.SB_SSL_EXTENDED_MASTER_SECRET);
                    if (super.FVersion == 16) {
                        HashFunc = new TElHashFunction(FTLS1CurrentCipherSuite.PRFHashAlgorithm, (TElCustomCryptoProvider) null);
                        try {
                            // The seed hashes only the first FHandshakeBufferToSecretIndex bytes
                            // of the handshake buffer, not its full length.
                            HashFunc.update(FHandshakeBufferToSecret, 0, FHandshakeBufferToSecretIndex);
                            Seed = HashFunc.finish();
                        } finally {
                            Object[] hashRef = new Object[]{HashFunc};
                            SBUtils.freeAndNil(hashRef);
                            HashFunc = (TElHashFunction) hashRef[0];
                        }
                    } else {
                        MD5Ctx = new TElHashFunction(28930, (TElCustomCryptoProvider) null);
                        SHACtx = new TElHashFunction(28929, (TElCustomCryptoProvider) null);
                        try {
                            MD5Ctx.update(FHandshakeBufferToSecret, 0, FHandshakeBufferToSecretIndex);
                            SHACtx.update(FHandshakeBufferToSecret, 0, FHandshakeBufferToSecretIndex);
                            MD128 = MD5Ctx.finish();
                            MD160 = SHACtx.finish();
                        } finally {
                            Object[] md5Ref = new Object[]{MD5Ctx};
                            SBUtils.freeAndNil(md5Ref);
                            MD5Ctx = (TElHashFunction) md5Ref[0];
                            Object[] shaRef = new Object[]{SHACtx};
                            SBUtils.freeAndNil(shaRef);
                            SHACtx = (TElHashFunction) shaRef[0];
                        }
                        // The 36-byte seed is the 16 bytes of MD128 followed by the 20 bytes of
                        // MD160.
                        Seed = (byte[]) system.fpc_setlength_dynarr_generic(Seed, new byte[36], false, true);
                        SBUtils.sbMove(MD128, 0, Seed, 0, 16);
                        SBUtils.sbMove(MD160, 0, Seed, 16, 20);
                    }
                }
                StrMS = tls1PRF(StrPMS, TmpLab, Seed, 48);
                // This writes 48 bytes into the existing FTLS1MasterSecret array, which is not
                // resized here.
                SBUtils.sbMove(StrMS, 0, FTLS1MasterSecret, 0, 48);
                byte[][] masterLabRef = new byte[][]{TmpLab};
                SBUtils.releaseArray(masterLabRef);
                TmpLab = masterLabRef[0];
            } else {
                StrMS = SBUtils.cloneArray(FTLS1MasterSecret);
            }
            Seed = (byte[]) system.fpc_setlength_dynarr_generic(Seed, new byte[64], false, true);
            TmpLab = TByteArrayConst.assign(SBSSLConstants.SB_SSL_KEY_EXPANSION);
            // Key expansion puts the server random first and the client random second, the reverse
            // of the master secret seed. Swapping either order changes every derived key.
            SBUtils.sbMove(FTLS1ServerRandom, 0, Seed, 0, 32);
            SBUtils.sbMove(FTLS1ClientRandom, 0, Seed, 32, 32);
            // The key block is laid out as client MAC secret, server MAC secret, client key,
            // server key, client IV, server IV. Sizes are masked with 0xFF so each reads as 0 to
            // 255. With HashSize 20, KeySize 16 and IVSize 16 it is 40 + 32 + 32 = 104 bytes:
            // client key at offset 40, server key at 56, client IV at 72, server IV at 88.
            KeyBlock = tls1PRF(StrMS, TmpLab, Seed, (2 * (FTLS1CurrentCipherSuite.KeySize & 0xFF)) + (2 * (FTLS1CurrentCipherSuite.HashSize & 0xFF)) + (2 * (FTLS1CurrentCipherSuite.IVSize & 0xFF)));
            byte[][] expansionLabRef = new byte[][]{TmpLab};
            SBUtils.releaseArray(expansionLabRef);
            TmpLab = expansionLabRef[0];
            if (super.FUseDTLS) {
                // Under DTLS the old MAC secrets are cloned before they are overwritten below, so
                // records of the previous epoch can still be checked.
                FTLS1PrevClientWriteMACSecret = SBUtils.cloneArray(FTLS1ClientWriteMACSecret);
                FTLS1PrevServerWriteMACSecret = SBUtils.cloneArray(FTLS1ServerWriteMACSecret);
            }
            FTLS1ClientWriteMACSecret = (byte[]) system.fpc_setlength_dynarr_generic(FTLS1ClientWriteMACSecret, new byte[FTLS1CurrentCipherSuite.HashSize & 0xFF], false, true);
            FTLS1ServerWriteMACSecret = (byte[]) system.fpc_setlength_dynarr_generic(FTLS1ServerWriteMACSecret, new byte[FTLS1CurrentCipherSuite.HashSize & 0xFF], false, true);
            SBUtils.sbMove(KeyBlock, 0, FTLS1ClientWriteMACSecret, 0, FTLS1CurrentCipherSuite.HashSize & 0xFF);
            // During a secure handshake only the outgoing direction switches now. The server MAC
            // secret is parked in FTLS1TempServerWriteMACSecret, and the input cipher, zlib input
            // and FTLS1PrevCipherSuite are left untouched.
            if (!FSecureHandshake) {
                SBUtils.sbMove(KeyBlock, FTLS1CurrentCipherSuite.HashSize & 0xFF, FTLS1ServerWriteMACSecret, 0, FTLS1CurrentCipherSuite.HashSize & 0xFF);
            } else {
                FTLS1TempServerWriteMACSecret = (byte[]) system.fpc_setlength_dynarr_generic(FTLS1TempServerWriteMACSecret, new byte[FTLS1CurrentCipherSuite.HashSize & 0xFF], false, true);
                SBUtils.sbMove(KeyBlock, FTLS1CurrentCipherSuite.HashSize & 0xFF, FTLS1TempServerWriteMACSecret, 0, FTLS1CurrentCipherSuite.HashSize & 0xFF);
            }
            FTLS1ClientWriteKey = (byte[]) system.fpc_setlength_dynarr_generic(FTLS1ClientWriteKey, new byte[FTLS1CurrentCipherSuite.KeySize & 0xFF], false, true);
            FTLS1ServerWriteKey = (byte[]) system.fpc_setlength_dynarr_generic(FTLS1ServerWriteKey, new byte[FTLS1CurrentCipherSuite.KeySize & 0xFF], false, true);
            SBUtils.sbMove(KeyBlock, 2 * (FTLS1CurrentCipherSuite.HashSize & 0xFF), FTLS1ClientWriteKey, 0, FTLS1CurrentCipherSuite.KeySize & 0xFF);
            SBUtils.sbMove(KeyBlock, (2 * (FTLS1CurrentCipherSuite.HashSize & 0xFF)) + (FTLS1CurrentCipherSuite.KeySize & 0xFF), FTLS1ServerWriteKey, 0, FTLS1CurrentCipherSuite.KeySize & 0xFF);
            FTLS1ClientWriteIV = (byte[]) system.fpc_setlength_dynarr_generic(FTLS1ClientWriteIV, new byte[FTLS1CurrentCipherSuite.IVSize & 0xFF], false, true);
            FTLS1ServerWriteIV = (byte[]) system.fpc_setlength_dynarr_generic(FTLS1ServerWriteIV, new byte[FTLS1CurrentCipherSuite.IVSize & 0xFF], false, true);
            SBUtils.sbMove(KeyBlock, (2 * (FTLS1CurrentCipherSuite.HashSize & 0xFF)) + (2 * (FTLS1CurrentCipherSuite.KeySize & 0xFF)), FTLS1ClientWriteIV, 0, FTLS1CurrentCipherSuite.IVSize & 0xFF);
            SBUtils.sbMove(KeyBlock, (2 * (FTLS1CurrentCipherSuite.HashSize & 0xFF)) + (2 * (FTLS1CurrentCipherSuite.KeySize & 0xFF)) + (FTLS1CurrentCipherSuite.IVSize & 0xFF), FTLS1ServerWriteIV, 0, FTLS1CurrentCipherSuite.IVSize & 0xFF);
            if (FTLS1CurrentCipherSuite.Exportable) {
                Key = (byte[]) system.fpc_setlength_dynarr_generic(Key, new byte[FTLS1CurrentCipherSuite.KeySize & 0xFF], false, true);
                Seed = (byte[]) system.fpc_setlength_dynarr_generic(Seed, new byte[64], false, true);
                TmpLab = TByteArrayConst.assign(SBSSLConstants.SB_SSL_CLIENT_WRITE_KEY);
                SBUtils.sbMove(FTLS1ClientWriteKey, 0, Key, 0, FTLS1CurrentCipherSuite.KeySize & 0xFF);
                SBUtils.sbMove(FTLS1ClientRandom, 0, Seed, 0, 32);
                SBUtils.sbMove(FTLS1ServerRandom, 0, Seed, 32, 32);
                // Each exportable write key comes from a fixed 16-byte PRF output and is then cut
                // to the new KeySize.
                KeyBlock = tls1PRF(Key, TmpLab, Seed, 16);
                byte[][] clientLabRef = new byte[][]{TmpLab};
                SBUtils.releaseArray(clientLabRef);
                TmpLab = clientLabRef[0];
                if (FTLS1CurrentCipherSuite.EncryptAlgorithm.fpcOrdinal() != 3) {
                    // This overwrites KeySize on the current suite itself, so every later read of
                    // KeySize, including in later calls, sees 16 or 8. Key was sized from the old
                    // KeySize before this, so it still holds the full pre-export key.
                    FTLS1CurrentCipherSuite.KeySize = 16;
                } else {
                    FTLS1CurrentCipherSuite.KeySize = 8;
                }
                FTLS1ClientWriteKey = (byte[]) system.fpc_setlength_dynarr_generic(FTLS1ClientWriteKey, new byte[FTLS1CurrentCipherSuite.KeySize & 0xFF], false, true);
                TmpLab = TByteArrayConst.assign(SBSSLConstants.SB_SSL_SERVER_WRITE_KEY);
                SBUtils.sbMove(KeyBlock, 0, FTLS1ClientWriteKey, 0, FTLS1CurrentCipherSuite.KeySize & 0xFF);
                // Key keeps its original length, so the whole pre-export server key is copied over
                // the client key bytes.
                SBUtils.sbMove(FTLS1ServerWriteKey, 0, Key, 0, Key != null ? Key.length : 0);
                KeyBlock = tls1PRF(Key, TmpLab, Seed, 16);
                byte[][] serverLabRef = new byte[][]{TmpLab};
                SBUtils.releaseArray(serverLabRef);
                TmpLab = serverLabRef[0];
                FTLS1ServerWriteKey = (byte[]) system.fpc_setlength_dynarr_generic(FTLS1ServerWriteKey, new byte[FTLS1CurrentCipherSuite.KeySize & 0xFF], false, true);
                TmpLab = TByteArrayConst.assign(SBSSLConstants.SB_SSL_IV_BLOCK);
                SBUtils.sbMove(KeyBlock, 0, FTLS1ServerWriteKey, 0, FTLS1CurrentCipherSuite.KeySize & 0xFF);
                // Exportable IVs come from a PRF with an empty secret, over the same
                // client-then-server seed. The output is 2 * IVSize bytes, client IV first.
                KeyBlock = tls1PRF(SBUtils.emptyArray(), TmpLab, Seed, 2 * (FTLS1CurrentCipherSuite.IVSize & 0xFF));
                SBUtils.sbMove(KeyBlock, 0, FTLS1ClientWriteIV, 0, FTLS1CurrentCipherSuite.IVSize & 0xFF);
                SBUtils.sbMove(KeyBlock, FTLS1CurrentCipherSuite.IVSize & 0xFF, FTLS1ServerWriteIV, 0, FTLS1CurrentCipherSuite.IVSize & 0xFF);
                byte[][] ivLabRef = new byte[][]{TmpLab};
                SBUtils.releaseArray(ivLabRef);
                TmpLab = ivLabRef[0];
            }
            GCMMode = false;
            ChaChaMode = false;
            // MacAlg is passed to the factory only in ChaCha mode. The other modes ignore this
            // value.
            MacAlg = 0x7FFF;
            // map the suite's cipher to a symmetric algorithm id and mode
            switch (FTLS1CurrentCipherSuite.EncryptAlgorithm.fpcOrdinal()) {
                case 1:
                    Alg = 28673;
                    break;
                case 5:
                    Alg = 28692;
                    break;
                case 3:
                    Alg = 28674;
                    break;
                case 4:
                    Alg = 28675;
                    break;
                case 2:
                    Alg = 28676;
                    break;
                case 10:
                    Alg = 28704;
                    break;
                case 6:
                    Alg = 28677;
                    break;
                case 7:
                    Alg = 28679;
                    break;
                case 11:
                    Alg = 28677;
                    GCMMode = true;
                    break;
                case 12:
                    Alg = 28679;
                    GCMMode = true;
                    break;
                case 14:
                case 13:
                    Alg = 28690;
                    GCMMode = true;
                    break;
                case 8:
                case 9:
                    Alg = 28690;
                    break;
                case 15:
                    Alg = 28708;
                    MacAlg = 29462;
                    ChaChaMode = true;
                    break;
                default:
                    Alg = 28682;
            }
            if (super.FCompressionAlgorithm == 1) {
                // Any existing zlib state is finalized before compression is set up again, so a
                // new key schedule never continues an old stream.
                if (FZlibInputInitialized || FZlibOutputInitialized) {
                    finalizeZlib();
                }
                SBZlib.initializeCompression(FTLS1ZlibOutputCtx, 9);
                FZlibOutputInitialized = true;
                // Decompression is started only when the input side switches in this call.
                if (!FSecureHandshake) {
                    SBZlib.initializeDecompression(FTLS1ZlibInputCtx);
                    FZlibInputInitialized = true;
                }
            }
            // Outside DTLS the old output cipher is freed. Under DTLS it is kept via
            // saveOutputCrypto.
            if (!super.FUseDTLS) {
                if (FOutputCrypto != null) {
                    Object[] outputCryptoRef = new Object[]{FOutputCrypto};
                    SBUtils.freeAndNil(outputCryptoRef);
                    FOutputCrypto = (TElSymmetricCrypto) outputCryptoRef[0];
                }
                if (FOutputKeyMaterial != null) {
                    Object[] outputKeyRef = new Object[]{FOutputKeyMaterial};
                    SBUtils.freeAndNil(outputKeyRef);
                    FOutputKeyMaterial = (TElSymmetricKeyMaterial) outputKeyRef[0];
                }
            } else {
                saveOutputCrypto();
            }
            FOutputKeyMaterial = new TElSymmetricKeyMaterial(FCryptoProviderManager, null);
            Fac = new TElSymmetricCryptoFactory();
            try {
                Fac.setCryptoProviderManager(FCryptoProviderManager);
                if (!ChaChaMode) {
                    if (!GCMMode) {
                        FOutputCrypto = Fac.createInstance(Alg, TSBSymmetricCryptoMode.cmDefault);
                    } else {
                        FOutputCrypto = Fac.createInstance(Alg, TSBSymmetricCryptoMode.cmGCM);
                    }
                } else {
                    FOutputCrypto = Fac.createInstance(Alg, MacAlg, TSBSymmetricCryptoMode.cmAEADChaCha20Poly1305);
                }
                // On failure the finally blocks still free the factory and release the local
                // buffers.
                if (FOutputCrypto == null) {
                    doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adIllegalParameter), true, false);
                    doCloseConnection(TSBCloseReason.crError);
                    return;
                }
                FOutputCrypto.setKeyMaterial(FOutputKeyMaterial);
                FOutputKeyMaterial.setKey(FTLS1ClientWriteKey);
                // An IV is set only for block ciphers outside GCM. Stream ciphers take no IV, and
                // GCM builds its nonce from FInputGCMNonce.
                if ((!FOutputCrypto.getIsStreamCipher()) && (!GCMMode)) {
                    FOutputKeyMaterial.setIV(FTLS1ClientWriteIV);
                }
                // With no padding, the cipher never adds or strips padding itself.
                FOutputCrypto.setPadding(TSBSymmetricCipherPadding.cpNone);
                FOutputCrypto.initializeEncryption();
                if (!FSecureHandshake) {
                    if (!super.FUseDTLS) {
                        if (FInputCrypto != null) {
                            Object[] inputCryptoRef = new Object[]{FInputCrypto};
                            SBUtils.freeAndNil(inputCryptoRef);
                            FInputCrypto = (TElSymmetricCrypto) inputCryptoRef[0];
                        }
                        if (FInputKeyMaterial != null) {
                            Object[] inputKeyRef = new Object[]{FInputKeyMaterial};
                            SBUtils.freeAndNil(inputKeyRef);
                            FInputKeyMaterial = (TElSymmetricKeyMaterial) inputKeyRef[0];
                        }
                    } else {
                        saveInputCrypto();
                    }
                    FInputKeyMaterial = new TElSymmetricKeyMaterial(FCryptoProviderManager, null);
                    if (!ChaChaMode) {
                        if (!GCMMode) {
                            FInputCrypto = Fac.createInstance(Alg, TSBSymmetricCryptoMode.cmDefault);
                        } else {
                            FInputCrypto = Fac.createInstance(Alg, TSBSymmetricCryptoMode.cmGCM);
                        }
                    } else {
                        FInputCrypto = Fac.createInstance(Alg, MacAlg, TSBSymmetricCryptoMode.cmAEADChaCha20Poly1305);
                    }
                    if (FInputCrypto == null) {
                        doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adIllegalParameter), true, false);
                        doCloseConnection(TSBCloseReason.crError);
                        return;
                    }
                    FInputCrypto.setKeyMaterial(FInputKeyMaterial);
                    FInputKeyMaterial.setKey(FTLS1ServerWriteKey);
                    if ((!FInputCrypto.getIsStreamCipher()) && (!GCMMode)) {
                        FInputKeyMaterial.setIV(FTLS1ServerWriteIV);
                    }
                    FInputCrypto.setPadding(TSBSymmetricCipherPadding.cpNone);
                    FInputCrypto.initializeDecryption();
                    // The server write IV is cloned so the nonce base does not share its array
                    // with FTLS1ServerWriteIV.
                    FInputGCMNonce = SBUtils.cloneArray(FTLS1ServerWriteIV);
                    // This runs only when the input cipher was replaced in this call.
                    FTLS1CurrentCipherSuite.fpcDeepCopy(FTLS1PrevCipherSuite);
                }
            } finally {
                Object[] facRef = new Object[]{Fac};
                SBUtils.freeAndNil(facRef);
                Fac = (TElSymmetricCryptoFactory) facRef[0];
            }
        } finally {
            // These release the local secret buffers on every exit path, including the early
            // returns.
            byte[][] pmsRef = new byte[][]{StrPMS};
            SBUtils.releaseArray(pmsRef);
            StrPMS = pmsRef[0];
            byte[][] msRef = new byte[][]{StrMS};
            SBUtils.releaseArray(msRef);
            StrMS = msRef[0];
            byte[][] seedRef = new byte[][]{Seed};
            SBUtils.releaseArray(seedRef);
            Seed = seedRef[0];
            byte[][] keyBlockRef = new byte[][]{KeyBlock};
            SBUtils.releaseArray(keyBlockRef);
            KeyBlock = keyBlockRef[0];
            byte[][] keyRef = new byte[][]{Key};
            SBUtils.releaseArray(keyRef);
            Key = keyRef[0];
        }
    }
}
