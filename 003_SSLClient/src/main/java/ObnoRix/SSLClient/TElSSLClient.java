package ObnoRix.SSLClient;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElCustomCryptoProviderManager;
import ObnoRix.Base.TElDHKeyMaterial;
import ObnoRix.Base.TElDSAKeyMaterial;
import ObnoRix.Base.TElECKeyMaterial;
import ObnoRix.Base.TElKeyMaterialStorage;
import ObnoRix.Base.TElMemoryCertStorage;
import ObnoRix.Base.TElRSAKeyMaterial;
import ObnoRix.Base.TElSRPKeyMaterial;
import ObnoRix.Base.TElSymmetricCrypto;
import ObnoRix.Base.TElSymmetricKeyMaterial;
import ObnoRix.Base.TElX509CertificateChain;
import ObnoRix.Base.TZlibContext;
import ObnoRix.SSLCommon.TElClientSSLExtensions;
import ObnoRix.SSLCommon.TElCustomSSLExtension;
import ObnoRix.SSLCommon.TElSSLCertificateType;
import ObnoRix.SSLCommon.TElSSLClass;
import ObnoRix.SSLCommon.TElServerSSLExtensions;
import ObnoRix.SSLCommon.TSBCertificateTypeExtension;
import ObnoRix.SSLCommon.TSBCloseConnectionEvent;
import ObnoRix.SSLCommon.TSBDigestAlgorithm;
import ObnoRix.SSLCommon.TSBEncryptAlgorithm;
import ObnoRix.SSLCommon.TSBKeyExchangeAlgorithm;
import ObnoRix.SSLCommon.TSBReceiveState;
import ObnoRix.SSLCommon.TSBRenegotiationRequestEvent;
import ObnoRix.SSLCommon.TSBSignatureAlgorithm;
import ObnoRix.SSLCommon.TSSL3ContentType;
import ObnoRix.SSLCommon.TSSLVersion;
import org.freepascal.rtl.system;

public class TElSSLClient extends TElSSLClass {

    protected TSSLVersion FSSLServerVersion;

    protected boolean FConnectionOpened;

    protected boolean FIsShuttingDown;

    protected TSBCloseConnectionEvent FOnCloseConnection;

    protected TSBChooseCertificateEvent FOnCertificateChoose;

    protected TSBCertificateNeededEvent FOnCertificateNeeded;

    protected TSBCertificateNeededExEvent FOnCertificateNeededEx;

    protected TSBRawPublicKeyNeededEvent FOnRawPublicKeyNeeded;

    protected TSBClientKeyNeededEvent FOnKeyNeeded;

    protected TSBCertificateStatusEvent FOnCertificateStatus;

    protected TSBRenegotiationRequestEvent FOnRenegotiationRequest;

    protected TElRSAKeyMaterial FRSAParams;

    protected TElDHKeyMaterial FDHParams;

    protected TElDSAKeyMaterial FDSSParams;

    protected TElSRPKeyMaterial FSRPParams;

    protected TElECKeyMaterial FECParams;

    protected byte[] FECKey;

    protected int FECCurve;

    protected boolean FCertificateRequestReceived;

    protected TSBCertificateTypeExtension FUsedCertificateTypeExtension;

    protected byte[] FByteBuffer;

    protected int FByteBufferIndex;

    protected int FByteBufferNeeded;

    protected byte[] FOutBuffer;

    protected byte[] FByteHandshakeBuffer;

    protected byte[] FHandshakeBufferToSecret;

    protected int FByteHandshakeBufferIndex;

    protected int FHandshakeBufferToSecretIndex;

    protected byte[] FTmpBuffer;

    // SSL 2.0 variables

    protected byte[] FSSL2Challenge;

    protected TSSL2CipherSuite[] FSSL2ClientCipherSuites;

    protected byte[] FSSL2ClientReadKey;

    protected int FSSL2ClientSequenceNumber;

    protected byte[] FSSL2ClientWriteKey;

    protected byte[] FSSL2ConnectionID;

    protected TSSL2CipherSuite FSSL2CurrentCipherSuite;

    protected byte[] FSSL2InitVector;

    protected byte[] FSSL2MasterKey;

    protected byte[] FSSL2ServerCertificate;

    protected byte[] FSSL2CertificateChallengeData;

    protected byte FSSL2PaddingLength;

    protected TSBReceiveState FSSL2ReceiveState;

    protected short /* Word */  FSSL2RecordLength;

