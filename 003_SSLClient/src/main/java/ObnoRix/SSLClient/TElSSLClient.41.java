package ObnoRix.SSLClient;
import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCertificateValidityInfo;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElKeyMaterialStorage;
import ObnoRix.Base.TElMemoryCertStorage;
import ObnoRix.Base.TElX509CertificateChain;
import ObnoRix.Base.TSBCertificateValidity;
import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBLicenseType;
import ObnoRix.SSLCommon.EElSSLError;
import ObnoRix.SSLCommon.EElSecureClientError;
import ObnoRix.SSLCommon.SBSSLCommon;
import ObnoRix.SSLCommon.TElClientSSLExtensions;
import ObnoRix.SSLCommon.TElSSLClass;
import ObnoRix.SSLCommon.TElServerSSLExtensions;
import ObnoRix.SSLCommon.TSBAlertDescription;
import ObnoRix.SSLCommon.TSBAlertLevel;
import ObnoRix.SSLCommon.TSBCloseReason;
import ObnoRix.SSLCommon.TSSL3ContentType;
import org.freepascal.rtl.system;

public class TElSSLClient extends TElSSLClass
{
  protected boolean FConnectionOpened;

  /**
   * Whether a certificate request has been received from the server.
   *
   */
  protected boolean FCertificateRequestReceived;

  protected byte[] FByteBuffer;

  protected int FByteBufferIndex;

  protected int FByteBufferNeeded;

  protected int FByteHandshakeBufferIndex;

  protected byte[] FTmpBuffer;

  protected long FTLS1ClientSeqNum;

  protected long FTLS1ServerSeqNum;

  protected long FTLS1PrevClientSeqNum;

  protected int FTLS1ClientEpoch;

  protected int FTLS1ServerEpoch;

  protected boolean FNegotiationFailed;

  protected boolean FSecureHandshake;

  /**
   * Certificate storage used to validate the top certificate of the server chain.
   *
   */
  protected TElCustomCertStorage FCertStorage;

  /**
   * Set when the session has been closed; resume() requires it to be set.
   *
   */
  protected boolean FSessionClosed;

  /**
   * Indicates that the session is currently being renegotiated.
   *
   */
  protected boolean FRenegotiating;

  protected TElMemoryCertStorage FClientCertificates;

  protected TElKeyMaterialStorage FClientRawKeys;

  protected TElClientSSLExtensions FExtensions;

  /**
   * This property contains the list of TLS extensions sent by the peer.
   *
   */
  protected TElServerSSLExtensions FPeerExtensions;

  /**
   * This is supplied by the server when PSK is used.
   *
   */
  protected byte[] FPSKIdentityHint;

  /**
   * Maximum length of a data fragment passed to the peer; set to 8192 when the connection is opened.
   *
   */
  protected int FMaxFragmentLength;

  /**
   * This is used to keep the concatenated handshake messages during the handshake.
   *
   */
  protected byte[] FHandshakeSpool;

  /**
   * The DTLS cookie for the client side of the DTLS handshake.
   *
   */
  protected byte[] FDTLSCookie;

  /**
   * This property indicates if the HELLO_VERIFY_REQUEST message has been received.
   *
   */
  protected boolean FDTLSHelloVerifyRequestReceived;

  /**
   * Hash algorithm used with the certificate signature.
   *
   */
  protected int FCertHashAlgorithm;

  /**
   * Hash algorithm used with the client certificate signature.
   *
   */
  protected int FClientCertHashAlgorithm;

  protected byte[] FSessionTicket;

  /**
   * Stores the latest client Finished message sent to server.
   *
   */
  protected byte[] FLastClientVerify;

  /**
   * Stores the latest server Finished message received by client.
   *
   */
  protected byte[] FLastServerVerify;

  protected TElX509CertificateChain FChain;

