package ObnoRix.SSLClient;

import ObnoRix.Base.SBUtils;
import ObnoRix.SSLCommon.TElSSLClass;
import ObnoRix.SSLCommon.TSBAlertDescription;
import ObnoRix.SSLCommon.TSBAlertLevel;
import ObnoRix.SSLCommon.TSBReceiveState;
import ObnoRix.SSLCommon.TSSL3ContentType;
import ObnoRix.SSLCommon.TSSLVersion;
import org.freepascal.rtl.system;

/**
 * Client side of the SSL/TLS and DTLS record layer, holding the per-connection sequence numbers,
 * epochs, protocol version and receive-buffer positions.
 */
public class TElSSLClient extends TElSSLClass {
  protected int FByteBufferIndex;
  protected int FByteBufferNeeded;
  protected byte[] FOutBuffer;
  protected int FByteHandshakeBufferIndex;
  protected int FHandshakeBufferToSecretIndex;
  protected TSSL3State FSSL3State;
  protected long FTLS1ClientSeqNum;
  protected long FTLS1ServerSeqNum;
  protected long FTLS1PrevClientSeqNum;
  protected int FTLS1ClientEpoch;
  protected int FTLS1ServerEpoch;
  protected TSSL3State FTLS1State;
  protected TSBReceiveState FTLS1ReceiveState;
  protected TSSLVersion FDTLSVersionID;
  protected boolean FKeyAvailable;
  protected boolean FSecureHandshake;
  protected boolean FSessionClosed;
  protected int FMaxFragmentLength;
  protected byte[] FDTLSCookie;
  protected boolean FDTLSHelloVerifyRequestReceived;
  
  // Maps a TLS HashAlgorithm code to the library's digest algorithm id (32767 when unknown).
  public static final int $ssl3ValidateKeyExchangeSignature$1361$translateHashAlgorithm($SBSSLClient$$_fpc_nestedvars$331 $parent, byte hashAlgorithm) {
    int Result = 0;
    switch ((hashAlgorithm & 0xFF)) {
      case 1:  Result = 28930; break;
      case 2:  Result = 28929; break;
      case 3:  Result = 28935; break;
      case 4:  Result = 28932; break;
      case 5:  Result = 28933; break;
      case 6:  Result = 28934; break;
      default:  Result = 32767; break;
    }
    ;
    return Result;
  }
  
  /**
   * The highest enabled version bit wins for TLS: 16 gives 3.3, otherwise 8 gives 3.2, and
   * anything else gives 3.1, even when bit 4 is clear. DTLS takes its version from option bit 2
   * and always sets FVersion to 8. Counters, epochs and buffer indexes are then reset so a new
   * handshake starts from an empty record state.
   */
  protected final void tls1Init() {
    if (!FUseDTLS) {
      if ((FVersions & 16) != 16) {
        if ((FVersions & 8) != 8) {
          FSSLVersion.Major = 3;
          FSSLVersion.Minor = 1;
          FVersion = 4;
        }
        else {
          FSSLVersion.Major = 3;
          FSSLVersion.Minor = 2;
          FVersion = 8;
        }
      }
      else {
        FSSLVersion.Major = 3;
        FSSLVersion.Minor = 3;
        FVersion = 16;
      }
    }
    else {
      if ((getOptions() & 2) != 2) {
        FSSLVersion.Major = (byte) ((byte)254);
        FSSLVersion.Minor = (byte) ((byte)255);
      }
      else {
        FSSLVersion.Major = 1;
        FSSLVersion.Minor = 0;
      }
      // FDTLSVersionID receives the DTLS version chosen just above.
      FSSLVersion.fpcDeepCopy(FDTLSVersionID);
      FVersion = 8;
      FDTLSHelloVerifyRequestReceived = false;
    }
    tls1GetCipherSuites();
    FTLS1State = TSSL3State.st3Alone;
    FSSL3State = TSSL3State.st3Alone;
    FTLS1ClientSeqNum = (long) 0;
    FTLS1ServerSeqNum = (long) 0;
    FTLS1PrevClientSeqNum = (long) 0;
    FByteHandshakeBufferIndex = 0;
    FHandshakeBufferToSecretIndex = 0;
    FByteBufferIndex = 0;
    FByteBufferNeeded = 5;
    FKeyAvailable = false;
    FDTLSCookie = new byte[0];
    FTLS1ClientEpoch = 0;
    FTLS1ServerEpoch = 0;
    FTLS1ReceiveState = TSBReceiveState.rsRecordHeaderWanted;
    // Outgoing handshake messages start at sequence 0, while the incoming counter starts one below
    // that.
    FDTLSHandshakeMessageSeq = 0;
    FDTLSIncomingHandshakeMessageSeq = -1;
  }
  
