package ObnoRix.SSLClient;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBRandom;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.SBZlib;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElCustomCryptoProvider;
import ObnoRix.Base.TElCustomCryptoProviderManager;
import ObnoRix.Base.TElHMACKeyMaterial;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElSymmetricCrypto;
import ObnoRix.Base.TElSymmetricCryptoFactory;
import ObnoRix.Base.TElSymmetricKeyMaterial;
import ObnoRix.Base.TSBSymmetricCipherPadding;
import ObnoRix.Base.TSBSymmetricCryptoMode;
import ObnoRix.Base.TZlibContext;
import ObnoRix.SSLCommon.SBSSLCommon;
import ObnoRix.SSLCommon.SBSSLConstants;
import ObnoRix.SSLCommon.TElSSLClass;
import ObnoRix.SSLCommon.TSBAlertDescription;
import ObnoRix.SSLCommon.TSBCloseReason;
import org.freepascal.rtl.system;

public class TElSSLClient extends TElSSLClass
{
  protected byte[] FByteHandshakeBuffer;

  protected int FByteHandshakeBufferIndex;

  protected TElSymmetricCrypto FInputCrypto;

  protected byte[] FInputGCMNonce;

  protected TElSymmetricKeyMaterial FInputKeyMaterial;

  protected TSSL3CipherSuite[] FTLS1CipherSuites;

  protected byte[] FTLS1MasterSecret;

  protected byte[] FTLS1ServerWriteMACSecret;

  protected byte[] FTLS1TempServerWriteMACSecret;

  protected byte[] FTLS1ServerWriteKey;

  protected byte[] FTLS1ServerWriteIV;

  protected TSSL3CipherSuite FTLS1CurrentCipherSuite;

  protected TSSL3CipherSuite FTLS1PrevCipherSuite;

  protected TZlibContext FTLS1ZlibInputCtx;

  protected boolean FSecureHandshake;

  protected TElCustomCryptoProviderManager FCryptoProviderManager;
  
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

}