    protected TSSL2CipherSuite[] FSSL2ServerCipherSuites;

    protected int FSSL2ServerSequenceNumber;

    protected byte[] FSSL2SessionID;

    protected TSSL2State FSSL2State;

    // SSL 3.0 variables

    protected TElSymmetricCrypto FInputCrypto;

    protected TElSymmetricCrypto FOutputCrypto;

    protected byte[] FInputGCMNonce;
    
    protected TElSymmetricKeyMaterial FInputKeyMaterial;

    protected TElSymmetricKeyMaterial FOutputKeyMaterial;

    protected TElSymmetricCrypto FPrevInputCrypto;

    protected TElSymmetricKeyMaterial FPrevInputKeyMaterial;

    protected TElSymmetricCrypto FPrevOutputCrypto;

    protected TElSymmetricKeyMaterial FPrevOutputKeyMaterial;

    protected byte[] FSSL3ClientRandom;

    protected byte[] FSSL3ServerRandom;

    protected TSSL3CipherSuite[] FSSL3CipherSuites;

    protected byte[] FSSL3PreMasterSecret;

    protected byte[] FSSL3DHPreMasterSecret;

    protected byte[] FSSL3EncryptedPreMasterSecret;

    protected byte[] FSSL3MasterSecret;

    protected byte[] FSSL3ClientWriteMACSecret;

    protected byte[] FSSL3ServerWriteMACSecret;

    protected byte[] FSSL3TempServerWriteMACSecret;
    
    protected byte[] FSSL3ClientWriteKey;

    protected byte[] FSSL3ServerWriteKey;

    protected byte[] FSSL3ClientWriteIV;

    protected byte[] FSSL3ServerWriteIV;

    protected TSSL3CipherSuite FSSL3CurrentCipherSuite;

    protected TSSL3CipherSuite FSSL3PrevCipherSuite;

    protected TSSL3State FSSL3State;

    protected long FSSL3ClientSeqNum;

    protected long FSSL3ServerSeqNum;

    protected TSBReceiveState FSSL3ReceiveState;

    protected short /* Word */  FSSL3RecordLength;

    protected TSSL3ContentType FSSL3RecordType;

    // TLS variables
    protected long FTLS1ClientSeqNum;

    protected long FTLS1ServerSeqNum;

    protected long FTLS1PrevClientSeqNum;

    protected int FTLS1ClientEpoch;

    protected int FTLS1ServerEpoch;

    protected int FTLS1LastPacketEpoch;

    protected byte[] FTLS1ClientRandom;

    protected byte[] FTLS1ServerRandom;

    protected byte[] FTLS1SessionID;

    protected TSSL3CipherSuite[] FTLS1CipherSuites;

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

    protected TSSL3State FTLS1State;

    protected TSBReceiveState FTLS1ReceiveState;

    protected short /* Word */  FTLS1RecordLength;

    protected TSSL3ContentType FTLS1RecordType;

    protected TSSLVersion FTLS1ServerVersion;

    protected TSSLVersion FDTLSVersionID;

    protected TZlibContext FTLS1ZlibInputCtx;

    protected TZlibContext FTLS1ZlibOutputCtx;

    protected boolean FZlibInputInitialized;

    protected boolean FZlibOutputInitialized;

    // Generic

    protected boolean FKeyAvailable;

    protected boolean FNegotiationFailed;

    protected boolean FSecureHandshake;

    protected TElCustomCertStorage FCertStorage;

    protected boolean FSessionClosed;

    protected boolean FRenegotiating;

    protected TElCustomCertStorage FClientCertStorage;

    protected TElMemoryCertStorage FClientCertificates;

	protected TElKeyMaterialStorage FClientRawKeyStorage;

    protected TElKeyMaterialStorage FClientRawKeys;


	protected int FClientRawKeyIndex;

    protected TElClientSSLExtensions FExtensions;

    protected TElServerSSLExtensions FPeerExtensions;

    protected byte[] FPSKIdentityHint;

    protected int FMaxFragmentLength;

    protected byte[] FHandshakeSpool;

    protected byte[] FDTLSCookie;

    protected boolean FDTLSHelloVerifyRequestReceived;

    protected byte[] FDTLSHandshakeCache;

    protected byte[] FClientHelloCache;

    protected int FCertHashAlgorithm;

    protected int FClientCertHashAlgorithm;

    protected TSBSignatureAlgorithm FClientCertSigAlgorithm;