  protected final void tls1DeInit() {
    // The session is flagged closed before the close_notify warning is sent, so the flag is
    // already set while the alert goes out.
    FSessionClosed = true;
    tls1SendAlert(TSBAlertLevel.alWarning, TSBAlertDescription.adCloseNotify);
  }
  
  protected final void tls1Negotiate() {
    // Over DTLS the ClientHello is sent between dtlsInitFlight and dtlsFlushFlight. Over TLS it is
    // written directly.
    if (FUseDTLS) {
      dtlsInitFlight();
    }
    tls1SendClientHello(false);
    if (FUseDTLS) {
      dtlsFlushFlight();
    }
  }
  
  /**
   * Only the first Len bytes of Buffer are sent, passed on as a copy. Encrypted selects
   * tls1SendEncrypted over the plain record path.
   */
  protected void tls1SendDataOnRecordLayer(TSSL3ContentType ContentType, byte[] Buffer, int Len, int Epoch, boolean Encrypted) {
    if (!Encrypted) {
      tls1SendOnRecordLayer(ContentType, SBUtils.cloneArray(Buffer, 0, Len), Epoch);
    }
    else {
      tls1SendEncrypted(ContentType, SBUtils.cloneArray(Buffer, 0, Len), Epoch);
    }
  }
  
