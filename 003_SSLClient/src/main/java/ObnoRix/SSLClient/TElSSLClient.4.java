package ObnoRix.SSLClient;
import ObnoRix.Base.SBRandom;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElASN1ConstrainedTag;
import ObnoRix.Base.TElCustomCryptoProvider;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElRelativeDistinguishedName;
import ObnoRix.SSLCommon.SBSSLCommon;
import ObnoRix.SSLCommon.TElClientSSLExtensions;
import ObnoRix.SSLCommon.TElSSLClass;
import ObnoRix.SSLCommon.TSBAlertDescription;
import ObnoRix.SSLCommon.TSBAlertLevel;
import ObnoRix.SSLCommon.TSBCloseReason;
import ObnoRix.SSLCommon.TSBReceiveState;
import ObnoRix.SSLCommon.TSSL3HandshakeType;
import org.freepascal.rtl.system;

public class TElSSLClient extends TElSSLClass {
  protected int FByteBufferIndex;
  protected int FByteBufferNeeded;
  protected byte[] FOutBuffer;
  protected byte[] FSSL2Challenge;
  protected TSSL2CipherSuite[] FSSL2ClientCipherSuites;
  protected byte[] FSSL2ClientReadKey;
  protected int FSSL2ClientSequenceNumber;
  protected byte[] FSSL2ClientWriteKey;
  protected TSSL2CipherSuite FSSL2CurrentCipherSuite;
  protected TSSL2CipherSuite[] FSSL2ServerCipherSuites;
  protected int FSSL2ServerSequenceNumber;
  protected TSSL2State FSSL2State;
  protected byte[] FSSL3ClientRandom;
  protected TSSL3CipherSuite[] FSSL3CipherSuites;
  protected TSSL3State FSSL3State;
  protected TSBReceiveState FSSL3ReceiveState;
  protected byte[] FTLS1ClientRandom;
  protected TSSL3CipherSuite[] FTLS1CipherSuites;
  protected TSSL3State FTLS1State;
  protected TSBReceiveState FTLS1ReceiveState;
  protected boolean FNegotiationFailed;
  protected TElClientSSLExtensions FExtensions;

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
      TagLength = (((int)(Buffer[StartIndex] & 0xFF)) << 8) | (Buffer[StartIndex + 1] & 0xFF);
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

        TagNameLength = (((int)(Buffer[cindex] & 0xFF)) << 8) | (Buffer[cindex + 1] & 0xFF);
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

}