    protected String FSRPUsername;

    protected String FSRPPassword;

    protected byte[] FSessionTicket;

    protected byte[] FLastClientVerify;

    protected byte[] FLastServerVerify;

    protected TElCustomCryptoProviderManager FCryptoProviderManager;

    protected boolean FUseNewClientCertificateTypeExtension;

    protected boolean FUseNewServerCertificateTypeExtension;

    protected boolean FUseExtendedMasterSecret;

    protected final TElSSLCertificateType fGetCertType(int Index) {
        TElSSLCertificateType result = TElSSLCertificateType.ctX509;
        ((TElCustomSSLExtension) this.FExtensions.getServerCertificateType()).setEnabled(true);
        result = this.FExtensions.getServerCertificateType().getCertType(Index);
        ((TElCustomSSLExtension) this.FExtensions.getServerCertificateType()).setExtensionType((int) 9);
        return result;
    }

    protected final void fSetCertType(int Index, TElSSLCertificateType Value) {
        ((TElCustomSSLExtension) this.FExtensions.getServerCertificateType()).setEnabled(true);
        this.FExtensions.getServerCertificateType().setCertType(Index, Value);
        ((TElCustomSSLExtension) this.FExtensions.getServerCertificateType()).setExtensionType((int) 9);
    }

    protected final TElSSLCertificateType fGetClientCertType(int Index) {
        TElSSLCertificateType result = TElSSLCertificateType.ctX509;
        ((TElCustomSSLExtension) this.FExtensions.getClientCertificateType()).setEnabled(true);
        result = this.FExtensions.getClientCertificateType().getCertType(Index);
        ((TElCustomSSLExtension) this.FExtensions.getClientCertificateType()).setExtensionType((int) 9);
        return result;
    }

    // Lookup tables mapping SSL algorithm identifiers to their internal counterparts
    static TSBDigestAlgorithm[] isCipherSuiteSupportedByCryptoProvider$$250$SBSSLDigestAlgorithms;
    static int[] isCipherSuiteSupportedByCryptoProvider$$250$SBSBBDigestAlgorithms;
    static TSBEncryptAlgorithm[] isCipherSuiteSupportedByCryptoProvider$$250$SBSSLEncryptionAlgorithms;
    static int[] isCipherSuiteSupportedByCryptoProvider$$250$SBSBBEncryptionAlgorithms;
    static int[] isCipherSuiteSupportedByCryptoProvider$$250$SBSBBEncryptionAlgorithmModes;
    static TSBKeyExchangeAlgorithm[] isCipherSuiteSupportedByCryptoProvider$$250$SBSSLKeyExchangeAlgorithms;
    static int[] isCipherSuiteSupportedByCryptoProvider$$250$SBSBBKeyExchangeAlgorithms;
    static TSBSignatureAlgorithm[] isCipherSuiteSupportedByCryptoProvider$$250$SBSSLSignatureAlgorithms;
    static int[] isCipherSuiteSupportedByCryptoProvider$$250$SBSBBSignatureAlgorithms;
    protected byte[] FSSL3SessionID;

    protected TElX509CertificateChain FChain;