  protected final void tls1SendOnRecordLayer(TSSL3ContentType ContentType, byte[] Buffer, int Epoch) {
    byte[] TmpBuf = new byte[0];
    long SeqNum = (long) 0;
    try {
      switch (FTLS1State.fpcOrdinal()) {
        // In the states with ordinals 8 and 12 the size check is skipped and the record is built
        // whole, whatever its length. In all other states a payload longer than FMaxFragmentLength
        // goes to tls1SendFragmented unless FSecureHandshake is set.
        case 8:  case 12:  break;
        default: 
          if (((Buffer != null) ? Buffer.length : 0) > FMaxFragmentLength && !FSecureHandshake) {
            tls1SendFragmented(ContentType, Buffer, SBUtils.emptyArray(), SBUtils.emptyArray(), false, 0);
            return ;
          }
        
      }
      ;
      if (!FUseDTLS) {
        TmpBuf = (byte[]) system.fpc_setlength_dynarr_generic(TmpBuf, new byte[(((Buffer != null) ? Buffer.length : 0) + 5)], false, true);
        
        TmpBuf[0] = (byte) (ObnoRix.SSLClient.SBSSLClient.SSL3ContentTypes[ContentType.fpcOrdinal()] & 0xFF);
        TmpBuf[1] = (byte) (FSSLVersion.Major & 0xFF);
        TmpBuf[2] = (byte) (FSSLVersion.Minor & 0xFF);
        // The length is two bytes, big-endian, so a 300-byte payload gives 0x01, 0x2C.
        TmpBuf[3] = (byte) (((((Buffer != null) ? Buffer.length : 0) >>> 8) & 0xFF) & 0xFF);
        TmpBuf[4] = (byte) (((((Buffer != null) ? Buffer.length : 0) & 0xFF) & 0xFF) & 0xFF);
        SBUtils.sbMove(Buffer, 0, TmpBuf, 5, ((Buffer != null) ? Buffer.length : 0));
        doSend(TmpBuf);
      }
      else {
        // When Epoch is not the current client epoch, the header takes the previous-epoch counter
        // and advances that one instead. Records sent under an older epoch therefore keep their
        // own sequence run and never use up numbers of the current epoch.
        if (FTLS1ClientEpoch != Epoch) {
          SeqNum = FTLS1PrevClientSeqNum;
        }
        else {
          SeqNum = FTLS1ClientSeqNum;
        }
        ;
        TmpBuf = (byte[]) system.fpc_setlength_dynarr_generic(TmpBuf, new byte[(((Buffer != null) ? Buffer.length : 0) + 13)], false, true);
        
        TmpBuf[0] = (byte) (ObnoRix.SSLClient.SBSSLClient.SSL3ContentTypes[ContentType.fpcOrdinal()] & 0xFF);
        TmpBuf[1] = (byte) (FSSLVersion.Major & 0xFF);
        TmpBuf[2] = (byte) (FSSLVersion.Minor & 0xFF);
        TmpBuf[3] = (byte) (((Epoch >>> 8) & 0xFF) & 0xFF);
        TmpBuf[4] = (byte) (((Epoch & 0xFF) & 0xFF) & 0xFF);
        // The 64-bit counter is written as its low 48 bits, big-endian, in bytes 5 to 10. For
        // example, 258 becomes 00 00 00 00 01 02, and any higher bits are dropped.
        TmpBuf[5] = (byte) ((((int) (SeqNum >>> 40)) & 0xFF) & 0xFF);
        TmpBuf[6] = (byte) ((((int) (SeqNum >>> 32)) & 0xFF) & 0xFF);
        TmpBuf[7] = (byte) ((((int) (SeqNum >>> 24)) & 0xFF) & 0xFF);
        TmpBuf[8] = (byte) ((((int) (SeqNum >>> 16)) & 0xFF) & 0xFF);
        TmpBuf[9] = (byte) ((((int) (SeqNum >>> 8)) & 0xFF) & 0xFF);
        TmpBuf[10] = (byte) ((((int) (SeqNum)) & 0xFF) & 0xFF);
        TmpBuf[11] = (byte) (((((Buffer != null) ? Buffer.length : 0) >>> 8) & 0xFF) & 0xFF);
        TmpBuf[12] = (byte) (((((Buffer != null) ? Buffer.length : 0) & 0xFF) & 0xFF) & 0xFF);
        SBUtils.sbMove(Buffer, 0, TmpBuf, 13, ((Buffer != null) ? Buffer.length : 0));
        doSend(TmpBuf);
      }
      ;
      // TLS record headers carry no sequence number, yet the counter still advances once per
      // record. In DTLS the counter advanced is the same one written into the header.
      if (!FUseDTLS) {
        FTLS1ClientSeqNum++;
      }
      else if (FTLS1ClientEpoch != Epoch) {
        FTLS1PrevClientSeqNum++;
      }
      else {
        FTLS1ClientSeqNum++;
      }
      ;
    }
    finally {
      // The one-element array lets releaseArray replace the reference. Because this is in finally,
      // it runs on every exit, including the fragmenting early return and an exception from
      // doSend.
      byte[][] TmpRef = new byte[][] { TmpBuf };
      SBUtils.releaseArray(TmpRef);
      TmpBuf = TmpRef[0];
    }
  }
  
