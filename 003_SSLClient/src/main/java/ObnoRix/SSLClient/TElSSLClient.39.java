package ObnoRix.SSLClient;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElDHKeyMaterial;
import ObnoRix.Base.TElDSAKeyMaterial;
import ObnoRix.Base.TElECKeyMaterial;
import ObnoRix.Base.TElKeyMaterialStorage;
import ObnoRix.Base.TElMemoryCertStorage;
import ObnoRix.Base.TElRSAKeyMaterial;
import ObnoRix.Base.TElSRPKeyMaterial;
import ObnoRix.Base.TElSymmetricCrypto;
import ObnoRix.Base.TElSymmetricKeyMaterial;
import ObnoRix.Base.TZlibContext;
import ObnoRix.SSLCommon.SBSSLCommon;
import ObnoRix.SSLCommon.TElClientSSLExtensions;
import ObnoRix.SSLCommon.TElSSLClass;
import ObnoRix.SSLCommon.TElSSLConnectionInfo;
import ObnoRix.SSLCommon.TElServerSSLExtensions;
import ObnoRix.SSLCommon.TSBCertificateTypeExtension;
import ObnoRix.SSLCommon.TSBCloseConnectionEvent;
import ObnoRix.SSLCommon.TSBRenegotiationAttackPreventionMode;
import ObnoRix.SSLCommon.TSBRenegotiationRequestEvent;
import ObnoRix.SSLCommon.TSSLVersion;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElSSLClient extends TElSSLClass
{

    /**
     * ServerVersion.
     */
    protected TSSLVersion FSSLServerVersion;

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

    protected TSBCertificateTypeExtension FUsedCertificateTypeExtension;

    protected byte[] FByteBuffer;

    protected byte[] FOutBuffer;

    protected byte[] FByteHandshakeBuffer;

    protected byte[] FHandshakeBufferToSecret;

    protected byte[] FTmpBuffer;

    protected TSSL2CipherSuite FSSL2CurrentCipherSuite;

    protected byte[] FSSL2InitVector;

    protected byte[] FSSL2SessionID;

    /**
     * InputCrypto.
     */
    protected TElSymmetricCrypto FInputCrypto;

    /**
     * OutputCrypto.
     */
    protected TElSymmetricCrypto FOutputCrypto;

    /**
     * InputKeyMaterial.
     */
    protected TElSymmetricKeyMaterial FInputKeyMaterial;

    /**
     * OutputKeyMaterial.
     */
    protected TElSymmetricKeyMaterial FOutputKeyMaterial;

    /**
     * PrevInputCrypto.
     */
    protected TElSymmetricCrypto FPrevInputCrypto;

    /**
     * PrevInputKeyMaterial.
     */
    protected TElSymmetricKeyMaterial FPrevInputKeyMaterial;

    /**
     * PrevOutputCrypto.
     */
    protected TElSymmetricCrypto FPrevOutputCrypto;

    /**
     * PrevOutputKeyMaterial.
     */
    protected TElSymmetricKeyMaterial FPrevOutputKeyMaterial;

    /**
     * SSL3ClientRandom.
     */
    protected byte[] FSSL3ClientRandom;

    /**
     * SSL3ServerRandom.
     */
    protected byte[] FSSL3ServerRandom;

    /**
     * SSL3PreMasterSecret.
     */
    protected byte[] FSSL3PreMasterSecret;

    /**
     * SSL3MasterSecret.
     */
    protected byte[] FSSL3MasterSecret;

    /**
     * SSL3CurrentCipherSuite.
     */
    protected TSSL3CipherSuite FSSL3CurrentCipherSuite;

    /**
     * SSL3PrevCipherSuite.
     */
    protected TSSL3CipherSuite FSSL3PrevCipherSuite;

    /**
     * SSL3SessionID.
     */
    protected byte[] FSSL3SessionID;

    /**
     * TLS1ClientRandom.
     */
    protected byte[] FTLS1ClientRandom;

    /**
     * TLS1ServerRandom.
     */
    protected byte[] FTLS1ServerRandom;

    /**
     * TLS1SessionID.
     */
    protected byte[] FTLS1SessionID;

    /**
     * TLS1PreMasterSecret.
     */
    protected byte[] FTLS1PreMasterSecret;

    /**
     * TLS1MasterSecret.
     */
    protected byte[] FTLS1MasterSecret;

    /**
     * TLS1CurrentCipherSuite.
     */
    protected TSSL3CipherSuite FTLS1CurrentCipherSuite;

    /**
     * TLS1PrevCipherSuite.
     */
    protected TSSL3CipherSuite FTLS1PrevCipherSuite;

    /**
     * TLS1ServerVersion.
     */
    protected TSSLVersion FTLS1ServerVersion;

    /**
     * DTLSVersionID.
     */
    protected TSSLVersion FDTLSVersionID;

    /**
     * TLS1ZlibInputCtx.
     */
    protected TZlibContext FTLS1ZlibInputCtx;

    /**
     * TLS1ZlibOutputCtx.
     */
    protected TZlibContext FTLS1ZlibOutputCtx;

    /**
     * ZlibInputInitialized.
     */
    protected boolean FZlibInputInitialized;

    /**
     * ZlibOutputInitialized.
     */
    protected boolean FZlibOutputInitialized;

    protected TElMemoryCertStorage FClientCertificates;

    protected TElKeyMaterialStorage FClientRawKeys;

    protected TElClientSSLExtensions FExtensions;

    protected TElServerSSLExtensions FPeerExtensions;

    protected int FMaxFragmentLength;

    protected int FCertHashAlgorithm;

    protected int FClientCertHashAlgorithm;
    protected String FSRPUsername;
    protected String FSRPPassword;

    /**
     * SessionTicket.
     */
    protected byte[] FSessionTicket;

    /**
     * UseExtendedMasterSecret.
     */
    protected boolean FUseExtendedMasterSecret;

    protected final void init()
    {
        int I = 0;
        // Working buffers of 65536 bytes are taken from the shared SSL memory manager rather than
        // allocated directly.
        FByteBuffer = (byte[])(SBSSLCommon.sslMemoryManager().getArray(65536));
        FOutBuffer = (byte[])(SBSSLCommon.sslMemoryManager().getArray(65536));
        FByteHandshakeBuffer = (byte[])(SBSSLCommon.sslMemoryManager().getArray(65536));
        FHandshakeBufferToSecret = (byte[])(SBSSLCommon.sslMemoryManager().getArray(65536));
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
        FTmpBuffer = (byte[])(SBSSLCommon.sslMemoryManager().getArray(65536));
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
            result = ((TElSSLClass)(this)).FDatagramSize - 13 - (((FTLS1CurrentCipherSuite.IVSize & 0xff) << 1) + ((int)(FTLS1CurrentCipherSuite.HashSize & 0xff)));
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
        if ((FTmpBuffer != null ? (int)(FTmpBuffer.length) : (int)(0)) < Needed)
        {
            byte[][] baTmp4 = new byte[1][];
            system.fpc_initialize_array_dynarr(baTmp4, 0);
            baTmp4[0] = FTmpBuffer;
            // The old array goes back to the memory manager before the larger one is requested.
            SBSSLCommon.sslMemoryManager().releaseArray(baTmp4);
            FTmpBuffer = baTmp4[0];
            FTmpBuffer = (byte[])(SBSSLCommon.sslMemoryManager().getArray(Needed));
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

}
