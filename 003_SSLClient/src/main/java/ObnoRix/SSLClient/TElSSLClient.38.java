package ObnoRix.SSLClient;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElCustomCryptoProviderManager;
import ObnoRix.Base.TElKeyMaterialStorage;
import ObnoRix.Base.TElMemoryCertStorage;
import ObnoRix.Base.TElPublicKeyMaterial;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TElX509CertificateChain;
import ObnoRix.Base.TNotifyEvent;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBString;
import ObnoRix.SSLCommon.EElSecureClientError;
import ObnoRix.SSLCommon.TElClientSSLExtensions;
import ObnoRix.SSLCommon.TElSSLCertificateType;
import ObnoRix.SSLCommon.TElSSLClass;
import ObnoRix.SSLCommon.TSBCertificateTypeExtension;
import ObnoRix.SSLCommon.TSBCertificateValidateEvent;
import ObnoRix.SSLCommon.TSBCloseConnectionEvent;
import ObnoRix.SSLCommon.TSBCloseReason;
import ObnoRix.SSLCommon.TSBDataEvent;
import ObnoRix.SSLCommon.TSBErrorEvent;
import ObnoRix.SSLCommon.TSBOpenConnectionEvent;
import ObnoRix.SSLCommon.TSBRawPublicKeyValidateEvent;
import ObnoRix.SSLCommon.TSBReceiveEvent;
import ObnoRix.SSLCommon.TSBRenegotiationRequestEvent;
import ObnoRix.SSLCommon.TSBSendEvent;

import org.freepascal.rtl.system;