  /**
   * Sends Buffer1 followed by Buffer2 as a single record, and a null buffer counts as empty. The
   * header length field carries their combined size.
   */
  protected final void tls1SendOnRecordLayer(TSSL3ContentType ContentType, byte[] Buffer1, byte[] Buffer2, int Epoch) {
    byte[] HeaderBuf = new byte[0];
    int Len1 = 0;
    int Len2 = 0;
    int Index = 0;
    long SeqNum = (long) 0;
    try {
      Len1 = (Buffer1 != null) ? Buffer1.length : 0;
      Len2 = (Buffer2 != null) ? Buffer2.length : 0;
      switch (FTLS1State.fpcOrdinal()) {
        case 8:  case 12:  break;
        default: 
          if ((Len1 + Len2) > FMaxFragmentLength && !FSecureHandshake) {
            tls1SendFragmented(ContentType, Buffer1, Buffer2, SBUtils.emptyArray(), false, Epoch);
            return ;
          }
        
      }
      ;
      if (!FUseDTLS) {
        HeaderBuf = (byte[]) system.fpc_setlength_dynarr_generic(HeaderBuf, new byte[5], false, true);
        
        HeaderBuf[0] = (byte) (ObnoRix.SSLClient.SBSSLClient.SSL3ContentTypes[ContentType.fpcOrdinal()] & 0xFF);
        HeaderBuf[1] = (byte) (FSSLVersion.Major & 0xFF);
        HeaderBuf[2] = (byte) (FSSLVersion.Minor & 0xFF);
        HeaderBuf[3] = (byte) (((Len1 + Len2) >>> 8) & 0xFF);
        HeaderBuf[4] = (byte) (((Len1 + Len2) & 0xFF) & 0xFF);
        Index = 5;
      }
      else {
        if (FTLS1ClientEpoch != Epoch) {
          SeqNum = FTLS1PrevClientSeqNum;
        }
        else {
          SeqNum = FTLS1ClientSeqNum;
        }
        ;
        HeaderBuf = (byte[]) system.fpc_setlength_dynarr_generic(HeaderBuf, new byte[13], false, true);
        
        HeaderBuf[0] = (byte) (ObnoRix.SSLClient.SBSSLClient.SSL3ContentTypes[ContentType.fpcOrdinal()] & 0xFF);
        HeaderBuf[1] = (byte) (FSSLVersion.Major & 0xFF);
        HeaderBuf[2] = (byte) (FSSLVersion.Minor & 0xFF);
        HeaderBuf[3] = (byte) (((Epoch >>> 8) & 0xFF) & 0xFF);
        HeaderBuf[4] = (byte) (((Epoch & 0xFF) & 0xFF) & 0xFF);
        HeaderBuf[5] = (byte) ((((int) (SeqNum >>> 40)) & 0xFF) & 0xFF);
        HeaderBuf[6] = (byte) ((((int) (SeqNum >>> 32)) & 0xFF) & 0xFF);
        HeaderBuf[7] = (byte) ((((int) (SeqNum >>> 24)) & 0xFF) & 0xFF);
        HeaderBuf[8] = (byte) ((((int) (SeqNum >>> 16)) & 0xFF) & 0xFF);
        HeaderBuf[9] = (byte) ((((int) (SeqNum >>> 8)) & 0xFF) & 0xFF);
        HeaderBuf[10] = (byte) ((((int) (SeqNum)) & 0xFF) & 0xFF);
        HeaderBuf[11] = (byte) ((((Len1 + Len2) >>> 8) & 0xFF) & 0xFF);
        HeaderBuf[12] = (byte) ((((Len1 + Len2) & 0xFF) & 0xFF) & 0xFF);
        Index = 13;
      }
      ;
      // Here the counter advances before doSend, so a send that throws still uses up the number.
      // The single-buffer overload advances only after doSend returns.
      if (!FUseDTLS) {
        FTLS1ClientSeqNum++;
      }
      else if (FTLS1ClientEpoch != Epoch) {
        FTLS1PrevClientSeqNum++;
      }
      else {
        FTLS1ClientSeqNum++;
      }
      ;
      // The header buffer is resized to header plus payload length. Buffer1 and then Buffer2 are
      // copied in directly after the header bytes.
      HeaderBuf = (byte[]) system.fpc_setlength_dynarr_generic(HeaderBuf, new byte[(((HeaderBuf != null) ? HeaderBuf.length : 0) + (Len1 + Len2))], false, true);
      
      SBUtils.sbMove(Buffer1, 0, HeaderBuf, Index, Len1);
      SBUtils.sbMove(Buffer2, 0, HeaderBuf, (Index + Len1), Len2);
      doSend(HeaderBuf);
    }
    finally {
      byte[][] HeaderRef = new byte[][] { HeaderBuf };
      SBUtils.releaseArray(HeaderRef);
      HeaderBuf = HeaderRef[0];
    }
  }
  
