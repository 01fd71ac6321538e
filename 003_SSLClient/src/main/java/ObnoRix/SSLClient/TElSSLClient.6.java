package ObnoRix.SSLClient;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.SBX509;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElMemoryCertStorage;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.SSLCommon.SBSSLCommon;
import ObnoRix.SSLCommon.TElSSLClass;
import ObnoRix.SSLCommon.TSBAlertDescription;
import ObnoRix.SSLCommon.TSBCloseReason;
import ObnoRix.SSLCommon.TSBDigestAlgorithm;
import ObnoRix.SSLCommon.TSBKeyExchangeAlgorithm;
import ObnoRix.SSLCommon.TSBReceiveState;
import ObnoRix.SSLCommon.TSBSignatureAlgorithm;
import ObnoRix.SSLCommon.TSSLVersion;
import org.freepascal.rtl.system;

public class TElSSLClient extends TElSSLClass 
{
  
  protected TSSLVersion FSSLServerVersion;
  protected TSBCertificateNeededExEvent FOnCertificateNeededEx;
  protected boolean FCertificateRequestReceived;
  protected int FByteBufferIndex;
  protected int FByteBufferNeeded;
  protected byte[] FSSL2Challenge;
  protected TSSL2CipherSuite[] FSSL2ClientCipherSuites;
  protected int FSSL2ClientSequenceNumber;
  protected byte[] FSSL2ConnectionID;
  protected TSSL2CipherSuite FSSL2CurrentCipherSuite;
  protected byte[] FSSL2ServerCertificate;
  protected byte[] FSSL2CertificateChallengeData;
  protected byte FSSL2PaddingLength;
  protected TSBReceiveState FSSL2ReceiveState;
  protected TSSL2CipherSuite[] FSSL2ServerCipherSuites;
  protected int FSSL2ServerSequenceNumber;
  protected byte[] FSSL2SessionID;
  protected TSSL2State FSSL2State;
  protected TSSL3State FSSL3State;
  protected TSSL3State FTLS1State;
  protected boolean FKeyAvailable;
  protected boolean FNegotiationFailed;
  protected boolean FRenegotiating;
  protected TElCustomCertStorage FClientCertStorage;
  protected TElMemoryCertStorage FClientCertificates;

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

  ErrorCode = (int)((int)(int)((int)(int)((int)(Buffer[1] & 255)  << 8) | ((int)(Buffer[2] & 255))));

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

  MessageType = (int)(int)(Buffer[0] & 255);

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
  if (((hello != null ? hello.length : 0) < 11) || ((int)(int)(hello[0] & 255) != 4))
  {
    ssl2Error(TSBAlertDescription.adHandshakeFailure, false);
  }
  else
  {
    if ((int)(int)(hello[1] & 255) == 0 && FRenegotiating)
    FRenegotiating = false;

    // Server version
    FSSLServerVersion.Major = (byte)(hello[4] & 255);
    FSSLServerVersion.Minor = (byte)(hello[3] & 255);

    // Certificate size
    cl = (int)((int)(int)((int)(int)((int)(hello[5] & 255)  << 8) | ((int)(hello[6] & 255))));

    // Cipher specs size
    spl = (int)((int)(int)((int)(int)((int)(hello[7] & 255)  << 8) | ((int)(hello[8] & 255))));

    // Connection ID size
    csl = (int)((int)(int)((int)(int)((int)(hello[9] & 255)  << 8) | ((int)(hello[10] & 255))));

    if ((int)(int)(FSSLServerVersion.Major & 255) == 1 && (int)(int)(FSSLServerVersion.Minor & 255) == 0)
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
          getKeyFromCertificate((byte[])FSSL2ServerCertificate, true);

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
    if (!SBUtils.compareMem(Buffer, 1, FSSL2Challenge, 0))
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
    if ((int)(int)(Buffer[1] & 255) != 1)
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


}