  /**
   * Opens the connection: resets the connection state and starts the handshake, or opens a
   * plain connection when SSL is disabled.
   *
   */
  public final void open()
  {
    byte[] fcCt;
    byte[] fcSigalgs;
    int i;

    fcCt = new byte[0];
    fcSigalgs = new byte[0];

    SBUtils.checkLicenseKey();
    if(!SBUtils.getLicense().contains(TSBLicenseType.ltSSLC) && !SBUtils.getLicense().contains(TSBLicenseType.ltSSLS))
      throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");

    // tickCounter runs only with SSL enabled, and only when the version is nonzero or the user
    // name and company name compare as different.
    if (((SBUtils.getVersion() != 0) || 
      (system.fpc_unicodestr_compare_equal(SBUtils.getUserName(), SBUtils.getCompanyName()) != 0)) && 
      (FEnabled))
    {
        SBSSLClient.tickCounter();
    }
    this.enterCS();
    try
    {
      FConnectionInfo.reset();
      FTotalBytesSent = 0;
      FTotalBytesReceived = 0;
      FSecureHandshake = false;
      FConnectionOpened = false;
      FRenegotiating = false;
      
      FCertificateRequestReceived = false;
      FCompressionAlgorithm = 0;
      // Both hash-algorithm fields restart at 0x7fff rather than 0.
      FCertHashAlgorithm = 0x7fff;
      FClientCertHashAlgorithm = 0x7fff;
      FLastClientVerify = SBUtils.emptyArray();
      FLastServerVerify = SBUtils.emptyArray();
      // freeAndNil receives a one-element holder so it can clear the reference. Reading the
      // element back leaves FChain null.
      Object[] os = new Object[] { FChain };
      SBUtils.freeAndNil(os);
      FChain = (TElX509CertificateChain)os[0];

      FClientCertificates.clear();
      FClientRawKeys.clear();

      FPeerExtensions.clear();
      FPeerExtensions.disableAll();
      FExtensions.clearAcceptableCAs();

      FPSKIdentityHint = new byte[0];
      FHandshakeSpool = new byte[0];
      

      resetCryptos();
      finalizeZlib();
      
      
      FSessionTicket = new byte[0];

      // Without SSL the connection is marked active and opened at once, with no handshake.
      if (!FEnabled)
      {
        FActive = true;
        FConnectionOpened = true;
        FConnectionInfo.initializeNonSecure();
        doOpenConnection();
      }
      else
      {
        if (!SBUtils.getLicense().contains(TSBLicenseType.ltSSLC) && !SBUtils.getLicense().contains(TSBLicenseType.ltSSLS))
          throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");

        fcCt = SBUtils.getC3();
        fcSigalgs = SBUtils.getC4();
        // Fill the suite size tables
        for (i=0; i<=24; i++)
          SBSSLClient.SSL3SuitesHashSizes[i] = (int)(((int)(((byte)(fcSigalgs[  i]))) & 255));
        for (i=0; i<=36; i++)
          SBSSLClient.TLS1SuitesKeySizes[i] = (int)(((int)(((byte)(fcCt[  i]))) & 255));

        FNegotiationFailed = false;
        FMaxFragmentLength = 8192;
        if (FUseDTLS)
        {
          // Version flag 0x10 is not offered over DTLS
          FVersions &= ~0x10;
          if (FDTLSRetransmissionTimer != null)
            FDTLSRetransmissionTimer.setInterval(getTimerValue());
          dtlsResetPacketWindow();
          dtlsResetPrevPacketWindow();
        }
        // True starts the handshake. close passes false for the closing exchange.
        sslNegotiate(true);
      }
    }
    finally
    {
      this.leaveCS();
      // The tables are released in finally, so this also runs when a license check or the
      // handshake throws.
      byte[][] ctHolder = new byte[][] { fcCt };
      SBUtils.releaseArray(ctHolder);
      fcCt = ctHolder[0];
      byte[][] sigalgsHolder = new byte[][] { fcSigalgs };
      SBUtils.releaseArray(sigalgsHolder);
      fcSigalgs = sigalgsHolder[0];
    }
  }