  /**
   * Same as the two-buffer overload with a third buffer appended. All three together must fit
   * within one record unless fragmentation applies.
   */
  protected final void tls1SendOnRecordLayer(TSSL3ContentType ContentType, byte[] Buffer1, byte[] Buffer2, byte[] Buffer3, int Epoch) {
    byte[] HeaderBuf = new byte[0];
    int Len1 = 0;
    int Len2 = 0;
    int Len3 = 0;
    int Index = 0;
    long SeqNum = (long) 0;
    try {
      Len1 = (Buffer1 != null) ? Buffer1.length : 0;
      Len2 = (Buffer2 != null) ? Buffer2.length : 0;
      Len3 = (Buffer3 != null) ? Buffer3.length : 0;
      switch (FTLS1State.fpcOrdinal()) {
        case 8:  case 12:  break;
        default: 
          if ((Len1 + Len2 + Len3) > FMaxFragmentLength && !FSecureHandshake) {
            tls1SendFragmented(ContentType, Buffer1, Buffer2, Buffer3, false, Epoch);
            return ;
          }
        
      }
      ;
      if (!FUseDTLS) {
        HeaderBuf = (byte[]) system.fpc_setlength_dynarr_generic(HeaderBuf, new byte[5], false, true);
        
        HeaderBuf[0] = (byte) (ObnoRix.SSLClient.SBSSLClient.SSL3ContentTypes[ContentType.fpcOrdinal()] & 0xFF);
        HeaderBuf[1] = (byte) (FSSLVersion.Major & 0xFF);
        HeaderBuf[2] = (byte) (FSSLVersion.Minor & 0xFF);
        HeaderBuf[3] = (byte) (((Len1 + Len2 + Len3) >>> 8) & 0xFF);
        HeaderBuf[4] = (byte) (((Len1 + Len2 + Len3) & 0xFF) & 0xFF);
        Index = 5;
      }
      else {
        if (FTLS1ClientEpoch != Epoch) {
          SeqNum = FTLS1PrevClientSeqNum;
        }
        else {
          SeqNum = FTLS1ClientSeqNum;
        }
        ;
        HeaderBuf = (byte[]) system.fpc_setlength_dynarr_generic(HeaderBuf, new byte[13], false, true);
        
        HeaderBuf[0] = (byte) (ObnoRix.SSLClient.SBSSLClient.SSL3ContentTypes[ContentType.fpcOrdinal()] & 0xFF);
        HeaderBuf[1] = (byte) (FSSLVersion.Major & 0xFF);
        HeaderBuf[2] = (byte) (FSSLVersion.Minor & 0xFF);
        HeaderBuf[3] = (byte) (((Epoch >>> 8) & 0xFF) & 0xFF);
        HeaderBuf[4] = (byte) (((Epoch & 0xFF) & 0xFF) & 0xFF);
        HeaderBuf[5] = (byte) ((((int) (SeqNum >>> 40)) & 0xFF) & 0xFF);
        HeaderBuf[6] = (byte) ((((int) (SeqNum >>> 32)) & 0xFF) & 0xFF);
        HeaderBuf[7] = (byte) ((((int) (SeqNum >>> 24)) & 0xFF) & 0xFF);
        HeaderBuf[8] = (byte) ((((int) (SeqNum >>> 16)) & 0xFF) & 0xFF);
        HeaderBuf[9] = (byte) ((((int) (SeqNum >>> 8)) & 0xFF) & 0xFF);
        HeaderBuf[10] = (byte) ((((int) (SeqNum)) & 0xFF) & 0xFF);
        HeaderBuf[11] = (byte) ((((Len1 + Len2 + Len3) >>> 8) & 0xFF) & 0xFF);
        HeaderBuf[12] = (byte) ((((Len1 + Len2 + Len3) & 0xFF) & 0xFF) & 0xFF);
        Index = 13;
      }
      ;
      if (!FUseDTLS) {
        FTLS1ClientSeqNum++;
      }
      else if (FTLS1ClientEpoch != Epoch) {
        FTLS1PrevClientSeqNum++;
      }
      else {
        FTLS1ClientSeqNum++;
      }
      ;
      // Index equals the header length here, so this gives the same size as the two-buffer
      // overload's sizing.
      HeaderBuf = (byte[]) system.fpc_setlength_dynarr_generic(HeaderBuf, new byte[(((Index + Len1) + Len2) + Len3)], false, true);
      
      SBUtils.sbMove(Buffer1, 0, HeaderBuf, Index, Len1);
      SBUtils.sbMove(Buffer2, 0, HeaderBuf, (Index + Len1), Len2);
      SBUtils.sbMove(Buffer3, 0, HeaderBuf, ((Index + Len1) + Len2), Len3);
      doSend(HeaderBuf);
    }
    finally {
      byte[][] HeaderRef = new byte[][] { HeaderBuf };
      SBUtils.releaseArray(HeaderRef);
      HeaderBuf = HeaderRef[0];
    }
  }
  
