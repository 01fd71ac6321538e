package ObnoRix.SSLClient;

import ObnoRix.Base.SBStrUtils;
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

public class TElSSLClient extends TElSSLClass { 

 //SSL2
  protected byte[] FSSL2Challenge;
  protected byte[] FSSL2ClientReadKey;
  protected int FSSL2ClientSequenceNumber;
  protected byte[] FSSL2ClientWriteKey;
  protected byte[] FSSL2ConnectionID;
  protected TSSL2CipherSuite FSSL2CurrentCipherSuite;
  protected byte[] FSSL2MasterKey;
  protected byte FSSL2PaddingLength;
  protected int FSSL2ServerSequenceNumber;
  protected TSSL2State FSSL2State;

  protected TElSymmetricCrypto FInputCrypto;
  protected TElSymmetricCrypto FOutputCrypto;
  protected TElSymmetricKeyMaterial FInputKeyMaterial;
  protected TElSymmetricKeyMaterial FOutputKeyMaterial;

  protected boolean FSessionClosed;

  protected TElCustomCryptoProviderManager FCryptoProviderManager;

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


}
