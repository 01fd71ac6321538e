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
import ObnoRix.Base.EObnoRixError;
import ObnoRix.Base.SBCryptoProvManager;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.SBZlib;
import ObnoRix.SSLCommon.SBSSLCommon;
import ObnoRix.SSLCommon.TElCustomSSLExtensions;
import ObnoRix.SSLCommon.TSBAlertDescription;
import ObnoRix.SSLCommon.TSBAlertLevel;
import ObnoRix.SSLCommon.TSBCloseReason;
import ObnoRix.Base.TElSRPPublicKeyCrypto;
import ObnoRix.Base.SBRandom;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElCustomCryptoProvider;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElRelativeDistinguishedName;
import ObnoRix.SSLCommon.TSSL3HandshakeType;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.TElSymmetricCryptoFactory;
import ObnoRix.Base.TSBSymmetricCipherPadding;
import ObnoRix.Base.TSBSymmetricCryptoMode;
import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBX509;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TElRSAPublicKeyCrypto;
import ObnoRix.Base.TSBRSAPublicKeyCryptoType;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElDHPublicKeyCrypto;
import ObnoRix.Base.TSBDHPublicKeyCryptoType;
import ObnoRix.Base.TElDSAPublicKeyCrypto;
import ObnoRix.Base.TElPublicKeyCrypto;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.SSLCommon.SBSSLConstants;
import ObnoRix.Base.TElECDSAPublicKeyCrypto;
import ObnoRix.Base.TMessageDigest160;
import ObnoRix.Base.TElKeyMaterial;
import ObnoRix.Base.TElPublicKeyMaterial;
import ObnoRix.SSLCommon.TElSSLCertificateTypeHandler;
import ObnoRix.Base.TElECDHPublicKeyCrypto;
import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TElAEADChaCha20Poly1305SymmetricCrypto;
import ObnoRix.Base.TSBPoly1305Mode;
import ObnoRix.Base.TNotifyEvent;
import ObnoRix.Base.TElASN1SimpleTag;
import ObnoRix.Base.TElAlgorithmIdentifier;
import ObnoRix.Base.TElOCSPResponse;
import ObnoRix.SSLCommon.TSBCertificateStatusType;
import ObnoRix.Base.TElHMACKeyMaterial;
import ObnoRix.SSLCommon.TElSessionTicketSSLExtension;
import ObnoRix.SSLCommon.TSBExtensionsReceivedEvent;
import ObnoRix.Base.TSBZLibOutputFunc;
import ObnoRix.SSLCommon.TElDTLSFlightItem;
import org.freepascal.rtl.TObject;
import ObnoRix.Base.TSBString;
import ObnoRix.SSLCommon.EElSecureClientError;
import ObnoRix.SSLCommon.TSBCertificateValidateEvent;
import ObnoRix.SSLCommon.TSBDataEvent;
import ObnoRix.SSLCommon.TSBErrorEvent;
import ObnoRix.SSLCommon.TSBOpenConnectionEvent;
import ObnoRix.SSLCommon.TSBRawPublicKeyValidateEvent;
import ObnoRix.SSLCommon.TSBReceiveEvent;
import ObnoRix.SSLCommon.TSBSendEvent;
import ObnoRix.SSLCommon.TElSSLConnectionInfo;
import ObnoRix.SSLCommon.TSBRenegotiationAttackPreventionMode;
import ObnoRix.Base.TElByteArrayManager;
import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.TElCertificateValidityInfo;
import ObnoRix.Base.TSBCertificateValidity;
import ObnoRix.Base.TSBLicenseType;
import ObnoRix.SSLCommon.EElSSLError;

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
        ((TElCustomSSLExtension) this.FExtensions.getServerCertificateType()).setExtensionType(9);
        return result;
    }

    protected final void fSetCertType(int Index, TElSSLCertificateType Value) {
        ((TElCustomSSLExtension) this.FExtensions.getServerCertificateType()).setEnabled(true);
        this.FExtensions.getServerCertificateType().setCertType(Index, Value);
        ((TElCustomSSLExtension) this.FExtensions.getServerCertificateType()).setExtensionType(9);
    }

    protected final TElSSLCertificateType fGetClientCertType(int Index) {
        TElSSLCertificateType result = TElSSLCertificateType.ctX509;
        ((TElCustomSSLExtension) this.FExtensions.getClientCertificateType()).setEnabled(true);
        result = this.FExtensions.getClientCertificateType().getCertType(Index);
        ((TElCustomSSLExtension) this.FExtensions.getClientCertificateType()).setExtensionType(9);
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
        TSBEncryptAlgorithm[] encryptAlgorithms = new TSBEncryptAlgorithm[16];
        system.fpc_initialize_array_object(encryptAlgorithms, 0, TSBEncryptAlgorithm.eaNULL);
        isCipherSuiteSupportedByCryptoProvider$$250$SBSSLEncryptionAlgorithms = encryptAlgorithms;
        isCipherSuiteSupportedByCryptoProvider$$250$SBSBBEncryptionAlgorithms = new int[16];
        isCipherSuiteSupportedByCryptoProvider$$250$SBSBBEncryptionAlgorithmModes = new int[16];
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
        isCipherSuiteSupportedByCryptoProvider$$250$SBSSLEncryptionAlgorithms[15] = TSBEncryptAlgorithm.eaChaCha20Poly1305;

        system.fpc_tcon_longint_array_from_string("",
                isCipherSuiteSupportedByCryptoProvider$$250$SBSBBEncryptionAlgorithms, 0, 16);
        system.fpc_tcon_longint_array_from_string("",
                isCipherSuiteSupportedByCryptoProvider$$250$SBSBBEncryptionAlgorithmModes, 0, 16);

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


	/**
	 * Setting any certificate type also enables the extension and sets its type.
	 */
	protected final void fSetClientCertType(int Index, TElSSLCertificateType Value)
	{
		((TElCustomSSLExtension)FExtensions.getClientCertificateType()).setEnabled(true);
		FExtensions.getClientCertificateType().setCertType(Index, Value);
		((TElCustomSSLExtension)FExtensions.getClientCertificateType()).setExtensionType(9);
	}

	/**
	 * This frees both the current and the previous cipher and key-material objects. Each
	 * freeAndNil goes through a one-element array so the cleared reference is written back into
	 * the field.
	 */
	protected final void resetCryptos()
	{
		if (FInputCrypto != null)
		{
			Object[] TempObj = new Object[] { FInputCrypto };
			SBUtils.freeAndNil(TempObj);
			FInputCrypto = (TElSymmetricCrypto)TempObj[0];
		}
		if (FOutputCrypto != null)
		{
			Object[] TempObj = new Object[] { FOutputCrypto };
			SBUtils.freeAndNil(TempObj);
			FOutputCrypto = (TElSymmetricCrypto)TempObj[0];
		}
		if (FInputKeyMaterial != null)
		{
			Object[] TempObj = new Object[] { FInputKeyMaterial };
			SBUtils.freeAndNil(TempObj);
			FInputKeyMaterial = (TElSymmetricKeyMaterial)TempObj[0];
		}
		if (FOutputKeyMaterial != null)
		{
			Object[] TempObj = new Object[] { FOutputKeyMaterial };
			SBUtils.freeAndNil(TempObj);
			FOutputKeyMaterial = (TElSymmetricKeyMaterial)TempObj[0];
		}
		if (FPrevInputCrypto != null)
		{
			Object[] TempObj = new Object[] { FPrevInputCrypto };
			SBUtils.freeAndNil(TempObj);
			FPrevInputCrypto = (TElSymmetricCrypto)TempObj[0];
		}
		if (FPrevInputKeyMaterial != null)
		{
			Object[] TempObj = new Object[] { FPrevInputKeyMaterial };
			SBUtils.freeAndNil(TempObj);
			FPrevInputKeyMaterial = (TElSymmetricKeyMaterial)TempObj[0];
		}
		if (FPrevOutputCrypto != null)
		{
			Object[] TempObj = new Object[] { FPrevOutputCrypto };
			SBUtils.freeAndNil(TempObj);
			FPrevOutputCrypto = (TElSymmetricCrypto)TempObj[0];
		}
		if (FPrevOutputKeyMaterial != null)
		{
			Object[] TempObj = new Object[] { FPrevOutputKeyMaterial };
			SBUtils.freeAndNil(TempObj);
			FPrevOutputKeyMaterial = (TElSymmetricKeyMaterial)TempObj[0];
		}
	}

	/**
	 * Changing a single curve enables the whole extension, even when Enabled is false.
	 */
	protected final void fSetECCurves(int Index, boolean Enabled)
	{
		((TElCustomSSLExtensions)FExtensions).getECCurves().setCurves(Index, Enabled);
		((TElCustomSSLExtension)((TElCustomSSLExtensions)FExtensions).getECCurves()).setExtensionType(10);
		((TElCustomSSLExtension)((TElCustomSSLExtensions)FExtensions).getECCurves()).setEnabled(true);
	}

	protected final void fSetECPoints(int Index, boolean Enabled)
	{
		((TElCustomSSLExtensions)FExtensions).getECPoints().setPointType((byte)(Index & 0xFF), Enabled);
		((TElCustomSSLExtension)((TElCustomSSLExtensions)FExtensions).getECPoints()).setExtensionType(11);
		((TElCustomSSLExtension)((TElCustomSSLExtensions)FExtensions).getECPoints()).setEnabled(true);
	}

	protected final boolean fGetECCurves(int Index)
	{
		boolean result = false;
		// While the extension is disabled this reports false, whatever per-curve flag is stored.
		if (!((TElCustomSSLExtension)((TElCustomSSLExtensions)FExtensions).getECCurves()).getEnabled())
			result = false;
		else
			result = ((TElCustomSSLExtensions)FExtensions).getECCurves().isCurveEnabled(Index);
		return result;
	}

	protected final boolean fGetECPoints(int Index)
	{
		boolean result = false;
		// While the extension is disabled this reports false, whatever per-point flag is stored.
		if (!((TElCustomSSLExtension)((TElCustomSSLExtensions)FExtensions).getECPoints()).getEnabled())
			result = false;
		else
			result = ((TElCustomSSLExtensions)FExtensions).getECPoints().getPointType((byte)(Index & 0xFF));
		return result;
	}

	protected final void finalizeZlib()
	{
		byte[] OutBuf = new byte[0];
		int OutLen = 0;
		try 
		{
			if (FZlibOutputInitialized)
			{
				// The compressor gets a 64 * 1024 = 65536 byte buffer for its final output.
				OutLen = ((64) * ((1024)));
				OutBuf = (byte[]) system.fpc_setlength_dynarr_generic(OutBuf, new byte[OutLen],false, true);
				byte[][] ref = new byte[][] { OutBuf };
				int[] refInt = new int[] { OutLen };
				SBZlib.finalizeCompressionEx(FTLS1ZlibOutputCtx, ref, refInt);
				OutBuf = ref[0];
				OutLen = refInt[0];
			}
			if (FZlibInputInitialized)
				SBZlib.finalizeDecompressionEx(FTLS1ZlibInputCtx);
		}
		finally 
		{
			FZlibOutputInitialized = false;
			FZlibInputInitialized = false;
			// The final compressed bytes are not used here; the buffer is only released.
			byte[][] ref = new byte[][] { OutBuf };
			SBUtils.releaseArray(ref);
			OutBuf = ref[0];
		}
	}

	protected final boolean isCipherSuiteSupportedByCryptoProvider(TSBEncryptAlgorithm EncAlg, TSBDigestAlgorithm DigAlg, TSBKeyExchangeAlgorithm KexAlg, TSBSignatureAlgorithm SigAlg)
	{
		boolean result = false;
		int I1 = 0;
		int DigestAlgorithm = 0;
		int EncryptionAlgorithm = 0;
		int EncryptionAlgorithmMode = 0;
		int KexAlgorithm = 0;
		int SigAlgorithm = 0;
		// 32767 marks an SSL algorithm with no entry in the table. A mapped value of 0 means the
		// suite needs nothing from the provider for that part.
		DigestAlgorithm = 32767;
		// The SSL and provider tables are parallel arrays that share an index. The loop bounds (6,
		// 16, 15 and 5 entries) must match the table lengths.
		for (I1 = 0; I1 <= 5; I1++) 
		{
			if (DigAlg.fpcOrdinal() == TElSSLClient.isCipherSuiteSupportedByCryptoProvider$$250$SBSSLDigestAlgorithms[I1].fpcOrdinal())
			{
				DigestAlgorithm = TElSSLClient.isCipherSuiteSupportedByCryptoProvider$$250$SBSBBDigestAlgorithms[I1];
				break;
			}
		}	
		EncryptionAlgorithm = 32767;
		EncryptionAlgorithmMode = 0;
		for (I1 = 0; I1 <= 15; I1++) 
		{
			if (EncAlg.fpcOrdinal() == TElSSLClient.isCipherSuiteSupportedByCryptoProvider$$250$SBSSLEncryptionAlgorithms[I1].fpcOrdinal())
			{
				EncryptionAlgorithm = TElSSLClient.isCipherSuiteSupportedByCryptoProvider$$250$SBSBBEncryptionAlgorithms[I1];
				EncryptionAlgorithmMode = TElSSLClient.isCipherSuiteSupportedByCryptoProvider$$250$SBSBBEncryptionAlgorithmModes[I1];
				break;
			}
		}	
		KexAlgorithm = 32767;
		for (I1 = 0; I1 <= 14; I1++) 
		{
			if (KexAlg.fpcOrdinal() == TElSSLClient.isCipherSuiteSupportedByCryptoProvider$$250$SBSSLKeyExchangeAlgorithms[I1].fpcOrdinal())
			{
				KexAlgorithm = TElSSLClient.isCipherSuiteSupportedByCryptoProvider$$250$SBSBBKeyExchangeAlgorithms[I1];
				break;
			}
		}	
		SigAlgorithm = 32767;
		for (I1 = 0; I1 <= 4; I1++) 
		{
			if (SigAlg.fpcOrdinal() == TElSSLClient.isCipherSuiteSupportedByCryptoProvider$$250$SBSSLSignatureAlgorithms[I1].fpcOrdinal())
			{
				SigAlgorithm = TElSSLClient.isCipherSuiteSupportedByCryptoProvider$$250$SBSBBSignatureAlgorithms[I1];
				break;
			}
		}	
		result = false;
		// Every part of the suite must be supported by the default provider manager. Key exchange
		// 29704 is also accepted without that check when the engine type ordinal is not 1.
		if ((DigestAlgorithm == 0 || (SBCryptoProvManager.defaultCryptoProviderManager().isAlgorithmSupported(DigestAlgorithm, 0))) && (EncryptionAlgorithm == 0 || (SBCryptoProvManager.defaultCryptoProviderManager().isAlgorithmSupported(EncryptionAlgorithm, EncryptionAlgorithmMode))) && (KexAlgorithm == 0 || (SBCryptoProvManager.defaultCryptoProviderManager().isAlgorithmSupported(KexAlgorithm, 0)) || KexAlgorithm == 29704 && SBCryptoProvManager.defaultCryptoProviderManager().getEngineType().fpcOrdinal() != 1))
			if ((SigAlgorithm == 0 || (SBCryptoProvManager.defaultCryptoProviderManager().isAlgorithmSupported(SigAlgorithm, 0))))
				result = true;
		return result;
	}

	protected final void sslParseDHEKeyExchange(byte[] Buffer)
	{
		byte[] P = new byte[0];
		byte[] G = new byte[0];
		byte[] Y = new byte[0];
		int PLen = 0;
		int GLen = 0;
		int YsLen = 0;
		int Len = 0;
		int Offset = 0;
		// The early returns below still run the finally block, which releases P, G and Y.
		try {
			Len = ((Buffer) == null ? 0 : Buffer.length);
			if (Len < 2)
			{
				sslSendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adHandshakeFailure);
				doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adHandshakeFailure), true, false);
				doCloseConnection(TSBCloseReason.crError);
				return;
			}
			// The server parameters are three fields, each a 2-byte big-endian length followed by
			// that many bytes (P, G, Ys), then the signature. For example, bytes 0x00 0x80 give
			// PLen = 128.
			PLen = ((Buffer[0] & 0xFF) << 8) | ((Buffer[1] & 0xFF));
			if (Len - 2 < PLen)
				PLen = 0;
			else
			{
				P = (byte[]) system.fpc_setlength_dynarr_generic(P, new byte[PLen],false, true);
				SBUtils.sbMove(Buffer, 2, P, 0, PLen);
			}
			// The length prefix of G sits at 2 + PLen and 3 + PLen, so at least PLen + 4 bytes
			// must be present before it is read.
			if (Len - 4 < PLen)
			{
				sslSendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adHandshakeFailure);
				doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adHandshakeFailure), true, false);
				doCloseConnection(TSBCloseReason.crError);
				return;
			}
			GLen = ((Buffer[2 + PLen] & 0xFF) << 8) | ((Buffer[2 + PLen + 1] & 0xFF));
			if (Len - 4 - PLen < GLen)
				GLen = 0;
			else
			{
				G = (byte[]) system.fpc_setlength_dynarr_generic(G, new byte[GLen],false, true);
				SBUtils.sbMove(Buffer, PLen + 4, G, 0, GLen);
			}
			// The same bound for the Ys prefix, which sits at 4 + PLen + GLen.
			if (Len - 6 - PLen < GLen)
			{
				sslSendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adHandshakeFailure);
				doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adHandshakeFailure), true, false);
				doCloseConnection(TSBCloseReason.crError);
				return;
			}
			YsLen = ((Buffer[2 + 2 + PLen + GLen] & 0xFF) << 8) | ((Buffer[2 + 2 + PLen + GLen + 1] & 0xFF));
			if (Len - 6 - GLen - PLen < YsLen)
				YsLen = 0;
			else
			{
				Y = (byte[]) system.fpc_setlength_dynarr_generic(Y, new byte[YsLen],false, true);
				SBUtils.sbMove(Buffer, PLen + GLen + 6, Y, 0, YsLen);
			}
			FDHParams.loadPublic(P, 0, PLen, G, 0, GLen, Y, 0, YsLen);
			// Bytes before Offset are the signed parameters, and the rest is the signature. With
			// PLen = 128, GLen = 1 and YsLen = 128, Offset = 128 + 1 + 128 + 6 = 263.
			Offset = YsLen + GLen + PLen + 6;
			if (!ssl3ValidateKeyExchangeSignature(Buffer, 0, Offset, Buffer, Offset, Len - Offset)
			)
			{
				sslSendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adHandshakeFailure);
				doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adHandshakeFailure), true, false);
				doCloseConnection(TSBCloseReason.crError);
				return;
			}
			// This runs after the signature check. It rejects a prime shorter than 128 bytes (1024
			// bits) or a public value shorter than 48 bytes (384 bits).
			if (PLen < 128 || YsLen < 48)
			{
				sslSendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adHandshakeFailure);
				doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adHandshakeFailure), true, false);
				doCloseConnection(TSBCloseReason.crError);
			}
		}
		finally 
		{
			byte[][] ref = new byte[][] { P };
			SBUtils.releaseArray(ref);
			P = ref[0];
			byte[][] ref1 = new byte[][] { G };
			SBUtils.releaseArray(ref1);
			G = ref1[0];
			byte[][] ref2 = new byte[][] { Y };
			SBUtils.releaseArray(ref2);
			Y = ref2[0];
		}
	}

	protected final void sslParseRSAKeyExchange(byte[] Buffer)
	{
		byte[] Modulus = new byte[0];
		byte[] Exponent = new byte[0];
		int Len = 0;
		int Offset = 0;
		int ModulusSize = 0;
		int ExponentSize = 0;
		boolean B1 = false;
		try {
			Len = ((Buffer) == null ? 0 : Buffer.length);
			if (Len < 2)
			{
				sslSendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adHandshakeFailure);
				doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adHandshakeFailure), true, false);
				doCloseConnection(TSBCloseReason.crError);
				return;
			}
			// The layout is a 2-byte big-endian modulus length and the modulus, then a 2-byte
			// exponent length and the exponent, then the signature over everything before Offset.
			ModulusSize = ((Buffer[0] & 0xFF) << 8) | ((Buffer[1] & 0xFF));
			if (Len - 2 < ModulusSize)
				ModulusSize = 0;
			else
			{
				Modulus = (byte[]) system.fpc_setlength_dynarr_generic(Modulus, new byte[ModulusSize],false, true);
				SBUtils.sbMove(Buffer, 2, Modulus, 0, ModulusSize);
			}
			// The exponent length prefix at 2 + ModulusSize needs ModulusSize + 4 bytes in the
			// buffer.
			if (Len - 4 < ModulusSize)
			{
				sslSendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adHandshakeFailure);
				doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adHandshakeFailure), true, false);
				doCloseConnection(TSBCloseReason.crError);
				return;
			}
			ExponentSize = ((Buffer[2 + ModulusSize] & 0xFF) << 8) | ((Buffer[2 + ModulusSize + 1] & 0xFF));
			if (Len - ModulusSize - 4 < ExponentSize)
				ExponentSize = 0;
			else
			{
				Exponent = (byte[]) system.fpc_setlength_dynarr_generic(Exponent, new byte[ExponentSize],false, true);
				SBUtils.sbMove(Buffer, ModulusSize + 4, Exponent, 0, ExponentSize);
			}
			Offset = ExponentSize + ModulusSize + 4;
			try {
				FRSAParams.loadPublic(Modulus, 0, ModulusSize, Exponent, 0, ExponentSize);
				B1 = ssl3ValidateKeyExchangeSignature(Buffer, 0, Offset, Buffer, Offset, Len - Offset);
				// A failed signature is raised as an error so that it takes the same fatal alert
				// path as a failure while loading the key.
				if (!B1)
					throw new EObnoRixError("");
			}
			catch ( Exception e ) 
			{
				// Exceptions the default handler claims are rethrown. Every other failure becomes
				// a fatal handshake alert and closes the connection.
				if (SBUtils.defaultExceptionHandler( e ))
					throw e;
				sslSendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adHandshakeFailure);
				doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adHandshakeFailure), true, false);
				doCloseConnection(TSBCloseReason.crError);
			}
		}
		finally 
		{
			byte[][] ref = new byte[][] { Modulus };
			SBUtils.releaseArray(ref);
			Modulus = ref[0];
			byte[][] ref1 = new byte[][] { Exponent };
			SBUtils.releaseArray(ref1);
			Exponent = ref1[0];
		}
	}

	protected final void sslParsePSKKeyExchange(byte[] Buffer)
	{
		int HintLen = 0;
		boolean Success = false;
		int Len = 0;
		Len = ((Buffer) == null ? 0 : Buffer.length);
		Success = false;
		if (Len >= 2)
		{
			// The hint is a 2-byte big-endian length and its bytes. A zero length gives an empty
			// hint and still succeeds, and bytes past the hint are ignored.
			HintLen = ((Buffer[0] & 0xFF) << 8) | ((Buffer[1] & 0xFF));
			if (Len - 2 >= HintLen)
			{
				FPSKIdentityHint = (byte[]) system.fpc_setlength_dynarr_generic(FPSKIdentityHint, new byte[HintLen],false, true);
				SBUtils.sbMove(Buffer, 2, FPSKIdentityHint, 0, FPSKIdentityHint == null ? 0 : FPSKIdentityHint.length);
				Success = true;
			}
		}
		// A buffer shorter than 2 bytes, or a hint length running past the buffer, is a fatal
		// handshake failure.
		if (!Success)
		{
			sslSendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adHandshakeFailure);
			doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adHandshakeFailure), true, false);
			doCloseConnection(TSBCloseReason.crError);
		}
	}
	
  /**
   * Parses a DHE_PSK ServerKeyExchange: a 2-byte length-prefixed identity hint, then P, G and Ys,
   * each with a 2-byte big-endian length prefix.
   */
  protected final void sslParseDHEPSKKeyExchange(byte[] Buffer)
{
  byte[]  P = new byte[0];
  byte[]  G = new byte[0];
  byte[]  Y = new byte[0];
  int  PLen = 0;
  int  GLen = 0;
  int  YsLen = 0;
  int Len = 0;
  boolean Success = false;
  int HintLen = 0;
  int PSKPartLen = 0;
  
  try
{
	if (Buffer != null)
        Len = Buffer.length;
    else
        Len = 0;
	
	PLen = 0;
	GLen = 0;
	YsLen = 0;
	Success = false;
	PSKPartLen = 0;
    if (Len >= 2)
    {
    	// The hint length is big-endian. For example, 00 03 gives HintLen 3, so PSKPartLen is 5
    	// and P's length starts at offset 5.
    	HintLen = (((((int)Buffer[0]) & 0xFF) << 8) | (((int)Buffer[1]) & 0xFF));
    	if (Len - 2 >= HintLen)
    	{
    		// The hint is stored even if later fields fail. A zero HintLen gives an empty array
    		// and copies nothing.
    		FPSKIdentityHint = (byte[]) system.fpc_setlength_dynarr_generic(FPSKIdentityHint, new byte[HintLen], false, true);
			SBUtils.sbMove(Buffer, 2, FPSKIdentityHint, 0, (FPSKIdentityHint != null) ? FPSKIdentityHint.length : 0);
			PSKPartLen = HintLen + 2;
			Success = true;
    	}
    }
    
    // There must be at least two bytes left for P's length prefix.
    if (Success && (Len - PSKPartLen) < 2)
		Success = false;

    if (Success)
    {
		PLen = (((((int)Buffer[PSKPartLen]) & 0xFF) << 8) | (((int)Buffer[PSKPartLen + 1]) & 0xFF));
    
		if((Len - 2 - PSKPartLen) < PLen)
			{ PLen = 0; Success = false; }
		else
		{
			P = (byte[]) system.fpc_setlength_dynarr_generic(P, new byte[PLen], false, true);		
			SBUtils.sbMove(Buffer, PSKPartLen + 2, P, 0, PLen);
		}
    }

    // This checks that G's 2-byte length prefix lies inside the buffer after the hint and P.
    if (Success && (Len - 4 - PLen - PSKPartLen) < 0)
		Success = false;

    if (Success)
    {
		GLen = (((((int)Buffer[PSKPartLen + 2 + PLen]) & 0xFF) << 8) | (((int)Buffer[PSKPartLen + 3+PLen]) & 0xFF));
		if((Len - 4 - PLen - PSKPartLen) < GLen)
			{ GLen = 0; Success = false; }
		else
		{
			G = (byte[]) system.fpc_setlength_dynarr_generic(G, new byte[GLen], false, true);
			SBUtils.sbMove(Buffer, PSKPartLen + (4 + PLen), G, 0, GLen);
		}
    }

    // Same check for the length prefix of the server value Ys.
    if (Success && (Len - 6 - GLen - PLen - PSKPartLen) < 0)
		Success = false;

    if (Success)
    {
		YsLen = (((((int)Buffer[PSKPartLen + (4 + PLen + GLen)]) & 0xFF) << 8) | (((int)Buffer[PSKPartLen + (5 + PLen + GLen)]) & 0xFF));
		if((Len - 6 - GLen - PLen - PSKPartLen) < YsLen)
			{ YsLen = 0; Success = false; }
		else
		{
			Y = (byte[]) system.fpc_setlength_dynarr_generic(Y, new byte[YsLen], false, true);
			SBUtils.sbMove(Buffer, PSKPartLen + (6 + PLen + GLen), Y, 0, YsLen);
		}
    }

    // Any short or overrunning field, or a prime shorter than 128 bytes (1024 bits), ends the
    // connection with a fatal handshake_failure alert. In that case FDHParams is left unchanged.
    if (!Success || PLen < 128)
	{
		sslSendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adHandshakeFailure);
		doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adHandshakeFailure), true, false);
		doCloseConnection(TSBCloseReason.crError);
	}
	else
		FDHParams.loadPublic(P, 0, PLen, G, 0, GLen, Y, 0, YsLen);
}
	finally 
	{
		// Each temporary array is wrapped in a one-element array so that releaseArray can write
		// back the reference, as a by-reference parameter would.
		byte[][] pHolder = new byte[1][];
		system.fpc_initialize_array_dynarr(pHolder, 0);
		pHolder[0] = P;
		SBUtils.releaseArray(pHolder);
		P = pHolder[0];
		byte[][] gHolder = new byte[1][];
		system.fpc_initialize_array_dynarr(gHolder, 0);
		gHolder[0] = G;
		SBUtils.releaseArray(gHolder);
		G = gHolder[0];
		byte[][] yHolder = new byte[1][];
		system.fpc_initialize_array_dynarr(yHolder, 0);
		yHolder[0] = Y;
		SBUtils.releaseArray(yHolder);
		Y = yHolder[0];
	}
}

/**
 * Parses an ECDHE_PSK ServerKeyExchange: the identity hint, then EC parameters and point, then the
 * signature.
 */
protected final void sslParseECDHEPSKKeyExchange(byte[] Buffer)
{
  byte[]  ECDHParamsAndSigBuf = new byte[0];
  int Len = 0;
  boolean Success = false;
  int HintLen = 0;
  int PSKPartLen = 0;
  int ECDHParamsPartLen = 0;
  
	if (Buffer != null)
        Len = Buffer.length;
    else
        Len = 0;
	
	Success = false;
	PSKPartLen = 0;
	if (Len >= 2)
    {
    	HintLen = (((((int)Buffer[0]) & 0xFF) << 8) | (((int)Buffer[1]) & 0xFF));
    	if (Len - 2 >= HintLen)
    	{
    		FPSKIdentityHint = (byte[]) system.fpc_setlength_dynarr_generic(FPSKIdentityHint, new byte[HintLen], false, true);
			SBUtils.sbMove(Buffer, 2, FPSKIdentityHint, 0, (FPSKIdentityHint != null) ? FPSKIdentityHint.length : 0);
			PSKPartLen = HintLen + 2;
			Success = true;
    	}
    }
    
    if (!Success)
	{
		sslSendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adHandshakeFailure);
		doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adHandshakeFailure), true, false);
		doCloseConnection(TSBCloseReason.crError);
	}
	else
	{
		// The parser gets the bytes after the hint, so its return value counts from there. The
		// signature, though, is checked over the whole buffer from offset 0, which means the hint
		// is covered by it too.
		ECDHParamsAndSigBuf = SBUtils.cloneArray(Buffer, PSKPartLen, Len - PSKPartLen);
		// ValidateSignature is false because the parser would sign only the EC part. A zero result
		// means the EC part was not accepted, and then no signature check runs here.
		ECDHParamsPartLen = sslParseECKeyExchange(TSBKeyExchangeAlgorithm.kaECDHE_PSK, ECDHParamsAndSigBuf, false);
		if (ECDHParamsPartLen != 0)
			if (!ssl3ValidateKeyExchangeSignature(Buffer, 0, PSKPartLen + ECDHParamsPartLen,
				Buffer, PSKPartLen + ECDHParamsPartLen, Len - PSKPartLen - ECDHParamsPartLen))
			{
				sslSendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adHandshakeFailure);
				doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adHandshakeFailure), true, false);
				doCloseConnection(TSBCloseReason.crError);
			}
	}
}

/**
 * Parses EC curve parameters and the server's public point from Buffer into FECParams, FECCurve
 * and FECKey. Returns the bytes consumed, or 0 on failure.
 */
protected final int sslParseECKeyExchange(TSBKeyExchangeAlgorithm Kex, byte[] Buffer, boolean ValidateSignature)
{
  int result = 0;
  byte[]  B1 = new byte[0];
  byte[]  Tmp = new byte[0];
  int CurveType = 0;
  int N = 0;
  int i = 0;
  int ParamLen = 0;
  int Index = 0;
  int Tmp_N = 0;
  int Len = 0;
  int TlsCurve = 0;

	result = 0;
	
	try
	{
		if (Buffer != null)
            Len = Buffer.length;
        else
            Len = 0;
	
	// Fewer than 3 bytes returns 0 with no alert sent.
	if (Len < 3)
		return result;

	// Works on a private copy of Buffer.
	B1 = (byte[]) system.fpc_setlength_dynarr_generic(B1, new byte[Len], false, true);
	SBUtils.sbMove(Buffer, 0, B1, 0, Len);
	CurveType = B1[0] & 255;
	Index = 1;
	
	switch (CurveType)
	{
	// Each explicit-curve field has a 1-byte length prefix, so no single field can exceed 255
	// bytes.
	case 1: // explicit prime curve
		{
			ParamLen = B1[Index] & 255;
			if (ParamLen + Index + 1 > Len)
				throw new EObnoRixError("");
			
			Tmp = (byte[]) system.fpc_setlength_dynarr_generic(Tmp, new byte[ParamLen], false, true);
			SBUtils.sbMove(B1, Index + 1, Tmp, 0, ParamLen);
			FECParams.setP(Tmp);
			Index = Index + ParamLen + 1;
            
            ParamLen = B1[Index] & 255;
			if (ParamLen + Index + 1 > Len)
				throw new EObnoRixError("");
			
			Tmp = (byte[]) system.fpc_setlength_dynarr_generic(Tmp, new byte[ParamLen], false, true);
			SBUtils.sbMove(B1, Index + 1, Tmp, 0, ParamLen);
			FECParams.setA(Tmp);
			Index = Index + ParamLen + 1;
            
            ParamLen = B1[Index] & 255;
			if (ParamLen + Index + 1 > Len)
				throw new EObnoRixError("");
			
			Tmp = (byte[]) system.fpc_setlength_dynarr_generic(Tmp, new byte[ParamLen], false, true);
			SBUtils.sbMove(B1, Index + 1, Tmp, 0, ParamLen);
			FECParams.setB(Tmp);
			Index = Index + ParamLen + 1;
            
            ParamLen = B1[Index] & 255;
			if (ParamLen + Index + 1 > Len)
				throw new EObnoRixError("");
			
			Tmp = (byte[]) system.fpc_setlength_dynarr_generic(Tmp, new byte[ParamLen], false, true);
			SBUtils.sbMove(B1, Index + 1, Tmp, 0, ParamLen);
			FECParams.setBase(Tmp);
			Index = Index + ParamLen + 1;
            
            ParamLen = B1[Index] & 255;
			if (ParamLen + Index + 1 > Len)
				throw new EObnoRixError("");
			
			Tmp = (byte[]) system.fpc_setlength_dynarr_generic(Tmp, new byte[ParamLen], false, true);
			SBUtils.sbMove(B1, Index + 1, Tmp, 0, ParamLen);
			FECParams.setN(Tmp);
			Index = Index + ParamLen + 1;
            
            ParamLen = B1[Index] & 255;
            if (ParamLen + Index + 1 > Len)
				throw new EObnoRixError("");
			
            Tmp = (byte[]) system.fpc_setlength_dynarr_generic(Tmp, new byte[ParamLen], false, true);
			SBUtils.sbMove(B1, Index + 1, Tmp, 0, ParamLen);
			// The cofactor must fit in 31 bits, so the shift loop below yields a non-negative int.
			// For example, the bytes 00 04 give 4.
			if (SBUtils.bufferBitCount(Tmp, 0, ParamLen) > 31)
				throw new EObnoRixError("");
			
			Index = Index + ParamLen + 1;
			
			N = 0;
			for (i = 0; i <= ((Tmp != null) ? Tmp.length : 0) - 1; i++)
				N = (N << 8) | ((int)Tmp[i] & 0xFF);
			FECParams.setH(N);

			break;
		}

	case 2: // explicit characteristic-2 curve
		{
			if (Index + 4 > Len)
				throw new EObnoRixError("");
			
			// The degree M is read with its first byte as the low byte, unlike the big-endian
			// lengths elsewhere.
			FECParams.setM((B1[Index] & 255) | ((B1[Index + 1] & 255) << 8));
			// When this byte is 2, two more exponents (K2, K3) follow. Otherwise both stay 0.
			Tmp_N = B1[Index + 2] & 255;
			ParamLen = B1[Index + 3] & 255;
			
			if (ParamLen + Index + 4 > Len)
				throw new EObnoRixError("");
			
			Tmp = (byte[]) system.fpc_setlength_dynarr_generic(Tmp, new byte[ParamLen], false, true);
			SBUtils.sbMove(B1, Index + 4, Tmp, 0, ParamLen);
			if (SBUtils.bufferBitCount(Tmp, 0, ParamLen) > 31)
				throw new EObnoRixError("");
			
			N = 0;
			for (i = 0; i <= ((Tmp != null) ? Tmp.length : 0) - 1; i++)
				N = (N << 8) | ((int)Tmp[i] & 0xFF);
			FECParams.setK1(N);
			
			Index = Index + ParamLen + 4;
			FECParams.setK2(0);
			FECParams.setK3(0);
			
			if (Tmp_N == 2)
			{
				ParamLen = B1[Index] & 255;
				Tmp = (byte[]) system.fpc_setlength_dynarr_generic(Tmp, new byte[ParamLen], false, true);
				if (ParamLen + Index + 1 > Len)
					throw new EObnoRixError("");
				
				SBUtils.sbMove(B1, Index + 1, Tmp, 0, ParamLen);
				if (SBUtils.bufferBitCount(Tmp, 0, ParamLen) > 31)
					throw new EObnoRixError("");
				
				N = 0;
				for (i = 0; i <= ((Tmp != null) ? Tmp.length : 0) - 1; i++)
					N = (N << 8) | ((int)Tmp[i] & 0xFF);
				FECParams.setK2(N);

				Index = Index + ParamLen + 1;
				ParamLen = B1[Index] & 255;
				if (ParamLen + Index + 1 > Len)
					throw new EObnoRixError("");
				
				Tmp = (byte[]) system.fpc_setlength_dynarr_generic(Tmp, new byte[ParamLen], false, true);
				SBUtils.sbMove(B1, Index + 1, Tmp, 0, ParamLen);
				if (SBUtils.bufferBitCount(Tmp, 0, ParamLen) > 31)
					throw new EObnoRixError("");
				
				N = 0;
				for (i = 0; i <= ((Tmp != null) ? Tmp.length : 0) - 1; i++)
					N = (N << 8) | ((int)Tmp[i] & 0xFF);
				FECParams.setK3(N);
				
				Index = Index + ParamLen + 1;
			}
			
			ParamLen = B1[Index] & 255;
            if (ParamLen + Index + 1 > Len)
				throw new EObnoRixError("");
			
            Tmp = (byte[]) system.fpc_setlength_dynarr_generic(Tmp, new byte[ParamLen], false, true);
			SBUtils.sbMove(B1, Index + 1, Tmp, 0, ParamLen);
			FECParams.setA(Tmp);
			Index = Index + ParamLen + 1;
            
            ParamLen = B1[Index] & 255;
            if (ParamLen + Index + 1 > Len)
				throw new EObnoRixError("");
			
            Tmp = (byte[]) system.fpc_setlength_dynarr_generic(Tmp, new byte[ParamLen], false, true);
			SBUtils.sbMove(B1, Index + 1, Tmp, 0, ParamLen);
			FECParams.setB(Tmp);
			Index = Index + ParamLen + 1;
            
            ParamLen = B1[Index] & 255;
            if (ParamLen + Index + 1 > Len)
				throw new EObnoRixError("");
			
            Tmp = (byte[]) system.fpc_setlength_dynarr_generic(Tmp, new byte[ParamLen], false, true);
			SBUtils.sbMove(B1, Index + 1, Tmp, 0, ParamLen);
			FECParams.setBase(Tmp);
			Index = Index + ParamLen + 1;
            
            ParamLen = B1[Index] & 255;
            if (ParamLen + Index + 1 > Len)
				throw new EObnoRixError("");
			
            Tmp = (byte[]) system.fpc_setlength_dynarr_generic(Tmp, new byte[ParamLen], false, true);
			SBUtils.sbMove(B1, Index + 1, Tmp, 0, ParamLen);
			FECParams.setN(Tmp);
			Index = Index + ParamLen + 1;
            
            ParamLen = B1[Index] & 255;
            if (ParamLen + Index + 1 > Len)
				throw new EObnoRixError("");
			
            Tmp = (byte[]) system.fpc_setlength_dynarr_generic(Tmp, new byte[ParamLen], false, true);
			SBUtils.sbMove(B1, Index + 1, Tmp, 0, ParamLen);
			if (SBUtils.bufferBitCount(Tmp, 0, ParamLen) > 31)
				throw new EObnoRixError("");
            
            Index = Index + ParamLen + 1;
			
			N = 0;
			for (i = 0; i <= ((Tmp != null) ? Tmp.length : 0) - 1; i++)
				N = (N << 8) | ((int)Tmp[i] & 0xFF);
			FECParams.setH(N);

			break;
		}

	case 3: // named curve
		{
			// Two big-endian bytes give the TLS curve id, which is mapped to the library's curve
			// constant. Explicit curves do not set FECCurve.
			TlsCurve = ((B1[Index] & 255) << 8) | (B1[Index + 1] & 255);
			FECCurve = SBSSLCommon.getCurveByTlsCurve(TlsCurve);
			Index = Index + 2;

			break;
		}

	default:
		{
			break;
		}

	}
	// Every curve type must leave at least one byte for the public point's length prefix. An
	// unknown curve type parses no parameters, so Index stays 1.
	if (Index >= Len)
		throw new EObnoRixError("");

	// The public point has a 1-byte length prefix.
	ParamLen = B1[Index] & 255;
	if (ParamLen + Index + 1 > Len)
		throw new EObnoRixError("");

	FECKey = (byte[]) system.fpc_setlength_dynarr_generic(FECKey, new byte[ParamLen], false, true);
	SBUtils.sbMove(B1, Index + 1, FECKey, 0, ParamLen);
	Index = Index + ParamLen + 1;

	// The result is the number of bytes the parameters and point take up. This is the span the
	// signature covers, and the signature bytes run from there to the end.
	result = Index;
	
	if (ValidateSignature)
		if (!ssl3ValidateKeyExchangeSignature(B1, 0, Index, B1, Index, Len - Index))
			throw new EObnoRixError(""); 


	}
	catch(Exception e)
	{
			// A true result from defaultExceptionHandler rethrows the exception. Any other
			// exception, including a failed bounds check, becomes a fatal handshake_failure and a
			// zero result.
			if (ObnoRix.Base.SBUtils.defaultExceptionHandler((e)))
			{
				throw e;
			}
			
			sslSendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adHandshakeFailure);
			doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adHandshakeFailure), true, false);
			doCloseConnection(TSBCloseReason.crError);
			result = 0;
	}
	finally 
	{
		byte[][] b1Holder = new byte[1][];
		system.fpc_initialize_array_dynarr(b1Holder, 0);
		b1Holder[0] = B1;
		SBUtils.releaseArray(b1Holder);
		B1 = b1Holder[0];
		byte[][] tmpHolder = new byte[1][];
		system.fpc_initialize_array_dynarr(tmpHolder, 0);
		tmpHolder[0] = Tmp;
		SBUtils.releaseArray(tmpHolder);
		Tmp = tmpHolder[0];
	}
	
	return result;
}

/**
 * Parses an SRP ServerKeyExchange: N, g and B with 2-byte prefixes and s with a 1-byte prefix,
 * followed by the signature.
 */
protected final void sslParseSRPKeyExchange(byte[] Buffer)
{
  byte[]  N = new byte[0];
  byte[]  g = new byte[0];
  byte[]  s = new byte[0];
  byte[]  B1 = new byte[0];
  int Ptr = 0;
  int Read = 0;
  int KMLen = 0;
  int Len = 0;
  
	KMLen = 0;
	Ptr = 0;
	
	if (Buffer != null)
        Len = Buffer.length;
    else
        Len = 0;
	
	try
	{
		// A one-element array acts as an out parameter. Read receives the bytes consumed, prefix
		// included, so a 128-byte N gives 130.
		int[] intAsArray_N = {Read};
		N = SBSSLCommon.readLengthPrefixedArray(Buffer, Ptr, Len, 2, intAsArray_N);
        Read = intAsArray_N[0];
		// Primes shorter than 128 bytes (1024 bits) are rejected.
		if ((((N != null) ? N.length : 0) < 128))
			throw new EObnoRixError("SRP prime is too short");
		
		// option flag 0x20 requests that only trusted SRP primes are accepted
		if (((this.getOptions() & 0x20) == 0x20) && !isTrustedSRPPrime(N))
			throw new EObnoRixError("SRP prime is not trusted");
		
		Ptr +=  Read;
		Len -=  Read;
		// KMLen sums the bytes of the signed parameters. After the last field, Len holds only the
		// signature's length.
		KMLen +=  Read;
		int[] intAsArray_g = {Read};
		g = SBSSLCommon.readLengthPrefixedArray(Buffer, Ptr, Len, 2, intAsArray_g);
        Read = intAsArray_g[0];
		Ptr +=  Read;
		Len -=  Read;
		KMLen +=  Read;
		int[] intAsArray_s = {Read};
		s = SBSSLCommon.readLengthPrefixedArray(Buffer, Ptr, Len, 1, intAsArray_s);
        Read = intAsArray_s[0];
		Ptr +=  Read;
		Len -=  Read;
		KMLen +=  Read;
		int[] intAsArray_B = {Read};
		B1 = SBSSLCommon.readLengthPrefixedArray(Buffer, Ptr, Len, 2, intAsArray_B);
        Read = intAsArray_B[0];
		Ptr +=  Read;
		Len -=  Read;
		KMLen +=  Read;


	}
	catch(Exception e)
	{
		if (ObnoRix.Base.SBUtils.defaultExceptionHandler((e)))
		{
			throw e;
		}
		// Parse failures and rejected primes send insufficient_security, while a bad signature
		// sends handshake_failure.
		sslSendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adInsufficientSecurity);
		doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adInsufficientSecurity), true, false);
		doCloseConnection(TSBCloseReason.crError);
		return;
	}
	
	if (!ssl3ValidateKeyExchangeSignature(Buffer, 0, KMLen, Buffer, KMLen, Len))
	{
		sslSendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adHandshakeFailure);
		doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adHandshakeFailure), true, false);
		doCloseConnection(TSBCloseReason.crError);
		return;
	}
	
	// The values are loaded only after the signature check passes.
	FSRPParams.loadPublicValues(N, g, s, B1);
	
	
}

protected final boolean isTrustedSRPPrime(byte[] N)
{
  boolean result = false;
  
  result = TElSRPPublicKeyCrypto.isTrustedPrime(TElSRPPublicKeyCrypto.class, N);
  return result;
}

  protected final void ssl23SendClientHello() {
    byte[] Buf = new byte[0];
    byte[] Tmp = new byte[0];
    int WrittenBytes;
    int i;
    int ChLen;
    try
    {
      WrittenBytes = 0;
      Buf = FOutBuffer;
      // version bits: 2 = SSL 3.0, 4 = TLS 1.0, 8 = TLS 1.1, 16 = TLS 1.2
      if ((FVersions & 4) == 4) {
        tls1Init();
        Buf[2] = 1;
        Buf[3] = 3;
        if ((FVersions & 16) == 16)
          Buf[4] = 3;
        else if ((FVersions & 8) == 8)
          Buf[4] = 2;
        else
          Buf[4] = 1;
        WrittenBytes = ( FTLS1CipherSuites != null ? FTLS1CipherSuites.length : 0 );
      }
      else if ((FVersions & 2) == 2)
      {
        ssl3Init();
        Buf[2] = 1;
        Buf[3] = 3;
        Buf[4] = 0;
        WrittenBytes = ( FSSL3CipherSuites != null ? FSSL3CipherSuites.length : 0 );
      }

      FClientMaxVersion.Major = (byte)(Buf[3] & 0xFF);
      FClientMaxVersion.Minor = (byte)(Buf[4] & 0xFF);
      WrittenBytes += ( FSSL2ClientCipherSuites != null ? FSSL2ClientCipherSuites.length : 0 );
      ChLen = WrittenBytes * 3;
      Buf[5] = (byte)((ChLen >>> 8) & 0xFF & 0xFF);
      Buf[6] = (byte)(ChLen & 0xFF & 0xFF);
      Buf[7] = 0;
      Buf[8] = 0;
      Buf[9] = 0;
      Buf[10] = 16;
      for (i = 0; i <= ( ( FSSL2ClientCipherSuites != null ? FSSL2ClientCipherSuites.length : 0 ) - 1); i++)
      {
        Buf[11 + 3 * i] = (byte)(FSSL2ClientCipherSuites[i].First & 0xFF);
        Buf[11 + 3 * i + 1] = (byte)(FSSL2ClientCipherSuites[i].Second & 0xFF);
        Buf[11 + 3 * i + 2] = (byte)(FSSL2ClientCipherSuites[i].Third & 0xFF);
      }

      if ((FVersions & 4) == 4) {
        for (i = 0; i <= ( ( FTLS1CipherSuites != null ? FTLS1CipherSuites.length : 0 ) - 1); i++)
        {
          Buf[11 + ( FSSL2ClientCipherSuites != null ? FSSL2ClientCipherSuites.length : 0 ) * 3 + 3 * i] = 0;
          Buf[11 + ( FSSL2ClientCipherSuites != null ? FSSL2ClientCipherSuites.length : 0 ) * 3 + 3 * i + 1] = (byte)(FTLS1CipherSuites[i].First & 0xFF);
          Buf[11 + ( FSSL2ClientCipherSuites != null ? FSSL2ClientCipherSuites.length : 0 ) * 3 + 3 * i + 2] = (byte)(FTLS1CipherSuites[i].Second & 0xFF);
        }

        FSSL2Challenge = (byte[]) system.fpc_setlength_dynarr_generic(FSSL2Challenge, new byte[16], false, true);
        for (i = 0; i <= 15; i++)
        {
          FSSL2Challenge[i] = (byte)(SBRandom.sbRndGenerate(256) & 0xFF);
          Buf[ChLen + 11 + i] = (byte)(FSSL2Challenge[i] & 0xFF);
          FTLS1ClientRandom[i] = 0;
          FTLS1ClientRandom[i + 16] = (byte)(FSSL2Challenge[i] & 0xFF);
        }
      }
      else if ((FVersions & 2) == 2)
      {
        for (i = 0; i <= ( ( FSSL3CipherSuites != null ? FSSL3CipherSuites.length : 0 ) - 1); i++)
        {
          Buf[11 + ( FSSL2ClientCipherSuites != null ? FSSL2ClientCipherSuites.length : 0 ) * 3 + 3 * i] = 0;
          Buf[11 + ( FSSL2ClientCipherSuites != null ? FSSL2ClientCipherSuites.length : 0 ) * 3 + 3 * i + 1] = (byte)(FSSL3CipherSuites[i].First & 0xFF);
          Buf[11 + ( FSSL2ClientCipherSuites != null ? FSSL2ClientCipherSuites.length : 0 ) * 3 + 3 * i + 2] = (byte)(FSSL3CipherSuites[i].Second & 0xFF);
        }

        FSSL2Challenge = (byte[]) system.fpc_setlength_dynarr_generic(FSSL2Challenge, new byte[16], false, true);
        for (i = 0; i <= 15; i++)
        {
          FSSL2Challenge[i] = (byte)(SBRandom.sbRndGenerate(256) & 0xFF);
          Buf[ChLen + 11 + i] = (byte)(FSSL2Challenge[i] & 0xFF);
          FSSL3ClientRandom[i] = 0;
          FSSL3ClientRandom[i + 16] = (byte)(FSSL2Challenge[i] & 0xFF);
        }
      }

      FSSL2State = TSSL2State.stClientHelloSent;
      ssl2SendOnRecordLayer(ChLen + 9 + 16);
      if ((FVersions & 4) == 4) {
        Tmp = (byte[]) system.fpc_setlength_dynarr_generic(Tmp, new byte[ChLen + 9 + 16], false, true);
        SBUtils.sbMove(Buf, 2, Tmp, 0, Tmp.length);
        tls1AddToHash(Tmp);
        FSSLVersion.Major = (byte)2;
        FSSLVersion.Minor = (byte)31;
        FTLS1ReceiveState = TSBReceiveState.rsOneByteWanted;
      }
      else if ((FVersions & 2) == 2)
      {
        Tmp = (byte[]) system.fpc_setlength_dynarr_generic(Tmp, new byte[ChLen + 9 + 16], false, true);
        SBUtils.sbMove(Buf, 2, Tmp, 0, Tmp.length);
        ssl3AddToHash(Tmp);
        FSSLVersion.Major = (byte)2;
        FSSLVersion.Minor = (byte)30;
        FSSL3ReceiveState = TSBReceiveState.rsOneByteWanted;
      }

      FByteBufferIndex = 0;
      FByteBufferNeeded = 1;
    }
    finally
    {
      byte[][] BufHolder = new byte[][] { Buf };
      SBUtils.releaseArray(BufHolder);
      Buf = BufHolder[0];
      byte[][] TmpHolder = new byte[][] { Tmp };
      SBUtils.releaseArray(TmpHolder);
      Tmp = TmpHolder[0];
    }
  }

  protected final void ssl3TLS1SendClientHello() {
    byte[] Tmp = new byte[0];
    int i;
    int ChLen;
    int p;
    try
    {
      p = 9;
      FOutBuffer[p] = 3;
      if ((FVersions & 16) == 16)
        FOutBuffer[p + 1] = 3;
      else if ((FVersions & 8) == 8)
        FOutBuffer[p + 1] = 2;
      else
        FOutBuffer[p + 1] = 1;
      FClientMaxVersion.Major = (byte)3;
      FClientMaxVersion.Minor = (byte)(FOutBuffer[p + 1] & 0xFF);
      for (i = 0; i <= 31; i++)
      {
        FSSL3ClientRandom[i] = (byte)(SBRandom.sbRndGenerate(0) & 0xFF);
        FOutBuffer[p + i + 2] = (byte)(FSSL3ClientRandom[i] & 0xFF);
        FTLS1ClientRandom[i] = (byte)(FSSL3ClientRandom[i] & 0xFF);
      }

      FOutBuffer[p + 34] = 0;
      ChLen = (( FTLS1CipherSuites != null ? FTLS1CipherSuites.length : 0 ) << 1) & 0xFFFF;
      FOutBuffer[p + 35] = (byte)((ChLen >>> 8) & 0xFF);
      FOutBuffer[p + 36] = (byte)(ChLen & 0xFF & 0xFF);
      for (i = 0; i <= (ChLen >>> 1) - 1; i++)
      {
        FOutBuffer[p + 37 + (i << 1)] = (byte)(FTLS1CipherSuites[i].First & 0xFF);
        FOutBuffer[p + 37 + (i << 1) + 1] = (byte)(FTLS1CipherSuites[i].Second & 0xFF);
      }

      FOutBuffer[p + 37 + ChLen] = 1;
      FOutBuffer[p + 38 + ChLen] = 0;
      tls1Init();
      FSSL3State = TSSL3State.st3ClientHelloSent;
      FTLS1State = TSSL3State.st3ClientHelloSent;
      FSSLVersion.Major = (byte)3;
      FSSLVersion.Minor = (byte)11;
      Tmp = (byte[]) system.fpc_setlength_dynarr_generic(Tmp, new byte[ChLen + 39], false, true);
      SBUtils.sbMove(FOutBuffer, 9, Tmp, 0, Tmp.length);
      ssl3SendOnHandshakeLayer(TSSL3HandshakeType.htClientHello, Tmp);
    }
    finally
    {
      byte[][] TmpHolder = new byte[][] { Tmp };
      SBUtils.releaseArray(TmpHolder);
      Tmp = TmpHolder[0];
    }
  }

  protected final void sslSendAlert(TSBAlertLevel AlertLevel, TSBAlertDescription AlertDescription) {
    if (((FSSLVersion.Major & 0xFF) == 3) && ((FSSLVersion.Minor & 0xFF) >= 1) && ((FSSLVersion.Minor & 0xFF) <= 3)
        || (FUseDTLS) && ((getOptions() & 2) == 2) && ((FSSLVersion.Major & 0xFF) == 1) && ((FSSLVersion.Minor & 0xFF) == 0)
        || (FUseDTLS) && ((FSSLVersion.Major & 0xFF) == 0xFE) && ((FSSLVersion.Minor & 0xFF) == 0xFF)) {
      tls1SendAlert(AlertLevel, AlertDescription);
    }
    else if (((FSSLVersion.Major & 0xFF) == 3) && ((FSSLVersion.Minor & 0xFF) == 0))
      ssl3SendAlert(AlertLevel, AlertDescription);
    else if ((FSSLVersion.Major & 0xFF) != 2)
      return;
    else
      ssl2SendAlert(AlertDescription);

  }

  protected final boolean processAcceptableCAs(byte[] Buffer, int StartIndex, int Size) {
    boolean result;
    int TagLength;
    int cindex;
    int TagNameLength;
    TElRelativeDistinguishedName rdn;
    TElASN1ConstrainedTag tag;
    result = false;
    if (Size >= 2) {
      TagLength = (((Buffer[StartIndex] & 0xFF)) << 8) | (Buffer[StartIndex + 1] & 0xFF);
      if (TagLength + 2 > Size)
        return result;
    }
    else
    {
      return result;
    }

    cindex = StartIndex + 2;
    while (true)
    {
      if (TagLength > 0) {
        if (TagLength < 2) return result;

        TagNameLength = (((Buffer[cindex] & 0xFF)) << 8) | (Buffer[cindex + 1] & 0xFF);
        cindex += 2;
        TagLength -= 2;
        if (TagLength < TagNameLength) return result;

        rdn = new TElRelativeDistinguishedName();
        FExtensions.addAcceptableCAs(rdn);
        tag = TElASN1ConstrainedTag.createInstance();
        try
        {
          if ((tag.loadFromBuffer(Buffer, cindex, TagNameLength)) && (tag.getField(0).getIsConstrained()) && rdn.loadFromTag((TElASN1ConstrainedTag)(tag.getField(0)), false))
          {
            // do nothing
          }
          else
          {
            return result;
          }

        }
        finally
        {
          Object[] TagHolder = new Object[] { tag };
          SBUtils.freeAndNil(TagHolder);
          tag = (TElASN1ConstrainedTag) TagHolder[0];
        }
        cindex += TagNameLength;
        TagLength -= TagNameLength;
      }
      else
      {
        break;
      }

    }

    result = true;
    return result;
  }

  protected final void ssl2CalcMACData(byte[] Buffer, int StartIndex, int Size, TSSL2SequenceNumberOwner Owner, byte[][] MACBuffer) {
    TElHashFunction hash = null;
    byte[] md128 = new byte[0];
    byte[] tmpBuf = new byte[0];
    int TmpLongint;
    try {
      hash = new TElHashFunction(28930, (TElCustomCryptoProvider)null);
      try {
        if (Owner.fpcOrdinal() != 0) {
          hash.update(FSSL2ClientWriteKey, 0, FSSL2ClientWriteKey != null ? FSSL2ClientWriteKey.length : 0);
        }
        else
        {
          hash.update(FSSL2ClientReadKey, 0, FSSL2ClientReadKey != null ? FSSL2ClientReadKey.length : 0);
        }

        hash.update(Buffer, StartIndex, Size);
        if (Owner.fpcOrdinal() != 0) {
          TmpLongint = SBUtils.swapInt32(FSSL2ClientSequenceNumber);
        }
        else
        {
          TmpLongint = SBUtils.swapInt32(FSSL2ServerSequenceNumber);
        }

        tmpBuf = SBUtils.getByteArrayFromDWordLE(TmpLongint);
        hash.update(tmpBuf, 0, tmpBuf != null ? tmpBuf.length : 0);
        md128 = hash.finish();
      }
      finally
      {
        Object[] HashHolder = new Object[] { hash };
        SBUtils.freeAndNil(HashHolder);
        hash = (TElHashFunction) HashHolder[0];
      }

      SBUtils.sbMove(md128, 0, MACBuffer[0], 0, md128 != null ? md128.length : 0);
    }
    finally
    {
      byte[][] Md128Holder = new byte[][] { md128 };
      SBUtils.releaseArray(Md128Holder);
      md128 = Md128Holder[0];
      byte[][] TmpBufHolder = new byte[][] { tmpBuf };
      SBUtils.releaseArray(TmpBufHolder);
      tmpBuf = TmpBufHolder[0];
    }
  }

  protected final void ssl2ChooseCipherSuite() {
    int index;
    int i;
    {
      index = -1;
      if (( FSSL2ServerCipherSuites != null ? FSSL2ServerCipherSuites.length : 0 ) >= 1) {
        for (i = 0; i <= 6; i++)
        {
          if (((FSSL2ServerCipherSuites[0].First & 0xFF) == (SBSSLClient.SSL2SuitesFirsts[i] & 0xFF)) && ((FSSL2ServerCipherSuites[0].Second & 0xFF) == (SBSSLClient.SSL2SuitesSeconds[i] & 0xFF)) && ((FSSL2ServerCipherSuites[0].Third & 0xFF) == (SBSSLClient.SSL2SuitesThirds[i] & 0xFF)))
          {
            index = i;
            break;
          }
        }

        if (index >= 0) {
          FSSL2CurrentCipherSuite.First = (byte)(SBSSLClient.SSL2SuitesFirsts[index] & 0xFF);
          FSSL2CurrentCipherSuite.Second = (byte)(SBSSLClient.SSL2SuitesSeconds[index] & 0xFF);
          FSSL2CurrentCipherSuite.Third = (byte)(SBSSLClient.SSL2SuitesThirds[index] & 0xFF);
          FSSL2CurrentCipherSuite.EncryptAlgorithm = SBSSLClient.SSL2SuitesEncryptions[index];
          FSSL2CurrentCipherSuite.Exportable = SBSSLClient.SSL2SuitesExportables[index];
          FSSL2CurrentCipherSuite.HashSize = (byte)(SBSSLClient.SSL2SuitesHashSizes[index] & 0xFF);
          FSSL2CurrentCipherSuite.Index = SBSSLClient.SSL2Suites[index];
        }
        else
        {
          doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adHandshakeFailure), true, false);
          doCloseConnection(TSBCloseReason.crError);
        }

      }
      else
      {
        FNegotiationFailed = true;
        doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adHandshakeFailure), true, false);
        doCloseConnection(TSBCloseReason.crError);
      }

    }
  }

  protected final void ssl2DecryptRecord(byte[][] Buffer){
    byte[] ActualMAC;

    int Size, OutSize;
	byte [] TmpBuf;

    TmpBuf = new byte[0];
    ActualMAC = new byte[0];


    try{

		Size = Buffer[0] != null ? Buffer[0].length : 0; 
		ActualMAC = (byte[])system.fpc_setlength_dynarr_generic(ActualMAC, new byte[16], false, true);
		OutSize = Size; 
		TmpBuf = (byte[])system.fpc_setlength_dynarr_generic(TmpBuf, new byte[OutSize], false, true);

		byte[][] _TmpBuf = new byte[1][];
		system.fpc_initialize_array_dynarr(_TmpBuf,0);
		_TmpBuf[0] = TmpBuf;
    	
		OutSize = FInputCrypto.decryptUpdate(Buffer[0], 0, Size, _TmpBuf, 0, OutSize); 

		TmpBuf = _TmpBuf[0];
				
		SBUtils.sbMove(TmpBuf, 0, Buffer[0], 0, OutSize); 
		if (((FSSL2CurrentCipherSuite.HashSize & 0xff)) != 16) {
			ssl2Error(TSBAlertDescription.adBadRecordMac, false); 
			doCloseConnection(TSBCloseReason.crError); 
			return;
		} 
		if ((FSSL2PaddingLength & 0xff) + (FSSL2CurrentCipherSuite.HashSize & 0xff) > OutSize) {
			ssl2Error(TSBAlertDescription.adBadRecordMac, false); 
			doCloseConnection(TSBCloseReason.crError); 
			return;
		} 
		TmpBuf = SBStrUtils.copy(Buffer[0], (FSSL2CurrentCipherSuite.HashSize & 0xff), Size - (FSSL2CurrentCipherSuite.HashSize & 0xff)); 
		{
		
			_TmpBuf[0] = ActualMAC;
			ssl2CalcMACData(TmpBuf, 0, TmpBuf != null ? TmpBuf.length  : 0, TSSL2SequenceNumberOwner.snServer, _TmpBuf);
			ActualMAC = _TmpBuf[0];			
		}

		// the record starts with the MAC
		if (!SBUtils.compareMem(Buffer[0], 0, ActualMAC, 0, 16)) {
			ssl2Error(TSBAlertDescription.adBadRecordMac, false); 
			doCloseConnection(TSBCloseReason.crError); 
			return;
		} 
		if (FSSL2State.fpcOrdinal() == 7) {
			TmpBuf = SBStrUtils.copy(Buffer[0], (FSSL2CurrentCipherSuite.HashSize & 0xff), Size - (FSSL2PaddingLength & 0xff) - (FSSL2CurrentCipherSuite.HashSize & 0xff)); 
			doData(TmpBuf);
		}

	} finally{
    	byte[][] _ActualMAC = new byte[1][];
    	system.fpc_initialize_array_dynarr(_ActualMAC, 0);
    	_ActualMAC[0] = ActualMAC;
    	SBUtils.releaseArray(_ActualMAC);
    	ActualMAC = _ActualMAC[0];

    	byte[][] _TmpBuf = new byte[1][];
    	system.fpc_initialize_array_dynarr(_TmpBuf, 0);
    	_TmpBuf[0] = TmpBuf;
    	SBUtils.releaseArray(_TmpBuf);
    	TmpBuf = _TmpBuf[0];
	}

  }

  protected final void ssl2Error(TSBAlertDescription Desc, boolean Remote){
    int Code;
    Code = SBSSLCommon.convertToErrorCode(Desc);
    doError(Code, true, Remote);
  }

  protected final void ssl2Finalize(){
    FSessionClosed = true;
    doCloseConnection(TSBCloseReason.crClose);

  }

  // Keys are derived as digests of master key, a '0'/'1'/'2' marker, challenge and connection ID.
  protected final void ssl2GenerateKeys(){
    byte[] Digest;
    byte[] TmpBuf;
    byte[] IV;

    TElHashFunction DigestContext  =  null;
    TElSymmetricCryptoFactory Fac  =  null;

    Digest = new byte[0];
    TmpBuf = new byte[0];
    IV = new byte[0];

    try{

    if (FSSL2CurrentCipherSuite.EncryptAlgorithm.fpcOrdinal() == 1) IV = SBUtils.emptyArray(); else {
        IV = (byte[])system.fpc_setlength_dynarr_generic(IV, new byte[8], false, true);
        system.fillchar(IV, IV != null ? IV.length  : 0, (byte)0);  
    }
	
	 Fac = new TElSymmetricCryptoFactory();
    try
    {
      Fac.setCryptoProviderManager(FCryptoProviderManager);
      switch (FSSL2CurrentCipherSuite.EncryptAlgorithm.fpcOrdinal())
      {
        case 3:
          FSSL2ClientReadKey = (byte[])system.fpc_setlength_dynarr_generic(FSSL2ClientReadKey, new byte[8], false, true);
          FSSL2ClientWriteKey = (byte[])system.fpc_setlength_dynarr_generic(FSSL2ClientWriteKey, new byte[8], false, true);
          DigestContext = new TElHashFunction(28930, (TElCustomCryptoProvider) null);
          try
          {
            DigestContext.update(FSSL2MasterKey, 0, FSSL2MasterKey != null ? FSSL2MasterKey.length  : 0);
            DigestContext.update(SBUtils.getByteArrayFromByte((byte)'0'), 0, 1);
            DigestContext.update(FSSL2Challenge, 0, FSSL2Challenge != null ? FSSL2Challenge.length  : 0);
            DigestContext.update(FSSL2ConnectionID, 0, FSSL2ConnectionID != null ? FSSL2ConnectionID.length  : 0);
          
            Digest = DigestContext.finish();
          }
          finally
          {
          Object[] _DigestContext1 = new Object[1];
          _DigestContext1[0] = DigestContext;
          SBUtils.freeAndNil(_DigestContext1);
          DigestContext = (TElHashFunction) _DigestContext1[0];          	
          }   
		

          SBUtils.sbMove(Digest, 0, FSSL2ClientReadKey, 0, 8);
          SBUtils.sbMove(Digest, 8, FSSL2ClientWriteKey, 0, 8);
          FOutputKeyMaterial = new TElSymmetricKeyMaterial(FCryptoProviderManager, null);

          FOutputKeyMaterial.setKey(FSSL2ClientWriteKey);
          FOutputKeyMaterial.setIV(IV);
          FInputKeyMaterial = new TElSymmetricKeyMaterial(FCryptoProviderManager, null);

          FInputKeyMaterial.setKey(FSSL2ClientReadKey);
          FInputKeyMaterial.setIV(IV);
          FOutputCrypto = Fac.createInstance(28674, TSBSymmetricCryptoMode.cmCBC);
          FOutputCrypto.setKeyMaterial(FOutputKeyMaterial);
          FInputCrypto = Fac.createInstance(28674, TSBSymmetricCryptoMode.cmCBC);
          FInputCrypto.setKeyMaterial(FInputKeyMaterial);
          break;
        case 4:
          FSSL2ClientReadKey = (byte[])system.fpc_setlength_dynarr_generic(FSSL2ClientReadKey, new byte[24], false, true);
          FSSL2ClientWriteKey = (byte[])system.fpc_setlength_dynarr_generic(FSSL2ClientWriteKey, new byte[24], false, true);
          DigestContext = new TElHashFunction(28930, (TElCustomCryptoProvider) null);
          try
          {
            DigestContext.update(FSSL2MasterKey, 0, FSSL2MasterKey != null ? FSSL2MasterKey.length  : 0);
            DigestContext.update(SBUtils.getByteArrayFromByte((byte)'0'), 0, 1);
            DigestContext.update(FSSL2Challenge, 0, FSSL2Challenge != null ? FSSL2Challenge.length  : 0);
            DigestContext.update(FSSL2ConnectionID, 0, FSSL2ConnectionID != null ? FSSL2ConnectionID.length  : 0);
            Digest = DigestContext.finish();
          }
          finally
          {
          	Object[] _DigestContext1 = new Object[1];
              _DigestContext1[0] = DigestContext;
              SBUtils.freeAndNil(_DigestContext1);
              DigestContext = (TElHashFunction) _DigestContext1[0];
          }	
		  
          SBUtils.sbMove(Digest, 0, FSSL2ClientReadKey, 0, 16);
          DigestContext = new TElHashFunction(28930, (TElCustomCryptoProvider) null);
          try
          {
            DigestContext.update(FSSL2MasterKey, 0, FSSL2MasterKey != null ? FSSL2MasterKey.length  : 0);
            DigestContext.update(SBUtils.getByteArrayFromByte((byte)'1'), 0, 1);
            DigestContext.update(FSSL2Challenge, 0, FSSL2Challenge != null ? FSSL2Challenge.length  : 0);
            DigestContext.update(FSSL2ConnectionID, 0, FSSL2ConnectionID != null ? FSSL2ConnectionID.length  : 0);
            Digest = DigestContext.finish();
          }
          finally
          {
          	Object[] _DigestContext1 = new Object[1];
              _DigestContext1[0] = DigestContext;
              SBUtils.freeAndNil(_DigestContext1);
              DigestContext = (TElHashFunction) _DigestContext1[0];
          }
          SBUtils.sbMove(Digest, 0, FSSL2ClientReadKey, 16, 8);
          SBUtils.sbMove(Digest, 8, FSSL2ClientWriteKey, 0, 8);
          DigestContext = new TElHashFunction(28930, (TElCustomCryptoProvider) null);
          try
          {
            DigestContext.update(FSSL2MasterKey, 0, FSSL2MasterKey != null ? FSSL2MasterKey.length  : 0);
            DigestContext.update(SBUtils.getByteArrayFromByte((byte)'2'), 0, 1);
            DigestContext.update(FSSL2Challenge, 0, FSSL2Challenge != null ? FSSL2Challenge.length  : 0);
            DigestContext.update(FSSL2ConnectionID, 0, FSSL2ConnectionID != null ? FSSL2ConnectionID.length  : 0);
            Digest = DigestContext.finish();
          }
          finally
          {
          	Object[] _DigestContext1 = new Object[1];
              _DigestContext1[0] = DigestContext;
              SBUtils.freeAndNil(_DigestContext1);
              DigestContext = (TElHashFunction) _DigestContext1[0];
          }
          SBUtils.sbMove(Digest, 0, FSSL2ClientWriteKey, 8, 16);
          FOutputKeyMaterial = new TElSymmetricKeyMaterial(FCryptoProviderManager, null);

          FOutputKeyMaterial.setKey(FSSL2ClientWriteKey);
          FOutputKeyMaterial.setIV(IV);
          FInputKeyMaterial = new TElSymmetricKeyMaterial(FCryptoProviderManager, null);

          FInputKeyMaterial.setKey(FSSL2ClientReadKey);
          FInputKeyMaterial.setIV(IV);
          FOutputCrypto = Fac.createInstance(28675, TSBSymmetricCryptoMode.cmCBC);
          FOutputCrypto.setKeyMaterial(FOutputKeyMaterial);
          FInputCrypto = Fac.createInstance(28675, TSBSymmetricCryptoMode.cmCBC);
          FInputCrypto.setKeyMaterial(FInputKeyMaterial);
          break;
        case 1:
        case 2:
        case 5:
          DigestContext = new TElHashFunction(28930, (TElCustomCryptoProvider) null);
          try
          {
            DigestContext.update(FSSL2MasterKey, 0, FSSL2MasterKey != null ? FSSL2MasterKey.length  : 0);
            DigestContext.update(SBUtils.getByteArrayFromByte((byte)'0'), 0, 1);
            DigestContext.update(FSSL2Challenge, 0, FSSL2Challenge != null ? FSSL2Challenge.length  : 0);
            DigestContext.update(FSSL2ConnectionID, 0, FSSL2ConnectionID != null ? FSSL2ConnectionID.length  : 0);
            Digest = DigestContext.finish();
          }
          finally
          {
          	Object[] _DigestContext1 = new Object[1];
              _DigestContext1[0] = DigestContext;
              SBUtils.freeAndNil(_DigestContext1);
              DigestContext = (TElHashFunction) _DigestContext1[0];
          }
          FSSL2ClientReadKey = (byte[])system.fpc_setlength_dynarr_generic(FSSL2ClientReadKey, new byte[Digest != null ? Digest.length  : 0], false, true);
          SBUtils.sbMove(Digest, 0, FSSL2ClientReadKey, 0, Digest != null ? Digest.length  : 0);
          DigestContext = new TElHashFunction(28930, (TElCustomCryptoProvider) null);
          try
          {
            DigestContext.update(FSSL2MasterKey, 0, FSSL2MasterKey != null ? FSSL2MasterKey.length  : 0);
            DigestContext.update(SBUtils.getByteArrayFromByte((byte)'1'), 0, 1);
            DigestContext.update(FSSL2Challenge, 0, FSSL2Challenge != null ? FSSL2Challenge.length  : 0);
            DigestContext.update(FSSL2ConnectionID, 0, FSSL2ConnectionID != null ? FSSL2ConnectionID.length  : 0);
            Digest = DigestContext.finish();
          }
          finally
          {
          	Object[] _DigestContext1 = new Object[1];
              _DigestContext1[0] = DigestContext;
              SBUtils.freeAndNil(_DigestContext1);
              DigestContext = (TElHashFunction) _DigestContext1[0];
          }
          FSSL2ClientWriteKey = (byte[])system.fpc_setlength_dynarr_generic(FSSL2ClientWriteKey, new byte[Digest != null ? Digest.length  : 0], false, true);
          SBUtils.sbMove(Digest, 0, FSSL2ClientWriteKey, 0, Digest != null ? Digest.length  : 0);
          FOutputKeyMaterial = new TElSymmetricKeyMaterial(FCryptoProviderManager, null);

          FOutputKeyMaterial.setKey(FSSL2ClientWriteKey);
          FOutputKeyMaterial.setIV(IV);
          FInputKeyMaterial = new TElSymmetricKeyMaterial(FCryptoProviderManager, null);

          FInputKeyMaterial.setKey(FSSL2ClientReadKey);
          FInputKeyMaterial.setIV(IV);
          switch (FSSL2CurrentCipherSuite.EncryptAlgorithm.fpcOrdinal())
          {
            case 1:
              FOutputCrypto = Fac.createInstance(28673, TSBSymmetricCryptoMode.cmDefault);
              FOutputCrypto.setKeyMaterial(FOutputKeyMaterial);
              FInputCrypto = Fac.createInstance(28673, TSBSymmetricCryptoMode.cmDefault);
              FInputCrypto.setKeyMaterial(FInputKeyMaterial);
              break;
            case 2:
              FOutputCrypto = Fac.createInstance(28676, TSBSymmetricCryptoMode.cmCBC);
              FOutputCrypto.setKeyMaterial(FOutputKeyMaterial);
              FInputCrypto = Fac.createInstance(28676, TSBSymmetricCryptoMode.cmCBC);
              FInputCrypto.setKeyMaterial(FInputKeyMaterial);
              break;
            case 5:
              FOutputCrypto = Fac.createInstance(28692, TSBSymmetricCryptoMode.cmCBC);
              FOutputCrypto.setKeyMaterial(FOutputKeyMaterial);
              FInputCrypto = Fac.createInstance(28692, TSBSymmetricCryptoMode.cmCBC);
              FInputCrypto.setKeyMaterial(FInputKeyMaterial);
              break;
          }
          break;
        }
    }
    finally
    {
      Object[] _Fac = new Object[1];
      _Fac[0] = Fac;
      SBUtils.freeAndNil(_Fac);
      Fac = (TElSymmetricCryptoFactory) _Fac[0];
    }
    if (FOutputCrypto != null)
    {
      FOutputCrypto.initializeEncryption();
      FOutputCrypto.setPadding(TSBSymmetricCipherPadding.cpNone);
    }
    if (FInputCrypto != null)
    {
      FInputCrypto.initializeDecryption();
      FInputCrypto.setPadding(TSBSymmetricCipherPadding.cpNone);
    }
    FSSL2ServerSequenceNumber = 0;
    FSSL2ClientSequenceNumber = 0 + 1;
    
    }finally{
    	byte[][] _Digest = new byte[1][];
        system.fpc_initialize_array_dynarr(_Digest, 0);
        _Digest[0] = Digest;
        SBUtils.releaseArray(_Digest);
        Digest = _Digest[0];

        byte[][] _TmpBuf = new byte[1][];
        system.fpc_initialize_array_dynarr(_TmpBuf, 0);
        _TmpBuf[0] = TmpBuf;
        SBUtils.releaseArray(_TmpBuf);
        TmpBuf = _TmpBuf[0];
    	
        byte[][] _IV = new byte[1][];
        system.fpc_initialize_array_dynarr(_IV, 0);
        _IV[0] = IV;
        SBUtils.releaseArray(_IV);
        IV = _IV[0];
    }
    

  }

protected final void ssl2GetCipherSuites() 
{

  int i = 0;
  int fcount = 0;
  ArrayList cslist = null;
  TElCipherSuiteSortHelper csh = null;

  fcount = 0;

  // Determine number of enabled cipher suites
  for (i = 0; i <= 6; i++)
  if (getCipherSuite(SBSSLClient.SSL2Suites[i])) fcount++;

  {final TSSL2CipherSuite[] temp = new TSSL2CipherSuite[fcount]; system.fpc_initialize_array_record(temp, 0, new TSSL2CipherSuite()); FSSL2ClientCipherSuites = (TSSL2CipherSuite[])system.fpc_setlength_dynarr_jrecord(FSSL2ClientCipherSuites, temp, false);};
  if (fcount > 0)
  {
    cslist = new ArrayList();
    try
    {
      // Create list structure for the purpose of sorting
      for (i = 0; i <= 6; i++)
      if (getCipherSuite(SBSSLClient.SSL2Suites[i]) && isCipherSuiteSupportedByCryptoProvider(SBSSLClient.SSL2SuitesEncryptions[i], TSBDigestAlgorithm.daMD5, TSBKeyExchangeAlgorithm.kaNULL, TSBSignatureAlgorithm.saRSA))
      {
        csh = new TElCipherSuiteSortHelper(SBSSLClient.SSL2Suites[i], i, this);
        cslist.add(csh);
      };
      // Sort first
      cslist.sort(new TCipherSuiteSortFuncClass());
      // Converting to internal structure
      for (int j = 0, last = cslist.getCount() - 1; j <= last; j++)
      {
        FSSL2ClientCipherSuites[j].First = (byte)(SBSSLClient.SSL2SuitesFirsts[((TElCipherSuiteSortHelper)cslist.getItem(j)).FPrivateIndex] & 255);
        FSSL2ClientCipherSuites[j].Second = (byte)(SBSSLClient.SSL2SuitesSeconds[((TElCipherSuiteSortHelper)cslist.getItem(j)).FPrivateIndex] & 255);
        FSSL2ClientCipherSuites[j].Third = (byte)(SBSSLClient.SSL2SuitesThirds[((TElCipherSuiteSortHelper)cslist.getItem(j)).FPrivateIndex] & 255);
      };
      {final TSSL2CipherSuite[] temp = new TSSL2CipherSuite[cslist.getCount()]; system.fpc_initialize_array_record(temp, 0, new TSSL2CipherSuite()); FSSL2ClientCipherSuites = (TSSL2CipherSuite[])system.fpc_setlength_dynarr_jrecord(FSSL2ClientCipherSuites, temp, false);};
    }
    finally
    {
      {final Object[] temp = new Object[1]; temp[0] = cslist; SBUtils.freeAndNil(temp); cslist = (ArrayList)temp[0];};
    };
  };

}

protected final void ssl2Initialize() 
{

  super.FSSLVersion.Major = 2;
  super.FSSLVersion.Minor = 0;
  FSSL2ClientSequenceNumber = 0;
  FSSL2ReceiveState = TSBReceiveState.rsRecordHeaderWanted;
  FSSL2ServerSequenceNumber = 0;
  FSSL2State = TSSL2State.stAlone;
  FSSL3State = TSSL3State.st3Alone;
  FTLS1State = TSSL3State.st3Alone;

  ssl2GetCipherSuites();

  FByteBufferIndex = 0;
  FByteBufferNeeded = 2;
  super.FVersion = 1;
  FKeyAvailable = false;

}

protected final void ssl2Negotiate() 
{

  if ((super.FVersions & 6) == 0)
  ssl2SendClientHello();
  else
  {
    ssl3GetCipherSuites();
    tls1GetCipherSuites();
    ssl23SendClientHello();
  };

}

protected final void ssl2ParseError(byte[] Buffer) 
{

  int ErrorCode = 0;

  if ((Buffer != null ? Buffer.length : 0) < 3)
  {
    ssl2Error(TSBAlertDescription.adIllegalParameter, true);
    return;
  };

  ErrorCode = ((((Buffer[1] & 255)  << 8) | ((Buffer[2] & 255))));

  switch (ErrorCode)
  {
    case 0x0000: 
ssl2Error(TSBAlertDescription.adIllegalParameter, true);
      break; 

    case 0x0001: 
      // NO-CIPHER
ssl2Error(TSBAlertDescription.adHandshakeFailure, true);
      break; 

    case 0x0002: 
      // NO-CERTIFICATE
ssl2Error(TSBAlertDescription.adNoCertificate, true);
      break; 

    case 0x0004: 
      // BAD-CERTIFICATE
ssl2Error(TSBAlertDescription.adBadCertificate, true);
      break; 

    case 0x0006: 
      // UNSUPPORTED-CERTIFICATE
ssl2Error(TSBAlertDescription.adUnsupportedCertificate, true);
      break; 

    default: 
ssl2Error(TSBAlertDescription.adUnexpectedMessage, true);
      break; 

  };

}

protected final void ssl2ParseOnRecordLayer(byte[] Buffer, int Size) 
{

  byte[] tmpBuf = new byte[0];
  int tmpSize = 0;

  try
  {
    FSSL2ServerSequenceNumber++;
    if (FSSL2State.fpcOrdinal() == 1)
    ssl2ParseRecord(SBStrUtils.copy(Buffer, 0, Size))
      ;
    else
    {
      tmpBuf = SBStrUtils.copy(Buffer, 0, Size);
      byte[][] tempRef;
      tempRef = new byte[1][]; tempRef[0] = tmpBuf; ssl2DecryptRecord(tempRef); tmpBuf = tempRef[0];

      tmpSize = Size - (FSSL2CurrentCipherSuite.HashSize & 255) - (FSSL2PaddingLength & 255);

      if ((tmpSize < 0) || ((FSSL2CurrentCipherSuite.HashSize & 255) + tmpSize > (tmpBuf != null ? tmpBuf.length : 0)))
      {
        ssl2Error(TSBAlertDescription.adIllegalParameter, false);
        return;
      };

      SBUtils.sbMove(tmpBuf, FSSL2CurrentCipherSuite.HashSize & 255, tmpBuf, 0, tmpSize);
      tmpBuf = (byte[])system.fpc_setlength_dynarr_generic(tmpBuf, new byte[tmpSize], false, true);
      ssl2ParseRecord(tmpBuf);
    };
  }
  finally
  {
    byte[][] tempRef;
    tempRef = new byte[1][]; tempRef[0] = tmpBuf; SBUtils.releaseArray(tempRef); tmpBuf = tempRef[0];
  };

}

protected final void ssl2ParseRecord(byte[] Buffer) 
{

  int MessageType = 0;

  if (FSSL2State.fpcOrdinal() == 7)
  return;

  if ((Buffer != null ? Buffer.length : 0) < 1)
  {
    ssl2Error(TSBAlertDescription.adUnexpectedMessage, false);
    return;
  };

  MessageType = (Buffer[0] & 255);

  switch (MessageType)
  {
    case 0x0000: 
      ssl2ParseError(Buffer);
      break; 

    case 0x0004: 
      if (FSSL2State.fpcOrdinal() == 1)
      ssl2ParseServerHello(Buffer)
        ;
      else
      ssl2Error(TSBAlertDescription.adUnexpectedMessage, false);
      break; 

    case 0x0005: 
      if ((FSSL2State.fpcOrdinal() == 3) || (FSSL2State.fpcOrdinal() == 5))
      ssl2ParseServerVerify(Buffer)
        ;
      else
      ssl2Error(TSBAlertDescription.adUnexpectedMessage, false);
      break; 

    case 0x0006: 
      if ((FSSL2State.fpcOrdinal() == 5) || (FSSL2State.fpcOrdinal() == 4))
      ssl2ParseServerFinished(Buffer)
        ;
      else
      ssl2Error(TSBAlertDescription.adUnexpectedMessage, false);
      break; 

    case 0x0007: 
      if ((FSSL2State.fpcOrdinal() == 4) || (FSSL2State.fpcOrdinal() == 5))
      ssl2ParseRequestCertificate(Buffer)
        ;
      else
      if (FSSL2State.fpcOrdinal() != 7)
      ssl2Error(TSBAlertDescription.adUnexpectedMessage, false);
      break; 

  };

}

protected final void ssl2ParseServerFinished(byte[] Buffer) 
{

  if ((Buffer != null ? Buffer.length : 0) > 0)
  {
    FSSL2SessionID = (byte[])system.fpc_setlength_dynarr_generic(FSSL2SessionID, new byte[(Buffer != null ? Buffer.length : 0) - 1], false, true);
    if ((Buffer != null ? Buffer.length : 0) > 0)
    SBUtils.sbMove(Buffer, 1, FSSL2SessionID, 0, (Buffer != null ? Buffer.length : 0) - 1);
  };

  FSSL2State = TSSL2State.stEncryptedDataTransfer;
  super.FActive = true;

  doOpenConnectionInternal();

}

protected final void ssl2ParseServerHello(byte[] Buffer) 
{

  byte[] hello = new byte[0];
  int cl = 0;
  int spl = 0;
  int csl = 0;
  int i = 0;

  hello = Buffer;
  if (((hello != null ? hello.length : 0) < 11) || ((hello[0] & 255) != 4))
  {
    ssl2Error(TSBAlertDescription.adHandshakeFailure, false);
  }
  else
  {
    if ((hello[1] & 255) == 0 && FRenegotiating)
    FRenegotiating = false;

    // Server version
    FSSLServerVersion.Major = (byte)(hello[4] & 255);
    FSSLServerVersion.Minor = (byte)(hello[3] & 255);

    // Certificate size
    cl = ((((hello[5] & 255)  << 8) | ((hello[6] & 255))));

    // Cipher specs size
    spl = ((((hello[7] & 255)  << 8) | ((hello[8] & 255))));

    // Connection ID size
    csl = ((((hello[9] & 255)  << 8) | ((hello[10] & 255))));

    if ((FSSLServerVersion.Major & 255) == 1 && (FSSLServerVersion.Minor & 255) == 0)
    {
      ssl2SendAlert(TSBAlertDescription.adInsufficientSecurity);
      doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adInsufficientSecurity), true, false);
      doCloseConnection(TSBCloseReason.crError);
    }
    else
    {
      // 11 = length of the fixed message header
      if ((!FRenegotiating || ((cl == 0) && (spl == 0))) && (hello.length == (csl + spl + cl + 11)))
      {
        if (!FRenegotiating)
        {
          FSSL2ServerCertificate = (byte[])system.fpc_setlength_dynarr_generic(FSSL2ServerCertificate, new byte[cl], false, true);
          SBUtils.sbMove(hello, 11, FSSL2ServerCertificate, 0, cl);

          // Extract public key
          getKeyFromCertificate(FSSL2ServerCertificate, true);

          {final TSSL2CipherSuite[] temp = new TSSL2CipherSuite[spl]; system.fpc_initialize_array_record(temp, 0, new TSSL2CipherSuite()); FSSL2ServerCipherSuites = (TSSL2CipherSuite[])system.fpc_setlength_dynarr_jrecord(FSSL2ServerCipherSuites, temp, false);};
          for (i = 0; i <= spl / 3 - 1; i++)
          {
            FSSL2ServerCipherSuites[i].First = (byte)(hello[11 + cl + i * 3] & 255);
            FSSL2ServerCipherSuites[i].Second = (byte)(hello[12 + cl + i * 3] & 255);
            FSSL2ServerCipherSuites[i].Third = (byte)(hello[13 + cl + i * 3] & 255);
          };
          ssl2ChooseCipherSuite();
        };

        FSSL2ConnectionID = (byte[])system.fpc_setlength_dynarr_generic(FSSL2ConnectionID, new byte[csl], false, true);

        if (csl > 0)
        SBUtils.sbMove(hello, 11 + cl + spl, FSSL2ConnectionID, 0, csl);

        FSSL2State = TSSL2State.stServerHelloReceived;

        if (!FNegotiationFailed)
        {
          if (!FRenegotiating)
          ssl2SendClientMasterKey()
            ;
          else
          {
            ssl2GenerateKeys();
            ssl2SendClientFinish();
          };
        };
      }
      else
      {
        FNegotiationFailed = true;
        ssl2SendAlert(TSBAlertDescription.adHandshakeFailure);
        doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adHandshakeFailure), true, false);
        doCloseConnection(TSBCloseReason.crError);
      };
    };
  };

}

protected final void ssl2ParseServerVerify(byte[] Buffer) 
{

  if ((Buffer != null ? Buffer.length : 0) == (FSSL2Challenge != null ? FSSL2Challenge.length : 0) + 1)
  {
    if (!SBUtils.compareMem(Buffer, 1, FSSL2Challenge, 0, FSSL2Challenge.length))
    ssl2Error(TSBAlertDescription.adHandshakeFailure, false)
      ;
    else
    {
      if (!FRenegotiating)
      ssl2SendClientFinish();
    };
  }
  else
  ssl2Error(TSBAlertDescription.adHandshakeFailure, false);

}

protected final void ssl2ParseRequestCertificate(byte[] Buffer) 
{

  byte[] CertBuf = new byte[0];
  byte[] PrivKeyBuf = new byte[0];
  int CertSize = 0;
  int PrivKeySize = 0;
  TElX509Certificate NewCert = null;
  int Size = 0;

  try
  {
    Size = Buffer != null ? Buffer.length : 0;

    if (Size < 2)
    {
      ssl2Error(TSBAlertDescription.adHandshakeFailure, false);
      return;
    };

    // AuthType other than atClientCrypt
    if ((Buffer[1] & 255) != 1)
    ssl2SendAlert(TSBAlertDescription.adHandshakeFailure);

    // Save challenge data
    FSSL2CertificateChallengeData = (byte[])system.fpc_setlength_dynarr_generic(FSSL2CertificateChallengeData, new byte[Size - 2], false, true);
    SBUtils.sbMove(Buffer, 2, FSSL2CertificateChallengeData, 0, Size - 2);

    FCertificateRequestReceived = true;
    // Get key to sign the challenge with
    if ((FClientCertStorage != null) && (FClientCertStorage.getCount() > 0))
    copyClientCertificates()
      ;
    else
    if (FOnCertificateNeededEx.method.code == null)
    {
      CertSize = 4096;
      PrivKeySize = 4096;
      CertBuf = (byte[])system.fpc_setlength_dynarr_generic(CertBuf, new byte[CertSize], false, true);
      PrivKeyBuf = (byte[])system.fpc_setlength_dynarr_generic(PrivKeyBuf, new byte[PrivKeySize], false, true);
      byte[][] tempRef;
      tempRef = new byte[1][]; tempRef[0] = CertBuf; int[] tempRef1; tempRef1 = new int[1]; tempRef1[0] = CertSize; byte[][] tempRef2; tempRef2 = new byte[1][]; tempRef2[0] = PrivKeyBuf; int[] tempRef3; tempRef3 = new int[1]; tempRef3[0] = PrivKeySize; doCertificateNeeded(tempRef, tempRef1, tempRef2, tempRef3, TClientCertificateType.ccRSA); CertBuf = tempRef[0]; CertSize = tempRef1[0]; PrivKeyBuf = tempRef2[0]; PrivKeySize = tempRef3[0];

      if ((CertSize > 0) && (PrivKeySize > 0))
      {
        NewCert = SBX509.certificateFromBuffer(CertBuf);
        NewCert.loadKeyFromBuffer(PrivKeyBuf);
        FClientCertificates.add(NewCert, true);

        ssl2SendClientCertificate();
      }
      else
      {
        doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adBadCertificate), true, false);
        doCloseConnection(TSBCloseReason.crError);
      };
    }
    else
    {
      requestCertificateChain();

      if (FClientCertificates.getCount() <= 0)
      {
        doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adNoCertificate), true, false);
        doCloseConnection(TSBCloseReason.crError);
      }
      else
      ssl2SendClientCertificate();
    };
  }
  finally
  {
    byte[][] tempRef;
    tempRef = new byte[1][]; tempRef[0] = CertBuf; SBUtils.releaseArray(tempRef); CertBuf = tempRef[0];
byte[][] tempRef4;
    tempRef4 = new byte[1][]; tempRef4[0] = PrivKeyBuf; SBUtils.releaseArray(tempRef4); PrivKeyBuf = tempRef4[0];
  };

}

	
	
	protected final void ssl2SendEncrypted(byte[] Buffer)
	{
		byte[] Buf = new byte[0];
		byte[] Mac = new byte[0];
		byte[] TmpBuf = new byte[0];
		int MacSize = 0;
		int AddedSize = 0;
		int Size = 0;
		try
		{
			Size = (Buffer != null ? Buffer.length : 0);
			if (!FOutputCrypto.getIsStreamCipher())
			{
				AddedSize = (FOutputCrypto.getBlockSize() - Size % FOutputCrypto.getBlockSize());
			}
			else
			{
				AddedSize = 0;
			}
			Buf = (byte[])system.fpc_setlength_dynarr_generic(Buf, new byte[Size + AddedSize], false, true);
			SBUtils.sbMove(Buffer, 0, Buf, 0, Size);
			SBRandom.sbRndGenerate(Buf, Size, AddedSize);
			Size += AddedSize;
			MacSize = 16;
			Mac = (byte[])system.fpc_setlength_dynarr_generic(Mac, new byte[MacSize], false, true);
			{
				final TSSL2SequenceNumberOwner arg3pass = TSSL2SequenceNumberOwner.snClient;
				final byte[][] arg4pass = new byte[1][];
				system.fpc_initialize_array_dynarr(arg4pass, 0);
				arg4pass[0] = Mac;
				ssl2CalcMACData(Buf, 0, Size, arg3pass, arg4pass);
				Mac = arg4pass[0];
			}
			MacSize = (Mac != null ? Mac.length : 0);
			TmpBuf = (byte[])system.fpc_setlength_dynarr_generic(TmpBuf, new byte[MacSize + Size], false, true);
			{
				final TElSymmetricCrypto obj1pass = FOutputCrypto;
				final byte[][] obj2pass = new byte[1][];
				system.fpc_initialize_array_dynarr(obj2pass, 0);
				obj2pass[0] = TmpBuf;
				MacSize = obj1pass.encryptUpdate(Mac, 0, MacSize, obj2pass, 0, MacSize);
				TmpBuf = obj2pass[0];
			}
			{
				final TElSymmetricCrypto obj1pass = FOutputCrypto;
				final byte[][] obj2pass = new byte[1][];
				system.fpc_initialize_array_dynarr(obj2pass, 0);
				obj2pass[0] = TmpBuf;
				Size = obj1pass.encryptUpdate(Buf, 0, Size, obj2pass, MacSize, Size);
				TmpBuf = obj2pass[0];
			}
			if (AddedSize == 0)
			{
				ssl2SendOnRecordLayer(SBUtils.cloneArray(TmpBuf, 0, MacSize), SBUtils.cloneArray(
						TmpBuf, MacSize, Size));
			}
			else
			{
				ssl2SendOnRecordLayer(SBUtils.cloneArray(TmpBuf, 0, MacSize), SBUtils.cloneArray(
						TmpBuf, MacSize, Size), SBUtils.emptyArray()
						, (byte)(AddedSize));
			}
		}
		finally
		{
			{
				final byte[][] arg2pass = new byte[1][];
				system.fpc_initialize_array_dynarr(arg2pass, 0);
				arg2pass[0] = Buf;
				SBUtils.releaseArray(arg2pass);
				Buf = arg2pass[0];
			}
			{
				final byte[][] arg2pass = new byte[1][];
				system.fpc_initialize_array_dynarr(arg2pass, 0);
				arg2pass[0] = Mac;
				SBUtils.releaseArray(arg2pass);
				Mac = arg2pass[0];
			}
			{
				final byte[][] arg2pass = new byte[1][];
				system.fpc_initialize_array_dynarr(arg2pass, 0);
				arg2pass[0] = TmpBuf;
				SBUtils.releaseArray(arg2pass);
				TmpBuf = arg2pass[0];
			}
		}
	}
	
	protected final void ssl2SendOnRecordLayer(byte[] Buffer1, byte[] Buffer2)
	{
		int Sum = 0;
		byte[] Header = new byte[0];
		try
		{
			Sum = ((Buffer1 != null ? Buffer1.length : 0) + (Buffer2 != null ? Buffer2.length : 0));
			// Increment the sequence number
			FSSL2ClientSequenceNumber += 1;
			Header = (byte[])system.fpc_setlength_dynarr_generic(Header, new byte[3-1], false, true);
			Header[0] = ((byte)(((Sum >>> 8) & 0x7F) | 0x80));
			Header[1] = (byte)(Sum & 0xFF);
			doSend(Header);
			doSend(Buffer1);
			doSend(Buffer2);
		}
		finally
		{
			{
				final byte[][] arg2pass = new byte[1][];
				system.fpc_initialize_array_dynarr(arg2pass, 0);
				arg2pass[0] = Header;
				SBUtils.releaseArray(arg2pass);
				Header = arg2pass[0];
			}
		}
	}
	
	protected final void ssl2SendOnRecordLayer(byte[] Buffer1, byte[] Buffer2, byte[] Buffer3, byte PadSize)
	{
		short Padding = (short)((int)PadSize & 0xFF);
		int Sum = 0;
		byte[] Header = new byte[0];
		try
		{
			Sum = 0;
			if ((Buffer1 != null ? Buffer1.length : 0) != 0)
			{
				Sum += (Buffer1 != null ? Buffer1.length : 0);
			}
			if ((Buffer2 != null ? Buffer2.length : 0) != 0)
			{
				Sum += (Buffer2 != null ? Buffer2.length : 0);
			}
			if ((Buffer3 != null ? Buffer3.length : 0) != 0)
			{
				Sum += (Buffer3 != null ? Buffer3.length : 0);
			}
			// Increment the sequence number
			FSSL2ClientSequenceNumber += 1;
			Header = (byte[])system.fpc_setlength_dynarr_generic(Header, new byte[4-1], false, true);
			Header[0] = (byte)(((Sum >>> 8) & 0x7F));
			Header[1] = (byte)(Sum & 0xFF);
			Header[2] = (byte)(Padding);
			doSend(Header);
			if ((Buffer1 != null ? Buffer1.length : 0) != 0)
			{
				doSend(Buffer1);
			}
			if ((Buffer2 != null ? Buffer2.length : 0) != 0)
			{
				doSend(Buffer2);
			}
			if ((Buffer3 != null ? Buffer3.length : 0) != 0)
			{
				doSend(Buffer3);
			}
		}
		finally
		{
			{
				final byte[][] arg2pass = new byte[1][];
				system.fpc_initialize_array_dynarr(arg2pass, 0);
				arg2pass[0] = Header;
				SBUtils.releaseArray(arg2pass);
				Header = arg2pass[0];
			}
		}
	}
	
	protected final void ssl2SendOnRecordLayer(int Size)
	{
		byte[] TmpBuf = new byte[0];
		try
		{
			FOutBuffer[0] = (byte)(((Size >>> 8) & 0x7F | 0x80));
			FOutBuffer[1] = (byte)(Size & 0xFF);
			// Increment the sequence number
			FSSL2ClientSequenceNumber += 1;
			TmpBuf = (byte[])system.fpc_setlength_dynarr_generic(TmpBuf, new byte[Size + 2], false, true);
			SBUtils.sbMove(FOutBuffer, 0, TmpBuf, 0, (TmpBuf != null ? TmpBuf.length : 0));
			doSend(TmpBuf);
		}
		finally
		{
			{
				final byte[][] arg2pass = new byte[1][];
				system.fpc_initialize_array_dynarr(arg2pass, 0);
				arg2pass[0] = TmpBuf;
				SBUtils.releaseArray(arg2pass);
				TmpBuf = arg2pass[0];
			}
		}
	}
	
	
	
	protected final void ssl2SendClientFinish()
	{
		byte[] TmpBuf = new byte[0];
		FSSL2State = TSSL2State.stClientFinishedSent;
		FOutBuffer[0] = 0x03;
		try
		{
			SBUtils.sbMove(FSSL2ConnectionID, 0, FOutBuffer, 1, (FSSL2ConnectionID != null ? FSSL2ConnectionID.length : 0));
			TmpBuf = (byte[])system.fpc_setlength_dynarr_generic(TmpBuf, new byte[(FSSL2ConnectionID != null ? FSSL2ConnectionID.length : 0) + 1], false, true);
			SBUtils.sbMove(FOutBuffer, 0, TmpBuf, 0, (TmpBuf != null ? TmpBuf.length : 0));
			ssl2SendEncrypted(TmpBuf);
		}
		finally
		{
			{
				final byte[][] arg2pass = new byte[1][];
				system.fpc_initialize_array_dynarr(arg2pass, 0);
				arg2pass[0] = TmpBuf;
				SBUtils.releaseArray(arg2pass);
				TmpBuf = arg2pass[0];
			}
		}
	}
	
	
	protected final void ssl2SendClientHello()
	{
		int INT1 = 0;
		int SIDLen = 0;
		int L = 0;
		int I = 0;
		FOutBuffer[2] = 0x01;
		FOutBuffer[3] = 0x00;
		// Version, which is set by default
		FOutBuffer[4] = 0x02;
		L = 3 * (FSSL2ClientCipherSuites != null ? FSSL2ClientCipherSuites.length : 0);
		FOutBuffer[5] = (byte)(((L >>> 8) & 0xFF));
		FOutBuffer[6] = (byte)(L & 0xFF);
		if (!FRenegotiating)
		{
			SIDLen = 0;
			FOutBuffer[7] = 0;
			FOutBuffer[8] = 0;
		}
		else
		{
			SIDLen = (FSSL2SessionID != null ? FSSL2SessionID.length : 0);
			FOutBuffer[7] = (byte)(((SIDLen >>> 8) & 0xFF));
			FOutBuffer[8] = (byte)(SIDLen & 0xFF);
		}
		FOutBuffer[9] = 0;
		FOutBuffer[10] = 16;
		// Write cipher suites
		{
			final int arg3pass = (FSSL2ClientCipherSuites != null ? FSSL2ClientCipherSuites.length : 0);
			I = 0;
			I--;
			int forend3;
			forend3 = arg3pass - 1;
			if (I < forend3)
			do
			{
				I++;
				FOutBuffer[11 + 3 * I] = (byte)(FSSL2ClientCipherSuites[I].First & 0xFF);
				FOutBuffer[12 + 3 * I] = (byte)(FSSL2ClientCipherSuites[I].Second & 0xFF);
				FOutBuffer[13 + 3 * I] = (byte)(FSSL2ClientCipherSuites[I].Third & 0xFF);
			}
			while (! (I >= forend3));
		}
		// Specify the session ID
		if (FRenegotiating)
		{
			{
				final int arg3pass = SIDLen;
				I = 0;
				I--;
				int forend3;
				forend3 = arg3pass - 1;
				if (I < forend3)
				do
				{
					I++;
					FOutBuffer[11 + L + I] = (byte)(FSSL2SessionID[I] & 0xFF);
				}
				while (! (I >= forend3));
			}
		}
		// Generate challenge data
		FSSL2Challenge = (byte[])system.fpc_setlength_dynarr_generic(FSSL2Challenge, new byte[16], false, true);
		{
			final int arg3pass = 256;
			I = 1;
			I--;
			do
			{
				I++;
				INT1 = SBRandom.sbRndGenerate(arg3pass);
				FSSL2Challenge[I - 1] = (byte)(INT1 & 0xFF);
			}
			while (! (I >= 16));
		}
		// Write the challenge data
		SBUtils.sbMove(FSSL2Challenge, 0, FOutBuffer, 11 + L + SIDLen, 16);
		FSSL2State = TSSL2State.stClientHelloSent;
		ssl2SendOnRecordLayer(25 + L + SIDLen);
	}
	
	protected final void ssl2SendClientMasterKey()
	{
		byte[] EncryptedKey = new byte[0];
		int I = 0;
		int J = 0;
		int ClearKeyLen = 0;
		int EncryptedKeyLen = 0;
		int KeyArgLen = 0;
		int EncKeyOffset = 0;
		int EncKeyLen = 0;
		TElRSAPublicKeyCrypto Crypto = null;
	Label1:
		for(;;)
		{
			try
			{
				// Generate and encrypt the master key, and send it to the server
				if (FSSL2CurrentCipherSuite.EncryptAlgorithm.fpcOrdinal() == 0x01 || 
				     FSSL2CurrentCipherSuite.EncryptAlgorithm.fpcOrdinal() == 0x02 || 
				     FSSL2CurrentCipherSuite.EncryptAlgorithm.fpcOrdinal() == 0x05)
				{
					// generate the master key of 128 bits
					FSSL2MasterKey = (byte[])system.fpc_setlength_dynarr_generic(FSSL2MasterKey, new byte[16], false, true);
				}
				else
				{
					if (FSSL2CurrentCipherSuite.EncryptAlgorithm.fpcOrdinal() == 0x03)
					{
						// generate the master key of 64 bits
						FSSL2MasterKey = (byte[])system.fpc_setlength_dynarr_generic(FSSL2MasterKey, new byte[8], false, true);
					}
					else
					{
						if (FSSL2CurrentCipherSuite.EncryptAlgorithm.fpcOrdinal() == 0x04)
						{
							// generate the master key of 192 bits
							FSSL2MasterKey = (byte[])system.fpc_setlength_dynarr_generic(FSSL2MasterKey, new byte[24], false, true);
						}
					}
				}
				{
					final int arg1pass = (FSSL2MasterKey != null ? FSSL2MasterKey.length : 0);
					int forvar1 = 0;
					forvar1--;
					if (forvar1 < arg1pass - 1)
					do
					{
						forvar1++;
						I = 1 + SBRandom.sbRndGenerate(254);
						FSSL2MasterKey[forvar1 + 1 - 1] = (byte)(I & 0xFF);
					}
					while (! (forvar1 >= arg1pass - 1));
				}
				try
				{
					ssl2GenerateKeys();
				}
				catch (Exception e)
				{
					if (!SBUtils.defaultExceptionHandler(e))
					{
						ssl2SendAlert(TSBAlertDescription.adHandshakeFailure);
						doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adHandshakeFailure)
								, true, false);
						doCloseConnection(TSBCloseReason.crError);
						break Label1;
					}
					else
					{
						throw e;
					}
				}
				EncryptedKeyLen = 0;
				if (!FSSL2CurrentCipherSuite.Exportable)
				{
					ClearKeyLen = 0;
					EncKeyOffset = 0;
					EncKeyLen = (FSSL2MasterKey != null ? FSSL2MasterKey.length : 0);
				}
				else
				{
					ClearKeyLen = 11;
					EncKeyOffset = (FSSL2MasterKey != null ? FSSL2MasterKey.length : 0) - 4 - 1;
					EncKeyLen = 5;
				}
				try
				{
					Crypto = new TElRSAPublicKeyCrypto();
					try
					{
						Crypto.setKeyMaterial(FRSAParams);
						Crypto.setCryptoType(TSBRSAPublicKeyCryptoType.rsapktPKCS1);
						EncryptedKeyLen = (EncryptedKeyLen) + Crypto.encrypt(FSSL2MasterKey, EncKeyOffset, EncKeyLen, EncryptedKey, 0, EncryptedKeyLen);
						EncryptedKey = (byte[])system.fpc_setlength_dynarr_generic(EncryptedKey, new byte[EncryptedKeyLen], false, true);
						EncryptedKeyLen = (0) + Crypto.encrypt(FSSL2MasterKey, EncKeyOffset, EncKeyLen, EncryptedKey, 0, EncryptedKeyLen);
					}
					finally
					{
						{
							Object[] victimTemp = new Object[1];
							victimTemp[0] = Crypto;
							SBUtils.freeAndNil(victimTemp);
							Crypto = (TElRSAPublicKeyCrypto)victimTemp[0];
						}
					}
				}
				catch (Exception e)
				{
					if (!SBUtils.defaultExceptionHandler(e))
					{
						ssl2SendAlert(TSBAlertDescription.adHandshakeFailure);
						doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adHandshakeFailure)
								, true, false);
						doCloseConnection(TSBCloseReason.crError);
						break Label1;
					}
					else
					{
						throw e;
					}
				}
				FOutBuffer[2] = 0x02;
				// Specify the cipher suite to be used
				FOutBuffer[3] = (byte)(FSSL2ServerCipherSuites[0].First & 0xFF);
				FOutBuffer[4] = (byte)(FSSL2ServerCipherSuites[0].Second & 0xFF);
				FOutBuffer[5] = (byte)(FSSL2ServerCipherSuites[0].Third & 0xFF);
				// Specify the clear key length (length of the part of the master key that should not be encrypted)
				FOutBuffer[6] = (byte)((ClearKeyLen >>> 8) & 0xFF);
				FOutBuffer[7] = (byte)(ClearKeyLen & 0xFF);
				// Specify the length of the encrypted key data
				FOutBuffer[8] = (byte)(EncryptedKeyLen >>> 8 & 0xFF);
				FOutBuffer[9] = (byte)(EncryptedKeyLen & 0xFF);
				// Specify the length of the argument to the encryption algorithm (vector)
				if (FSSL2CurrentCipherSuite.EncryptAlgorithm.fpcOrdinal() == 0x02 || 
				     FSSL2CurrentCipherSuite.EncryptAlgorithm.fpcOrdinal() == 0x05 || 
				     FSSL2CurrentCipherSuite.EncryptAlgorithm.fpcOrdinal() == 0x04 || 
				     FSSL2CurrentCipherSuite.EncryptAlgorithm.fpcOrdinal() == 0x03)
				{
					// block cipher
					KeyArgLen = 8;
				}
				else
				{
					if (FSSL2CurrentCipherSuite.EncryptAlgorithm.fpcOrdinal() == 0x01)
					{
						// stream cipher
						KeyArgLen = 0;
					}
					else
					{
						// Null
						KeyArgLen = 0;
					}
				}
				FOutBuffer[10] = (byte)((KeyArgLen >>> 8) & 0xFF);
				FOutBuffer[11] = (byte)(KeyArgLen & 0xFF);
				// Specify the clear part of the master key
				SBUtils.sbMove(FSSL2MasterKey, 0, FOutBuffer, 12, ClearKeyLen);
				J = 12 + ClearKeyLen;
				// Specify the encrypted part of the master key
				SBUtils.sbMove(EncryptedKey, 0, FOutBuffer, J, EncryptedKeyLen);
				J += EncryptedKeyLen;
				if (KeyArgLen > 0)
				{
					// Specify the argument to the encryption algorithm (Init. vector)
					SBUtils.sbMove(FSSL2InitVector, 0, FOutBuffer, 12 + ClearKeyLen + EncryptedKeyLen, KeyArgLen);
				}
				FSSL2State = TSSL2State.stClientMasterKeySent;
				ssl2SendOnRecordLayer(J - 2 + KeyArgLen);
				return;
			}
			finally
			{
				{
					final byte[][] arg2pass = new byte[1][];
					system.fpc_initialize_array_dynarr(arg2pass, 0);
					arg2pass[0] = EncryptedKey;
					SBUtils.releaseArray(arg2pass);
					EncryptedKey = arg2pass[0];
				}
			}
		}
	}
    
    protected final void ssl2SendClientCertificate()
    {
        byte[] PK, Md5Hash, RespArr, TmpBuf;
        PK = new byte[0];
        Md5Hash = new byte[0];
        RespArr = new byte[0];
        TmpBuf = new byte[0];
        
        int J =0;
        int Len = 0;
        int CertSize = 0;    
        TElX509Certificate Cert = null;
        TElRSAPublicKeyCrypto Crypto = null;
        TElRSAKeyMaterial KeyMaterial = null;
        TElHashFunction HashFunc = null;
        try
        {
            PK = SBUtils.sbConcatArrays(
                FSSL2ClientReadKey, FSSL2ClientWriteKey);
            J = PK != null ? PK.length : 0;
            PK = (byte[])system.fpc_setlength_dynarr_generic(
                PK, new byte[J + 
                      (FSSL2CertificateChallengeData != null ? FSSL2CertificateChallengeData.length : 0) +
                      (FSSL2ServerCertificate != null ? FSSL2ServerCertificate.length : 0)], false, true);

            SBUtils.sbMove(FSSL2CertificateChallengeData, 0, PK, J, 
                FSSL2CertificateChallengeData != null ? FSSL2CertificateChallengeData.length : 0);

            SBUtils.sbMove(FSSL2ServerCertificate, 0, PK, J + 
                (FSSL2CertificateChallengeData != null ? FSSL2CertificateChallengeData.length : 0), 
                FSSL2ServerCertificate != null ? FSSL2ServerCertificate.length : 0);

            // MD5 digest algorithm
            HashFunc = new TElHashFunction(28930, 
                (TElCustomCryptoProvider)null);
            try
            {
                HashFunc.update(PK, 0, PK != null ? PK.length : 0);
                Md5Hash = HashFunc.finish();
            }
            finally
            {
                Object[] TempObjects = new Object[1];
                TempObjects[0] = HashFunc;
                SBUtils.freeAndNil(TempObjects);
                HashFunc = (TElHashFunction)TempObjects[0];
            }
            Cert = ((TElCustomCertStorage)FClientCertificates).getCertificate(0);
            try
            {
                KeyMaterial = new TElRSAKeyMaterial();
                try
                {
                    KeyMaterial.assign(Cert.getKeyMaterial());
                    Crypto = new TElRSAPublicKeyCrypto(TByteArrayConst.assign(
                        SBConstants.SB_OID_MD5_RSAENCRYPTION), null);
                    try
                    {
                        Crypto.setKeyMaterial(KeyMaterial);
                        Crypto.setInputIsHash(true);
                        Crypto.setUseAlgorithmPrefix(true);
                        Crypto.setCryptoType(TSBRSAPublicKeyCryptoType.rsapktPKCS1);
                        Len = 0;
                        Len = Crypto.signDetached(Md5Hash, 0, Md5Hash != null ? Md5Hash.length : 0, 
                            RespArr, 0, Len);
                        RespArr = (byte[])system.fpc_setlength_dynarr_generic(
                            RespArr, new byte[Len], false, true);
                        Len = Crypto.signDetached(Md5Hash, 0, Md5Hash != null ? Md5Hash.length : 0, 
                            RespArr, 0, Len);
                        RespArr = (byte[])system.fpc_setlength_dynarr_generic(
                            RespArr, new byte[Len], false, true);
                    }
                    finally
                    {
                        Object[] TempObjects1 = new Object[1];
                        TempObjects1[0] = Crypto;
                        SBUtils.freeAndNil(TempObjects1);
                        Crypto = (TElRSAPublicKeyCrypto)TempObjects1[0];
                    }
                }
                finally
                {
                    Object[] TempObjects2 = new Object[1];
                    TempObjects2[0] = KeyMaterial;
                    SBUtils.freeAndNil(TempObjects2);
                    KeyMaterial = (TElRSAKeyMaterial)TempObjects2[0];
                }
            }
            catch(Exception TmpE)
            {
                if (SBUtils.defaultExceptionHandler(TmpE))
                {
                	throw TmpE;
                }
                Len = 0;
            }
            CertSize = (int)SBUtils.min(Cert.getCertificateSize(), 
                65530 - (RespArr != null ? RespArr.length : 0));
            // SSL2 client-certificate message with an X.509 certificate
            FOutBuffer[0] = 8;
            FOutBuffer[1] = 1;
            FOutBuffer[2] = (byte)((CertSize >>>8) & 0xff);
            FOutBuffer[3] = (byte)((CertSize & 0xff) & 0xff);
            FOutBuffer[4] = (byte)((Len >>>8) & 0xff);
            FOutBuffer[5] = (byte)((Len & 0xff) & 0xff);
            SBUtils.sbMove(Cert.getCertificateBinary(), 0, FOutBuffer, 6, CertSize);
            SBUtils.sbMove(RespArr, 0, FOutBuffer, CertSize + 6, RespArr != null ? RespArr.length : 0);
            TmpBuf = (byte[])system.fpc_setlength_dynarr_generic(
                TmpBuf, new byte[CertSize + 6 + (RespArr != null ? RespArr.length : 0)], false, true);
            SBUtils.sbMove(FOutBuffer, 0, TmpBuf, 0, TmpBuf != null ? TmpBuf.length : 0);
            ssl2SendEncrypted(TmpBuf);
        }
        finally
        {
            byte[][] TempArray =  new byte[1][];
            TempArray[0] = PK;
            SBUtils.releaseArray(TempArray);
            PK = TempArray[0];
            TempArray[0] = Md5Hash;
            SBUtils.releaseArray(TempArray);
            Md5Hash = TempArray[0];
            TempArray[0] = RespArr;
            SBUtils.releaseArray(TempArray);
            RespArr = TempArray[0];
            TempArray[0] = TmpBuf;
            SBUtils.releaseArray(TempArray);
            TmpBuf = TempArray[0];
        }
    }  

    protected final void ssl2SendAlert(TSBAlertDescription AlertDescription)
    {
        byte[] Buf;
        Buf = new byte[0];
        Buf = (byte[])system.fpc_setlength_dynarr_generic(Buf, new byte[2], false, true);
        // SSL2 error message and its error code
        Buf[0] = 0;
        switch (AlertDescription.fpcOrdinal())
        {
            case 1:
            case 2:
            case 3:
            case 6:
                Buf[1] = 1;
                break;
            case 7:
                Buf[1] = 2;
                break;
            case 8:
            case 11:
            case 12:
                Buf[1] = 4;
                break;
            case 9:
                Buf[1] = 6;
                break;
            case 20:
                Buf[1] = 71;
                break;
            default:
                Buf[1] = 0;
                break;
        }
        if (FSSL2State.fpcOrdinal() != 7)
        {
            ssl2SendOnRecordLayer(Buf, SBUtils.emptyArray());
        }
        else
        {
            ssl2SendEncrypted(Buf);
        }
    }

    protected final void ssl3Init()
    {
        super.FSSLVersion.Major = 3;
        super.FSSLVersion.Minor = 0;
        ssl3GetCipherSuites();
        if ((super.FVersions &4) == 4)
        {
            tls1GetCipherSuites();
        }
        FSSL3State = TSSL3State.st3Alone;
        FTLS1State = TSSL3State.st3Alone;
        FSSL3ClientSeqNum = 0;
        FSSL3ServerSeqNum = 0;
        FByteHandshakeBufferIndex = 0;
        FHandshakeBufferToSecretIndex = 0;
        FByteBufferIndex = 0;
        FByteBufferNeeded = 5;
        FSSL3ReceiveState = TSBReceiveState.rsRecordHeaderWanted;
        super.FVersion = 2;
        FKeyAvailable = false;
    }

    protected final void ssl3DeInit()
    {
        FSessionClosed = true;
        ssl3SendAlert(TSBAlertLevel.alWarning, TSBAlertDescription.adCloseNotify);
    }

    protected final void ssl3Negotiate()
    {
        if ((super.FVersions &4) != 4 )
        {
            ssl3SendClientHello();
        }
        else
        {
            ssl3TLS1SendClientHello();
        }
    }

    protected final void ssl3SendOnRecordLayer(TSSL3ContentType ContentType,
        byte[] Buffer)
    {
        byte[] TmpBuf;
        TmpBuf = new byte[0];
        try
        {
            TmpBuf = (byte[])system.fpc_setlength_dynarr_generic(TmpBuf, 
                new byte[(Buffer != null ? Buffer.length : 0) + 5], false, true);
            TmpBuf[0] = (byte)((SBSSLClient.SSL3ContentTypes[ContentType.fpcOrdinal()]) & 0xff);
            TmpBuf[1] = 3;
            // don't look for message's length >2^16 !
            TmpBuf[2] = 0;
            TmpBuf[3] = (byte)(((Buffer != null ? Buffer.length : 0) >>> 8) & 0xff);
            TmpBuf[4] = (byte)(((Buffer != null ? Buffer.length : 0) & 0xff) & 0xff);
            SBUtils.sbMove(Buffer, 0, TmpBuf, 5, Buffer != null ? Buffer.length : 0);
            doSend(TmpBuf);
            FSSL3ClientSeqNum++;
        }
        finally
        {
            byte[][] TempArray =  new byte[1][];
            TempArray[0] = TmpBuf;
            SBUtils.releaseArray(TempArray);
            TmpBuf = TempArray[0];
        }
    }
  
    
    protected final void ssl3SendOnRecordLayer(TSSL3ContentType ContentType,
        byte[] Buffer1, byte[] Buffer2)
    {
        byte[] HeaderBuf;
        int Len1 = 0;
        int Len2 = 0;
        HeaderBuf = new byte[0];
        // don't look for message's length >2^16 !
        HeaderBuf = (byte[])system.fpc_setlength_dynarr_generic(
            HeaderBuf, new byte[5], false, true);
        HeaderBuf[0] = (byte)((SBSSLClient.SSL3ContentTypes[ContentType.fpcOrdinal()]) & 0xff);
        HeaderBuf[1] = (byte)3;
        HeaderBuf[2] = 0;
        HeaderBuf[3] = (byte)((((Buffer1 != null ? Buffer1.length : 0) + (Buffer2 != null ? Buffer2.length : 0)) >>> 8) & 0xff);
        HeaderBuf[4] = (byte)((((Buffer1 != null ? Buffer1.length : 0) + (Buffer2 != null ? Buffer2.length : 0)) & 0xff) & 0xff);
        Len1 = Buffer1 != null ? Buffer1.length : 0;
        Len2 = Buffer2 != null ? Buffer2.length : 0;
        FSSL3ClientSeqNum++;
        HeaderBuf = (byte[])system.fpc_setlength_dynarr_generic(
            HeaderBuf, new byte[(Len1 + Len2 + 5)], false, true);
        SBUtils.sbMove(Buffer1, 0, HeaderBuf, 5, Len1);
        SBUtils.sbMove(Buffer2, 0, HeaderBuf, 5 + Len1, Len2);
        doSend(HeaderBuf);
    }

    protected final void ssl3SendOnChangeCipherSpecLayer()
    {
        FSSL3State = TSSL3State.st3ClientChangeCipherSpecSent;
        if (!FSecureHandshake)
        {
            FSSL3ClientSeqNum = 0;
        }
        if (FRenegotiating)
        {
            FSSL3ClientSeqNum = -1;
        }
        FOutBuffer[5] = 1;
        if (!FSecureHandshake)
        {
            ssl3SendOnRecordLayer(TSSL3ContentType.ctChangeCipherSpec,
                SBUtils.getByteArrayFromByte((byte)(FOutBuffer[5] & 0xff)));
        }
        else
        {
            ssl3SendEncrypted(TSSL3ContentType.ctChangeCipherSpec, 1);
        }
    }

    protected final void ssl3SendOnHandshakeLayer(TSSL3HandshakeType HandshakeType,
        byte[] Buffer)
    {
        byte[] TmpBuf;
        TmpBuf = new byte[0];
        
        int Len = 0;
        try
        {
            Len = Buffer != null ? Buffer.length : 0; 
            FOutBuffer[5] = (byte)((SBSSLClient.SSL3HandshakeTypes[
                HandshakeType.fpcOrdinal()]) & 0xff);
            FOutBuffer[6] = (byte)((Len >>> 16) & 0xff);
            FOutBuffer[7] = (byte)(((Len >>> 8) & 0xff) & 0xff);
            FOutBuffer[8] = (byte)(((Len & 0xff) & 0xff) & 0xff);
            TmpBuf = (byte[])system.fpc_setlength_dynarr_generic(
                TmpBuf, new byte[4], false, true);
            SBUtils.sbMove(FOutBuffer, 5, TmpBuf, 0, 4);
            ssl3AddToHash(TmpBuf);
            ssl3AddToHash(Buffer);
            if (HandshakeType.fpcOrdinal() != 9)
            {
                if (!FSecureHandshake)
                {
                    ssl3SendOnRecordLayer(TSSL3ContentType.ctHandshake, TmpBuf, Buffer);
                }
                else
                {
                    ssl3SendEncryptedHandshake(TmpBuf, Buffer);
                }
            }
            else
            {
                ssl3SendEncrypted (TSSL3ContentType.ctHandshake, Len + 4);
            }
        }
        finally
        {
            byte[][] TempArray =  new byte[1][];
            TempArray[0] = TmpBuf;
            SBUtils.releaseArray(TempArray);
            TmpBuf = TempArray[0];
        }
    }

    protected final void ssl3SendAlert(TSBAlertLevel AlertLevel,
        TSBAlertDescription AlertDescription)
    {
        byte[] TmpBuf;
        TmpBuf = new byte[0];
        TmpBuf = (byte[])system.fpc_setlength_dynarr_generic(TmpBuf, new byte[2], false, true);
        if (AlertLevel.fpcOrdinal() != 0)
        {
            FOutBuffer[5] = 2;
        }
        else
        {
            FOutBuffer[5] = 1;
        }
        switch (AlertDescription.fpcOrdinal())
        {
            case 0:
                FOutBuffer[6] = 0;
                break;
            case 1:
                FOutBuffer[6] = 10;
                break;
            case 2:
                FOutBuffer[6] = 20;
                break;
            case 5:
                FOutBuffer[6] = 30;
                break;
            case 6:
                FOutBuffer[6] = 40;
                break;
            case 7:
                FOutBuffer[6] = 41;
                break;
            case 8:
                FOutBuffer[6] = 42;
                break;
            case 9:
                FOutBuffer[6] = 43;
                break;
            case 10:
                FOutBuffer[6] = 44;
                break;
            case 11:
                FOutBuffer[6] = 45;
                break;
            case 12:
                FOutBuffer[6] = 46;
                break;
            case 13:
                FOutBuffer[6] = 47;
                break;
            case 20:
                FOutBuffer[6] = 71;
                break;
        }
        // states 9 to 12 send the alert encrypted
        int StateOrdinal = FSSL3State.fpcOrdinal();
        if (StateOrdinal < 9 || StateOrdinal > 12)
        {
            TmpBuf[0] = (byte)(FOutBuffer[5] & 0xff);
            TmpBuf[1] = (byte)(FOutBuffer[6] & 0xff);
            ssl3SendOnRecordLayer(TSSL3ContentType.ctAlert, TmpBuf);
        }
        else
        {
            ssl3SendEncrypted(TSSL3ContentType.ctAlert, 2);
        }
        if ((AlertLevel == TSBAlertLevel.alWarning) && 
            (AlertDescription == TSBAlertDescription.adCloseNotify))
        {
            doCloseConnection(TSBCloseReason.crClose);
        }
    }

	/**
	 * Builds the ClientHello body in FOutBuffer from offset 9, then sends bytes 9 onward. It
	 * carries a fallback signalling suite only when the fallback flag is set and FSecureHandshake
	 * is false.
	 */
	protected final void ssl3SendClientHello() {
		byte[] tmpBuf = new byte[0];
			int i = 0, n = 0, scsvLen = 0, sidSize = 0;
			boolean includeFallbackSCSV = false;
			int fallbackSCSVIdx = 0;
			try {
				//send ClientHello
				//[protocol version]
				//[random]
				//[session ID length]
				//[session ID] - if re-negotiating
				//[length cipher suites]
				//[cipher suites]
				//[fallback SCSV] - if this is a fallback connection
				//[NULL compression]
				if (!FSecureHandshake && FExtensions.getFallbackConnection()) {
					includeFallbackSCSV = true;
				} else {
					includeFallbackSCSV = false;
				}
					FOutBuffer[9] = (byte)(FSSLVersion.Major & 0xFF);
					FOutBuffer[10] = (byte)(FSSLVersion.Minor & 0xFF);
	
				// The highest offered version is kept because the RSA premaster secret later
				// starts with these two bytes, not with the negotiated version.
				FClientMaxVersion.Major = (byte)(FSSLVersion.Major & 0xFF);
				FClientMaxVersion.Minor = (byte)(FSSLVersion.Minor & 0xFF);
	
				i = -1;
				// The do-while runs for i = 0..31, filling the 32-byte client random at offsets
				// 11..42 and keeping a copy for key derivation.
				do
				{
					++i;
					n = SBRandom.sbRndGenerate(0);
					FSSL3ClientRandom[i] = (byte)(n & 0xFF);
					FOutBuffer[9 + 2 + i] = (byte) (FSSL3ClientRandom[i] & 0xFF);
				}
				while (!(i >= 31));
	
				// A fresh handshake always sends an empty session ID. Renegotiation resends
				// FSSL3SessionID, and sidSize shifts every later offset.
				if (!FRenegotiating) {
					FOutBuffer[43] = 0;
				} else {
					n = (FSSL3SessionID != null ? FSSL3SessionID.length : 0);
					FOutBuffer[43] = (byte)(n & 0xFF);
					for (i = 0; i <= ((FSSL3SessionID != null ? FSSL3SessionID.length : 0) - 1); i++ ) {
						FOutBuffer[44 + i] = (byte) (FSSL3SessionID[i] & 0xFF);
					}
					sidSize = (FSSL3SessionID != null ? FSSL3SessionID.length : 0);
				}
				n = ((FSSL3CipherSuites != null ? FSSL3CipherSuites.length : 0) << 1) & 0xFFFF;
				scsvLen = 0;
				if (includeFallbackSCSV) {
					scsvLen += 2;
				}
				// The declared cipher-suite length includes the 2 SCSV bytes. With 5 suites plus
				// SCSV it is 10 + 2 = 12.
				FOutBuffer[44 + sidSize] = (byte)((n + scsvLen >>> 8) & 0xFF);
				FOutBuffer[44 + sidSize + 1] = (byte)((n + scsvLen) & 0xFF);
				for (i = 0; i <= (n >>> 1) - 1; i++) {
					FOutBuffer[44 + sidSize + 2 + (i << 1)] = (byte)(FSSL3CipherSuites[i].First & 0xFF);
					FOutBuffer[44 + sidSize + 2 + (i << 1) + 1] = (byte)(FSSL3CipherSuites[i].Second & 0xFF);
				}
				fallbackSCSVIdx = 0;
				if (includeFallbackSCSV) {
					// The bytes 0x56 0x00 are the fallback signalling suite. They go right after
					// the real suites, so they are listed last.
					FOutBuffer[fallbackSCSVIdx + (44 + sidSize + 2 + n)] = 0x56;
					FOutBuffer[fallbackSCSVIdx + (44 + sidSize + 2 + n + 1)] = 0;
					fallbackSCSVIdx += 2;
				}
				// From here n counts the SCSV bytes too, so the compression bytes and the total
				// length include them.
				n = (n + fallbackSCSVIdx) & 0xFFFF;
				// One compression method, the null method 0.
				FOutBuffer[44 + sidSize + 2 + n] = 1;
				FOutBuffer[44 + sidSize + 2 + n + 1] = 0;
				FSSL3State = TSSL3State.st3ClientHelloSent;
	
				if (FSecureHandshake) {
					FSSL3CurrentCipherSuite.fpcDeepCopy(FSSL3PrevCipherSuite);
				}
				// The body is 2 version + 32 random + 1 + sidSize + 2 + n + 2 compression bytes =
				// 39 + sidSize + n. For example, no session ID and 12 suite bytes give 51.
				tmpBuf = (byte []) system.fpc_setlength_dynarr_generic(tmpBuf, new byte [39 + sidSize + n], false, true);
				SBUtils.sbMove(FOutBuffer, 9, tmpBuf, 0, (tmpBuf != null ? tmpBuf.length : 0));
				ssl3SendOnHandshakeLayer(TSSL3HandshakeType.htClientHello, tmpBuf);
			} finally {
				byte[][] tempVar = new byte[1][];
				system.fpc_initialize_array_dynarr(tempVar, 0);
				tempVar[0] = tmpBuf;
				SBUtils.releaseArray(tempVar);
				tmpBuf = tempVar[0];
			}
	}

	/**
	 * Sends a ClientHello that offers OldSessionID for resumption. It never adds the fallback
	 * suite. Its length is computed as in the overload above, e.g. a 32-byte ID and 10 suites give
	 * 39 + 32 + 20 = 91 bytes.
	 */
	protected final void ssl3SendClientHello(byte[] OldSessionID) {
		byte[] tmpBuf = new byte[0];
			int i = 0, n = 0, sidSize = 0;
			try {
				//send ClientHello
				//[protocol version]
				//[random]
				//[session ID length]
				//[session ID] - the old one
				//[length cipher suites]
				//[cipher suites]
				//[NULL compression]
	
					FOutBuffer[9] = (byte)(FSSLVersion.Major & 0xFF);
					FOutBuffer[10] = (byte)(FSSLVersion.Minor & 0xFF);
	
				FClientMaxVersion.Major = (byte)(FSSLVersion.Major & 0xFF);
				FClientMaxVersion.Minor = (byte)(FSSLVersion.Minor & 0xFF);
	
				i = -1;
				do
				{
					++i;
					n = SBRandom.sbRndGenerate(256);
					FSSL3ClientRandom[i] = (byte)(n & 0xFF);
					FOutBuffer[9 + 2 + i] = (byte) (FSSL3ClientRandom[i] & 0xFF);
				}
				while (!(i >= 31));
	
				sidSize = (OldSessionID != null ? OldSessionID.length : 0) & 0xFFFF;
				FOutBuffer[43] = (byte) (sidSize & 0xFF);
				for (i = 0; i <= sidSize - 1; i++) {
					FOutBuffer[44 + i] = (byte) (OldSessionID[i] & 0xFF);
				}
	
				n = ((FSSL3CipherSuites != null ? FSSL3CipherSuites.length : 0) << 1) & 0xFFFF;
				FOutBuffer[44 + sidSize] = (byte)(n >>> 8 & 0xFF);
				FOutBuffer[44 + sidSize + 1] = (byte)(n & 0xFF);
				for (i = 0; i <= (n >>> 1) - 1; i++) {
					FOutBuffer[44 + sidSize + 2 + (i << 1)] = (byte)(FSSL3CipherSuites[i].First & 0xFF);
					FOutBuffer[44 + sidSize + 2 + (i << 1) + 1] = (byte)(FSSL3CipherSuites[i].Second & 0xFF);
				}
				FOutBuffer[44 + sidSize + 2 + n] = 1;
				FOutBuffer[44 + sidSize + 2 + n + 1] = 0;
				FSSL3State = TSSL3State.st3ClientHelloSent;
	
				tmpBuf = (byte []) system.fpc_setlength_dynarr_generic(tmpBuf, new byte [39 + sidSize + n], false, true);
				SBUtils.sbMove(FOutBuffer, 9, tmpBuf, 0, (tmpBuf != null ? tmpBuf.length : 0));
				ssl3SendOnHandshakeLayer(TSSL3HandshakeType.htClientHello, tmpBuf);
			} finally {
				byte[][] tempVar = new byte[1][];
				system.fpc_initialize_array_dynarr(tempVar, 0);
				tempVar[0] = tmpBuf;
				SBUtils.releaseArray(tempVar);
				tmpBuf = tempVar[0];
			}
	}

	/**
	 * Sends ClientKeyExchange for the current suite's key exchange. Ordinal 1 is RSA, and 2 to 4
	 * are Diffie-Hellman. Any other ordinal sends nothing.
	 */
	protected final void ssl3SendClientKeyExchange() {
		byte[] EncPMS = new byte[0];
		byte[] DecPMS = new byte[0];
		byte[] tmpBuf = new byte[0];
		int i = 0, n1 = 0, EncPMSLen = 0, DecPMSLen = 0;
		TElRSAPublicKeyCrypto Crypt = null;
		TElDHPublicKeyCrypto DHCrypt = null;
		try {
			// key exchange algorithm 1 uses RSA, 2 to 4 use Diffie-Hellman
			if (FSSL3CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 1) {
				//send premaster secret
				//set protocol version
					FSSL3PreMasterSecret[0] = (byte)(FClientMaxVersion.Major & 0xFF);
					FSSL3PreMasterSecret[1] = (byte)(FClientMaxVersion.Minor & 0xFF);
				//fill with random data
				i = 2 - 1;
				// Bytes 2..47 are filled, giving a 48-byte premaster secret whose first two bytes
				// are the client's maximum version.
				do
				{
					++i;
					n1 = SBRandom.sbRndGenerate(255) + 1;
					FSSL3PreMasterSecret[i] = (byte)(n1 & 0xFF);
				}
				while (!(i >= 47));

				try {
					Crypt = new TElRSAPublicKeyCrypto();
					try {
						Crypt.setKeyMaterial(FRSAParams);
						Crypt.setCryptoType(TSBRSAPublicKeyCryptoType.rsapktPKCS1);
						EncPMSLen = 0;
						// The first call, with zero output length, only yields the needed size.
						// The second call encrypts into the buffer sized from it.
						EncPMSLen = Crypt.encrypt(FSSL3PreMasterSecret, 0, 0 + 48, EncPMS, 0, EncPMSLen);
						EncPMS = (byte []) system.fpc_setlength_dynarr_generic(EncPMS, new byte [EncPMSLen], false, true);
						EncPMSLen = Crypt.encrypt(FSSL3PreMasterSecret, 0, 0 + 48, EncPMS, 0, EncPMSLen);
						// unless option bit 4 is set, left-pad the encrypted secret with zeros to the modulus length
						if ((super.FOptions & 4) == 0) {
							int pubModulusLen = 0;
							byte[] publicModulus = FRSAParams.getPublicModulus();
							pubModulusLen = (publicModulus != null ? publicModulus.length : 0);
							// A result shorter than the modulus is shifted right and zero-filled
							// on the left. For example, 255 bytes under a 256-byte modulus gains
							// one leading zero.
							if (pubModulusLen > EncPMSLen) {
								EncPMS = (byte []) system.fpc_setlength_dynarr_generic(EncPMS, new byte [pubModulusLen], false, true);
								SBUtils.sbMove(EncPMS, 0, EncPMS, pubModulusLen - EncPMSLen, EncPMSLen);
								SBUtils.fillChar(EncPMS, pubModulusLen - EncPMSLen, (byte) 0, 0);
								EncPMSLen = pubModulusLen;
							}
						}
					} finally {
                        Object[] tempVar = new Object[1];
                        tempVar[0] = Crypt;
                        SBUtils.freeAndNil(tempVar);
                        Crypt = (TElRSAPublicKeyCrypto)tempVar[0];
					}
				} catch (java.lang.Exception e) {
					if (SBUtils.defaultExceptionHandler(e))
					{
						throw e;
					}
					EncPMSLen = 0;
				}

				// The RSA message has no 2-byte length prefix before the encrypted secret.
				SBUtils.sbMove(EncPMS, 0, FOutBuffer, 9, EncPMSLen);

				tmpBuf = (byte []) system.fpc_setlength_dynarr_generic(tmpBuf, new byte [EncPMSLen], false, true);
				SBUtils.sbMove(FOutBuffer, 9, tmpBuf, 0, (tmpBuf != null ? tmpBuf.length : 0));

				ssl3SendOnHandshakeLayer(TSSL3HandshakeType.htClientKeyExchange, tmpBuf);
			}
			else {
				if ((FSSL3CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 3) 
						|| (FSSL3CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 2) 
						|| (FSSL3CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 4)) {

					//fill with random data
					i = -1;
					// The DH branch overwrites all 48 bytes with random data, including the
					// version bytes.
					do
					{
						++i;
						n1 = (SBRandom.sbRndGenerate(255) + 1);
						FSSL3PreMasterSecret[i] = (byte)(n1 & 0xFF);
					}
					while (!(i >= 47));

					try {
						DHCrypt = new TElDHPublicKeyCrypto();
						try {
							DHCrypt.setKeyMaterial(FDHParams);
							DHCrypt.setCryptoType(TSBDHPublicKeyCryptoType.dhpktRaw);
							EncPMSLen = 0;
							// encrypt yields the public value that is sent. decrypt yields the
							// shared secret, which becomes FSSL3DHPreMasterSecret.
							EncPMSLen = DHCrypt.encrypt(FSSL3PreMasterSecret, 0, 0 + 48, EncPMS, 0, EncPMSLen);
							EncPMS = (byte []) system.fpc_setlength_dynarr_generic(EncPMS, new byte [EncPMSLen], false, true);
							EncPMSLen = DHCrypt.encrypt(FSSL3PreMasterSecret, 0, 0 + 48, EncPMS, 0, EncPMSLen);
							DecPMSLen = 0;
							DecPMSLen = DHCrypt.decrypt(FSSL3PreMasterSecret, 0, 0 + 48, DecPMS, 0, DecPMSLen);
							DecPMS = (byte []) system.fpc_setlength_dynarr_generic(DecPMS, new byte [DecPMSLen], false, true);
							DecPMSLen = DHCrypt.decrypt(FSSL3PreMasterSecret, 0, 0 + 48, DecPMS, 0, DecPMSLen);
							FSSL3DHPreMasterSecret = (byte []) system.fpc_setlength_dynarr_generic(FSSL3DHPreMasterSecret, new byte [DecPMSLen], false, true);
							SBUtils.sbMove(DecPMS, 0, FSSL3DHPreMasterSecret, 0, DecPMSLen);
							// Leading zero bytes of the shared secret are dropped before it is
							// used as the premaster secret.
							FSSL3DHPreMasterSecret = SBUtils.trimLeadingZeros(FSSL3DHPreMasterSecret);
						} finally {
                            Object[] dhCryptHolder = new Object[1];
                            dhCryptHolder[0] = DHCrypt;
                            SBUtils.freeAndNil(dhCryptHolder);
                            DHCrypt = (TElDHPublicKeyCrypto) dhCryptHolder[0];
						}
					} catch (java.lang.Exception e1) {
						if (SBUtils.defaultExceptionHandler(e1)) {
							throw e1;
						}
						EncPMSLen = 0;
					}

					// The DH public value is sent with a 2-byte big-endian length. For example,
					// 128 bytes are written as 0x00 0x80.
					FOutBuffer[10] = (byte)(EncPMSLen & 0xFF);
					FOutBuffer[9] = (byte)(EncPMSLen >>> 8 & 0xFF);
					SBUtils.sbMove(EncPMS, 0, FOutBuffer, 9 + 2, EncPMSLen);

					tmpBuf = (byte []) system.fpc_setlength_dynarr_generic(tmpBuf, new byte [EncPMSLen + 2], false, true);
					SBUtils.sbMove(FOutBuffer, 9, tmpBuf, 0, (tmpBuf != null ? tmpBuf.length : 0));
					ssl3SendOnHandshakeLayer(TSSL3HandshakeType.htClientKeyExchange, tmpBuf);
				}
			}
		} finally {
			byte[][] encPMSHolder = new byte[1][];
			system.fpc_initialize_array_dynarr(encPMSHolder, 0);
			encPMSHolder[0] = EncPMS;
			SBUtils.releaseArray(encPMSHolder);
			EncPMS = encPMSHolder[0];
			byte[][] decPMSHolder = new byte[1][];
			system.fpc_initialize_array_dynarr(decPMSHolder, 0);
			decPMSHolder[0] = DecPMS;
			SBUtils.releaseArray(decPMSHolder);
			DecPMS = decPMSHolder[0];
			byte[][] tmpBufHolder = new byte[1][];
			system.fpc_initialize_array_dynarr(tmpBufHolder, 0);
			tmpBufHolder[0] = tmpBuf;
			SBUtils.releaseArray(tmpBufHolder);
			tmpBuf = tmpBufHolder[0];
		}
	}

	/**
	 * With no client certificates, a warning no_certificate alert is sent instead of a Certificate
	 * message.
	 */
	protected final void ssl3SendClientCertificate() {
		byte[] buffer = new byte[0];
		int i = 0, n = 0, n1 = 0, sz = 0;

			try {
				if (FClientCertificates.getCount() <= 0) {
					ssl3SendAlert(TSBAlertLevel.alWarning, TSBAlertDescription.adNoCertificate);
				} else {
					// Each certificate costs its size plus a 3-byte length. Certificates of 1000
					// and 1500 bytes give n = 2506, and the buffer is n + 3 = 2509 for the outer
					// 3-byte list length.
					n = 0;
					for (i = 0; i <= FClientCertificates.getCount() - 1; i++) {
						n += FClientCertificates.getCertificate(i).getCertificateSize();
						n += 3;
					}
					buffer = (byte []) system.fpc_setlength_dynarr_generic(buffer, new byte [n + 3], false, true);
					n1 = 0;
					buffer[0 + n1] = (byte)(n >>> 16 & 0xFF);
					buffer[0 + n1 + 1] = (byte)(n >>> 8 & 0xFF);
					buffer[0 + n1 + 2] = (byte)(n & 0xFF);
					n1 += 3;
					// Certificates are written in storage order, each as a 24-bit big-endian
					// length followed by its binary.
					for (i = 0; i <= FClientCertificates.getCount() - 1; i++) {
						sz = FClientCertificates.getCertificate(i).getCertificateSize();
						buffer[0 + n1] = (byte)(sz >>> 16 & 0xFF);
						buffer[0 + n1 + 1] = (byte)(sz >>> 8 & 0xFF);
						buffer[0 + n1 + 2] = (byte)(sz & 0xFF);
						n1 += 3;
						SBUtils.sbMove(FClientCertificates.getCertificate(i).getCertificateBinary(), 0, buffer, n1, sz);
						n1 += sz;
					}

					ssl3SendOnHandshakeLayer(TSSL3HandshakeType.htCertificate, buffer);
				}
			} finally {
				byte[][] tempVar = new byte[1][];
				system.fpc_initialize_array_dynarr(tempVar, 0);
				tempVar[0] = buffer;
				SBUtils.releaseArray(tempVar);
				buffer = tempVar[0];
			}
	}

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
                    if (FOutBuffer[5] == SBSSLClient.SSL3HandshakeTypes[9]) {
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
                    if (FOutBuffer[5] == SBSSLClient.SSL3HandshakeTypes[9]) {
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
	
	protected final void ssl3ParseOnRecordLayer(byte[] Buffer, int Len, TSSL3ContentType ContentType)
	{
		byte[] TmpBuf = new byte[0];
		int PadLen = 0;
		TSBEncryptAlgorithm EncryptAlgorithm = TSBEncryptAlgorithm.eaNULL;
		int IVSize = 0;
		int HashSize =0;
		boolean MacRes = false;
		boolean PadRes = false;
		if ((FNegotiationFailed) || ((ContentType.fpcOrdinal())==5))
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
				if ((((FSSL3State.fpcOrdinal())==12)  || ((FSSL3State.fpcOrdinal())==10)) || FSecureHandshake)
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
					if ((EncryptAlgorithm.fpcOrdinal())!=0)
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
				switch ((ContentType.fpcOrdinal()))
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
						else if (((TmpBuf[0] & 0xFF) != 1) || ((SBSSLCommon.convertSSLError((byte)(TmpBuf[1] & 0xFF)).fpcOrdinal()) != 0))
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
					if ((BIB[0] & 0xFF) != 0x14)
					{
						TmpBuf = (byte[]) system.fpc_setlength_dynarr_generic(TmpBuf, new byte[HandshakeLen + 4], false, true);
						SBUtils.sbMove(BIB, 0, TmpBuf, 0, TmpBuf != null ? TmpBuf.length : 0);
						tls1AddToHash(TmpBuf);
					}
					msgType = BIB[0] & 0xFF;
					BIB = (byte[]) system.fpc_setlength_dynarr_generic(BIB, new byte[HandshakeLen], false, true);
					SBUtils.sbMove(Buffer, 4, BIB, 0, BIB != null ? BIB.length : 0);
					switch (msgType)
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
		else if (((BIB[0] & 0xFF) == 2) && ((BIB[1] & 0xFF) == 0))
		{
			ssl3SendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adInsufficientSecurity);
			doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adInsufficientSecurity), true, false);
			doCloseConnection(TSBCloseReason.crError);

		}
		else if (((BIB[0] & 0xFF) == 3) && ((BIB[1] & 0xFF) == 0))
		{
			FVersion = 2;
			if ((Buffer != null ? Buffer.length : 0) >= 35)
			{
				SBUtils.sbMove(BIB, 2, FSSL3ServerRandom, 0, 32);
				tmpLen = BIB[34] & 0xFF;
				if ((tmpLen > 32) || (tmpLen + 37 > (Buffer != null ? Buffer.length : 0)))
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
					// The server must choose one of the suites this client offered.
					if (!isCipherSuiteOffered(FSSL3CipherSuites, FSSL3CurrentCipherSuite.First, FSSL3CurrentCipherSuite.Second))
					{
						ssl3SendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adIllegalParameter);
						doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adIllegalParameter), true, false);
						doCloseConnection(TSBCloseReason.crError);
						return;
					}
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
			if (FClientCertStorage == null || FClientCertStorage.getCount() <= 0)
			{
				// A null code means no extended handler is set, so the older callback supplies one
				// certificate and key as raw buffers.
				if (FOnCertificateNeededEx.method.code == null)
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
				if ((!FSecureHandshake) ||((ContentType.fpcOrdinal() == 2) && (((Buffer[0] & 0xFF))== 20) && (Side.fpcOrdinal() == 0)))
				{
					DigestAlgorithm = FSSL3CurrentCipherSuite.DigestAlgorithm;
					// Masked to read the byte as unsigned. This is the number of MAC secret bytes
					// fed to the hash.
					HashSize = (FSSL3CurrentCipherSuite.HashSize & 0xFF);
				}
				 else
				{
					DigestAlgorithm = FSSL3PrevCipherSuite.DigestAlgorithm;
					HashSize = (FSSL3PrevCipherSuite.HashSize & 0xFF);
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

	// Installs the server write MAC secret, key and IV for decrypting incoming SSL 3 records.
	protected final void ssl3SetInputKeys() {
		int algorithm = 0;
		Object o = null;
		// The MAC secret is always resized to HashSize, masked to 0..255, before being filled.
		this.FSSL3ServerWriteMACSecret = (byte[]) system.fpc_setlength_dynarr_generic(this.FSSL3ServerWriteMACSecret,
					new byte[FSSL3CurrentCipherSuite.HashSize & 0xff],
					false, true);
		/* HashSize fits into 8 bits */
		if ((((this.FSSL3TempServerWriteMACSecret != null) ? FSSL3TempServerWriteMACSecret.length : 0)
				< ((FSSL3CurrentCipherSuite.HashSize & 0xff))))
			SBRandom.sbRndGenerate(this.FSSL3ServerWriteMACSecret, 0,
						((FSSL3CurrentCipherSuite.HashSize & 0xff)));
		else
			SBUtils.sbMove(this.FSSL3TempServerWriteMACSecret, 0,
						this.FSSL3ServerWriteMACSecret, 0,
						((FSSL3CurrentCipherSuite.HashSize & 0xff)));
		// Without a secure handshake only the MAC secret is set, and the cipher objects are left
		// as they were.
		if (FSecureHandshake) {
			switch (FSSL3CurrentCipherSuite.EncryptAlgorithm.fpcOrdinal()) {
				case 1:
					algorithm = 28673;
					break;
				case 5:
					algorithm = 28692;
					break;
				case 3:
					algorithm = 28674;
					break;
				case 4:
					algorithm = 28675;
					break;
				case 2:
					algorithm = 28676;
					break;
				case 6:
					algorithm = 28677;
					break;
				case 7:
					algorithm = 28679;
					break;
				case 10:
					algorithm = 28704;
					break;
				// Any ordinal not listed above falls back to this default algorithm.
				default:
					algorithm = 28682;
					break;
			}
			// The previous cipher and key material are released before new ones are built. The
			// one-element array lets freeAndNil write the cleared reference back to the field.
			if (FInputCrypto != null) {
				Object[] os = new Object[1];
				os[0] = FInputCrypto;
				SBUtils.freeAndNil(os);
				FInputCrypto = (TElSymmetricCrypto) os[0];
			}
			if (FInputKeyMaterial != null) {
				Object[] os = new Object[1];
				os[0] = FInputKeyMaterial;
				SBUtils.freeAndNil(os);
				FInputKeyMaterial = (TElSymmetricKeyMaterial) os[0];
			}
			TElSymmetricCryptoFactory factory = new TElSymmetricCryptoFactory();
			try {
				factory.setCryptoProviderManager(FCryptoProviderManager);
				this.FInputCrypto = factory.createInstance(algorithm,
							TSBSymmetricCryptoMode.cmDefault);
				if (this.FInputCrypto != null) {
					this.FInputKeyMaterial = new TElSymmetricKeyMaterial(
								FCryptoProviderManager, null);
					this.FInputKeyMaterial.setKey(this.FSSL3ServerWriteKey);
					// Stream ciphers take no IV.
					if (!this.FInputCrypto.getIsStreamCipher())
						this.FInputKeyMaterial.setIV(this.FSSL3ServerWriteIV);
					this.FInputCrypto.setKeyMaterial(this.FInputKeyMaterial);
					this.FInputCrypto
								.setPadding(TSBSymmetricCipherPadding.cpNone);
					this.FInputCrypto.initializeDecryption();
					this.FSSL3CurrentCipherSuite.fpcDeepCopy(this.FSSL3PrevCipherSuite);
				} else {
					// When no cipher can be created for the algorithm, an error is raised and the
					// connection is closed. The factory is still freed by the finally block.
					doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adIllegalParameter),
								true, false);
					doCloseConnection(
								TSBCloseReason.crError);
					return;
				}
			} finally {
				Object[] os = new Object[1];
				os[0] = factory;
				SBUtils.freeAndNil(os);
				factory = (TElSymmetricCryptoFactory) os[0];
			}
		}
	}
  

  protected final void ssl3CalculateKeys()
  {
    // KEY EXPANSION RAW DATA:    
    byte[] Mes = new byte[144];
    byte[] MD160 = new byte[0];
    byte[] MD128 = new byte[0];
    byte[] C = new byte[0];
    byte[] CB = new byte[0];
    byte[] PMS = new byte[0];
    byte[] TmpBuf = new byte[0];
    TElHashFunction MD5Ctx = null;
    TElHashFunction SHACtx = null;
    int I, ChunkCount;
    int PMSSize;
    int Alg = 0;
    TElSymmetricCryptoFactory Fac = null;
    try
    {
      // initialize CB
      CB = new byte[3];
      if (!FRenegotiating)
      {
        // set Pre Master Secret
        PMSSize = 0;
        if (FSSL3CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 1)
        {
          PMS = FSSL3PreMasterSecret;
          PMSSize = 48;
        }
        else if (FSSL3CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 3
          || FSSL3CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 4
          || FSSL3CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 2)        
          {
            PMS = FSSL3DHPreMasterSecret;
            PMSSize = FSSL3DHPreMasterSecret != null ? FSSL3DHPreMasterSecret.length : 0;
          }
        else
          PMS = FSSL3PreMasterSecret;

        // MasterSecret = MD5(PMS + SHA(SingleKeys[0] + PMS + cRandom + sRandom)) +
        //                MD5(PMS + SHA(SingleKeys[1] + PMS + cRandom + sRandom)) +
        //                MD5(PMS + SHA(SingleKeys[2] + PMS + cRandom + sRandom))                
        SHACtx = new TElHashFunction(28929, (TElCustomCryptoProvider) null);
        MD5Ctx = new TElHashFunction(28930, (TElCustomCryptoProvider) null);
        try
        {
          C = SBSSLCommon.SingleKeys[0];
          SBUtils.sbMove(C, 0, CB, 0, 1);

          SHACtx.update(CB, 0, 1);
          SHACtx.update(PMS, 0, PMSSize);
          SHACtx.update(FSSL3ClientRandom, 0, 32);
          SHACtx.update(FSSL3ServerRandom, 0, 32);

          MD5Ctx.update(PMS, 0, PMSSize);
          MD160 = SHACtx.finish();
          MD5Ctx.update(MD160, 0, 20);
          MD128 = MD5Ctx.finish();
          SBUtils.sbMove(MD128, 0, FSSL3MasterSecret, 0, 16);
          SHACtx.reset();

          C = SBSSLCommon.SingleKeys[1];
          SBUtils.sbMove(C, 0, CB, 0, 2);

          SHACtx.update(CB, 0, 2);
          SHACtx.update(PMS, 0, PMSSize);
          SHACtx.update(FSSL3ClientRandom, 0, 32);
          SHACtx.update(FSSL3ServerRandom, 0, 32);

          MD5Ctx.reset();
          MD5Ctx.update(PMS, 0, PMSSize);
          MD160 = SHACtx.finish();
          MD5Ctx.update(MD160, 0, 20);
          MD128 = MD5Ctx.finish();
          SBUtils.sbMove(MD128, 0, FSSL3MasterSecret, 0x10, 16);
          SHACtx.reset();

          C = SBSSLCommon.SingleKeys[2];
          SBUtils.sbMove(C, 0, CB, 0, 3);
          
          SHACtx.update(CB, 0, 3);
          SHACtx.update(PMS, 0, PMSSize);
          SHACtx.update(FSSL3ClientRandom, 0, 32);
          SHACtx.update(FSSL3ServerRandom, 0, 32);        

          MD5Ctx.reset();
          MD5Ctx.update(PMS, 0, PMSSize);
          MD160 = SHACtx.finish();
          MD5Ctx.update(MD160, 0, 20);
          MD128 = MD5Ctx.finish();
          SBUtils.sbMove(MD128, 0, FSSL3MasterSecret, 0x20, 16);
        }
        finally
        {
          Object[] os = new Object[] { SHACtx };
          SBUtils.freeAndNil(os);
          SHACtx = (TElHashFunction) os[0];
          Object[] os1 = new Object[] { MD5Ctx };
          SBUtils.freeAndNil(os1);
          MD5Ctx = (TElHashFunction) os1[0];
        }
      }
      // build the key block from ChunkCount 16-byte chunks

      if (FSSL3CurrentCipherSuite.EncryptAlgorithm.fpcOrdinal() != 7)
        ChunkCount = 7;
      else
        ChunkCount = 9;
      for (I = 0; I < ChunkCount; I++)
      {
        TmpBuf = new byte[I + 1];
        SBUtils.sbMove(SBSSLCommon.SingleKeys[I], 0, TmpBuf, 0, TmpBuf.length);
        byte[][] Block = new byte[][] { TmpBuf };
        ssl3CalculateSingleKeyBlock(TmpBuf, Block);
        TmpBuf = Block[0];
        SBUtils.sbMove(TmpBuf, 0, Mes, I << 4, TmpBuf != null ? TmpBuf.length : 0);
      }

      // Allocate Mac SECRETS
      FSSL3ClientWriteMACSecret = new byte[FSSL3CurrentCipherSuite.HashSize & 0xFF];
      SBUtils.sbMove(Mes, 0, FSSL3ClientWriteMACSecret, 0, FSSL3CurrentCipherSuite.HashSize & 0xFF);

      if (!FSecureHandshake)
      {
        FSSL3ServerWriteMACSecret = new byte[FSSL3CurrentCipherSuite.HashSize & 0xFF];
        SBUtils.sbMove(Mes, FSSL3CurrentCipherSuite.HashSize & 0xFF, FSSL3ServerWriteMACSecret, 0, FSSL3CurrentCipherSuite.HashSize & 0xFF);
      }
      else
      {
        FSSL3TempServerWriteMACSecret = new byte[FSSL3CurrentCipherSuite.HashSize & 0xFF];
        SBUtils.sbMove(Mes, FSSL3CurrentCipherSuite.HashSize & 0xFF, FSSL3TempServerWriteMACSecret, 0, FSSL3CurrentCipherSuite.HashSize & 0xFF);
      }      

      // Allocate Write KEYs
      FSSL3ClientWriteKey = new byte[FSSL3CurrentCipherSuite.KeySize & 0xFF];
      FSSL3ServerWriteKey = new byte[FSSL3CurrentCipherSuite.KeySize & 0xFF];
      SBUtils.sbMove(Mes, (FSSL3CurrentCipherSuite.HashSize & 0xFF) << 1, FSSL3ClientWriteKey, 0, FSSL3CurrentCipherSuite.KeySize & 0xFF);
      SBUtils.sbMove(Mes, ((FSSL3CurrentCipherSuite.HashSize & 0xFF) << 1) + (FSSL3CurrentCipherSuite.KeySize & 0xFF), 
        FSSL3ServerWriteKey, 0, FSSL3CurrentCipherSuite.KeySize & 0xFF);

      // Allocate Write IVs
      FSSL3ClientWriteIV = new byte[FSSL3CurrentCipherSuite.IVSize & 0xFF];
      FSSL3ServerWriteIV = new byte[FSSL3CurrentCipherSuite.IVSize & 0xFF];      
      SBUtils.sbMove(Mes, ((FSSL3CurrentCipherSuite.KeySize & 0xFF) << 1) + ((FSSL3CurrentCipherSuite.HashSize & 0xFF) << 1), 
        FSSL3ClientWriteIV, 0, FSSL3CurrentCipherSuite.IVSize & 0xFF);
      SBUtils.sbMove(Mes, ((FSSL3CurrentCipherSuite.KeySize & 0xFF) << 1) + ((FSSL3CurrentCipherSuite.HashSize & 0xFF) << 1) + 
        (FSSL3CurrentCipherSuite.IVSize & 0xFF), FSSL3ServerWriteIV, 0, FSSL3CurrentCipherSuite.IVSize & 0xFF);
    
      // export ciphers derive the final keys and IVs with MD5
      if (FSSL3CurrentCipherSuite.Exportable)
      {
        MD5Ctx = new TElHashFunction(28930, (TElCustomCryptoProvider) null);
        try
        {
          MD5Ctx.update(FSSL3ClientWriteKey, 0, FSSL3ClientWriteKey.length);
          MD5Ctx.update(FSSL3ClientRandom, 0, 32);
          MD5Ctx.update(FSSL3ServerRandom, 0, 32);

          MD128 = MD5Ctx.finish();

          FSSL3ClientWriteKey = new byte[16];
          SBUtils.sbMove(MD128, 0, FSSL3ClientWriteKey, 0, 16);
          
          MD5Ctx.reset();

          MD5Ctx.update(FSSL3ServerWriteKey, 0, FSSL3ServerWriteKey.length);
          MD5Ctx.update(FSSL3ServerRandom, 0, 32);
          MD5Ctx.update(FSSL3ClientRandom, 0, 32);

          MD128 = MD5Ctx.finish();

          FSSL3ServerWriteKey = new byte[16];
          SBUtils.sbMove(MD128, 0, FSSL3ServerWriteKey, 0, 16);
          
          // shorten the keys to 8 bytes, keeping their leading bytes
          if (FSSL3CurrentCipherSuite.EncryptAlgorithm.fpcOrdinal() == 3)
          {
            FSSL3ClientWriteKey = (byte[]) system.fpc_setlength_dynarr_generic(FSSL3ClientWriteKey, new byte[8], false, true);
            FSSL3ServerWriteKey = (byte[]) system.fpc_setlength_dynarr_generic(FSSL3ServerWriteKey, new byte[8], false, true);
          }

          MD5Ctx.reset();
          MD5Ctx.update(FSSL3ClientRandom, 0, 32);
          MD5Ctx.update(FSSL3ServerRandom, 0, 32);

          MD128 = MD5Ctx.finish();

          FSSL3ClientWriteIV = new byte[8];
          SBUtils.sbMove(MD128, 0, FSSL3ClientWriteIV, 0, 8);

          MD5Ctx.reset();
          MD5Ctx.update(FSSL3ServerRandom, 0, 32);
          MD5Ctx.update(FSSL3ClientRandom, 0, 32);

          MD128 = MD5Ctx.finish();

          FSSL3ServerWriteIV = new byte[8];
          SBUtils.sbMove(MD128, 0, FSSL3ServerWriteIV, 0, 8);
        }
        finally
        {
          Object[] os = new Object[] { MD5Ctx };
          SBUtils.freeAndNil(os);
          MD5Ctx = (TElHashFunction) os[0];
        }
      }
          
      FSSL3ClientSeqNum = 0;

      if (FSSL3CurrentCipherSuite.EncryptAlgorithm.fpcOrdinal() == 1)
        Alg = 28673;
      else if (FSSL3CurrentCipherSuite.EncryptAlgorithm.fpcOrdinal() == 5)
        Alg = 28692;
      else if (FSSL3CurrentCipherSuite.EncryptAlgorithm.fpcOrdinal() == 2)
        Alg = 28676;
      else if (FSSL3CurrentCipherSuite.EncryptAlgorithm.fpcOrdinal() == 10)
        Alg = 28704;
      else if (FSSL3CurrentCipherSuite.EncryptAlgorithm.fpcOrdinal() == 3)
        Alg = 28674;
      else if (FSSL3CurrentCipherSuite.EncryptAlgorithm.fpcOrdinal() == 4)
        Alg = 28675;
      else if (FSSL3CurrentCipherSuite.EncryptAlgorithm.fpcOrdinal() == 6)
        Alg = 28677;
      else if (FSSL3CurrentCipherSuite.EncryptAlgorithm.fpcOrdinal() == 7)
        Alg = 28679;
      else
        Alg = 28682;

      // (re)create the output cipher
      if (FOutputCrypto != null)
      {
        Object[] os = new Object[] { FOutputCrypto };
        SBUtils.freeAndNil(os);
        FOutputCrypto = (TElSymmetricCrypto) os[0];
      }
      if (FOutputKeyMaterial != null)
      {
        Object[] os = new Object[] { FOutputKeyMaterial };
        SBUtils.freeAndNil(os);
        FOutputKeyMaterial = (TElSymmetricKeyMaterial) os[0];
      }
      
      FOutputKeyMaterial = new TElSymmetricKeyMaterial(FCryptoProviderManager, null);
      Fac = new TElSymmetricCryptoFactory();
      try
      {
        Fac.setCryptoProviderManager(FCryptoProviderManager);
        FOutputCrypto = Fac.createInstance(Alg, TSBSymmetricCryptoMode.cmDefault);
        if (FOutputCrypto == null)
        {
          doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adIllegalParameter), true, false);
          doCloseConnection(TSBCloseReason.crError);
        }
        else
        {
          FOutputCrypto.setKeyMaterial(FOutputKeyMaterial);
          FOutputKeyMaterial.setKey(FSSL3ClientWriteKey);
          if (!FOutputCrypto.getIsStreamCipher())
            FOutputKeyMaterial.setIV(FSSL3ClientWriteIV);

          FOutputCrypto.setPadding(TSBSymmetricCipherPadding.cpNone);
          FOutputCrypto.initializeEncryption();

          if (!FSecureHandshake)
          {
            if (FInputCrypto != null)
            {
              Object[] os = new Object[] { FInputCrypto };
              SBUtils.freeAndNil(os);
              FInputCrypto = (TElSymmetricCrypto) os[0];
            }
            if (FInputKeyMaterial != null)
            {
              Object[] os = new Object[] { FInputKeyMaterial };
              SBUtils.freeAndNil(os);
              FInputKeyMaterial = (TElSymmetricKeyMaterial) os[0];
            }

            FInputKeyMaterial = new TElSymmetricKeyMaterial(FCryptoProviderManager, null);
            FInputCrypto = Fac.createInstance(Alg, TSBSymmetricCryptoMode.cmDefault);
            if (FInputCrypto == null)
            {
              doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adIllegalParameter), true, false);
              doCloseConnection(TSBCloseReason.crError);
            }
            else
            {
              FInputCrypto.setKeyMaterial(FInputKeyMaterial);
              FInputKeyMaterial.setKey(FSSL3ServerWriteKey);
              if (!FInputCrypto.getIsStreamCipher())
                FInputKeyMaterial.setIV(FSSL3ServerWriteIV);
              FInputCrypto.setPadding(TSBSymmetricCipherPadding.cpNone);
              FInputCrypto.initializeDecryption();

              // assign prev cipher suite
              FSSL3CurrentCipherSuite.fpcDeepCopy(FSSL3PrevCipherSuite);              
            }
          }
        }
      }
      finally
      {
        Object[] os = new Object[] { Fac };
        SBUtils.freeAndNil(os);
        Fac = (TElSymmetricCryptoFactory) os[0];
      }
    }
    finally
    {
      byte[][] Arr = new byte[][] { MD160 };
      SBUtils.releaseArray(Arr);
      MD160 = Arr[0];
      Arr = new byte[][] { MD128 };
      SBUtils.releaseArray(Arr);
      MD128 = Arr[0];
      Arr = new byte[][] { PMS };
      SBUtils.releaseArray(Arr);
      PMS = Arr[0];
      Arr = new byte[][] { TmpBuf };
      SBUtils.releaseArray(Arr);
      TmpBuf = Arr[0];
    }
  }
	/**
	 * Looks up the two suite bytes in the parallel SSL3Suites* tables, which must all hold at
	 * least 46 entries (indices 0 to 45). On a match it also overwrites FSSL3CurrentCipherSuite. A
	 * pair that is not in the table raises an illegal-parameter error, closes the connection and
	 * returns a default record.
	 */
	protected final TSSL3CipherSuite ssl3GetCipherSuite(byte first, byte second)
	{
		TSSL3CipherSuite result = new TSSL3CipherSuite();
		
		int i;
		int Index;
		short Byte1;
		short Byte2;
		
		Byte1 = (short)(first & 255);
		Byte2 = (short)(second & 255);
		Index = -1;
		i = 0;
		do
		{
			if (Byte1 == (SBSSLClient.SSL3SuitesFirsts[i] & 255))
				if (Byte2 == (SBSSLClient.SSL3SuitesSeconds[i] & 255))
				{
					Index = i;
					break;
				}			
			i++;	
		}
		while (!(i > 45));
		if (Index >= 0)
		{
			FSSL3CurrentCipherSuite.First = (byte)(SBSSLClient.SSL3SuitesFirsts[Index] & 255);
			FSSL3CurrentCipherSuite.Second = (byte)(SBSSLClient.SSL3SuitesSeconds[Index] & 255);
			FSSL3CurrentCipherSuite.EncryptAlgorithm = SBSSLClient.SSL3SuitesEncryptions[Index];
			FSSL3CurrentCipherSuite.DigestAlgorithm = SBSSLClient.SSL3SuitesDigests[Index];
			FSSL3CurrentCipherSuite.KeyExchangeAlgorithm = SBSSLClient.SSL3SuitesExchanges[Index];
			FSSL3CurrentCipherSuite.Exportable = SBSSLClient.SSL3SuitesExportables[Index];
			FSSL3CurrentCipherSuite.HashSize = (byte)(SBSSLClient.SSL3SuitesHashSizes[Index] & 255);
			FSSL3CurrentCipherSuite.KeySize = (byte)(SBSSLClient.SSL3SuitesKeySizes[Index] & 255);
			FSSL3CurrentCipherSuite.IVSize = (byte)(SBSSLClient.SSL3SuitesIVSizes[Index] & 255);
			FSSL3CurrentCipherSuite.Index = SBSSLClient.SSL3Suites[Index];
			FSSL3CurrentCipherSuite.SignatureAlgorithm = SBSSLClient.SSL3SuitesSignatures[Index];
			// result gets a deep copy, so later changes to FSSL3CurrentCipherSuite do not reach
			// the caller.
			FSSL3CurrentCipherSuite.fpcDeepCopy(result);
		}
		else
		{
			doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adIllegalParameter), true, false);
			doCloseConnection(TSBCloseReason.crError);
		}
		return result;
	} // !ssl3GetCipherSuite()
	
	/**
	 * Rebuilds FSSL3CipherSuites from the enabled suites, keeping only those the crypto provider
	 * supports. The order comes from TCipherSuiteSortFuncClass. Only First and Second are filled
	 * in.
	 */
	protected final void ssl3GetCipherSuites()
	{
		int i;
		int Count;
		ArrayList List;
		TElCipherSuiteSortHelper Helper;
		
		Helper = null;
		Count = 0;
		i = 0;
		do
		{
			if (getCipherSuite(SBSSLClient.SSL3Suites[i]))
				Count++;
			i++;
		}
		while (!(i > 45));
		// Sized by the enabled count. The provider filter below can drop entries, so the array is
		// trimmed afterwards. With no enabled suites it stays empty.
		TSSL3CipherSuite[] newSuites = new TSSL3CipherSuite[Count];
		system.fpc_initialize_array_record(newSuites, 0, new TSSL3CipherSuite());
		FSSL3CipherSuites = (TSSL3CipherSuite[])system.fpc_setlength_dynarr_jrecord(FSSL3CipherSuites, newSuites, false);
		if (Count > 0)
		{
			List = new ArrayList();
			try 
			{
				i = 0;
				do
				{
					if (getCipherSuite(SBSSLClient.SSL3Suites[i]))
						if (isCipherSuiteSupportedByCryptoProvider(SBSSLClient.SSL3SuitesEncryptions[i], SBSSLClient.SSL3SuitesDigests[i], SBSSLClient.SSL3SuitesExchanges[i], SBSSLClient.SSL3SuitesSignatures[i]))
						{
							// The table index is kept in the helper so that the suite bytes can
							// still be found after sorting.
							Helper = new TElCipherSuiteSortHelper(SBSSLClient.SSL3Suites[i], i, this);
							List.add(Helper);
						}
					i++;
				}
				while (!(i > 45));
				List.sort(new TCipherSuiteSortFuncClass());
				Count = List.getCount() - 1;
				i = 0;
				if (Count >= i)
				{
					do
					{
						FSSL3CipherSuites[i].First = (byte)(SBSSLClient.SSL3SuitesFirsts[((TElCipherSuiteSortHelper)List.getItem(i)).FPrivateIndex] & 255);
						FSSL3CipherSuites[i].Second = (byte)(SBSSLClient.SSL3SuitesSeconds[((TElCipherSuiteSortHelper)List.getItem(i)).FPrivateIndex] & 255);
						i++;
					}
					while (!(i > Count));
				}
				// Shrinks the array to the suites that passed the provider check, keeping the
				// sorted entries already written.
				TSSL3CipherSuite[] sortedSuites = new TSSL3CipherSuite[List.getCount()];
				system.fpc_initialize_array_record(sortedSuites, 0, new TSSL3CipherSuite());
				FSSL3CipherSuites = (TSSL3CipherSuite[])system.fpc_setlength_dynarr_jrecord(FSSL3CipherSuites, sortedSuites, false);
			}
			finally
			{
				Object[] tempObj = new Object[] { List };
				SBUtils.freeAndNil(tempObj);
				List = (ArrayList)tempObj[0];
			}
		}
	} // !ssl3GetCipherSuites()
	
	/**
	 * Acts only for key exchange ordinals 2, 3 and 4; for any other ordinal
	 * FSSL3EncryptedPreMasterSecret is left unchanged. FSSL3PreMasterSecret must hold at least 48
	 * bytes: two version bytes and then 46 random bytes.
	 */
	protected final void ssl3CalculatePreMasterSecret()
	{
		byte[] EncPMS = new byte[0];
		
		int i;
		short tmpByte;
		TElDHPublicKeyCrypto Crypto;
		int EncPMSLen;
		Crypto = null;
		try {
			if ((FSSL3CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 3)
					            || (FSSL3CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 2)
				
				            || (FSSL3CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 4))
			{
				FSSL3PreMasterSecret[0] = (byte)(FSSLVersion.Major & 255);
				FSSL3PreMasterSecret[1] = (byte)(FSSLVersion.Minor & 255);
				i = 2;
				do
				{
					tmpByte = (short)((SBRandom.sbRndGenerate(255) + 1) & 255);
					FSSL3PreMasterSecret[i] = (byte)tmpByte;
					i++;
				}
				while (!(i > 47));
				try {
					Crypto = new TElDHPublicKeyCrypto();
					try {
						Crypto.setKeyMaterial(FDHParams);
						Crypto.setCryptoType(TSBDHPublicKeyCryptoType.dhpktRaw);
						EncPMSLen = 0;
						// first call only reports the required output length
						EncPMSLen = Crypto.encrypt(FSSL3PreMasterSecret, 0, 48, EncPMS, 0, EncPMSLen);
						EncPMS = (byte[])system.fpc_setlength_dynarr_generic(EncPMS, new byte[EncPMSLen], false, true);
						EncPMSLen = Crypto.encrypt(FSSL3PreMasterSecret, 0, 48, EncPMS, 0, EncPMSLen);
						FSSL3EncryptedPreMasterSecret = (byte[])system.fpc_setlength_dynarr_generic(FSSL3EncryptedPreMasterSecret, new byte[EncPMSLen], false, true);
						SBUtils.sbMove(EncPMS, 0, FSSL3EncryptedPreMasterSecret, 0, EncPMSLen);
					}
					finally
					{
						Object[] tempObj = new Object[] { Crypto };
						SBUtils.freeAndNil(tempObj);
						Crypto = (TElDHPublicKeyCrypto)tempObj[0];
					}
				}
				catch (Exception e)
				{
					// When the handler does not ask for a rethrow, the failure leaves an empty
					// encrypted secret rather than a partial one.
					if (SBUtils.defaultExceptionHandler(e))
						throw e;
					FSSL3EncryptedPreMasterSecret = new byte[0];
				}
			}
		}
		finally
			{
			// EncPMS is released on every path, including after an exception.
			byte[][] array_EncPMS = new byte[1][];
			system.fpc_initialize_array_dynarr(array_EncPMS, 0);
			array_EncPMS[0] = EncPMS;
			SBUtils.releaseArray(array_EncPMS);
			EncPMS = array_EncPMS[0];
			}
	} // !ssl3CalculatePreMasterSecret()
	
	/**
	 * Both TLS1 random buffers must hold at least 32 bytes. The sequence numbers carry over, so
	 * the SSL3 state continues from the TLS1 counters.
	 */
	protected final void ssl3CopyHandshakeParameters()
	{
		SBUtils.sbMove(FTLS1ClientRandom, 0, FSSL3ClientRandom, 0, 32);
		SBUtils.sbMove(FTLS1ServerRandom, 0, FSSL3ServerRandom, 0, 32);
		FSSL3ClientSeqNum = FTLS1ClientSeqNum;
		FSSL3ServerSeqNum = FTLS1ServerSeqNum;
	}
	
	/**
	 * Returns true only when the signature verifies, or when the signature algorithm ordinal is 0,
	 * where nothing is checked. Exceptions that the default handler does not rethrow give false.
	 */
	protected final boolean ssl3ValidateKeyExchangeSignature(byte[] Data, int DataStartIndex, int DataSize, byte[] Sig, int SigStartIndex, int SigSize)
	{
		TMessageDigest160 M160 = new TMessageDigest160();
		KeyExchangeSignatureVars nestedVars = new KeyExchangeSignatureVars();
		
		byte[] ShaHash = new byte[0]; 
		byte[] Md5Hash = new byte[0];
		byte[] SSLHash = new byte[0];
		
		boolean result;
		TElHashFunction MD5Ctx;
		TElHashFunction SHACtx;
		TSBSignatureAlgorithm Alg;
		int SigLen;
		TElRSAPublicKeyCrypto Crypto;
		TElDSAPublicKeyCrypto DSACrypto;
		TElECDSAPublicKeyCrypto ECCrypto;
		TElHashFunction HashFunc;
		int HashAlg;
		int SigOffset;
		short HashAlgID;
		
		result = false;
		MD5Ctx = null;
		SHACtx = null;
		Alg = TSBSignatureAlgorithm.saAnonymous;
		Crypto = null;
		DSACrypto = null;
		ECCrypto = null;
		HashFunc = null;
		SigOffset = 0;
		HashAlg = 32767;
		try
		{
			if (FVersion == 16)
			{
				// With ordinal 0 no hash is computed, and the check below returns true.
				if (FTLS1CurrentCipherSuite.SignatureAlgorithm.fpcOrdinal() == 0)
					Alg = FTLS1CurrentCipherSuite.SignatureAlgorithm;
				else
				{
					// Needs at least the two algorithm bytes before reading them.
					if (SigSize < 2)
					{
						result = false;
						return result;
					}
					// the signature is preceded by the hash and signature algorithm bytes
					HashAlgID = (short)(Sig[SigStartIndex] & 255);
					SigOffset = 2;
					Alg = FTLS1CurrentCipherSuite.SignatureAlgorithm;
					HashAlg = keyExchangeTranslateHashAlgorithm(nestedVars, (byte)HashAlgID);
					HashFunc = new TElHashFunction(HashAlg, (TElCustomCryptoProvider)null);
					try
					{
						HashFunc.update(FTLS1ClientRandom, 0, FTLS1ClientRandom != null ? FTLS1ClientRandom.length : 0);
						HashFunc.update(FTLS1ServerRandom, 0, FTLS1ServerRandom != null ? FTLS1ServerRandom.length : 0);
						HashFunc.update(Data, DataStartIndex, DataSize);
						SSLHash = HashFunc.finish();
						// The last verify branch reads M160, which is filled here only for ordinal
						// 2.
						if (Alg.fpcOrdinal() == 2)
						
							SBUtils.byteArrayToDigest160(SSLHash, 0, M160);
					}
					finally
					{
						Object[] tempObj = new Object[] { HashFunc };
						SBUtils.freeAndNil(tempObj);
						HashFunc = (TElHashFunction)tempObj[0];
					}
				}
			}
			else
			{
				MD5Ctx = new TElHashFunction(28930, (TElCustomCryptoProvider)null);
				SHACtx = new TElHashFunction(28929, (TElCustomCryptoProvider)null);
				try
				{
					// Version 2 hashes the SSL3 randoms and uses the SSL3 suite; every other
					// version uses the TLS1 fields.
					if (super.FVersion != 2)
					{
						MD5Ctx.update(FTLS1ClientRandom, 0, FTLS1ClientRandom != null ? FTLS1ClientRandom.length : 0);
						SHACtx.update(FTLS1ClientRandom, 0, FTLS1ClientRandom != null ? FTLS1ClientRandom.length : 0);
						MD5Ctx.update(FTLS1ServerRandom, 0, FTLS1ServerRandom != null ? FTLS1ServerRandom.length : 0);
						SHACtx.update(FTLS1ServerRandom, 0, FTLS1ServerRandom != null ? FTLS1ServerRandom.length : 0);
						Alg = FTLS1CurrentCipherSuite.SignatureAlgorithm;
					}
					else
					{
						MD5Ctx.update(FSSL3ClientRandom, 0, FSSL3ClientRandom != null ? FSSL3ClientRandom.length : 0);
						SHACtx.update(FSSL3ClientRandom, 0, FSSL3ClientRandom != null ? FSSL3ClientRandom.length : 0);
						MD5Ctx.update(FSSL3ServerRandom, 0, FSSL3ServerRandom != null ? FSSL3ServerRandom.length : 0);
						SHACtx.update(FSSL3ServerRandom, 0, FSSL3ServerRandom != null ? FSSL3ServerRandom.length : 0);
						Alg = FSSL3CurrentCipherSuite.SignatureAlgorithm;
					}
					MD5Ctx.update(Data, DataStartIndex, DataSize);
					SHACtx.update(Data, DataStartIndex, DataSize);
					Md5Hash = MD5Ctx.finish();
					ShaHash = SHACtx.finish();
				}
				finally
				{
					Object[] tempObj = new Object[] { MD5Ctx };
					SBUtils.freeAndNil(tempObj);
					MD5Ctx = (TElHashFunction)tempObj[0];
					Object[] tempObj1 = new Object[] { SHACtx };
					SBUtils.freeAndNil(tempObj1);
					SHACtx = (TElHashFunction)tempObj1[0];
				}
				// MD5 digest followed by SHA-1 digest
				SSLHash = (byte[])system.fpc_setlength_dynarr_generic(SSLHash, new byte[36], false, true);
				SBUtils.sbMove(Md5Hash, 0, SSLHash, 0, 16);
				SBUtils.sbMove(ShaHash, 0, SSLHash, 16, 20);
				if (Alg.fpcOrdinal() == 2)
				
					SBUtils.byteArrayToDigest160(ShaHash, 0, M160);
			}
			try
			{
				if (Alg.fpcOrdinal() == 0)
				
					result = true;
				else
				{
					// With fewer than two bytes there is no length field. SigLen 0 still fails the
					// next check: SigSize 1 with offset 0 gives -1 < 0.
					if (SigSize < 2)
						SigLen = 0;
					else
						SigLen = ((Sig[SigStartIndex + SigOffset] & 255)<<8) | (Sig[(SigStartIndex + SigOffset) + 1] & 255);
					// Rejects a declared length larger than the bytes present. For example,
					// SigSize 130 with SigOffset 2 leaves 126 bytes, so a SigLen of 128 fails.
					if (((SigSize - 2) - SigOffset) < SigLen)
					
						result = false;
					else if (Alg.fpcOrdinal() == 1)
					{
						Crypto = new TElRSAPublicKeyCrypto(null);
						try
						{
							Crypto.setKeyMaterial(FRSAParams);
							// For version 16 the RSA check uses PKCS1 with an algorithm prefix and
							// the hash named in the signature. Otherwise it uses the SSL3 type
							// without a prefix over the 36-byte concatenated digest.
							if (super.FVersion == 16)
							{
								Crypto.setCryptoType(TSBRSAPublicKeyCryptoType.rsapktPKCS1);
								Crypto.setUseAlgorithmPrefix(true);
								Crypto.setHashAlgorithm(HashAlg);
							}
							else
							{
								Crypto.setCryptoType(TSBRSAPublicKeyCryptoType.rsapktSSL3);
								Crypto.setUseAlgorithmPrefix(false);
							}
							Crypto.setInputIsHash(true);
							// The +2 skips the two-byte length field.
							if (Crypto.verifyDetached(SSLHash, 0, SSLHash != null ? SSLHash.length : 0, Sig, (SigStartIndex + SigOffset) + 2, SigLen).fpcOrdinal() != 0)
							
								result = false;
							else
								result = true;
						}
						finally
						{
							Object[] tempObj = new Object[] { Crypto };
							SBUtils.freeAndNil(tempObj);
							Crypto = (TElRSAPublicKeyCrypto)tempObj[0];
						}
					}
					else if (Alg.fpcOrdinal() == 3)
					{
						ECCrypto = new TElECDSAPublicKeyCrypto(null);
						try
						{
							ECCrypto.setKeyMaterial(FECParams);
							// The ECDSA hash algorithm comes from the key material, not from the
							// hash byte in the signature.
							ECCrypto.setHashAlgorithm(FECParams.getHashAlgorithm());
							ECCrypto.setInputIsHash(true);
							if (ECCrypto.verifyDetached(SSLHash, 0, SSLHash != null ? SSLHash.length : 0, Sig, (SigStartIndex + SigOffset) + 2, SigLen).fpcOrdinal() != 0)
							
								result = false;
							else
								result = true;
						}
						finally
						{
							Object[] tempObj = new Object[] { ECCrypto };
							SBUtils.freeAndNil(tempObj);
							ECCrypto = (TElECDSAPublicKeyCrypto)tempObj[0];
						}
					}
					else
					{
						DSACrypto = new TElDSAPublicKeyCrypto(null);
						try
						{
							DSACrypto.setKeyMaterial(FDSSParams);
							DSACrypto.setInputIsHash(true);
							// Verifies the 20-byte M160 digest, not SSLHash.
							if (DSACrypto.verifyDetached(SBUtils.digestToByteArray160(M160), 0, 20, Sig, (SigStartIndex + SigOffset) + 2, SigLen).fpcOrdinal() != 0)
							
								result = false;
							else
								result = true;
						}
						finally
						{
							Object[] tempObj = new Object[] { DSACrypto };
							SBUtils.freeAndNil(tempObj);
							DSACrypto = (TElDSAPublicKeyCrypto)tempObj[0];
						}
					}
				}
			}
			catch (Exception e)
			{
				if (SBUtils.defaultExceptionHandler(e))
					throw e;
				result = false;
			}
		}
		finally
		{
			// Runs on every path, including the early return when SigSize is too short.
			byte[][] array_ShaHash = new byte[1][];
			system.fpc_initialize_array_dynarr(array_ShaHash, 0);
			array_ShaHash[0] = ShaHash;
			SBUtils.releaseArray(array_ShaHash);
			ShaHash = array_ShaHash[0];
			byte[][] array_Md5Hash = new byte[1][];
			system.fpc_initialize_array_dynarr(array_Md5Hash, 0);
			array_Md5Hash[0] = Md5Hash;
			SBUtils.releaseArray(array_Md5Hash);
			Md5Hash = array_Md5Hash[0];
			byte[][] array_SSLHash = new byte[1][];
			system.fpc_initialize_array_dynarr(array_SSLHash, 0);
			array_SSLHash[0] = SSLHash;
			SBUtils.releaseArray(array_SSLHash);
			SSLHash = array_SSLHash[0];
		}
		return result;
	} // !ssl3ValidateKeyExchangeSignature()

  
  // Maps a TLS HashAlgorithm code to the library's digest algorithm id (32767 when unknown).
  public static final int keyExchangeTranslateHashAlgorithm(KeyExchangeSignatureVars parent, byte hashAlgorithm) {
    int Result = 0;
    switch ((hashAlgorithm & 0xFF)) {
      case 1:  Result = 28930; break;
      case 2:  Result = 28929; break;
      case 3:  Result = 28935; break;
      case 4:  Result = 28932; break;
      case 5:  Result = 28933; break;
      case 6:  Result = 28934; break;
      default:  Result = 32767; break;
    }
    ;
    return Result;
  }
  
  /**
   * The highest enabled version bit wins for TLS: 16 gives 3.3, otherwise 8 gives 3.2, and
   * anything else gives 3.1, even when bit 4 is clear. DTLS takes its version from option bit 2
   * and always sets FVersion to 8. Counters, epochs and buffer indexes are then reset so a new
   * handshake starts from an empty record state.
   */
  protected final void tls1Init() {
    if (!FUseDTLS) {
      if ((FVersions & 16) != 16) {
        if ((FVersions & 8) != 8) {
          FSSLVersion.Major = 3;
          FSSLVersion.Minor = 1;
          FVersion = 4;
        }
        else {
          FSSLVersion.Major = 3;
          FSSLVersion.Minor = 2;
          FVersion = 8;
        }
      }
      else {
        FSSLVersion.Major = 3;
        FSSLVersion.Minor = 3;
        FVersion = 16;
      }
    }
    else {
      if ((getOptions() & 2) != 2) {
        FSSLVersion.Major = ((byte)254);
        FSSLVersion.Minor = ((byte)255);
      }
      else {
        FSSLVersion.Major = 1;
        FSSLVersion.Minor = 0;
      }
      // FDTLSVersionID receives the DTLS version chosen just above.
      FSSLVersion.fpcDeepCopy(FDTLSVersionID);
      FVersion = 8;
      FDTLSHelloVerifyRequestReceived = false;
    }
    tls1GetCipherSuites();
    FTLS1State = TSSL3State.st3Alone;
    FSSL3State = TSSL3State.st3Alone;
    FTLS1ClientSeqNum = (long) 0;
    FTLS1ServerSeqNum = (long) 0;
    FTLS1PrevClientSeqNum = (long) 0;
    FByteHandshakeBufferIndex = 0;
    FHandshakeBufferToSecretIndex = 0;
    FByteBufferIndex = 0;
    FByteBufferNeeded = 5;
    FKeyAvailable = false;
    FDTLSCookie = new byte[0];
    FTLS1ClientEpoch = 0;
    FTLS1ServerEpoch = 0;
    FTLS1ReceiveState = TSBReceiveState.rsRecordHeaderWanted;
    // Outgoing handshake messages start at sequence 0, while the incoming counter starts one below
    // that.
    FDTLSHandshakeMessageSeq = 0;
    FDTLSIncomingHandshakeMessageSeq = -1;
  }
  
  protected final void tls1DeInit() {
    // The session is flagged closed before the close_notify warning is sent, so the flag is
    // already set while the alert goes out.
    FSessionClosed = true;
    tls1SendAlert(TSBAlertLevel.alWarning, TSBAlertDescription.adCloseNotify);
  }
  
  protected final void tls1Negotiate() {
    // Over DTLS the ClientHello is sent between dtlsInitFlight and dtlsFlushFlight. Over TLS it is
    // written directly.
    if (FUseDTLS) {
      dtlsInitFlight();
    }
    tls1SendClientHello(false);
    if (FUseDTLS) {
      dtlsFlushFlight();
    }
  }
  
  /**
   * Only the first Len bytes of Buffer are sent, passed on as a copy. Encrypted selects
   * tls1SendEncrypted over the plain record path.
   */
  protected void tls1SendDataOnRecordLayer(TSSL3ContentType ContentType, byte[] Buffer, int Len, int Epoch, boolean Encrypted) {
    if (!Encrypted) {
      tls1SendOnRecordLayer(ContentType, SBUtils.cloneArray(Buffer, 0, Len), Epoch);
    }
    else {
      tls1SendEncrypted(ContentType, SBUtils.cloneArray(Buffer, 0, Len), Epoch);
    }
  }
  
  protected final void tls1SendOnRecordLayer(TSSL3ContentType ContentType, byte[] Buffer, int Epoch) {
    byte[] TmpBuf = new byte[0];
    long SeqNum = (long) 0;
    try {
      switch (FTLS1State.fpcOrdinal()) {
        // In the states with ordinals 8 and 12 the size check is skipped and the record is built
        // whole, whatever its length. In all other states a payload longer than FMaxFragmentLength
        // goes to tls1SendFragmented unless FSecureHandshake is set.
        case 8:  case 12:  break;
        default: 
          if (((Buffer != null) ? Buffer.length : 0) > FMaxFragmentLength && !FSecureHandshake) {
            tls1SendFragmented(ContentType, Buffer, SBUtils.emptyArray(), SBUtils.emptyArray(), false, 0);
            return ;
          }
        
      }
      ;
      if (!FUseDTLS) {
        TmpBuf = (byte[]) system.fpc_setlength_dynarr_generic(TmpBuf, new byte[(((Buffer != null) ? Buffer.length : 0) + 5)], false, true);
        
        TmpBuf[0] = (byte) (ObnoRix.SSLClient.SBSSLClient.SSL3ContentTypes[ContentType.fpcOrdinal()] & 0xFF);
        TmpBuf[1] = (byte) (FSSLVersion.Major & 0xFF);
        TmpBuf[2] = (byte) (FSSLVersion.Minor & 0xFF);
        // The length is two bytes, big-endian, so a 300-byte payload gives 0x01, 0x2C.
        TmpBuf[3] = (byte) (((((Buffer != null) ? Buffer.length : 0) >>> 8) & 0xFF) & 0xFF);
        TmpBuf[4] = (byte) (((((Buffer != null) ? Buffer.length : 0) & 0xFF) & 0xFF) & 0xFF);
        SBUtils.sbMove(Buffer, 0, TmpBuf, 5, ((Buffer != null) ? Buffer.length : 0));
        doSend(TmpBuf);
      }
      else {
        // When Epoch is not the current client epoch, the header takes the previous-epoch counter
        // and advances that one instead. Records sent under an older epoch therefore keep their
        // own sequence run and never use up numbers of the current epoch.
        if (FTLS1ClientEpoch != Epoch) {
          SeqNum = FTLS1PrevClientSeqNum;
        }
        else {
          SeqNum = FTLS1ClientSeqNum;
        }
        ;
        TmpBuf = (byte[]) system.fpc_setlength_dynarr_generic(TmpBuf, new byte[(((Buffer != null) ? Buffer.length : 0) + 13)], false, true);
        
        TmpBuf[0] = (byte) (ObnoRix.SSLClient.SBSSLClient.SSL3ContentTypes[ContentType.fpcOrdinal()] & 0xFF);
        TmpBuf[1] = (byte) (FSSLVersion.Major & 0xFF);
        TmpBuf[2] = (byte) (FSSLVersion.Minor & 0xFF);
        TmpBuf[3] = (byte) (((Epoch >>> 8) & 0xFF) & 0xFF);
        TmpBuf[4] = (byte) (((Epoch & 0xFF) & 0xFF) & 0xFF);
        // The 64-bit counter is written as its low 48 bits, big-endian, in bytes 5 to 10. For
        // example, 258 becomes 00 00 00 00 01 02, and any higher bits are dropped.
        TmpBuf[5] = (byte) ((((int) (SeqNum >>> 40)) & 0xFF) & 0xFF);
        TmpBuf[6] = (byte) ((((int) (SeqNum >>> 32)) & 0xFF) & 0xFF);
        TmpBuf[7] = (byte) ((((int) (SeqNum >>> 24)) & 0xFF) & 0xFF);
        TmpBuf[8] = (byte) ((((int) (SeqNum >>> 16)) & 0xFF) & 0xFF);
        TmpBuf[9] = (byte) ((((int) (SeqNum >>> 8)) & 0xFF) & 0xFF);
        TmpBuf[10] = (byte) ((((int) (SeqNum)) & 0xFF) & 0xFF);
        TmpBuf[11] = (byte) (((((Buffer != null) ? Buffer.length : 0) >>> 8) & 0xFF) & 0xFF);
        TmpBuf[12] = (byte) (((((Buffer != null) ? Buffer.length : 0) & 0xFF) & 0xFF) & 0xFF);
        SBUtils.sbMove(Buffer, 0, TmpBuf, 13, ((Buffer != null) ? Buffer.length : 0));
        doSend(TmpBuf);
      }
      ;
      // TLS record headers carry no sequence number, yet the counter still advances once per
      // record. In DTLS the counter advanced is the same one written into the header.
      if (!FUseDTLS) {
        FTLS1ClientSeqNum++;
      }
      else if (FTLS1ClientEpoch != Epoch) {
        FTLS1PrevClientSeqNum++;
      }
      else {
        FTLS1ClientSeqNum++;
      }
      ;
    }
    finally {
      // The one-element array lets releaseArray replace the reference. Because this is in finally,
      // it runs on every exit, including the fragmenting early return and an exception from
      // doSend.
      byte[][] TmpRef = new byte[][] { TmpBuf };
      SBUtils.releaseArray(TmpRef);
      TmpBuf = TmpRef[0];
    }
  }
  
  /**
   * Sends Buffer1 followed by Buffer2 as a single record, and a null buffer counts as empty. The
   * header length field carries their combined size.
   */
  protected final void tls1SendOnRecordLayer(TSSL3ContentType ContentType, byte[] Buffer1, byte[] Buffer2, int Epoch) {
    byte[] HeaderBuf = new byte[0];
    int Len1 = 0;
    int Len2 = 0;
    int Index = 0;
    long SeqNum = (long) 0;
    try {
      Len1 = (Buffer1 != null) ? Buffer1.length : 0;
      Len2 = (Buffer2 != null) ? Buffer2.length : 0;
      switch (FTLS1State.fpcOrdinal()) {
        case 8:  case 12:  break;
        default: 
          if ((Len1 + Len2) > FMaxFragmentLength && !FSecureHandshake) {
            tls1SendFragmented(ContentType, Buffer1, Buffer2, SBUtils.emptyArray(), false, Epoch);
            return ;
          }
        
      }
      ;
      if (!FUseDTLS) {
        HeaderBuf = (byte[]) system.fpc_setlength_dynarr_generic(HeaderBuf, new byte[5], false, true);
        
        HeaderBuf[0] = (byte) (ObnoRix.SSLClient.SBSSLClient.SSL3ContentTypes[ContentType.fpcOrdinal()] & 0xFF);
        HeaderBuf[1] = (byte) (FSSLVersion.Major & 0xFF);
        HeaderBuf[2] = (byte) (FSSLVersion.Minor & 0xFF);
        HeaderBuf[3] = (byte) (((Len1 + Len2) >>> 8) & 0xFF);
        HeaderBuf[4] = (byte) (((Len1 + Len2) & 0xFF) & 0xFF);
        Index = 5;
      }
      else {
        if (FTLS1ClientEpoch != Epoch) {
          SeqNum = FTLS1PrevClientSeqNum;
        }
        else {
          SeqNum = FTLS1ClientSeqNum;
        }
        ;
        HeaderBuf = (byte[]) system.fpc_setlength_dynarr_generic(HeaderBuf, new byte[13], false, true);
        
        HeaderBuf[0] = (byte) (ObnoRix.SSLClient.SBSSLClient.SSL3ContentTypes[ContentType.fpcOrdinal()] & 0xFF);
        HeaderBuf[1] = (byte) (FSSLVersion.Major & 0xFF);
        HeaderBuf[2] = (byte) (FSSLVersion.Minor & 0xFF);
        HeaderBuf[3] = (byte) (((Epoch >>> 8) & 0xFF) & 0xFF);
        HeaderBuf[4] = (byte) (((Epoch & 0xFF) & 0xFF) & 0xFF);
        HeaderBuf[5] = (byte) ((((int) (SeqNum >>> 40)) & 0xFF) & 0xFF);
        HeaderBuf[6] = (byte) ((((int) (SeqNum >>> 32)) & 0xFF) & 0xFF);
        HeaderBuf[7] = (byte) ((((int) (SeqNum >>> 24)) & 0xFF) & 0xFF);
        HeaderBuf[8] = (byte) ((((int) (SeqNum >>> 16)) & 0xFF) & 0xFF);
        HeaderBuf[9] = (byte) ((((int) (SeqNum >>> 8)) & 0xFF) & 0xFF);
        HeaderBuf[10] = (byte) ((((int) (SeqNum)) & 0xFF) & 0xFF);
        HeaderBuf[11] = (byte) ((((Len1 + Len2) >>> 8) & 0xFF) & 0xFF);
        HeaderBuf[12] = (byte) ((((Len1 + Len2) & 0xFF) & 0xFF) & 0xFF);
        Index = 13;
      }
      ;
      // Here the counter advances before doSend, so a send that throws still uses up the number.
      // The single-buffer overload advances only after doSend returns.
      if (!FUseDTLS) {
        FTLS1ClientSeqNum++;
      }
      else if (FTLS1ClientEpoch != Epoch) {
        FTLS1PrevClientSeqNum++;
      }
      else {
        FTLS1ClientSeqNum++;
      }
      ;
      // The header buffer is resized to header plus payload length. Buffer1 and then Buffer2 are
      // copied in directly after the header bytes.
      HeaderBuf = (byte[]) system.fpc_setlength_dynarr_generic(HeaderBuf, new byte[(((HeaderBuf != null) ? HeaderBuf.length : 0) + (Len1 + Len2))], false, true);
      
      SBUtils.sbMove(Buffer1, 0, HeaderBuf, Index, Len1);
      SBUtils.sbMove(Buffer2, 0, HeaderBuf, (Index + Len1), Len2);
      doSend(HeaderBuf);
    }
    finally {
      byte[][] HeaderRef = new byte[][] { HeaderBuf };
      SBUtils.releaseArray(HeaderRef);
      HeaderBuf = HeaderRef[0];
    }
  }
  
  /**
   * Same as the two-buffer overload with a third buffer appended. All three together must fit
   * within one record unless fragmentation applies.
   */
  protected final void tls1SendOnRecordLayer(TSSL3ContentType ContentType, byte[] Buffer1, byte[] Buffer2, byte[] Buffer3, int Epoch) {
    byte[] HeaderBuf = new byte[0];
    int Len1 = 0;
    int Len2 = 0;
    int Len3 = 0;
    int Index = 0;
    long SeqNum = (long) 0;
    try {
      Len1 = (Buffer1 != null) ? Buffer1.length : 0;
      Len2 = (Buffer2 != null) ? Buffer2.length : 0;
      Len3 = (Buffer3 != null) ? Buffer3.length : 0;
      switch (FTLS1State.fpcOrdinal()) {
        case 8:  case 12:  break;
        default: 
          if ((Len1 + Len2 + Len3) > FMaxFragmentLength && !FSecureHandshake) {
            tls1SendFragmented(ContentType, Buffer1, Buffer2, Buffer3, false, Epoch);
            return ;
          }
        
      }
      ;
      if (!FUseDTLS) {
        HeaderBuf = (byte[]) system.fpc_setlength_dynarr_generic(HeaderBuf, new byte[5], false, true);
        
        HeaderBuf[0] = (byte) (ObnoRix.SSLClient.SBSSLClient.SSL3ContentTypes[ContentType.fpcOrdinal()] & 0xFF);
        HeaderBuf[1] = (byte) (FSSLVersion.Major & 0xFF);
        HeaderBuf[2] = (byte) (FSSLVersion.Minor & 0xFF);
        HeaderBuf[3] = (byte) (((Len1 + Len2 + Len3) >>> 8) & 0xFF);
        HeaderBuf[4] = (byte) (((Len1 + Len2 + Len3) & 0xFF) & 0xFF);
        Index = 5;
      }
      else {
        if (FTLS1ClientEpoch != Epoch) {
          SeqNum = FTLS1PrevClientSeqNum;
        }
        else {
          SeqNum = FTLS1ClientSeqNum;
        }
        ;
        HeaderBuf = (byte[]) system.fpc_setlength_dynarr_generic(HeaderBuf, new byte[13], false, true);
        
        HeaderBuf[0] = (byte) (ObnoRix.SSLClient.SBSSLClient.SSL3ContentTypes[ContentType.fpcOrdinal()] & 0xFF);
        HeaderBuf[1] = (byte) (FSSLVersion.Major & 0xFF);
        HeaderBuf[2] = (byte) (FSSLVersion.Minor & 0xFF);
        HeaderBuf[3] = (byte) (((Epoch >>> 8) & 0xFF) & 0xFF);
        HeaderBuf[4] = (byte) (((Epoch & 0xFF) & 0xFF) & 0xFF);
        HeaderBuf[5] = (byte) ((((int) (SeqNum >>> 40)) & 0xFF) & 0xFF);
        HeaderBuf[6] = (byte) ((((int) (SeqNum >>> 32)) & 0xFF) & 0xFF);
        HeaderBuf[7] = (byte) ((((int) (SeqNum >>> 24)) & 0xFF) & 0xFF);
        HeaderBuf[8] = (byte) ((((int) (SeqNum >>> 16)) & 0xFF) & 0xFF);
        HeaderBuf[9] = (byte) ((((int) (SeqNum >>> 8)) & 0xFF) & 0xFF);
        HeaderBuf[10] = (byte) ((((int) (SeqNum)) & 0xFF) & 0xFF);
        HeaderBuf[11] = (byte) ((((Len1 + Len2 + Len3) >>> 8) & 0xFF) & 0xFF);
        HeaderBuf[12] = (byte) ((((Len1 + Len2 + Len3) & 0xFF) & 0xFF) & 0xFF);
        Index = 13;
      }
      ;
      if (!FUseDTLS) {
        FTLS1ClientSeqNum++;
      }
      else if (FTLS1ClientEpoch != Epoch) {
        FTLS1PrevClientSeqNum++;
      }
      else {
        FTLS1ClientSeqNum++;
      }
      ;
      // Index equals the header length here, so this gives the same size as the two-buffer
      // overload's sizing.
      HeaderBuf = (byte[]) system.fpc_setlength_dynarr_generic(HeaderBuf, new byte[(((Index + Len1) + Len2) + Len3)], false, true);
      
      SBUtils.sbMove(Buffer1, 0, HeaderBuf, Index, Len1);
      SBUtils.sbMove(Buffer2, 0, HeaderBuf, (Index + Len1), Len2);
      SBUtils.sbMove(Buffer3, 0, HeaderBuf, ((Index + Len1) + Len2), Len3);
      doSend(HeaderBuf);
    }
    finally {
      byte[][] HeaderRef = new byte[][] { HeaderBuf };
      SBUtils.releaseArray(HeaderRef);
      HeaderBuf = HeaderRef[0];
    }
  }
  
  /**
   * Sends Len bytes of FOutBuffer starting at Offset, so Offset + Len must lie within FOutBuffer.
   * An oversized payload is first copied into its own array because tls1SendFragmented takes
   * arrays, not offsets.
   */
  protected final void tls1SendOnRecordLayer(TSSL3ContentType ContentType, int Offset, int Len, int Epoch) {
    byte[] TmpBuf = new byte[0];
    long SeqNum = (long) 0;
    try {
      switch (FTLS1State.fpcOrdinal()) {
        case 8:  case 12:  break;
        default: 
          if (FMaxFragmentLength < Len && !FSecureHandshake) {
            TmpBuf = (byte[]) system.fpc_setlength_dynarr_generic(TmpBuf, new byte[Len], false, true);
            
            SBUtils.sbMove(FOutBuffer, Offset, TmpBuf, 0, Len);
            tls1SendFragmented(ContentType, TmpBuf, SBUtils.emptyArray(), SBUtils.emptyArray(), false, 0);
            return ;
          }
        
      }
      ;
      if (!FUseDTLS) {
        TmpBuf = (byte[]) system.fpc_setlength_dynarr_generic(TmpBuf, new byte[(5 + Len)], false, true);
        
        TmpBuf[0] = (byte) (ObnoRix.SSLClient.SBSSLClient.SSL3ContentTypes[ContentType.fpcOrdinal()] & 0xFF);
        TmpBuf[1] = (byte) (FSSLVersion.Major & 0xFF);
        TmpBuf[2] = (byte) (FSSLVersion.Minor & 0xFF);
        TmpBuf[3] = (byte) ((Len >>> 8) & 0xFF);
        TmpBuf[4] = (byte) ((Len & 0xFF) & 0xFF);
        // The counter advances before the payload copy and doSend. A failure in either still
        // consumes the number.
        FTLS1ClientSeqNum++;
        SBUtils.sbMove(FOutBuffer, Offset, TmpBuf, 5, Len);
      }
      else {
        if (FTLS1ClientEpoch != Epoch) {
          SeqNum = FTLS1PrevClientSeqNum;
        }
        else {
          SeqNum = FTLS1ClientSeqNum;
        }
        ;
        TmpBuf = (byte[]) system.fpc_setlength_dynarr_generic(TmpBuf, new byte[(13 + Len)], false, true);
        
        TmpBuf[0] = (byte) (ObnoRix.SSLClient.SBSSLClient.SSL3ContentTypes[ContentType.fpcOrdinal()] & 0xFF);
        TmpBuf[1] = (byte) (FSSLVersion.Major & 0xFF);
        TmpBuf[2] = (byte) (FSSLVersion.Minor & 0xFF);
        TmpBuf[3] = (byte) (((Epoch >>> 8) & 0xFF) & 0xFF);
        TmpBuf[4] = (byte) (((Epoch & 0xFF) & 0xFF) & 0xFF);
        TmpBuf[5] = (byte) ((((int) (SeqNum >>> 40)) & 0xFF) & 0xFF);
        TmpBuf[6] = (byte) ((((int) (SeqNum >>> 32)) & 0xFF) & 0xFF);
        TmpBuf[7] = (byte) ((((int) (SeqNum >>> 24)) & 0xFF) & 0xFF);
        TmpBuf[8] = (byte) ((((int) (SeqNum >>> 16)) & 0xFF) & 0xFF);
        TmpBuf[9] = (byte) ((((int) (SeqNum >>> 8)) & 0xFF) & 0xFF);
        TmpBuf[10] = (byte) ((((int) (SeqNum)) & 0xFF) & 0xFF);
        TmpBuf[11] = (byte) (((Len >>> 8) & 0xFF) & 0xFF);
        TmpBuf[12] = (byte) ((((Len & 0xFF) & 0xFF) & 0xFF) & 0xFF);
        if (FTLS1ClientEpoch != Epoch) {
          FTLS1PrevClientSeqNum++;
        }
        else {
          FTLS1ClientSeqNum++;
        }
        ;
        SBUtils.sbMove(FOutBuffer, Offset, TmpBuf, 13, Len);
      }
      ;
      doSend(TmpBuf);
    }
    finally {
      byte[][] TmpRef = new byte[][] { TmpBuf };
      SBUtils.releaseArray(TmpRef);
      TmpBuf = TmpRef[0];
    }
  }

	protected final void tls1SendOnHandshakeLayer(TSSL3HandshakeType HandshakeType, byte [] Buffer)
	{
		int i = 0;

		byte[] TmpBuf  = new byte[0];
		try {
			if (FUseDTLS)
			{
				dtlsScheduleHandshakeMessage(HandshakeType, Buffer, 0, (Buffer != null) ? Buffer.length : 0);
			}
			else
			{
				i = 5;

				int Len = (Buffer != null) ? Buffer.length : 0;

				FOutBuffer[i] = (byte)(SBSSLClient.SSL3HandshakeTypes[HandshakeType.fpcOrdinal()] & 0xFF);
				// The length is a 24-bit big-endian field, e.g. Len 300 gives 0x00 0x01 0x2C.
				FOutBuffer[i + 1] = (byte)(((byte)(Len>>>16)) & 0xFF);

				byte b1 = (byte)(Len>>>8);
				b1 = (byte) (b1 & 0xFF);

				byte b2 = (byte)(Len & 0xff);
				b2 = (byte) (b2 & 0xFF);

				FOutBuffer[i + 2] = b1;
				FOutBuffer[i + 3] = b2;

				// For this handshake type nothing is hashed and no Buffer is passed on; the send
				// only gets the length Len + 4.
				if (HandshakeType.fpcOrdinal() != 9)
				{
					// a DTLS ClientHello sent without cookie is cached instead of being hashed
					if (HandshakeType.fpcOrdinal() == 1 && FUseDTLS && (FDTLSCookie == null || FDTLSCookie.length == 0))
					{
						FClientHelloCache = (byte[])system.fpc_setlength_dynarr_generic(FClientHelloCache, new byte[Len], false, true);
						SBUtils.sbMove(Buffer, 0, FClientHelloCache, 0, Len);
					}
					else
					{
						// The hash takes the 4-byte header and then the body, in that order; the
						// header copy also goes out as the first part of the record.
						TmpBuf =(byte[])system.fpc_setlength_dynarr_generic(TmpBuf, new byte[4], false, true);
						SBUtils.sbMove(FOutBuffer, i, TmpBuf, 0, 4);
						tls1AddToHash(TmpBuf);
						tls1AddToHash(Buffer);
					}

					if (!FSecureHandshake)
					{
						tls1SendOnRecordLayer(TSSL3ContentType.ctHandshake, TmpBuf, Buffer, 0);
					}
					else
					{
						tls1SendEncryptedHandshake(TmpBuf, Buffer, 0);
					}
				}
				else
				{
					tls1SendEncrypted(TSSL3ContentType.ctHandshake, Len + 4, 0);
				}
			}
		}
		finally
		{
			// The temporary buffer is released even when sending throws.
			SBUtils.releaseArray(new byte[][] { TmpBuf });
		}
	}

	protected final void tls1SendFragmented(TSSL3ContentType ContentType, byte[] Buffer1, byte[] Buffer2, 
		byte[] Buffer3, boolean Encrypted, int Epoch)
	{
		byte[] Buf = new byte[0];
		try {
			int Index, Len;

			// send all data
			int Size1 = (Buffer1 != null) ? Buffer1.length : 0;
			int Size2 = (Buffer2 != null) ? Buffer2.length : 0;
			int Size3 = (Buffer3 != null) ? Buffer3.length : 0;

			// Oversized data is joined and cut into records of at most FMaxFragmentLength, e.g.
			// 5000 bytes with a limit of 2048 go as 2048, 2048 and 904.
			if (Size1 + Size2 + Size3 > FMaxFragmentLength)
			{

				Len = Size1 + Size2 + Size3;

				Buf =(byte[])system.fpc_setlength_dynarr_generic(Buf, new byte[Len], false, true);

				SBUtils.sbMove(Buffer1, 0, Buf, 0, Size1);
				SBUtils.sbMove(Buffer2, 0, Buf, Size1, Size2);
				SBUtils.sbMove(Buffer3, 0, Buf, Size1 + Size2, Size3);
				Index = 0;

				while (Len > Index)
				{
					int ChunkLen = (int)SBUtils.min(Len - Index, FMaxFragmentLength);
					if (!Encrypted)
						tls1SendOnRecordLayer(ContentType, SBUtils.cloneArray(Buf, Index, ChunkLen), Epoch);
					else
						tls1SendEncrypted(ContentType, SBUtils.cloneArray(Buf, Index, ChunkLen), Epoch);
					Index += ChunkLen;
				}
			}
			else if (!Encrypted)
			{
				// The overload is picked by the last non-empty buffer, so an empty Buffer2 is
				// still passed when Buffer3 has data.
				if (Size3 != 0)
					tls1SendOnRecordLayer(ContentType, Buffer1, Buffer2, Buffer3, Epoch);
				else
				{
					if (Size2 != 0)
						tls1SendOnRecordLayer(ContentType, Buffer1, Buffer2, Epoch);
					else
						tls1SendOnRecordLayer(ContentType, Buffer1, Epoch);
				}
			}
			else
			{
				// Encrypted data that fits goes as one record per non-empty buffer, not as one
				// joined record.
				if (Size1 > 0)
					tls1SendEncrypted(ContentType, Buffer1, Epoch);

				if (Size2 > 0)
					tls1SendEncrypted(ContentType, Buffer2, Epoch);

				if (Size3 > 0)
					tls1SendEncrypted(ContentType, Buffer3, Epoch);
			}
		}
		finally
		{
			SBUtils.releaseArray(new byte[][] { Buf });
		}
	}

	protected final void tls1SendOnChangeCipherSpecLayer()
	{
		int Index, Len = 0;

		// A DTLS record header is 13 bytes, a TLS one 5.
		if (!FUseDTLS)
			Index = 5;
		else
			Index = 13;

		FTLS1State =TSSL3State.st3ClientChangeCipherSpecSent;
		if (!FSecureHandshake && !FUseDTLS)
			FTLS1ClientSeqNum = -1;

		FOutBuffer[0] = 1;
		if (!FUseDTLS)
		{
			if (!FSecureHandshake)
				tls1SendOnRecordLayer(TSSL3ContentType.ctChangeCipherSpec, SBUtils.getByteArrayFromByte(((byte)(1))), 0);
			else
			{
				byte b = (byte) (FOutBuffer[0] & 0xFF);
				FOutBuffer[Index] = b;
				tls1SendEncrypted(TSSL3ContentType.ctChangeCipherSpec, 1, 0);
			}
		}
		else
		{
			// With option bit 2 set, the message carries 3 bytes: a zero and the low 8 bits of
			// FDTLSHandshakeMessageSeq.
			if ((getOptions() & 2) != 2)
				Len = 1;
			else
			{
				FOutBuffer[1] = 0;
				FOutBuffer[2] = (byte) (FDTLSHandshakeMessageSeq & 255);
				Len = 3;
			}
			dtlsScheduleChangeCipherSpecMessage(FOutBuffer, 0, Len);
		}

	}

	protected final void tls1SendClientHello(boolean PreserveRandom)
	{
		byte [] TmpBuf = new byte[0];
		try {
			int i, Dt, i1;
			int ofs = 0;
			int SIDSize, CookieSize, ComprLen, ExtensionLen;
			boolean IncludeRenegSCSV, IncludeFallbackSCSV;			
			int CSSectionLen, SCSVLen, SCSVIdx;
			boolean Found;
			
			IncludeRenegSCSV = false;
			IncludeFallbackSCSV = false;
			// In a first handshake the renegotiation info is empty; in a secure handshake it
			// carries FLastClientVerify.
			if (((getVersions() & 1) == 0) && ((getVersions() & 2) == 0))
			{
				int ramOrd = FRenegotiationAttackPreventionMode.fpcOrdinal();
				if (ramOrd != 1 && ramOrd != 2)
					((TElCustomSSLExtensions)FExtensions).getRenegotiationInfo().setEnabled(false);		
				else
				{
					((TElCustomSSLExtensions)FExtensions).getRenegotiationInfo().setEnabled(true);						
					if (!FSecureHandshake)
					{
						((TElCustomSSLExtensions)FExtensions).getRenegotiationInfo().setInfo(SBUtils.emptyArray());
						if (((TElCustomSSLExtensions)FExtensions).getRenegotiationInfo().getUseSignalingCipherSuite())
							IncludeRenegSCSV = true;
					}
					else
						((TElCustomSSLExtensions)FExtensions).getRenegotiationInfo().setInfo(FLastClientVerify);
				}
			}
			
			// send signature_algorithms for the matching versions unless the options turn it off
			{
				if (((getVersions() & 1) == 0) &&
					(((getVersions() & 8) == 8) || ((getVersions() & 0x10) == 0x10)) &&
					(getOptions() & 0x40) != 0x40) 
				
				{
					((TElCustomSSLExtensions)FExtensions).getSignatureAlgorithms().enableAllSupported();
					((TElCustomSSLExtensions)FExtensions).getSignatureAlgorithms().setEnabled(true);
				}
			}
			
			if (FExtensions.getFallbackConnection())
				IncludeFallbackSCSV = true;
			
			{
				// A null username counts as empty and turns SRP off.
				int srpLen = (FSRPUsername == null) ? 0 : FSRPUsername.length();
				if (srpLen <= 0)
					((TElCustomSSLExtensions)FExtensions).getSRP().setEnabled(false);
				else
				{
					((TElCustomSSLExtensions)FExtensions).getSRP().setEnabled(true);
					((TElCustomSSLExtensions)FExtensions).getSRP().setName(FSRPUsername);
				}				
			}							
			
			// the EC extensions stay only if an enabled suite uses one of the matching key exchanges
			Found = false;

			// The scan covers entries 0 to 228, so both suite tables need at least 229 entries.
			i = -1;
			do
			{
				i++;
				int exOrd = SBSSLClient.TLS1SuitesExchanges[i].fpcOrdinal();
				if (getCipherSuite(SBSSLClient.TLS1Suites[i]) && exOrd >= 9 && exOrd <= 14)
				{
					Found = true;
					break;
				}
			} while (i < 228);
			if (!Found)
			{
				((TElCustomSSLExtensions)FExtensions).getECCurves().setEnabled(false);
				((TElCustomSSLExtensions)FExtensions).getECPoints().setEnabled(false);
			}

			if (FSecureHandshake )
			{
				FTLS1CurrentCipherSuite .fpcDeepCopy( FTLS1PrevCipherSuite );
			}

			if (!FUseDTLS)
			{
				// 9 is the 5-byte record header plus the 4-byte handshake header that
				// tls1SendOnHandshakeLayer writes at offset 5, so the body built here is not
				// overwritten by that header.
				ofs  = 9;  
			}
			else
			{
				ofs = 17;  
			}

			FOutBuffer[ofs ] = FSSLVersion.Major;
			FOutBuffer[ofs  + 1] = FSSLVersion.Minor;
			FClientMaxVersion.Major = FSSLVersion.Major;
			FClientMaxVersion.Minor = FSSLVersion.Minor;

			// fill in random

			if (!PreserveRandom)
			{
				// Bytes 4 to 31 are random; bytes 0 to 3 then get the seconds count big-endian,
				// e.g. 0x01020304 gives 01 02 03 04.
				int i2 = 3;

				do
				{
					i2++;
					i1 = (SBRandom.sbRndGenerate(0)&0xff);
					
					FTLS1ClientRandom[i2] = (byte) i1;
					FOutBuffer[ofs  + 2 +i2] = FTLS1ClientRandom[i2];

				} while (i2 < 31); 

				Dt = SBSSLClient.getSecondsCount();
				FTLS1ClientRandom[0] = (byte)(Dt>>>24);
				FTLS1ClientRandom[1] = (byte)(Dt>>>16);
				FTLS1ClientRandom[2] = (byte)(Dt>>>8);
				FTLS1ClientRandom[3] = (byte)(Dt);

				SBUtils.sbMove(FTLS1ClientRandom, 0, FOutBuffer, ofs + 2, 4);
			}
			else
			{
				SBUtils.sbMove(FTLS1ClientRandom, 0, FOutBuffer, ofs + 2, 32);
			}

			// fill ID

			SIDSize = 0;

			// A session ID is offered only when renegotiating; its length byte holds the low 8
			// bits of the array length.
			if (!FRenegotiating)
			{
				FOutBuffer[ofs + 34] = 0;
			}
			else
			{
				FOutBuffer[ofs + 34] = (byte) ((FTLS1SessionID !=null ? FTLS1SessionID.length : 0) & 0xFF);

				for (int i5 = 0; i5 <= (FTLS1SessionID !=null ? FTLS1SessionID.length : 0) - 1; i5++)
				{
					FOutBuffer[ofs + 35 + i5] = FTLS1SessionID[i5];
				}

				SIDSize = (FTLS1SessionID !=null ? FTLS1SessionID.length : 0);
			}

			// A cached ClientHello from an earlier attempt is dropped with every new one.
			FClientHelloCache = SBUtils.emptyArray();

			if (!FUseDTLS)
			{
				CookieSize = 0;
			}
			else
			{
				// save cookie
				CookieSize = (FDTLSCookie !=null ? FDTLSCookie.length : 0);
				FOutBuffer[ofs + 35 + SIDSize] = (byte) (CookieSize & 0xFF);
				SBUtils.sbMove(FDTLSCookie, 0, FOutBuffer, ofs + 36 + SIDSize, CookieSize);

				// From here on CookieSize counts the cookie's length byte too, so every later
				// offset stays right; without DTLS the field is absent and it stays 0.
				CookieSize++; // + 1
			}
			// and SCSV   
			SCSVLen = 0;
			if (IncludeRenegSCSV)
				SCSVLen += 2;
			
			if (IncludeFallbackSCSV)
				SCSVLen += 2;
			// Each suite takes 2 bytes and each SCSV adds 2, e.g. 10 suites plus one SCSV give 22,
			// written as 0x00 0x16.
			CSSectionLen = (FTLS1CipherSuites !=null ? FTLS1CipherSuites.length : 0)<<1;				

			// cipher suites
			FOutBuffer[CookieSize + SIDSize + ofs + 35] = (byte) ((CSSectionLen+ SCSVLen) >>> 8);
			FOutBuffer[CookieSize + SIDSize + ofs + 36] = (byte) ((CSSectionLen+ SCSVLen) & 0xFF);

			for (i1 = 0; i1 <= (FTLS1CipherSuites !=null ? FTLS1CipherSuites.length : 0) - 1; i1++)
			{
				FOutBuffer[CookieSize + SIDSize + ofs + 37 + (i1<<1)] = (byte) (FTLS1CipherSuites[i1].First&0xFF);
				FOutBuffer[CookieSize + SIDSize + ofs + 37 + (i1<<1) + 1] = (byte) (FTLS1CipherSuites[i1].Second&0xFF);
			}
			// Put the SCSVs
			SCSVIdx = 0;
			if (IncludeRenegSCSV)
			{
				// 0x00 0xFF is the empty renegotiation info SCSV and 0x56 0x00 the fallback SCSV.
				FOutBuffer[CSSectionLen + CookieSize + SIDSize + ofs + 37 + SCSVIdx] = (byte) 0x00;
				FOutBuffer[CSSectionLen + CookieSize + SIDSize + ofs + 37 + SCSVIdx + 1] = (byte) 0xFF;
				SCSVIdx += 2;
			}
			if (IncludeFallbackSCSV)
			{
				FOutBuffer[CSSectionLen + CookieSize + SIDSize + ofs + 37 + SCSVIdx] = (byte) 0x56;
				FOutBuffer[CSSectionLen + CookieSize + SIDSize + ofs + 37 + SCSVIdx + 1] = (byte) 0x00;
				SCSVIdx += 2;
			}
			// From here on CSSectionLen includes the SCSVs, and the compression and extension
			// offsets below depend on that.
			CSSectionLen+= SCSVIdx;				

			// The first byte is the number of methods that follow; DEFLATE (1) is offered when enabled.
			if (FCompressionAlgorithms[1])
			{
				FOutBuffer[CSSectionLen + CookieSize + SIDSize + ofs + 37] = 2;
				FOutBuffer[CSSectionLen + CookieSize + SIDSize + ofs + 37 + 1] = 1;
				FOutBuffer[CSSectionLen + CookieSize + SIDSize + ofs + 37 + 2] = 0;

				ComprLen = 3;
			}
			else
			{
				FOutBuffer[CSSectionLen + CookieSize + SIDSize + ofs + 37] = 1;
				FOutBuffer[CSSectionLen + CookieSize + SIDSize + ofs + 37 + 1] = 0;
				ComprLen = 2;
			}

			if ((((getVersions() & 1) != 0) || ((getVersions() & 2) != 0)) && !FUseDTLS)
			{
				ExtensionLen = 0;
			}
			else
			{
				// send extensions

				ExtensionLen = 63488;

				// The renegotiation_info extension is left out only while the extensions are
				// written, because the signaling suite already carries it; line 450 turns it back
				// on.
				if (IncludeRenegSCSV)
					((TElCustomSSLExtensions)FExtensions).getRenegotiationInfo().setEnabled(false);
				
				{
					if (FUseExtendedMasterSecret)
					((TElCustomSSLExtensions)FExtensions).getExtendedMasterSecret().setEnabled(true);
				}
				
				{
					doExtensionsPrepared();
				}
				
				byte [][] V = new byte[1][];
				try {
					V[0] = TmpBuf;
					tls1WriteExtensions(V);
					TmpBuf = V[0];
				}
				finally
				{
					V[0] = null;
				}

				ExtensionLen = (TmpBuf !=null ? TmpBuf.length : 0);    // now returns length of extensions
				SBUtils.sbMove(TmpBuf, 0, FOutBuffer, ofs + 37 + CSSectionLen + SIDSize + CookieSize + ComprLen, ExtensionLen); 
				if (IncludeRenegSCSV)
					((TElCustomSSLExtensions)FExtensions).getRenegotiationInfo().setEnabled(true);
			}

			FTLS1State = TSSL3State.st3ClientHelloSent;

			if (FSecureHandshake )
			{
				FTLS1CurrentCipherSuite .fpcDeepCopy( FTLS1PrevCipherSuite );
			}

			// The body length is 37 fixed bytes (2 version, 32 random, 1 session ID length, 2
			// cipher suite length) plus the session ID, the cookie field, suites with SCSVs, the
			// compression list and the extensions.
			TmpBuf =(byte[]) system.fpc_setlength_dynarr_generic(TmpBuf, new byte[ExtensionLen + CookieSize + SIDSize + ComprLen + CSSectionLen + 37], false, true);
			SBUtils.sbMove(FOutBuffer, ofs, TmpBuf, 0, (TmpBuf!=null ? TmpBuf.length : 0));
			tls1SendOnHandshakeLayer(TSSL3HandshakeType.htClientHello, TmpBuf);
			}
		finally
		{
			SBUtils.releaseArray(new byte[][] { TmpBuf });
		}
		}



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
					byte[][] tempBufHolder = new byte[1][];
					system.fpc_initialize_array_dynarr(tempBufHolder, 0);
					tempBufHolder[0] = TempBuf;
					TempInt1 = Handler.getDataForRemote(FTLS1CurrentCipherSuite.Index, FTLS1CurrentCipherSuite.KeyExchangeAlgorithm, tempBufHolder, 0);
					TempBuf = tempBufHolder[0];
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
						SBUtils.sbMove(TempBuf, 0, CertificateList, 7, TempInt2);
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
							SBUtils.sbMove(TempBuf, 0, CertificateList, 6, TempInt2);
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
				byte[][] certificateListHolder = new byte[1][];
				system.fpc_initialize_array_dynarr(certificateListHolder, 0);
				certificateListHolder[0] = CertificateList;
				SBUtils.releaseArray(certificateListHolder);
			CertificateList = certificateListHolder[0];
			}
			{
				byte[][] tempBufHolder = new byte[1][];
				system.fpc_initialize_array_dynarr(tempBufHolder, 0);
				tempBufHolder[0] = TempBuf;
				SBUtils.releaseArray(tempBufHolder);
			TempBuf = tempBufHolder[0];
			}
		}
	}

	/**
	 * Builds and sends the ClientKeyExchange body for the current cipher suite, and stores the
	 * premaster secret the suite needs. Crypto objects are freed in finally blocks, and the
	 * scratch arrays are released on every exit. The handshake-buffer snapshot at the end is
	 * skipped by both early returns and by a rethrown exception.
	 */
	protected final void tls1SendClientKeyExchange()
	{
		boolean
		    getKeyFailed;
        byte[]
            tmpBuf,
		    pSKKey,
		    pSKIdentity,
		    encPMS,
		    decPMS;
        int
            pmsIndex,
		    offset,
		    dataLen,
		    keyLen;
        TSBInteger
            size;
        TElRSAPublicKeyCrypto
            crypto;
        TElDHPublicKeyCrypto
            dHCrypto;
        TElSRPPublicKeyCrypto
            sRPCrypto;
        TElECDHPublicKeyCrypto
            eCCrypto;
        TElECKeyMaterial
            eCMaterial;
        int
            encPMSLen,
            decPMSLen,
            modLen;
                
		size = new TSBInteger();
		tmpBuf = new byte[0];
		pSKKey = new byte[0];
		pSKIdentity = new byte[0];
		encPMS = new byte[0];
		decPMS = new byte[0];
		pmsIndex = 0;
		offset = 0;
		dataLen = 0;
		keyLen = 0;
		crypto = null;
		dHCrypto = null;
		sRPCrypto = null;
		eCCrypto = null;
		eCMaterial = null;
		encPMSLen = 0;
		decPMSLen = 0;
		modLen = 0;

		encPMSLen = 0;
		decPMSLen = 0;
		try
		{
            // The branches go by the key exchange ordinal, and the numbers must stay in step with
            // the enum order. The pre-shared key ordinals are also tested again further down.
            if (this.FTLS1CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 8)
            {
                // SRP key exchange
                sRPCrypto = new TElSRPPublicKeyCrypto();
                try
                {
                    ((TElPublicKeyCrypto)sRPCrypto).setKeyMaterial(this.FSRPParams);
                    String userName = this.FSRPUsername;
                    // A one-element array serves as the out parameter; the value comes back in
                    // slot 0.
                    byte[][] encPMS2 = new byte[][]{encPMS};
                    sRPCrypto.getClientKeyParam(userName, this.FSRPPassword, encPMS2);
                    encPMS = encPMS2[0];
                    encPMSLen = encPMS != null ? encPMS.length : 0;
                }
                finally
                {
                    Object[] tempObj = new Object[] {sRPCrypto};
                    SBUtils.freeAndNil(tempObj);
                    sRPCrypto = (TElSRPPublicKeyCrypto) tempObj[0];
                }
                // Body layout is a two-byte big-endian length followed by the value. For example,
                // a 128-byte value gives 0x00 0x80 and a 130-byte body.
                this.FOutBuffer[9] = (byte)(((encPMSLen >>> 8) & 0xff) & 0xff);
                this.FOutBuffer[10] = (byte)((encPMSLen & 0xff) & 0xff);
                SBUtils.sbMove(encPMS, 0, this.FOutBuffer, 11, encPMSLen);
                tmpBuf = (byte[])system.fpc_setlength_dynarr_generic(tmpBuf, new byte[encPMSLen + 2], false, true);
                SBUtils.sbMove(this.FOutBuffer, 9, tmpBuf, 0, tmpBuf != null ? tmpBuf.length : 0);
                tls1SendOnHandshakeLayer(TSSL3HandshakeType.htClientKeyExchange, tmpBuf);
            }
            else if ((this.FTLS1CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() != 5) && (this.FTLS1CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() != 6)
                    && (this.FTLS1CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() != 7) && (this.FTLS1CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() != 14))
            noPSK:
            {
                // key exchanges without a pre-shared key
                this.FTLS1PreMasterSecret[0] = (byte)((this.FClientMaxVersion.Major & 0xff) & 0xff);
                this.FTLS1PreMasterSecret[1] = (byte)((this.FClientMaxVersion.Minor & 0xff) & 0xff);
                // Bytes 0..1 carry the client's highest version and bytes 2..47 are random, so the
                // secret is always 48 bytes.
                for (pmsIndex = 2;pmsIndex <= 47; pmsIndex++)
                {
                    this.FTLS1PreMasterSecret[pmsIndex] = (byte)((1 + SBRandom.sbRndGenerate(254) & 0xff) & 0xff);
                }
                if (this.FTLS1CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 1)
                {
                    crypto = new TElRSAPublicKeyCrypto();
                    try
                    {
                        ((TElPublicKeyCrypto)crypto).setKeyMaterial(this.FRSAParams);
                        crypto.setCryptoType(TSBRSAPublicKeyCryptoType.rsapktPKCS1);
                        encPMSLen = 0;
                        // The first call passes an empty output and a length of 0, and only its
                        // returned size is used. The second call fills a buffer of exactly that
                        // size.
                        encPMSLen = ((TElPublicKeyCrypto)crypto).encrypt(this.FTLS1PreMasterSecret, 0, 48, encPMS, 0, encPMSLen);
                        encPMS = (byte[])system.fpc_setlength_dynarr_generic(encPMS, new byte[encPMSLen], false, true);
                        encPMSLen = ((TElPublicKeyCrypto)crypto).encrypt(this.FTLS1PreMasterSecret, 0, 48, encPMS, 0, encPMSLen);
                        // Padding runs only when bit value 4 of FOptions is clear.
                        if ((this.FOptions & 4) == 0)
                        {
                            // left-pad the encrypted secret with zeros to the modulus length
                            byte[] publicModulus = this.FRSAParams.getPublicModulus();
                            modLen = (publicModulus != null) ? publicModulus.length : 0;
                            // Left-pads to the modulus size. For example, with a 256-byte modulus
                            // and 255 encrypted bytes, the data shifts right by one and byte 0
                            // becomes zero.
                            if (modLen > encPMSLen)
                            {
                                encPMS = (byte[])system.fpc_setlength_dynarr_generic(encPMS, new byte[modLen], false, true);
                                SBUtils.sbMove(encPMS, 0, encPMS, modLen - encPMSLen, encPMSLen);
                                SBUtils.fillChar(encPMS, modLen - encPMSLen, (byte)0, 0);
                                encPMSLen = modLen;
                            }

                        }

                    }
                    finally
                    {
                        Object[] tempObj2 = new Object[] {crypto};
                        SBUtils.freeAndNil(tempObj2);
                        crypto = (TElRSAPublicKeyCrypto) tempObj2[0];
                    }
                }
                else if ((this.FTLS1CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 3) || (this.FTLS1CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 2) || (this.FTLS1CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 4))
                {
                    dHCrypto = new TElDHPublicKeyCrypto();
                    try
                    {
                        ((TElPublicKeyCrypto)dHCrypto).setKeyMaterial(this.FDHParams);
                        // In raw mode, encrypt yields the value that is sent and decrypt yields
                        // the shared secret. Both use the same two-pass size-then-fill pattern.
                        dHCrypto.setCryptoType(TSBDHPublicKeyCryptoType.dhpktRaw);
                        encPMSLen = 0;
                        encPMSLen = ((TElPublicKeyCrypto)dHCrypto).encrypt(this.FTLS1PreMasterSecret, 0, 48, encPMS, 0, encPMSLen);
                        encPMS = (byte[])system.fpc_setlength_dynarr_generic(encPMS, new byte[encPMSLen], false, true);
                        encPMSLen = ((TElPublicKeyCrypto)dHCrypto).encrypt(this.FTLS1PreMasterSecret, 0, 48, encPMS, 0, encPMSLen);
                        decPMSLen = 0;
                        decPMSLen = ((TElPublicKeyCrypto)dHCrypto).decrypt(this.FTLS1PreMasterSecret, 0, 48, decPMS, 0, decPMSLen);
                        decPMS = (byte[])system.fpc_setlength_dynarr_generic(decPMS, new byte[decPMSLen], false, true);
                        decPMSLen = ((TElPublicKeyCrypto)dHCrypto).decrypt(this.FTLS1PreMasterSecret, 0, 48, decPMS, 0, decPMSLen);
                        this.FTLS1DHPreMasterSecret = (byte[])system.fpc_setlength_dynarr_generic(this.FTLS1DHPreMasterSecret, new byte[decPMSLen], false, true);
                        SBUtils.sbMove(decPMS, 0, this.FTLS1DHPreMasterSecret, 0, decPMSLen);

                        // Leading zero bytes are removed from the stored DH secret.
                        this.FTLS1DHPreMasterSecret = SBUtils.trimLeadingZeros(this.FTLS1DHPreMasterSecret);

                    }
                    finally
                    {
                        Object[] tempObj3 = new Object[] {dHCrypto};
                        SBUtils.freeAndNil(tempObj3);
                        dHCrypto = (TElDHPublicKeyCrypto) tempObj3[0];
                    }
                }
                else if ((this.FTLS1CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 13) || (this.FTLS1CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 10) || (this.FTLS1CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 12) || (this.FTLS1CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 11) || (this.FTLS1CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 9))
                {
                    eCCrypto = new TElECDHPublicKeyCrypto();
                    try
                    {
                        // The generated key pair lives in a fresh material copied from FECParams
                        // with FECCurve applied. FECParams itself is not changed.
                        eCMaterial = new TElECKeyMaterial();
                        ((TElPublicKeyCrypto)eCCrypto).setKeyMaterial(eCMaterial);
                        try
                        {
                            ((TElECKeyMaterial)((TElPublicKeyCrypto)eCCrypto).getKeyMaterial()).assign(this.FECParams);
                            ((TElECKeyMaterial)((TElPublicKeyCrypto)eCCrypto).getKeyMaterial()).setCurve(this.FECCurve);
                            ((TElECKeyMaterial)((TElPublicKeyCrypto)eCCrypto).getKeyMaterial()).generate();
                            decPMSLen = 0;
                            byte[] tmpI0 = this.FECKey;
                            byte[] tmpI1 = this.FECKey;
                            // Running FECKey through decrypt gives the shared secret, which
                            // becomes the EC premaster secret. It is sized by the first call and
                            // filled by the second.
                            decPMSLen = ((TElPublicKeyCrypto)eCCrypto).decrypt(tmpI0, 0, tmpI1 != null ? tmpI1.length : 0, this.FTLS1ECPreMasterSecret, 0, decPMSLen);
                            this.FTLS1ECPreMasterSecret = (byte[])system.fpc_setlength_dynarr_generic(this.FTLS1ECPreMasterSecret, new byte[decPMSLen], false, true);
                            byte[] tmpI2 = this.FECKey;
                            byte[] tmpI3 = this.FECKey;
                            decPMSLen = ((TElPublicKeyCrypto)eCCrypto).decrypt(tmpI2, 0, tmpI3 != null ? tmpI3.length : 0, this.FTLS1ECPreMasterSecret, 0, decPMSLen);
                            (TSBInteger.assign(0)).fpcDeepCopy(size);
                            ((TElPublicKeyCrypto)eCCrypto).getKeyMaterial().savePublic(encPMS, 0, size);
                            // savePublic is called once with size 0 to learn the encoded length,
                            // then again to write it. That encoding is what goes in the body.
                            encPMS = (byte[])system.fpc_setlength_dynarr_generic(encPMS, new byte[TSBInteger.assign(size)], false, true);
                            ((TElPublicKeyCrypto)eCCrypto).getKeyMaterial().savePublic(encPMS, 0, size);
                            encPMSLen = TSBInteger.assign(size);
                        }
                        finally
                        {
                            Object[] tempObj4 = new Object[] {eCMaterial};
                            SBUtils.freeAndNil(tempObj4);
                            eCMaterial = (TElECKeyMaterial) tempObj4[0];
                        }
                    }
                    finally
                    {
                        Object[] tempObj5 = new Object[] {eCCrypto};
                        SBUtils.freeAndNil(tempObj5);
                        eCCrypto = (TElECDHPublicKeyCrypto) tempObj5[0];
                    }
                    // The EC point uses a one-byte length, so encPMSLen above 255 would be
                    // truncated by the mask. An empty point sends an empty body with no length
                    // byte.
                    if (encPMSLen <= 0)
                    {
                        offset = 0;
                    }
                    else 
                    {
                        this.FOutBuffer[9] = (byte)(((byte)(encPMSLen & 0xff)) & 0xff);
                        offset = 1;
                    }
                    SBUtils.sbMove(encPMS, 0, this.FOutBuffer, offset + 9, encPMSLen);
                    offset = offset + encPMSLen;
                    tmpBuf = (byte[])system.fpc_setlength_dynarr_generic(tmpBuf, new byte[offset], false, true);
                    SBUtils.sbMove(this.FOutBuffer, 9, tmpBuf, 0, tmpBuf != null ? tmpBuf.length : 0);
                    tls1SendOnHandshakeLayer(TSSL3HandshakeType.htClientKeyExchange, tmpBuf);
                    // skips the RSA/DH body below; the handshake snapshot still follows
                    break noPSK;
                }
                this.FOutBuffer[9] = (byte)(((encPMSLen >>> 8) & 0xff) & 0xff);
                this.FOutBuffer[10] = (byte)((encPMSLen & 0xff) & 0xff);
                offset = 2;
                SBUtils.sbMove(encPMS, 0, this.FOutBuffer, offset + 9, encPMSLen);
                offset = offset + encPMSLen;
                tmpBuf = (byte[])system.fpc_setlength_dynarr_generic(tmpBuf, new byte[offset], false, true);
                SBUtils.sbMove(this.FOutBuffer, 9, tmpBuf, 0, tmpBuf != null ? tmpBuf.length : 0);
                tls1SendOnHandshakeLayer(TSSL3HandshakeType.htClientKeyExchange, tmpBuf);
            }
			else
			{
		      // pre-shared key exchanges: ask for the key matching the server's identity hint
		      byte[][] pSKIdentity2 = new byte[][]{pSKIdentity};
		      // requestKey receives the server's identity hint, returns the key, and sets the
		      // identity through slot 0.
		      pSKKey = requestKey(this.FPSKIdentityHint,  pSKIdentity2);
		      pSKIdentity = pSKIdentity2[0];

		      getKeyFailed = false;

		      // A null or empty key counts as failure. The handshake is then aborted with a fatal
		      // handshake-failure alert before anything is sent.
		      if ( (pSKKey != null ? pSKKey.length : 0) == 0)
			  {
				getKeyFailed = true;
			  }

          if (getKeyFailed)
          {
            tls1SendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adHandshakeFailure);
            doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adHandshakeFailure), true, false);
            doCloseConnection(TSBCloseReason.crError);
            return;
          }
          if (this.FTLS1CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 5)
          {
            dataLen = (pSKKey != null ? pSKKey.length : 0);
            // Layout is [len2][len zero bytes][len2][key]. For example, a 16-byte key gives 4 + 32
            // = 36 bytes: 0x00 0x10, sixteen zeros, 0x00 0x10, then the key.
            this.FTLS1PSKPreMasterSecret = (byte[])system.fpc_setlength_dynarr_generic(this.FTLS1PSKPreMasterSecret, new byte[4 + (dataLen << 1)], false, true);
            this.FTLS1PSKPreMasterSecret[0] = (byte)(((dataLen >>> 8) & 0xff) & 0xff);
            this.FTLS1PSKPreMasterSecret[1] = (byte)((dataLen & 0xff) & 0xff);
            SBUtils.fillChar(this.FTLS1PSKPreMasterSecret, dataLen, (byte)0, 2);
            this.FTLS1PSKPreMasterSecret[2 + dataLen] = (byte)((this.FTLS1PSKPreMasterSecret[0] & 0xff) & 0xff);
            this.FTLS1PSKPreMasterSecret[3 + dataLen] = (byte)((this.FTLS1PSKPreMasterSecret[1] & 0xff) & 0xff);
            SBUtils.sbMove(pSKKey, 0, this.FTLS1PSKPreMasterSecret, 4 + dataLen, dataLen);
          }
          else if (this.FTLS1CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 7)
          {
				// This branch takes its version bytes from FSSLVersion, unlike the non-PSK path,
				// which uses FClientMaxVersion.
				this.FTLS1PreMasterSecret[0] = (byte)((this.FSSLVersion.Major & 0xff) & 0xff);
				this.FTLS1PreMasterSecret[1] = (byte)((this.FSSLVersion.Minor & 0xff) & 0xff);
				for (pmsIndex = 2;pmsIndex <= 47; pmsIndex++)
				{
					this.FTLS1PreMasterSecret[pmsIndex] = (byte)((1 + SBRandom.sbRndGenerate(255) & 0xff) & 0xff);
				}
				dataLen = (pSKKey != null ? pSKKey.length : 0);
				crypto = new TElRSAPublicKeyCrypto();
				try
				{
					((TElPublicKeyCrypto)crypto).setKeyMaterial(this.FRSAParams);
					crypto.setCryptoType(TSBRSAPublicKeyCryptoType.rsapktPKCS1);
					encPMSLen = 0;
					encPMSLen = ((TElPublicKeyCrypto)crypto).encrypt(this.FTLS1PreMasterSecret, 0, 48, encPMS, 0, encPMSLen);
					encPMS = (byte[])system.fpc_setlength_dynarr_generic(encPMS, new byte[encPMSLen], false, true);
					encPMSLen = ((TElPublicKeyCrypto)crypto).encrypt(this.FTLS1PreMasterSecret, 0, 48, encPMS, 0, encPMSLen);
				}
				finally
				{
					Object[] tempObj6 = new Object[] {crypto};
					SBUtils.freeAndNil(tempObj6);
					crypto = (TElRSAPublicKeyCrypto) tempObj6[0];
				}
				// Layout is [0x00 0x30][48-byte secret][len2][key]. For example, a 16-byte key
				// gives 52 + 16 = 68 bytes.
				this.FTLS1PSKPreMasterSecret = (byte[])system.fpc_setlength_dynarr_generic(this.FTLS1PSKPreMasterSecret, new byte[dataLen + 52], false, true);
				this.FTLS1PSKPreMasterSecret[0] = 0;
				this.FTLS1PSKPreMasterSecret[1] = 48;
				SBUtils.sbMove(this.FTLS1PreMasterSecret, 0, this.FTLS1PSKPreMasterSecret, 2, 48);
				this.FTLS1PSKPreMasterSecret[50] = (byte)(((dataLen >>> 8) & 0xff) & 0xff);
				this.FTLS1PSKPreMasterSecret[51] = (byte)((dataLen & 0xff) & 0xff);
				SBUtils.sbMove(pSKKey, 0, this.FTLS1PSKPreMasterSecret, 52, dataLen);
          }
          else if (this.FTLS1CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 6)
          {
            // 48 random bytes are the DH input. decPMS receives the shared secret and encPMS
            // receives the value to send.
            tmpBuf = (byte[])system.fpc_setlength_dynarr_generic(tmpBuf, new byte[48], false, true);
            SBRandom.sbRndGenerate(tmpBuf, 0, tmpBuf != null ? tmpBuf.length : 0);
            dHCrypto = new TElDHPublicKeyCrypto();
            try
            {
              ((TElPublicKeyCrypto)dHCrypto).setKeyMaterial(this.FDHParams);
              dHCrypto.setCryptoType(TSBDHPublicKeyCryptoType.dhpktRaw);
              encPMSLen = 0;
              encPMSLen = ((TElPublicKeyCrypto)dHCrypto).encrypt(tmpBuf, 0, (tmpBuf != null ? tmpBuf.length : 0), encPMS, 0, encPMSLen);
              encPMS = (byte[])system.fpc_setlength_dynarr_generic(encPMS, new byte[encPMSLen], false, true);
              encPMSLen = ((TElPublicKeyCrypto)dHCrypto).encrypt(tmpBuf, 0, (tmpBuf != null ? tmpBuf.length : 0), encPMS, 0, encPMSLen);
              decPMSLen = 0;
              decPMSLen = ((TElPublicKeyCrypto)dHCrypto).decrypt(tmpBuf, 0, (tmpBuf != null ? tmpBuf.length : 0), decPMS, 0, decPMSLen);
              decPMS = (byte[])system.fpc_setlength_dynarr_generic(decPMS, new byte[decPMSLen], false, true);
              decPMSLen = ((TElPublicKeyCrypto)dHCrypto).decrypt(tmpBuf, 0, (tmpBuf != null ? tmpBuf.length : 0), decPMS, 0, decPMSLen);
            }
            finally
            {
              Object[] tempObj7 = new Object[] {dHCrypto};
              SBUtils.freeAndNil(tempObj7);
              dHCrypto = (TElDHPublicKeyCrypto) tempObj7[0];
            }
            offset = 0;
            // Leading zero bytes are skipped, and offset marks where the copy starts.
            while ((decPMS[offset] == 0) && (offset < decPMSLen))
            {
              offset++;

            }
            decPMSLen = decPMSLen - offset;
            keyLen = (pSKKey != null ? pSKKey.length : 0);
            // Layout is [len2][trimmed secret][len2][key]. For example, a 128-byte secret and a
            // 16-byte key give 4 + 128 + 16 = 148 bytes.
            this.FTLS1PSKPreMasterSecret = (byte[])system.fpc_setlength_dynarr_generic(this.FTLS1PSKPreMasterSecret, new byte[4 + decPMSLen + keyLen], false, true);
            this.FTLS1PSKPreMasterSecret[0] = (byte)(((decPMSLen >>> 8) & 0xff) & 0xff);
            this.FTLS1PSKPreMasterSecret[1] = (byte)((decPMSLen & 0xff) & 0xff);
            SBUtils.sbMove(decPMS, offset, this.FTLS1PSKPreMasterSecret, 2, decPMSLen);
            this.FTLS1PSKPreMasterSecret[2 + decPMSLen] = (byte)(((keyLen >>> 8) & 0xff) & 0xff);
            this.FTLS1PSKPreMasterSecret[3 + decPMSLen] = (byte)((keyLen & 0xff) & 0xff);
            SBUtils.sbMove(pSKKey, 0, this.FTLS1PSKPreMasterSecret, 4 + decPMSLen, keyLen);
          }
          else if (this.FTLS1CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 14)
          {
            eCCrypto = new TElECDHPublicKeyCrypto();
            try
            {
              eCMaterial = new TElECKeyMaterial();
              ((TElPublicKeyCrypto)eCCrypto).setKeyMaterial(eCMaterial);
              try
              {
                ((TElECKeyMaterial)((TElPublicKeyCrypto)eCCrypto).getKeyMaterial()).assign(this.FECParams);
                ((TElECKeyMaterial)((TElPublicKeyCrypto)eCCrypto).getKeyMaterial()).setCurve(this.FECCurve);
                ((TElECKeyMaterial)((TElPublicKeyCrypto)eCCrypto).getKeyMaterial()).generate();
                decPMSLen = 0;
                byte[] tmpI5 = this.FECKey;
                byte[] tmpI6 = this.FECKey;
                decPMSLen = ((TElPublicKeyCrypto)eCCrypto).decrypt(tmpI5, 0, tmpI6 != null ? tmpI6.length : 0, this.FTLS1ECPreMasterSecret, 0, decPMSLen);
                this.FTLS1ECPreMasterSecret = (byte[])system.fpc_setlength_dynarr_generic(this.FTLS1ECPreMasterSecret, new byte[decPMSLen], false, true);
                byte[] tmpI7 = this.FECKey;
                byte[] tmpI8 = this.FECKey;
                decPMSLen = ((TElPublicKeyCrypto)eCCrypto).decrypt(tmpI7, 0, tmpI8 != null ? tmpI8.length : 0, this.FTLS1ECPreMasterSecret, 0, decPMSLen);
                (TSBInteger.assign(0)).fpcDeepCopy(size);
                ((TElPublicKeyCrypto)eCCrypto).getKeyMaterial().savePublic(encPMS, 0, size);
                encPMS = (byte[])system.fpc_setlength_dynarr_generic(encPMS, new byte[TSBInteger.assign(size)], false, true);
                ((TElPublicKeyCrypto)eCCrypto).getKeyMaterial().savePublic(encPMS, 0, size);
                encPMSLen = TSBInteger.assign(size);
              }
              finally
              {
                Object[] tempObj8 = new Object[] {eCMaterial};
                SBUtils.freeAndNil(tempObj8);
                eCMaterial = (TElECKeyMaterial) tempObj8[0];
              }
            }
            finally
            {
              Object[] tempObj9 = new Object[] {eCCrypto};
              SBUtils.freeAndNil(tempObj9);
              eCCrypto = (TElECDHPublicKeyCrypto) tempObj9[0];
            }
            // The trimming below works on a copy, so FTLS1ECPreMasterSecret keeps its leading
            // zeros.
            decPMS = SBUtils.cloneArray(this.FTLS1ECPreMasterSecret);
            offset = 0;
			while ((decPMS[offset] == 0) && (offset < decPMSLen))
			{
				offset++;

			}
            decPMSLen = decPMSLen - offset;
            keyLen = (pSKKey != null ? pSKKey.length : 0);
            this.FTLS1PSKPreMasterSecret = (byte[])system.fpc_setlength_dynarr_generic(this.FTLS1PSKPreMasterSecret, new byte[4 + decPMSLen + keyLen], false, true);
            this.FTLS1PSKPreMasterSecret[0] = (byte)(((decPMSLen >>> 8) & 0xff) & 0xff);
            this.FTLS1PSKPreMasterSecret[1] = (byte)((decPMSLen & 0xff) & 0xff);
            SBUtils.sbMove(decPMS, offset, this.FTLS1PSKPreMasterSecret, 2, decPMSLen);
            this.FTLS1PSKPreMasterSecret[2 + decPMSLen] = (byte)(((keyLen >>> 8) & 0xff) & 0xff);
            this.FTLS1PSKPreMasterSecret[3 + decPMSLen] = (byte)((keyLen & 0xff) & 0xff);
            SBUtils.sbMove(pSKKey, 0, this.FTLS1PSKPreMasterSecret, 4 + decPMSLen, keyLen);
          }
          // Every PSK body starts with a two-byte identity length and the identity, written from
          // index 9.
          dataLen = (pSKIdentity != null ? pSKIdentity.length : 0);  
          this.FOutBuffer[9] = (byte)(((dataLen >>> 8) & 0xff) & 0xff);
          this.FOutBuffer[10] = (byte)((dataLen & 0xff) & 0xff);
          SBUtils.sbMove(pSKIdentity, 0, this.FOutBuffer, 11, dataLen);

          // The identity is followed by a one-byte point length and the point, so the body is
          // identity + point + 3 bytes.
          if (this.FTLS1CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 14)
          {
            // the EC point carries a one-byte length
            this.FOutBuffer[9 + 2 + dataLen] = (byte)((encPMSLen & 0xff) & 0xff);
            SBUtils.sbMove(encPMS, 0,  this.FOutBuffer, 9 + dataLen + 3, encPMSLen);
            tmpBuf = (byte[])system.fpc_setlength_dynarr_generic(tmpBuf, new byte[encPMSLen + dataLen + 2 + 1], false, true);
            SBUtils.sbMove(this.FOutBuffer, 9, tmpBuf, 0, tmpBuf != null ? tmpBuf.length : 0);
          }
          else if (this.FTLS1CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() != 5)
          {
            this.FOutBuffer[9 + 2 + dataLen] = (byte)(((encPMSLen >>> 8) & 0xff) & 0xff);
            this.FOutBuffer[9 + 2 + 1 + dataLen] = (byte)((encPMSLen & 0xff) & 0xff);
            SBUtils.sbMove(encPMS, 0,  this.FOutBuffer, 9 + dataLen + 4, encPMSLen);
            tmpBuf = (byte[])system.fpc_setlength_dynarr_generic(tmpBuf, new byte[encPMSLen + dataLen + 2 + 2], false, true);
            SBUtils.sbMove(this.FOutBuffer, 9, tmpBuf, 0, tmpBuf != null ? tmpBuf.length : 0);
          }
          else
          {
            // Ordinal 5 sends only the identity block.
            tmpBuf = (byte[])system.fpc_setlength_dynarr_generic(tmpBuf, new byte[2 + dataLen], false, true);
            SBUtils.sbMove(this.FOutBuffer, 9, tmpBuf, 0, 2 + dataLen);
          }
          tls1SendOnHandshakeLayer(TSSL3HandshakeType.htClientKeyExchange, tmpBuf);
        }
      }
      catch(Exception e)
      {
        // When the default handler asks for it, the exception is rethrown. Otherwise a fatal
        // internal-error alert is sent, error 73732 is reported, and the connection is closed.
        if (SBUtils.defaultExceptionHandler(e)) throw e;tls1SendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adInternalError);
        doError(73732, true, false);
        doCloseConnection(TSBCloseReason.crError);
      }
      finally
      {
        // Key, identity and intermediate buffers are released on every path, including the early
        // returns.
        byte[][] pSKKey2 = new byte[][]{pSKKey};
        SBUtils.releaseArray(pSKKey2);
        pSKKey = pSKKey2[0];
        byte[][] pSKIdentity2 = new byte[][]{pSKIdentity};
        SBUtils.releaseArray(pSKIdentity2);
        pSKIdentity = pSKIdentity2[0];
        byte[][] encPMS2 = new byte[][]{encPMS};
        SBUtils.releaseArray(encPMS2);
        encPMS = encPMS2[0];
        byte[][] decPMS2 = new byte[][]{decPMS};
        SBUtils.releaseArray(decPMS2);
        decPMS = decPMS2[0];
        byte[][] tmpBuf2 = new byte[][]{tmpBuf};
        SBUtils.releaseArray(tmpBuf2);
        tmpBuf = tmpBuf2[0];
      }

      // This snapshot of the handshake bytes taken so far runs only when the method gets past the
      // try. FHandshakeBufferToSecret must be at least FByteHandshakeBufferIndex bytes long.
      this.FHandshakeBufferToSecretIndex = this.FByteHandshakeBufferIndex;
      for (int i = 0; i <= this.FHandshakeBufferToSecretIndex - 1; i++)
	  {
		    this.FHandshakeBufferToSecret[i] = (byte)(this.FByteHandshakeBuffer[i] & 0xff);
	  }

	}

/**
 * Builds and sends the CertificateVerify body. The body is assembled in FOutBuffer from index 9,
 * then J bytes are copied out and sent. The layout is an optional 2-byte algorithm prefix (only
 * when FVersion is 16), a 2-byte big-endian signature length, then the signature. On a fatal alert
 * path the method returns without sending anything.
 */
protected final void tls1SendCertificateVerify()
{
    // NestedVars carries self so the nested chooseHashAlgorithm and translateHashAlgorithm
    // helpers can reach this instance.
    CertificateVerifyVars NestedVars = new CertificateVerifyVars();
    byte[] Digest, MD128, MD160, TmpBuf, Sig;
    int J;
    TElX509Certificate Cert;
    TElKeyMaterial Key;
    boolean CertURLUsed;
    TElRSAPublicKeyCrypto Crypto;
    TElDSAPublicKeyCrypto DSACrypto;
    int SigLen;
    TElRSAKeyMaterial KeyMaterial;
    TElDSAKeyMaterial DSAKeyMaterial;
    TElECKeyMaterial ECKeyMaterial;
    TElECDSAPublicKeyCrypto ECCrypto;
    TElSSLCertificateTypeHandler FCertHandler;
    boolean FX509, FRawKey;
    int HashAlg;
    TElHashFunction HashFunc;
    int DigestOfs;
    int DigestLen;
    int SigOfs;

    NestedVars.self = this;
    // Every local starts initialised so the outer finally can release the buffers on any exit,
    // including the early returns.
    Digest = SBUtils.emptyArray();
    MD128 = SBUtils.emptyArray();
    MD160 = SBUtils.emptyArray();
    TmpBuf = SBUtils.emptyArray();
    Sig = SBUtils.emptyArray();
    J = 0;
    Cert = null;
    Key = null;
    CertURLUsed = false;
    Crypto = null;
    DSACrypto = null;
    SigLen = 0;
    KeyMaterial = null;
    DSAKeyMaterial = null;
    ECKeyMaterial = null;
    ECCrypto = null;
    FCertHandler = null;
    FX509 = false;
    FRawKey = false;
    HashAlg = 0;
    HashFunc = null;
    SigOfs = 0;


    try
    {
        HashAlg = 32767; // no hash algorithm chosen yet
        Sig = SBUtils.emptyArray();
            if (FVersion == 16)
            {
            // When FClientCertSigAlgorithm has ordinal 2, the hash is fixed to SHA-1 instead of
            // being chosen from FClientCertHashAlgorithm.
            if (FClientCertSigAlgorithm.fpcOrdinal() != 2)
            {
                HashAlg = certificateVerifyChooseHashAlgorithm(NestedVars, FClientCertHashAlgorithm);
            }
            else
            {
                HashAlg = 28929; // SHA-1
            }
            try
            {
                HashFunc = new TElHashFunction(HashAlg, (TElCustomCryptoProvider) null);
                try
                {
                    // The digest covers the first FByteHandshakeBufferIndex bytes of the handshake
                    // buffer, that is, everything recorded up to this call.
                    HashFunc.update(FByteHandshakeBuffer, 0, FByteHandshakeBufferIndex);
                    Digest = HashFunc.finish();
                }
                finally
                {
                    SBUtils.freeAndNil(new Object[] { HashFunc });
                }
            }
            catch (java.lang.Exception E)
            {
                if (!SBUtils.defaultExceptionHandler(E))
                {
                    sslSendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adHandshakeFailure);
                    doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adHandshakeFailure),
                    true, false);
                    doCloseConnection(TSBCloseReason.crError);
                    return;
                }
                else
                    throw E;
            }
        }
        else
        {
            // MD5 digest followed by SHA-1 digest
            Digest = (byte[])org.freepascal.rtl.system.fpc_setlength_dynarr_generic(Digest, new byte[36], false, true);
            HashFunc = new TElHashFunction(28930, (TElCustomCryptoProvider) null); // MD5
            try
            {
                HashFunc.update(FByteHandshakeBuffer, 0, FByteHandshakeBufferIndex);
                MD128 = HashFunc.finish();
            }
            finally
            {
                SBUtils.freeAndNil(new Object[] { HashFunc });
            }
            HashFunc = new TElHashFunction(28929, (TElCustomCryptoProvider) null); // SHA-1
            try
            {
                HashFunc.update(FByteHandshakeBuffer, 0, FByteHandshakeBufferIndex);
                MD160 = HashFunc.finish();
            }
            finally
            {
                SBUtils.freeAndNil(new Object[] { HashFunc });
            }
            // The 36-byte digest is MD5 in bytes 0..15 and SHA-1 in bytes 16..35. The DSA and
            // ECDSA branches rely on offset 16 to pick out the SHA-1 half.
            SBUtils.sbMove(MD128, 0, Digest, 0, 16);
            SBUtils.sbMove(MD160, 0, Digest, 16, 20);
        }
        // Certificate URLs are used only when both this side and the peer enabled the
        // client-cert-URL extension.
        if (((TElCustomSSLExtension)((TElCustomSSLExtensions)FExtensions).getClientCertURLs()).getEnabled() &&
                ((TElCustomSSLExtension)((TElCustomSSLExtensions)FPeerExtensions).getClientCertURLs()).getEnabled())
        {
            CertURLUsed = true;
        }
        else
        {
            CertURLUsed = false;
        }
        // X.509 is the default when the peer did not enable the client certificate type extension,
        // or when it chose the type with ordinal 0.
        if (!(FPeerExtensions.getClientCertificateType().getEnabled()) ||
                (FPeerExtensions.getClientCertificateType().getCertType().fpcOrdinal() == 0))
        {
            FX509 = true;
        }
        else
        {
            FX509 = false;
        }
        // A raw key is used only for the type with ordinal 2. Any other non-X.509 type is served
        // by a registered certificate type handler.
        if (FPeerExtensions.getClientCertificateType().getEnabled() && FPeerExtensions.getClientCertificateType().getCertType().fpcOrdinal() == 2)
        {
            FRawKey = true;
        }
        else
        {
            FRawKey = false;
        }
        FCertHandler = null;
        Cert = null;

        // sign with the local certificate or key unless client certificate URLs are in use
        if (!CertURLUsed)
        {
            if (!FX509)
            {
                if (!FRawKey)
                {
                    FCertHandler = getCertTypeHandler(FPeerExtensions.getClientCertificateType().getCertType());
                    // No handler for the negotiated type means there is nothing to sign with, so a
                    // fatal bad_certificate alert is sent and the connection is closed.
                    if (FCertHandler == null)
                    {
                        sslSendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adBadCertificate);
                        doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adBadCertificate), true, false);
                        doCloseConnection(TSBCloseReason.crError);
                        return;
                    }
                }
                else
                {
                    // An index of -1 means no raw key was selected. This is treated like a missing
                    // handler.
                    if (FClientRawKeyIndex == -1)
                    {
                        sslSendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adBadCertificate);
                        doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adBadCertificate), true, false);
                        doCloseConnection(TSBCloseReason.crError);
                        return;
                    }
                    Key = FClientRawKeys.getKeys(FClientRawKeyIndex);
                }
            }
            else
            {
                // Only the first client certificate supplies the signing key.
                Cert = FClientCertificates.getCertificate(0);
            }

            try
            {
                // The key type of whichever source is active (certificate, raw key or handler)
                // selects the RSA, DSA or ECDSA branch. A key of any other type ends with SigLen
                // 0.
                if (((FX509) && (Cert.getKeyMaterial() instanceof TElRSAKeyMaterial)) ||
                    ((!FX509) && (FRawKey) && (Key instanceof TElRSAKeyMaterial)) ||
                    ((!FX509) && (!FRawKey) && (FCertHandler.getKeyMaterial() instanceof TElRSAKeyMaterial)))
                {
                    // A local key object is filled from the active source and freed in the finally
                    // block whichever source was used.
                    KeyMaterial = new TElRSAKeyMaterial(null);
                    try
                    {
                        if (FX509)
                        {
                            KeyMaterial.assign(Cert.getKeyMaterial());
                        }
                        else
                        {
                            if (!FRawKey)
                            {
                                KeyMaterial.assign(FCertHandler.getKeyMaterial());
                            }
                            else
                            {
                                KeyMaterial.assign(Key);
                            }
                        }
                        Crypto = new TElRSAPublicKeyCrypto();
                        try
                        {
                            if (FVersion == 16)
                            {
                                Crypto.setCryptoType(TSBRSAPublicKeyCryptoType.rsapktPKCS1);
                                Crypto.setUseAlgorithmPrefix(true);
                                ((TElPublicKeyCrypto)Crypto).setHashAlgorithm(HashAlg);
                                // SigOfs 2 reserves FOutBuffer[9] and [10] for the hash byte and
                                // the signature algorithm byte. The length field then sits at
                                // 11..12 and the signature starts at 13.
                                SigOfs = 2;
                                /* set signature hash and signature algorithms */
                                FOutBuffer[9] = (byte)(certificateVerifyTranslateHashAlgorithm(NestedVars, HashAlg) & 0xff); //hardcoded constant...
                                // The signature algorithm byte is 1 in this RSA branch, 2 in the
                                // DSA branch and 3 in the ECDSA branch.
                                FOutBuffer[10] = 1; //hardcoded constant...

                            }
                            else
                            {
                                // Without the algorithm prefix, the whole 36-byte MD5+SHA-1 digest
                                // is signed as is.
                                Crypto.setCryptoType(TSBRSAPublicKeyCryptoType.rsapktSSL3);
                                Crypto.setUseAlgorithmPrefix(false);
                                SigOfs = 0;
                            }
                            ((TElPublicKeyCrypto)Crypto).setInputIsHash(true);
                            ((TElPublicKeyCrypto)Crypto).setKeyMaterial(KeyMaterial);
                            // Capacity left for the signature after the prefix and the length
                            // field, for example 65527 - 2 - 2 = 65523 when SigOfs is 2.
                            SigLen = (65527 - SigOfs) - 2;
                            Sig = (byte[])org.freepascal.rtl.system.fpc_setlength_dynarr_generic(Sig, new byte[SigLen], false, true);
                            // signDetached returns the actual signature length. Only that many
                            // bytes are copied and encoded.
                            SigLen = ((TElPublicKeyCrypto)Crypto).signDetached(Digest, 0, Digest != null ? Digest.length : 0, Sig, 0, SigLen);
                            SBUtils.sbMove(
                                Sig, 0, FOutBuffer, 9 + SigOfs + 2, SigLen);
                            // Big-endian 16-bit length, for example SigLen 256 gives the bytes
                            // 0x01 0x00.
                            FOutBuffer[9 + SigOfs] = (byte)(((SigLen) >>> 8) & 0xFF);
                            FOutBuffer[9 + SigOfs + 1] = (byte)((SigLen) & 0xFF);

                        }
                        finally
                        {
                            SBUtils.freeAndNil(new Object[] { Crypto });
                        }
                    }
                    finally
                    {
                        SBUtils.freeAndNil(new Object[] { KeyMaterial });
                    }
                }
                else
                {
                    if (((FX509) && (Cert.getKeyMaterial() instanceof TElDSAKeyMaterial)) ||
                        ((!FX509) && (FRawKey) && (Key instanceof TElDSAKeyMaterial)) ||
                        ((!FX509) && (!FRawKey) && (FCertHandler.getKeyMaterial() instanceof TElDSAKeyMaterial)))
                    {
                        DSAKeyMaterial = new TElDSAKeyMaterial(null);
                        try
                        {
                            if (FX509)
                            {
                                DSAKeyMaterial.assign(Cert.getKeyMaterial());
                            }
                            else
                            {
                                if (!FRawKey)
                                {
                                    DSAKeyMaterial.assign(FCertHandler.getKeyMaterial());
                                }
                                else
                                {
                                    DSAKeyMaterial.assign(Key);
                                }
                            }
                            
                            if (FVersion == 16)
                            {
                                SigOfs = 2;
                                // The DSA prefix always names SHA-1, whatever HashAlg was chosen,
                                // and exactly 20 digest bytes are signed.
                                FOutBuffer[9] = (byte)(certificateVerifyTranslateHashAlgorithm(NestedVars, 28929) & 0xff); //hardcoded constant...
                                FOutBuffer[10] = 2; //hardcoded constant...
                            }
                            else
                            {
                                    SigOfs = 0;
                            }

                            DSACrypto = new TElDSAPublicKeyCrypto();
                            try
                            {
                                ((TElPublicKeyCrypto)DSACrypto).setInputIsHash(true);
                                ((TElPublicKeyCrypto)DSACrypto).setKeyMaterial(DSAKeyMaterial);
                                SigLen = (65527 - SigOfs) - 2;
                                // With the 36-byte digest, offset 16 and length 20 select the
                                // SHA-1 half. With FVersion 16 the digest starts at 0.
                                if (FVersion == 16)
                                    DigestOfs = 0;
                                else
                                    DigestOfs = 16;
                                Sig = (byte[])org.freepascal.rtl.system.fpc_setlength_dynarr_generic(Sig, new byte[SigLen], false, true);
                                SigLen = ((TElPublicKeyCrypto)DSACrypto).signDetached(Digest, DigestOfs, 20, Sig, 0, SigLen);
                                SBUtils.sbMove(
                                    Sig, 0, FOutBuffer, 9 + SigOfs + 2, SigLen);
                                FOutBuffer[9 + SigOfs] = (byte)(((SigLen) >>> 8) & 0xFF);
                                FOutBuffer[9 + SigOfs + 1] = (byte)((SigLen) & 0xFF);
                            }
                            finally
                            {
                                SBUtils.freeAndNil(new Object[] { DSACrypto });
                            }
                        }
                        finally
                        {
                            SBUtils.freeAndNil(new Object[] { DSAKeyMaterial });
                        }
                    }
                    else
                    {
                      if (((FX509) && (Cert.getKeyMaterial() instanceof TElECKeyMaterial)) ||
                          ((!FX509) && (FRawKey) && (Key instanceof TElECKeyMaterial)) ||
                          ((!FX509) && (!FRawKey) && (FCertHandler.getKeyMaterial() instanceof TElECKeyMaterial)))
                      {
                          ECKeyMaterial = new TElECKeyMaterial(null);
                          try
                          {
                              if (FX509)
                              {
                                  ECKeyMaterial.assign(Cert.getKeyMaterial());
                              }
                              else
                              {
                                  if (!FRawKey)
                                  {
                                      ECKeyMaterial.assign(FCertHandler.getKeyMaterial());
                                  }
                                  else
                                  {
                                      ECKeyMaterial.assign(Key);
                                  }
                              }

                              // SigOfs is set to 2 here and reset to 0 below when no prefix is
                              // written.
                              SigOfs = 2;
                                  if (FVersion == 16)
                                  {
                                      FOutBuffer[9] = (byte)(certificateVerifyTranslateHashAlgorithm(NestedVars, HashAlg) & 0xff); //hardcoded constant...
                                      FOutBuffer[10] = 3;
                                  }
                                  else
                                  {
                                      SigOfs = 0;
                                  }

                              ECCrypto = new TElECDSAPublicKeyCrypto();
                              try
                              {
                                  ((TElPublicKeyCrypto)ECCrypto).setInputIsHash(true);
                                  ((TElPublicKeyCrypto)ECCrypto).setKeyMaterial(ECKeyMaterial);
                                  ((TElPublicKeyCrypto)ECCrypto).setHashAlgorithm(HashAlg);
                                  SigLen = (65527 - SigOfs) - 2;
                                  // With FVersion 16 the whole HashAlg digest is signed. Otherwise
                                  // only the SHA-1 half (bytes 16..35) is signed.
                                  if (FVersion == 16)
                                  {
                                      DigestOfs = 0;
                                      DigestLen = Digest != null ? Digest.length : 0;
                                  }
                                  else
                                  {
                                      DigestOfs = 16;
                                      DigestLen = 20;
                                  }
                                  Sig = (byte[])org.freepascal.rtl.system.fpc_setlength_dynarr_generic(Sig, new byte[SigLen], false, true);
                                  SigLen = ((TElPublicKeyCrypto)ECCrypto).signDetached(Digest, DigestOfs, DigestLen, Sig, 0, SigLen);
                                  SBUtils.sbMove(
                                      Sig, 0, FOutBuffer, 9 + SigOfs + 2, SigLen);
                                  FOutBuffer[9 + SigOfs] = (byte)(((SigLen) >>> 8) & 0xFF);
                                  FOutBuffer[9 + SigOfs + 1] = (byte)((SigLen) & 0xFF);
                              }
                              finally
                              {
                                  SBUtils.freeAndNil(new Object[] { ECCrypto });
                              }
                          }
                          finally
                          {
                                    SBUtils.freeAndNil(new Object[] { ECKeyMaterial });
                          }
                      }
                      else
                      {
                          // With no matching key type the signature is empty. The message still
                          // carries a zero length field, so J is 2 + SigOfs.
                          SigLen = 0;
                      }
                  }
              }
            }
            catch (java.lang.Exception E)
            {
                // A handled signing failure leaves an empty signature and zeroes both prefix
                // bytes. Unhandled exceptions are rethrown.
                if (!SBUtils.defaultExceptionHandler(E))
                {
                    SigLen = 0;
                    FOutBuffer[9] = 0; //clear up algorithm prefixes
                    FOutBuffer[10] = 0;
                }
                else
                    throw E;
            }
            // Body length, for example SigLen 256 with SigOfs 2 gives J = 260.
            J = SigLen + 2 + SigOfs;
        }
        else
        {
            // J stays 0 unless the first certificate URL holds a usable RSA secret key, and in
            // that case an empty body is sent.
            J = 0;
            if (((TElCustomSSLExtensions)FExtensions).getClientCertURLs().getCount() > 0)
            {
                if ((((TElCustomSSLExtensions)FExtensions).getClientCertURLs().getURL(0).getPrivateKey().getSecretKey()) &&
                    (((TElCustomSSLExtensions)FExtensions).getClientCertURLs().getURL(0).getPrivateKey() instanceof TElRSAKeyMaterial))
                {
                    try
                    {
                        if (((TElCustomSSLExtensions)FExtensions).getClientCertURLs().getURL(0).getPrivateKey() instanceof TElRSAKeyMaterial)
                        {
                            Crypto = new TElRSAPublicKeyCrypto();
                            try
                            {
                                ((TElPublicKeyCrypto)Crypto).setKeyMaterial(((TElCustomSSLExtensions)FExtensions).getClientCertURLs().getURL(0).getPrivateKey());
                                ((TElPublicKeyCrypto)Crypto).setInputIsHash(true);
                                if (FVersion == 16)
                                {
                                    Crypto.setUseAlgorithmPrefix(true);
                                    Crypto.setCryptoType(TSBRSAPublicKeyCryptoType.rsapktPKCS1);
                                    ((TElPublicKeyCrypto)Crypto).setHashAlgorithm(HashAlg);
                                    SigOfs = 2;
                                    FOutBuffer[9] = (byte)(certificateVerifyTranslateHashAlgorithm(NestedVars, HashAlg) & 0xff); //hardcoded constant...
                                    FOutBuffer[10] = 1;
                                }
                                else
                                {
                                    Crypto.setUseAlgorithmPrefix(false);
                                    Crypto.setCryptoType(TSBRSAPublicKeyCryptoType.rsapktSSL3);
                                    SigOfs = 0;
                                }
                                // first call only queries the signature size
                                SigLen = 0;
                                // The returned size is used to allocate Sig exactly before the
                                // real signing call.
                                SigLen = ((TElPublicKeyCrypto)Crypto).signDetached(Digest, 0, Digest != null ? Digest.length : 0, Sig, 0, SigLen);
                                Sig = (byte[])org.freepascal.rtl.system.fpc_setlength_dynarr_generic(Sig, new byte[SigLen], false, true);
                                SigLen = ((TElPublicKeyCrypto)Crypto).signDetached(Digest, 0, Digest != null ? Digest.length : 0, Sig, 0, SigLen);
                            }
                            finally
                            {
                                SBUtils.freeAndNil(new Object[] { Crypto });
                            }
                        }
                        else
                        {
                            if (((TElCustomSSLExtensions)FExtensions).getClientCertURLs().getURL(0).getPrivateKey() instanceof TElDSAKeyMaterial)
                            {
                                if (FVersion != 16)
                                {
                                    SigOfs = 0;
                                }
                                else
                                {
                                    SigOfs = 2;
                                    FOutBuffer[9] = (byte)(certificateVerifyTranslateHashAlgorithm(NestedVars, 28929) & 0xff); //hardcoded constant...
                                    FOutBuffer[10] = 2;
                                }

                                DSAKeyMaterial = new TElDSAKeyMaterial(null);
                                try
                                {
                                    DSAKeyMaterial.assign(((TElCustomSSLExtensions)FExtensions).getClientCertURLs().getURL(0).getPrivateKey());
                                    DSACrypto = new TElDSAPublicKeyCrypto();
                                    try
                                    {
                                        ((TElPublicKeyCrypto)DSACrypto).setInputIsHash(true);
                                        ((TElPublicKeyCrypto)DSACrypto).setKeyMaterial(DSAKeyMaterial);

                                        SigLen = (65527 - SigOfs) - 2;

                                        if (FVersion == 16)
                                            DigestOfs = 0;
                                        else
                                            DigestOfs = 16;

                                        Sig = (byte[])org.freepascal.rtl.system.fpc_setlength_dynarr_generic(Sig, new byte[SigLen], false, true);

                                        SigLen = ((TElPublicKeyCrypto)DSACrypto).signDetached(Digest, DigestOfs, 20, Sig, 0, SigLen);
                                    }
                                    finally
                                    {
                                        SBUtils.freeAndNil(new Object[] { DSACrypto });
                                    }
                                }
                                finally
                                {
                                    SBUtils.freeAndNil(new Object[] { DSAKeyMaterial });
                                }
                            }
                            else
                            {
                                SigLen = 0;
                            }
                        }
                    }
                    catch (java.lang.Exception E)
                    {
                        if (!SBUtils.defaultExceptionHandler(E))
                            SigLen = 0;
                        else
                            throw E;
                    }
                    // Here the length is written before the signature is copied. The resulting
                    // bytes match the order used in the branches above.
                    FOutBuffer[9 + SigOfs] = (byte)(((SigLen) >>> 8) & 0xFF);
                    FOutBuffer[9 + SigOfs + 1] = (byte)((SigLen) & 0xFF);
                    SBUtils.sbMove(
                        Sig, 0, FOutBuffer, 9 + SigOfs + 2, SigLen);
                    J = SigLen + 2 + SigOfs;
                }
            }
        }
        // TmpBuf takes exactly J bytes starting at FOutBuffer[9], which is where every branch
        // begins the body.
        TmpBuf = (byte[])org.freepascal.rtl.system.fpc_setlength_dynarr_generic(TmpBuf, new byte[J], false, true);
        SBUtils.sbMove(FOutBuffer, 9, TmpBuf, 0, TmpBuf != null ? TmpBuf.length : 0);
        tls1SendOnHandshakeLayer(TSSL3HandshakeType.htCertificateVerify, TmpBuf);
    }
    finally
    {
        // The digests and the outgoing copy are released on every exit path.
        SBUtils.releaseArray(new byte[][] { Digest });
        SBUtils.releaseArray(new byte[][] { MD128 });
        SBUtils.releaseArray(new byte[][] { MD160 });
        SBUtils.releaseArray(new byte[][] { TmpBuf });
    }
}

	public static final byte certificateVerifyTranslateHashAlgorithm(CertificateVerifyVars parent, int SbbAlg)
	{
		short result = 0;
switch (SbbAlg) 
{
	case 28929: 
		result = 2; 
		break; 
	case 28930: 
		result = 1; 
		break; 
	case 28932: 
		result = 4; 
		break; 
	case 28933: 
		result = 5; 
		break; 
	case 28934: 
		result = 6; 
		break; 
	case 28935: 
		result = 3; 
		break; 
	default: 
		// Unlisted algorithms map to 0.
		result = 0; 
		break; 
}
		return (byte) result;
	}

	public static final int certificateVerifyTranslateHashAlgorithmRev(CertificateVerifyVars parent, TSBDigestAlgorithm SslAlg)
	{
		int result=0;
switch (SslAlg.fpcOrdinal())
{
	case 1:
		result = 28930;
		break;
	case 2:
		result = 28929;
		break;
	case 3:
		result = 28932;
		break;
	case 4:
		result = 28933;
		break;
	case 5:
		result = 28934;
		break;
	default:
		// Ordinals outside 1..5 give 32767, which then goes to the digest-size comparison.
		result = 32767;
		break;
}
		return result;
	}

	public static final int certificateVerifyChooseHashAlgorithm(CertificateVerifyVars parent, int CertAlg)
	{
		int result = 0;
int CSAlg=0;
// option bit 8 keeps the certificate's hash algorithm as is
if( (parent.self.getOptions() & 8) != 8 )
{
CSAlg = certificateVerifyTranslateHashAlgorithmRev(parent, parent.self.FTLS1CurrentCipherSuite.DigestAlgorithm);
// On a tie the certificate's algorithm is kept; only a strictly wider suite digest replaces it.
if( SBUtils.getDigestSizeBits(CertAlg) >= SBUtils.getDigestSizeBits(CSAlg) )
    result = CertAlg;
else
    result = CSAlg;
}
else
result = CertAlg;
		return result;
	}

protected final void tls1SendChangeCipherSpec()
{
{
tls1SendOnChangeCipherSpecLayer();
}
} //tls1SendChangeCipherSpec

protected final void tls1SendClientFinished()
{
byte[] Mes=new byte[0];
if( FSecureHandshake ) 
FTLS1ClientSeqNum = 0;
// Keys are derived only on the first handshake; a renegotiation does not derive them again.
if( !FRenegotiating ) tls1CalculateKeys();
Mes = tls1CalculateFinishedDigest(TSBRole.sClient);
FLastClientVerify = Mes;
// Only the first 12 bytes are copied, at offset 9 of the output buffer.
SBUtils.sbMove(Mes, 0, FOutBuffer, 9, 12);
tls1SendOnHandshakeLayer(TSSL3HandshakeType.htFinished, Mes); 
FTLS1State = TSSL3State.st3FinishedSent;
// A renegotiation returns straight to data transfer.
if( FRenegotiating ) FTLS1State = TSSL3State.st3EncryptedDataTransfer;
FDTLSHandshakeMessageSeq = 0;
} //tls1SendClientFinished

protected final void tls1SendClientCertificateURLs()
{
byte[] Packet=new byte[0];
byte[] SingleURL=new byte[0];
int Len=0;
byte[] URLAndHash=new byte[0];
int I=0;
int TotalLen=0;
try {
  // Header is one chain-type byte, then a 2-byte big-endian total of the entry bytes, filled in
  // after the loop.
  Packet = new byte[3];
switch (FExtensions.getClientCertURLs().getChainType().fpcOrdinal())
{
  case 0:
        Packet[0] = 0;
		break;
case 1:
        Packet[0] = 1;
		break;
default:
	// unknown chain type: nothing is sent
	return;
}
SingleURL = new byte[0];
TotalLen = 0;
for (I = 0; I <= FExtensions.getClientCertURLs().getCount() - 1; I++)
{
SingleURL = SBUtils.bytesOfString(FExtensions.getClientCertURLs().getURL(I).getURL());
if (SingleURL != null)
Len = SingleURL.length;
else 
	Len = 0; 
// Each entry is a 2-byte big-endian URL length, the URL, then a flag byte; a 10-byte URL gives 13
// bytes, or 33 with a hash.
URLAndHash = new byte[Len + 3];
URLAndHash[0] = (byte)((Len >>>8)&0xFF);
URLAndHash[1] = (byte)((Len>>>0)&0xFF);
SBUtils.sbMove(SingleURL, 0, URLAndHash, 2, Len);
// A hash is sent only when it is exactly 20 bytes; any other length, including none, writes flag 0
// and no hash.
if ((FExtensions.getClientCertURLs().getURL(I).getHash() != null?FExtensions.getClientCertURLs().getURL(I).getHash().length:0) != 20)
	URLAndHash[Len + 2] = (byte)0;
else 
{
// grow while keeping the length-prefixed URL already written
URLAndHash = (byte[]) system.fpc_setlength_dynarr_generic(URLAndHash, new byte[Len + 23], false, true);
URLAndHash[Len + 2] = (byte)1;
SBUtils.sbMove(FExtensions.getClientCertURLs().getURL(I).getHash(), 0, URLAndHash, Len + 3, 20);
}
if (URLAndHash != null)
Len = URLAndHash.length;
else 
	Len = 0; 
// grow while keeping the chain type and the entries already written
Packet = (byte[]) system.fpc_setlength_dynarr_generic(Packet, new byte[TotalLen + Len + 3], false, true);
SBUtils.sbMove(URLAndHash, 0, Packet, TotalLen + 3, Len);
TotalLen = TotalLen + Len;
}
// The total excludes the 3 header bytes; with no URLs the packet is just the header with length 0.
Packet[1] = (byte)((TotalLen >>>8)&0xFF);
Packet[2] = (byte)((TotalLen>>>0)&0xFF);
tls1SendOnHandshakeLayer(TSSL3HandshakeType.htCertificateURL, Packet);
}
finally {
// This also runs on the early return, so the buffers are released on every path.
byte[][] SingleURLHolder = new byte[][] { SingleURL };
SBUtils.releaseArray(SingleURLHolder);
SingleURL = SingleURLHolder[0];
byte[][] URLAndHashHolder = new byte[][] { URLAndHash };
SBUtils.releaseArray(URLAndHashHolder);
URLAndHash = URLAndHashHolder[0];
byte[][] PacketHolder = new byte[][] { Packet };
SBUtils.releaseArray(PacketHolder);
Packet = PacketHolder[0];
}
} //tls1SendClientCertificateURLs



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
								TmpBuf[OutLen + i] = (((TElAEADChaCha20Poly1305SymmetricCrypto)Crypto).getTag()[i]);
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
                                int lastTagIndex = Crypto.getTagSize() - 1;
                                while (lastTagIndex > i)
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

protected final void tls1ParseOnRecordLayer(byte[] Buffer, int Size, TSSL3ContentType ContentType, int DTLSEpoch, long DTLSSeqNum)
	{
		byte[] TmpBuf = new byte[0], OutBuf = new byte[0], Ptr = new byte[0];
		int PadLen, Len = 0, RealLen = 0, IVSize, RealHashSize;
			int padIdx = 0;
		TSBEncryptAlgorithm EncryptAlgorithm = TSBEncryptAlgorithm.eaNULL;
		boolean AEADCipher = false, DecRes = false, MacRes = false, PadRes = false;
		
		 
try
		{
		if ( FNegotiationFailed || ContentType.fpcOrdinal() == 5 )
		{
			doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adUnexpectedMessage), true, false);
			doCloseConnection(TSBCloseReason.crError);
			return;
		}
		Len = Size;
		TmpBuf = new byte[Size];
		SBUtils.sbMove(Buffer, 0, TmpBuf, 0, Size);
		RealLen = Len;
		if ( (FTLS1State.fpcOrdinal() != 12 && FTLS1State.fpcOrdinal() != 10 && !FSecureHandshake) || 
				super.FUseDTLS && DTLSEpoch == 0 ) 
		{
			// record is not protected
			if ( super.FUseDTLS )
				((TElSSLClass)this).dtlsUpdatePacketWindow(DTLSSeqNum, (FTLS1ServerEpoch - 1 == DTLSEpoch));
			Ptr = TmpBuf;
		}
		else
		{
			if ( !FSecureHandshake )
			{
				EncryptAlgorithm = FTLS1CurrentCipherSuite.EncryptAlgorithm;
				IVSize = FTLS1CurrentCipherSuite.IVSize & 0xFF;
				RealHashSize = FTLS1CurrentCipherSuite.HashSize & 0xFF;
				AEADCipher = FTLS1CurrentCipherSuite.AEADCipher;
			}
			else
			{
				EncryptAlgorithm = FTLS1PrevCipherSuite.EncryptAlgorithm;
				IVSize = FTLS1PrevCipherSuite.IVSize & 0xFF;
				RealHashSize = FTLS1PrevCipherSuite.HashSize & 0xFF;
				AEADCipher = FTLS1PrevCipherSuite.AEADCipher;
			};
			if ( EncryptAlgorithm.fpcOrdinal() == 0 )
				DecRes = true;
			else
			{
				OutBuf = new byte[Len];
				byte[][] tempArray_2 = new byte[1][];
				byte[][] tempRef_0 = tempArray_2;
				tempRef_0[0] = OutBuf;
				int[] tempArray_3 = new int[1];
				int[] tempRef_1 = tempArray_3;
				tempRef_1[0] = Len;
				boolean tempb_0 = tls1DecryptRecord(ContentType, TmpBuf, tempRef_0, tempRef_1);
				OutBuf = tempRef_0[0];
				Len = tempRef_1[0];
				DecRes = tempb_0;
				if ( (OutBuf != null ? OutBuf.length : 0) < Len )
					OutBuf = (byte[]) system.fpc_setlength_dynarr_generic(OutBuf, new byte[Len], false, true);
				SBUtils.sbMove(OutBuf, 0, TmpBuf, 0, Len);
			};
			MacRes = false;
			PadRes = false;
			switch ( super.FVersion )
			{
				case  16: 
				case  8: 
				{
					if ( (!AEADCipher && Len < IVSize) )
					{
						Ptr = new byte[0];
						RealLen = 0;
						break;
					}
					else
						if ( AEADCipher )
					{
						MacRes = true;
						PadRes = true;
						Ptr = SBUtils.cloneArray(TmpBuf);
						RealLen = Len;
						break;
					}
					else
						Ptr = SBUtils.cloneArray(TmpBuf, IVSize, (TmpBuf != null ? TmpBuf.length : 0) - IVSize);
					RealLen = Len - IVSize;
					break;
				}
				case  4: 
				{
					MacRes = AEADCipher;
					PadRes = MacRes;
					Ptr = SBUtils.cloneArray(TmpBuf);
					RealLen = Len;
					break;
				}
				default: 
				{
					Ptr = SBUtils.emptyArray();
					RealLen = Len;
					break;
				}
			};
			Ptr = (byte[]) system.fpc_setlength_dynarr_generic(Ptr, new byte[RealLen], false, true);
			if ( !AEADCipher ) 
			{
				MacRes = tls1VerifyMAC(Ptr, ContentType, DTLSEpoch, DTLSSeqNum);
				if ( super.FUseDTLS ) 
				{
					if ( MacRes ) 
						((TElSSLClass)this).dtlsUpdatePacketWindow(DTLSSeqNum, (FTLS1ServerEpoch - 1 == DTLSEpoch));
				}
				;
				// verifying padding		
				PadLen = -1;
				if ( IVSize > 0 && Len > 0 ) 
				{
					PadLen = TmpBuf[Len - 1] & 0xFF;
					PadRes = 0 + PadLen < Len;
					if ( !PadRes ) 
						;
					else
					{
						PadRes = true;
						for ( padIdx = 0; padIdx <= PadLen - 1; padIdx++ )
						{
							if ( (TmpBuf[Len - padIdx - 1 - 1] & 0xFF) != PadLen )
							{
								PadRes = false;
							}
						};
					};
				}
				else
					PadRes = true;
				Len = (Len - RealHashSize - PadLen - 1);
				switch ( super.FVersion )
				{
					case  16: 
					case  8: 
					{
						RealLen = (Len - IVSize);
						break;
					}
					case  4: 
					{
						RealLen = Len;
						break;
					}
					default: 
					{
						RealLen = 0;
						break;
					}
				};
				if ( RealLen < 0 )
					RealLen = 0;
				Ptr = (byte[]) system.fpc_setlength_dynarr_generic(Ptr, new byte[RealLen], false, true);
			}
			else
				if ( super.FUseDTLS ) 
				((TElSSLClass)this).dtlsUpdatePacketWindow(DTLSSeqNum, (FTLS1ServerEpoch - 1 == DTLSEpoch)
				);
			;
			if ( !DecRes || !(MacRes && PadRes) )
			{
				if ( !super.FUseDTLS )
				{
					tls1SendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adBadRecordMac);
					doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adBadRecordMac), true, false);
					doCloseConnection(TSBCloseReason.crError);
				};
				return;
			};
			// decompressing
			if ( super.FCompressionAlgorithm == 1 )
			{
				super.FDecompressionResult = new byte[0];
				if ( !tls1Decompress(Ptr) )
				{
					tls1SendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adDecompressionFailure);
					FNegotiationFailed = true;
					doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adDecompressionFailure), true, false);
					doCloseConnection(TSBCloseReason.crError);
					return;
				};
				Ptr = super.FDecompressionResult;
			};
		};
		switch ( ContentType.fpcOrdinal() )
		{
			case  0: 
			{
				// change cipher spec
				if ( !super.FUseDTLS )
					tls1ParseOnChangeCipherSpecLayer();
				else
					if ( FTLS1ServerEpoch == DTLSEpoch ) 
					dtlsParseOnChangeCipherSpecLayer(Ptr, 0, RealLen);
				break;
			}
			case  1: 
			{
				// alert
				tls1ParseOnAlertLayer(Ptr);
				break;
			}
			case  2: 
			{
				// handshake
				if ( !super.FUseDTLS )
					tls1ParseOnHandshakeLayer(Ptr);
				else
					dtlsParseOnHandshakeLayer(Ptr, 0, RealLen);
				break;
			}
			case  3: 
			{
				// application data
				if ( super.FUseDTLS ) 
					((TElSSLClass)this).dtlsStopRetransmissionTimer();
				doData(Ptr);
				break;
			}
			case  4: 
			{
				// heartbeat
				if ( !super.FUseDTLS ) 
					tls1ParseOnHeartbeatLayer(Ptr);
				else
					dtlsParseOnHeartbeatLayer(Ptr);
				break;
			}
			case  5:
			{
				tls1SendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adUnexpectedMessage);
				doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adUnexpectedMessage), true, false);
				doCloseConnection(TSBCloseReason.crError);
				break;
			}
			default:
				break;
		};
		FTLS1ServerSeqNum++;
}
		finally
		{
			SBUtils.releaseArray(new byte[][] { TmpBuf });
			SBUtils.releaseArray(new byte[][] { OutBuf });
			SBUtils.releaseArray(new byte[][] { Ptr });
		}
	}

	protected final void tls1ParseOnHandshakeLayer(byte[] Buffer)
	{
		byte[] TmpBuf = new byte[0], BIB = new byte[0];
		int HandshakeLen = 0, OldLen = 0, Len = 0, PrefixLen = 0, HashPrefixLen = 0;
		short msgType = 0;
		
		 
try
		{
		if ( !super.FUseDTLS )
			PrefixLen = 4;
		else
			PrefixLen = 12;
		OldLen = FHandshakeSpool != null ? FHandshakeSpool.length : 0;
		Len = Buffer != null ? Buffer.length : 0;
		FHandshakeSpool = (byte[]) system.fpc_setlength_dynarr_generic(FHandshakeSpool, new byte[OldLen + Len], false, true);
		SBUtils.sbMove(Buffer, 0, FHandshakeSpool, OldLen, Len);
		while ( (FHandshakeSpool != null ? FHandshakeSpool.length : 0) >= PrefixLen )
		{
			Len = FHandshakeSpool != null ? FHandshakeSpool.length : 0;
			HandshakeLen = (FHandshakeSpool[1] & 0xFF) << 16 | (FHandshakeSpool[2] & 0xFF) << 8 | FHandshakeSpool[3] & 0xFF;
			if ( HandshakeLen + PrefixLen > Len )
				break;
			if ( !super.FUseDTLS )
			{
				if ( (FHandshakeSpool[0] & 0xFF) != 20 )
				{
					TmpBuf = new byte[HandshakeLen + PrefixLen];
					SBUtils.sbMove(FHandshakeSpool, 0, TmpBuf, 0, TmpBuf.length);
					tls1AddToHash(TmpBuf);
				};
			}
			else
			{
				if ( (getOptions() & 2) != 2 )
					HashPrefixLen = 0;
				else
					HashPrefixLen = PrefixLen;
				if ( (FHandshakeSpool[0] & 0xFF) == 20 || (FHandshakeSpool[0] & 0xFF) == 3 && (getOptions() & 2) != 2 )
				{
					FDTLSHandshakeCache = new byte[HandshakeLen + PrefixLen];
					SBUtils.sbMove(FHandshakeSpool, 0, FDTLSHandshakeCache, 0, FDTLSHandshakeCache.length);
				}
				else
				{
					TmpBuf = new byte[HandshakeLen + PrefixLen - HashPrefixLen];
					SBUtils.sbMove(FHandshakeSpool, HashPrefixLen, TmpBuf, 0, TmpBuf.length);
					tls1AddToHash(TmpBuf);
				}
			};
			msgType = (short)(FHandshakeSpool[0] & 0xFF);
			BIB = SBUtils.cloneArray(FHandshakeSpool, PrefixLen, HandshakeLen);
			switch ( msgType )
			{
				case  20: 
				{
					tls1ParseServerFinished(BIB);
					break;
				}
				case  2: 
				{
					tls1ParseServerHello(BIB);
					break;
				}
				case  11: 
				{
					tls1ParseCertificate(BIB);
					break;
				}
				case  22: 
				{
					tls1ParseCertificateStatus(BIB);
					break;
				}
				case  13: 
				{
					tls1ParseCertificateRequest(BIB);
					break;
				}
				case  14: 
				{
					tls1ParseServerHelloDone();
					break;
				}
				case  4: 
				{
					tls1ParseNewSessionTicket(BIB);
					break;
				}
				case  0: 
				{
					tls1ParseServerHelloRequest();
					break;
				}
				case  12: 
				{
					tls1ParseServerKeyExchange(BIB);
					break;
				}
				case  3: 
				{
					dtlsParseHelloVerifyRequest(BIB, 0, HandshakeLen);
					break;
				}
				default:
				{
					tls1SendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adUnexpectedMessage);
					doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adUnexpectedMessage), true, false);
					doCloseConnection(TSBCloseReason.crError);
					return;
				}
			};
			// drop the processed message from the spool
			SBUtils.sbMove(FHandshakeSpool, HandshakeLen + PrefixLen, FHandshakeSpool, 0, Len - HandshakeLen - PrefixLen);
			FHandshakeSpool = (byte[]) system.fpc_setlength_dynarr_generic(FHandshakeSpool, new byte[Len - HandshakeLen - PrefixLen], false, true);
			if ( FNegotiationFailed )
				break;
			if ( msgType == 20 )
				break;
		};
}
		finally
		{
			SBUtils.releaseArray(new byte[][] { TmpBuf });
		}
	}

	protected final void tls1ParseOnChangeCipherSpecLayer()
	{
		FTLS1State = TSSL3State.st3ServerChangeCipherSpecReceived;
		if ( !FRenegotiating ) 
		{
			if ( FSecureHandshake )
				tls1SetInputKeys();
		}
		else
			tls1CalculateKeys();
		FTLS1ServerSeqNum = -1;
	}

	protected final void tls1ParseOnAlertLayer(byte[] Buffer)
	{
		if ( (Buffer != null ? Buffer.length : 0) < 2 )
		{
			doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adBadRecordMac), true, false);
			doCloseConnection(TSBCloseReason.crError);
			return;
		};
		if ( (Buffer[0] & 0xFF) != 1 )
		{
			doError(SBSSLCommon.convertToErrorCode(SBSSLCommon.convertSSLError((byte)(Buffer[1] & 0xFF))), true, true);
			doCloseConnection(TSBCloseReason.crError);
			return;
		};
		if ( (Buffer[1] & 0xFF) != 0 ) 
		{
			doError(SBSSLCommon.convertToErrorCode(SBSSLCommon.convertSSLError((byte)(Buffer[1] & 0xFF))), false, true);
		}
		else
		{
			doCloseConnection(TSBCloseReason.crClose);
			FSessionClosed = true;
		};
	}

	protected final void tls1ParseOnHeartbeatLayer(byte[] Buffer)
	{
		byte[] Payload;
		byte[] Resp;
		int PLen; //word
		Payload = new byte[0];
		Resp = new byte[0];
		PLen = 0;
		Resp = SBUtils.emptyArray();
		try 
		{
			// A heartbeat message is at least a 1-byte type, a 2-byte length and 16 bytes of
			// padding.
			if ((Buffer == null ? 0 : Buffer.length) < 3+16)
			{
				sslSendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adDecodeError);
				doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adDecodeError), true, false);
				doCloseConnection(TSBCloseReason.crError);
				return;
			};

			if (!((Buffer[0] & 0xFF) == 1) && !((Buffer[0] & 0xFF) == 2))
			{
				sslSendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adDecodeError);
				doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adDecodeError), true, false);
				doCloseConnection(TSBCloseReason.crError);
				return;
			}

			if ((Buffer[0] & 0xFF) == 1 && super.FHeartbeatAllowResponse)
			{
				PLen = (((Buffer[1] & 0xFF) << 8) | (Buffer[2] & 0xFF)) & 0xffff;

				// Oversized or truncated requests are silently ignored
				if (PLen > 16365)
				{
					return;
				}

				if ((Buffer == null ? 0 : Buffer.length)-3 < PLen)
				{
					return;
				};

				Payload = (byte[]) system.fpc_setlength_dynarr_generic(Payload, new byte[PLen], false, true);
				SBUtils.sbMove(Buffer, 3, Payload, 0, PLen);
				Resp = createHeartbeatResponse(Payload);
				tls1SendEncrypted(TSSL3ContentType.ctHeartbeat, Resp, FTLS1ServerEpoch);
				return;
			} ;

			if ((Buffer[0] & 0xFF) == 2 && super.FHeartbeatAllowRequest)
			{
				PLen = (((Buffer[1] & 0xFF) << 8) | (Buffer[2] & 0xFF)) & 0xffff;

				// Response payload should be the same as one in request
				if ((super.FHeartbeatPayload == null ? 0 : super.FHeartbeatPayload.length) != PLen)
				{
					return;
				};

				if (SBUtils.compareMem(Buffer, 3, super.FHeartbeatPayload, 0, PLen))
				{
					if (super.FOnKeepAliveResponse.method.code != null)
					{
						super.FOnKeepAliveResponse.invoke(this);
					};
				};
			};
		}
	finally
	{
		// releaseArray takes a holder array so it can replace the reference; the result is copied
		// back into the local.
		byte[][] PayloadHolder = new byte[][] { Payload };
		SBUtils.releaseArray(PayloadHolder);
		Payload = PayloadHolder[0];
		byte[][] RespHolder = new byte[][] { Resp };
		SBUtils.releaseArray(RespHolder);
		Resp = RespHolder[0];
	}
	}

	protected final void tls1ParseServerHello(byte[] Buffer
	)
	{
		byte[] BIB;
		byte[] V;
		int tmpLen;
		short ComprAlg; // byte

		boolean RenegValue; // bool
		boolean GoodRI; // bool

		BIB = new byte[0];
		V = new byte[0];
		tmpLen = 0;
		ComprAlg = 0;
		RenegValue = false;
		GoodRI = false;

      V = new byte[0];
		BIB = Buffer;
		if ((Buffer == null ? 0 : Buffer.length) < 2)
		{
			tls1SendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adIllegalParameter);
			FNegotiationFailed = true;
			doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adIllegalParameter), true, false);
			doCloseConnection(TSBCloseReason.crError);
			return;
		}

		FTLS1ServerVersion.Major = (byte)(BIB[0] & 0xFF );
		FTLS1ServerVersion.Minor = (byte)(BIB[1] & 0xFF );

		// Validate server version
		if ((FTLS1ServerVersion.Major & 0xFF) == 0x03 && (FTLS1ServerVersion.Minor & 0xFF) == 0x00)
		{
			tls1SendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adInsufficientSecurity);
			FNegotiationFailed = true;
			doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adInsufficientSecurity), true, false);
			doCloseConnection(TSBCloseReason.crError);
			return;
		}

		// DTLS accepts only the exact version it offered; stream TLS accepts minor versions 0x01
		// to 0x03 under major 0x03.
		if (!((!FUseDTLS && (FTLS1ServerVersion.Major & 0xFF) == 0x03 && ((FTLS1ServerVersion.Minor & 0xFF) == 0x01 || (FTLS1ServerVersion.Minor & 0xFF) == 0x02 || (FTLS1ServerVersion.Minor & 0xFF) == 0x03)) || (FUseDTLS && (FDTLSVersionID.Minor & 0xFF) == (FTLS1ServerVersion.Minor & 0xFF) && (FDTLSVersionID.Major & 0xFF) == (FTLS1ServerVersion.Major & 0xFF))))
		{
			tls1SendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adIllegalParameter);
			FNegotiationFailed = true;
			doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adIllegalParameter), true, false);
			doCloseConnection(TSBCloseReason.crError);
			return;
		}

		FSSLVersion.Major = (byte)(FTLS1ServerVersion.Major & 0xFF );
		FSSLVersion.Minor = (byte)(FTLS1ServerVersion.Minor & 0xFF );
		// Minor 0x01 maps to version flag 4, 0x02 to 8 and 0x03 to 16, each only if that flag is
		// enabled in FVersions; DTLS always uses 8.
		if ((FTLS1ServerVersion.Minor & 0xFF) == 0x01 && (FVersions & 4) == 4)
		{
			super.FVersion = 4;
		}
		else
		{
			if ((FTLS1ServerVersion.Minor & 0xFF) == 0x02 && (FVersions & 8) == 8)
			{
				super.FVersion = 8;
			}
			else
			{
				if (FUseDTLS)
				{
					super.FVersion = 8;
				}
				else
				{
					if ((FTLS1ServerVersion.Minor & 0xFF) == 0x03 && (FVersions & 16) == 16)
					{
						super.FVersion = 16;
					}
					else
					{
						tls1SendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adProtocolVersion);
						FNegotiationFailed = true;
						doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adProtocolVersion), true, false);
						doCloseConnection(TSBCloseReason.crError);
						return;
					} ;
				}
			}
		}

		if (((Buffer == null ? 0 : Buffer.length) < 35))
		{
			tls1SendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adIllegalParameter);
			FNegotiationFailed = true;
			doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adIllegalParameter), true, false);
			doCloseConnection(TSBCloseReason.crError);
			return;
		}

		SBUtils.sbMove(BIB, 2, FTLS1ServerRandom, 0, 32);
		tmpLen = (BIB[34] & 0xFF);

		// ServerHello layout is 2 version bytes, 32 random bytes, a 1-byte session ID length, the
		// ID, 2 cipher suite bytes and 1 compression byte, so a 32-byte ID needs at least
		// 2+32+1+32+2+1 = 70 bytes.
		if (tmpLen > 32 || 38 + tmpLen > (Buffer == null ? 0 : Buffer.length))
		{
			tls1SendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adIllegalParameter);
			FNegotiationFailed = true;
			doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adIllegalParameter), true, false);
			doCloseConnection(TSBCloseReason.crError);
			return;
		};

		// Saved because a session ID mismatch below may clear the flag, and when both sides use
		// stateless TLS the saved value is restored.
		RenegValue = FRenegotiating;

		if ((FRenegotiating) && (!SBUtils.compareMem(BIB, 35, FTLS1SessionID, 0, tmpLen)))
		{
			FRenegotiating = false;
		}

		FTLS1SessionID = (byte[]) system.fpc_setlength_dynarr_generic(FTLS1SessionID, new byte[tmpLen], false, true);
		SBUtils.sbMove(BIB, 35, FTLS1SessionID, 0, tmpLen);

		// The server must choose one of the suites this client offered.
		if (!isCipherSuiteOffered(FTLS1CipherSuites, BIB[35 + tmpLen], BIB[36 + tmpLen]))
		{
			tls1SendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adIllegalParameter);
			FNegotiationFailed = true;
			doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adIllegalParameter), true, false);
			doCloseConnection(TSBCloseReason.crError);
			return;
		}

		tls1GetCipherSuite((byte)(BIB[35 + tmpLen] & 0xFF), (byte)(BIB[36 + tmpLen] & 0xFF));

		ComprAlg = (short)(BIB[37 + tmpLen]  & 0xFF);
		// Only compression method 1 is recorded; any other value leaves the current setting
		// unchanged.
		if (ComprAlg == 1)
		{
			super.FCompressionAlgorithm = 1;
		};

		if (((this.getVersions() & 1) != 0) || ((this.getVersions() & 2) != 0))
		{
			// do nothing: extensions are parsed only when version flags 1 and 2 are both clear
		}
		else
		{
			tls1ParseExtensions(BIB, 38 + tmpLen, (Buffer == null ? 0 : Buffer.length) - 38 - tmpLen);
		};

		if ((FExtensions.getStatelessTLS()) && (FPeerExtensions.getStatelessTLS()))
		{
			// restore the renegotiation flag saved before the session ID and extensions were processed
			FRenegotiating = RenegValue;
		}
		else
		{
			if ((FExtensions.getStatelessTLS()) && FRenegotiating && (!FPeerExtensions.getStatelessTLS()))
			{
				// With stateless TLS on our side only, an empty session ID from the server means
				// no session is resumed.
				if ((FTLS1SessionID == null ? 0 : FTLS1SessionID.length) == 0)
				{
					FRenegotiating = false;
				}
			}
		};

		if (super.FRenegotiationAttackPreventionMode.fpcOrdinal() == 1 || super.FRenegotiationAttackPreventionMode.fpcOrdinal() == 2)
		{
			GoodRI = false;
			if ( ! (FPeerExtensions.getRenegotiationInfo()).getEnabled() )
			{
				// Only mode 2 tolerates a server that sends no renegotiation info; mode 1 fails
				// the handshake.
				if (super.FRenegotiationAttackPreventionMode.fpcOrdinal() == 2)
				{
					GoodRI = true;
				}
			}
			else
			{
				V = FPeerExtensions.getRenegotiationInfo().getInfo();
				if (! FSecureHandshake )
				{
					// On an initial handshake the renegotiation info must be present but empty.
					GoodRI =   (V == null ? 0 : V.length)  == 0 ;
				}
				else
				{
					// On a secure renegotiation the server must echo 12 bytes of client verify
					// data followed by 12 bytes of server verify data, 24 in total.
					if ( (V == null ? 0 : V.length)  == 24 &&
							(FLastClientVerify == null ? 0 : FLastClientVerify.length) == 12 &&
							(FLastServerVerify == null ? 0 : FLastServerVerify.length) == 12 &&
							SBUtils.compareMem(V, 0, FLastClientVerify, 0, 12) && SBUtils.compareMem(V, 12, FLastServerVerify, 0, 12))
					{
						GoodRI = true;
					}
					else
					{
						GoodRI = false;
					}
				};
			};

			if (! GoodRI)
			{
				tls1SendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adHandshakeFailure);
				FNegotiationFailed = true;
				doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adHandshakeFailure), true, false);
				doCloseConnection(TSBCloseReason.crError);
				return;
			};
		};

		FTLS1State = TSSL3State.st3ServerHelloReceived;
	}

  /**
   * Parses the peer's Certificate handshake message (an X.509 certificate list, a raw public key
   * or a certificate of a type served by a certificate type handler) and takes the peer's public
   * key from it.
   */
  protected final void tls1ParseCertificate(byte[] Buffer) {
    TSBBoolean validity = new TSBBoolean(); 
    byte[] tmpBuf = new byte[0];
    byte[] data = new byte[0];
    TElMemoryCertStorage certStore = null;
    int totalLen = 0;
    int parsedLen = 0;
    int certLen = 0;
    int keyLen = 0;
    int nextPos = 0;
    TElX509Certificate cert = null;
    int index = 0;
    int algSize = 0;
    int keyType = 0;
    TElSSLCertificateTypeHandler certHandler = null;
    int pgpCertType = 0;
    int pgpKeyAlg = 0;
    TElKeyMaterial pgpKeyMaterial = null;
    TElASN1ConstrainedTag innerTag = null;
    TElASN1ConstrainedTag outerTag = null;
    boolean keyError = false;
    TElAlgorithmIdentifier algorithmIdentifier = null;
    TElRSAKeyMaterial rsaKey = null;
    TElDSAKeyMaterial dsaKey = null;
    TElECKeyMaterial ecKey = null;
    TElDHKeyMaterial dhKey = null;
    pgpKeyAlg = 0;
    pgpCertType = 0;
    pgpKeyMaterial = null;
    try {
      data = Buffer;

      if (FRenegotiating)
        FRenegotiating = false;

      if (((Buffer != null) ? Buffer.length : 0) < 3) {
        sslSendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adIllegalParameter);
        doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adIllegalParameter), true, false);
        doCloseConnection(TSBCloseReason.crError);
        return;
      }

      // The X.509 certificate list is parsed when the server certificate type extension is
      // disabled or its type ordinal is 0. Ordinal 2 takes the raw key branch, and any other
      // ordinal goes to a certificate type handler.
      if (!((TElCustomSSLExtension)(FPeerExtensions.getServerCertificateType())).getEnabled() ||
        (FPeerExtensions.getServerCertificateType().getCertType().fpcOrdinal() == 0)) {
        // The state moves to certificate-received before any parsing, so the early returns below
        // also leave it there.
        FTLS1State = TSSL3State.st3CertificateReceived;
        certStore = new TElMemoryCertStorage(null);
        certStore.setCloneCertificates(false);
        // lengths are 24-bit big-endian values
        totalLen = (data[1] & 0xff) << 8 | (data[0] & 0xff) << 16 | data[2] & 0xff;
        parsedLen = 0;
        // The whole list must fit after its 3-byte length prefix. Bytes 00 01 2C give totalLen
        // 300, which needs a buffer of at least 303 bytes.
        if (totalLen + 3 <= ((Buffer != null) ? Buffer.length : 0)) {
          nextPos = 3;
          do {
            // The loop ends once parsedLen reaches totalLen, so a list with totalLen 0 adds no
            // certificates.
            if (totalLen <= parsedLen)
              break;

            certLen = (data[nextPos + 1] & 0xff) << 8 | (data[nextPos] & 0xff) << 16 | data[nextPos + 2] & 0xff;
            // Each entry is a 3-byte length followed by that many bytes. With nextPos 3 and
            // certLen 1000, the buffer must hold at least 1006 bytes.
            if (((Buffer != null) ? Buffer.length : 0) < certLen + (nextPos + 3)) {
              sslSendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adBadCertificate);
              doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adBadCertificate), true, false);
              doCloseConnection(TSBCloseReason.crError);
              return;
            }

            try {
              tmpBuf = (byte[])system.fpc_setlength_dynarr_generic(tmpBuf, new byte[certLen], false, true);
              SBUtils.sbMove(data, nextPos + 3, tmpBuf, 0, certLen);
              cert = SBX509.certificateFromBuffer(tmpBuf);
              certStore.add(cert, true);
            } catch (Exception ee) {
              // A certificate that fails to parse becomes a bad_certificate alert, unless
              // defaultExceptionHandler returns true, in which case the exception is rethrown.
              if (!SBUtils.defaultExceptionHandler(ee)) {
                sslSendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adBadCertificate);
                doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adBadCertificate), true, false);
                doCloseConnection(TSBCloseReason.crError);
                return;
              } else
                throw ee;
            }

            // Both counters advance by the body length plus its 3-byte prefix.
            nextPos += certLen + 3;
            parsedLen += certLen + 3;
          } while (true);

          // Any chain from an earlier message is freed before this message's chain replaces it.
          if (FChain != null) {
            Object[] tempObject = new Object[1];
            tempObject[0] = FChain;
            SBUtils.freeAndNil(tempObject);
            FChain = (TElX509CertificateChain)tempObject[0];
          }
          FChain = certStore.buildChain(0, false);
          // If no chain is built, no certificate is validated and no key is taken.
          if (getChain() != null) {
            index = getChain().getCount() - 1;
            if (index >= 0) {
              index++;
              // Certificates are checked from the last index down to 0. The first rejection sends
              // bad_certificate, marks the negotiation failed and stops.
              do {
                index--;
                // validity is reset to true before each callback, so a handler rejects only by
                // setting it to false.
                TSBBoolean.assign(true).fpcDeepCopy(validity);
                doCertificateValidate(getChain().getCertificate(index), validity);
                if (TSBBoolean.not(validity)) {
                  sslSendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adBadCertificate);
                  FNegotiationFailed = true;
                  doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adBadCertificate), true, false);
                  doCloseConnection(TSBCloseReason.crError);
                  return;
                }
              } while (index > 0);
            }
            // The peer key always comes from certificate 0 of the built chain.
            getKeyFromCertificate(getChain().getCertificate(0).getCertificateBinary(), false);
          }
        } else {
          sslSendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adIllegalParameter);
          doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adIllegalParameter), true, false);
          doCloseConnection(TSBCloseReason.crError);
          return;
        }
      }
      else
      if (FPeerExtensions.getServerCertificateType().getCertType().fpcOrdinal() == 2) {
        // raw public key: a SubjectPublicKeyInfo structure
        totalLen = (data[1] & 0xff) << 8 | (data[0] & 0xff) << 16 | data[2] & 0xff;
        if (totalLen + 3 <= ((Buffer != null) ? Buffer.length : 0)) {
          // Bytes 3 to 5 hold a second 24-bit length, that of the SubjectPublicKeyInfo, which
          // begins at offset 6.
          keyLen = (data[4] & 0xff) << 8 | (data[3] & 0xff) << 16 | data[5] & 0xff;
          if (keyLen + 6 <= ((Buffer != null) ? Buffer.length : 0)) {
            keyError = false;
            outerTag = TElASN1ConstrainedTag.createInstance();
            try {
              if (outerTag.loadFromBuffer(data, 6, keyLen)) {
                // Exactly one top-level element is allowed, and it must be a SEQUENCE (tag 48).
                if ((outerTag.getCount() == 1) && outerTag.getField(0).checkType((byte)48, true)) {
                  innerTag = (TElASN1ConstrainedTag)(Object)outerTag.getField(0);
                  // SubjectPublicKeyInfo must hold exactly two fields: an AlgorithmIdentifier
                  // SEQUENCE (48) and a BIT STRING (3).
                  if ((innerTag.getCount() != 2) || !(innerTag.getField(0).checkType((byte)48, true)) || !(innerTag.getField(1).checkType((byte)3, false))) {
                    keyError = true;
                  }
                  else if (((TElASN1ConstrainedTag)(Object)innerTag.getField(0)).getField(0).checkType((byte)6, false)) {
                    keyType = SBConstants.getPKAlgorithmByOID(((TElASN1SimpleTag)(Object)((TElASN1ConstrainedTag)(Object)innerTag.getField(0)).getField(0)).getContent());
                    // When the OID maps to 32767, no AlgorithmIdentifier is built and the switch
                    // below flags a key error.
                    if (keyType != 32767) {
                      algorithmIdentifier = TElAlgorithmIdentifier.createByAlgorithm(TElAlgorithmIdentifier.class, keyType);
                      // algSize starts at 0 so that the first saveToBuffer call only reports the
                      // size needed. The buffer is then resized, the second call writes the bytes,
                      // and the result is trimmed to the size actually written.
                      algSize = 0;
                      
                      // the first call only reports the size needed
                      {
                        TElASN1ConstrainedTag field = (TElASN1ConstrainedTag)(Object)innerTag.getField(0);
                        final byte[][] fieldHolder = new byte[1][];
                        system.fpc_initialize_array_dynarr(fieldHolder, 0);
                        fieldHolder[0] = tmpBuf;
                        final int[] sizeRef = new int[1];
                        sizeRef[0] = algSize;
                        field.saveToBuffer(fieldHolder, 0, sizeRef);
                        tmpBuf = fieldHolder[0];
                        algSize = sizeRef[0];
                      };
                      tmpBuf = (byte[])system.fpc_setlength_dynarr_generic(tmpBuf, new byte[algSize], false, true);
                      
                      {
                        TElASN1ConstrainedTag field = (TElASN1ConstrainedTag)(Object)innerTag.getField(0);
                        final byte[][] fieldHolder = new byte[1][];
                        system.fpc_initialize_array_dynarr(fieldHolder, 0);
                        fieldHolder[0] = tmpBuf;
                        final int[] sizeRef = new int[1];
                        sizeRef[0] = algSize;
                        field.saveToBuffer(fieldHolder, 0, sizeRef);
                        tmpBuf = fieldHolder[0];
                        algSize = sizeRef[0];
                      };
                      tmpBuf = (byte[])system.fpc_setlength_dynarr_generic(tmpBuf, new byte[algSize], false, true);
                      algorithmIdentifier.loadFromBuffer(tmpBuf);
                    }

                    // skip the unused-bits byte of the BIT STRING
                    tmpBuf = ((TElASN1SimpleTag)(Object)innerTag.getField(1)).getContent();
                    tmpBuf = SBStrUtils.copy(tmpBuf, 1, ((tmpBuf != null) ? tmpBuf.length : 0) - 1);
                    // Each raw key callback starts from true and rejects by setting validity to
                    // false.
                    TSBBoolean.assign(true).fpcDeepCopy(validity);
                    try {
                      // The key is loaded into a temporary object. It is copied into the matching
                      // field by assign only if accepted, and the temporary is freed either way.
                      switch (keyType) {
                      case 0 :
                        rsaKey = new TElRSAKeyMaterial(null);
                        rsaKey.setRawPublicKey(true);
                        rsaKey.loadParameters(algorithmIdentifier);
                        rsaKey.loadPublic(tmpBuf, 0, (((tmpBuf) != null) ? tmpBuf.length : 0));
                        doRawPublicKeyValidate(rsaKey, validity);
                        if (!TSBBoolean.not(validity)) {
                          FRSAParams.assign(rsaKey);
                        } else {
                          // A rejected key marks the negotiation failed. The alert is sent only
                          // after outerTag has been freed.
                          FNegotiationFailed = true;
                          keyError = true;
                        }
                        {
                          Object[] tempObject6 = new Object[1];
                          tempObject6[0] = rsaKey;
                          SBUtils.freeAndNil(tempObject6);
                          rsaKey = (TElRSAKeyMaterial)tempObject6[0];
                        }
                        break;
                      case 4 :
                        dsaKey = new TElDSAKeyMaterial(null);
                        dsaKey.loadParameters(algorithmIdentifier);
                        dsaKey.loadPublic(tmpBuf, 0, (((tmpBuf) != null) ? tmpBuf.length : 0));
                        doRawPublicKeyValidate(dsaKey, validity);
                        if (!TSBBoolean.not(validity)) {
                          FDSSParams.assign(dsaKey);
                        } else {
                          FNegotiationFailed = true;
                          keyError = true;
                        }
                        {
                          Object[] tempObject4 = new Object[1];
                          tempObject4[0] = dsaKey;
                          SBUtils.freeAndNil(tempObject4);
                          dsaKey = (TElDSAKeyMaterial)tempObject4[0];
                        }
                        break;
                      case 6 :
                        dhKey = new TElDHKeyMaterial(null);
                        dhKey.loadParameters(algorithmIdentifier);
                        ((TElPublicKeyMaterial)dhKey).loadPublic(tmpBuf, 0, (((tmpBuf) != null) ? tmpBuf.length : 0));
                        doRawPublicKeyValidate(dhKey, validity);
                        if (!TSBBoolean.not(validity)) {
                          FDHParams.assign(dhKey);
                        } else {
                          FNegotiationFailed = true;
                          keyError = true;
                        }
                        {
                          Object[] tempObject2 = new Object[1];
                          tempObject2[0] = dhKey;
                          SBUtils.freeAndNil(tempObject2);
                          dhKey = (TElDHKeyMaterial)tempObject2[0];
                        }
                        break;
                      case 21 :
                        ecKey = new TElECKeyMaterial(null);
                        ecKey.loadParameters(algorithmIdentifier);
                        ecKey.loadPublic(tmpBuf, 0, (((tmpBuf) != null) ? tmpBuf.length : 0));
                        doRawPublicKeyValidate(ecKey, validity);
                        if (!TSBBoolean.not(validity)) {
                          FECParams.assign(ecKey);
                        } else {
                          FNegotiationFailed = true;
                          keyError = true;
                        }
                        {
                          Object[] tempObject = new Object[1];
                          tempObject[0] = ecKey;
                          SBUtils.freeAndNil(tempObject);
                          ecKey = (TElECKeyMaterial)tempObject[0];
                        }
                        break;
                      case 32767 :
                        keyError = true;
                        break;
                      }
                    } catch (Exception ee) {
                      if (!SBUtils.defaultExceptionHandler(ee)) {
                        sslSendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adBadCertificate);
                        doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adBadCertificate), true, false);
                        doCloseConnection(TSBCloseReason.crError);
                        return;
                      } else
                        throw ee;
                    }
                  }
                } else {
                  keyError = true;
                }
              } else {
                keyError = true;
              }
            } finally {
              Object[] tempObject7 = new Object[1];
              tempObject7[0] = outerTag;
              SBUtils.freeAndNil(tempObject7);
              outerTag = (TElASN1ConstrainedTag)tempObject7[0];
            }

            // Every structural or validation failure in the raw key branch ends here as a single
            // bad_certificate alert.
            if (keyError) {
              sslSendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adBadCertificate);
              doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adBadCertificate), true, false);
              doCloseConnection(TSBCloseReason.crError);
              return;
            }
          } else {
            sslSendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adBadCertificate);
            doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adBadCertificate), true, false);
            doCloseConnection(TSBCloseReason.crError);
            return;
          }
        } else {
          sslSendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adIllegalParameter);
          doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adIllegalParameter), true, false);
          doCloseConnection(TSBCloseReason.crError);
          return;
        }
      }
      else {
        // Other certificate types need a registered handler, and without one the message is
        // rejected.
        certHandler = getCertTypeHandler(FPeerExtensions.getServerCertificateType().getCertType());
        if (certHandler == null) {
          sslSendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adBadCertificate);
          doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adBadCertificate), true, false);
          doCloseConnection(TSBCloseReason.crError);
          return;
        }
        // Layout here: byte 3 is the certificate subtype, bytes 4 to 6 a 24-bit length, and the
        // body starts at offset 7. certLen 500 needs at least 507 bytes.
        pgpCertType = data[3] & 0xff;
        certLen = (data[5] & 0xff) << 8 | (data[4] & 0xff) << 16 | data[6] & 0xff;
        if (certLen + 7 > ((Buffer != null) ? Buffer.length : 0)) {
          sslSendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adBadCertificate);
          doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adBadCertificate), true, false);
          doCloseConnection(TSBCloseReason.crError);
          return;
        }
        tmpBuf = (byte[])system.fpc_setlength_dynarr_generic(tmpBuf, new byte[certLen], false, true);
        SBUtils.sbMove(data, 7, tmpBuf, 0, certLen);
        // The handler validates the certificate before any key is taken from it.
        if (!certHandler.validateRemoteCert(tmpBuf, pgpCertType)) {
          sslSendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adBadCertificate);
          doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adBadCertificate), true, false);
          doCloseConnection(TSBCloseReason.crError);
          return;
        }
        keyType = 0;
        {
          // One-element arrays carry the handler's output values back into the locals.
          final int[] keyTypeRef = new int[1];
          keyTypeRef[0] = keyType;
          final int[] pgpKeyAlgRef = new int[1];
          pgpKeyAlgRef[0] = pgpKeyAlg;
          final TElKeyMaterial[] keyMaterials = new TElKeyMaterial[1];
          keyMaterials[0] = pgpKeyMaterial;
          certHandler.getRemoteKeyMaterial(tmpBuf, pgpCertType, keyTypeRef, pgpKeyAlgRef, keyMaterials);
          keyType = keyTypeRef[0];
          pgpKeyAlg = pgpKeyAlgRef[0];
          pgpKeyMaterial = keyMaterials[0];
        };
        if (pgpKeyMaterial != null) {
          // Only keyType 29697, 29698 and 29703 store a key. Any other value, or a null key
          // material, leaves the key fields unchanged.
          if (keyType >= 29697) {
            switch (keyType - 29697) {
            case 1 :
              FDSSParams.assign(pgpKeyMaterial);
              break;
            case 6 :
              FDHParams.assign(pgpKeyMaterial);
              break;
            case 0 :
              FRSAParams.assign(pgpKeyMaterial);
              break;
            }
          }
        }
      }
    } finally {
      // tmpBuf is released on every exit, including the early returns and rethrown exceptions.
      byte[][] tempObject8 = new byte[1][];
      system.fpc_initialize_array_dynarr(tempObject8, 0);
      tempObject8[0] = tmpBuf;
      SBUtils.releaseArray(tempObject8);
      tmpBuf = tempObject8[0];
    }
  }

    protected final void tls1ParseCertificateStatus( byte[] Buffer )
    {
        byte[] Buf = new byte[0];
        int Index = 0;
        int OCSPLen = 0;
        int ListLen = 0;
        ArrayList Data = null;
        TElOCSPResponse Response = null;
        int I = 0;
        int Len = 0;
        try 
		{
	        Len = ( Buffer != null ? Buffer.length : 0 );
	        // A status message is fatal unless both this side and the peer enabled certificate
	        // status.
	        if ( !FExtensions.getCertificateStatus().getEnabled() || !FPeerExtensions.getCertificateStatus().getEnabled() )
	        {
	            sslSendAlert( TSBAlertLevel.alFatal, TSBAlertDescription.adHandshakeFailure );
	            doError( SBSSLCommon.convertToErrorCode( TSBAlertDescription.adHandshakeFailure ), true, false );
	            doCloseConnection( TSBCloseReason.crError );
	            return;
	        }

        	// Fewer than four bytes is ignored silently: no event and no alert.
        	if ( Len < 4 )
        		return;
	
	        try 
	        {
	            Data = new ArrayList();
	            // a length that overruns the buffer ends parsing without firing the event
	            parse:
	            try 
	            {
	                // Any status type other than 1 or 2 is skipped without an event or an error.
	                if ( ( Buffer[0] & 0xff ) == 1 )
	                {
	                    // status_request
	                    OCSPLen = ( ( ( ( Buffer[1] & 0xff ) << 16 ) | ( ( Buffer[2] & 0xff ) << 8 ) ) | 
	                        ( Buffer[3] & 0xff ) ) ;
	                    if ( Len - 4 < OCSPLen )
	                        break parse;
	
	                    Buf = (byte[])system.fpc_setlength_dynarr_generic( Buf, new byte[OCSPLen], false, true );
	                    SBUtils.sbMove( Buffer, 4, Buf, 0, OCSPLen );
	                    Response = new TElOCSPResponse();
						try 
						{
		                    Response.load( Buf, 0, ( Buf != null ? Buf.length : 0 ) );
						}
						catch ( Throwable t )
						{
	                        // The half-loaded response is freed before rethrowing. The catch below
	                        // then frees Data, and the outer catch sends the fatal alert.
	                        Object[] par = new Object[1];
	                        par[0] = Response;
							SBUtils.freeAndNil( par );
	                        Response = (TElOCSPResponse)par[0];
	                        throw t;
						}
						Data.add( Response );
	                    if ( FOnCertificateStatus.method.code != null )
	                        FOnCertificateStatus.invoke( this, TSBCertificateStatusType.cstOCSP, Data );
	                }
	                else
	                    if ( ( Buffer[0] & 0xff ) == 2 )
	                    {
	                        // status_request_v2
	                        Index = 1;
	                        // Each 24-bit length is big-endian, bytes 1-3 here; for example 00 01
	                        // 00 gives 256. List entries then run from index 4 up to ListLen + 3.
	                        ListLen = ( ( ( ( Buffer[1 + 1] & 0xff ) << 8 ) | ( ( Buffer[1] & 0xff ) << 16 ) ) | 
	                            ( Buffer[1 + 2] & 0xff ) ) ;
	                        Index = Index + 3;
	                        // ListLen is not checked against the buffer, so a read past the end
	                        // throws, and the outer catch turns that into a fatal alert.
	                        while ( ListLen + 4 > Index )
	                        {
	                            OCSPLen = ( ( ( ( Buffer[Index + 1] & 0xff ) << 8 ) | ( ( Buffer[Index] & 0xff ) << 16 ) ) | 
	                                ( Buffer[Index + 2] & 0xff ) ) ;
	                            if ( Len - Index - 3 < OCSPLen )
	                                break parse;
	
	                            Buf = (byte[])system.fpc_setlength_dynarr_generic( Buf, new byte[OCSPLen], false, true );
								SBUtils.sbMove( Buffer, Index + 3, Buf, 0, OCSPLen );
								Response = new TElOCSPResponse();
								try 
								{
									Response.load( Buf, 0, ( Buf != null ? Buf.length : 0 ) );
								}
								catch ( Throwable t )
								{
			                        Object[] par = new Object[1];
			                        par[0] = Response;
									SBUtils.freeAndNil( par );
			                        Response = (TElOCSPResponse)par[0];
			                        throw t;
								}
								Data.add( Response );
	                            // Step past the 3-byte length and the body. An entry at index 4
	                            // with length 100 puts the next one at index 107.
	                            Index = Index + OCSPLen + 3;
	                        }
	                        // The event fires once with every response collected, typed cstOCSP
	                        // even for the list form. An empty list (ListLen 0) still fires it
	                        // with no responses.
	                        if ( FOnCertificateStatus.method.code != null )
	                            FOnCertificateStatus.invoke( this, TSBCertificateStatusType.cstOCSP, Data );
	                    }
	                }
				catch ( Throwable t )
				{
					Object[] par = new Object[1];
					par[0] = Data;
					SBUtils.freeAndNil( par );
			        Data = (ArrayList)par[0];
	                throw t;
				}
			
			    // The list is freed as soon as the handler returns, so a handler must not keep a
			    // reference to Data.
			    Object[] par = new Object[1];
			    par[0] = Data;
				SBUtils.freeAndNil( par );
			    Data = (ArrayList)par[0];
	        }
	        catch ( Throwable e )
			{
	            sslSendAlert( TSBAlertLevel.alFatal, TSBAlertDescription.adHandshakeFailure );
	            doError( SBSSLCommon.convertToErrorCode( TSBAlertDescription.adHandshakeFailure ), true, false );
	            doCloseConnection( TSBCloseReason.crError );
			}
		}
		finally
		{
	        // Buf is released on every exit, including the early returns and the alert path.
	        byte[][] par = new byte[1][];
	        par[0] = Buf;
	        SBUtils.releaseArray( par );
	        Buf = par[0];
		}
    }

    protected final void tls1ParseCertificateRequest( byte[] Buffer )
    {
        byte[] CBuf = new byte[0];
        byte[] PKBuf = new byte[0];
        byte[] BIB = new byte[0];
        int CSize = 0;
        int i_Type = 0;
        int PKSize = 0;
        TClientCertificateType CT = TClientCertificateType.ccRSA;
        TElX509Certificate NewCert = null;
        int I1 = 0;
        int CurrIndex = 0;
        int AlgLen = 0;
        BIB = Buffer;
        try 
		{
	        if ( ( Buffer != null ? Buffer.length : 0 ) < 1 )
	        {
	            sslSendAlert( TSBAlertLevel.alFatal, TSBAlertDescription.adHandshakeFailure );
	            doError( SBSSLCommon.convertToErrorCode( TSBAlertDescription.adHandshakeFailure ), true, false );
	            doCloseConnection( TSBCloseReason.crError );
	            return;
	        }
	
	        CurrIndex = 0;
	        // Skip the type-count byte and the types it counts. A count of 3 puts CurrIndex at 4.
	        CurrIndex += ( BIB[0] & 0xff ) + 1;
	        if ( super.FVersion == 16 )
	        {
	            // A signature-algorithm list is read only when at least two bytes remain for its
	            // length. Otherwise the index moves one byte and the check below catches an
	            // overrun.
	            if ( ( Buffer != null ? Buffer.length : 0 ) - 1 > CurrIndex )
	            {
	                // Any list from an earlier request is dropped before refilling.
	                FPeerExtensions.getSignatureAlgorithms().clear();
	                AlgLen = ( ( BIB[CurrIndex + 1] & 0xff ) | ( ( BIB[CurrIndex] & 0xff ) << 8 ) );
	                CurrIndex += 2;
	                // Pairs are hash byte then signature byte. The loop stops when AlgLen runs
	                // out, or goes negative if odd, or when fewer than two bytes remain.
	                while ( ( Buffer != null ? Buffer.length : 0 ) - 1 > CurrIndex && AlgLen > 0 )
	                {
	                    FPeerExtensions.getSignatureAlgorithms().setCount( FPeerExtensions.getSignatureAlgorithms().getCount() + 1 );
	                    FPeerExtensions.getSignatureAlgorithms().setHashAlgorithm( FPeerExtensions.getSignatureAlgorithms().getCount() - 1, 
	                        BIB[CurrIndex] & 0xff );
	                    FPeerExtensions.getSignatureAlgorithms().setSigAlgorithm( FPeerExtensions.getSignatureAlgorithms().getCount() - 1, 
	                        BIB[CurrIndex + 1] & 0xff );
	                    AlgLen -= 2;
	                    CurrIndex += 2;
	                }
	
	                FPeerExtensions.getSignatureAlgorithms().setEnabled(true);
	                FPeerExtensions.getSignatureAlgorithms().setServer(true);
	            }
	            else
	                CurrIndex++;
	        }
	
	        // The type count comes from the peer and can point past the end.
	        if ( ( Buffer != null ? Buffer.length : 0 ) < CurrIndex )
	        {
	            sslSendAlert( TSBAlertLevel.alFatal, TSBAlertDescription.adHandshakeFailure );
	            doError( SBSSLCommon.convertToErrorCode( TSBAlertDescription.adHandshakeFailure ), true, false );
	            doCloseConnection( TSBCloseReason.crError );
	            return;
	        }
	
	        if ( !processAcceptableCAs( BIB, CurrIndex, ( BIB != null ? BIB.length : 0 ) - CurrIndex ) )
	        {
	            sslSendAlert( TSBAlertLevel.alFatal, TSBAlertDescription.adHandshakeFailure );
	            doError( SBSSLCommon.convertToErrorCode( TSBAlertDescription.adHandshakeFailure ), true, false );
	            doCloseConnection( TSBCloseReason.crError );
	            return;
	        }
	
	        // This flag is set only after the CA list is accepted. tls1ParseServerHelloDone reads
	        // it to decide on the Certificate and CertificateVerify messages.
	        FCertificateRequestReceived = true;
	        // Local certificates and raw keys are gathered only when certificate URLs are not
	        // negotiated by both sides.
	        if ( !FExtensions.getClientCertURLs().getEnabled() || !FPeerExtensions.getClientCertURLs().getEnabled() )
	        {
	            // Certificate source, in order: a filled storage is copied, else the Ex handler is
	            // asked for a chain, else the older handler is asked for a single buffer.
	            if ( FClientCertStorage == null || FClientCertStorage.getCount() <= 0 )
	            {
	                if ( FOnCertificateNeededEx.method.code == null )
	                {
	                    i_Type = ( BIB[0] & 0xff ) + 1;
	                    if ( ( Buffer != null ? Buffer.length : 0 ) < i_Type )
	                    {
	                        sslSendAlert( TSBAlertLevel.alFatal, TSBAlertDescription.adHandshakeFailure );
	                        doError( SBSSLCommon.convertToErrorCode( TSBAlertDescription.adHandshakeFailure ), true, false );
	                        doCloseConnection( TSBCloseReason.crError );
	                        return;
	                    }
	
	                    // The last listed type wins, and unknown codes count as RSA, so CT is only
	                    // a hint to the handler.
	                    CT = TClientCertificateType.ccRSA;
	                    for ( I1 = 0; I1 <= 0 + ( (int)BIB[0] & 0xff ) - 1; I1 += 1 )
	                        switch ( ( (int)BIB[I1 + 1] & 0xff ) )
	                        {
	                            case  1: {
	                                CT = TClientCertificateType.ccRSA;
	                                break; }
	                            case  2: {
	                                CT = TClientCertificateType.ccDSS;
	                                break; }
	                            case  3: {
	                                CT = TClientCertificateType.ccRSADH;
	                                break; }
	                            case  4: {
	                                CT = TClientCertificateType.ccDSSDH;
	                                break; }
	                            case  64: {
	                                CT = TClientCertificateType.ccECDSA;
	                                break; }
	                            case  65: {
	                                CT = TClientCertificateType.ccRSA_ECDH;
	                                break; }
	                            case  66: {
	                                CT = TClientCertificateType.ccECDSA_ECDH;
	                                break; }
	                            default: {
	                                CT = TClientCertificateType.ccRSA;
	                                break; }
	
	                        }

	                    // The handler gets 4096-byte buffers and reports the bytes it used through
	                    // the one-element arrays.
	                    CSize = 4096;
	                    PKSize = 4096;
						CBuf = (byte[])system.fpc_setlength_dynarr_generic( CBuf, new byte[CSize], false, true );
						PKBuf = (byte[])system.fpc_setlength_dynarr_generic( PKBuf, new byte[PKSize], false, true );
						byte[][] par = new byte[1][];
						par[0] = CBuf;
						int[] parSize = new int[1];
						parSize[0] = CSize;
						byte[][] parPKBuf = new byte[1][];
						parPKBuf[0] = PKBuf;
						int[] parPKSize = new int[1];
						parPKSize[0] = PKSize;
	                    doCertificateNeeded( par, parSize, parPKBuf, parPKSize, CT );
						CBuf = par[0];
						CSize = parSize[0];
						PKBuf = parPKBuf[0];
						PKSize = parPKSize[0];
	                    // CSize 0 means the handler supplied no certificate. A certificate without
	                    // a key raises a bad-certificate error and closes without sending an
	                    // alert.
	                    if ( CSize > 0 )
	                    {
	                        if ( PKSize <= 0 )
	                        {
	                            doError( SBSSLCommon.convertToErrorCode( TSBAlertDescription.adBadCertificate ), true, false );
	                            doCloseConnection( TSBCloseReason.crError );
	                            return;
	                        }
	
	                        NewCert = SBX509.certificateFromBuffer( CBuf );
							NewCert.loadKeyFromBuffer( PKBuf );
	                        FClientCertificates.add( NewCert, true );
	                    }
	                }
	                else
	                    requestCertificateChain();
	            }
	            else
	                copyClientCertificates();
	            // Raw public keys are gathered independently of the certificate outcome above.
	            if ( FClientRawKeyStorage == null || FClientRawKeyStorage.getCount() <= 0 )
	            {
	                if ( FOnRawPublicKeyNeeded.method.code != null )
	                    requestRawKeyStorage();
	            }
	            else
	                copyClientRawKeys();
	        }
		}
		finally
		{
	        // Both handler buffers are released on every exit, including the early returns.
	        byte[][] parCBuf = new byte[1][];
	        parCBuf[0] = CBuf;
	        SBUtils.releaseArray( parCBuf );
	        CBuf = parCBuf[0];
	        byte[][] parPKBuf = new byte[1][];
	        parPKBuf[0] = PKBuf;
	        SBUtils.releaseArray( parPKBuf );
	        PKBuf = parPKBuf[0];
		}
    }

    protected final void tls1ParseNewSessionTicket( byte[] Buffer )
    {
        int TicketLen = 0;
        int Len = 0;
        // Cleared first, so a short or truncated message leaves no ticket and raises no error.
        FSessionTicket = new byte[0];
        Len = ( Buffer != null ? Buffer.length : 0 );
        if ( Len >= 6 )
        {
            // Bytes 0-3 are skipped, and the ticket length is 16-bit big-endian at bytes 4-5. For
            // example 01 00 needs at least 262 bytes.
            TicketLen = ( ( Buffer[4] & 0xff ) << 8 ) | ( Buffer[5] & 0xff ) ;
            if ( Len - 6 >= TicketLen )
            {
				FSessionTicket = (byte[])system.fpc_setlength_dynarr_generic( FSessionTicket, new byte[TicketLen], false, true );
				SBUtils.sbMove( Buffer, 6, FSessionTicket, 0, TicketLen );
            }
        }
    }

    protected final void tls1ParseServerKeyExchange( byte[] Buffer )
    {
        // Dispatch is by key exchange ordinal. Ordinal 1 is parsed only for exportable suites, and
        // unlisted ordinals leave the message unparsed.
        if ( FTLS1CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 3 ||
            FTLS1CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 4 )
            sslParseDHEKeyExchange( Buffer );
        else
            if ( FTLS1CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 1 && FTLS1CurrentCipherSuite.Exportable )
                sslParseRSAKeyExchange( Buffer );
            else
                if ( FTLS1CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 5 ||
                    FTLS1CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 7 )
                    sslParsePSKKeyExchange( Buffer );
                else
                    if ( FTLS1CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 6 )
                        sslParseDHEPSKKeyExchange( Buffer );
                    else
                        if ( FTLS1CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 14 )
                            sslParseECDHEPSKKeyExchange( Buffer );
                        else
                            if ( FTLS1CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 8 )
                                sslParseSRPKeyExchange( Buffer );
                            else
                                if ( FTLS1CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 9 ||
                                    FTLS1CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 10 ||
                                    FTLS1CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 11 ||
                                    FTLS1CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 12 ||
                                    FTLS1CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 13 )
                                    sslParseECKeyExchange( FTLS1CurrentCipherSuite.KeyExchangeAlgorithm, Buffer, true );
    }

    protected final void tls1ParseServerHelloDone(  )
    {
        boolean CertURLsUsed = false;
        FTLS1State = TSSL3State.st3ServerHelloDoneReceived;
        if ( !FExtensions.getClientCertURLs().getEnabled() || !FPeerExtensions.getClientCertURLs().getEnabled() )
            CertURLsUsed = false;
        else
            CertURLsUsed = true;
        // With stateless TLS on both sides, the renegotiation flag is cleared here.
        if ( FRenegotiating && FExtensions.getStatelessTLS() && FPeerExtensions.getStatelessTLS() )
            FRenegotiating = false;
        // Ordinals 0, 4 and 8 never send a client certificate, even when one was requested.
        if ( FCertificateRequestReceived )
            switch ( FTLS1CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() )
            {
                case  0:
                case  4:
                case  8: {
                    break; }
                default: {
                    if ( !CertURLsUsed )
                        tls1SendClientCertificate();
                    else
                        tls1SendClientCertificateURLs();
                    break; }

            }

        if ( FTLS1CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() != 0 )
            tls1SendClientKeyExchange();
        // CertificateVerify follows only when something was offered: certificates, URLs, or a
        // negotiated client certificate type with a nonzero ordinal.
        if ( FCertificateRequestReceived && ( FClientCertificates.getCount() > 0 || CertURLsUsed ||
            FPeerExtensions.getClientCertificateType().getEnabled() && FPeerExtensions.getClientCertificateType().getCertType().fpcOrdinal() != 0 ) )
            switch ( FTLS1CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() )
            {
                case  0:
                case  4:
                case  8: {
                    break; }
                default: {
                    tls1SendCertificateVerify();
                    break; }

            }

        // Order matters: Certificate, ClientKeyExchange and CertificateVerify must precede
        // ChangeCipherSpec and Finished.
        tls1SendChangeCipherSpec();
        tls1SendClientFinished();
    }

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
						MacSizeOrPad2 = (Buffer[Len - 1] + 1) & 0xFF;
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
	/**
	 * Computes the record MAC over a 13-byte pseudo-header plus Buffer. It writes the digest into
	 * MacBuffer[0] and the reported length into MACSize[0]. Side ordinal 0 selects the client keys
	 * and counters; any other ordinal selects the server ones.
	 */
	protected final void tls1CalculateMACData(final byte []Buffer, final TSSL3ContentType ContentType, final TSBRole Side,
		final byte [][]MacBuffer, final int []MACSize, int DTLSEpoch, long DTLSSeqNum)
        
	{
		byte []pmac = new byte[0];
		byte []HashRes = new byte[0];
		byte []sec = new byte[0];
		int len = 0;
		int i = 0;
		long seqNum;
		TElHashFunction HF = null;
		TElHMACKeyMaterial KM = null;
		TSBDigestAlgorithm DigestAlgorithm;
		int HashSize, RealHashSize;

		try
		{
        //During a secure handshake only the client's Finished message is MACed
        //with the current cipher suite; other records use the previous one
	len = Buffer != null ? Buffer.length : 0;

    DigestAlgorithm = TSBDigestAlgorithm.daNULL;
    HashSize = 0;
    RealHashSize = 0;
    
	if (!FSecureHandshake ||
			(ContentType.fpcOrdinal() == 2 && (Buffer[0] & 0xFF) == 20 && Side.fpcOrdinal() == 0)) {
                    DigestAlgorithm = FTLS1CurrentCipherSuite.DigestAlgorithm;
                    HashSize = FTLS1CurrentCipherSuite.HashSize & 0xFF;
                    RealHashSize = FTLS1CurrentCipherSuite.RealHashSize & 0xFF;
		}
		else {
                    DigestAlgorithm = FTLS1PrevCipherSuite.DigestAlgorithm;
                    HashSize = FTLS1PrevCipherSuite.HashSize & 0xFF;
                    RealHashSize = FTLS1PrevCipherSuite.RealHashSize & 0xFF;
		}

        // Both MAC secret arrays must hold at least HashSize bytes for the copies below.
        sec = (byte[]) system.fpc_setlength_dynarr_generic(sec, new byte[HashSize], false, true);
		if (Side.fpcOrdinal() != 0)
                {
                    // In DTLS, a record whose epoch differs from the stored one is MACed with the
                    // previous secret. Plain TLS always uses the current secret.
                    if (!super.FUseDTLS ||  FTLS1ServerEpoch == DTLSEpoch)
                    {
                        SBUtils.sbMove(FTLS1ServerWriteMACSecret, 0, sec, 0, HashSize);
                    }
                        else {
                            SBUtils.sbMove(FTLS1PrevServerWriteMACSecret, 0, sec, 0, HashSize);
                        }
                    seqNum = FTLS1ServerSeqNum;
		}
		else
                {
                    if (!super.FUseDTLS || FTLS1ClientEpoch == DTLSEpoch)
                    {
                        SBUtils.sbMove(FTLS1ClientWriteMACSecret, 0, sec, 0, HashSize);
                    }
                        else {
                            SBUtils.sbMove(FTLS1PrevClientWriteMACSecret, 0, sec, 0, HashSize);
                        }
			seqNum = FTLS1ClientSeqNum;
                }
                if (super.FUseDTLS)
                {
                    seqNum = DTLSSeqNum;
                    if ((getOptions() & 2) == 0)
                    {
                        // Unless option bit 2 is set, the epoch fills the top 16 bits. For
                        // example, epoch 1 with sequence 5 gives 0x0001000000000005. The OR
                        // assumes DTLSSeqNum fits in 48 bits.
                        seqNum = seqNum | (((long)(DTLSEpoch)) << 48);
                    }
                }
		// Layout: 8-byte sequence, 1-byte type, 2-byte version, 2-byte length, then the payload. A
		// 100-byte record gives 113 bytes.
		pmac = (byte[]) system.fpc_setlength_dynarr_generic(pmac, new byte[len + 13], false, true);
		for (i = 8; i >= 1; i--)
                {
                    // Big-endian: at i=8 the shift is 0 into pmac[7], and at i=1 the shift is 56
                    // into pmac[0].
                    pmac[i-1] = (byte)((byte) (seqNum  >>> (8 - i) * 8) & 0xFF);
                }
                switch (ContentType.fpcOrdinal())
                {
                    case 0 :
                        pmac[8] = 20;
                        break;
                    case 1 :
                        pmac[8] = 21;
                        break;
                    case 2 :
                        pmac[8] = 22;
                        break;
                    case 3 :
                        pmac[8] = 23;
                        break;
                    case 4 :
                        pmac[8] = 24;
						break;
					}

		if (super.FUseDTLS && (getOptions() & 2) == 2)
		{
			// With DTLS option bit 2 set, fixed version bytes 3 and 1 replace FSSLVersion.
			pmac[9] = 3;
			pmac[10] = 1;
		}
		else {
			pmac[9] = (byte)(super.FSSLVersion.Major & 0xFF);
			pmac[10] = (byte)(super.FSSLVersion.Minor & 0xFF);
		}

		// The length is stored as 16 bits, so 300 becomes 0x01, 0x2C. Lengths above 65535 lose
		// their high bits.
		pmac[11] = (byte)((len >>> 8) & 0xFF);
		pmac[12] = (byte)((len) & 0xFF & 0xFF);
		SBUtils.sbMove(Buffer, 0, pmac, 13, len);
		KM =  new TElHMACKeyMaterial(null);
            KM.setKey(SBUtils.cloneArray(sec));

		switch (DigestAlgorithm.fpcOrdinal())
		{
		case 1:
			HF = new TElHashFunction(29446, KM);
			break;
		case 2:
			HF = new TElHashFunction(29441, KM);
			break;
		case 3:
			HF = new TElHashFunction(29443, KM);
			break;
		case 4:
			HF = new TElHashFunction(29444, KM);
			break;
		case 5:
			HF = new TElHashFunction(29445, KM);
			break;
		// An unrecognised digest, including daNULL, yields MACSize 0 and no hash. The outer
		// finally still releases the buffers.
		default:
                    Object[] pKM = new Object[1];
                    pKM[0] = KM;
                    SBUtils.freeAndNil(pKM);
                    KM = (TElHMACKeyMaterial) pKM[0];
                    MACSize[0] = 0;
                    return;
		}
		try
		{
			HF.update(pmac, 0, pmac != null ? pmac.length : 0);
			HashRes = HF.finish();
			MACSize[0] = HashRes != null ? HashRes.length : 0;
			// MacBuffer[0] must hold the full hash output. Only the reported size is cut to
			// RealHashSize.
			SBUtils.sbMove(HashRes, 0, MacBuffer[0], 0, MACSize[0]);
			MACSize[0] = (int) SBUtils.min(MACSize[0], RealHashSize);
		}
		finally {
                    Object[] pHF = new Object[1];
                    pHF[0] = HF;
                    SBUtils.freeAndNil(pHF);
                    HF = (TElHashFunction) pHF[0];
                    Object[] pKM = new Object[1];
                    pKM[0] = KM;
                    SBUtils.freeAndNil(pKM);
                    KM = (TElHMACKeyMaterial) pKM[0];
                }
		} finally
                {
                    byte[][] ppmac = new byte[1][];
                    system.fpc_initialize_array_dynarr(ppmac, 0);
                    ppmac[0] = pmac;
                    SBUtils.releaseArray(ppmac);
                    pmac = ppmac[0];
                    byte[][] psec = new byte[1][];
                    system.fpc_initialize_array_dynarr(psec, 0);
                    psec[0] = sec;
                    SBUtils.releaseArray(psec);
                    sec = psec[0];
                    byte[][] pHashRes = new byte[1][];
                    system.fpc_initialize_array_dynarr(pHashRes, 0);
                    pHashRes[0] = HashRes;
                    SBUtils.releaseArray(pHashRes);
                    HashRes = pHashRes[0];
                }
	}

	/**
	 * Parses the extension block of a server reply into FPeerExtensions, then derives the
	 * negotiated settings. The block is a 2-byte big-endian total length followed by entries, each
	 * with a 2-byte type, a 2-byte length and data. For example, bytes 0x00 0x0A give len 10,
	 * which needs Size of at least 12.
	 */
	protected final void tls1ParseExtensions(byte Buffer[], int StartIndex, int Size){
		byte Buf[] = new byte[0];
		int len, index, t, len1, oldcnt;
		TElSessionTicketSSLExtension st;
		len = 0;
		index = 0;
		t = 0;
		len1 = 0;
		oldcnt = 0;
		st = null;
		if (Size < 2)
			return;
		len = ((Buffer[StartIndex] & 0xff) << 8) | (Buffer[StartIndex + 1] & 0xff);
		if (len + 2 > Size)
			return;
		// The flags are reset only after the outer length check passes, so a too-short buffer
		// leaves the previous parse's flags in place.
		FUseNewClientCertificateTypeExtension = false;
		FUseNewServerCertificateTypeExtension = false;
		index = 2;
		try {
			// Stops once fewer than 4 bytes remain, since an entry header alone is 4 bytes.
			while (!(len <= 0 || len < 4)){
				t = ((Buffer[StartIndex + index] & 0xff) << 8) | (Buffer[StartIndex + index + 1] & 0xff);
				len1 = ((Buffer[StartIndex + index + 2] & 0xff) << 8) | (Buffer[StartIndex + index + 3] & 0xff);
				len -= 4;
				index += 4;
				// An entry claiming more data than remains ends parsing silently. Entries already
				// stored are kept, and the derived settings below still run.
				if (len1 > len)
					break;
				// Buf is resized to each entry's length; a zero length stores empty data.
				Buf = (byte[]) system.fpc_setlength_dynarr_generic(Buf, new byte[len1], false, true);
				SBUtils.sbMove(Buffer, index + StartIndex, Buf, 0, len1);
				switch(t){
					// A repeated known type overwrites the earlier entry's data.
					case 0:
						((TElCustomSSLExtension)(((TElCustomSSLExtensions)FPeerExtensions).getServerName())).setServer(true);
						((TElCustomSSLExtension)(((TElCustomSSLExtensions)FPeerExtensions).getServerName())).setExtensionData(Buf);
						((TElCustomSSLExtension)(((TElCustomSSLExtensions)FPeerExtensions).getServerName())).setEnabled(true);
						break;
					case 1:
						((TElCustomSSLExtension)(((TElCustomSSLExtensions)FPeerExtensions).getMaxFragmentLength())).setServer(true);
						((TElCustomSSLExtension)(((TElCustomSSLExtensions)FPeerExtensions).getMaxFragmentLength())).setExtensionData(Buf);
						((TElCustomSSLExtension)(((TElCustomSSLExtensions)FPeerExtensions).getMaxFragmentLength())).setEnabled(true);
						break;
					case 2:
						((TElCustomSSLExtension)(((TElCustomSSLExtensions)FPeerExtensions).getClientCertURLs())).setServer(true);
						((TElCustomSSLExtension)(((TElCustomSSLExtensions)FPeerExtensions).getClientCertURLs())).setExtensionData(Buf);
						((TElCustomSSLExtension)(((TElCustomSSLExtensions)FPeerExtensions).getClientCertURLs())).setEnabled(true);
						break;
					case 3:
						(((TElCustomSSLExtensions)FPeerExtensions).getTrustedCAs()).setServer(true);
						(((TElCustomSSLExtensions)FPeerExtensions).getTrustedCAs()).setExtensionData(Buf);
						(((TElCustomSSLExtensions)FPeerExtensions).getTrustedCAs()).setEnabled(true);
						break;
					case 4:
						(((TElCustomSSLExtensions)FPeerExtensions).getTruncatedHMAC()).setServer(true);
						(((TElCustomSSLExtensions)FPeerExtensions).getTruncatedHMAC()).setExtensionData(Buf);
						(((TElCustomSSLExtensions)FPeerExtensions).getTruncatedHMAC()).setEnabled(true);
						break;
					case 5:
						((TElCustomSSLExtensions)FPeerExtensions).getCertificateStatus().setStatusType(TSBCertificateStatusType.cstOCSP);
						((TElCustomSSLExtension)(((TElCustomSSLExtensions)FPeerExtensions).getCertificateStatus())).setServer(true);
						((TElCustomSSLExtension)(((TElCustomSSLExtensions)FPeerExtensions).getCertificateStatus())).setExtensionData(Buf);
						((TElCustomSSLExtension)(((TElCustomSSLExtensions)FPeerExtensions).getCertificateStatus())).setEnabled(true);
						break;
					case 6:
						(((TElCustomSSLExtensions)FPeerExtensions).getUserName()).setServer(true);
						(((TElCustomSSLExtensions)FPeerExtensions).getUserName()).setExtensionData(Buf);
						(((TElCustomSSLExtensions)FPeerExtensions).getUserName()).setEnabled(true);
						break;
					case 9:
						// The legacy cert_type extension fills both certificate types only where
						// the dedicated client or server extension has not already arrived earlier
						// in this list. If type 19 or 20 comes later, it overwrites the legacy
						// data anyway.
						if (!FUseNewServerCertificateTypeExtension){
							((TElCustomSSLExtension)FPeerExtensions.getServerCertificateType()).setServer(true);
							((TElCustomSSLExtension)FPeerExtensions.getServerCertificateType()).setExtensionData(Buf);
							((TElCustomSSLExtension)FPeerExtensions.getServerCertificateType()).setEnabled(true);
						}
						if (!FUseNewClientCertificateTypeExtension){
							((TElCustomSSLExtension)FPeerExtensions.getClientCertificateType()).setServer(true);
							((TElCustomSSLExtension)FPeerExtensions.getClientCertificateType()).setExtensionData(Buf);
							((TElCustomSSLExtension)FPeerExtensions.getClientCertificateType()).setEnabled(true);
						}
						break;
					case 10:
						((TElCustomSSLExtension)(((TElCustomSSLExtensions)FPeerExtensions).getECCurves())).setServer(true);
						((TElCustomSSLExtension)(((TElCustomSSLExtensions)FPeerExtensions).getECCurves())).setExtensionData(Buf);
						((TElCustomSSLExtension)(((TElCustomSSLExtensions)FPeerExtensions).getECCurves())).setEnabled(true);
						break;
					case 11:
						((TElCustomSSLExtension)(((TElCustomSSLExtensions)FPeerExtensions).getECPoints())).setServer(true);
						((TElCustomSSLExtension)(((TElCustomSSLExtensions)FPeerExtensions).getECPoints())).setExtensionData(Buf);
						((TElCustomSSLExtension)(((TElCustomSSLExtensions)FPeerExtensions).getECPoints())).setEnabled(true);
						break;
					case 15:
						((TElCustomSSLExtension)(((TElCustomSSLExtensions)FPeerExtensions).getHeartbeat())).setServer(true);
						((TElCustomSSLExtension)(((TElCustomSSLExtensions)FPeerExtensions).getHeartbeat())).setExtensionData(Buf);
						((TElCustomSSLExtension)(((TElCustomSSLExtensions)FPeerExtensions).getHeartbeat())).setEnabled(true);
						break;
					case 17:
						((TElCustomSSLExtensions)FPeerExtensions).getCertificateStatus().setStatusType(TSBCertificateStatusType.cstMultiOCSP);
						((TElCustomSSLExtension)(((TElCustomSSLExtensions)FPeerExtensions).getCertificateStatus())).setServer(true);
						((TElCustomSSLExtension)(((TElCustomSSLExtensions)FPeerExtensions).getCertificateStatus())).setExtensionData(Buf);
						((TElCustomSSLExtension)(((TElCustomSSLExtensions)FPeerExtensions).getCertificateStatus())).setEnabled(true);
						break;
					case 19:
						((TElCustomSSLExtension)FPeerExtensions.getClientCertificateType()).setServer(true);
						((TElCustomSSLExtension)FPeerExtensions.getClientCertificateType()).setExtensionData(Buf);
						((TElCustomSSLExtension)FPeerExtensions.getClientCertificateType()).setEnabled(true);
						FUseNewClientCertificateTypeExtension = true;
						break;
					case 20:
						((TElCustomSSLExtension)FPeerExtensions.getServerCertificateType()).setServer(true);
						((TElCustomSSLExtension)FPeerExtensions.getServerCertificateType()).setExtensionData(Buf);
						((TElCustomSSLExtension)FPeerExtensions.getServerCertificateType()).setEnabled(true);
						FUseNewServerCertificateTypeExtension = true;
						break;
					case 23:
						(((TElCustomSSLExtensions)FPeerExtensions).getExtendedMasterSecret()).setServer(true);
						(((TElCustomSSLExtensions)FPeerExtensions).getExtendedMasterSecret()).setEnabled(true);
						break;
					case 35:
						((TElCustomSSLExtensions)FPeerExtensions).setStatelessTLS(true);
						// The ticket is parsed through a temporary extension object and cloned
						// before that object is freed.
						st = new TElSessionTicketSSLExtension();
						try {
							((TElCustomSSLExtension)st).setExtensionData(Buf);
							FSessionTicket = SBUtils.cloneArray(st.getTicket());
						} finally {
							Object[] stRef = new Object[] { st };
							SBUtils.freeAndNil(stRef);
							st = (TElSessionTicketSSLExtension)stRef[0];
						}
						break;
					case 65281:
						((TElCustomSSLExtension)(((TElCustomSSLExtensions)FPeerExtensions).getRenegotiationInfo())).setServer(true);
						((TElCustomSSLExtension)(((TElCustomSSLExtensions)FPeerExtensions).getRenegotiationInfo())).setExtensionData(Buf);
						((TElCustomSSLExtension)(((TElCustomSSLExtensions)FPeerExtensions).getRenegotiationInfo())).setEnabled(true);
						break;
					// Unknown types are appended at index oldcnt, so each occurrence, duplicates
					// included, gets its own entry.
					default:
						oldcnt = ((TElCustomSSLExtensions)FPeerExtensions).getOtherCount();
						((TElCustomSSLExtensions)FPeerExtensions).setOtherCount ( oldcnt + 1);
						((TElCustomSSLExtensions)FPeerExtensions).getOtherExtension( oldcnt).setExtensionData(Buf);
						((TElCustomSSLExtensions)FPeerExtensions).getOtherExtension( oldcnt).setExtensionType(t);
						break;
				} 
				index += len1;
				len -= len1;
			} 
			// The MAC is cut to 10 bytes only when both sides enabled truncated HMAC and the
			// current suite has a MAC at all.
			if ((((TElCustomSSLExtensions)FExtensions).getTruncatedHMAC())
						.getEnabled() && ((TElCustomSSLExtensions)FPeerExtensions).getTruncatedHMAC().getEnabled() && ((FTLS1CurrentCipherSuite.HashSize & 0xFF) > 0))
				FTLS1CurrentCipherSuite.RealHashSize = 10;
			// The fragment limit is applied only when the server echoed exactly the value we asked
			// for. Otherwise FMaxFragmentLength keeps its earlier value.
			if (((TElCustomSSLExtension)((TElCustomSSLExtensions)FExtensions).getMaxFragmentLength()).getEnabled() && ((TElCustomSSLExtension)((TElCustomSSLExtensions)FPeerExtensions).getMaxFragmentLength()).getEnabled() && (((TElCustomSSLExtensions)FPeerExtensions).getMaxFragmentLength().getMaxLength().fpcOrdinal() == ((TElCustomSSLExtensions)FExtensions).getMaxFragmentLength().getMaxLength().fpcOrdinal()))
				// ordinals 0..3 stand for 512, 1024, 2048 and 4096 byte fragments
				switch(((TElCustomSSLExtensions)FExtensions).getMaxFragmentLength().getMaxLength().fpcOrdinal()){
				case 0:
					FMaxFragmentLength = 512;
					break;
				case 1:
					FMaxFragmentLength = 1024;
					break;
				case 2:
					FMaxFragmentLength = 2048;
					break;
				case 3:
					FMaxFragmentLength = 4096;
					break;
				// Any ordinal above 3 falls back to 8192.
				default:
					FMaxFragmentLength = 8192;
					break;
				}
			// A heartbeat mode of 1 means the other side may send requests. We answer requests
			// only if our own extension granted that to the peer.
			FHeartbeatAllowResponse = (((TElCustomSSLExtension)((TElCustomSSLExtensions)FExtensions).getHeartbeat()).getEnabled() && ((TElCustomSSLExtension)((TElCustomSSLExtensions)FPeerExtensions).getHeartbeat()).getEnabled() && ((((TElCustomSSLExtensions)FExtensions).getHeartbeat().getMode() & 0xff) == 1));
			// We may send requests only if the peer's extension grants that to us. Both directions
			// also need the extension enabled on both sides.
			FHeartbeatAllowRequest = (((TElCustomSSLExtension)((TElCustomSSLExtensions)FExtensions).getHeartbeat()).getEnabled() && ((TElCustomSSLExtension)((TElCustomSSLExtensions)FPeerExtensions).getHeartbeat()).getEnabled() && ((((TElCustomSSLExtensions)FPeerExtensions).getHeartbeat().getMode() & 0xff) == 1));
			// Fires only when a handler is assigned, and only after the derived settings are
			// updated, so the handler sees them.
			if (FOnExtensionsReceived.method.code != null){
				FOnExtensionsReceived.invoke(this);
			}
		} finally {
			// Buf is released even if a setter throws.
			byte[][] bufRef = new byte[][] { Buf };
			SBUtils.releaseArray(bufRef);
			Buf = bufRef[0];
		}
	}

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
                if ((!(((TElCustomSSLExtensions) (FExtensions)).getExtendedMasterSecret()).getEnabled()) || (!(((TElCustomSSLExtensions) (FPeerExtensions)).getExtendedMasterSecret()).getEnabled())) {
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
  
  protected final void tls1SetInputKeys()
  {
    int Alg = 0;
    int MacAlg = 0;
    boolean GCMMode = false;
    boolean ChaChaMode = false;
    
    // The MAC secret is always resized to the suite's HashSize, read as an unsigned byte, before
    // it is filled from the temporary secret or with random bytes.
    FTLS1ServerWriteMACSecret = (byte[])system.fpc_setlength_dynarr_generic(FTLS1ServerWriteMACSecret, new byte[FTLS1CurrentCipherSuite.HashSize & 0xff], false, true);
    // without a long enough temporary MAC secret, a random one is used
    if ((FTLS1TempServerWriteMACSecret != null? FTLS1TempServerWriteMACSecret.length : 0) < (FTLS1CurrentCipherSuite.HashSize & 0xff))
    {
      SBRandom.sbRndGenerate(FTLS1ServerWriteMACSecret, 0, FTLS1CurrentCipherSuite.HashSize & 0xff);
    }
    else
    {
      SBUtils.sbMove(FTLS1TempServerWriteMACSecret, 0, FTLS1ServerWriteMACSecret, 0, FTLS1CurrentCipherSuite.HashSize & 0xff);
    }

    if (FSecureHandshake)
    {
  
      GCMMode = false;
      ChaChaMode = false;
      MacAlg = 32767;
      // map the suite's encryption algorithm to a crypto provider algorithm id and mode
      switch (FTLS1CurrentCipherSuite.EncryptAlgorithm.fpcOrdinal())
      {
        case 1 :
          Alg = 28673;
          break;
        case 10 :
          Alg = 28704;
          break;
        case 5 :
          Alg = 28692;
          break;
        case 3 :
          Alg = 28674;
          break;
        case 4 :
          Alg = 28675;
          break;
        case 2 :
          Alg = 28676;
          break;
        case 6 :
          Alg = 28677;
          break;
        case 7 :
          Alg = 28679;
          break;
        case 11 :
          Alg = 28677;
          GCMMode = true;
          break;
        case 12 :
          Alg = 28679;
          GCMMode = true;
          break;
        case 15 :
          Alg = 28708;
          MacAlg = 29462;
          ChaChaMode = true;
          break;
        case 8 :
          Alg = 28690;
          break;
        case 9 :
          Alg = 28690;
          break;
        case 13 :
          Alg = 28690;
          GCMMode = true;
          break;
        case 14 :
          Alg = 28690;
          GCMMode = true;
          break;
        default :
          Alg = 28682;
          break;
      }
      // Outside DTLS the previous decryptor and key material are freed here. Under DTLS they go to
      // saveInputCrypto instead.
      if (!FUseDTLS)
      {
        if (FInputCrypto != null)
        {
          // freeAndNil takes a one-element array so it can clear the reference. The field is then
          // read back from that slot.
          Object[] tmpFInputCrypto = new Object[1];
          tmpFInputCrypto[0] = FInputCrypto;
          SBUtils.freeAndNil(tmpFInputCrypto);
          FInputCrypto = (TElSymmetricCrypto)tmpFInputCrypto[0];
        }
        if (FInputKeyMaterial != null)
        {
          Object[] tmpFInputKeyMaterial = new Object[1];
          tmpFInputKeyMaterial[0] = FInputKeyMaterial;
          SBUtils.freeAndNil(tmpFInputKeyMaterial);
          FInputKeyMaterial = (TElSymmetricKeyMaterial)tmpFInputKeyMaterial[0];
        }
      }
      else
      {
        saveInputCrypto();
      }
  
      TElSymmetricCryptoFactory Fac = new TElSymmetricCryptoFactory();
      try
      {
        Fac.setCryptoProviderManager(FCryptoProviderManager);
        // Only the ChaCha path passes MacAlg. The 32767 set above is never handed to the factory
        // for other suites.
        if (!ChaChaMode)
        {
          if (!GCMMode)
            FInputCrypto = Fac.createInstance(Alg, TSBSymmetricCryptoMode.cmDefault);
          else
            FInputCrypto = Fac.createInstance(Alg, TSBSymmetricCryptoMode.cmGCM);
        }
        else
          FInputCrypto = Fac.createInstance(Alg, MacAlg, TSBSymmetricCryptoMode.cmAEADChaCha20Poly1305);
  
        if (FInputCrypto != null)
        {
          FInputKeyMaterial = new TElSymmetricKeyMaterial(FCryptoProviderManager, null);
          FInputKeyMaterial.setKey(FTLS1ServerWriteKey);
          // An IV is set only for non-stream, non-AEAD ciphers. The nonce below is cloned from the
          // server write IV in every case.
          if (!FInputCrypto.getIsStreamCipher() && !(FTLS1CurrentCipherSuite.AEADCipher))
          {
            FInputKeyMaterial.setIV(FTLS1ServerWriteIV);
          }
          FInputGCMNonce = SBUtils.cloneArray(FTLS1ServerWriteIV);
  
          // Key material must be attached and padding disabled before initializeDecryption.
          FInputCrypto.setKeyMaterial(FInputKeyMaterial);
          FInputCrypto.setPadding(TSBSymmetricCipherPadding.cpNone);
          FInputCrypto.initializeDecryption();
          // The previous-suite record is updated only after a decryptor was created.
          FTLS1CurrentCipherSuite.fpcDeepCopy(FTLS1PrevCipherSuite);
        }
        else
        {
          // No decryptor for the algorithm: send an illegal-parameter alert, close, and return.
          // The finally block still frees the factory, and decompression is not initialized.
          doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adIllegalParameter), true, false);
          doCloseConnection(TSBCloseReason.crError);
          return;
        }
      }
      finally
      {
        Object[] tmpFac = new Object[1];
        tmpFac[0] = Fac;
        SBUtils.freeAndNil(tmpFac);
        Fac = (TElSymmetricCryptoFactory)tmpFac[0];
      }
  
      // Compression algorithm 1 needs a fresh zlib decompression context for the new keys.
      if ((super.FCompressionAlgorithm == 1))
      {
        SBZlib.initializeDecompression(FTLS1ZlibInputCtx);
      }
    }

  }

  protected final byte[] tls1CalculateFinishedDigest(TSBRole Side)
  {
    byte[] result = new byte[0];
    byte[] SideMixer = new byte[0];
    byte[] MS = new byte[0];
    byte[] Hashes = new byte[0];
    byte[] MD128 = new byte[0];
    byte[] MD160 = new byte[0];
    TElHashFunction HashFunc = null;

    try
    {
      // Any non-zero role ordinal selects the server label. Ordinal 0 selects the client label.
      if (Side.fpcOrdinal() != 0)
        SideMixer = TByteArrayConst.assign(SBSSLConstants.SB_SSL_SERVER_FINISHED);
      else
        SideMixer = TByteArrayConst.assign(SBSSLConstants.SB_SSL_CLIENT_FINISHED);

      // Version 16 hashes the buffered handshake bytes with the suite's PRF hash. Other versions
      // concatenate two separate digests.
      if (super.FVersion == 16)
      {
        // Key exchange ordinal 0 uses an empty secret. Otherwise the first 48 bytes of the master
        // secret are copied, so FTLS1MasterSecret must hold at least 48.
        if (FTLS1CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 0)
          MS = new byte[0];
        else
        {
          MS = (byte[])system.fpc_setlength_dynarr_generic(MS, new byte[48], false, true); // master secret size
          SBUtils.sbMove(FTLS1MasterSecret, 0, MS, 0, 48); // master secret size
        }
        try
        {
          HashFunc = new TElHashFunction(FTLS1CurrentCipherSuite.PRFHashAlgorithm, (TElCustomCryptoProvider)null);
          try //finally
          {
            // Only the first FByteHandshakeBufferIndex bytes of the buffer count as handshake
            // data.
            HashFunc.update(FByteHandshakeBuffer, 0, FByteHandshakeBufferIndex);
            MD128 = HashFunc.finish();
          }
          finally
          {
            Object[] tmpHashFunc = new Object[1];
            tmpHashFunc[0] = HashFunc;
            SBUtils.freeAndNil(tmpHashFunc);
            HashFunc = (TElHashFunction)tmpHashFunc[0];
          }
          // calculate the verify data
          result = tls1PRF(MS, SideMixer, MD128, 12);
        }
        catch (Exception e)
        {
          // Exceptions that the default handler does not rethrow yield an empty digest instead of
          // 12 bytes.
          if (SBUtils.defaultExceptionHandler(e))
            throw e;
          result = SBUtils.emptyArray();
        }
      }
      else
      {
  
        HashFunc = new TElHashFunction(28930, (TElCustomCryptoProvider)null);
        try //finally
        {
          HashFunc.update(FByteHandshakeBuffer, 0, FByteHandshakeBufferIndex);
          MD128 = HashFunc.finish();
        }
        finally
        {
          Object[] tmpHashFunc = new Object[1];
          tmpHashFunc[0] = HashFunc;
          SBUtils.freeAndNil(tmpHashFunc);
          HashFunc = (TElHashFunction)tmpHashFunc[0];
        }
        HashFunc = new TElHashFunction(28929, (TElCustomCryptoProvider)null);
        try //finally
        {
          HashFunc.update(FByteHandshakeBuffer, 0, FByteHandshakeBufferIndex);
          MD160 = HashFunc.finish();
        }
        finally
        {
          Object[] tmpHashFunc = new Object[1];
          tmpHashFunc[0] = HashFunc;
          SBUtils.freeAndNil(tmpHashFunc);
          HashFunc = (TElHashFunction)tmpHashFunc[0];
        }
        // The 36-byte seed holds the first digest in bytes 0..15 and the second in bytes 16..35.
        Hashes = (byte[])system.fpc_setlength_dynarr_generic(Hashes, new byte[36], false, true);
        SBUtils.sbMove(MD128, 0, Hashes, 0, 16);
        SBUtils.sbMove(MD160, 0, Hashes, 16, 20);
        if (FTLS1CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 0)
          MS = new byte[0];
        else
        {
          MS = (byte[])system.fpc_setlength_dynarr_generic(MS, new byte[48], false, true); // master secret size
          SBUtils.sbMove(FTLS1MasterSecret, 0, MS, 0, 48); // master secret size
        }
        // Both branches produce 12 bytes of verify data.
        result = tls1PRF(MS, SideMixer, Hashes, 12);
      }

    }
    finally
    {
      // The intermediate secret and digests are released on every exit path, including exceptions.
      byte[][] tmpMS = new byte[1][];
      system.fpc_initialize_array_dynarr(tmpMS, 0);
      tmpMS[0] = MS;
      SBUtils.releaseArray(tmpMS);
      MS = tmpMS[0];
      byte[][] tmpHashes = new byte[1][];
      system.fpc_initialize_array_dynarr(tmpHashes, 0);
      tmpHashes[0] = Hashes;
      SBUtils.releaseArray(tmpHashes);
      Hashes = tmpHashes[0];
      byte[][] tmpMD128 = new byte[1][];
      system.fpc_initialize_array_dynarr(tmpMD128, 0);
      tmpMD128[0] = MD128;
      SBUtils.releaseArray(tmpMD128);
      MD128 = tmpMD128[0];
      byte[][] tmpMD160 = new byte[1][];
      system.fpc_initialize_array_dynarr(tmpMD160, 0);
      tmpMD160[0] = MD160;
      SBUtils.releaseArray(tmpMD160);
      MD160 = tmpMD160[0];
    }
    return result;
  }

  protected final TSSL3CipherSuite tls1GetCipherSuite(byte byte1, byte byte2)
  {
    TSSL3CipherSuite result = new TSSL3CipherSuite();
    short Byte1 = (short)(byte1 & 0xff);
    short Byte2 = (short)(byte2 & 0xff);
    int I1 = 0;
    int Index = 0;

    Index = -1;
    // This is a linear scan of entries 0..228. Every TLS1Suites* table must hold at least 229
    // entries, and both bytes must match.
    for (I1 = 0; I1 <= 228; I1++)
    {
      if (Byte1 != (SBSSLClient.TLS1SuitesFirsts[I1] & 0xff))
        continue;
      if (Byte2 == (SBSSLClient.TLS1SuitesSeconds[I1] & 0xff))
      {
        Index = I1;
        break;
      }
    }
    // On a match the current suite is overwritten and a deep copy is returned. Otherwise an alert
    // is sent, the connection is closed, and a default-constructed suite is returned.
    if (Index >= 0)
    {
      FTLS1CurrentCipherSuite.First = (byte)(SBSSLClient.TLS1SuitesFirsts[Index] & 0xff);
      FTLS1CurrentCipherSuite.Second = (byte)(SBSSLClient.TLS1SuitesSeconds[Index] & 0xff);
      FTLS1CurrentCipherSuite.EncryptAlgorithm = SBSSLClient.TLS1SuitesEncryptions[Index];
      FTLS1CurrentCipherSuite.DigestAlgorithm = SBSSLClient.TLS1SuitesDigests[Index];
      FTLS1CurrentCipherSuite.KeyExchangeAlgorithm = SBSSLClient.TLS1SuitesExchanges[Index];
      FTLS1CurrentCipherSuite.Exportable = SBSSLClient.TLS1SuitesExportables[Index];
      FTLS1CurrentCipherSuite.HashSize = (byte)(SBSSLClient.TLS1SuitesHashSizes[Index] & 0xff);
      // RealHashSize starts equal to HashSize.
      FTLS1CurrentCipherSuite.RealHashSize = (byte)(FTLS1CurrentCipherSuite.HashSize & 0xff);
      FTLS1CurrentCipherSuite.KeySize = (byte)(SBSSLClient.TLS1SuitesKeySizes[Index] & 0xff);
      FTLS1CurrentCipherSuite.IVSize = (byte)(SBSSLClient.TLS1SuitesIVSizes[Index] & 0xff);
      FTLS1CurrentCipherSuite.Index = SBSSLClient.TLS1Suites[Index];
      FTLS1CurrentCipherSuite.SignatureAlgorithm = SBSSLClient.TLS1SuitesSignatures[Index];
      FTLS1CurrentCipherSuite.PRFHashAlgorithm = SBSSLClient.TLS1SuitesPRFs[Index];

      // encryption algorithms 11..15 are AEAD ciphers
      if (FTLS1CurrentCipherSuite.EncryptAlgorithm.fpcOrdinal() != 11
       && FTLS1CurrentCipherSuite.EncryptAlgorithm.fpcOrdinal() != 12
       && FTLS1CurrentCipherSuite.EncryptAlgorithm.fpcOrdinal() != 13
       && FTLS1CurrentCipherSuite.EncryptAlgorithm.fpcOrdinal() != 14
       && FTLS1CurrentCipherSuite.EncryptAlgorithm.fpcOrdinal() != 15)
      {
        FTLS1CurrentCipherSuite.AEADCipher = false;
      }
      else
        FTLS1CurrentCipherSuite.AEADCipher = true;

      FTLS1CurrentCipherSuite.fpcDeepCopy(result);
    }
    else
    {
      doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adIllegalParameter), true, false);
      doCloseConnection(TSBCloseReason.crError);
    }
    return result;
  }

  protected final void tls1GetCipherSuites()
  {
    int I = 0, A = 0, Count = 0;
    ArrayList List = null;
    TElCipherSuiteSortHelper Helper = null;

    // The first pass counts only the enabled suites, so the array is sized to that count.
    Count = 0;
    for (I = 0; I <= 228; I++)
    {
      if (getCipherSuite(SBSSLClient.TLS1Suites[I]))
        Count++;
    }
    TSSL3CipherSuite[] newSuites = new TSSL3CipherSuite[Count];
    system.fpc_initialize_array_record(newSuites, 0, new TSSL3CipherSuite());
    FTLS1CipherSuites = (TSSL3CipherSuite[])system.fpc_setlength_dynarr_jrecord(FTLS1CipherSuites, newSuites, false);
    // With no enabled suites the array stays empty and no list is built.
    if (Count > 0)
    {

      List = new ArrayList();
      try //finally
      {
        for (I = 0; I <= 228; I++)
        {
          if (!getCipherSuite(SBSSLClient.TLS1Suites[I]))
            continue;
          // The second pass also drops suites the crypto provider cannot handle, so the list may
          // be shorter than Count.
          if (isCipherSuiteSupportedByCryptoProvider(
            SBSSLClient.TLS1SuitesEncryptions[I], SBSSLClient.TLS1SuitesDigests[I],
            SBSSLClient.TLS1SuitesExchanges[I], SBSSLClient.TLS1SuitesSignatures[I]))
          {
            Helper = new TElCipherSuiteSortHelper(SBSSLClient.TLS1Suites[I], I, this);
            List.add(Helper);
          }
        }
        List.sort(new TCipherSuiteSortFuncClass());
        // Only the First and Second bytes are filled, in sorted order, into the leading
        // List.getCount() slots.
        for (I = 0; I <= List.getCount() - 1; I++)
        {
          A = ((TElCipherSuiteSortHelper)List.getItem(I)).FPrivateIndex;
          FTLS1CipherSuites[I].First = (byte)(SBSSLClient.TLS1SuitesFirsts[A] & 0xff);
          A = ((TElCipherSuiteSortHelper)List.getItem(I)).FPrivateIndex;
          FTLS1CipherSuites[I].Second = (byte)(SBSSLClient.TLS1SuitesSeconds[A] & 0xff);

        }
        TSSL3CipherSuite[] sortedSuites = new TSSL3CipherSuite[List.getCount()];
        system.fpc_initialize_array_record(sortedSuites, 0, new TSSL3CipherSuite());
        // The array is then resized to the number of suites actually kept. For example, 10 enabled
        // with 7 supported gives 7 entries.
        FTLS1CipherSuites = (TSSL3CipherSuite[])system.fpc_setlength_dynarr_jrecord(FTLS1CipherSuites, sortedSuites, false);
      }
      finally
      {
        Object[] tmpList = new Object[1];
        tmpList[0] = List;
        SBUtils.freeAndNil(tmpList);
        List = (ArrayList)tmpList[0];
      }
    }
  }

  /**
   * This expands Seed under a keyed hash into at least Bytes output bytes, in 16-byte blocks.
   * Bytes must be positive: 0 gives (-1 >>> 4) + 1 = 268435456 blocks.
   */
  protected final byte[] tls1PMD5(byte[] Secret, byte[] Seed, int Bytes)
  {
    byte[] result = new byte[0];
    byte[] A1 = new byte[0];
    byte[] TmpD = new byte[0];
    int Cnt = 0, i = 0;
    TElHashFunction HF = null;
    TElHMACKeyMaterial KM = null;

    try
    {
      // number of 16-byte blocks needed to cover Bytes
      Cnt = (((Bytes - 1) >>> 4) + 1);
      // The result is rounded up to whole blocks. Bytes = 12 gives 16 bytes, and Bytes = 48 gives
      // 48.
      result = (byte[])system.fpc_setlength_dynarr_generic(result, new byte[Cnt << 4], false, true);
  
      KM = new TElHMACKeyMaterial(null);
      KM.setKey(Secret);
      // The hash is keyed with Secret through the HMAC key material and then reused for every
      // block.
      HF = new TElHashFunction(29446, KM);
      HF.update(Seed);
      A1 = HF.finish();
      // Each block hashes A(i) followed by Seed, and then A(i+1) = hash(A(i)). A1 is the first A
      // value, computed from Seed alone.
      for (i = 0; i <= Cnt - 1; i++)
      {
        HF.reset();
        HF.update(A1);
        HF.update(Seed);
        TmpD = HF.finish();
        SBUtils.sbMove(TmpD, 0, result, i << 4, 16);
        HF.reset();
        HF.update(A1);
        A1 = HF.finish();
      }
  
      // These frees run only on normal completion. The finally block releases just A1 and TmpD.
      Object[] tmpHF = new Object[1];
      tmpHF[0] = HF;
      SBUtils.freeAndNil(tmpHF);
      HF = (TElHashFunction)tmpHF[0];
      Object[] tmpKM = new Object[1];
      tmpKM[0] = KM;
      SBUtils.freeAndNil(tmpKM);
      KM = (TElHMACKeyMaterial)tmpKM[0];
    }
    finally
    {
      byte[][] tmpA1 = new byte[1][];
      system.fpc_initialize_array_dynarr(tmpA1, 0);
      tmpA1[0] = A1;
      SBUtils.releaseArray(tmpA1);
      A1 = tmpA1[0];
      byte[][] tmpTmpD = new byte[1][];
      system.fpc_initialize_array_dynarr(tmpTmpD, 0);
      tmpTmpD[0] = TmpD;
      SBUtils.releaseArray(tmpTmpD);
      TmpD = tmpTmpD[0];
    }
    return result;
  }

	protected final byte[] tls1PSHA(byte[] Secret, byte[] Seed, int Bytes)
	{
		byte[] result = new byte[0];
		byte[] A1 = new byte[0];
		byte[] TmpD = new byte[0];
		int Cnt = 0;
		int i;
		TElHashFunction HF = null;
		TElHMACKeyMaterial KM = null;
		try
		{
		/*
		 P_SHA1(secret,seed,?) =
		 HMAC_SHA1(secret, A(1)+seed) +
		 HMAC_SHA1(secret, A(2)+seed) +
		 ...
		 where + indicates concatenation.
		
		 A(0) = seed
		 A(i) = HMAC_SHA1(secret, A(i-1))
		*/
		
		Cnt = (Bytes - 1) / 20 + 1;
		result = new byte[Cnt * 20];
		KM = new TElHMACKeyMaterial(null);
		KM.setKey(Secret);
		HF = new TElHashFunction(29441, KM);
		HF.update(Seed);
		// A1 now holds A(1). Each pass emits HMAC(A(i) + seed) and then advances A1 to A(i+1).
		A1 = HF.finish();
		for (i = 0; i <= (Cnt - 1); i++)
		{
			// Reset before each new HMAC so the digest covers only this block's input.
			HF.reset();
			HF.update(A1);
			HF.update(Seed);
			TmpD = HF.finish();
			SBUtils.sbMove(TmpD, 0, result, i * 20, 20);
			HF.reset();
			HF.update(A1);
			A1 = HF.finish();
		}
		SBUtils.freeAndNil(new Object[] { HF });
		SBUtils.freeAndNil(new Object[] { KM });
		
		} finally {
		SBUtils.releaseArray(new byte[][] { A1 });
		SBUtils.releaseArray(new byte[][] { TmpD });
		}
		return result;
	}

	protected final byte[] tls1PHash(int Alg, byte[] Secret, byte[] Seed, int Bytes)
	{
		byte[] result = new byte[0];
		byte[] A1 = new byte[0];
		byte[] TmpD = new byte[0];
		int Cnt;
		int i;
		TElHashFunction HF = null;
		TElHMACKeyMaterial KM = null;
		int HmacAlg, DigestLen;
		HmacAlg = SBConstants.getHMACAlgorithmByHashAlgorithm(Alg);
		// Hash algorithms with no HMAC mapping report an error, close the connection and return an
		// empty array.
		if (HmacAlg != 32767)
		{
			try
			{
				DigestLen = TElHashFunction.getDigestSizeBits(TElHashFunction.class, Alg, null) >>> 3;
				// Same rounding as tls1PSHA. With a 32-byte digest, Bytes = 48 gives Cnt = 2 and a
				// 64-byte result.
				Cnt = (Bytes - 1) / DigestLen + 1;
				result = new byte[DigestLen * Cnt];
				KM = new TElHMACKeyMaterial(null);
				KM.setKey(Secret);
				HF = new TElHashFunction(HmacAlg, KM);
				HF.update(Seed);
				A1 = HF.finish();
				for (i = 0; i <= (Cnt - 1); i++)
				{
					HF.reset();
					HF.update(A1);
					HF.update(Seed);
					TmpD = HF.finish();
					SBUtils.sbMove(TmpD, 0, result, i * DigestLen, DigestLen);
					HF.reset();
					HF.update(A1);
					A1 = HF.finish();
				}
				SBUtils.freeAndNil(new Object[] { HF });
				SBUtils.freeAndNil(new Object[] { KM });
			
			} finally {
				SBUtils.releaseArray(new byte[][] { A1 });
				SBUtils.releaseArray(new byte[][] { TmpD });
			}
		}
		else
		{
			// no HMAC algorithm for the requested hash
			doError(73731, true, false);
			doCloseConnection(TSBCloseReason.crError);
			return result;
		}
		return result;
	}

	protected final byte[] tls1PRF(byte[] Secret, byte[] Lab, byte[] Seed, int Bytes)
	{
		byte[] result = new byte[0];
		int i;
		int L;
		byte[] S1 = new byte[0];
		byte[] S2 = new byte[0];
		byte[] H1 = new byte[0];
		byte[] H2 = new byte[0];
		byte[] TmpBuf = new byte[0];
		try
		{
		// A request for zero bytes returns an empty array without touching the secret.
		if (Bytes == 0)
		{
			result = SBUtils.emptyArray();
			return result;
		}
		
		if (super.FVersion == 16)
		{
			// PRF based on the hash algorithm of the current cipher suite
			TmpBuf = SBUtils.sbConcatArrays(Lab, Seed);
			result = tls1PHash(FTLS1CurrentCipherSuite.PRFHashAlgorithm, Secret, TmpBuf, Bytes);
			// tls1PHash returns whole digests, so the result is trimmed to exactly Bytes.
			result = SBUtils.cloneArray(result, 0, Bytes);
		}
		else
		{
			// split secret 
			L = (new Double(Math.ceil((float)(Secret != null ? Secret.length : 0) * (float)(0.5)))).intValue();
			S1 = new byte[L];
			SBUtils.sbMove(Secret, 0, S1, 0, L);
			S2 = new byte[L];
			SBUtils.sbMove(Secret, (Secret != null ? Secret.length : 0) - L, S2, 0, L);
			TmpBuf = SBUtils.sbConcatArrays(Lab, Seed);
			H1 = tls1PMD5(S1, TmpBuf, Bytes);
			H2 = tls1PSHA(S2, TmpBuf, Bytes);
			result = new byte[Bytes];
			for (i = 0; i <= Bytes - 1; i++)
				result[i] = (byte)(H2[i] & 0xff ^ H1[i] & 0xff);
		}
		} finally {
			SBUtils.releaseArray(new byte[][] { S1 });
			SBUtils.releaseArray(new byte[][] { S2 });
			SBUtils.releaseArray(new byte[][] { H1 });
			SBUtils.releaseArray(new byte[][] { H2 });
			SBUtils.releaseArray(new byte[][] { TmpBuf });
		}
		return result;
	}

	protected final void tls1AddToHash(byte[] Header, byte[] Buffer)
	{
		int i;
		int HLen = 0, Len = 0;
		HLen = Header != null ? Header.length : 0;
		Len = Buffer != null ? Buffer.length : 0;
		// Header and body are appended only if both fit. Otherwise nothing is copied and the index
		// stays unchanged.
		if ((FByteHandshakeBuffer != null ? FByteHandshakeBuffer.length : 0) >= Len + FByteHandshakeBufferIndex + HLen)
		{
			for (i = 0; i <= HLen - 1; i++)
				FByteHandshakeBuffer[FByteHandshakeBufferIndex + i] = (byte)(Header[i] & 0xff);
			for (i = 0; i <= Len - 1; i++)
				FByteHandshakeBuffer[FByteHandshakeBufferIndex + i + HLen] = (byte)(Buffer[i] & 0xff);
			FByteHandshakeBufferIndex += HLen + Len;
		}
		return;
	}

	protected final void tls1AddToHash(byte[] Buffer)
	{
		// Data that would overflow the buffer is dropped whole and the index is not advanced.
		if ((FByteHandshakeBuffer != null ? FByteHandshakeBuffer.length : 0) >= FByteHandshakeBufferIndex + (Buffer != null ? Buffer.length : 0))
		{
			SBUtils.sbMove(Buffer, 0, FByteHandshakeBuffer, FByteHandshakeBufferIndex, Buffer != null ? Buffer.length : 0);
			FByteHandshakeBufferIndex += Buffer != null ? Buffer.length : 0;
		}
	}

	protected final void tls1AddCipherSuite(byte b1, byte b2)
	{
		short B1, B2;
		B1 = (short)(b1 & 0xff);
		B2 = (short)(b2 & 0xff);
		int Count = FTLS1CipherSuites != null ? FTLS1CipherSuites.length : 0;
		TSSL3CipherSuite[] NewSuites = new TSSL3CipherSuite[Count + 1];
		system.fpc_initialize_array_record(NewSuites, 0, new TSSL3CipherSuite());
		// Grows the list by one slot. The suite is copied into the new last slot, so suites keep
		// the order they were added in.
		FTLS1CipherSuites = (TSSL3CipherSuite[])system.fpc_setlength_dynarr_jrecord(FTLS1CipherSuites, NewSuites, false);
		tls1GetCipherSuite((byte)B1, (byte)B2).fpcDeepCopy(FTLS1CipherSuites[Count]);
	}
	
	/** Whether the suite First, Second is one of Suites, the list a ClientHello sent. */
	protected static boolean isCipherSuiteOffered(TSSL3CipherSuite[] Suites, byte First, byte Second)
	{
		for (int i = 0; i <= (Suites != null ? Suites.length : 0) - 1; i++)
		{
			if (Suites[i].First == First && Suites[i].Second == Second)
				return true;
		}
		return false;
	}

	protected final void tls1SendAlert(TSBAlertLevel AlertLevel, TSBAlertDescription AlertDescription)
	{

		// The alert level goes at offset 5 and the description at offset 6. A non-zero level
		// ordinal is sent as 2 (fatal), otherwise 1 (warning).
		if (AlertLevel.fpcOrdinal() != 0)
			FOutBuffer[5] = 2;
		else
			FOutBuffer[5] = 1;
		switch (AlertDescription.fpcOrdinal())
		{
			case 0:
			{ // close notify 
				FOutBuffer[6] = 0;
				break;
			}
			case 1:
			{ // unexpected message 
				FOutBuffer[6] = 10;
				break;
			}
			case 2:
			{ // bad record mac 
				FOutBuffer[6] = 20;
				break;
			}
			case 3:
			{ // decryption failed 
				FOutBuffer[6] = 21;
				break;
			}
			case 4:
			{ // record overflow 
				FOutBuffer[6] = 22;
				break;
			}
			case 5:
			{ // decompression failure 
				FOutBuffer[6] = 30;
				break;
			}
			case 6:
			{ // handshake failure 
				FOutBuffer[6] = 40;
				break;
			}
			case 7:
			{ // no certificate (ssl3 only) 
				FOutBuffer[6] = 41;
				break;
			}
			case 8:
			{ // bad certificate 
				FOutBuffer[6] = 42;
				break;
			}
			case 9:
			{ // unsupported certificate 
				FOutBuffer[6] = 43;
				break;
			}
			case 10:
			{ // certificate revoked 
				FOutBuffer[6] = 44;
				break;
			}
			case 11:
			{ // expired 
				FOutBuffer[6] = 45;
				break;
			}
			case 12:
			{ // unknown 
				FOutBuffer[6] = 46;
				break;
			}
			case 13:
			{ // illegal parameter 
				FOutBuffer[6] = 47;
				break;
			}
			case 14:
			{ // unknown ca 
				FOutBuffer[6] = 48;
				break;
			}
			case 15:
			{ // access denied 
				FOutBuffer[6] = 49;
				break;
			}
			case 16:
			{ // decode error 
				FOutBuffer[6] = 50;
				break;
			}
			case 17:
			{ // decrypt error 
				FOutBuffer[6] = 51;
				break;
			}
			case 18:
			{ // export restriction 
				FOutBuffer[6] = 60;
				break;
			}
			case 19:
			{ // protocol version 
				FOutBuffer[6] = 70;
				break;
			}
			case 20:
			{ // insufficient security 
				FOutBuffer[6] = 71;
				break;
			}
			case 21:
			{ // internal error 
				FOutBuffer[6] = 80;
				break;
			}
			case 22:
			{ // user cancelled 
				FOutBuffer[6] = 90;
				break;
			}
			case 23:
			{ // no renegotiation 
				FOutBuffer[6] = 100;
				break;
			}
			case 24:
			{ // unsupported extension 
				FOutBuffer[6] = 110;
				break;
			}
			// Ordinal 25 has no case and falls through to internal error, like any other unlisted
			// value.
			case 26:
			{ // inappropriate fallback 
				FOutBuffer[6] = 86;
				break;
			}
			default:
			{ // internal error 
				FOutBuffer[6] = 80;
			}
		}
		tls1SendEncrypted(TSSL3ContentType.ctAlert, 2, FTLS1ClientEpoch);
		// Only a warning-level close notify closes the connection here, and only when option bit 1
		// is clear.
		if (!((getOptions() & 1) != 0) && (AlertLevel.fpcOrdinal() == 0)
			&& (AlertDescription.fpcOrdinal() == 0))
		{
			doCloseConnection(TSBCloseReason.crClose);
		}
	}

	/**
	 * Walks DTLS records, each with a 13-byte header: type(1), version(2), epoch(2), sequence(6),
	 * length(2). It stops when fewer than 13 bytes remain or a record's version differs from
	 * FSSLVersion.
	 */
	protected final void dtlsParseOnRecordLayer(byte[] P, int StartIndex, int Len, TSSL3ContentType ContentType)
	{
		int PacketEpoch = 0;
		long PacketSeqNum = 0;
		int PacketLen = 0;
		int Ptr = 0;
		boolean PrevEpoch = false;
		Ptr = StartIndex;
		while(true)
		{
			if (!(Len >= 13))
			{
				break;
			}
			if (!((P[Ptr + 1] & 0xff) == (FSSLVersion.Major & 0xff) && (P[Ptr + 2] & 0xff) == (FSSLVersion.Minor & 0xff)))
			{
				break;
			}
			// A type byte below 20 or above 24 leaves FTLS1RecordType as it was for the previous
			// record.
			if ((P[Ptr] & 0xff) >= 20)
			{
				switch ((P[Ptr] & 0xff) - 20)
				{
					case 0:
						FTLS1RecordType = TSSL3ContentType.ctChangeCipherSpec;
						break;
					case 1:
						FTLS1RecordType = TSSL3ContentType.ctAlert;
						break;
					case 2:
						FTLS1RecordType = TSSL3ContentType.ctHandshake;
						break;
					case 3:
						FTLS1RecordType = TSSL3ContentType.ctApplicationData;
						break;
					case 4:
						FTLS1RecordType = TSSL3ContentType.ctHeartbeat;
						break;
				}
			}
			// This only rebinds the parameter, so the caller never sees the new type.
			ContentType = FTLS1RecordType;
			PacketEpoch = (P[Ptr + 3] & 0xff) << 8 | P[Ptr + 4] & 0xff;
			PacketSeqNum = 0xffffffffL & P[Ptr + 6] & 0xff;
			PacketSeqNum = PacketSeqNum | (long)(P[Ptr + 5] & 0xff) << 40;
			PacketSeqNum = PacketSeqNum | 0xffffffffL & (P[Ptr + 7] & 0xff) << 24;
			PacketSeqNum = PacketSeqNum | 0xffffffffL & (P[Ptr + 8] & 0xff) << 16;
			PacketSeqNum = PacketSeqNum | 0xffffffffL & (P[Ptr + 9] & 0xff) << 8;
			PacketSeqNum = PacketSeqNum | P[Ptr + 10] & 0xff;
			PacketLen = (P[Ptr + 11] & 0xff) << 8 | P[Ptr + 12] & 0xff;
			// Only records from the current epoch or the one before are checked against a replay
			// window. PrevEpoch picks which window is used.
			if ((PacketEpoch == FTLS1ServerEpoch) || (PacketEpoch == FTLS1ServerEpoch - 1))
			{
				if (FTLS1ServerEpoch - 1 != PacketEpoch)
					PrevEpoch = false;
				else
					PrevEpoch = true;
				if (!dtlsIsPacketReceived(PacketSeqNum, PrevEpoch))
				{
					FTLS1LastPacketEpoch = PacketEpoch;
					// Only current-epoch records whose declared body fits in the remaining bytes
					// are parsed.
					if ((PacketLen + 13 <= Len) && (FTLS1ServerEpoch == PacketEpoch))
						tls1ParseOnRecordLayer(SBUtils.cloneArray(P, Ptr + 13, PacketLen), PacketLen, ContentType, PacketEpoch, PacketSeqNum);
				}
			}
			// Skipped records are still stepped over by header plus declared length. If Len goes
			// negative, the loop ends at the length check.
			Len -= PacketLen + 13;
			Ptr += PacketLen + 13;
		}
	}

	/**
	 * Handshake fragments have a 12-byte header: type(1), length(3), message_seq(2),
	 * fragment_offset(3), fragment_length(3). Only fragments newer than
	 * FDTLSIncomingHandshakeMessageSeq that fit in Len are queued. Processing is then attempted
	 * even if nothing was queued.
	 */
	protected final void dtlsParseOnHandshakeLayer(byte[] Buffer, int StartIndex, int Len)
	{
		int Ptr = 0;
		int HT = 0;
		int MsgLen = 0;
		int MsgSeq = 0;
		int FragOffset = 0;
		int FragLen = 0;
		Ptr = StartIndex;
		while(true)
		{
			if (!(Len >= 12))
			{
				break;
			}
			HT = Buffer[Ptr] & 0xff;
			MsgLen = (Buffer[Ptr + 1] & 0xff) << 16 | (Buffer[Ptr + 2] & 0xff) << 8 | Buffer[Ptr + 3] & 0xff;
			MsgSeq = (Buffer[Ptr + 4] & 0xff) << 8 | Buffer[Ptr + 5] & 0xff;
			FragOffset = (Buffer[Ptr + 6] & 0xff) << 16 | (Buffer[Ptr + 7] & 0xff) << 8 | Buffer[Ptr + 8] & 0xff;
			FragLen = (Buffer[Ptr + 9] & 0xff) << 16 | (Buffer[Ptr + 10] & 0xff) << 8 | Buffer[Ptr + 11] & 0xff;
			if (FDTLSIncomingHandshakeMessageSeq < MsgSeq)
			{
				if (FragLen + 12 <= Len)
					FDTLSIncomingFlight.add(new TElDTLSFlightItem(HT, MsgLen, MsgSeq, FragOffset, FragLen, Buffer, Ptr + 12));
			}
			Len -= FragLen + 12;
			Ptr += FragLen + 12;
		}
		dtlsAttemptProcessFlight();
	}

	protected final void dtlsParseOnChangeCipherSpecLayer(byte[] Buffer, int StartIndex, int Len)
	{
		FTLS1ServerEpoch++;
		// The window is saved before it is reset, so records from the now-previous epoch can still
		// be checked with PrevEpoch.
		dtlsSavePacketWindow();
		dtlsResetPacketWindow();
		FDTLSIncomingFlight.add(new TElDTLSFlightItem(TSSL3ContentType.ctChangeCipherSpec));
		FTLS1State = TSSL3State.st3ServerChangeCipherSpecReceived;
		if (!FRenegotiating)
		{
			if (FSecureHandshake)
				tls1SetInputKeys();
			FTLS1ServerSeqNum = -1L;
		}
		else
		{
			tls1CalculateKeys();
			FTLS1ServerSeqNum = -1L;
		}
	}

	protected final void dtlsParseOnHeartbeatLayer(byte[] Buffer)
	{
		tls1ParseOnHeartbeatLayer(Buffer);
	}

	/**
	 * The body is server_version(2), cookie_length(1), cookie. Any mismatch or truncation fails
	 * the negotiation with an unexpected_message alert.
	 */
	protected final void dtlsParseHelloVerifyRequest(byte[] Buffer, int StartIndex, int Len)
	{
		int CookieLen = 0;
		boolean Error = false;
		FDTLSHelloVerifyRequestReceived = true;
		Error = false;
		if (Len >= 3)
		{
			if ((FSSLVersion.Major & 0xff) == (Buffer[StartIndex] & 0xff) && (FSSLVersion.Minor & 0xff) == (Buffer[StartIndex + 1] & 0xff))
			{
				CookieLen = Buffer[StartIndex + 2] & 0xff;
				if (Len - 3 < CookieLen)
					Error = true;
				else
				{
					FDTLSCookie = new byte[CookieLen];
					SBUtils.sbMove(Buffer, StartIndex + 3, FDTLSCookie, 0, CookieLen);
				}
			}
			else
				Error = true;
		}
		else
			Error = true;
		if (!Error)
		{
			dtlsInitFlight();
			tls1SendClientHello(true);
			dtlsFlushFlight();
		}
		else
		{
			FNegotiationFailed = true;
			doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adUnexpectedMessage), true, false);
			doCloseConnection(TSBCloseReason.crError);
		}
	}

	/**
	 * Precedence is HelloVerifyRequest, then HelloRequest, then a flight starting with
	 * ServerHello, then a lone Finished. Nothing runs until the needed messages are fully
	 * reassembled, so partial flights wait for more fragments.
	 */
	protected final void dtlsAttemptProcessFlight()
	{
		FlightProcessVars vars = new FlightProcessVars();
		byte[] pktBody = new byte[0];
		int startSeq = 0;
		int endSeq = 0;
		int seq = 0;
		int pktType = 0;
		vars.self = this;
		try
		{
			pktBody = new byte[0];
			// handshake types: 0 HelloRequest, 2 ServerHello, 3 HelloVerifyRequest,
			// 14 ServerHelloDone, 20 Finished
			if (dtlsHandshakePacketPresent(3))
			{
				if (dtlsHandshakePacketCompleted(3))
				{
					// The cached ClientHello is dropped so it cannot later be added to the
					// handshake hash.
					vars.self.FClientHelloCache = new byte[0];
					pktBody = dtlsAssembleCanonicalPacket(3);
					vars.self.tls1ParseOnHandshakeLayer(pktBody);
					dtlsCompleteFlight();
				}
			}
			else if (dtlsHandshakePacketPresent(0))
			{
				if (dtlsHandshakePacketCompleted(0))
				{
					vars.self.FClientHelloCache = new byte[0];
					pktBody = dtlsAssembleCanonicalPacket(0);
					vars.self.tls1ParseOnHandshakeLayer(pktBody);
					dtlsCompleteFlight();
				}
			}
			else if (dtlsHandshakePacketPresent(2))
			{
				// During renegotiation, a ServerHello with a different session ID clears
				// FRenegotiating, and the flight is then handled as a full one ending at
				// ServerHelloDone. A matching ID keeps the flight abbreviated, ending at Finished.
				if (vars.self.FRenegotiating && dtlsHandshakePacketCompleted(2))
				{
					pktBody = dtlsAssembleCanonicalPacket(2);
					if (!serverHelloContainsOriginalSessionID(vars, pktBody,
							0, (pktBody!= null?pktBody.length:0)))
					{
						vars.self.FRenegotiating = false;
					}
					else
					{
						extractServerRandom(vars, pktBody, 0,
								(pktBody!= null?pktBody.length:0));
					}
				}
				if (!(vars.self.FRenegotiating) &&
						dtlsHandshakePacketPresent(14))
				{
					startSeq = dtlsGetHandshakePacketSeq(2);
					endSeq = dtlsGetHandshakePacketSeq(14);
					if (dtlsHandshakePacketRangeCompleted(startSeq, endSeq, false))
					{
						// With option bit 2 clear, the cached ClientHello is hashed ahead of the
						// server messages.
						if ((getOptions() & 2) == 0)
							vars.self.tls1AddToHash(vars.self.FClientHelloCache);
						dtlsInitFlight();
						try
						{
							try
							{
								// Pre-decrement plus post-increment covers startSeq..endSeq
								// inclusive. For example, startSeq 1 and endSeq 4 parse 1, 2, 3,
								// 4.
								seq = startSeq - 1;
								while(seq++ < endSeq)
								{
									pktType = dtlsGetHandshakePacketBySeq(seq);
									pktBody = dtlsAssembleCanonicalPacket(pktType);
									vars.self.tls1ParseOnHandshakeLayer(pktBody);
								}
							}
							finally
							{
								// The nested finally blocks complete and then flush the flight
								// even if parsing throws.
								dtlsCompleteFlight();
							}
						}
						finally
						{
							dtlsFlushFlight();
						}
					}
				}
				else if (vars.self.FRenegotiating &&
						dtlsHandshakePacketPresent(20))
				{
					startSeq = dtlsGetHandshakePacketSeq(2);
					endSeq = dtlsGetHandshakePacketSeq(20);
					if (dtlsHandshakePacketRangeCompleted(startSeq, endSeq, true))
					{
						if ((getOptions() & 2) == 0)
							vars.self.tls1AddToHash(vars.self.FClientHelloCache);
						dtlsInitFlight();
						try
						{
							try
							{
								seq = startSeq - 1;
								while(seq++ < endSeq)
								{
									pktType = dtlsGetHandshakePacketBySeq(seq);
									pktBody = dtlsAssembleCanonicalPacket(pktType);
									vars.self.tls1ParseOnHandshakeLayer(pktBody);
								}
							}
							finally
							{
								dtlsCompleteFlight();
							}
						}
						finally
						{
							dtlsFlushFlight();
						}
						// Setting -1 lets the next flight's message_seq 0 pass the newer-than
						// check in dtlsParseOnHandshakeLayer.
						FDTLSIncomingHandshakeMessageSeq = -1;
					}
				}
			}
			else if (dtlsHandshakePacketPresent(20))
			{
				startSeq = dtlsGetHandshakePacketSeq(20);
				endSeq = startSeq;
				if (dtlsHandshakePacketRangeCompleted(startSeq, endSeq, true))
				{
					dtlsInitFlight();
					try
					{
						try
						{
							seq = startSeq - 1;
							while(seq++ < endSeq)
							{
								pktType = dtlsGetHandshakePacketBySeq(seq);
								pktBody = dtlsAssembleCanonicalPacket(pktType);
								vars.self.tls1ParseOnHandshakeLayer(pktBody);
							}
						}
						finally
						{
							dtlsCompleteFlight();
						}
					}
					finally
					{
						dtlsFlushFlight();
					}
					FDTLSIncomingHandshakeMessageSeq = -1;
				}
			}
		}
		finally
		{
			SBUtils.releaseArray(new byte[][] {pktBody});
		}
	}

	public static final boolean serverHelloContainsOriginalSessionID(FlightProcessVars parent,
			byte[] Buffer, int StartIndex, int Size)
	{
		byte[] SID = new byte[0];
		boolean result = false;
		int SIDSize = 0;
		try
		{
			// 12-byte DTLS handshake header, 2-byte version, 32-byte random, then the session ID
			if (Size < 12 + 2 + 32 + 1)
				result = false;
			else
			{
				// The byte at offset 46 is the session ID length. With SIDSize 32, at least 79
				// bytes are required.
				SIDSize = Buffer[StartIndex + 12 + 2 + 32] & 0xff;
				if (12 + 2 + 32 + 1 + SIDSize > Size)
					result = false;
				else
				{
					SID = SBUtils.cloneArray(Buffer, StartIndex + 12 + 2 + 32 + 1, SIDSize);
					result = SBUtils.compareContent(parent.self.FTLS1SessionID, SID);
				}
			}
		}
		finally
		{
			SBUtils.releaseArray(new byte[][] {SID});
		}
		return result;
	}

	public static final void extractServerRandom(FlightProcessVars parent,
			byte[] Buffer, int StartIndex, int Size)
	{
		// The server random is the 32 bytes at offset 14 and is copied only if they are all
		// present.
		if (Size >= 12 + 2 + 32)
			SBUtils.sbMove(Buffer, StartIndex + 12 + 2, parent.self.FTLS1ServerRandom, 0, 32);
	}

	protected final boolean tls1Compress(byte[] InBuffer)
	{
		byte[] TmpBuf = new byte[0];
		boolean result = false;
		int OldLen = 0;
		int OutSize = 0;
		int InSize = 0;
		try
		{
			InSize = InBuffer!= null?InBuffer.length:0;
			result = true;
			OldLen = FCompressionResult!= null?FCompressionResult.length:0;
			// reserve room for output that may be slightly larger than the input
			OutSize = (int)(system.fpc_round_real(InSize * 1.0001) + 12);
			TmpBuf = new byte[OutSize];
			// The output is appended after OldLen, and the buffer is trimmed to the real
			// compressed size afterwards.
			FCompressionResult = (byte[]) system.fpc_setlength_dynarr_generic(FCompressionResult,
					new byte[OldLen + OutSize], false, true);
			try
			{
				byte[][] outBuf = new byte[][] {TmpBuf};
				int[] outSize = new int[] {OutSize};
				SBZlib.compress(FTLS1ZlibOutputCtx, InBuffer, InSize, outBuf, outSize);
				TmpBuf = outBuf[0];
				OutSize = outSize[0];
				SBUtils.sbMove(TmpBuf, 0, FCompressionResult, OldLen, OutSize);
				FCompressionResult = (byte[]) system.fpc_setlength_dynarr_generic(FCompressionResult,
						new byte[OldLen + OutSize], false, true);
			}
			catch (Exception exc)
			{
				// The exception is rethrown only when the handler asks for it. Otherwise failure
				// is reported as false.
				if (SBUtils.defaultExceptionHandler(exc))
					throw exc;
				result = false;
			}
		}
		finally
		{
			SBUtils.releaseArray(new byte[][] {TmpBuf});
		}
		return result;
	}

	protected final boolean tls1Decompress(byte[] InBuffer)
	{
		try
		{
			boolean result = false;
			result = true;
			try
			{
				// Each decompressed chunk is passed to zlibOutputFunc, which appends it to
				// FDecompressionResult.
				SBZlib.decompressEx(FTLS1ZlibInputCtx, InBuffer, (InBuffer!= null?InBuffer.length:0), new TSBZLibOutputFunc(this, "zlibOutputFunc", new Class[] {Class.forName("[B"), int.class, TObject.class}), null);
			}
			catch (Exception exc)
			{
				if (SBUtils.defaultExceptionHandler(exc))
					throw exc;
				result = false;
			}
			return result;
		}
		catch (Throwable undeclared)
		{
			// Checked exceptions, such as from Class.forName, leave through rethrow$.
			throw rethrow$(undeclared);
		}
	}

	/**
	 * Appends Size bytes to FDecompressionResult and always returns true. A Size of 0 leaves it
	 * unchanged.
	 */
	protected final boolean zlibOutputFunc(byte[] Buffer, int Size, TObject param)
	{
		boolean result = false;
		int OldLen = 0;
		OldLen = FDecompressionResult!= null?FDecompressionResult.length:0;
		FDecompressionResult = (byte[]) system.fpc_setlength_dynarr_generic(FDecompressionResult,
				new byte[OldLen + Size], false, true);
		SBUtils.sbMove(Buffer, 0, FDecompressionResult, OldLen, Size);
		result = true;
		return result;
	}

	/* Shared state of tls1WriteExtensions and its helpers. */
	static class ExtensionsFrame
	{
		byte[] hiddenExtensions;
		byte[] Extensions;
		
	}
	
	/**
	 * Builds a 12-byte AEAD write nonce from 4 implicit bytes taken from the client write IV and 8
	 * fresh random explicit bytes. The explicit bytes are also returned through ExpNonce[0].
	 */
	protected final byte[] tls1GenerateAEADNonce(byte[][] ExpNonce)
	{
		byte[] result = null;
        result = new byte [0];
		ExpNonce[0] = (byte[]) system.fpc_setlength_dynarr_generic(ExpNonce[0], new byte [8], false, true);
		
		SBRandom.sbRndGenerate(ExpNonce[0], 0, ExpNonce[0] != null ? ExpNonce[0].length : 0);
		result = (byte[]) system.fpc_setlength_dynarr_generic(result, new byte [12], false, true);
		
		// With a write IV shorter than 4 bytes, the implicit part is left as zeros.
		if ((FTLS1ClientWriteIV != null ? FTLS1ClientWriteIV.length : 0) >= 4)
		    SBUtils.sbMove(FTLS1ClientWriteIV, 0, result, 0, 4);
		SBUtils.sbMove(ExpNonce[0], 0, result, 4, 8);

        return result;
	}
	
	/**
	 * Builds the nonce for the peer's side. The 4 implicit bytes come from FInputGCMNonce and the
	 * explicit part is copied from ExpNonce at ExpNonceIndex. The result is ExpNonceLen + 4 bytes
	 * long, which is 12 for an 8-byte explicit part.
	 */
	protected final byte[] tls1BuildRemoteAEADNonce(byte[] ExpNonce, int ExpNonceIndex, int ExpNonceLen)
	{
		byte[] result = null;
        result = new byte [0];
		result = (byte[]) system.fpc_setlength_dynarr_generic(result, new byte [ExpNonceLen + 4], false, true);
		
		if ((FInputGCMNonce != null ? FInputGCMNonce.length : 0) >= 4)
		    SBUtils.sbMove(FInputGCMNonce, 0, result, 0, 4);
		SBUtils.sbMove(ExpNonce, ExpNonceIndex, result, 4, ExpNonceLen);

        return result;
	}
	
	/**
	 * Returns four zero bytes followed by the 64-bit sequence number in big-endian order, 12 bytes
	 * in all, XORed with the side's 12-byte write IV (RFC 7905).
	 */
	protected final byte[] tls1BuildChaChaNonce(TSBRole Role, int Epoch)
	{
		byte[] result = null;
        int I = 0;
		long SeqNum = 0;
		result = new byte [0];
        I = 0;		
		// A nonzero role ordinal selects the server counter. Under DTLS, a client record whose
		// epoch is not the current one uses the counter kept for the previous epoch.
		if (Role.fpcOrdinal() != 0)
			SeqNum = FTLS1ServerSeqNum;
		else if (super.FUseDTLS)
		    /* Use sequence number that matches the epoch, if possible. */
			if (FTLS1ClientEpoch != Epoch)
      		    SeqNum = FTLS1PrevClientSeqNum;
			else
			    SeqNum = FTLS1ClientSeqNum;
		else
		    SeqNum = FTLS1ClientSeqNum;
        
        result = (byte[]) system.fpc_setlength_dynarr_generic(result, new byte [12], false, true);
        
		while (I <= 3)
        {
			result[I] = (byte)(0x00);
            ++I;
        };	
		I = 1;
        do
        {
            result[I + 3] = (byte)(((int) (SeqNum >>> ((8 - I) << 3)) & 0xFF) & 0xff);
            ++I;
        }
        while (I < 9);
		byte[] iv = Role.fpcOrdinal() != 0 ? FInputGCMNonce : FTLS1ClientWriteIV;
		for (I = 0; iv != null && I < 12 && I < iv.length; I++)
			result[I] ^= iv[I];

        return result;
	}
	
	/**
	 * Builds the 13-byte additional data: an 8-byte sequence number, a content-type byte, two
	 * version bytes and two length bytes. The sequence number is chosen the same way as in
	 * tls1BuildChaChaNonce.
	 */
	protected final byte[] tls1GenerateAEADAdditionalData(TSBRole Role, TSSL3ContentType ContentType, int Len,
																 int Epoch)
	{
		byte[] result = null;
        long SeqNum = 0;
		int i = 0;
		result = new byte [0];
        
		if (Role.fpcOrdinal() != 0)
			SeqNum = FTLS1ServerSeqNum;
		else if (super.FUseDTLS)
		    /* Use sequence number that matches the epoch, if possible. */
			if (FTLS1ClientEpoch != Epoch)
      		    SeqNum = FTLS1PrevClientSeqNum;
			else
			    SeqNum = FTLS1ClientSeqNum;
		else
		    SeqNum = FTLS1ClientSeqNum;
        i = 1;
        result = (byte[]) system.fpc_setlength_dynarr_generic(result, new byte [13], false, true);

		do
        {
            result[i - 1] = (byte)(((int) (SeqNum >>> ((8 - i) << 3)) & 0xFF) & 0xff);
            ++i;
        }
        while (i < 9);
		
		// Maps the content-type ordinal to its record-layer byte. An ordinal outside 0..4 leaves
		// byte 8 at zero.
		switch (ContentType.fpcOrdinal()){case 0: result[8] = (byte)(20);break;case 1: result[8] = (byte)(21);break;case 2: result[8] = (byte)(22);break;case 3: result[8] = (byte)(23);break;case 4: result[8] = (byte)(24);break;}

		// With DTLS and option bit 2 set, the fixed bytes 3, 1 replace the negotiated version.
		if (super.FUseDTLS && ((((TElSSLClass)this).getOptions() & 2) == 2))
        {
            result[9] = (byte)(3);
			result[10] = (byte)(1);
        }
		else
		{
			result[9] = (byte)(((byte)(super.FSSLVersion.Major & 0xff)) & 0xff);
			result[10] = (byte)(((byte)(super.FSSLVersion.Minor & 0xff)) & 0xff);
		}

        // Only the low 16 bits of Len are kept. Len 300 gives 0x01, 0x2C.
        result[11] = (byte)((Len >>> 8) & 0xff);
		result[12] = (byte)(Len & 0xff);

        return result;
	}
	
	/**
	 * Writes every enabled client extension into Buffer[0] as a 2-byte total length followed by
	 * the entries. The order of the if-chain is the order on the wire.
	 */
	protected final void  tls1WriteExtensions(final byte[][] Buffer)
	{
		ExtensionsFrame nestedVars = new ExtensionsFrame();
		nestedVars.hiddenExtensions = new byte [0];
		try
		{
		int I = 0;
		TElSessionTicketSSLExtension Ticket = null;
		// These two bytes reserve room for the total length, which is filled in once all entries
		// are appended.
		nestedVars.Extensions = (byte[]) system.fpc_setlength_dynarr_generic(nestedVars.Extensions, new byte [2], false, true);			
		
		if (((TElCustomSSLExtension)((TElCustomSSLExtensions)FExtensions).getServerName()).getEnabled() && (((TElCustomSSLExtensions)FExtensions).getServerName().getCount() > 0))
        {
            p_addExtension(nestedVars, p_saveExtension(nestedVars, ((TElCustomSSLExtensions)FExtensions).getServerName()));
        }
		if (((TElCustomSSLExtension)((TElCustomSSLExtensions)FExtensions).getMaxFragmentLength()).getEnabled())
        {
            p_addExtension(nestedVars, p_saveExtension(nestedVars, ((TElCustomSSLExtensions)FExtensions).getMaxFragmentLength()));
        }
		if (((TElCustomSSLExtensions)FExtensions).getTrustedCAs().getEnabled())
        {
            p_addExtension(nestedVars, p_saveExtension(nestedVars, ((TElCustomSSLExtensions)FExtensions).getTrustedCAs()));
        }
		if (((TElCustomSSLExtensions)FExtensions).getTruncatedHMAC().getEnabled())
        {
            p_addExtension(nestedVars, p_saveExtension(nestedVars, ((TElCustomSSLExtensions)FExtensions).getTruncatedHMAC()));
        }
		if (((TElCustomSSLExtension)((TElCustomSSLExtensions)FExtensions).getClientCertURLs()).getEnabled())
        {
            p_addExtension(nestedVars, p_saveExtension(nestedVars, ((TElCustomSSLExtensions)FExtensions).getClientCertURLs()));
        }
		if (((TElCustomSSLExtension)((TElCustomSSLExtensions)FExtensions).getCertificateStatus()).getEnabled())
        {
            p_addExtension(nestedVars, p_saveExtension(nestedVars, ((TElCustomSSLExtensions)FExtensions).getCertificateStatus()));
        }					
		if (((TElCustomSSLExtensions)FExtensions).getUserName().getEnabled())
        {
            p_addExtension(nestedVars, p_saveExtension(nestedVars, ((TElCustomSSLExtensions)FExtensions).getUserName()));
        }
		if (((TElCustomSSLExtensions)FExtensions).getCertHashTypes().getEnabled())
        {
            p_addExtension(nestedVars, p_saveExtension(nestedVars, ((TElCustomSSLExtensions)FExtensions).getCertHashTypes()));
        }
		if (((TElCustomSSLExtension)((TElCustomSSLExtensions)FExtensions).getECCurves()).getEnabled())
        {
            p_addExtension(nestedVars, p_saveExtension(nestedVars, ((TElCustomSSLExtensions)FExtensions).getECCurves()));
        }
		if (((TElCustomSSLExtension)((TElCustomSSLExtensions)FExtensions).getECPoints()).getEnabled())
        {
            p_addExtension(nestedVars, p_saveExtension(nestedVars, ((TElCustomSSLExtensions)FExtensions).getECPoints()));
        }
		// This block changes the type and enabled state on FExtensions itself, so the outcome
		// persists past this call.
		if (((TElCustomSSLExtension)(FExtensions.getServerCertificateType())).getEnabled())
        {
            // The extension is sent only when some type other than X.509 alone is listed. An empty
            // list, or X.509 alone, disables the extension and clears its types.
            if (FExtensions.getServerCertificateType().getCertTypesCount() != 0 && (FExtensions.getServerCertificateType().getCertTypesCount() != 1 || !FExtensions.getServerCertificateType().checkCertType(TElSSLCertificateType.ctX509)))
            {
                // Ordinal 0 picks type 20 when a raw key is listed and 9 otherwise. Ordinal 1
                // forces 9 and ordinal 2 forces 20.
                switch (FUsedCertificateTypeExtension.fpcOrdinal()){case 0: if (!FExtensions.getServerCertificateType().checkCertType(TElSSLCertificateType.ctRawKey)) ((TElCustomSSLExtension)FExtensions.getServerCertificateType()).setExtensionType(9);

							else ((TElCustomSSLExtension)FExtensions.getServerCertificateType()).setExtensionType(
							                         20);break;case 1: ((TElCustomSSLExtension)FExtensions.getServerCertificateType()).setExtensionType(
							                         9);break;case 2: ((TElCustomSSLExtension)FExtensions.getServerCertificateType()).setExtensionType(
							                         20);break;}

				p_addExtension(nestedVars, p_saveExtension(nestedVars, FExtensions.getServerCertificateType()));
            }
            else
            {
                FExtensions.getServerCertificateType().setEnabled(false);
                FExtensions.getServerCertificateType().clearCertTypes();
            }
        }
		if (((TElCustomSSLExtension)(FExtensions.getClientCertificateType())).getEnabled())
        {
			if(FExtensions.getClientCertificateType().getCertTypesCount() != 0 && 
                            (FExtensions.getClientCertificateType().getCertTypesCount() != 1 || !FExtensions.getClientCertificateType().checkCertType(TElSSLCertificateType.ctX509)))
			{
				((TElCustomSSLExtension) FExtensions.getClientCertificateType()).setExtensionType(19);
                
				p_addExtension(nestedVars, p_saveExtension(nestedVars, FExtensions.getClientCertificateType()));			
            }
            else
            {
                ((TElCustomSSLExtension) FExtensions.getClientCertificateType()).setEnabled(false);
                FExtensions.getClientCertificateType().clearCertTypes();
            }
        }
		if (((TElCustomSSLExtensions) FExtensions).getStatelessTLS())
  		{
  		    // The ticket extension is built on each call and freed in finally, even when saving it
  		    // throws.
  		    Ticket = new TElSessionTicketSSLExtension();
  		    try
  		    {
  			    Ticket.setTicket(FSessionTicket);
                p_addExtension(nestedVars, p_saveExtension(nestedVars, Ticket));
            
  		    }
            finally
  		    {
            Object[] tempObjects = new Object[1];
            tempObjects[0] = Ticket;
            SBUtils.freeAndNil(tempObjects);
  			Ticket = (TElSessionTicketSSLExtension) tempObjects[0];
            }
  		}       

		if (((TElCustomSSLExtension)((TElCustomSSLExtensions)FExtensions).getRenegotiationInfo()).getEnabled())			
            {
           p_addExtension(nestedVars, p_saveExtension(nestedVars, 
				        ((TElCustomSSLExtensions)FExtensions).getRenegotiationInfo()));        
        }
        if (((TElCustomSSLExtension)((TElCustomSSLExtensions)FExtensions).getHeartbeat()).getEnabled())
		  {
          p_addExtension(nestedVars, p_saveExtension(nestedVars, 
					    ((TElCustomSSLExtensions)FExtensions).getHeartbeat()));    
        }
        
        if (((TElCustomSSLExtension)((TElCustomSSLExtensions)FExtensions).getSignatureAlgorithms()).getEnabled())
            {
          p_addExtension(nestedVars, p_saveExtension(nestedVars, 
		                ((TElCustomSSLExtensions)FExtensions).getSignatureAlgorithms()));    
        } 
        

        if (((TElCustomSSLExtension)((TElCustomSSLExtensions)FExtensions).getSRP()).getEnabled())
        {
          p_addExtension(nestedVars, p_saveExtension(nestedVars, 
		                ((TElCustomSSLExtensions)FExtensions).getSRP()));    
        } 
        
        if (((TElCustomSSLExtensions)FExtensions).getExtendedMasterSecret().getEnabled())
        {
              p_addExtension(nestedVars, p_saveExtension(nestedVars,
		                ((TElCustomSSLExtensions)FExtensions).getExtendedMasterSecret()));    
        } 
        {
	    int last = ((TElCustomSSLExtensions)FExtensions).getOtherCount() - 1;
	    I = 0;
	    if (last >= I)
	    {
	        I--;
	        do
	        {
 	        ++I;
	           if (((TElCustomSSLExtensions)FExtensions).getOtherExtension(I).getEnabled())
	           {
	           		p_addExtension(nestedVars, p_saveExtension(nestedVars,
				              ((TElCustomSSLExtensions)FExtensions).getOtherExtension(I)));    
              }
	        }
          	while (last > I);
	    }
      	}

        I = (nestedVars.Extensions != null ? nestedVars.Extensions.length : 0)-2;
        if (I > 0)
        {
            nestedVars.Extensions[1                  /*byte*/-1] = (byte)(((I >>> 8) & 0xFF) & 0xff);
            nestedVars.Extensions[1+1  /*byte*/-1] = (byte)((I & 0xFF) & 0xff);
            Buffer[0] = SBUtils.cloneArray(nestedVars.Extensions);
        }
		else
		   Buffer[0] = SBUtils.emptyArray();
        I = 0;

        return;
		}
		finally
		{
			byte[][] tmpBuf = new byte[1][];
			system.fpc_initialize_array_dynarr(tmpBuf, 0);
			tmpBuf[0] = nestedVars.Extensions;
			SBUtils.releaseArray(tmpBuf);
			nestedVars.Extensions = tmpBuf[0];    
            
		}
	}
	
	/**
	 * Encodes one extension as a 2-byte type, a 2-byte data length, then the data. Type 13 with 6
	 * data bytes yields 00 0D 00 06 plus the data, 10 bytes in all. A length above 65535 loses its
	 * high bits in the header.
	 */
	public static final byte[] p_saveExtension(final ExtensionsFrame nestedVars, TElCustomSSLExtension Extension)
    {
        byte[] result = null;
        byte[] Buf = null;
        int i = 0, Len = 0, Ext = 0;
        result = new byte [0];
        Buf = new byte [0];
	    // This call comes before getExtensionData so that the client-side form is serialized.
	    Extension.setServer(false);                
		Buf = Extension.getExtensionData();
        Ext = Extension.getExtensionType();
		Len = Buf != null ? Buf.length : 0;

		result = (byte[]) system.fpc_setlength_dynarr_generic(result, new byte [Len + 4], false, true);
                
        result[0] = (byte)(((Ext >>> 8) & 0xFF) & 0xff);
		result[0+1] = (byte)((Ext & 0xFF) & 0xff);
            
        result[0+2] = (byte)(((Len >>> 8) & 0xFF) & 0xff);
        result[0+2+1] = (byte)((Len & 0xFF) & 0xff);

		SBUtils.sbMove(Buf, 0, result, 4, Len);
		Buf = new byte [0];
        
        return result;
    }
    
    /**
     * Appends ExtData to the frame's buffer. A null ExtData adds nothing.
     */
    public static final void p_addExtension(final ExtensionsFrame nestedVars, byte[] ExtData)
	{
		int OldLen = 0;

        OldLen = nestedVars.Extensions != null ? nestedVars.Extensions.length : 0;
		nestedVars.Extensions = (byte[]) system.fpc_setlength_dynarr_generic(nestedVars.Extensions, new byte [OldLen + (ExtData != null ? ExtData.length : 0)], false, true);

		SBUtils.sbMove(ExtData, 0, nestedVars.Extensions, OldLen, ExtData != null ? ExtData.length : 0);

	}
	
	/**
	 * Splits one handshake message into fragments that each fit a datagram and queues them in
	 * FDTLSFlight. Each fragment gets a 12-byte header: type, 3-byte total length, 2-byte message
	 * sequence, 3-byte fragment offset and 3-byte fragment length.
	 */
	protected final void  dtlsScheduleHandshakeMessage(TSSL3HandshakeType HandshakeType, byte[] Buffer,
																   int StartIndex, int Size)
	{
		byte[] Buf = null;
	    int Offset = 0;
	    int Len = 0;
	    int OrigSize = 0;
	    int MaxItemLen = 0;
	    TElDTLSFlightItem Item = null;
		Buf = new byte [0];
		try
		{
        
	    /* Account for record and handshake headers, and for IV, padding and MAC once encrypted. */		
	    MaxItemLen = super.FDatagramSize-25;
        // For example, FDatagramSize 1400 with IVSize 16 and HashSize 20 gives 1375 - 52 = 1323.
        if (FSecureHandshake || HandshakeType.fpcOrdinal() == 9)
            MaxItemLen-=(((FTLS1CurrentCipherSuite.IVSize &0xff)) << 1) + (FTLS1CurrentCipherSuite.HashSize &0xff);
        
        Buf = (byte[]) system.fpc_setlength_dynarr_generic(Buf, new byte [12], false, true);
        Buf[0] = (byte)((byte)(SBSSLClient.SSL3HandshakeTypes[HandshakeType.fpcOrdinal()] & 0xff) & 0xff);
        Buf[1] = (byte)(((Size >>> 16) & 0xFF) & 0xff);
        Buf[2] = (byte)(((Size >>> 8) & 0xFF) & 0xff);
        Buf[3] = (byte)((Size & 0xFF) & 0xff);

	    // With option bit 2 set, the message whose type byte equals entry 9 of SSL3HandshakeTypes
	    // takes a sequence number one higher than the counter.
	    if (((((TElSSLClass)this).getOptions() & 2) == 2) &&
            ((byte)(SBSSLClient.SSL3HandshakeTypes[9] & 0xff) & 0xff) == 
            (Buf[0] & 0xff))	    
			FDTLSHandshakeMessageSeq++;
            
		Buf[4] = (byte)(((FDTLSHandshakeMessageSeq >>> 8) & 0xFF) & 0xff);
		Buf[5] = (byte)((FDTLSHandshakeMessageSeq & 0xFF) & 0xff);

		OrigSize = Size;
		Offset = 0;

		// A zero-size message still yields one fragment of length 0, and MaxItemLen must be
		// positive for Size to reach 0. Size 3000 with MaxItemLen 1323 gives fragments at offsets
		// 0, 1323 and 2646 with lengths 1323, 1323 and 354.
		while (Size >= 0)
		{
		    Len = (int) SBUtils.min(MaxItemLen, Size);
			Buf[6] = (byte)(((Offset >>> 16) & 0xFF) & 0xff);
            Buf[7] = (byte)(((Offset >>> 8) & 0xFF) & 0xff);
            Buf[8] = (byte)((Offset & 0xFF) & 0xff);
			Buf[9] = (byte)(((Len >>> 16) & 0xFF) & 0xff);
            Buf[10] = (byte)(((Len >>> 8) & 0xFF) & 0xff);
            Buf[11] = (byte)((Len & 0xFF) & 0xff);
	        Item = new TElDTLSFlightItem(TSSL3ContentType.ctHandshake, Buf, 0, 12, Buffer, Offset, Len, FTLS1ClientEpoch);
    	    super.FDTLSFlight.add(Item);
            Size -= Len;
            Offset += Len;
			if (Size == 0)
				break;
		}

		// The header is rewritten as one unfragmented piece with offset 0 and length OrigSize.
		// This is the form that gets cached or hashed below.
		Buf[6] = (Buf[7] = (Buf[8] = (byte)(0x00)));
		Buf[9] = (byte)(((OrigSize >>> 16) & 0xFF) & 0xff);
        Buf[10] = (byte)(((OrigSize >>> 8) & 0xFF) & 0xff);
        Buf[11] = (byte)((OrigSize & 0xFF) & 0xff);

		// A ClientHello sent before any HelloVerifyRequest, with option bit 2 clear, is cached
		// whole with its header and is not hashed here.
		if ((HandshakeType.fpcOrdinal() == 1) && (!FDTLSHelloVerifyRequestReceived) && ((((TElSSLClass)this).getOptions() & 2) != 2))
        {
            FClientHelloCache = (byte[]) system.fpc_setlength_dynarr_generic(FClientHelloCache, new byte [12 + OrigSize], false, true);
            SBUtils.sbMove(Buf, 0, FClientHelloCache, 0, 12);
            SBUtils.sbMove(Buffer, 0, FClientHelloCache, 12, OrigSize);

        }
		else
        {
        // With option bit 2 set, only the body enters the hash, without the 12-byte header.
        if ((((TElSSLClass)this).getOptions() & 2) == 0)
            tls1AddToHash(Buf);
        tls1AddToHash(SBUtils.cloneArray(Buffer, StartIndex, OrigSize));
        }
        
		// Every scheduled message advances the counter, and only its low 16 bits go into the
		// header.
		FDTLSHandshakeMessageSeq++;        
		}
		finally
		{
			byte[][] tmpBuf = new byte[1][];
			system.fpc_initialize_array_dynarr(tmpBuf, 0);
			tmpBuf[0] = Buf;
			SBUtils.releaseArray(tmpBuf);
			Buf = tmpBuf[0];
		}
	}

    // Queues a ChangeCipherSpec message in the current DTLS flight and moves to the next epoch
    protected final void dtlsScheduleChangeCipherSpecMessage(byte[] Buffer, int StartIndex, int Size) {
        // The item is tagged with the current epoch before the increment. So the ChangeCipherSpec
        // goes out in the old epoch, and later messages use the new epoch with sequence numbers
        // starting again at 0.
        super.FDTLSFlight.add(new TElDTLSFlightItem(TSSL3ContentType.ctChangeCipherSpec, SBUtils.emptyArray(), 0, 0, Buffer, StartIndex, Size, FTLS1ClientEpoch));
        FTLS1ClientEpoch++;
        dtlsResetSequenceNumber(true);
    }

    protected void dtlsResetSequenceNumber(boolean Own) {
        if (Own) {
            // The last number of the previous client epoch is kept before the counter restarts.
            FTLS1PrevClientSeqNum = FTLS1ClientSeqNum;
            FTLS1ClientSeqNum = 0L;
        }
        else {
            FTLS1ServerSeqNum = 0L;
        }
    }

    // Detects the protocol version from the first received bytes and hands
    // buffered records to the parser of the selected protocol.
    protected final void analyzeBuffer() {
        // Minor values 30 and 31 under major 2 mean the protocol is not yet fixed; the high bit of
        // the first received byte selects an SSL2 two-byte header or a five-byte SSL3/TLS header.
        if ((FSSLVersion.Major & 0xff) == 2 && (FSSLVersion.Minor & 0xff) == 30) {
            if ((FByteBuffer[0] & 0xff) >>> 7 != 1) {
                FSSLVersion.Major = 3;
                FSSLVersion.Minor = 0;
                FSSL3ReceiveState = TSBReceiveState.rsRecordHeaderWanted;
                // The first header byte is already in the buffer, so four more complete the
                // five-byte header, stored from index 1.
                FByteBufferNeeded = 4;
                FByteBufferIndex = 1;
            }
            else {
                FSSLVersion.Major = 2;
                FSSLVersion.Minor = 0;
                FSSL2ReceiveState = TSBReceiveState.rsRecordHeaderWanted;
                // One more byte completes the two-byte SSL2 header.
                FByteBufferNeeded = 1;
                FByteBufferIndex = 1;
                super.FVersion = 1;
            }
        }
        else if ((FSSLVersion.Major & 0xff) == 2 && (FSSLVersion.Minor & 0xff) == 31) {
            if ((FByteBuffer[0] & 0xff) >>> 7 != 1) {
                FSSLVersion.Major = 3;
                FSSLVersion.Minor = 1;
                FTLS1ReceiveState = TSBReceiveState.rsRecordHeaderWanted;
                // The FVersions bits are the same values as the FVersion codes set below. With the
                // right mix enabled, the minor version 11 state is used, and the version is then
                // taken from the server's record header.
                if ((FVersions & 2) == 2 && ((FVersions & 4) == 4 || (FVersions & 0x10) == 16)) {
                    FSSLVersion.Minor = 11;
                    FSSL3ReceiveState = TSBReceiveState.rsRecordHeaderWanted;
                    ssl3CopyHandshakeParameters();
                }
                FByteBufferNeeded = 4;
                FByteBufferIndex = 1;
            }
            else {
                FSSLVersion.Major = 2;
                FSSLVersion.Minor = 0;
                FSSL2ReceiveState = TSBReceiveState.rsRecordHeaderWanted;
                FByteBufferNeeded = 1;
                FByteBufferIndex = 1;
                super.FVersion = 1;
            }
        }
        else if ((FSSLVersion.Major & 0xff) == 3 && (FSSLVersion.Minor & 0xff) == 11) {
            // the version the server answered with is read from the record header
            if ((FByteBuffer[1] & 0xff) == 3 && (FByteBuffer[2] & 0xff) == 0) {
                FSSLVersion.Major = 3;
                FSSLVersion.Minor = 0;
                FSSL3ReceiveState = TSBReceiveState.rsRecordHeaderWanted;
                super.FVersion = 2;
                // The header is already buffered, so the counters are cleared and the recursive
                // call below parses it again under the chosen version.
                FByteBufferNeeded = 0;
                FByteBufferIndex = 0;
            }
            else if ((FByteBuffer[1] & 0xff) == 3 && (FByteBuffer[2] & 0xff) == 1) {
                FSSLVersion.Major = 3;
                FSSLVersion.Minor = 1;
                FTLS1ReceiveState = TSBReceiveState.rsRecordHeaderWanted;
                super.FVersion = 4;
                FByteBufferNeeded = 0;
                FByteBufferIndex = 0;
            }
            else if ((FByteBuffer[1] & 0xff) == 3 && (FByteBuffer[2] & 0xff) == 2 || FUseDTLS) {
                FSSLVersion.Major = 3;
                FSSLVersion.Minor = 2;
                FTLS1ReceiveState = TSBReceiveState.rsRecordHeaderWanted;
                super.FVersion = 8;
                FByteBufferNeeded = 0;
                FByteBufferIndex = 0;
            }
            else {
                // Any other version, including one above 3.3, is handled as 3.3.
                FSSLVersion.Major = 3;
                FSSLVersion.Minor = 3;
                FTLS1ReceiveState = TSBReceiveState.rsRecordHeaderWanted;
                super.FVersion = 16;
                FByteBufferNeeded = 0;
                FByteBufferIndex = 0;
            }
            // This nested call can also raise the open-connection event below; the flag is cleared
            // there, so the outer call does not raise it twice.
            analyzeBuffer();
        }
        else if ((FSSLVersion.Major & 0xff) == 3 && (FSSLVersion.Minor & 0xff) == 0) {
            switch (FSSL3ReceiveState.fpcOrdinal()) {
                case 0 /* rsRecordHeaderWanted */:
                    FSSL3ReceiveState = TSBReceiveState.rsRecordWanted;
                    // The big-endian length is in bytes 3 and 4. For example, 0x01 0x00 gives 256.
                    // A length above 32767 turns into a negative short, so every use masks it with
                    // 0xffff (0x80 0x00 gives -32768, which is read as 32768).
                    FSSL3RecordLength = (short)(((FByteBuffer[3] & 0xff) << 8) | (FByteBuffer[4] & 0xff));
                    switch (FByteBuffer[0] & 0xff) {
                        case 20 /* ctChangeCipherSpec */:
                            FSSL3RecordType = TSSL3ContentType.ctChangeCipherSpec;
                            break;
                        case 21 /* ctAlert */:
                            FSSL3RecordType = TSSL3ContentType.ctAlert;
                            break;
                        case 22 /* ctHandshake */:
                            FSSL3RecordType = TSSL3ContentType.ctHandshake;
                            break;
                        case 23 /* ctApplicationData */:
                            FSSL3RecordType = TSSL3ContentType.ctApplicationData;
                            break;
                        case 24 /* ctHeartbeat */:
                            FSSL3RecordType = TSSL3ContentType.ctHeartbeat;
                            break;
                        default:
                            FSSL3RecordType = TSSL3ContentType.ctUnknown;
                            // On an unknown type, FByteBufferNeeded is left as it was and the
                            // connection is closed. The return also skips the open-connection
                            // check at the end.
                            FSSL3RecordLength = 0;
                            ssl3SendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adUnexpectedMessage);
                            doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adUnexpectedMessage), true, false);
                            doCloseConnection(TSBCloseReason.crError);
                            return;
                    }
                    FByteBufferNeeded = 0xffff & FSSL3RecordLength;
                    FByteBufferIndex = 0;

                    break;
                case 1 /* rsRecordWanted */:
                    // The state is reset before parsing so that the next read expects a full
                    // five-byte header. The buffer index is cleared only after the parser has
                    // consumed the record.
                    FSSL3ReceiveState = TSBReceiveState.rsRecordHeaderWanted;
                    FByteBufferNeeded = 5;
                    ssl3ParseOnRecordLayer(FByteBuffer, 0xffff & FSSL3RecordLength, FSSL3RecordType);
                    FByteBufferIndex = 0;

                    break;
                default:
                    break;

            }
        }
        else if ((FSSLVersion.Major & 0xff) == 2 && (FSSLVersion.Minor & 0xff) == 0) {
            switch (FSSL2ReceiveState.fpcOrdinal()) {
                case 0 /* rsRecordHeaderWanted */:
                    // In a two-byte header the length is the low 15 bits. For example, 0x81 0x00
                    // gives 256.
                    FSSL2RecordLength = (short)(((FByteBuffer[0] & 0x7F) << 8) | (FByteBuffer[1] & 0xff));
                    FSSL2ReceiveState = TSBReceiveState.rsRecordWanted;
                    // a two-byte header has no padding, a three-byte header carries the padding length
                    if ((FByteBuffer[0] & 0x80) != 0) {
                        FByteBufferNeeded = FSSL2RecordLength & 0xffff;
                        FByteBufferIndex = 0;
                        FSSL2PaddingLength = 0;
                    }
                    else {
                        // The padding-length byte is read into index 2, directly after the two
                        // bytes already held.
                        FByteBufferNeeded = 1;
                        FByteBufferIndex = 2;
                        FSSL2ReceiveState = TSBReceiveState.rsOneByteWanted;
                    }

                    break;
                case 1 /* rsRecordWanted */:
                    FSSL2ReceiveState = TSBReceiveState.rsRecordHeaderWanted;
                    // Every SSL2 record starts by reading two bytes; the first one tells whether a
                    // third is needed.
                    FByteBufferNeeded = 2;
                    ssl2ParseOnRecordLayer(FByteBuffer, 0xffff & FSSL2RecordLength);
                    FByteBufferIndex = 0;

                    break;
                case 2 /* rsOneByteWanted */:
                    FByteBufferIndex = 0;
                    FSSL2PaddingLength = FByteBuffer[2];
                    // A three-byte header keeps only 14 length bits. For example, 0x01 0x00 0x05
                    // gives a length of 256 with 5 padding bytes.
                    FSSL2RecordLength = (short)(((FByteBuffer[0] & 0x3F) << 8) | (FByteBuffer[1] & 0xff));
                    FSSL2ReceiveState = TSBReceiveState.rsRecordWanted;
                    FByteBufferNeeded = FSSL2RecordLength & 0xffff;

                    break;
                default:
                    break;

            }
        }
        else if ((FSSLVersion.Major & 0xff) == 3 && ((FSSLVersion.Minor & 0xff) == 3 || (FSSLVersion.Minor & 0xff) == 2 || (FSSLVersion.Minor & 0xff) == 1)) {
            switch (FTLS1ReceiveState.fpcOrdinal()) {
                case 0 /* rsRecordHeaderWanted */:
                    FTLS1ReceiveState = TSBReceiveState.rsRecordWanted;
                    FTLS1RecordLength = (short)(((FByteBuffer[3] & 0xff) << 8) | (FByteBuffer[4] & 0xff));
                    switch (FByteBuffer[0] & 0xff) {
                        case 20 /* ctChangeCipherSpec */:
                            FTLS1RecordType = TSSL3ContentType.ctChangeCipherSpec;
                            break;
                        case 21 /* ctAlert */:
                            FTLS1RecordType = TSSL3ContentType.ctAlert;
                            break;
                        case 22 /* ctHandshake */:
                            FTLS1RecordType = TSSL3ContentType.ctHandshake;
                            break;
                        case 23 /* ctApplicationData */:
                            FTLS1RecordType = TSSL3ContentType.ctApplicationData;
                            break;
                        case 24 /* ctHeartbeat */:
                            FTLS1RecordType = TSSL3ContentType.ctHeartbeat;
                            break;
                        default:
                            FTLS1RecordType = TSSL3ContentType.ctUnknown;
                            FTLS1RecordLength = 0;
                            tls1SendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adUnexpectedMessage);
                            doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adUnexpectedMessage), true, false);
                            doCloseConnection(TSBCloseReason.crError);
                            return;
                    }
                    FByteBufferNeeded = 0xffff & FTLS1RecordLength;
                    FByteBufferIndex = 0;

                    break;
                case 1 /* rsRecordWanted */:
                    FTLS1ReceiveState = TSBReceiveState.rsRecordHeaderWanted;
                    FByteBufferNeeded = 5;
                    tls1ParseOnRecordLayer(FByteBuffer, 0xffff & FTLS1RecordLength, FTLS1RecordType, 0, 0);
                    FByteBufferIndex = 0;

                    break;
                default:
                    break;

            }
        }
        else if (FUseDTLS && (FDTLSVersionID.Major & 0xff) == (FSSLVersion.Major & 0xff) && (FDTLSVersionID.Minor & 0xff) == (FSSLVersion.Minor & 0xff)) {
            // This branch runs only when no earlier version branch matched and the version equals
            // FDTLSVersionID. The bytes gathered so far (FByteBufferIndex) are parsed in one call,
            // with no separate header and body states.
            switch (FByteBuffer[0] & 0xff) {
                case 20 /* ctChangeCipherSpec */:
                    FTLS1RecordType = TSSL3ContentType.ctChangeCipherSpec;
                    break;
                case 21 /* ctAlert */:
                    FTLS1RecordType = TSSL3ContentType.ctAlert;
                    break;
                case 22 /* ctHandshake */:
                    FTLS1RecordType = TSSL3ContentType.ctHandshake;
                    break;
                case 23 /* ctApplicationData */:
                    FTLS1RecordType = TSSL3ContentType.ctApplicationData;
                    break;
                case 24 /* ctHeartbeat */:
                    FTLS1RecordType = TSSL3ContentType.ctHeartbeat;
                    break;
                default:
                    tls1SendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adUnexpectedMessage);
                    doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adUnexpectedMessage), true, false);
                    doCloseConnection(TSBCloseReason.crError);
                    return;
            }

            dtlsParseOnRecordLayer(FByteBuffer, 0, FByteBufferIndex, FTLS1RecordType);
        }
        // The flag is cleared before doOpenConnection, so the event fires once, even if a nested
        // call reaches this check.
        if (FConnectionOpened) {
            FConnectionOpened = false;
            ((TElClientSSLConnectionInfo)super.FConnectionInfo).initialize2(super.FVersion, getActiveCipherSuite(), FChain, FClientCertificates, getSessionID(), FRenegotiating, FECCurve);
            doOpenConnection();
        }
    }

    // Loads the server certificate, optionally validates it, and takes its
    // public key into the matching key material.
    protected final void getKeyFromCertificate(byte[] Buffer, boolean Validate) {
        TElX509Certificate Certificate = null;
        TSBBoolean Validity = new TSBBoolean();
        TSBInteger Len = new TSBInteger();
        try {
            Certificate = SBX509.certificateFromBuffer(Buffer);
        }
        catch (Exception tempException) {
            // If the default handler does not claim the exception, a fatal alert is sent and the
            // method returns without closing the connection. Otherwise the exception is rethrown.
            if (!SBUtils.defaultExceptionHandler(tempException)) {
                sslSendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adBadCertificate);
                doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adBadCertificate), true, false);
                return;
            }
            else
                throw tempException;
        }

        // The hash algorithm is recorded before validation, so it is set even when validation then
        // rejects the certificate.
        FCertHashAlgorithm = SBConstants.getHashAlgorithmBySigAlgorithm(Certificate.getSignatureAlgorithm());
        if (Validate) {
            // Any earlier chain is freed before a new one is built. Cloning is off, so the chain
            // holds this same certificate object, and the chain is later passed on when the
            // connection info is built.
            if (FChain != null) {Object[] recordVar0 = new Object[1]; recordVar0[0] = FChain; SBUtils.freeAndNil(recordVar0); FChain = (TElX509CertificateChain)recordVar0[0];}
            FChain = new TElX509CertificateChain(null);
            FChain.setCloneCertificates(false);
            FChain.add(Certificate);
            // Validity starts as true; the validation handler must clear it to reject the
            // certificate.
            TSBBoolean.assign(true).fpcDeepCopy(Validity);
            doCertificateValidate(Certificate, Validity);
            if (TSBBoolean.not(Validity)) {
                sslSendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adBadCertificate);
                doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adBadCertificate), true, false);
                doCloseConnection(TSBCloseReason.crError);
                return;
            }

        }

        if (Certificate.getSignatureAlgorithm() == 15 || Certificate.getSignatureAlgorithm() == 16 || Certificate.getSignatureAlgorithm() == 17 || Certificate.getSignatureAlgorithm() == 18 || Certificate.getSignatureAlgorithm() == 17 || Certificate.getSignatureAlgorithm() == 19 || Certificate.getSignatureAlgorithm() == 20 || Certificate.getPublicKeyAlgorithm() == 21) {
            FECParams.assign(Certificate.getKeyMaterial());
            // The first save with length 0 only reports the needed size. The buffer is then
            // resized, and the key is saved again into it.
            TSBInteger.assign(0).fpcDeepCopy(Len);
            FECParams.savePublic(FECKey, 0, Len);
            FECKey = (byte[])system.fpc_setlength_dynarr_generic(FECKey, new byte[TSBInteger.assign(Len)], false, true);
            FECParams.savePublic(FECKey, 0, Len);
            FECCurve = FECParams.getCurve();
            FKeyAvailable = true;
        }
        else if (Certificate.getSignatureAlgorithm() == 1 || Certificate.getSignatureAlgorithm() == 2 || Certificate.getSignatureAlgorithm() == 3 || Certificate.getPublicKeyAlgorithm() == 0) {
            // An RSA key is taken only if no key is available yet, so a key set earlier by the EC
            // branch or an earlier RSA certificate is kept.
            if (!FKeyAvailable) {
                FRSAParams.assign(Certificate.getKeyMaterial());
                FKeyAvailable = true;
            }

        }
        else if (Certificate.getPublicKeyAlgorithm() == 4) {
            // The DSS and DH branches never set FKeyAvailable.
            FDSSParams.assign(Certificate.getKeyMaterial());
        }
        else if (Certificate.getPublicKeyAlgorithm() == 6) {
            FDHParams.assign(Certificate.getKeyMaterial());
        }
    }

  protected final void sslNegotiate(boolean Value)
  {
    // Setting the current state again does nothing. The version and extension checks below run
    // only on an actual change.
    if (super.FActive != Value)
    {
      if (super.FVersions == 0)
        throw new EElSecureClientError("Invalid SSL version");
      if ((FUsedCertificateTypeExtension.fpcOrdinal() == 1) && (FExtensions.getServerCertificateType().checkCertType(TElSSLCertificateType.ctRawKey)))
        throw new EElSecureClientError("Old style certificate type extension does not support raw public keys");
      if (!Value)
      {
        // The flag is raised for the whole teardown and is cleared in the finally block, so it is
        // reset even when the deinit routine throws.
        FIsShuttingDown = true;
        try
        {
          {
            // Version bits map 1 to SSL 2.0, 2 to SSL 3.0, and 4, 8 and 16 to the TLS routine. Any
            // other value skips teardown.
            switch (super.FVersion)
            {
              case 1 : ssl2Finalize(); break;
              case 2 : ssl3DeInit(); break;
              case 4 : tls1DeInit(); break;
              case 8 : tls1DeInit(); break;
              case 16 : tls1DeInit(); break;
            }
          }
        }
        finally
        {
          FIsShuttingDown = false;
          // With bit 1 of the options set, the component stays marked active after the teardown
          // routine returns; only a clear bit 1 drops FActive here.
          if ((getOptions() & 1) == 0)
            super.FActive = false;
        }
      }
      else 
      {
        // Check whether SSL 3.0/TLS1.0 is supported if SSL 2.0 is used
        if ((((super.FVersions & 1) == 1) && ((super.FVersions & 4) == 4 || (super.FVersions & 8) == 8 ||
            (super.FVersions & 0x10) == 0x10)) && ((super.FVersions & 2) != 2))
          throw new EElSecureClientError("Cannot support SSL 2.0 and TLS 1.0 and not support SSL 3.0");
        // Only bit 8 is tested here, so SSL 3.0 with bit 16 alone and no TLS 1.0 passes this
        // check.
        if ((((super.FVersions & 2) == 2) && ((super.FVersions & 8) == 8)) && ((super.FVersions & 4) != 4))
          throw new EElSecureClientError("Cannot support SSL 3.0 and TLS 1.1 and not support TLS 1.0");
        if (!super.FUseDTLS)
        {
          // Without DTLS, the lowest enabled bit picks the starting handshake: SSL 2.0 wins over
          // SSL 3.0, and SSL 3.0 wins over any TLS version.
          if ((super.FVersions & 1) == 1)
          {
            ssl2Initialize();
            ssl2Negotiate();
          }
          else 
          {
            if ((super.FVersions & 2) == 2)
            {
              ssl3Init();
              ssl3Negotiate();
            }
            else if ((super.FVersions & 4) == 4 || (super.FVersions & 8) == 8 ||
              (super.FVersions & 0x10) == 0x10)
            {
              tls1Init();
              tls1Negotiate();
            }
          }
        }
        else 
        {
          // DTLS always runs through the TLS routines, whatever the version bits are.
          tls1Init();
          tls1Negotiate();
        }
      }
    }
  }

  protected void doReceive(byte [][]Buffer, int MaxSize, TSBInteger Written)
  {
      // Written is zeroed first, so with no handler the call reports 0 bytes. The total grows only
      // when the handler reports more than 0.
      TSBInteger.assign(0).fpcDeepCopy(Written);
      if (super.FOnReceive.method.code != null)
      {
          super.FOnReceive.invoke(this, Buffer[0], MaxSize, Written);
          if (TSBInteger.greater(Written, 0))
              super.FTotalBytesReceived = TSBInteger.plus((int)super.FTotalBytesReceived, Written);
      }
  }

  protected void doSend(byte []Buffer)
  {
      long l = 0;
      // The handler runs only for a non-empty buffer, but the sent total is always advanced by the
      // length, which is 0 for null.
      if ( super.FOnSend.method.code != null && ( Buffer != null ? Buffer.length : 0 ) > 0)
          super.FOnSend.invoke(this, Buffer);
      l = ( Buffer != null ? Buffer.length : 0 );
      super.FTotalBytesSent += l;
  }

  protected void doData(byte []Buffer)
  {
      if (super.FOnData.method.code != null)
          super.FOnData.invoke(this, Buffer);
  }

  protected void doCloseConnection(TSBCloseReason CloseReason)
  {
      // The timer is stopped and FActive is cleared before the handler runs, so the handler
      // already sees the connection as inactive.
      dtlsStopRetransmissionTimer();
      super.FActive = false;
      if (FOnCloseConnection.method.code != null)
          FOnCloseConnection.invoke(this, CloseReason);
  }

  protected void doOpenConnection()
  {
      // Buffer position restarts at 0 on every open. OnOpenConnection fires when FSecureHandshake
      // is false, OnCiphersNegotiated when it is true.
      FByteBufferIndex = 0;
      if (!FSecureHandshake)
      {
          if (super.FOnOpenConnection.method.code != null)
              super.FOnOpenConnection.invoke(this);
      }
      else 
      {
          if (super.FOnCiphersNegotiated.method.code != null)
              super.FOnCiphersNegotiated.invoke(this);
      }
  }

  protected final void doOpenConnectionInternal()
  {
      FConnectionOpened = true;
  }

  protected void doCertificateValidate(TElX509Certificate Certificate, TSBBoolean Validate)
  {
      // Validate starts false and a missing handler throws, so a certificate is never accepted
      // without a handler saying so.
      TSBBoolean.assign(false).fpcDeepCopy(Validate);
      if (super.FOnCertificateValidate.method.code == null)
          throw new EElSecureClientError("Certificate validation handler is not assigned. Please handle the OnCertificateValidate event and implement proper certificate validation code there.");
      super.FOnCertificateValidate.invoke(this, Certificate, Validate);
  }

  protected void doRawPublicKeyValidate(TElPublicKeyMaterial PublicKey, TSBBoolean Validate)
  {
      // Same rule as certificate validation: with no handler the call throws instead of accepting
      // the key.
      TSBBoolean.assign(false).fpcDeepCopy(Validate);
      if (super.FOnRawPublicKeyValidate.method.code == null)
          throw new EElSecureClientError("Raw Public Key validation handler is not assigned. Please handle the OnRawPublicKeyValidate event and implement proper certificate validation code there.");
      super.FOnRawPublicKeyValidate.invoke(this, PublicKey, Validate);
  }

  protected void doCertificateChoose(TElX509Certificate []Certificates, int []CertificateIndex)
  {
      // -1 means no certificate was chosen. It remains the result unless a handler sets another
      // index.
      CertificateIndex[0] = -1;
      if (FOnCertificateChoose.method.code != null)
      {
          TSBChooseCertificateEvent event = (FOnCertificateChoose);
          int []indexHolder = new int[1];
          indexHolder[0] = CertificateIndex[0];
          event.invoke(this, Certificates, indexHolder);
          CertificateIndex[0] = indexHolder[0];
      }
  }

  protected void doCertificateNeeded(byte [][]CertificateBuffer, int []CertificateSize,
      byte [][]PrivateKeyBuffer, int []PrivateKeySize, TClientCertificateType CertificateType)
  {
      TElCertificateNeededEventParams Params = null;
      if (FOnCertificateNeeded.method.code == null)
      {
          // With no handler, both outputs are empty arrays with size 0, not null.
          CertificateSize[0] = 0;
          PrivateKeySize[0] = 0;
          CertificateBuffer[0] = new byte[0];
          PrivateKeyBuffer[0] = new byte[0];
      }
      else 
      {
          Params = new TElCertificateNeededEventParams();
          FOnCertificateNeeded.invoke(this, Params, CertificateType);
          CertificateSize[0] = Params.CertificateSize;
          PrivateKeySize[0] = Params.PrivateKeySize;
          CertificateBuffer[0] = (byte[]) system.fpc_setlength_dynarr_generic(CertificateBuffer[0], new byte[Params.CertificateSize], false, true);
          PrivateKeyBuffer[0] = (byte[]) system.fpc_setlength_dynarr_generic(PrivateKeyBuffer[0], new byte[Params.PrivateKeySize], false, true);
          // The handler must set each size no larger than its buffer's length, since exactly that
          // many bytes are copied from it.
          SBUtils.sbMove(Params.CertificateBuffer, 0, CertificateBuffer[0], 0, CertificateSize[0]);
          SBUtils.sbMove(Params.PrivateKeyBuffer, 0, PrivateKeyBuffer[0], 0, PrivateKeySize[0]);
          Params.CertificateBuffer = new byte[0];
          Params.PrivateKeyBuffer = new byte[0];
          Params.CertificateBuffer = new byte[0];
          Params.PrivateKeyBuffer = new byte[0];
          Params = null;
      }
  }

  protected void doCertificateNeededEx(TElX509Certificate []Certificate)
  {
      if (FOnCertificateNeededEx.method.code != null)
          Certificate[0] = FOnCertificateNeededEx.invoke(this);
  }

  protected void doRawPublicKeyNeeded(TElPublicKeyMaterial []RawPublicKey)
  {
      if (FOnRawPublicKeyNeeded.method.code != null)
          RawPublicKey[0] = FOnRawPublicKeyNeeded.invoke(this);
  }

  protected final void  doError(int ErrorCode, boolean Fatal, boolean Remote)
  {
      if (super.FOnError.method.code != null)
          super.FOnError.invoke(this, ErrorCode, Fatal, Remote);
  }

  /**
   * The hint is decoded from UTF-8. Identity is written only when a handler exists. Null or empty
   * keys give an empty array. Otherwise the result is a separate copy, and the handler's array is
   * released in the finally block.
   */
  protected final byte [] requestKey(byte []Hint, byte [][]Identity)
  {
      TSBString IdentityStr = new TSBString();
      byte [] result = new byte[0];
      byte []Key = new byte[0];
      try
      {
        Key = new byte[0];
        if (FOnKeyNeeded.method.code != null)
        {
            TSBString.assign("").fpcDeepCopy(IdentityStr);
            Key = FOnKeyNeeded.invoke(this, SBStrUtils.utf8ToStr(Hint), IdentityStr);
            Identity[0] = SBStrUtils.strToUTF8(TSBString.assign(IdentityStr));
        }
        if ((Key != null ? Key.length : 0) <= 0)
            result = SBUtils.emptyArray();
        else 
        {
            result = (byte[]) system.fpc_setlength_dynarr_generic(result, new byte[Key != null ? Key.length : 0], false, true);
            SBUtils.sbMove(Key, 0, result, 0, result != null ? result.length : 0);
        }
      }
      finally
      {
        byte [][]holder = new byte[1][];
        system.fpc_initialize_array_dynarr(holder, 0);
        holder[0] = Key;
        SBUtils.releaseArray(holder);
        Key = holder[0];
      }
      return result;
  }

  protected final boolean  doRenegotiationRequest()
  {
      TSBBoolean Res = new TSBBoolean();
      boolean result = false;
      // With no handler, renegotiation requests are accepted.
      TSBBoolean.assign(true).fpcDeepCopy(Res);
      if (FOnRenegotiationRequest.method.code != null)
          FOnRenegotiationRequest.invoke(this, Res);
      result = TSBBoolean.assign(Res);
      return result;
  }

  protected final void copyClientCertificates()
  {
      TElX509CertificateChain Chain = null;
      ((TElCustomCertStorage) FClientCertificates).clear();
      // Only the chain built at index 0 is copied. The temporary chain is freed right after
      // import.
      if (FClientCertStorage.getChainCount() > 0)
      {
          Chain = FClientCertStorage.buildChain(0);
          ((TElCustomCertStorage) FClientCertificates).importFrom(Chain);
          {
            Object[] arg = {Chain};
            SBUtils.freeAndNil(arg);
            Chain = (TElX509CertificateChain) arg[0];
          }
      }

      // Same rule as requestCertificateChain: no private key on the first certificate means no
      // client certificates.
      if ((((TElCustomCertStorage) FClientCertificates).getCount() > 0) && (!(((TElCustomCertStorage) FClientCertificates).getCertificate(0).getPrivateKeyExists())))
          ((TElCustomCertStorage) FClientCertificates).clear();
  }

  protected final void copyClientRawKeys()
  {
      FClientRawKeys.clear();
      if (FClientRawKeyStorage.getCount() > 0)
      {
          FClientRawKeys.importFrom(FClientRawKeyStorage);
      }

  }

  protected final int requestCertificateChain()
  {
      TElX509Certificate Cert = null;
      ((TElCustomCertStorage) FClientCertificates).clear();
      Cert = null;
      {
        TElX509Certificate []certHolder = new TElX509Certificate[1];
        certHolder[0] = Cert;
        doCertificateNeededEx(certHolder);
        Cert = certHolder[0];
      }
      // A certificate that carries its own chain supplies the whole list. The loop below is then
      // skipped and the handler is not asked again.
      if (Cert != null && Cert.getChain() != null)
      {
          ((TElCustomCertStorage) FClientCertificates).importFrom(Cert.getChain());
          Cert = null;
      }

      // Without a chain, the handler is asked repeatedly and each certificate is added until it
      // returns null.
      while (Cert != null)
      {
          FClientCertificates.add(Cert, true);
          Cert = null;
          TElX509Certificate []certHolder = new TElX509Certificate[1];
          certHolder[0] = Cert;
          doCertificateNeededEx(certHolder);
          Cert = certHolder[0];
      }

      // The first stored certificate needs a private key. Otherwise the list is emptied and the
      // count returned is 0.
      if ((((TElCustomCertStorage) FClientCertificates).getCount() > 0) && (!(((TElCustomCertStorage) FClientCertificates).getCertificate(0).getPrivateKeyExists())))
          ((TElCustomCertStorage) FClientCertificates).clear();
      return ((TElCustomCertStorage) FClientCertificates).getCount();
  }

  protected final int  requestRawKeyStorage()
  {
      TElPublicKeyMaterial Key = null;
      FClientRawKeys.clear();
      Key = null;
      {
        TElPublicKeyMaterial []keyHolder = new TElPublicKeyMaterial[1];
        keyHolder[0] = Key;
        doRawPublicKeyNeeded(keyHolder);
        Key = keyHolder[0];
      }
      // Key is set to null after the first add, so the handler is asked once and the count
      // returned is 0 or 1.
      if (Key != null)
      {
          FClientRawKeys.add(Key);
          Key = null;
      }

      while (Key != null)
      {
          FClientRawKeys.add(Key);
          Key = null;
          TElPublicKeyMaterial []keyHolder = new TElPublicKeyMaterial[1];
          keyHolder[0] = Key;
          doRawPublicKeyNeeded(keyHolder);
          Key = keyHolder[0];
      }

      return FClientRawKeys.getCount();
  }

  protected TElX509CertificateChain getChain()
  {
      TElX509CertificateChain result = null;
      result = FChain;
      return result;
  }

  protected void setChain(TElX509CertificateChain Value)
  {
      FChain = Value;
  }

  public final void setSRPUsername(String UserName)
  {
      FSRPUsername = UserName;
  }

  public final void setCertStorage(TElCustomCertStorage Storage)
  {
      FCertStorage = Storage;
  }

  public final void setClientCertStorage(TElCustomCertStorage Storage)
  {
      FClientCertStorage = Storage;
  }

  public final void setClientRawKeyStorage(TElKeyMaterialStorage Storage)
  {
      FClientRawKeyStorage = Storage;
  }

  protected final short getActiveCipherSuite()
  {
      short result = 0;
      // 1 = SSL 2.0, 2 = SSL 3.0, 0x1c = any of the TLS versions
      if (super.FVersion == 1)
          result = FSSL2CurrentCipherSuite.Index;
      else if (super.FVersion == 2)
          result = FSSL3CurrentCipherSuite.Index;
      else if ((super.FVersion & 0x1c) == 0)
          result = 0;
      else
          result = FTLS1CurrentCipherSuite.Index;
      // The result is 0 when no SSL 2.0, SSL 3.0 or TLS bit is set in the current version.
      return result;
  }

  public final boolean getCanResume()
  {
      boolean result = false;
      // Resumability reports FSessionClosed directly.
      result = FSessionClosed;
      return result;
  }

  public final void setCryptoProviderManager(TElCustomCryptoProviderManager Value)
  {
      FCryptoProviderManager = Value;
  }

  public final short getCipherSuite()
  {
      short result = 0;
      result = getActiveCipherSuite();
      return result;
  }

  public final TSSL3State getClientState()
  {
      TSSL3State result = TSSL3State.st3Alone;
      // SSL 2.0 reports stUnknown. Every version other than 1 or 2 reports the TLS state.
      if (super.FVersion == 1)
          result = TSSL3State.stUnknown;
      else if (super.FVersion == 2)
          result = FSSL3State;
      else
          result = FTLS1State;
      return result;
  }

    protected final void init()
    {
        int I = 0;
        // Working buffers of 65536 bytes are taken from the shared SSL memory manager rather than
        // allocated directly.
        FByteBuffer = (SBSSLCommon.sslMemoryManager().getArray(65536));
        FOutBuffer = (SBSSLCommon.sslMemoryManager().getArray(65536));
        FByteHandshakeBuffer = (SBSSLCommon.sslMemoryManager().getArray(65536));
        FHandshakeBufferToSecret = (SBSSLCommon.sslMemoryManager().getArray(65536));
        // The client and server randoms are 32 bytes and the premaster and master secrets 48
        // bytes, as in SSL3/TLS.
        FSSL3ClientRandom = (byte[])(system.fpc_setlength_dynarr_generic(FSSL3ClientRandom, new byte[32], false, true));
        FSSL3ServerRandom = (byte[])(system.fpc_setlength_dynarr_generic(FSSL3ServerRandom, new byte[32], false, true));
        FSSL3PreMasterSecret = (byte[])(system.fpc_setlength_dynarr_generic(FSSL3PreMasterSecret, new byte[48], false, true));
        FSSL3MasterSecret = (byte[])(system.fpc_setlength_dynarr_generic(FSSL3MasterSecret, new byte[48], false, true));
        FTLS1ClientRandom = (byte[])(system.fpc_setlength_dynarr_generic(FTLS1ClientRandom, new byte[32], false, true));
        FTLS1ServerRandom = (byte[])(system.fpc_setlength_dynarr_generic(FTLS1ServerRandom, new byte[32], false, true));
        FTLS1PreMasterSecret = (byte[])(system.fpc_setlength_dynarr_generic(FTLS1PreMasterSecret, new byte[48], false, true));
        FTLS1MasterSecret = (byte[])(system.fpc_setlength_dynarr_generic(FTLS1MasterSecret, new byte[48], false, true));
        FSSL2InitVector = (byte[])(system.fpc_setlength_dynarr_generic(FSSL2InitVector, new byte[8], false, true));
        FUsedCertificateTypeExtension = TSBCertificateTypeExtension.cteAuto;
        FRSAParams = new TElRSAKeyMaterial();
        try
        {
            FDHParams = new TElDHKeyMaterial();
        }
        catch (Exception e)
        {
            // If the handler returns false the exception is swallowed and FDHParams stays null, so
            // later code cannot assume it exists.
            if (SBUtils.defaultExceptionHandler(e))
                throw e;
        }
        FDSSParams = new TElDSAKeyMaterial();
        try
        {
            FECParams = new TElECKeyMaterial();
        }
        catch (Exception e)
        {
            // As with FDHParams, a swallowed exception leaves FECParams null.
            if (SBUtils.defaultExceptionHandler(e))
                throw e;
        }
        FECKey = new byte[0];
        FECCurve = 25088;
        FSRPParams = new TElSRPKeyMaterial();
        super.FEnabled = true;
        FZlibInputInitialized = false;
        FZlibOutputInitialized = false;
        FClientCertificates = new TElMemoryCertStorage(null);
        FClientRawKeys = new TElKeyMaterialStorage(null);
        FExtensions = new TElClientSSLExtensions();
        FPeerExtensions = new TElServerSSLExtensions();
        // Fragment length starts at 8192.
        FMaxFragmentLength = 8192;
        FSRPUsername = "";
        FSRPPassword = "";
        resetCryptos();
        FCertHashAlgorithm = 32767;
        FClientCertHashAlgorithm = 32767;
        FSessionTicket = new byte[0];
        {
            // Starting one below and incrementing first makes the bounds inclusive, so this sets
            // entries 1 through 28.
            I = 1;
            I--;
            do 
            {
                I++;
                this.tElSSLClient$ECCurves$public$setter$479(I, true);
            }
            while (!(I >= 28));
        }
        {
            // Set on entries 0, 1 and 2, because the exit check runs after the setter.
            I = 0;
            I--;
            do 
            {
                I++;
                this.tElSSLClient$ECPoints$public$setter$483(I, true);
            }
            while (!(I >= 2));
        }
        super.FRenegotiationAttackPreventionMode = TSBRenegotiationAttackPreventionMode.rapmAuto;
        // sets option flag 0x10 on top of the inherited options
        super.FOptions = (short)(super.FOptions | 0x10);
        super.FVersions = 28;
        // FTmpBuffer starts at 65536 bytes, and adjustTemporaryBuffer enlarges it on demand.
        FTmpBuffer = (SBSSLCommon.sslMemoryManager().getArray(65536));
        FUseExtendedMasterSecret = false;
    }

    protected final void saveInputCrypto()
    {
        // The old previous state is released before being overwritten, so it is not dropped while
        // still held.
        if (FPrevInputCrypto != null)
        {
            Object[] osTmp0 = new Object[1];
            osTmp0[0] = FPrevInputCrypto;
            // freeAndNil takes a one-element array so it can clear the reference, and the field is
            // read back from that slot.
            SBUtils.freeAndNil(osTmp0);
            FPrevInputCrypto = (TElSymmetricCrypto)(osTmp0[0]);
        }
        if (FPrevInputKeyMaterial != null)
        {
            Object[] osTmp1 = new Object[1];
            osTmp1[0] = FPrevInputKeyMaterial;
            SBUtils.freeAndNil(osTmp1);
            FPrevInputKeyMaterial = (TElSymmetricKeyMaterial)(osTmp1[0]);
        }
        // The current state is moved only when both crypto and key material are set. Otherwise the
        // input fields keep their values and the previous slots stay null.
        if ((FInputCrypto != null) && (FInputKeyMaterial != null))
        {
            FPrevInputCrypto = FInputCrypto;
            FPrevInputKeyMaterial = FInputKeyMaterial;
            FInputCrypto = null;
            FInputKeyMaterial = null;
        }
    }

    protected final void saveOutputCrypto()
    {
        // Same rules as saveInputCrypto, applied to the output side: release the old previous
        // state, then move the current one only when both parts are non-null.
        if (FPrevOutputCrypto != null)
        {
            Object[] osTmp2 = new Object[1];
            osTmp2[0] = FPrevOutputCrypto;
            SBUtils.freeAndNil(osTmp2);
            FPrevOutputCrypto = (TElSymmetricCrypto)(osTmp2[0]);
        }
        if (FPrevOutputKeyMaterial != null)
        {
            Object[] osTmp3 = new Object[1];
            osTmp3[0] = FPrevOutputKeyMaterial;
            SBUtils.freeAndNil(osTmp3);
            FPrevOutputKeyMaterial = (TElSymmetricKeyMaterial)(osTmp3[0]);
        }
        if ((FOutputCrypto != null) && (FOutputKeyMaterial != null))
        {
            FPrevOutputCrypto = FOutputCrypto;
            FPrevOutputKeyMaterial = FOutputKeyMaterial;
            FOutputCrypto = null;
            FOutputKeyMaterial = null;
        }
    }

    @Override
    protected int getMaxDataSize()
    {
        int result = 0;
        if (!super.FUseDTLS)
            result = 0;
        else
            result = ((TElSSLClass)(this)).FDatagramSize - 13 - (((FTLS1CurrentCipherSuite.IVSize & 0xff) << 1) + ((FTLS1CurrentCipherSuite.HashSize & 0xff)));
        return result;
    }

    protected TElSSLConnectionInfo createConnectionInfo()
    {
        Object o = null;
        // Each call builds a new client-specific info object bound to this client.
        TElSSLConnectionInfo result = new TElClientSSLConnectionInfo(this);
        return result;
    }

    protected final byte[] getSessionID()
    {
        byte[] result = new byte[0];
        // Version 1 uses the SSL2 ID, 2 the SSL3 ID, and 4, 8 or 16 the TLS1 ID. Any other version
        // yields an empty array.
        if (super.FVersion != 1)
            if (super.FVersion != 2)
                if ((super.FVersion == 4) || (super.FVersion == 8) || (super.FVersion == 16))
                    result = SBUtils.cloneArray(FTLS1SessionID);
                else
                    result = SBUtils.emptyArray();
            else
                result = SBUtils.cloneArray(FSSL3SessionID);
        else
            result = SBUtils.cloneArray(FSSL2SessionID);
        return result;
    }

    protected final void adjustTemporaryBuffer(int Needed)
    {
        // The buffer only grows and never shrinks. A null buffer counts as length 0. Its contents
        // are not kept when it is replaced.
        if ((FTmpBuffer != null ? (FTmpBuffer.length) : (0)) < Needed)
        {
            byte[][] baTmp4 = new byte[1][];
            system.fpc_initialize_array_dynarr(baTmp4, 0);
            baTmp4[0] = FTmpBuffer;
            // The old array goes back to the memory manager before the larger one is requested.
            SBSSLCommon.sslMemoryManager().releaseArray(baTmp4);
            FTmpBuffer = baTmp4[0];
            FTmpBuffer = (SBSSLCommon.sslMemoryManager().getArray(Needed));
        }
    }

    public TElSSLClient(TObject Owner)
    {
        // These holder objects must exist before init() runs. Both constructors repeat the same
        // list, so a new field must be added to each.
        this.FSSLServerVersion = new TSSLVersion();
        this.FOnCloseConnection = new TSBCloseConnectionEvent();
        this.FOnCertificateChoose = new TSBChooseCertificateEvent();
        this.FOnCertificateNeeded = new TSBCertificateNeededEvent();
        this.FOnCertificateNeededEx = new TSBCertificateNeededExEvent();
        this.FOnRawPublicKeyNeeded = new TSBRawPublicKeyNeededEvent();
        this.FOnKeyNeeded = new TSBClientKeyNeededEvent();
        this.FOnCertificateStatus = new TSBCertificateStatusEvent();
        this.FOnRenegotiationRequest = new TSBRenegotiationRequestEvent();
        this.FSSL2CurrentCipherSuite = new TSSL2CipherSuite();
        this.FSSL3CurrentCipherSuite = new TSSL3CipherSuite();
        this.FSSL3PrevCipherSuite = new TSSL3CipherSuite();
        this.FTLS1CurrentCipherSuite = new TSSL3CipherSuite();
        this.FTLS1PrevCipherSuite = new TSSL3CipherSuite();
        this.FTLS1ServerVersion = new TSSLVersion();
        this.FDTLSVersionID = new TSSLVersion();
        this.FTLS1ZlibInputCtx = new TZlibContext();
        this.FTLS1ZlibOutputCtx = new TZlibContext();
        init();
    }

    /**
     * Same setup as the Owner constructor.
     */
    public TElSSLClient()
    {
        this.FSSLServerVersion = new TSSLVersion();
        this.FOnCloseConnection = new TSBCloseConnectionEvent();
        this.FOnCertificateChoose = new TSBChooseCertificateEvent();
        this.FOnCertificateNeeded = new TSBCertificateNeededEvent();
        this.FOnCertificateNeededEx = new TSBCertificateNeededExEvent();
        this.FOnRawPublicKeyNeeded = new TSBRawPublicKeyNeededEvent();
        this.FOnKeyNeeded = new TSBClientKeyNeededEvent();
        this.FOnCertificateStatus = new TSBCertificateStatusEvent();
        this.FOnRenegotiationRequest = new TSBRenegotiationRequestEvent();
        this.FSSL2CurrentCipherSuite = new TSSL2CipherSuite();
        this.FSSL3CurrentCipherSuite = new TSSL3CipherSuite();
        this.FSSL3PrevCipherSuite = new TSSL3CipherSuite();
        this.FTLS1CurrentCipherSuite = new TSSL3CipherSuite();
        this.FTLS1PrevCipherSuite = new TSSL3CipherSuite();
        this.FTLS1ServerVersion = new TSSLVersion();
        this.FDTLSVersionID = new TSSLVersion();
        this.FTLS1ZlibInputCtx = new TZlibContext();
        this.FTLS1ZlibOutputCtx = new TZlibContext();
        init();
    }

	/**
	 * Releases everything this client owns, then runs the base teardown. Crypto state is reset
	 * first, before the key material and secrets it may use are released. super.Destroy() stays
	 * last, so the base class is torn down only after every subclass field is gone.
	 */
	@Override
	public void Destroy() {
		resetCryptos();		
		{
			// Java passes references by value, so each field is wrapped in a one-element array.
			// The release call can then write to slot 0, and slot 0 is copied back into the field.
			// Every block below follows this pattern.
			Object[] ObjectLocalArray = { FRSAParams };
			SBUtils.freeAndNil(ObjectLocalArray);
			FRSAParams = (TElRSAKeyMaterial) ObjectLocalArray[0];
		}		
		{
			Object[] ObjectLocalArray = { FDHParams };
			SBUtils.freeAndNil(ObjectLocalArray);
			FDHParams = (TElDHKeyMaterial) ObjectLocalArray[0];
		}		
		{
			Object[] ObjectLocalArray = { FDSSParams };
			SBUtils.freeAndNil(ObjectLocalArray);
			FDSSParams = (TElDSAKeyMaterial) ObjectLocalArray[0];
		}		
		{
			Object[] ObjectLocalArray = { FECParams };
			SBUtils.freeAndNil(ObjectLocalArray);
			FECParams = (TElECKeyMaterial) ObjectLocalArray[0];
		}		
		{
			Object[] ObjectLocalArray = { FSRPParams };
			SBUtils.freeAndNil(ObjectLocalArray);
			FSRPParams = (TElSRPKeyMaterial) ObjectLocalArray[0];
		}		
		{
			Object[] ObjectLocalArray = { FChain };
			SBUtils.freeAndNil(ObjectLocalArray);
			FChain = (TElX509CertificateChain) ObjectLocalArray[0];
		}
		
		
		{
			// The certificate storage is detached and zlib is finalized before the client
			// certificate storage is freed. Keep this order when moving these steps.
			setCertStorage(null);
			finalizeZlib();
			Object[] ObjectLocalArray = { FClientCertificates };
			SBUtils.freeAndNil(ObjectLocalArray);
			FClientCertificates = (TElMemoryCertStorage) ObjectLocalArray[0];
		}
		{
			Object[] ObjectLocalArray = { FClientRawKeys };
			SBUtils.freeAndNil(ObjectLocalArray);
			FClientRawKeys = (TElKeyMaterialStorage) ObjectLocalArray[0];
		}
		{
			Object[] ObjectLocalArray = { FExtensions };
			SBUtils.freeAndNil(ObjectLocalArray);
			FExtensions = (TElClientSSLExtensions) ObjectLocalArray[0];
		}
		{
			Object[] ObjectLocalArray = { FPeerExtensions };
			SBUtils.freeAndNil(ObjectLocalArray);
			FPeerExtensions = (TElServerSSLExtensions) ObjectLocalArray[0];
		}
		{
			// Pooled buffer, returned to the shared SSL memory manager. Each buffer should keep
			// going back through the same releaser used here.
			TElByteArrayManager Manager = SBSSLCommon.sslMemoryManager();
			byte[][] ByteArrayLocal = { FByteBuffer };
			Manager.releaseArray(ByteArrayLocal);
			FByteBuffer = ByteArrayLocal[0];
		}
		{
			// Non-pooled arrays, from here on, are released through SBUtils.releaseArray, except
			// FTmpBuffer at the end, which goes back to the pool.
			byte[][] ByteArrayLocal = { FECKey };
			SBUtils.releaseArray(ByteArrayLocal);
			FECKey = ByteArrayLocal[0];
		}
		{
			TElByteArrayManager Manager = SBSSLCommon.sslMemoryManager();
			byte[][] ByteArrayLocal = { FOutBuffer };
			Manager.releaseArray(ByteArrayLocal);
			FOutBuffer = ByteArrayLocal[0];
		}
		{
			TElByteArrayManager Manager = SBSSLCommon.sslMemoryManager();
			byte[][] ByteArrayLocal = { FByteHandshakeBuffer };
			Manager.releaseArray(ByteArrayLocal);
			FByteHandshakeBuffer = ByteArrayLocal[0];
		}
		{
			TElByteArrayManager Manager = SBSSLCommon.sslMemoryManager();
			byte[][] ByteArrayLocal = { FHandshakeBufferToSecret };
			Manager.releaseArray(ByteArrayLocal);
			FHandshakeBufferToSecret = ByteArrayLocal[0];
		}
		{
			byte[][] ByteArrayLocal = { FSSL2Challenge };
			SBUtils.releaseArray(ByteArrayLocal);
			FSSL2Challenge = ByteArrayLocal[0];
		}
		{
			byte[][] ByteArrayLocal = { FSSL2ClientReadKey };
			SBUtils.releaseArray(ByteArrayLocal);
			FSSL2ClientReadKey = ByteArrayLocal[0];
		}
		{
			byte[][] ByteArrayLocal = { FSSL2ClientWriteKey };
			SBUtils.releaseArray(ByteArrayLocal);
			FSSL2ClientWriteKey = ByteArrayLocal[0];
		}
		{
			byte[][] ByteArrayLocal = { FSSL2ConnectionID };
			SBUtils.releaseArray(ByteArrayLocal);
			FSSL2ConnectionID = ByteArrayLocal[0];
		}
		{
			byte[][] ByteArrayLocal = { FSSL2InitVector };
			SBUtils.releaseArray(ByteArrayLocal);
			FSSL2InitVector = ByteArrayLocal[0];
		}
		{
			byte[][] ByteArrayLocal = { FSSL2ServerCertificate };
			SBUtils.releaseArray(ByteArrayLocal);
			FSSL2ServerCertificate = ByteArrayLocal[0];
		}
		{
			byte[][] ByteArrayLocal = { FSSL2CertificateChallengeData };
			SBUtils.releaseArray(ByteArrayLocal);
			FSSL2CertificateChallengeData = ByteArrayLocal[0];
		}
		{
			byte[][] ByteArrayLocal = { FSSL2SessionID };
			SBUtils.releaseArray(ByteArrayLocal);
			FSSL2SessionID = ByteArrayLocal[0];
		}
		{
			byte[][] ByteArrayLocal = { FInputGCMNonce };
			SBUtils.releaseArray(ByteArrayLocal);
			FInputGCMNonce = ByteArrayLocal[0];
		}
		{
			byte[][] ByteArrayLocal = { FSSL3ClientRandom };
			SBUtils.releaseArray(ByteArrayLocal);
			FSSL3ClientRandom = ByteArrayLocal[0];
		}
		{
			byte[][] ByteArrayLocal = { FSSL3ServerRandom };
			SBUtils.releaseArray(ByteArrayLocal);
			FSSL3ServerRandom = ByteArrayLocal[0];
		}
		{
			byte[][] ByteArrayLocal = { FSSL3DHPreMasterSecret };
			SBUtils.releaseArray(ByteArrayLocal);
			FSSL3DHPreMasterSecret = ByteArrayLocal[0];
		}
		{
			byte[][] ByteArrayLocal = { FSSL3PreMasterSecret };
			SBUtils.releaseArray(ByteArrayLocal);
			FSSL3PreMasterSecret = ByteArrayLocal[0];
		}
		{
			byte[][] ByteArrayLocal = { FSSL3EncryptedPreMasterSecret };
			SBUtils.releaseArray(ByteArrayLocal);
			FSSL3EncryptedPreMasterSecret = ByteArrayLocal[0];
		}
		{
			byte[][] ByteArrayLocal = { FSSL3MasterSecret };
			SBUtils.releaseArray(ByteArrayLocal);
			FSSL3MasterSecret = ByteArrayLocal[0];
		}
		{
			byte[][] ByteArrayLocal = { FSSL3ClientWriteMACSecret };
			SBUtils.releaseArray(ByteArrayLocal);
			FSSL3ClientWriteMACSecret = ByteArrayLocal[0];
		}
		{
			byte[][] ByteArrayLocal = { FSSL3ServerWriteMACSecret };
			SBUtils.releaseArray(ByteArrayLocal);
			FSSL3ServerWriteMACSecret = ByteArrayLocal[0];
		}
		{
			byte[][] ByteArrayLocal = { FSSL3TempServerWriteMACSecret };
			SBUtils.releaseArray(ByteArrayLocal);
			FSSL3TempServerWriteMACSecret = ByteArrayLocal[0];
		}
		{
			byte[][] ByteArrayLocal = { FSSL3ClientWriteKey };
			SBUtils.releaseArray(ByteArrayLocal);
			FSSL3ClientWriteKey = ByteArrayLocal[0];
		}
		{
			byte[][] ByteArrayLocal = { FSSL3ServerWriteKey };
			SBUtils.releaseArray(ByteArrayLocal);
			FSSL3ServerWriteKey = ByteArrayLocal[0];
		}
		{
			byte[][] ByteArrayLocal = { FSSL3ClientWriteIV };
			SBUtils.releaseArray(ByteArrayLocal);
			FSSL3ClientWriteIV = ByteArrayLocal[0];
		}
		{
			byte[][] ByteArrayLocal = { FSSL3ServerWriteIV };
			SBUtils.releaseArray(ByteArrayLocal);
			FSSL3ServerWriteIV = ByteArrayLocal[0];
		}
		{
			byte[][] ByteArrayLocal = { FTLS1ClientRandom };
			SBUtils.releaseArray(ByteArrayLocal);
			FTLS1ClientRandom = ByteArrayLocal[0];
		}
		{
			byte[][] ByteArrayLocal = { FTLS1ServerRandom };
			SBUtils.releaseArray(ByteArrayLocal);
			FTLS1ServerRandom = ByteArrayLocal[0];
		}
		{
			byte[][] ByteArrayLocal = { FTLS1PreMasterSecret };
			SBUtils.releaseArray(ByteArrayLocal);
			FTLS1PreMasterSecret = ByteArrayLocal[0];
		}
		{
			byte[][] ByteArrayLocal = { FTLS1DHPreMasterSecret };
			SBUtils.releaseArray(ByteArrayLocal);
			FTLS1DHPreMasterSecret = ByteArrayLocal[0];
		}
		{
			byte[][] ByteArrayLocal = { FTLS1ECPreMasterSecret };
			SBUtils.releaseArray(ByteArrayLocal);
			FTLS1ECPreMasterSecret = ByteArrayLocal[0];
		}
		{
			byte[][] ByteArrayLocal = { FTLS1PSKPreMasterSecret };
			SBUtils.releaseArray(ByteArrayLocal);
			FTLS1PSKPreMasterSecret = ByteArrayLocal[0];
		}
		{
			byte[][] ByteArrayLocal = { FTLS1MasterSecret };
			SBUtils.releaseArray(ByteArrayLocal);
			FTLS1MasterSecret = ByteArrayLocal[0];
		}
		{
			byte[][] ByteArrayLocal = { FTLS1ClientWriteMACSecret };
			SBUtils.releaseArray(ByteArrayLocal);
			FTLS1ClientWriteMACSecret = ByteArrayLocal[0];
		}
		{
			byte[][] ByteArrayLocal = { FTLS1ServerWriteMACSecret };
			SBUtils.releaseArray(ByteArrayLocal);
			FTLS1ServerWriteMACSecret = ByteArrayLocal[0];
		}
		{
			byte[][] ByteArrayLocal = { FTLS1TempServerWriteMACSecret };
			SBUtils.releaseArray(ByteArrayLocal);
			FTLS1TempServerWriteMACSecret = ByteArrayLocal[0];
		}
		{
			byte[][] ByteArrayLocal = { FTLS1PrevClientWriteMACSecret };
			SBUtils.releaseArray(ByteArrayLocal);
			FTLS1PrevClientWriteMACSecret = ByteArrayLocal[0];
		}
		{
			byte[][] ByteArrayLocal = { FTLS1PrevServerWriteMACSecret };
			SBUtils.releaseArray(ByteArrayLocal);
			FTLS1PrevServerWriteMACSecret = ByteArrayLocal[0];
		}
		{
			byte[][] ByteArrayLocal = { FTLS1ClientWriteKey };
			SBUtils.releaseArray(ByteArrayLocal);
			FTLS1ClientWriteKey = ByteArrayLocal[0];
		}
		{
			byte[][] ByteArrayLocal = { FTLS1ServerWriteKey };
			SBUtils.releaseArray(ByteArrayLocal);
			FTLS1ServerWriteKey = ByteArrayLocal[0];
		}
		{
			byte[][] ByteArrayLocal = { FTLS1ClientWriteIV };
			SBUtils.releaseArray(ByteArrayLocal);
			FTLS1ClientWriteIV = ByteArrayLocal[0];
		}
		{
			byte[][] ByteArrayLocal = { FTLS1ServerWriteIV };
			SBUtils.releaseArray(ByteArrayLocal);
			FTLS1ServerWriteIV = ByteArrayLocal[0];
		}
		{
			byte[][] ByteArrayLocal = { FPSKIdentityHint };
			SBUtils.releaseArray(ByteArrayLocal);
			FPSKIdentityHint = ByteArrayLocal[0];
		}
		{
			byte[][] ByteArrayLocal = { FHandshakeSpool };
			SBUtils.releaseArray(ByteArrayLocal);
			FHandshakeSpool = ByteArrayLocal[0];
		}
		{
			byte[][] ByteArrayLocal = { FDTLSCookie };
			SBUtils.releaseArray(ByteArrayLocal);
			FDTLSCookie = ByteArrayLocal[0];
		}
		
		{
			byte[][] ByteArrayLocal = { FDTLSHandshakeCache };
			SBUtils.releaseArray(ByteArrayLocal);
			FDTLSHandshakeCache = ByteArrayLocal[0];
		}
		{
			byte[][] ByteArrayLocal = { FClientHelloCache };
			SBUtils.releaseArray(ByteArrayLocal);
			FClientHelloCache = ByteArrayLocal[0];
		}
		{
			byte[][] ByteArrayLocal = { FLastClientVerify };
			SBUtils.releaseArray(ByteArrayLocal);
			FLastClientVerify = ByteArrayLocal[0];
		}
		{
			byte[][] ByteArrayLocal = { FLastServerVerify };
			SBUtils.releaseArray(ByteArrayLocal);
			FLastServerVerify = ByteArrayLocal[0];
		}
		{
			byte[][] ByteArrayLocal = { FSessionTicket };
			SBUtils.releaseArray(ByteArrayLocal);
			FSessionTicket = ByteArrayLocal[0];
		}
		{
			TElByteArrayManager Manager = SBSSLCommon.sslMemoryManager();
			byte[][] ByteArrayLocal = { FTmpBuffer };
			Manager.releaseArray(ByteArrayLocal);
			FTmpBuffer = ByteArrayLocal[0];
		}
		// Credentials are reset to empty strings rather than null, so code reading them after
		// Destroy gets a string of length zero.
		FSRPUsername = "";
		FSRPPassword = "";
		// Cipher suite lists are replaced with empty arrays instead of null. Code that reads their
		// length after Destroy sees zero rather than failing on null.
		FSSL2ClientCipherSuites = new TSSL2CipherSuite[0];
		FSSL2ClientCipherSuites = new TSSL2CipherSuite[0];
		FSSL3CipherSuites = new TSSL3CipherSuite[0];
		FSSL3CipherSuites = new TSSL3CipherSuite[0];
		
		FSSL2ServerCipherSuites = new TSSL2CipherSuite[0];
		FSSL2ServerCipherSuites = new TSSL2CipherSuite[0];
		FTLS1CipherSuites = new TSSL3CipherSuite[0];
		FTLS1CipherSuites = new TSSL3CipherSuite[0];
		// The base class runs its own teardown only after all fields of this class have been
		// released.
		super.Destroy();
	}

  /**
   * Opens the connection: resets the connection state and starts the handshake, or opens a
   * plain connection when SSL is disabled.
   *
   */
  public final void open()
  {
    byte[] fcCt;
    byte[] fcSigalgs;
    int i;

    fcCt = new byte[0];
    fcSigalgs = new byte[0];

    SBUtils.checkLicenseKey();
    if(!SBUtils.getLicense().contains(TSBLicenseType.ltSSLC) && !SBUtils.getLicense().contains(TSBLicenseType.ltSSLS))
      throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");

    // tickCounter runs only with SSL enabled, and only when the version is nonzero or the user
    // name and company name compare as different.
    if (((SBUtils.getVersion() != 0) || 
      (system.fpc_unicodestr_compare_equal(SBUtils.getUserName(), SBUtils.getCompanyName()) != 0)) && 
      (FEnabled))
    {
        SBSSLClient.tickCounter();
    }
    this.enterCS();
    try
    {
      FConnectionInfo.reset();
      FTotalBytesSent = 0;
      FTotalBytesReceived = 0;
      FSecureHandshake = false;
      FConnectionOpened = false;
      FRenegotiating = false;
      
      FCertificateRequestReceived = false;
      FCompressionAlgorithm = 0;
      // Both hash-algorithm fields restart at 0x7fff rather than 0.
      FCertHashAlgorithm = 0x7fff;
      FClientCertHashAlgorithm = 0x7fff;
      FLastClientVerify = SBUtils.emptyArray();
      FLastServerVerify = SBUtils.emptyArray();
      // freeAndNil receives a one-element holder so it can clear the reference. Reading the
      // element back leaves FChain null.
      Object[] os = new Object[] { FChain };
      SBUtils.freeAndNil(os);
      FChain = (TElX509CertificateChain)os[0];

      FClientCertificates.clear();
      FClientRawKeys.clear();

      FPeerExtensions.clear();
      FPeerExtensions.disableAll();
      FExtensions.clearAcceptableCAs();

      FPSKIdentityHint = new byte[0];
      FHandshakeSpool = new byte[0];
      

      resetCryptos();
      finalizeZlib();
      
      
      FSessionTicket = new byte[0];

      // Without SSL the connection is marked active and opened at once, with no handshake.
      if (!FEnabled)
      {
        FActive = true;
        FConnectionOpened = true;
        FConnectionInfo.initializeNonSecure();
        doOpenConnection();
      }
      else
      {
        if (!SBUtils.getLicense().contains(TSBLicenseType.ltSSLC) && !SBUtils.getLicense().contains(TSBLicenseType.ltSSLS))
          throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");

        fcCt = SBUtils.getC3();
        fcSigalgs = SBUtils.getC4();
        // Fill the suite size tables
        for (i=0; i<=24; i++)
          SBSSLClient.SSL3SuitesHashSizes[i] = (((int)(((fcSigalgs[  i]))) & 255));
        for (i=0; i<=36; i++)
          SBSSLClient.TLS1SuitesKeySizes[i] = (((int)(((fcCt[  i]))) & 255));

        FNegotiationFailed = false;
        FMaxFragmentLength = 8192;
        if (FUseDTLS)
        {
          // Version flag 0x10 is not offered over DTLS
          FVersions &= ~0x10;
          if (FDTLSRetransmissionTimer != null)
            FDTLSRetransmissionTimer.setInterval(getTimerValue());
          dtlsResetPacketWindow();
          dtlsResetPrevPacketWindow();
        }
        // True starts the handshake. close passes false for the closing exchange.
        sslNegotiate(true);
      }
    }
    finally
    {
      this.leaveCS();
      // The tables are released in finally, so this also runs when a license check or the
      // handshake throws.
      byte[][] ctHolder = new byte[][] { fcCt };
      SBUtils.releaseArray(ctHolder);
      fcCt = ctHolder[0];
      byte[][] sigalgsHolder = new byte[][] { fcSigalgs };
      SBUtils.releaseArray(sigalgsHolder);
      fcSigalgs = sigalgsHolder[0];
    }
  }

  /**
   * Closes the connection. When <I>Silent</I> is False, the closing exchange is performed
   * (if SSL is enabled); when it is True, the session is marked as closed and the connection is
   * closed right away.
   *
   * @param Silent Indicates whether the connection is closed without the closing exchange.
   *
   */
  public final void close(boolean Silent)
  {
    this.enterCS();
    try
    {
      if (!Silent)
      {
        // A non-silent close does not set FSessionClosed, so a later resume throws.
        if (!FEnabled)
          doCloseConnection(TSBCloseReason.crClose);
        else
          sslNegotiate(false);
      }
      else
      {
        FSessionClosed = true;
        doCloseConnection(TSBCloseReason.crClose);
      }
      // The chain is freed after either kind of close, so internalValidate then reports
      // cvStorageError.
      if (FChain != null)
      {
        Object[] os = new Object[] { FChain };
        SBUtils.freeAndNil(os);
        FChain = (TElX509CertificateChain)os[0];
      }
    }
    finally
    {
      this.leaveCS();
    }
  }

  /**
   * This method must be called when data becomes available on the input stream. The input is
   * then read and processed, and the arrived data is passed to the host application.
   *
   */
  public final void dataAvailable()
  {
    TSBInteger Count;
    int ReqSize;

    Count = new TSBInteger();
    ReqSize = 0;
    if (!FEnabled)
    {
      // Without SSL, up to 0x8000 bytes are read and exactly Count of them are passed on as a
      // copy. A read of zero bytes passes nothing.
      adjustTemporaryBuffer(0x8000);
      byte[][] tmpHolder = new byte[][] { FTmpBuffer };
      doReceive(tmpHolder, 0x8000, Count);
      FTmpBuffer = tmpHolder[0];
      if (TSBInteger.greater(Count, 0))
        doData(SBUtils.cloneArray(FTmpBuffer, 0, TSBInteger.assign(Count)));
    }
    else
    {
      TSBInteger.assign(0).fpcDeepCopy(Count);
      // On a stream connection the call reads nothing unless a previous step has set
      // FByteBufferNeeded above zero.
      if (!FUseDTLS)
      {
        if (FByteBufferNeeded > 0)
        {
          // Capacity needed to finish the pending read, capped at 0x40000 (262144) bytes. For
          // example, 5 bytes already held plus 16384 still needed gives 16389.
          ReqSize = FByteBufferNeeded + FByteBufferIndex;
          if (ReqSize <= 0x40000)
          {
            // The buffer only grows, to exactly ReqSize, and is never shrunk here, so bytes
            // already gathered at the front are kept.
            if ((FByteBuffer != null ? FByteBuffer.length : 0) < ReqSize)
            {
              byte[][] bufferHolder = new byte[][] { FByteBuffer };
              SBSSLCommon.sslMemoryManager().resizeArray(bufferHolder, ReqSize);
              FByteBuffer = bufferHolder[0];
            }
            adjustTemporaryBuffer(FByteBufferNeeded);
            byte[][] tmpHolder = new byte[][] { FTmpBuffer };
            doReceive(tmpHolder, FByteBufferNeeded, Count);
            FTmpBuffer = tmpHolder[0];
            if (TSBInteger.greater(Count, 0))
              SBUtils.sbMove(FTmpBuffer, 0, FByteBuffer, FByteBufferIndex, TSBInteger.assign(Count));
            // A zero Count leaves index and need unchanged, and a negative Count skips the
            // bookkeeping. A partial read is therefore gathered across several calls until the
            // need reaches zero.
            if (!TSBInteger.lower(Count, 0))
            {
              FByteBufferIndex = TSBInteger.plus(FByteBufferIndex, Count);
              FByteBufferNeeded = TSBInteger.minus(FByteBufferNeeded, Count);
              // analyzeBuffer runs only once exactly the requested number of bytes has arrived.
              // The read asks for at most FByteBufferNeeded, so the need never goes below zero.
              // It sends records, so it holds the lock that sendData holds (the read above does
              // not, so a sender is not kept waiting for the peer).
              if (FByteBufferNeeded == 0)
              {
                this.enterCS();
                try
                {
                  analyzeBuffer();
                }
                finally
                {
                  this.leaveCS();
                }
              }
            }
          }
          else
          {
            // The fatal record_overflow alert is sent before the error is reported and the
            // connection is closed. No bytes are read in this branch.
            this.enterCS();
            try
            {
              sslSendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adRecordOverflow);
              doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adRecordOverflow), true, false);
              doCloseConnection(TSBCloseReason.crError);
            }
            finally
            {
              this.leaveCS();
            }
          }
        }
      }
      else
      {
        this.enterCS();
        try
        {
          // Each datagram is read whole, up to 0x10000 bytes, and copied to offset 0. It replaces
          // earlier buffer contents rather than being appended.
          FByteBufferNeeded = 0x10000;
          adjustTemporaryBuffer(FByteBufferNeeded);
          byte[][] tmpHolder = new byte[][] { FTmpBuffer };
          doReceive(tmpHolder, FByteBufferNeeded, Count);
          FTmpBuffer = tmpHolder[0];
          if (TSBInteger.greater(Count, 0))
            SBUtils.sbMove(FTmpBuffer, 0, FByteBuffer, 0, TSBInteger.assign(Count));
          if (TSBInteger.greater(Count, 0))
          {
            // The index becomes the datagram length. An empty read does not call analyzeBuffer.
            FByteBufferIndex = TSBInteger.assign(Count);
            analyzeBuffer();
          }
        }
        finally
        {
          this.leaveCS();
        }
      }
    }
  }

  /**
   * This procedure is used to send data to the server. When SSL is enabled, the data is sent
   * in records of limited size.
   *
   */
  public final void sendData(byte[] Buffer)
  {
    byte[] TmpBuf;
    int Size;
    int PacketSize;
    int ChunkSize;
    int Ptr;

    TmpBuf = new byte[0];
    try
    {
        Size = 0;
        this.enterCS();
        try
        {
            if (!FUseDTLS)
            {
              // Records carry at most 8192 bytes each. For example, 20000 bytes go out as 8192,
              // 8192 and 3616.
              PacketSize = 8192;
            }
            else
            {
              // Without splitting, DTLS data longer than getMaxDataSize is rejected before any
              // record is sent. With splitting, each datagram holds at most getMaxDataSize bytes.
              if (!getSplitLongData())
              {
                if (getMaxDataSize() < (Buffer != null ? Buffer.length : 0))
                  throw new EElSSLError("Data too long");
              }
              PacketSize = getMaxDataSize();
            }
            if (FEnabled)
            {
              // A null or empty buffer sends no record when SSL is enabled. When SSL is disabled,
              // the buffer goes to doSend unchanged.
              Size = Buffer != null ? Buffer.length : 0;
              Ptr = 0;
              while (Size > 0)
              {
                ChunkSize = (Math.min(PacketSize, Size));
                TmpBuf = SBUtils.cloneArray(Buffer, Ptr, ChunkSize);
                // TLS 3.1 to 3.3, DTLS 1.0 (when option bit 2 is set) and DTLS 0xfe/0xff all use
                // the TLS record path with the current client epoch.
                if (((int)(((FSSLVersion.Major))) & 255) == 3 &&
                    (((int)(((FSSLVersion.Minor))) & 255) >= 1) && (((int)(((FSSLVersion.Minor))) & 255) <= 3) || 
                    (FUseDTLS && ((getOptions() & 2) == 2) && (((int)(((FSSLVersion.Major))) & 255) == 1) && (((int)(((FSSLVersion.Minor))) & 255) == 0)))
                  tls1SendEncrypted(TSSL3ContentType.ctApplicationData, TmpBuf, FTLS1ClientEpoch);
                else if (FUseDTLS && ((int)(((FSSLVersion.Major))) & 255) == 0xfe && ((int)(((FSSLVersion.Minor))) & 255) == 0xff)
                  tls1SendEncrypted(TSSL3ContentType.ctApplicationData, TmpBuf, FTLS1ClientEpoch);
                else if (((int)(((FSSLVersion.Major))) & 255) == 3 && ((int)(((FSSLVersion.Minor))) & 255) == 0)
                  ssl3SendEncrypted(TSSL3ContentType.ctApplicationData, TmpBuf);
                else if (((int)(((FSSLVersion.Major))) & 255) == 2 && ((int)(((FSSLVersion.Minor))) & 255) == 0)
                  ssl2SendEncrypted(TmpBuf);
                Ptr = Ptr + ChunkSize;
                Size = Size - ChunkSize;
              }
            }
            else
              doSend(Buffer);
        }
        finally
        {
          this.leaveCS();
        }
    }
    finally
    {
      byte[][] tmpHolder = new byte[][] { TmpBuf };
      SBUtils.releaseArray(tmpHolder);
      TmpBuf = tmpHolder[0];
    }
  }

  /**
   * This procedure is used to send a part of data to the server.
   *
   * @param Buffer Data buffer.
   * @param StartIndex Start index in the data buffer.
   * @param Count Data block size.
   */
  public final void sendData(byte[] Buffer, int StartIndex, int Count)
  {
    byte[] TmpBuf;

    TmpBuf = new byte[0];
    try
    {
      // Exactly Count bytes are copied from StartIndex. A negative Count makes the array
      // allocation throw before anything is sent.
      TmpBuf = new byte[Count];
      SBUtils.sbMove(Buffer, StartIndex, TmpBuf, 0, Count);
      sendData(TmpBuf);
    }
    finally
    {
      byte[][] tmpHolder = new byte[][] { TmpBuf };
      SBUtils.releaseArray(tmpHolder);
      TmpBuf = tmpHolder[0];
    }
  }

  /**
   * This procedure sends an empty SSL record to the server.
   *
   */
  public final void sendEmptyDataPacket()
  {
    byte[] TmpBuf;

    TmpBuf = new byte[0];
    this.enterCS();
    try
    {
        // Unlike sendData with an empty buffer, this always produces one zero-length record when
        // SSL is enabled, using the same version dispatch.
        TmpBuf = new byte[0];
        if (!FEnabled)
          doSend(TmpBuf);
        else
        {
          if (((int)(((FSSLVersion.Major))) & 255) == 3 &&
              (((int)(((FSSLVersion.Minor))) & 255) >= 1) && (((int)(((FSSLVersion.Minor))) & 255) <= 3) ||
              (FUseDTLS && ((getOptions() & 2) == 2) && (((int)(((FSSLVersion.Major))) & 255) == 1) && (((int)(((FSSLVersion.Minor))) & 255) == 0)))
            tls1SendEncrypted(TSSL3ContentType.ctApplicationData, TmpBuf, FTLS1ClientEpoch);
          else if (FUseDTLS && ((int)(((FSSLVersion.Major))) & 255) == 0xfe && ((int)(((FSSLVersion.Minor))) & 255) == 0xff)
            tls1SendEncrypted(TSSL3ContentType.ctApplicationData, TmpBuf, FTLS1ClientEpoch);
          else if (((int)(((FSSLVersion.Major))) & 255) == 3 && ((int)(((FSSLVersion.Minor))) & 255) == 0)
            ssl3SendEncrypted(TSSL3ContentType.ctApplicationData, TmpBuf);
          else if (((int)(((FSSLVersion.Major))) & 255) == 2 && ((int)(((FSSLVersion.Minor))) & 255) == 0)
            ssl2SendEncrypted(TmpBuf);
        }
    }
    finally
    {
      byte[][] tmpHolder = new byte[][] { TmpBuf };
      SBUtils.releaseArray(tmpHolder);
      TmpBuf = tmpHolder[0];
      this.leaveCS();
    }
  }

  /**
   * Sends a heartbeat request to the peer if heartbeat requests are allowed.
   *
   * Returns:
   * <br /> <br />TRUE if heartbeat requests are allowed (and the request has been sent), FALSE otherwise.
   *
   */
  public final boolean sendKeepAlive()
  {
    byte[] Req;
    boolean result;

    Req = new byte[0];
    result = false;
    // The result mirrors FHeartbeatAllowRequest. When requests are not allowed, it returns false
    // without taking the lock or sending anything.
    result = FHeartbeatAllowRequest;
    if (!FHeartbeatAllowRequest)
    {
      return result;
    }
    this.enterCS();
    try
    {
      Req = createHeartbeatRequest();
      // The heartbeat always goes through the TLS record path, whatever the negotiated version.
      tls1SendEncrypted(TSSL3ContentType.ctHeartbeat, Req, FTLS1ClientEpoch);
    }
    finally
    {
      this.leaveCS();
      byte[][] reqHolder = new byte[][] { Req };
      SBUtils.releaseArray(reqHolder);
      Req = reqHolder[0];
    }
    return result;
  }

  /**
   * Validates the server certificate chain and, if the chain itself is valid, its top certificate
   * against the certificate storage.
   *
   */
  public final void internalValidate(TSBCertificateValidity[] Validity, int[] Reason)
  {
    TElCertificateValidityInfo Res;

    Res = new TElCertificateValidityInfo();
    this.enterCS();
    try
    {
      // A certificate storage, a chain and at least one certificate are all required. Otherwise
      // only Validity is set, and Reason is left as the caller passed it.
      if (FCertStorage != null && FChain != null && FChain.getCount() > 0)
      {
        Validity[0] = FChain.validate(Reason, SBUtils.dateTimeFromOADate(0));
        // The storage is consulted only when chain validation returns the first ordinal. Any other
        // result keeps the chain's own Validity and Reason.
        if (Validity[0].fpcOrdinal() == 0)
        {
          // The last certificate is the one checked against the storage. For a chain of 3 that is
          // index 2.
          FCertStorage.validate(FChain.getCertificate(FChain.getCount() - 1), SBUtils.dateTimeFromOADate(0)).fpcDeepCopy(Res);
          Validity[0] = Res.Validity;
          Reason[0] = Res.Reason;
        }
      }
      else
        Validity[0] = TSBCertificateValidity.cvStorageError;
    }
    finally
    {
      this.leaveCS();
    }
  }

  /**
   * This method is used to re-negotiate the SSL session, or resume a previously saved session.
   *
   */
  public final void resume()
  {
    SBUtils.checkLicenseKey();
    if(!SBUtils.getLicense().contains(TSBLicenseType.ltSSLC) && !SBUtils.getLicense().contains(TSBLicenseType.ltSSLS))
      throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");

    if (((SBUtils.getVersion() != 0) || 
      (system.fpc_unicodestr_compare_equal(SBUtils.getUserName(), SBUtils.getCompanyName()) != 0)) && 
      (FEnabled))
    {
      SBSSLClient.tickCounter();
    }
    this.enterCS();
    try
    {
      // Resume resets less than open does: peer extensions, the chain, cipher state and the
      // session ticket are left as they are.
      FTotalBytesSent = 0;
      FTotalBytesReceived = 0;
      FConnectionOpened = false;
      FSecureHandshake = false;
      FClientCertificates.clear();
      FClientRawKeys.clear();
      FExtensions.clearAcceptableCAs();
      FPSKIdentityHint = new byte[0];
      FHandshakeSpool = new byte[0];

      if (FUseDTLS)
      {
        FTLS1ClientSeqNum = 0;
        FTLS1ServerSeqNum = 0;
        FTLS1PrevClientSeqNum = 0;
        FDTLSCookie = new byte[0];
        FTLS1ClientEpoch = 0;
        FTLS1ServerEpoch = 0;
        FDTLSHandshakeMessageSeq = 0;
        // The incoming handshake sequence restarts at -1, one below the outgoing start of 0.
        FDTLSIncomingHandshakeMessageSeq = -1;
        FDTLSHelloVerifyRequestReceived = false;
        if (FDTLSRetransmissionTimer != null)
          FDTLSRetransmissionTimer.setInterval(getTimerValue());
      }

      if (FUseDTLS)
      {
        dtlsResetPacketWindow();
        dtlsResetPrevPacketWindow();
      }

      if (!FEnabled)
      {
        FActive = true;
        FConnectionOpened = true;
        FConnectionInfo.initializeNonSecure();
        doOpenConnection();
      }
      else
      {
        // Only close(true) sets FSessionClosed in this class, and resume does not clear it.
        // Resuming without it throws.
        if (FSessionClosed)
        {
          FRenegotiating = true;
          FByteHandshakeBufferIndex = 0;
          switch (FVersion)
          {
            case 1:
              ssl2SendClientHello();
              break;
            case 2:
              ssl3SendClientHello();
              break;
            case 4:
            case 8:
            case 16:
              // Under DTLS the hello is sent between dtlsInitFlight and dtlsFlushFlight, so it
              // goes out as one flight.
              if (FUseDTLS)
                dtlsInitFlight();
              tls1SendClientHello(false);
              if (FUseDTLS)
                dtlsFlushFlight();
              break;
            
          }
        }
        else
          throw new EElSecureClientError("Cannot renegotiate");
      }
    }
    finally
    {
      this.leaveCS();
    }
  }
	
	/**
	 * Copies another client's negotiated state into this one so its session can be resumed:
	 * version, per-suite settings, session ticket, and the ID, master secret and suite of the
	 * source's current version. Only this client's lock is taken, so the source must not change
	 * during the call.
	 */
	public final void join(TElSSLClient ElSecureClient) {
		int I;
		SBUtils.checkLicenseKey();
		// Either an SSL client or an SSL server license is enough; without both this throws before
		// any state is touched.
		if (!SBUtils.getLicense().contains(TSBLicenseType.ltSSLC) && !SBUtils.getLicense().contains(TSBLicenseType.ltSSLS))
			throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
		enterCS();
		try {
			super.FVersion = ElSecureClient.getCurrentVersion();
			super.FVersions = ElSecureClient.getVersions();
			// Copies the source's version record into this client's FSSLVersion.
			ElSecureClient.FSSLVersion.fpcDeepCopy(super.FSSLVersion);
			FSessionClosed = true;
			FSessionTicket = SBUtils.cloneArray(ElSecureClient.FSessionTicket);
			// The bound is inclusive, so 233 suite slots (0 to 232) are copied.
			for(I = 0; I <= 232; I++)
			{
			    setCipherSuite(((short)I), ElSecureClient.getCipherSuite((short)I));
		    
			}
			// Version value 1 takes the SSL2 path. Here ssl2Initialize runs before the copy,
			// whereas the other branches initialize after it.
			if (ElSecureClient.getCurrentVersion() == 1) {
				ssl2Initialize();
				// A null source ID or key yields a copy of length 0 instead of a
				// NullPointerException.
				FSSL2SessionID = SBStrUtils.copy(ElSecureClient.FSSL2SessionID, 0, ElSecureClient.FSSL2SessionID != null ? ElSecureClient.FSSL2SessionID.length : 0);
				FSSL2MasterKey = SBStrUtils.copy(ElSecureClient.FSSL2MasterKey, 0, ElSecureClient.FSSL2MasterKey != null ? ElSecureClient.FSSL2MasterKey.length : 0);
				ElSecureClient.FSSL2CurrentCipherSuite.fpcDeepCopy(FSSL2CurrentCipherSuite);
			} 
			else if (super.FVersion == 2) {
				// Resizes the destination to the source ID length, or 0 when the source is null.
				FSSL3SessionID = (byte[])system.fpc_setlength_dynarr_generic(FSSL3SessionID,new byte[ElSecureClient.FSSL3SessionID != null ? ElSecureClient.FSSL3SessionID.length : 0],false, true);
				// The byte count is the destination length, which equals the source length after
				// the resize.
				SBUtils.sbMove( ElSecureClient.FSSL3SessionID,0, FSSL3SessionID,0, FSSL3SessionID != null ? FSSL3SessionID.length : 0);
				// Always moves 48 bytes, so both master-secret arrays must hold at least 48.
				SBUtils.sbMove( ElSecureClient.FSSL3MasterSecret,0, FSSL3MasterSecret,0, 48);
				ElSecureClient.FSSL3CurrentCipherSuite.fpcDeepCopy(FSSL3CurrentCipherSuite);
				ssl3Init();
			} 
			else if (((super.FVersion == 4) || (super.FVersion == 8) || (super.FVersion == 16))) {
				FTLS1SessionID = (byte[])system.fpc_setlength_dynarr_generic(FTLS1SessionID,new byte[ElSecureClient.FTLS1SessionID != null ? ElSecureClient.FTLS1SessionID.length : 0],false, true);
				SBUtils.sbMove(ElSecureClient.FTLS1SessionID,0, FTLS1SessionID,0, FTLS1SessionID != null ? FTLS1SessionID.length : 0);
				SBUtils.sbMove(ElSecureClient.FTLS1MasterSecret,0,FTLS1MasterSecret,0,48);
				ElSecureClient.FTLS1CurrentCipherSuite.fpcDeepCopy(FTLS1CurrentCipherSuite);
				// Only the TLS branch carries the maximum fragment length over.
				FMaxFragmentLength = ElSecureClient.FMaxFragmentLength;
				tls1Init();
			}
		} finally 
		{
			leaveCS();
		}
	}
	
	/**
	 * Starts a new handshake on a live connection. Throws if inactive or on version value 1, the
	 * SSL2 path.
	 */
	public final void renegotiateCiphers() {
		if (!getActive())
			throw new EElSecureClientError("Session closed, ciphers cannot be renegotiated");
		if (super.FVersion == 1)
			throw new EElSecureClientError("Action is unsupported by current protocol version");
		enterCS();
		try {
			((TElCustomCertStorage)FClientCertificates).clear();
			FClientRawKeys.clear();
			FExtensions.clearAcceptableCAs();
			FPSKIdentityHint = new byte[0];
			FHandshakeSpool = new byte[0];
			// Reset the extensions received from the server.
			FPeerExtensions.clear();
			FPeerExtensions.disableAll();
			FDTLSHandshakeMessageSeq = 0;
			FDTLSCookie = new byte[0];
			FSecureHandshake = true;
			FByteHandshakeBufferIndex = 0;
			FRenegotiating = false;
			// When encryption is disabled, no hello is sent; the connection is reopened as
			// non-secure instead.
			if (!super.FEnabled) {
				super.FActive = true;
				FConnectionOpened = true;
				super.FConnectionInfo.initializeNonSecure();
				doOpenConnection();
			} else if (super.FVersion == 2) {
				ssl3GetCipherSuites();
				ssl3SendClientHello();
			} else if ((super.FVersion == 4) || (super.FVersion == 8) || (super.FVersion == 16)) {
				// If the current suite's real hash size equals its full size, truncated HMAC is
				// turned off for the new hello.
				if (FTLS1CurrentCipherSuite.RealHashSize == FTLS1CurrentCipherSuite.HashSize)
					((TElCustomSSLExtensions)FExtensions).getTruncatedHMAC().setEnabled(false);
				tls1GetCipherSuites();
				// For DTLS the retransmission timer is reset, and the ClientHello is queued
				// between dtlsInitFlight and dtlsFlushFlight so it goes out as one flight.
				if (super.FUseDTLS) {
					if (super.FDTLSRetransmissionTimer != null) {
						super.FDTLSRetransmissionTimer.setInterval(getTimerValue());
					}
					dtlsInitFlight();
				}
				tls1SendClientHello(false);
				if (super.FUseDTLS)
					dtlsFlushFlight();
			}
		} finally {
			leaveCS();
		}
	}

	/**
	 * Every change to the server certificate type list, including delete and clear, enables the
	 * extension and sets its type to 9.
	 */
	public final void addCertificateType(TElSSLCertificateType C_Type) {
		((TElCustomSSLExtension)FExtensions.getServerCertificateType()).setEnabled(true);
		FExtensions.getServerCertificateType().addCertType(C_Type);
		((TElCustomSSLExtension)FExtensions.getServerCertificateType()).setExtensionType(9);
	}

	public final void delCertificateType(TElSSLCertificateType C_Type) {
		((TElCustomSSLExtension)FExtensions.getServerCertificateType()).setEnabled(true);
		FExtensions.getServerCertificateType().delCertType(C_Type);
		((TElCustomSSLExtension)FExtensions.getServerCertificateType()).setExtensionType(9);
	}

	/**
	 * Reads the list count without enabling the extension.
	 */
	public final int getCertTypesCount() {
		int result = 0;
		result = FExtensions.getServerCertificateType().getCertTypesCount();
		return result;
	}

	public final void clearCertificateType() {
		((TElCustomSSLExtension)FExtensions.getServerCertificateType()).setEnabled(true);
		FExtensions.getServerCertificateType().clearCertTypes();
		((TElCustomSSLExtension)FExtensions.getServerCertificateType()).setExtensionType(9);
	}

	/**
	 * Client-side counterpart: every change enables the extension and sets its type to 19.
	 */
	public final void addClientCertificateType(TElSSLCertificateType C_Type) {
		((TElCustomSSLExtension)FExtensions.getClientCertificateType()).setEnabled(true);
		FExtensions.getClientCertificateType().addCertType(C_Type);
		((TElCustomSSLExtension)FExtensions.getClientCertificateType()).setExtensionType(19);
	}

	public final void delClientCertificateType(TElSSLCertificateType C_Type) {
		((TElCustomSSLExtension)FExtensions.getClientCertificateType()).setEnabled(true);
		FExtensions.getClientCertificateType().delCertType(C_Type);
		((TElCustomSSLExtension)FExtensions.getClientCertificateType()).setExtensionType(19);
	}

	public final int getClientCertTypesCount() {
		int result = 0;
		result = FExtensions.getClientCertificateType().getCertTypesCount();
		return result;
	}

	public final void clearClientCertificateType() {
		((TElCustomSSLExtension)FExtensions.getClientCertificateType()).setEnabled(true);
		FExtensions.getClientCertificateType().clearCertTypes();
		((TElCustomSSLExtension)FExtensions.getClientCertificateType()).setExtensionType(19);
	}

	/**
	 * Same result as getCertType; the remaining indexed accessors below also duplicate the plain
	 * get/set methods.
	 */
	public final TElSSLCertificateType tElSSLClient$CertTypes$public$getter$470(int Index) {
		TElSSLCertificateType result = TElSSLCertificateType.ctX509;
		result = fGetCertType(Index);
		return result;
	}

	public final void tElSSLClient$CertTypes$public$setter$471(int Index, TElSSLCertificateType Value) {
		fSetCertType(Index,Value);
	}

	public final TElSSLCertificateType tElSSLClient$ClientCertTypes$public$getter$474(int Index) {
		TElSSLCertificateType result = TElSSLCertificateType.ctX509;
		result = fGetClientCertType(Index);
		return result;
	}

	public final void tElSSLClient$ClientCertTypes$public$setter$475(int Index, TElSSLCertificateType Value) {
		fSetClientCertType(Index, Value);
	}

	public final boolean tElSSLClient$ECCurves$public$getter$478(int Index) {
		boolean result = false;
		result = fGetECCurves(Index);
		return result;
	}

	public final void tElSSLClient$ECCurves$public$setter$479(int Index, boolean Enabled) {
		fSetECCurves(Index, Enabled);
	}

	public final boolean tElSSLClient$ECPoints$public$getter$482(int Index) {
		boolean result = false;
		result = fGetECPoints(Index);
		return result;
	}

	public final void tElSSLClient$ECPoints$public$setter$483(int Index, boolean Enabled) {
		fSetECPoints(Index, Enabled);
	}

	public final TElSSLCertificateType getCertType(int Index) {
		TElSSLCertificateType result = TElSSLCertificateType.ctX509;
		result = fGetCertType(Index);
		return result;
	}

	public final void setCertType(int Index, TElSSLCertificateType Value) {
		fSetCertType(Index, Value);
	}

	public final TElSSLCertificateType getClientCertType(int Index) {
		TElSSLCertificateType result = TElSSLCertificateType.ctX509;
		result = fGetClientCertType(Index);
		return result;
	}

	public final void setClientCertType(int Index, TElSSLCertificateType Value) {
		fSetClientCertType(Index, Value);
	}

	public final void setECCurves(int Index, boolean Enabled) {
		fSetECCurves(Index, Enabled);
	}

	public final void setECPoints(int Index, boolean Enabled) {
		fSetECPoints(Index, Enabled);
	}

	/**
	 * When false, renegotiateCiphers opens a non-secure connection instead of handshaking.
	 */
	public boolean getEnabled() {
		boolean result = false;
		result = super.FEnabled;
		return result;
	}

	public void setEnabled(boolean Value) {
		super.FEnabled = Value;
	}

	public TElCustomCryptoProviderManager getCryptoProviderManager() {
		TElCustomCryptoProviderManager result = null;
		result = FCryptoProviderManager;
		return result;
	}

	public TSBCertificateTypeExtension getUsedCertificateTypeExtension() {
		TSBCertificateTypeExtension result = TSBCertificateTypeExtension.cteAuto;
		result = FUsedCertificateTypeExtension;
		return result;
	}

	public void setUsedCertificateTypeExtension(TSBCertificateTypeExtension Value) {
		FUsedCertificateTypeExtension = Value;
	}

	public boolean getUseExtendedMasterSecret() {
		boolean result = false;
		result = FUseExtendedMasterSecret;
		return result;
	}

	public void setUseExtendedMasterSecret(boolean Value) {
		FUseExtendedMasterSecret = Value;
	}

	/**
	 * Returns a new holder filled from the stored one, so assigning into the result leaves the
	 * stored handler unchanged. The same holds for the other event getters.
	 */
	public TSBCloseConnectionEvent getOnCloseConnection() {
		TSBCloseConnectionEvent result = new TSBCloseConnectionEvent();
		FOnCloseConnection.fpcDeepCopy(result);
		return result;
	}

	/**
	 * Copies the argument into the existing field object rather than replacing it. The argument
	 * must not be null, and the same holds for the other event setters.
	 */
	public void setOnCloseConnection(TSBCloseConnectionEvent Value) {
		Value.fpcDeepCopy(FOnCloseConnection);
	}

	public TSBChooseCertificateEvent getOnCertificateChoose() {
		TSBChooseCertificateEvent result = new TSBChooseCertificateEvent();
		FOnCertificateChoose.fpcDeepCopy(result);
		return result;
	}

	public void setOnCertificateChoose(TSBChooseCertificateEvent Value) {
		Value.fpcDeepCopy(FOnCertificateChoose);
	}

	public TSBCertificateNeededEvent getOnCertificateNeeded() {
		TSBCertificateNeededEvent result = new TSBCertificateNeededEvent();
		FOnCertificateNeeded.fpcDeepCopy(result);
		return result;
	}

	public void setOnCertificateNeeded(TSBCertificateNeededEvent Value) {
		Value.fpcDeepCopy(FOnCertificateNeeded);
	}

	public TSBCertificateNeededExEvent getOnCertificateNeededEx() {
		TSBCertificateNeededExEvent result = new TSBCertificateNeededExEvent();
		FOnCertificateNeededEx.fpcDeepCopy(result);
		return result;
	}

	public void setOnCertificateNeededEx(TSBCertificateNeededExEvent Value) {
		Value.fpcDeepCopy(FOnCertificateNeededEx);
	}

	public TSBCertificateStatusEvent getOnCertificateStatus() {
		TSBCertificateStatusEvent result = new TSBCertificateStatusEvent();
		FOnCertificateStatus.fpcDeepCopy(result);
		return result;
	}

	public void setOnCertificateStatus(TSBCertificateStatusEvent Value) {
		Value.fpcDeepCopy(FOnCertificateStatus);
	}

	public TSBClientKeyNeededEvent getOnKeyNeeded() {
		TSBClientKeyNeededEvent result = new TSBClientKeyNeededEvent();
		FOnKeyNeeded.fpcDeepCopy(result);
		return result;
	}

	public void setOnKeyNeeded(TSBClientKeyNeededEvent Value) {
		Value.fpcDeepCopy(FOnKeyNeeded);
	}

	public TSBRenegotiationRequestEvent getOnRenegotiationRequest() {
		TSBRenegotiationRequestEvent result = new TSBRenegotiationRequestEvent();
		FOnRenegotiationRequest.fpcDeepCopy(result);
		return result;
	}

	public void setOnRenegotiationRequest(TSBRenegotiationRequestEvent Value) {
		Value.fpcDeepCopy(FOnRenegotiationRequest);
	}

	public TElCustomCertStorage getCertStorage() {
		TElCustomCertStorage result = null;
		result = FCertStorage;
		return result;
	}

	public TElCustomCertStorage getClientCertStorage() {
		TElCustomCertStorage result = null;
		result = FClientCertStorage;
		return result;
	}

	public TElKeyMaterialStorage getClientRawKeyStorage() {
		TElKeyMaterialStorage result = null;
		result = FClientRawKeyStorage;
		return result;
	}

	public TElClientSSLExtensions getExtensions() {
		TElClientSSLExtensions result = null;
		result = FExtensions;
		return result;
	}

	public TElServerSSLExtensions getPeerExtensions() {
		TElServerSSLExtensions result = null;
		result = FPeerExtensions;
		return result;
	}

	public String getSRPUsername() {
		String result = "";
		result = FSRPUsername;
		return result;
	}

	public String getSRPPassword() {
		String result = "";
		result = FSRPPassword;
		return result;
	}

	public void setSRPPassword(String Value) {
		FSRPPassword = Value;
	}
	public static void fpc_init_typed_consts_helper() {
		
	}
	
	/**
	 * Unchecked cast to T lets any Throwable, checked ones included, be thrown without a throws
	 * clause. The method never returns normally.
	 */
	private static <T extends Throwable> RuntimeException rethrow$(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}

class FlightProcessVars
{
	TElSSLClient self;
}