  /**
   * Closes the connection. When <I>Silent</I> is False, the closing exchange is performed
   * (if SSL is enabled); when it is True, the session is marked as closed and the connection is
   * closed right away.
   *
   * @param Silent Indicates whether the connection is closed without the closing exchange.
   *
   */
  public final void close(boolean Silent)
  {
    this.enterCS();
    try
    {
      if (!Silent)
      {
        // A non-silent close does not set FSessionClosed, so a later resume throws.
        if (!FEnabled)
          doCloseConnection(TSBCloseReason.crClose);
        else
          sslNegotiate(false);
      }
      else
      {
        FSessionClosed = true;
        doCloseConnection(TSBCloseReason.crClose);
      }
      // The chain is freed after either kind of close, so internalValidate then reports
      // cvStorageError.
      if (FChain != null)
      {
        Object[] os = new Object[] { FChain };
        SBUtils.freeAndNil(os);
        FChain = (TElX509CertificateChain)os[0];
      }
    }
    finally
    {
      this.leaveCS();
    }
  }

  /**
   * This method must be called when data becomes available on the input stream. The input is
   * then read and processed, and the arrived data is passed to the host application.
   *
   */
  public final void dataAvailable()
  {
    TSBInteger Count;
    int ReqSize;

    Count = new TSBInteger();
    ReqSize = 0;
    if (!FEnabled)
    {
      // Without SSL, up to 0x8000 bytes are read and exactly Count of them are passed on as a
      // copy. A read of zero bytes passes nothing.
      adjustTemporaryBuffer(0x8000);
      byte[][] tmpHolder = new byte[][] { FTmpBuffer };
      doReceive(tmpHolder, 0x8000, Count);
      FTmpBuffer = tmpHolder[0];
      if (TSBInteger.greater(Count, 0))
        doData(SBUtils.cloneArray(FTmpBuffer, 0, TSBInteger.assign(Count)));
    }
    else
    {
      TSBInteger.assign(0).fpcDeepCopy(Count);
      // On a stream connection the call reads nothing unless a previous step has set
      // FByteBufferNeeded above zero.
      if (!FUseDTLS)
      {
        if (FByteBufferNeeded > 0)
        {
          // Capacity needed to finish the pending read, capped at 0x40000 (262144) bytes. For
          // example, 5 bytes already held plus 16384 still needed gives 16389.
          ReqSize = FByteBufferNeeded + FByteBufferIndex;
          if (ReqSize <= 0x40000)
          {
            // The buffer only grows, to exactly ReqSize, and is never shrunk here, so bytes
            // already gathered at the front are kept.
            if ((FByteBuffer != null ? FByteBuffer.length : 0) < ReqSize)
            {
              byte[][] bufferHolder = new byte[][] { FByteBuffer };
              SBSSLCommon.sslMemoryManager().resizeArray(bufferHolder, ReqSize);
              FByteBuffer = bufferHolder[0];
            }
            adjustTemporaryBuffer(FByteBufferNeeded);
            byte[][] tmpHolder = new byte[][] { FTmpBuffer };
            doReceive(tmpHolder, FByteBufferNeeded, Count);
            FTmpBuffer = tmpHolder[0];
            if (TSBInteger.greater(Count, 0))
              SBUtils.sbMove(FTmpBuffer, 0, FByteBuffer, FByteBufferIndex, TSBInteger.assign(Count));
            // A zero Count leaves index and need unchanged, and a negative Count skips the
            // bookkeeping. A partial read is therefore gathered across several calls until the
            // need reaches zero.
            if (!TSBInteger.lower(Count, 0))
            {
              FByteBufferIndex = TSBInteger.assign(TSBInteger.plus(FByteBufferIndex, Count));
              FByteBufferNeeded = TSBInteger.assign(TSBInteger.minus(FByteBufferNeeded, Count));
              // analyzeBuffer runs only once exactly the requested number of bytes has arrived.
              // The read asks for at most FByteBufferNeeded, so the need never goes below zero.
              if (FByteBufferNeeded == 0)
              {
                analyzeBuffer();
              }
            }
          }
          else
          {
            // The fatal record_overflow alert is sent before the error is reported and the
            // connection is closed. No bytes are read in this branch.
            sslSendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adRecordOverflow);
            doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adRecordOverflow), true, false);
            doCloseConnection(TSBCloseReason.crError);
          }
        }
      }
      else
      {
        this.enterCS();
        try
        {
          // Each datagram is read whole, up to 0x10000 bytes, and copied to offset 0. It replaces
          // earlier buffer contents rather than being appended.
          FByteBufferNeeded = 0x10000;
          adjustTemporaryBuffer(FByteBufferNeeded);
          byte[][] tmpHolder = new byte[][] { FTmpBuffer };
          doReceive(tmpHolder, FByteBufferNeeded, Count);
          FTmpBuffer = tmpHolder[0];
          if (TSBInteger.greater(Count, 0))
            SBUtils.sbMove(FTmpBuffer, 0, FByteBuffer, 0, TSBInteger.assign(Count));
          if (TSBInteger.greater(Count, 0))
          {
            // The index becomes the datagram length. An empty read does not call analyzeBuffer.
            FByteBufferIndex = TSBInteger.assign(Count);
            analyzeBuffer();
          }
        }
        finally
        {
          this.leaveCS();
        }
      }
    }
  }

  /**
   * This procedure is used to send data to the server. When SSL is enabled, the data is sent
   * in records of limited size.
   *
   */
  public final void sendData(byte[] Buffer)
  {
    byte[] TmpBuf;
    int Size;
    int PacketSize;
    int ChunkSize;
    int Ptr;

    TmpBuf = new byte[0];
    try
    {
        Size = 0;
        this.enterCS();
        try
        {
            if (!FUseDTLS)
            {
              // Records carry at most 8192 bytes each. For example, 20000 bytes go out as 8192,
              // 8192 and 3616.
              PacketSize = 8192;
            }
            else
            {
              // Without splitting, DTLS data longer than getMaxDataSize is rejected before any
              // record is sent. With splitting, each datagram holds at most getMaxDataSize bytes.
              if (!getSplitLongData())
              {
                if (getMaxDataSize() < (Buffer != null ? Buffer.length : 0))
                  throw new EElSSLError("Data too long");
              }
              PacketSize = getMaxDataSize();
            }
            if (FEnabled)
            {
              // A null or empty buffer sends no record when SSL is enabled. When SSL is disabled,
              // the buffer goes to doSend unchanged.
              Size = Buffer != null ? Buffer.length : 0;
              Ptr = 0;
              while (Size > 0)
              {
                ChunkSize = (int)(Math.min(PacketSize, Size));
                TmpBuf = SBUtils.cloneArray(Buffer, Ptr, ChunkSize);
                // TLS 3.1 to 3.3, DTLS 1.0 (when option bit 2 is set) and DTLS 0xfe/0xff all use
                // the TLS record path with the current client epoch.
                if (((int)(((byte)(FSSLVersion.Major))) & 255) == 3 &&
                    (((int)(((byte)(FSSLVersion.Minor))) & 255) >= 1) && (((int)(((byte)(FSSLVersion.Minor))) & 255) <= 3) || 
                    (FUseDTLS && ((getOptions() & 2) == 2) && (((int)(((byte)(FSSLVersion.Major))) & 255) == 1) && (((int)(((byte)(FSSLVersion.Minor))) & 255) == 0)))
                  tls1SendEncrypted(TSSL3ContentType.ctApplicationData, TmpBuf, FTLS1ClientEpoch);
                else if (FUseDTLS && ((int)(((byte)(FSSLVersion.Major))) & 255) == 0xfe && ((int)(((byte)(FSSLVersion.Minor))) & 255) == 0xff)
                  tls1SendEncrypted(TSSL3ContentType.ctApplicationData, TmpBuf, FTLS1ClientEpoch);
                else if (((int)(((byte)(FSSLVersion.Major))) & 255) == 3 && ((int)(((byte)(FSSLVersion.Minor))) & 255) == 0)
                  ssl3SendEncrypted(TSSL3ContentType.ctApplicationData, TmpBuf);
                else if (((int)(((byte)(FSSLVersion.Major))) & 255) == 2 && ((int)(((byte)(FSSLVersion.Minor))) & 255) == 0)
                  ssl2SendEncrypted(TmpBuf);
                Ptr = Ptr + ChunkSize;
                Size = Size - ChunkSize;
              }
            }
            else
              doSend(Buffer);
        }
        finally
        {
          this.leaveCS();
        }
    }
    finally
    {
      byte[][] tmpHolder = new byte[][] { TmpBuf };
      SBUtils.releaseArray(tmpHolder);
      TmpBuf = tmpHolder[0];
    }
  }

  /**
   * This procedure is used to send a part of data to the server.
   *
   * @param Buffer Data buffer.
   * @param StartIndex Start index in the data buffer.
   * @param Count Data block size.
   */
  public final void sendData(byte[] Buffer, int StartIndex, int Count)
  {
    byte[] TmpBuf;

    TmpBuf = new byte[0];
    try
    {
      // Exactly Count bytes are copied from StartIndex. A negative Count makes the array
      // allocation throw before anything is sent.
      TmpBuf = new byte[Count];
      SBUtils.sbMove(Buffer, StartIndex, TmpBuf, 0, Count);
      sendData(TmpBuf);
    }
    finally
    {
      byte[][] tmpHolder = new byte[][] { TmpBuf };
      SBUtils.releaseArray(tmpHolder);
      TmpBuf = tmpHolder[0];
    }
  }

  /**
   * This procedure sends an empty SSL record to the server.
   *
   */
  public final void sendEmptyDataPacket()
  {
    byte[] TmpBuf;

    TmpBuf = new byte[0];
    this.enterCS();
    try
    {
        // Unlike sendData with an empty buffer, this always produces one zero-length record when
        // SSL is enabled, using the same version dispatch.
        TmpBuf = new byte[0];
        if (!FEnabled)
          doSend(TmpBuf);
        else
        {
          if (((int)(((byte)(FSSLVersion.Major))) & 255) == 3 &&
              (((int)(((byte)(FSSLVersion.Minor))) & 255) >= 1) && (((int)(((byte)(FSSLVersion.Minor))) & 255) <= 3) ||
              (FUseDTLS && ((getOptions() & 2) == 2) && (((int)(((byte)(FSSLVersion.Major))) & 255) == 1) && (((int)(((byte)(FSSLVersion.Minor))) & 255) == 0)))
            tls1SendEncrypted(TSSL3ContentType.ctApplicationData, TmpBuf, FTLS1ClientEpoch);
          else if (FUseDTLS && ((int)(((byte)(FSSLVersion.Major))) & 255) == 0xfe && ((int)(((byte)(FSSLVersion.Minor))) & 255) == 0xff)
            tls1SendEncrypted(TSSL3ContentType.ctApplicationData, TmpBuf, FTLS1ClientEpoch);
          else if (((int)(((byte)(FSSLVersion.Major))) & 255) == 3 && ((int)(((byte)(FSSLVersion.Minor))) & 255) == 0)
            ssl3SendEncrypted(TSSL3ContentType.ctApplicationData, TmpBuf);
          else if (((int)(((byte)(FSSLVersion.Major))) & 255) == 2 && ((int)(((byte)(FSSLVersion.Minor))) & 255) == 0)
            ssl2SendEncrypted(TmpBuf);
        }
    }
    finally
    {
      byte[][] tmpHolder = new byte[][] { TmpBuf };
      SBUtils.releaseArray(tmpHolder);
      TmpBuf = tmpHolder[0];
      this.leaveCS();
    }
  }

  /**
   * Sends a heartbeat request to the peer if heartbeat requests are allowed.
   *
   * Returns:
   * <br /> <br />TRUE if heartbeat requests are allowed (and the request has been sent), FALSE otherwise.
   *
   */
  public final boolean sendKeepAlive()
  {
    byte[] Req;
    boolean result;

    Req = new byte[0];
    result = false;
    // The result mirrors FHeartbeatAllowRequest. When requests are not allowed, it returns false
    // without taking the lock or sending anything.
    result = FHeartbeatAllowRequest;
    if (!FHeartbeatAllowRequest)
    {
      return result;
    }
    this.enterCS();
    try
    {
      Req = createHeartbeatRequest();
      // The heartbeat always goes through the TLS record path, whatever the negotiated version.
      tls1SendEncrypted(TSSL3ContentType.ctHeartbeat, Req, FTLS1ClientEpoch);
    }
    finally
    {
      this.leaveCS();
      byte[][] reqHolder = new byte[][] { Req };
      SBUtils.releaseArray(reqHolder);
      Req = reqHolder[0];
    }
    return result;
  }

  /**
   * Validates the server certificate chain and, if the chain itself is valid, its top certificate
   * against the certificate storage.
   *
   */
  public final void internalValidate(TSBCertificateValidity[] Validity, int[] Reason)
  {
    TElCertificateValidityInfo Res;

    Res = new TElCertificateValidityInfo();
    this.enterCS();
    try
    {
      // A certificate storage, a chain and at least one certificate are all required. Otherwise
      // only Validity is set, and Reason is left as the caller passed it.
      if (FCertStorage != null && FChain != null && FChain.getCount() > 0)
      {
        Validity[0] = FChain.validate(Reason, SBUtils.dateTimeFromOADate(0));
        // The storage is consulted only when chain validation returns the first ordinal. Any other
        // result keeps the chain's own Validity and Reason.
        if (Validity[0].fpcOrdinal() == 0)
        {
          // The last certificate is the one checked against the storage. For a chain of 3 that is
          // index 2.
          FCertStorage.validate(FChain.getCertificate(FChain.getCount() - 1), SBUtils.dateTimeFromOADate(0)).fpcDeepCopy(Res);
          Validity[0] = Res.Validity;
          Reason[0] = Res.Reason;
        }
      }
      else
        Validity[0] = TSBCertificateValidity.cvStorageError;
    }
    finally
    {
      this.leaveCS();
    }
  }

  /**
   * This method is used to re-negotiate the SSL session, or resume a previously saved session.
   *
   */
  public final void resume()
  {
    SBUtils.checkLicenseKey();
    if(!SBUtils.getLicense().contains(TSBLicenseType.ltSSLC) && !SBUtils.getLicense().contains(TSBLicenseType.ltSSLS))
      throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");

    if (((SBUtils.getVersion() != 0) || 
      (system.fpc_unicodestr_compare_equal(SBUtils.getUserName(), SBUtils.getCompanyName()) != 0)) && 
      (FEnabled))
    {
      SBSSLClient.tickCounter();
    }
    this.enterCS();
    try
    {
      // Resume resets less than open does: peer extensions, the chain, cipher state and the
      // session ticket are left as they are.
      FTotalBytesSent = 0;
      FTotalBytesReceived = 0;
      FConnectionOpened = false;
      FSecureHandshake = false;
      FClientCertificates.clear();
      FClientRawKeys.clear();
      FExtensions.clearAcceptableCAs();
      FPSKIdentityHint = new byte[0];
      FHandshakeSpool = new byte[0];

      if (FUseDTLS)
      {
        FTLS1ClientSeqNum = 0;
        FTLS1ServerSeqNum = 0;
        FTLS1PrevClientSeqNum = 0;
        FDTLSCookie = new byte[0];
        FTLS1ClientEpoch = 0;
        FTLS1ServerEpoch = 0;
        FDTLSHandshakeMessageSeq = 0;
        // The incoming handshake sequence restarts at -1, one below the outgoing start of 0.
        FDTLSIncomingHandshakeMessageSeq = -1;
        FDTLSHelloVerifyRequestReceived = false;
        if (FDTLSRetransmissionTimer != null)
          FDTLSRetransmissionTimer.setInterval(getTimerValue());
      }

      if (FUseDTLS)
      {
        dtlsResetPacketWindow();
        dtlsResetPrevPacketWindow();
      }

      if (!FEnabled)
      {
        FActive = true;
        FConnectionOpened = true;
        FConnectionInfo.initializeNonSecure();
        doOpenConnection();
      }
      else
      {
        // Only close(true) sets FSessionClosed in this class, and resume does not clear it.
        // Resuming without it throws.
        if (FSessionClosed)
        {
          FRenegotiating = true;
          FByteHandshakeBufferIndex = 0;
          switch (FVersion)
          {
            case 1:
              ssl2SendClientHello();
              break;
            case 2:
              ssl3SendClientHello();
              break;
            case 4:
            case 8:
            case 16:
              // Under DTLS the hello is sent between dtlsInitFlight and dtlsFlushFlight, so it
              // goes out as one flight.
              if (FUseDTLS)
                dtlsInitFlight();
              tls1SendClientHello(false);
              if (FUseDTLS)
                dtlsFlushFlight();
              break;
            
          }
        }
        else
          throw new EElSecureClientError("Cannot renegotiate");
      }
    }
    finally
    {
      this.leaveCS();
    }
  }
}