public class TElSSLClient extends TElSSLClass
{
  protected boolean FConnectionOpened;
  protected boolean FIsShuttingDown;
  protected TSBCloseConnectionEvent FOnCloseConnection;
  protected TSBChooseCertificateEvent FOnCertificateChoose;
  protected TSBCertificateNeededEvent FOnCertificateNeeded;
  protected TSBCertificateNeededExEvent FOnCertificateNeededEx;
  protected TSBRawPublicKeyNeededEvent FOnRawPublicKeyNeeded;
  protected TSBClientKeyNeededEvent FOnKeyNeeded;
  protected TSBRenegotiationRequestEvent FOnRenegotiationRequest;
  protected TSBCertificateTypeExtension FUsedCertificateTypeExtension;
  protected int FByteBufferIndex;
  protected TSSL2CipherSuite FSSL2CurrentCipherSuite;
  protected TSSL3CipherSuite FSSL3CurrentCipherSuite;
  protected TSSL3State FSSL3State;
  protected TSSL3CipherSuite FTLS1CurrentCipherSuite;
  protected TSSL3State FTLS1State;
  protected boolean FSecureHandshake;
  protected TElCustomCertStorage FCertStorage;
  protected boolean FSessionClosed;
  protected TElCustomCertStorage FClientCertStorage;
  protected TElMemoryCertStorage FClientCertificates;
  protected TElKeyMaterialStorage FClientRawKeyStorage;
  protected TElKeyMaterialStorage FClientRawKeys;
  protected TElClientSSLExtensions FExtensions;
  protected String FSRPUsername;
  protected TElCustomCryptoProviderManager FCryptoProviderManager;
  protected TElX509CertificateChain FChain;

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
      if (((TSBReceiveEvent) (super.FOnReceive)).method.code != null)
      {
          ((TSBReceiveEvent) (super.FOnReceive)).invoke(this, Buffer[0], MaxSize, Written);
          if (TSBInteger.greater(Written, 0))
              super.FTotalBytesReceived = TSBInteger.assign(TSBInteger.plus((int)super.FTotalBytesReceived, Written));
      }
  }

  protected void doSend(byte []Buffer)
  {
      long l = 0;
      // The handler runs only for a non-empty buffer, but the sent total is always advanced by the
      // length, which is 0 for null.
      if ( ((TSBSendEvent) (super.FOnSend)).method.code != null && ( Buffer != null ? Buffer.length : 0 ) > 0)
          ((TSBSendEvent) (super.FOnSend)).invoke(this, Buffer);
      l = ( Buffer != null ? Buffer.length : 0 );
      super.FTotalBytesSent += l;
  }

  protected void doData(byte []Buffer)
  {
      if (((TSBDataEvent)(super.FOnData)).method.code != null)
          ((TSBDataEvent) (super.FOnData)).invoke(this, Buffer);
  }

  protected void doCloseConnection(TSBCloseReason CloseReason)
  {
      // The timer is stopped and FActive is cleared before the handler runs, so the handler
      // already sees the connection as inactive.
      dtlsStopRetransmissionTimer();
      super.FActive = false;
      if (((TSBCloseConnectionEvent)(FOnCloseConnection)).method.code != null)
          ((TSBCloseConnectionEvent) (FOnCloseConnection)).invoke(this, CloseReason);
  }

  protected void doOpenConnection()
  {
      // Buffer position restarts at 0 on every open. OnOpenConnection fires when FSecureHandshake
      // is false, OnCiphersNegotiated when it is true.
      FByteBufferIndex = 0;
      if (!FSecureHandshake)
      {
          if (((TSBOpenConnectionEvent)(super.FOnOpenConnection)).method.code != null)
              ((TSBOpenConnectionEvent) (super.FOnOpenConnection)).invoke(this);
      }
      else 
      {
          if (((TNotifyEvent)(super.FOnCiphersNegotiated)).method.code != null)
              ((TNotifyEvent) (super.FOnCiphersNegotiated)).invoke(this);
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
      if (((TSBCertificateValidateEvent)(super.FOnCertificateValidate)).method.code == null)
          throw new EElSecureClientError("Certificate validation handler is not assigned. Please handle the OnCertificateValidate event and implement proper certificate validation code there.");
      ((TSBCertificateValidateEvent) (super.FOnCertificateValidate)).invoke(this, Certificate, Validate);
  }

  protected void doRawPublicKeyValidate(TElPublicKeyMaterial PublicKey, TSBBoolean Validate)
  {
      // Same rule as certificate validation: with no handler the call throws instead of accepting
      // the key.
      TSBBoolean.assign(false).fpcDeepCopy(Validate);
      if (((TSBRawPublicKeyValidateEvent)(super.FOnRawPublicKeyValidate)).method.code == null)
          throw new EElSecureClientError("Raw Public Key validation handler is not assigned. Please handle the OnRawPublicKeyValidate event and implement proper certificate validation code there.");
      ((TSBRawPublicKeyValidateEvent) (super.FOnRawPublicKeyValidate)).invoke(this, PublicKey, Validate);
  }

  protected void doCertificateChoose(TElX509Certificate []Certificates, int []CertificateIndex)
  {
      // -1 means no certificate was chosen. It remains the result unless a handler sets another
      // index.
      CertificateIndex[0] = -1;
      if (((TSBChooseCertificateEvent)(FOnCertificateChoose)).method.code != null)
      {
          TSBChooseCertificateEvent event = (TSBChooseCertificateEvent) (FOnCertificateChoose);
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
      if (((TSBCertificateNeededEvent)(FOnCertificateNeeded)).method.code == null)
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
          ((TSBCertificateNeededEvent) (FOnCertificateNeeded)).invoke(this, Params, CertificateType);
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
      if (((TSBCertificateNeededExEvent)(FOnCertificateNeededEx)).method.code != null)
          Certificate[0] = ((TSBCertificateNeededExEvent) (FOnCertificateNeededEx)).invoke(this);
  }

  protected void doRawPublicKeyNeeded(TElPublicKeyMaterial []RawPublicKey)
  {
      if (((TSBRawPublicKeyNeededEvent)(FOnRawPublicKeyNeeded)).method.code != null)
          RawPublicKey[0] = ((TSBRawPublicKeyNeededEvent) (FOnRawPublicKeyNeeded)).invoke(this);
  }

  protected final void  doError(int ErrorCode, boolean Fatal, boolean Remote)
  {
      if (((TSBErrorEvent)(super.FOnError)).method.code != null)
          ((TSBErrorEvent) (super.FOnError)).invoke(this, ErrorCode, Fatal, Remote);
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
        if (((TSBClientKeyNeededEvent)(FOnKeyNeeded)).method.code != null)
        {
            TSBString.assign("").fpcDeepCopy(IdentityStr);
            Key = ((TSBClientKeyNeededEvent) (FOnKeyNeeded)).invoke(this, SBStrUtils.utf8ToStr(Hint), IdentityStr);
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
      if (((TSBRenegotiationRequestEvent)(FOnRenegotiationRequest)).method.code != null)
          ((TSBRenegotiationRequestEvent) (FOnRenegotiationRequest)).invoke(this, Res);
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

  protected void setChain(TElX509CertificateChain __fpc_newval__)
  {
      FChain = __fpc_newval__;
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

}
