package ObnoRix.SSLClient;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomCryptoProvider;
import ObnoRix.Base.TElCustomCryptoProviderManager;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElSymmetricCrypto;
import ObnoRix.Base.TElSymmetricCryptoFactory;
import ObnoRix.Base.TElSymmetricKeyMaterial;
import ObnoRix.Base.TSBSymmetricCipherPadding;
import ObnoRix.Base.TSBSymmetricCryptoMode;
import ObnoRix.SSLCommon.SBSSLCommon;
import ObnoRix.SSLCommon.TElSSLClass;
import ObnoRix.SSLCommon.TSBAlertDescription;
import ObnoRix.SSLCommon.TSBCloseReason;
import org.freepascal.rtl.system;

public class TElSSLClient extends TElSSLClass
{
  
  protected TElSymmetricCrypto FInputCrypto;
  
  protected TElSymmetricCrypto FOutputCrypto;
  
  protected TElSymmetricKeyMaterial FInputKeyMaterial;
  
  protected TElSymmetricKeyMaterial FOutputKeyMaterial;
  
  
  protected byte[] FSSL3ClientRandom;
  
  protected byte[] FSSL3ServerRandom;
  
  protected byte[] FSSL3PreMasterSecret;
  
  protected byte[] FSSL3DHPreMasterSecret;
  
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
  
  protected long FSSL3ClientSeqNum;
  
  
  protected boolean FSecureHandshake;
  
  protected boolean FRenegotiating;
  
  
  protected TElCustomCryptoProviderManager FCryptoProviderManager;
  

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
  
}