  /**
   * Sends Len bytes of FOutBuffer starting at Offset, so Offset + Len must lie within FOutBuffer.
   * An oversized payload is first copied into its own array because tls1SendFragmented takes
   * arrays, not offsets.
   */
  protected final void tls1SendOnRecordLayer(TSSL3ContentType ContentType, int Offset, int Len, int Epoch) {
    byte[] TmpBuf = new byte[0];
    long SeqNum = (long) 0;
    try {
      switch (FTLS1State.fpcOrdinal()) {
        case 8:  case 12:  break;
        default: 
          if (FMaxFragmentLength < Len && !FSecureHandshake) {
            TmpBuf = (byte[]) system.fpc_setlength_dynarr_generic(TmpBuf, new byte[Len], false, true);
            
            SBUtils.sbMove(FOutBuffer, Offset, TmpBuf, 0, Len);
            tls1SendFragmented(ContentType, TmpBuf, SBUtils.emptyArray(), SBUtils.emptyArray(), false, 0);
            return ;
          }
        
      }
      ;
      if (!FUseDTLS) {
        TmpBuf = (byte[]) system.fpc_setlength_dynarr_generic(TmpBuf, new byte[(5 + Len)], false, true);
        
        TmpBuf[0] = (byte) (ObnoRix.SSLClient.SBSSLClient.SSL3ContentTypes[ContentType.fpcOrdinal()] & 0xFF);
        TmpBuf[1] = (byte) (FSSLVersion.Major & 0xFF);
        TmpBuf[2] = (byte) (FSSLVersion.Minor & 0xFF);
        TmpBuf[3] = (byte) ((Len >>> 8) & 0xFF);
        TmpBuf[4] = (byte) ((Len & 0xFF) & 0xFF);
        // The counter advances before the payload copy and doSend. A failure in either still
        // consumes the number.
        FTLS1ClientSeqNum++;
        SBUtils.sbMove(FOutBuffer, Offset, TmpBuf, 5, Len);
      }
      else {
        if (FTLS1ClientEpoch != Epoch) {
          SeqNum = FTLS1PrevClientSeqNum;
        }
        else {
          SeqNum = FTLS1ClientSeqNum;
        }
        ;
        TmpBuf = (byte[]) system.fpc_setlength_dynarr_generic(TmpBuf, new byte[(13 + Len)], false, true);
        
        TmpBuf[0] = (byte) (ObnoRix.SSLClient.SBSSLClient.SSL3ContentTypes[ContentType.fpcOrdinal()] & 0xFF);
        TmpBuf[1] = (byte) (FSSLVersion.Major & 0xFF);
        TmpBuf[2] = (byte) (FSSLVersion.Minor & 0xFF);
        TmpBuf[3] = (byte) (((Epoch >>> 8) & 0xFF) & 0xFF);
        TmpBuf[4] = (byte) (((Epoch & 0xFF) & 0xFF) & 0xFF);
        TmpBuf[5] = (byte) ((((int) (SeqNum >>> 40)) & 0xFF) & 0xFF);
        TmpBuf[6] = (byte) ((((int) (SeqNum >>> 32)) & 0xFF) & 0xFF);
        TmpBuf[7] = (byte) ((((int) (SeqNum >>> 24)) & 0xFF) & 0xFF);
        TmpBuf[8] = (byte) ((((int) (SeqNum >>> 16)) & 0xFF) & 0xFF);
        TmpBuf[9] = (byte) ((((int) (SeqNum >>> 8)) & 0xFF) & 0xFF);
        TmpBuf[10] = (byte) ((((int) (SeqNum)) & 0xFF) & 0xFF);
        TmpBuf[11] = (byte) (((Len >>> 8) & 0xFF) & 0xFF);
        TmpBuf[12] = (byte) ((((Len & 0xFF) & 0xFF) & 0xFF) & 0xFF);
        if (FTLS1ClientEpoch != Epoch) {
          FTLS1PrevClientSeqNum++;
        }
        else {
          FTLS1ClientSeqNum++;
        }
        ;
        SBUtils.sbMove(FOutBuffer, Offset, TmpBuf, 13, Len);
      }
      ;
      doSend(TmpBuf);
    }
    finally {
      byte[][] TmpRef = new byte[][] { TmpBuf };
      SBUtils.releaseArray(TmpRef);
      TmpBuf = TmpRef[0];
    }
  }
  
}
