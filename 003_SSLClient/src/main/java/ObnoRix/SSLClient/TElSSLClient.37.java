package ObnoRix.SSLClient;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.SBX509;
import ObnoRix.Base.TElDHKeyMaterial;
import ObnoRix.Base.TElDSAKeyMaterial;
import ObnoRix.Base.TElECKeyMaterial;
import ObnoRix.Base.TElMemoryCertStorage;
import ObnoRix.Base.TElRSAKeyMaterial;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TElX509CertificateChain;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBInteger;
import ObnoRix.SSLCommon.SBSSLCommon;
import ObnoRix.SSLCommon.TElDTLSFlightItem;
import ObnoRix.SSLCommon.TElSSLClass;
import ObnoRix.SSLCommon.TSBAlertDescription;
import ObnoRix.SSLCommon.TSBAlertLevel;
import ObnoRix.SSLCommon.TSBCloseReason;
import ObnoRix.SSLCommon.TSBReceiveState;
import ObnoRix.SSLCommon.TSSL3ContentType;
import ObnoRix.SSLCommon.TSSLVersion;
import org.freepascal.rtl.system;

public class TElSSLClient extends TElSSLClass {
    protected boolean FConnectionOpened;
    protected TElRSAKeyMaterial FRSAParams;
    protected TElDHKeyMaterial FDHParams;
    protected TElDSAKeyMaterial FDSSParams;
    protected TElECKeyMaterial FECParams;
    protected byte[] FECKey;
    protected int FECCurve;
    protected byte[] FByteBuffer;
    protected int FByteBufferIndex;
    protected int FByteBufferNeeded;
    protected byte FSSL2PaddingLength;
    protected TSBReceiveState FSSL2ReceiveState;
    protected short FSSL2RecordLength;
    protected TSBReceiveState FSSL3ReceiveState;
    protected short FSSL3RecordLength;
    protected TSSL3ContentType FSSL3RecordType;
    protected long FTLS1ClientSeqNum;
    protected long FTLS1ServerSeqNum;
    protected long FTLS1PrevClientSeqNum;
    protected int FTLS1ClientEpoch;
    protected TSBReceiveState FTLS1ReceiveState;
    protected short FTLS1RecordLength;
    protected TSSL3ContentType FTLS1RecordType;
    protected TSSLVersion FDTLSVersionID;
    protected boolean FKeyAvailable;
    protected boolean FRenegotiating;
    protected TElMemoryCertStorage FClientCertificates;
    protected int FCertHashAlgorithm;
    protected TElX509CertificateChain FChain;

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
                    FSSL2PaddingLength = (byte)FByteBuffer[2];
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

}