    static 
    {
        TSBDigestAlgorithm[] digestAlgorithms = new TSBDigestAlgorithm[6];
        system.fpc_initialize_array_object(digestAlgorithms, 0, TSBDigestAlgorithm.daNULL);
        isCipherSuiteSupportedByCryptoProvider$$250$SBSSLDigestAlgorithms = digestAlgorithms;
        isCipherSuiteSupportedByCryptoProvider$$250$SBSBBDigestAlgorithms = new int[6];
        TSBEncryptAlgorithm[] encryptAlgorithms = new TSBEncryptAlgorithm[15];
        system.fpc_initialize_array_object(encryptAlgorithms, 0, TSBEncryptAlgorithm.eaNULL);
        isCipherSuiteSupportedByCryptoProvider$$250$SBSSLEncryptionAlgorithms = encryptAlgorithms;
        isCipherSuiteSupportedByCryptoProvider$$250$SBSBBEncryptionAlgorithms = new int[15];
        isCipherSuiteSupportedByCryptoProvider$$250$SBSBBEncryptionAlgorithmModes = new int[15];
        TSBKeyExchangeAlgorithm[] keyExchangeAlgorithms = new TSBKeyExchangeAlgorithm[15];
        system.fpc_initialize_array_object(keyExchangeAlgorithms, 0, TSBKeyExchangeAlgorithm.kaNULL);
        isCipherSuiteSupportedByCryptoProvider$$250$SBSSLKeyExchangeAlgorithms = keyExchangeAlgorithms;
        isCipherSuiteSupportedByCryptoProvider$$250$SBSBBKeyExchangeAlgorithms = new int[15];
        TSBSignatureAlgorithm[] signatureAlgorithms = new TSBSignatureAlgorithm[5];
        system.fpc_initialize_array_object(signatureAlgorithms, 0, TSBSignatureAlgorithm.saAnonymous);
        isCipherSuiteSupportedByCryptoProvider$$250$SBSSLSignatureAlgorithms = signatureAlgorithms;
        isCipherSuiteSupportedByCryptoProvider$$250$SBSBBSignatureAlgorithms = new int[5];

        isCipherSuiteSupportedByCryptoProvider$$250$SBSSLDigestAlgorithms[0] = TSBDigestAlgorithm.daNULL;
        isCipherSuiteSupportedByCryptoProvider$$250$SBSSLDigestAlgorithms[1] = TSBDigestAlgorithm.daMD5;
        isCipherSuiteSupportedByCryptoProvider$$250$SBSSLDigestAlgorithms[2] = TSBDigestAlgorithm.daSHA;
        isCipherSuiteSupportedByCryptoProvider$$250$SBSSLDigestAlgorithms[3] = TSBDigestAlgorithm.daSHA256;
        isCipherSuiteSupportedByCryptoProvider$$250$SBSSLDigestAlgorithms[4] = TSBDigestAlgorithm.daSHA384;
        isCipherSuiteSupportedByCryptoProvider$$250$SBSSLDigestAlgorithms[5] = TSBDigestAlgorithm.daSHA512;

        system.fpc_tcon_longint_array_from_string("",
                isCipherSuiteSupportedByCryptoProvider$$250$SBSBBDigestAlgorithms, 0, 6);

        isCipherSuiteSupportedByCryptoProvider$$250$SBSSLEncryptionAlgorithms[0] = TSBEncryptAlgorithm.eaNULL;
        isCipherSuiteSupportedByCryptoProvider$$250$SBSSLEncryptionAlgorithms[1] = TSBEncryptAlgorithm.eaRC4;
        isCipherSuiteSupportedByCryptoProvider$$250$SBSSLEncryptionAlgorithms[2] = TSBEncryptAlgorithm.eaRC2;
        isCipherSuiteSupportedByCryptoProvider$$250$SBSSLEncryptionAlgorithms[3] = TSBEncryptAlgorithm.eaDES;
        isCipherSuiteSupportedByCryptoProvider$$250$SBSSLEncryptionAlgorithms[4] = TSBEncryptAlgorithm.ea3DES;
        isCipherSuiteSupportedByCryptoProvider$$250$SBSSLEncryptionAlgorithms[5] = TSBEncryptAlgorithm.eaIDEA;
        isCipherSuiteSupportedByCryptoProvider$$250$SBSSLEncryptionAlgorithms[6] = TSBEncryptAlgorithm.eaAES128;
        isCipherSuiteSupportedByCryptoProvider$$250$SBSSLEncryptionAlgorithms[7] = TSBEncryptAlgorithm.eaAES256;
        isCipherSuiteSupportedByCryptoProvider$$250$SBSSLEncryptionAlgorithms[8] = TSBEncryptAlgorithm.eaCamellia128;
        isCipherSuiteSupportedByCryptoProvider$$250$SBSSLEncryptionAlgorithms[9] = TSBEncryptAlgorithm.eaCamellia256;
        isCipherSuiteSupportedByCryptoProvider$$250$SBSSLEncryptionAlgorithms[10] = TSBEncryptAlgorithm.eaSeed;
        isCipherSuiteSupportedByCryptoProvider$$250$SBSSLEncryptionAlgorithms[11] = TSBEncryptAlgorithm.eaAES128GCM;
        isCipherSuiteSupportedByCryptoProvider$$250$SBSSLEncryptionAlgorithms[12] = TSBEncryptAlgorithm.eaAES256GCM;
        isCipherSuiteSupportedByCryptoProvider$$250$SBSSLEncryptionAlgorithms[13] = TSBEncryptAlgorithm.eaCamellia128GCM;
        isCipherSuiteSupportedByCryptoProvider$$250$SBSSLEncryptionAlgorithms[14] = TSBEncryptAlgorithm.eaCamellia256GCM;

        system.fpc_tcon_longint_array_from_string("",
                isCipherSuiteSupportedByCryptoProvider$$250$SBSBBEncryptionAlgorithms, 0, 15);
        system.fpc_tcon_longint_array_from_string("",
                isCipherSuiteSupportedByCryptoProvider$$250$SBSBBEncryptionAlgorithmModes, 0, 15);

        isCipherSuiteSupportedByCryptoProvider$$250$SBSSLKeyExchangeAlgorithms[0] = TSBKeyExchangeAlgorithm.kaNULL;
        isCipherSuiteSupportedByCryptoProvider$$250$SBSSLKeyExchangeAlgorithms[1] = TSBKeyExchangeAlgorithm.kaRSA;
        isCipherSuiteSupportedByCryptoProvider$$250$SBSSLKeyExchangeAlgorithms[2] = TSBKeyExchangeAlgorithm.kaDH;
        isCipherSuiteSupportedByCryptoProvider$$250$SBSSLKeyExchangeAlgorithms[3] = TSBKeyExchangeAlgorithm.kaDHE;
        isCipherSuiteSupportedByCryptoProvider$$250$SBSSLKeyExchangeAlgorithms[4] = TSBKeyExchangeAlgorithm.kaDHanon;
        isCipherSuiteSupportedByCryptoProvider$$250$SBSSLKeyExchangeAlgorithms[5] = TSBKeyExchangeAlgorithm.kaPSK;
        isCipherSuiteSupportedByCryptoProvider$$250$SBSSLKeyExchangeAlgorithms[6] = TSBKeyExchangeAlgorithm.kaDHEPSK;
        isCipherSuiteSupportedByCryptoProvider$$250$SBSSLKeyExchangeAlgorithms[7] = TSBKeyExchangeAlgorithm.kaRSAPSK;
        isCipherSuiteSupportedByCryptoProvider$$250$SBSSLKeyExchangeAlgorithms[8] = TSBKeyExchangeAlgorithm.kaSRP;
        isCipherSuiteSupportedByCryptoProvider$$250$SBSSLKeyExchangeAlgorithms[9] = TSBKeyExchangeAlgorithm.kaECDH_ECDSA;
        isCipherSuiteSupportedByCryptoProvider$$250$SBSSLKeyExchangeAlgorithms[10] = TSBKeyExchangeAlgorithm.kaECDHE_ECDSA;
        isCipherSuiteSupportedByCryptoProvider$$250$SBSSLKeyExchangeAlgorithms[11] = TSBKeyExchangeAlgorithm.kaECDH_RSA;
        isCipherSuiteSupportedByCryptoProvider$$250$SBSSLKeyExchangeAlgorithms[12] = TSBKeyExchangeAlgorithm.kaECDHE_RSA;
        isCipherSuiteSupportedByCryptoProvider$$250$SBSSLKeyExchangeAlgorithms[13] = TSBKeyExchangeAlgorithm.kaECDH_anon;
        isCipherSuiteSupportedByCryptoProvider$$250$SBSSLKeyExchangeAlgorithms[14] = TSBKeyExchangeAlgorithm.kaECDHE_PSK;

        system.fpc_tcon_longint_array_from_string("",
                isCipherSuiteSupportedByCryptoProvider$$250$SBSBBKeyExchangeAlgorithms, 0, 15);

        isCipherSuiteSupportedByCryptoProvider$$250$SBSSLSignatureAlgorithms[0] = TSBSignatureAlgorithm.saAnonymous;
        isCipherSuiteSupportedByCryptoProvider$$250$SBSSLSignatureAlgorithms[1] = TSBSignatureAlgorithm.saRSA;
        isCipherSuiteSupportedByCryptoProvider$$250$SBSSLSignatureAlgorithms[2] = TSBSignatureAlgorithm.saDSA;
        isCipherSuiteSupportedByCryptoProvider$$250$SBSSLSignatureAlgorithms[3] = TSBSignatureAlgorithm.saECDSA;
        isCipherSuiteSupportedByCryptoProvider$$250$SBSSLSignatureAlgorithms[4] = TSBSignatureAlgorithm.saNull;

        system.fpc_tcon_longint_array_from_string("",
                isCipherSuiteSupportedByCryptoProvider$$250$SBSBBSignatureAlgorithms, 0, 5);
        fpc_init_typed_consts_helper();
    }
}
