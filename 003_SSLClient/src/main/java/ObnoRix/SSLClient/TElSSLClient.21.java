package ObnoRix.SSLClient;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomCryptoProvider;
import ObnoRix.Base.TElDSAKeyMaterial;
import ObnoRix.Base.TElDSAPublicKeyCrypto;
import ObnoRix.Base.TElECDSAPublicKeyCrypto;
import ObnoRix.Base.TElECKeyMaterial;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElKeyMaterial;
import ObnoRix.Base.TElPublicKeyCrypto;
import ObnoRix.Base.TElRSAKeyMaterial;
import ObnoRix.Base.TElRSAPublicKeyCrypto;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TSBRSAPublicKeyCryptoType;
import ObnoRix.SSLCommon.SBSSLCommon;
import ObnoRix.SSLCommon.TElCustomSSLExtension;
import ObnoRix.SSLCommon.TElCustomSSLExtensions;
import ObnoRix.SSLCommon.TElSSLCertificateTypeHandler;
import ObnoRix.SSLCommon.TElSSLClass;
import ObnoRix.SSLCommon.TSBAlertDescription;
import ObnoRix.SSLCommon.TSBAlertLevel;
import ObnoRix.SSLCommon.TSBCloseReason;
import ObnoRix.SSLCommon.TSSL3HandshakeType;

public class TElSSLClient extends TElSSLClass {

/**
 * Builds and sends the CertificateVerify body. The body is assembled in FOutBuffer from index 9,
 * then J bytes are copied out and sent. The layout is an optional 2-byte algorithm prefix (only
 * when FVersion is 16), a 2-byte big-endian signature length, then the signature. On a fatal alert
 * path the method returns without sending anything.
 */
protected final void tls1SendCertificateVerify()
{
    // NestedVars carries $self so the nested chooseHashAlgorithm and translateHashAlgorithm
    // helpers can reach this instance.
    $SBSSLClient$$_fpc_nestedvars$346 NestedVars = new $SBSSLClient$$_fpc_nestedvars$346();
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

    NestedVars.$self = this;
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
                HashAlg = $tls1SendCertificateVerify$1430$chooseHashAlgorithm(NestedVars, FClientCertHashAlgorithm);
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
                                FOutBuffer[9] = (byte)($tls1SendCertificateVerify$1430$translateHashAlgorithm(NestedVars, HashAlg) & 0xff); //hardcoded constant...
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
                                FOutBuffer[9] = (byte)($tls1SendCertificateVerify$1430$translateHashAlgorithm(NestedVars, 28929) & 0xff); //hardcoded constant...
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
                                      FOutBuffer[9] = (byte)($tls1SendCertificateVerify$1430$translateHashAlgorithm(NestedVars, HashAlg) & 0xff); //hardcoded constant...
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
                                    FOutBuffer[9] = (byte)($tls1SendCertificateVerify$1430$translateHashAlgorithm(NestedVars, HashAlg) & 0xff); //hardcoded constant...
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
                                    FOutBuffer[9] = (byte)($tls1SendCertificateVerify$1430$translateHashAlgorithm(NestedVars, 28929) & 0xff); //hardcoded constant...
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
}
