package ObnoRix.SSLClient;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.SBX509;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElASN1SimpleTag;
import ObnoRix.Base.TElAlgorithmIdentifier;
import ObnoRix.Base.TElDHKeyMaterial;
import ObnoRix.Base.TElDSAKeyMaterial;
import ObnoRix.Base.TElECKeyMaterial;
import ObnoRix.Base.TElKeyMaterial;
import ObnoRix.Base.TElMemoryCertStorage;
import ObnoRix.Base.TElPublicKeyMaterial;
import ObnoRix.Base.TElRSAKeyMaterial;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TElX509CertificateChain;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.SSLCommon.SBSSLCommon;
import ObnoRix.SSLCommon.TElCustomSSLExtension;
import ObnoRix.SSLCommon.TElSSLCertificateTypeHandler;
import ObnoRix.SSLCommon.TElSSLClass;
import ObnoRix.SSLCommon.TElServerSSLExtensions;
import ObnoRix.SSLCommon.TSBAlertDescription;
import ObnoRix.SSLCommon.TSBAlertLevel;
import ObnoRix.SSLCommon.TSBCloseReason;
import org.freepascal.rtl.system;

public class TElSSLClient extends TElSSLClass {
  protected TElRSAKeyMaterial FRSAParams;

  protected TElDHKeyMaterial FDHParams;

  protected TElDSAKeyMaterial FDSSParams;

  protected TElECKeyMaterial FECParams;

  protected TSSL3State FTLS1State;

  protected boolean FNegotiationFailed;

  protected boolean FRenegotiating;

  protected TElServerSSLExtensions FPeerExtensions;

  protected TElX509CertificateChain FChain;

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

}
