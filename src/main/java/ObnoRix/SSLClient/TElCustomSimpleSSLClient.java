/*
 * Runs TLS client connections through a TElSSLClient, either over the class's own TElSocket or
 * over a transport the caller supplies through OnSend and OnReceive handlers, and exposes the
 * whole thing as a blocking read and write API. open() copies the SOCKS, web tunnel, binding and
 * port-knock settings onto the socket, connects it, starts or resumes the handshake, then pumps
 * doMessageLoop until FClient is active or FErrorCode is set. While it runs, FClient calls back
 * into doSend and doReceive for the wire bytes and into handleIncomingData for decrypted bytes,
 * which pile up in FDataBuf and FDataLen until receiveData or canReceive hand them out.
 * FLastOpTick, refreshed by sends and socket reads, drives the idle timeout in doMessageLoop.
 * doClose shuts down the SSL layer, then drops the buffered data, then closes the socket.
 */
package ObnoRix.SSLClient;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.EElSocketError;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElClientSocketBinding;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElDNSPublicKeyRecord;
import ObnoRix.Base.TElDNSResourceRecordSet;
import ObnoRix.Base.TElDNSSettings;
import ObnoRix.Base.TElMessageLoopEvent;
import ObnoRix.Base.TElPortKnock;
import ObnoRix.Base.TElSocket;
import ObnoRix.Base.TElSocketSettings;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TNotifyEvent;
import ObnoRix.Base.TSBBaseObject;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBCertificateValidity;
import ObnoRix.Base.TSBDNSKeyNeededEvent;
import ObnoRix.Base.TSBDNSKeyValidateEvent;
import ObnoRix.Base.TSBDNSResolveEvent;
import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBString;
import ObnoRix.SSLCommon.IElSSLCertificateHandlerContainer;
import ObnoRix.SSLCommon.TElClientSSLExtensions;
import ObnoRix.SSLCommon.TElCustomSSLExtensions;
import ObnoRix.SSLCommon.TElSSLCertificateType;
import ObnoRix.SSLCommon.TElSSLCertificateTypeHandler;
import ObnoRix.SSLCommon.TElSSLClass;
import ObnoRix.SSLCommon.TElSSLConnectionInfo;
import ObnoRix.SSLCommon.TSBCertificateStatusType;
import ObnoRix.SSLCommon.TSBCertificateValidateEvent;
import ObnoRix.SSLCommon.TSBCloseConnectionEvent;
import ObnoRix.SSLCommon.TSBCloseReason;
import ObnoRix.SSLCommon.TSBDataEvent;
import ObnoRix.SSLCommon.TSBErrorEvent;
import ObnoRix.SSLCommon.TSBExtensionsPreparedEvent;
import ObnoRix.SSLCommon.TSBExtensionsReceivedEvent;
import ObnoRix.SSLCommon.TSBReceiveEvent;
import ObnoRix.SSLCommon.TSBRenegotiationAttackPreventionMode;
import ObnoRix.SSLCommon.TSBRenegotiationRequestEvent;
import ObnoRix.SSLCommon.TSBSSLServerNameType;
import ObnoRix.SSLCommon.TSBSendEvent;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

/**
 * Most public properties either pass straight through to FClient or FSocket, or hold proxy
 * settings that open() copies onto the socket just before it connects. Changing SOCKS or tunnel
 * values therefore has no effect on a connection that is already open.
 */
public class TElCustomSimpleSSLClient extends TSBBaseObject implements IElSSLCertificateHandlerContainer
{
  protected TSBChooseCertificateEvent FOnCertificateChoose;
  protected TSBCertificateValidateEvent FOnCertificateValidate;
  protected TSBCertificateNeededExEvent FOnCertificateNeededEx;
  protected TSBCloseConnectionEvent FOnCloseConnection;
  protected TSBReceiveEvent FOnReceive;
  protected TSBSendEvent FOnSend;
  protected TSBRenegotiationRequestEvent FOnRenegotiationRequest;
  /**
   * Kept as an unsigned value in the same tick units as SBUtils.tickDiff. A value of 0 turns off
   * the handshake wait limit and the idle check, and makes receiveData and dataAvailable ask the
   * socket with -1.
   */
  protected int FSocketTimeout /*unsigned*/;
  protected int FSocksAuthentication;
  protected String FSocksPassword;
  protected int FSocksPort;
  protected boolean FSocksResolveAddress;
  protected String FSocksServer;
  protected String FSocksUserCode;
  protected int FSocksVersion;
  protected boolean FSocksUseIPv6;
  protected boolean FUseSocks;
  protected boolean FUseWebTunneling;
  protected String FWebTunnelAddress;
  protected int FWebTunnelAuthentication;
  protected String FWebTunnelPassword;
  protected int FWebTunnelPort;
  protected String FWebTunnelUserId;
  protected TElStringList FWebTunnelRequestHeaders;
  protected TElStringList FWebTunnelResponseHeaders;
  protected String FWebTunnelResponseBody;
  protected int FProxyResult;
  protected TElMessageLoopEvent FMessageLoop;
  protected boolean FUseInternalSocket;
  /**
   * Destination of the last open() that succeeded or ran over an external transport. The next
   * open() compares against it to decide whether session resumption may be used, and it is cleared
   * when an internal-socket open fails.
   */
  protected String FLastDestAddress;
  protected int FLastDestPort;
  protected TElSocket FSocket;
  /**
   * Set when open() sends the opening knock sequence, so that doClose and interrupt know to send
   * the closing sequence and then reset this flag.
   */
  protected boolean FKnockedToOpen;
  protected TElPortKnock FPortKnock;
  protected TElSSLClient FClient;
  /**
   * Decided again on each open(): true only when FUseInternalSocket is set and an address is
   * present. The I/O callbacks branch on this flag and not on FUseInternalSocket.
   */
  protected boolean FDoUseInternalSocket;
  /**
   * Tick of the most recent send, socket read or connect. doMessageLoop measures idle time from
   * this value.
   */
  protected int FLastOpTick /*unsigned*/;
  /**
   * Decrypted application data waiting for receiveData. Only the first FDataLen bytes are valid;
   * the array may be longer than that after it has grown.
   */
  protected byte /*UInt8*/[] FDataBuf;
  protected int /*Integer*/ FDataLen;
  /**
   * Last error code passed to doError. open() clears it, and the handshake wait loops stop as soon
   * as it becomes nonzero.
   */
  protected int FErrorCode /*integer*/;
  /**
   * receiveData sets this before it waits, and doReceive clears it when a read yields 0 bytes.
   * Once it is cleared, the receiveData wait loop ends.
   */
  protected boolean FDataReceived;
  protected TElClientSocketBinding FSocketBinding;
  protected TSBDNSKeyNeededEvent FOnDNSKeyNeeded;
  protected TSBDNSKeyValidateEvent FOnDNSKeyValidate;
  protected TSBDNSResolveEvent FOnDNSResolve;
  protected TNotifyEvent FOnCiphersNegotiated;
  protected TSBErrorEvent FOnError;
  protected TSBCertificateStatusEvent FOnCertificateStatus;
  protected TSBExtensionsReceivedEvent FOnExtensionsReceived;
  protected TSBExtensionsPreparedEvent FOnExtensionsPrepared;
  protected TSBClientKeyNeededEvent FOnKeyNeeded;
  protected int FIncomingSpeedLimit;
  protected int FOutgoingSpeedLimit;
  protected boolean FUseSSLSessionResumption;
  protected boolean FForceResumeIfDestinationChanges;
  /**
   * When true, doClose raises OnCloseConnection with crClose after teardown.
   */
  protected boolean FReportClosing;
  protected TNotifyEvent FOnKeepAliveResponse;
  /**
   * Decides whether Destroy frees FClient and FSocket. join() makes two instances share both
   * objects, which is when this flag matters.
   */
  protected boolean FFreeChannelOnDestroy;
  protected TElSocketSettings FSocketSettings;

  /**
   * Asks the SSL layer to process incoming data once. With an external transport FClient pulls the
   * bytes itself through doReceive. With the internal socket it first checks that bytes are
   * readable, so FClient is not made to read from a silent socket.
   */
  protected final void dataAvailable()
  {
    int Time = 0;

    if (!FDoUseInternalSocket)
      FClient.dataAvailable();
    else
    {
      // When a timeout is configured, each poll is limited to 200 ticks so the caller's loop
      // regains control and can apply its own timeout check; without one the socket is asked with
      // -1.
      if (getSocketTimeout() != 0)
        Time = 200;
      else
        Time = -1;
      
      if (FSocket.canReceive(Time))
        FClient.dataAvailable();
    }

    return;
  }

  /**
   * Gives the SSL layer one chance to read unless NoPeek is set. The result is always true, so a
   * false result from doMessageLoop can only come from the user's message loop handler.
   */
  protected final boolean intMessageLoop(boolean NoPeek)
  {
    boolean result = false;

    if (!NoPeek)
      dataAvailable();

    result = true;
    return result;
  }

  /**
   * One step of the wait loops in open, startTLS and receiveData. Example: with a timeout of 60000
   * and FLastOpTick taken 61000 ticks ago, 60000 is below 61000 unsigned, so EElSocketError 96270
   * is thrown. Otherwise, the assigned message loop handler runs and its answer becomes the
   * result.
   */
  protected final boolean doMessageLoop(boolean NoPeek)
  {
    boolean result = intMessageLoop(NoPeek);
    if (!result)
      return result;

    // timeout and tick difference are compared as unsigned values
    if (FDoUseInternalSocket && (getSocketTimeout() > 0) && 
        (Integer.compareUnsigned(getSocketTimeout(), SBUtils.tickDiff(FLastOpTick, (int) SBUtils.getTickCount())) < 0))
      throw new EElSocketError("Connection timeout", 96270);

    // When the caller supplies a message loop handler, returning false from it stops the current
    // wait; open() and startTLS then record error 73729.
    if (result && FMessageLoop.method.code != null)
      result = FMessageLoop.invoke();

    return result;
  }

  /**
   * Called by FClient with decrypted bytes. The buffer grows to hold the old and new data, and the
   * new data is appended at FDataLen. Example: with FDataLen 10 and 6 new bytes, the array becomes
   * at least 16 long, the bytes land at offsets 10 to 15, and FDataLen becomes 16. A null Buffer
   * counts as 0 bytes.
   */
  protected void handleIncomingData(TObject Sender, byte /*UInt8*/[] Buffer)
  {
    int Size = 0;

    if (Buffer != null)
      Size = Buffer.length;
    else
      Size = 0;
    
    // The array only grows here; receiveData is the only place that shrinks it.
    if ((FDataBuf != null ? FDataBuf.length : 0) < ((Size + FDataLen)))
      FDataBuf = (byte /*UInt8*/[]) system.fpc_setlength_dynarr_generic(FDataBuf, new byte /*UInt8*/[Size + FDataLen], false, true);

    SBUtils.sbMove(Buffer/*Buffer[0]*/, 0, FDataBuf/*[0]*/, FDataLen, Size);
    FDataLen += Size;

    return;
  }

  /**
   * Supplies wire bytes to FClient. It reports how many bytes were placed in Buffer through
   * Written, and 0 means nothing was available.
   */
  protected final void doReceive(TObject Sender, byte /*UInt8*/[] Buffer, int MaxSize
, TSBInteger Written)
  {
    int RecvRes = 0;

    if (!FDoUseInternalSocket)
    {
      // With no OnReceive handler on an external transport, FClient always sees 0 bytes.
      if (FOnReceive.method.code == null)
        TSBInteger.assign(0).fpcDeepCopy(Written);
      else
        FOnReceive.invoke(this, Buffer, MaxSize, Written);
    }
    else
    {
      // When a timeout is configured and nothing becomes readable within it, the method reports 0
      // bytes and returns early. It then leaves FDataReceived and FLastOpTick untouched.
      if ((getSocketTimeout() > 0) && (!FSocket.canReceive(getSocketTimeout())))
      {
        TSBInteger.assign(0).fpcDeepCopy(Written);
        return;
      }
      RecvRes = FSocket.receive(Buffer, MaxSize, Written);
      // A nonzero socket result or a read of 0 bytes is treated as a lost connection.
      if (RecvRes != 0 || TSBInteger.equal(Written, 0))
        SBSimpleSSL.reportConnectionLoss(RecvRes);
      FLastOpTick = (int) SBUtils.getTickCount();
    }

    // Clearing this flag makes receiveData's loop stop waiting for more data.
    if (TSBInteger.equal(Written, 0))
      FDataReceived = false;
    return;
  }

  /**
   * Takes wire bytes produced by FClient and writes them out. With the internal socket it writes
   * until every byte is gone; otherwise the bytes go to the OnSend handler, and they are dropped
   * when no handler is assigned.
   */
  protected final void doSend(TObject Sender, byte /*UInt8*/[] Buffer)
  {
    int ToSend = 0;
    int Sent = 0;
    int SendRes = 0;
    int Size = 0;

    if (FDoUseInternalSocket)
    {
      Sent = 0;
      if (Buffer != null)
        Size = Buffer.length;
      else
        Size = 0;
      
      ToSend = Size;
      // Handles partial writes: each pass sends the unsent tail, starting at offset Size - ToSend.
      // Example: for 100 bytes where the first send takes 60, ToSend drops to 40 and the next send
      // starts at offset 60 with a count of 40.
      while (ToSend > 0)
      {
          try
          {
            // State 4 is the only state in which sending is attempted; any other state closes the
            // client and reports a lost connection.
            if (FSocket.getState() != 4)
            {
              doClose(true);
              SBSimpleSSL.reportConnectionLoss(0);
            }
          
            // With no timeout the socket is written to directly; otherwise the send waits at most
            // the timeout for the socket to accept data.
            if ((getSocketTimeout() <= 0) || FSocket.canSend(getSocketTimeout()))
            {
              int[] sentRef = new int[] { Sent };
              // The socket returns the byte count through a one-element array because Java has no
              // out parameters.
              SendRes = FSocket.send(Buffer, Size - ToSend, ToSend, sentRef);
              Sent = sentRef[0];
              if (SendRes != 0)
                SBSimpleSSL.reportConnectionLoss(SendRes);
              
              ToSend -= Sent;
              FLastOpTick = (int) SBUtils.getTickCount();
            }
            else
              throw new EElSocketError("Connection timeout", 96270);
          }
          catch (EElSocketError e)
          {
            // Any socket error, including the timeout raised just above, closes the client and is
            // rethrown as EElSSLClientConnectionLostError carrying the socket's error codes.
            doClose(true);
            throw new EElSSLClientConnectionLostError(e.getErrorCode(),
                e.getSupplErrorCode(), "Connection lost");
          }
          catch (EElSSLClientConnectionLostError e)
          {
            // A connection-lost error raised inside the loop is rethrown as it is, after closing.
            doClose(true);
            throw e;
          }
      }
    }
    else
    {
      if (FOnSend.method.code != null)
        FOnSend.invoke(this, Buffer);
    }

    return;
  }

  /**
   * The code is stored before the user handler runs, so the wait loops in open and startTLS end on
   * their next check even when no OnError handler is assigned.
   */
  protected void doError(TObject Sender, int ErrorCode, boolean Fatal, boolean Remote)
  {
    FErrorCode = ErrorCode;
    if (FOnError.method.code != null)
      FOnError.invoke(this, ErrorCode, Fatal, Remote);

    return;
  }

  protected final void doCiphersNegotiated(TObject Sender)
  {
    if (FOnCiphersNegotiated.method.code != null)
      FOnCiphersNegotiated.invoke(this);

    return;
  }

  /**
   * With no OnCertificateValidate handler the handshake cannot go on: this throws instead of
   * accepting or rejecting the certificate.
   */
  protected final void doCertificateValidate(TObject Sender, TElX509Certificate Certificate
, TSBBoolean Validate)
  {
    if (FOnCertificateValidate.method.code == null)
      throw new EElSimpleSSLClientError("Certificate validation handler is not assigned. Please handle the OnCertificateValidate event and implement proper certificate validation code there.");
    else
      FOnCertificateValidate.invoke(this, Certificate, Validate);

    return;
  }

  /**
   * Returns null when no handler is assigned, meaning no client certificate is offered.
   */
  protected final TElX509Certificate doCertificateNeededEx(TObject Sender)
  {
    TElX509Certificate result = null;
    result = null;
    if (FOnCertificateNeededEx.method.code != null)
      result = FOnCertificateNeededEx.invoke(this);

    return result;
  }

  /**
   * The handler gets a shallow copy of the array, so placing different elements into it leaves the
   * caller's array unchanged. CertificateIndex is passed through as is, so the index the handler
   * writes reaches FClient.
   */
  protected final void doCertificateChoose(TObject Sender, TElX509Certificate[] Certificates
, int[] CertificateIndex)
  {
    TElX509Certificate[] localCertificates_ = Certificates;
    Certificates = new TElX509Certificate[localCertificates_ != null ? localCertificates_.length : 0];
    system.fpc_copy_shallow_array(localCertificates_, Certificates, 0xffffffff, 0xffffffff);

    if (FOnCertificateChoose.method.code != null)
    {
      FOnCertificateChoose.invoke
(this, Certificates, CertificateIndex);
    }

    return;
  }

  protected final void doRenegotiationRequest(TObject Sender, TSBBoolean Allow)
  {
    if (FOnRenegotiationRequest.method.code != null)
      FOnRenegotiationRequest.invoke(this, Allow);

    return;
  }

  /**
   * Teardown order: the SSL layer first, then the buffered plaintext, then the socket, then port
   * knocking, then the close event. Exceptions from the SSL layer and from the socket are
   * swallowed unless SBUtils.defaultExceptionHandler asks for them to be rethrown.
   */
  protected void doClose(boolean Force)
  {
    try
    {
      FClient.close(Force);
    }
    catch (Exception e)
    {
      if (SBUtils.defaultExceptionHandler(e))
        throw e;
    }

    // Drops undelivered decrypted data, so receiveData after a close returns nothing from the old
    // session.
    FDataBuf = SBUtils.emptyArray();
    FDataLen = 0;

    if (FDoUseInternalSocket)
      try
      {
        int state = FSocket.getState();
        // The socket is only closed from states 2, 4 and 6; in other states the close call is
        // skipped.
        if ((state == 2) || (state == 4) || (state == 6))
          FSocket.close(Force);
      }
      catch (Exception e)
      {
        if (SBUtils.defaultExceptionHandler(e))
          throw e;
      }

    // If open() knocked to open the port, the closing sequence is sent to the same address.
    if (this.FKnockedToOpen && this.FPortKnock != null)
      FPortKnock.knock(FSocket.getAddress(), true);

    FKnockedToOpen = false;
  
    if (FReportClosing && FOnCloseConnection.method.code != null)
      FOnCloseConnection.invoke(this, TSBCloseReason.crClose);

    return;
  }

  protected final void doCertificateStatus(TObject Sender, TSBCertificateStatusType StatusType
, ArrayList Data)
  {
    if (FOnCertificateStatus.method.code != null)
      FOnCertificateStatus.invoke(this, StatusType, Data);

    return;
  }

  protected final void doExtensionsReceived(TObject Sender)
  {
    if (FOnExtensionsReceived.method.code != null)
      FOnExtensionsReceived.invoke(this);

    return;
  }

  protected final void doExtensionsPrepared(TObject Sender)
  {
    if (FOnExtensionsPrepared.method.code != null)
      FOnExtensionsPrepared.invoke(this);

    return;
  }

  /**
   * Returns an empty array when no handler is assigned. Identity is passed through for the handler
   * to fill.
   */
  protected final byte /*UInt8*/[] doKeyNeeded(TObject Sender, String Hint, TSBString Identity)
  {
    byte /*UInt8*/ [] result = new byte /*UInt8*/[0];
    result = SBUtils.emptyArray();

    if (FOnKeyNeeded.method.code != null)
      result = FOnKeyNeeded.invoke(this, Hint, Identity);

    return result;
  }

  /**
   * Switches an already connected plain channel to TLS. It only acts when the SSL layer is
   * disabled: it force-closes FClient, enables it, opens it, and pumps messages until the
   * handshake completes or an error is recorded.
   */
  protected void startTLS()
  {
    int StartTime = 0;

    if (!FClient.getEnabled())
    {
      FClient.close(true);
      FClient.setEnabled(true);
      FClient.open();

      StartTime = (int) SBUtils.getTickCount();

      while (!FClient.getActive() && (FErrorCode == 0))
      {
        // Once the elapsed ticks reach the timeout, error 73730 is recorded through doError; the
        // loop condition then ends the wait.
        if ((getSocketTimeout() > 0) && 
            Integer.compareUnsigned(getSocketTimeout(), SBUtils.tickDiff(StartTime, (int) SBUtils.getTickCount())) <= 0)
        {
          FErrorCode = 73730;
          doError(this, FErrorCode, true, false);
        }

        // NoPeek is false here, so each pass also lets FClient read from the socket.
        if (!doMessageLoop(false))
        {
          FErrorCode = 73729;
          doError(this, FErrorCode, true, false);
        }
      }

      // A failed handshake surfaces as EElSimpleSSLClientError carrying the recorded code.
      if (FErrorCode != 0)
        throw new EElSimpleSSLClientError(SBStrUtils.format("Connection failed due to error (%d)", new Object[] { FErrorCode }), FErrorCode);
    }

    return;
  }

  /**
   * Leaves the connection usable as a plain channel: the SSL layer is closed and disabled, while
   * the socket is not closed here.
   */
  protected void stopTLS(boolean Silent)
  {
    if (FClient.getEnabled())
    {
        // A socket error during the SSL close is ignored, so the SSL layer is still disabled
        // afterwards.
        try {
          FClient.close(Silent);
        } catch (EElSocketError e) {
          // Do nothing
        }
      FClient.setEnabled(false);
    }
  }

  /**
   * Fills the one-element arrays that act as out parameters. They are reset first, so a false
   * result leaves nulls and zeros in them and Headers unchanged. Headers receives a copy of the
   * stored request headers only when tunneling is on and a list is passed.
   */
  protected boolean getWebTunnelSettings(String[] Address
, int[] Port /*integer*/, int[] Auth, String[] UserId
, String[] Password, TElStringList Headers)
  {
    Address[0] = null;
    UserId[0] = null;
    Password[0] = null;
    Port[0] = 0;
    Auth[0] = 0;

    boolean result = getUseWebTunneling();
    if (result)
    {
      Address[0] = getWebTunnelAddress();
      Port[0] = getWebTunnelPort();
      Auth[0] = getWebTunnelAuthentication();
      UserId[0] = getWebTunnelUserId();
      Password[0] = getWebTunnelPassword();
      if (Headers != null)
          Headers.assign(getWebTunnelRequestHeaders());
    }

    return result;
  }

  public final boolean getActive()
  {
    boolean result = false;
    result = FClient.getActive();
    return result;
  }

  public final String getAddress()
  {
    String result = "";
    result = FSocket.getAddress();
    return result;
  }

  public final int getPort() {
    int result /*integer*/ = /*integer*/0;
    result = FSocket.getPort();
    return result;
  }

  /**
   * The value is trimmed before it is compared. Setting the same address is allowed while
   * connected; a different address throws while connected.
   */
  public final void setAddress(String Value) {
    if (system.fpc_unicodestr_compare_equal(FSocket.getAddress(), SBStrUtils.stringTrim(Value)) != 0)
    {
      if (getActive())
        throw new EElSimpleSSLClientError("Connection already established");
      FSocket.setAddress(SBStrUtils.stringTrim(Value));
    }

  }

  /**
   * Same rule as setAddress: the port can only change while no connection is active.
   */
  protected final void setPortValue(int Value) {
    if (FSocket.getPort() != Value)
    {
      if (getActive())
        throw new EElSimpleSSLClientError("Connection already established");
      FSocket.setPort(Value);
    }

  }

  public final void setSocketTimeout(int Value) /*unsigned*/ {
    if (FSocketTimeout != Value)
      FSocketTimeout = Value;

  }

  protected void setUseInternalSocket(boolean Value) {
    if (FUseInternalSocket != Value)
      FUseInternalSocket = Value;

  }

  /**
   * SOCKS and web tunneling exclude each other: turning one on turns the other off. The recursive
   * call always passes false, so it cannot bounce back.
   */
  public final void setUseSocks(boolean Value) {
    FUseSocks = Value;
    if (Value)
      setUseWebTunneling(false);

  }

  public final void setUseWebTunneling(boolean Value) {
    FUseWebTunneling = Value;
    if (Value)
      setUseSocks(false);

  }

  protected final short /*UInt16*/getActiveCipherSuite() {
    short result = 0;
    result = FClient.getCipherSuite();
    return result;
  }

  public final short /*UInt16*/getCurrentVersion() {
    short result = 0;
    result = FClient.getCurrentVersion();
    return result;
  }

  public final boolean getEnabled() {
    boolean result = false;
    result = FClient.getEnabled();
    return result;
  }

  public final TElCustomCertStorage getCertStorage() {
    TElCustomCertStorage result = null;
    result = FClient.getCertStorage();
    return result;
  }

  public final void setCertStorage(TElCustomCertStorage Storage) {
    FClient.setCertStorage(Storage);

  }

  public final TElCustomCertStorage getClientCertStorage() {
    TElCustomCertStorage result = null;
    result = FClient.getClientCertStorage();
    return result;
  }

  public final void setClientCertStorage(TElCustomCertStorage Value) {
    FClient.setClientCertStorage(Value);

  }

  public final void setEnabled(boolean Value) {
    FClient.setEnabled(Value);

  }

  /**
   * Local endpoint values live in FSocketBinding, which open() hands to the socket as the outgoing
   * binding.
   */
  public final String getLocalAddress() {
    String result = "";
    result = getSocketBinding().getLocalIntfAddress();
    return result;
  }

  public final int getLocalPort() {
    int result /*integer*/ = /*integer*/0;
    result = getSocketBinding().getPort();
    return result;
  }

  public final void setLocalAddress(String Value) {
    getSocketBinding().setLocalIntfAddress(Value);

  }

  public final void setLocalPort(int Value) {
    getSocketBinding().setPort(Value);

  }

  public final String getSRPUserName() {
    String result = "";
    result = FClient.getSRPUsername();
    return result;
  }

  public final void setSRPUserName(String Value) {
    FClient.setSRPUsername(Value);

  }

  public final String getSRPPassword() {
    String result = "";
    result = FClient.getSRPPassword();
    return result;
  }

  public final void setSRPPassword(String Value) {
    FClient.setSRPPassword(Value);

  }

  public final void setIncomingSpeedLimit(int Value) {
    FIncomingSpeedLimit = Value;
    FSocket.setIncomingSpeedLimit(Value);

  }

  public final void setOutgoingSpeedLimit(int Value) {
    FOutgoingSpeedLimit = Value;
    FSocket.setOutgoingSpeedLimit(Value);

  }

  public boolean getUseIPv6() {
    boolean result = false;
    result = FSocket.getUseIPv6();
    return result;
  }

  public final boolean getUsingIPv6() {
    boolean result = false;
    result = FSocket.getUsingIPv6();
    return result;
  }

  public void setUseIPv6(boolean Value) {
    FSocket.setUseIPv6(Value);

  }

  protected final short /*UInt16*/getCompressionAlgorithm() {
    short result = 0;
    result = FClient.tElSSLClass$CompressionAlgorithm$public$getter$1166();
    return result;
  }

  public final TElClientSSLExtensions getExtensions() {
    TElClientSSLExtensions result = null;
    result = FClient.getExtensions();
    return result;
  }

  public final TElCustomSSLExtensions getPeerExtensions() {
    TElCustomSSLExtensions result = null;
    result = FClient.getPeerExtensions();
    return result;
  }

  public final short /*UInt16*/getVersions() {
    short result = 0;
    result = FClient.getVersions();
    return result;
  }

  public final void setVersions(short Value) {
    FClient.setVersions(Value);

  }

  public final short /*UInt16*/getSSLOptions() {
    short result = 0;
    result = FClient.getOptions();
    return result;
  }

  public final void setSSLOptions(short Value) {
    FClient.setOptions(Value);

  }

  /**
   * Returns the stored address only when the socket is in state 4 and resolving the address gives
   * a different string. Otherwise the result is empty, which also covers an external transport.
   */
  public final String getRemoteHost() {
    String result = "";
    String remoteHost = "";

    result = "";
    if (FDoUseInternalSocket && (FSocket.getState() == 4))
    {
      remoteHost = FSocket.ipFromHost(FSocket.getAddress(), getUseIPv6());
      if (system.fpc_unicodestr_compare_equal(remoteHost, FSocket.getAddress()) != 0)
        result = FSocket.getAddress();
      else
        result = "";
    }

    return result;
  }

  /**
   * Resolves the stored address each time it is called and only in socket state 4; otherwise it
   * returns an empty string.
   */
  public final String getRemoteIP() {
    String result = "";
    String remoteIp = "";

    result = "";
    if (FDoUseInternalSocket && (FSocket.getState() == 4))
    {
      remoteIp = FSocket.ipFromHost(FSocket.getAddress(), getUseIPv6());
      result = remoteIp;
    }

    return result;
  }

  public final TSBRenegotiationAttackPreventionMode getRenegotiationAttackPreventionMode() {
    TSBRenegotiationAttackPreventionMode result = TSBRenegotiationAttackPreventionMode.rapmCompatible;
    result = FClient.getRenegotiationAttackPreventionMode();
    return result;
  }

  public final void setRenegotiationAttackPreventionMode(TSBRenegotiationAttackPreventionMode Value) {
    FClient.setRenegotiationAttackPreventionMode(Value);

  }

  public final long getTotalBytesSent() {
    long result = 0;
    result = FClient.getTotalBytesSent();
    return result;
  }

  public final long getTotalBytesReceived() {
    long result = 0;
    result = FClient.getTotalBytesReceived();
    return result;
  }

  public final TElSSLConnectionInfo getConnectionInfo() {
    TElSSLConnectionInfo result = null;
    result = FClient.getConnectionInfo();
    return result;
  }

  /**
   * Copies the contents into the existing binding object, so the object that open() passes to the
   * socket stays the same.
   */
  public final void setSocketBinding(TElClientSocketBinding Value) {
    FSocketBinding.assign(Value);

  }

  public final TElDNSSettings getDNS() {
    TElDNSSettings result = null;
    result = FSocket.getDNS();
    return result;
  }

  /**
   * The socket's own DNS settings object receives the values; the object itself is not replaced.
   */
  public final void setDNS(TElDNSSettings AValue) {
    FSocket.getDNS().assign(AValue);

  }

  public final short /*UInt16*/getCipherSuite() {
    short result = 0;
    result = getActiveCipherSuite();
    return result;
  }

  public final void setPortKnock(TElPortKnock Value) {
    FPortKnock = Value;

  }

  /**
   * Forwards the socket's DNS key request to the user handler. The key tag and algorithm are
   * masked to their unsigned ranges and narrowed back before forwarding.
   */
  protected void handleDNSKeyNeeded(TObject Sender, String Owner, short /*UInt16*/ KeyTag
, byte /*UInt8*/ Algorithm, TElDNSPublicKeyRecord[] Key, TSBBoolean ReleaseKey)
  {
    int localKeyTag_ = KeyTag & 0xFFFF;
    KeyTag = (short) localKeyTag_;
    short localAlgorithm_ = (short)(Algorithm & (0xFF));
    Algorithm = (byte /*UInt8*/) localAlgorithm_;
    if (FOnDNSKeyNeeded.method.code != null)
      FOnDNSKeyNeeded.invoke(this, Owner, KeyTag, Algorithm, Key, ReleaseKey);

    return;
  }

  /**
   * Like certificate validation, DNS key validation has no default: without a handler this throws
   * with code 42832.
   */
  protected void handleDNSKeyValidate(TObject Sender, TElDNSPublicKeyRecord Key, TSBBoolean Valid)
  {
    if (FOnDNSKeyValidate.method.code == null)
      throw new EElSimpleSSLClientError("DNS key validation handler is not assigned. Please handle the OnDNSKeyValidate event and implement proper key validation code there.", 42832);
    else
      FOnDNSKeyValidate.invoke(this, Key, Valid);

    return;
  }

  protected void handleDNSResolve(TObject Sender, String HostName, TElDNSResourceRecordSet Response
, int /*integer*/ Result, byte /*UInt8*/ SecurityStatus)
  {
    short localSecurityStatus_ = (short)(SecurityStatus & (0xFF));
    SecurityStatus = (byte /*UInt8*/) localSecurityStatus_;
    if (FOnDNSResolve.method.code != null)
      FOnDNSResolve.invoke(this, HostName, Response, Result, SecurityStatus);

    return;
  }

  /**
   * Overload by index: reports whether the cipher suite with this index is enabled in FClient,
   * unlike the no-argument getCipherSuite, which returns the negotiated suite.
   */
  public final boolean getCipherSuite(short /*UInt16*/ Index) {
    boolean result = false;
    result = FClient.getCipherSuite(Index);
    return result;
  }

  public final void setCipherSuite(short /*UInt16*/ Index
, boolean Value) {
    FClient.setCipherSuite(Index, Value);

  }

  public final int getCipherSuitePriority(short /*UInt16*/ Index) {
    int result /*integer*/ = /*integer*/0;
    result = FClient.getCipherSuitePriority(Index);
    return result;
  }

  public final void setCipherSuitePriority(short /*UInt16*/ Index
, int Value /*integer*/) {
    FClient.setCipherSuitePriority(Index, Value);

  }

  public final boolean getCompressionAlgorithm(short /*UInt16*/ Index) {
    boolean result = false;
    result = FClient.getCompressionAlgorithm(Index);
    return result;
  }

  public final void setCompressionAlgorithm(short /*UInt16*/ Index
, boolean Value) {
    FClient.setCompressionAlgorithm(Index, Value);

  }

  /**
   * Exposes the underlying SSL object; changes made through it affect this client directly.
   */
  public final TElSSLClass getControl() {
    TElSSLClass result = null;
    result = FClient;
    return result;
  }

  public final void addCertTypeHandler(TElSSLCertificateTypeHandler Handler) {
    FClient.addCertTypeHandler(Handler);

  }

  public final void removeCertTypeHandler(TElSSLCertificateTypeHandler Handler) {
    FClient.removeCertTypeHandler(Handler);

  }

  public final TElSSLCertificateTypeHandler getCertTypeHandler(TElSSLCertificateType CertType) {
    TElSSLCertificateTypeHandler result = null;
    result = FClient.getCertTypeHandler(CertType);
    return result;
  }

  public final void setPort(int Value) {
    setPortValue(Value);

  }

  /**
   * Event getters fill a new event object from the stored field with fpcDeepCopy. Setters copy the
   * given value into the field's existing object, which is never replaced after the constructor.
   */
  public TSBChooseCertificateEvent getOnCertificateChoose() {
    TSBChooseCertificateEvent result = new TSBChooseCertificateEvent();
    ((FpcBaseProcVarType) FOnCertificateChoose).fpcDeepCopy(result);
    return result;
  }

  public void setOnCertificateChoose(final TSBChooseCertificateEvent Value) {
    Value.fpcDeepCopy(FOnCertificateChoose);
  }

  public TSBCertificateNeededExEvent getOnCertificateNeededEx() {
    TSBCertificateNeededExEvent result = new TSBCertificateNeededExEvent();
    ((FpcBaseProcVarType) FOnCertificateNeededEx).fpcDeepCopy(result);
    return result;
  }

  public void setOnCertificateNeededEx(final TSBCertificateNeededExEvent Value) {
    Value.fpcDeepCopy(FOnCertificateNeededEx);
  }

  public TSBCertificateValidateEvent getOnCertificateValidate() {
    TSBCertificateValidateEvent result = new TSBCertificateValidateEvent();
    ((FpcBaseProcVarType) FOnCertificateValidate).fpcDeepCopy(result);
    return result;
  }

  public void setOnCertificateValidate(final TSBCertificateValidateEvent Value) {
    Value.fpcDeepCopy(FOnCertificateValidate);
  }

  public TNotifyEvent getOnCiphersNegotiated() {
    TNotifyEvent result = new TNotifyEvent();
    ((FpcBaseProcVarType) FOnCiphersNegotiated).fpcDeepCopy(result);
    return result;
  }

  public void setOnCiphersNegotiated(final TNotifyEvent Value) {
    Value.fpcDeepCopy(FOnCiphersNegotiated);
  }

  public TSBCloseConnectionEvent getOnCloseConnection() {
    TSBCloseConnectionEvent result = new TSBCloseConnectionEvent();
    ((FpcBaseProcVarType) FOnCloseConnection).fpcDeepCopy(result);
    return result;
  }

  public void setOnCloseConnection(final TSBCloseConnectionEvent Value) {
    Value.fpcDeepCopy(FOnCloseConnection);
  }

  public TSBErrorEvent getOnError() {
    TSBErrorEvent result = new TSBErrorEvent();
    ((FpcBaseProcVarType) FOnError).fpcDeepCopy(result);
    return result;
  }

  public void setOnError(final TSBErrorEvent Value) {
    Value.fpcDeepCopy(FOnError);
  }

  public TSBReceiveEvent getOnReceive() {
    TSBReceiveEvent result = new TSBReceiveEvent();
    ((FpcBaseProcVarType) FOnReceive).fpcDeepCopy(result);
    return result;
  }

  public void setOnReceive(final TSBReceiveEvent Value) {
    Value.fpcDeepCopy(FOnReceive);
  }

  public TSBSendEvent getOnSend() {
    TSBSendEvent result = new TSBSendEvent();
    ((FpcBaseProcVarType) FOnSend).fpcDeepCopy(result);
    return result;
  }

  public void setOnSend(final TSBSendEvent Value) {
    Value.fpcDeepCopy(FOnSend);
  }

  public TSBExtensionsReceivedEvent getOnExtensionsReceived() {
    TSBExtensionsReceivedEvent result = new TSBExtensionsReceivedEvent();
    ((FpcBaseProcVarType) FOnExtensionsReceived).fpcDeepCopy(result);
    return result;
  }

  public void setOnExtensionsReceived(final TSBExtensionsReceivedEvent Value) {
    Value.fpcDeepCopy(FOnExtensionsReceived);
  }

  public TSBExtensionsPreparedEvent getOnExtensionsPrepared() {
    TSBExtensionsPreparedEvent result = new TSBExtensionsPreparedEvent();
    ((FpcBaseProcVarType) FOnExtensionsPrepared).fpcDeepCopy(result);
    return result;
  }

  public void setOnExtensionsPrepared(final TSBExtensionsPreparedEvent Value) {
    Value.fpcDeepCopy(FOnExtensionsPrepared);
  }

  public TSBCertificateStatusEvent getOnCertificateStatus() {
    TSBCertificateStatusEvent result = new TSBCertificateStatusEvent();
    ((FpcBaseProcVarType) FOnCertificateStatus).fpcDeepCopy(result);
    return result;
  }

  public void setOnCertificateStatus(final TSBCertificateStatusEvent Value) {
    Value.fpcDeepCopy(FOnCertificateStatus);
  }

  public TSBClientKeyNeededEvent getOnKeyNeeded() {
    TSBClientKeyNeededEvent result = new TSBClientKeyNeededEvent();
    ((FpcBaseProcVarType) FOnKeyNeeded).fpcDeepCopy(result);
    return result;
  }

  public void setOnKeyNeeded(final TSBClientKeyNeededEvent Value) {
    Value.fpcDeepCopy(FOnKeyNeeded);
  }

  public TSBRenegotiationRequestEvent getOnRenegotiationRequest() {
    TSBRenegotiationRequestEvent result = new TSBRenegotiationRequestEvent();
    ((FpcBaseProcVarType) FOnRenegotiationRequest).fpcDeepCopy(result);
    return result;
  }

  public void setOnRenegotiationRequest(final TSBRenegotiationRequestEvent Value) {
    Value.fpcDeepCopy(FOnRenegotiationRequest);
  }

  /**
   * Creates an empty event object for every handler field, then binds FClient and FSocket
   * callbacks to this object's methods, then sets defaults.
   */
  public TElCustomSimpleSSLClient()
  {
    super();
    try
    {
    FOnCertificateChoose = new TSBChooseCertificateEvent();
    FOnCertificateValidate = new TSBCertificateValidateEvent();
    FOnCertificateNeededEx = new TSBCertificateNeededExEvent();
    FOnCloseConnection = new TSBCloseConnectionEvent();
    FOnReceive = new TSBReceiveEvent();
    FOnSend = new TSBSendEvent();
    FOnRenegotiationRequest = new TSBRenegotiationRequestEvent();
    FMessageLoop = new TElMessageLoopEvent();
    FOnDNSKeyNeeded = new TSBDNSKeyNeededEvent();
    FOnDNSKeyValidate = new TSBDNSKeyValidateEvent();
    FOnDNSResolve = new TSBDNSResolveEvent();
    FOnCiphersNegotiated = new TNotifyEvent();
    FOnError = new TSBErrorEvent();
    FOnCertificateStatus = new TSBCertificateStatusEvent();
    FOnExtensionsReceived = new TSBExtensionsReceivedEvent();
    FOnExtensionsPrepared = new TSBExtensionsPreparedEvent();
    FOnKeyNeeded = new TSBClientKeyNeededEvent();
    FOnKeepAliveResponse = new TNotifyEvent();

    // FClient is created once here and later used by every delegating property.
    FClient = new TElSSLClient(null);
    // Callbacks are bound by method name and parameter types. Renaming any of the do* or handle*
    // methods, or changing their signatures, breaks these bindings. Class.forName("[B") denotes
    // byte[].
    FClient.setOnSend(
      new TSBSendEvent(this, "doSend", new Class[] { TObject.class, Class.forName("[B") }));
    FClient.setOnReceive(
      new TSBReceiveEvent(this, "doReceive", new Class[] { TObject.class, Class.forName("[B"), int.class, TSBInteger.class }));
    FClient.setOnData(
      new TSBDataEvent(this, "handleIncomingData", new Class[] { TObject.class, Class.forName("[B") }));
    FClient.setOnCertificateValidate(
      new TSBCertificateValidateEvent(this, "doCertificateValidate", new Class[] { TObject.class, TElX509Certificate.class, TSBBoolean.class }));
    FClient.setOnCertificateNeededEx(
      new TSBCertificateNeededExEvent(this, "doCertificateNeededEx", new Class[] { TObject.class }));
    FClient.setOnError(
      new TSBErrorEvent(this, "doError", new Class[] { TObject.class, int.class, boolean.class, boolean.class }));
    FClient.setOnCiphersNegotiated(
      new TNotifyEvent(this, "doCiphersNegotiated", new Class[] { TObject.class }));
    FClient.setOnCertificateStatus(
      new TSBCertificateStatusEvent(this, "doCertificateStatus", new Class[] { TObject.class, TSBCertificateStatusType.class, ArrayList.class }));
    FClient.setOnKeyNeeded(
      new TSBClientKeyNeededEvent(this, "doKeyNeeded", new Class[] { TObject.class, String.class, TSBString.class }));
    FClient.setOnExtensionsReceived(
      new TSBExtensionsReceivedEvent(this, "doExtensionsReceived", new Class[] { TObject.class }));
    FClient.setOnExtensionsPrepared(
      new TSBExtensionsPreparedEvent(this, "doExtensionsPrepared", new Class[] { TObject.class }));
    FClient.setOnRenegotiationRequest(
      new TSBRenegotiationRequestEvent(this, "doRenegotiationRequest", new Class[] { TObject.class, TSBBoolean.class }));
    FClient.setOnCertificateChoose(
      new TSBChooseCertificateEvent(this, "doCertificateChoose", new Class[] { TObject.class, Class.forName("[LObnoRix.Base.TElX509Certificate;"), Class.forName("[I") }));
    FUseInternalSocket = true;
    FLastDestAddress = "";
    FLastDestPort = 0;
    FUseSocks = false;
    // Defaults: SOCKS port 1080, tunnel port 3128, socket port 443 and timeout 60000.
    FSocksPort = 1080;
    FSocksUserCode = "";
    FSocksPassword = "";
    FSocksVersion = 1;
    FSocksUseIPv6 = false;
    FWebTunnelPort = 3128;
    FProxyResult = 0;
    FSocket = new TElSocket();
    FSocket.setPort(443);
    FSocket.setAddress("");
    FSocketTimeout = 60000;
    // The settings object is built over FSocket, so it must be created after the socket.
    FSocketSettings = new TElSocketSettings(FSocket);
    // DNS events from the socket are routed through the handle* methods to the user's DNS
    // handlers.
    FSocket.setOnDNSKeyNeeded(
      new TSBDNSKeyNeededEvent(this, "handleDNSKeyNeeded", new Class[] { TObject.class, String.class, short.class, byte.class, Class.forName("[LObnoRix.Base.TElDNSPublicKeyRecord;"), TSBBoolean.class }));
    FSocket.setOnDNSKeyValidate(
      new TSBDNSKeyValidateEvent(this, "handleDNSKeyValidate", new Class[] { TObject.class, TElDNSPublicKeyRecord.class, TSBBoolean.class }));
    FSocket.setOnDNSResolve(
      new TSBDNSResolveEvent(this, "handleDNSResolve", new Class[] { TObject.class, String.class, TElDNSResourceRecordSet.class, int.class, byte.class }));
    FSocketBinding = new TElClientSocketBinding();
    FDataLen = 0;
    FUseSSLSessionResumption = false;
    FForceResumeIfDestinationChanges = false;
    FLastDestAddress = "";
    FLastDestPort = 0;
    FWebTunnelRequestHeaders = new TElStringList();
    FWebTunnelResponseHeaders = new TElStringList();
    FFreeChannelOnDestroy = true;
    }
    catch (Throwable e)
    {
      // Class.forName may throw a checked exception; rethrow passes it through without wrapping
      // it.
      throw rethrow(e);
    }
  }

  /**
   * Frees the owned helper objects and clears the stored proxy credentials and tunnel strings
   * before the base class runs its own Destroy.
   */
  @Override
  public void Destroy() {

    Object[] requestHeadersRef = new Object[] { FWebTunnelRequestHeaders };
    SBUtils.freeAndNil(requestHeadersRef);
    FWebTunnelRequestHeaders = (TElStringList) requestHeadersRef[0];
    Object[] responseHeadersRef = new Object[] { FWebTunnelResponseHeaders };
    SBUtils.freeAndNil(responseHeadersRef);
    FWebTunnelResponseHeaders = (TElStringList) responseHeadersRef[0];
    // FClient and FSocket are freed only when this instance owns them; an instance that shares
    // them through join() can turn this off.
    if (FFreeChannelOnDestroy)
    {
      Object[] clientRef = new Object[] { FClient };
      SBUtils.freeAndNil(clientRef);
      FClient = (TElSSLClient) clientRef[0];
      Object[] socketRef = new Object[] { FSocket };
      SBUtils.freeAndNil(socketRef);
      FSocket = (TElSocket) socketRef[0];
    }

    Object[] socketSettingsRef = new Object[] { FSocketSettings };
    SBUtils.freeAndNil(socketSettingsRef);
    FSocketSettings = (TElSocketSettings) socketSettingsRef[0];
    Object[] socketBindingRef = new Object[] { FSocketBinding };
    SBUtils.freeAndNil(socketBindingRef);
    FSocketBinding = (TElClientSocketBinding) socketBindingRef[0];
    byte[][] dataBufRef = new byte[][] { FDataBuf };
    SBUtils.releaseArray(dataBufRef);
    FDataBuf = dataBufRef[0];
    // Credentials and tunnel strings are reset to empty after the objects are freed.
    FSocksPassword = "";
    FSocksServer = "";
    FSocksUserCode = "";
    FWebTunnelAddress = "";
    FWebTunnelPassword = "";
    FWebTunnelUserId = "";
    FWebTunnelResponseBody = "";
    super.Destroy();
  }

  /**
   * Force-closes the socket from state 4 or higher without touching the SSL layer or the buffered
   * data. A thread blocked on the socket is woken this way, while the full teardown is left to
   * close().
   */
  public final void interrupt()
  {
    if (FUseInternalSocket && (FSocket.getState() >= 4))
      FSocket.close(true);

    if (this.FKnockedToOpen && this.FPortKnock != null)
      FPortKnock.knock(FSocket.getAddress(), true);

    FKnockedToOpen = false;
  }

  /**
   * Silent is passed to doClose as its Force argument.
   */
  public void close(boolean Silent) //virtual;
  {
    doClose(Silent);
  }

  /**
   * Connects and completes the handshake, or throws. The steps must run in this order: validate,
   * pick the transport, configure and connect the socket, decide on resumption, start the
   * handshake, wait for it, then record the destination.
   */
  public void open() {
    String WTAddr = "";
    String WTUserId = "";
    String WTPassword = "";
    /*integer*/int WTPort = 0;
    int WTAuth = 0;
    TElStringList WTHeaders = null;
    int StartTime = 0;
    boolean UseSessionResumption = false;

    // Only one connection per instance at a time.
    if (FClient.getActive())
      throw new EElSimpleSSLClientError("Connection already established");

    // An internal socket needs an address; with an external transport the address may be empty.
    if (FUseInternalSocket && ((FSocket.getAddress() == null ? 0 : FSocket.getAddress().length()) == 0))
      throw new EElSimpleSSLClientError("Address property is not set");

    // Clears any earlier error so that the wait loop below only stops on errors from this attempt.
    FErrorCode = 0;

    if (FUseInternalSocket && (FSocket.getAddress() == null ? 0 : FSocket.getAddress().length()) > 0)
      FDoUseInternalSocket = true;
    else
      FDoUseInternalSocket = false;

    if (this.FDoUseInternalSocket)
    {
      // use the host name for SNI
      if ((getControl().getOptions() & 0x10) == 0x10)
      {
        // The server name list is cleared and rebuilt, so exactly one host name entry, the socket
        // address, is sent.
        getExtensions().getServerName().setEnabled(true);
        getExtensions().getServerName().clear();
        getExtensions().getServerName().add();
        getExtensions().getServerName().getName(0).setName(FSocket.getAddress());
        getExtensions().getServerName().getName(0).setNameType(TSBSSLServerNameType.ntHostName);
      }

      try
      {
        // Every proxy value is copied from this object's fields, so values set after open() do not
        // reach an open socket.
        FSocket.setSocketType(0);
        FSocket.setUseSocks(getUseSocks());
        FSocket.setSocksAuthentication(getSocksAuthentication());
        FSocket.setSocksPassword(getSocksPassword());
        FSocket.setSocksUserCode(getSocksUserCode());
        FSocket.setSocksPort(getSocksPort());
        FSocket.setSocksResolveAddress(getSocksResolveAddress());
        FSocket.setSocksServer(getSocksServer());
        FSocket.setSocksPort(getSocksPort());
        FSocket.setSocksVersion(getSocksVersion());
        FSocket.setSocksUseIPv6(getSocksUseIPv6());
        // A temporary list receives the tunnel request headers; the finally block frees it and
        // clears the copied credentials whether or not tunneling is on.
        WTHeaders = new TElStringList();
        try
        {
          String[] addrRef = new String[1];
          int[] portRef = new int[1];
          int[] authRef = new int[1];
          String[] userIdRef = new String[1];
          String[] passwordRef = new String[1];
          boolean useWebTunneling = getWebTunnelSettings(addrRef, portRef, authRef, userIdRef, passwordRef, 
            WTHeaders);
          WTAddr = addrRef[0];
          WTPort = portRef[0];
          WTAuth = authRef[0];
          WTUserId = userIdRef[0];
          WTPassword = passwordRef[0];
          FSocket.setUseWebTunneling(useWebTunneling);
          if (FSocket.getUseWebTunneling())
          {
              FSocket.setWebTunnelAddress(WTAddr);
              FSocket.setWebTunnelPort(WTPort);
              FSocket.setWebTunnelAuthentication(WTAuth);
              FSocket.setWebTunnelUserId(WTUserId);
              FSocket.setWebTunnelPassword(WTPassword);
              FSocket.getWebTunnelRequestHeaders().assign(WTHeaders);
          }
        }
        finally
        {
          Object[] headersRef = new Object[] { WTHeaders };
          SBUtils.freeAndNil(headersRef);
          WTHeaders = (TElStringList) headersRef[0];
          WTAddr = "";
          WTUserId = "";
          WTPassword = "";
        }
        // Local interface and port come from the binding set through setLocalAddress and
        // setLocalPort.
        FSocket.setOutgoingLocalBinding(FSocketBinding);
        FProxyResult = 0;

        // The knock is sent before connecting, and the flag is set first so that doClose sends the
        // closing sequence even if connect fails.
        if (FPortKnock != null)
        {
          FKnockedToOpen = true;
          FPortKnock.knock(FSocket.getAddress(), false);
        }

        int connectRes = 0;
        try
        {
          // Connect waits up to the socket timeout.
          connectRes = FSocket.connect(getSocketTimeout());
        }
        finally
        {
          // The proxy result and tunnel response are copied even when connect throws, so a caller
          // can inspect why a proxy refused the connection.
          FProxyResult = FSocket.getProxyResult();
          FWebTunnelResponseHeaders.assign(FSocket.getWebTunnelResponseHeaders());
          FWebTunnelResponseBody = FSocket.getWebTunnelResponseBody();
        }
        
        // A nonzero connect result, like a socket exception below, ends open() with
        // EElSimpleSSLClientError before any handshake starts.
        if (connectRes != 0)
          throw new EElSimpleSSLClientError(SBStrUtils.format("Connection error (%d)", new Object[] { connectRes }));

        FLastOpTick = (int) SBUtils.getTickCount();
      }
      catch (EElSocketError e)
      {
         // The socket error code is kept as the error code of the new exception.
         throw new EElSimpleSSLClientError(SBStrUtils.format("Connection error (%d)", new Object[] { e.getErrorCode() }), e.getErrorCode());
      }
    }

    // Resumption is used only when enabled and, with the internal socket, only for the same
    // address and port as last time unless FForceResumeIfDestinationChanges is set. Example: last
    // destination a:443, now b:443, force off, so a full handshake is done.
    if (FUseSSLSessionResumption)
    {
      if (FUseInternalSocket && (!FForceResumeIfDestinationChanges) && 
           ((system.fpc_unicodestr_compare_equal(FSocket.getAddress(), FLastDestAddress) != 0) || (FSocket.getPort() != FLastDestPort)))
        UseSessionResumption = false;
      else
        UseSessionResumption = true;
    }
    else
      UseSessionResumption = false;

    // Data buffered from an earlier session is discarded before the new handshake.
    FDataLen = 0;
    // Even when resumption is chosen, a full open is done if FClient reports it cannot resume.
    if (!UseSessionResumption || (!FClient.getCanResume()))
      FClient.open();
    else
      FClient.resume();

    StartTime = (int) SBUtils.getTickCount();

    // Waits until the handshake makes FClient active or an error is recorded, through doError from
    // FClient or from the checks below.
    while (!((TElSSLClass) FClient).getActive() && (FErrorCode == 0))
    {
      // Example: timeout 60000 and StartTime 60000 ticks ago, so 60000 <= 60000 and error 73730 is
      // recorded.
      if ((getSocketTimeout() > 0) && (Integer.compareUnsigned(getSocketTimeout(), SBUtils.tickDiff(StartTime, (int) SBUtils.getTickCount())) <= 0))
      {
        FErrorCode = 73730;
        doError(this, FErrorCode, true, false);
      }

      // A false result comes from the user's message loop handler; it is recorded as error 73729.
      if (!doMessageLoop(false))
      {
        FErrorCode = 73729;
  
        doError(this, FErrorCode, true, false);
      }
    }

    // The destination is remembered after success, or always with an external transport, so the
    // next open() can decide on resumption; after a failed internal-socket open it is cleared, so
    // that open does a full handshake.
    if (FErrorCode == 0 || !FUseInternalSocket)
    {
      FLastDestAddress = FSocket.getAddress();
      FLastDestPort = FSocket.getPort();
    }
    else
    {
      FLastDestAddress = "";
      FLastDestPort = 0;
    }
    // Thrown after the destination bookkeeping, so the recorded state is consistent even when open
    // fails.
    if (FErrorCode != 0)
      throw new EElSimpleSSLClientError(SBStrUtils.format("Connection failed due to error (%d)", new Object[] { FErrorCode }), FErrorCode);
  }

  /**
   * Converts the string with SBUtils.bytesOfString and sends every byte; the temporary array is
   * released afterwards.
   */
  public final void sendText(String S)
  {
    byte /*UInt8*/[] Buf = SBUtils.emptyArray();
    Buf = SBUtils.bytesOfString(S);
    sendData(Buf, Buf.length);
    byte[][] bufRef = new byte[][] { Buf };
    SBUtils.releaseArray(bufRef);
    Buf = bufRef[0];
  }

  /**
   * Takes over another client's live connection. Configuration is copied by value, while the
   * socket, the SSL object and the binding end up shared by reference. Buffered plaintext is
   * cloned so each instance drains its own copy.
   */
  public final void join(TElCustomSimpleSSLClient Client)
  {
    FSocketTimeout = Client.FSocketTimeout;
    FSocksAuthentication = Client.FSocksAuthentication;
    FSocksPassword = Client.FSocksPassword;
    FSocksPort = Client.FSocksPort;
    FSocksResolveAddress = Client.FSocksResolveAddress;
    FSocksServer = Client.FSocksServer;
    FSocksUserCode = Client.FSocksUserCode;
    FSocksVersion = Client.FSocksVersion;
    FSocksUseIPv6 = Client.FSocksUseIPv6;
    FUseSocks = Client.FUseSocks;
    FUseWebTunneling = Client.FUseWebTunneling;
    FWebTunnelAddress = Client.FWebTunnelAddress;
    FWebTunnelAuthentication = Client.FWebTunnelAuthentication;
    FWebTunnelPassword = Client.FWebTunnelPassword;
    FWebTunnelPort = Client.FWebTunnelPort;
    FWebTunnelUserId = Client.FWebTunnelUserId;
    FWebTunnelRequestHeaders.assign(Client.FWebTunnelRequestHeaders);
    FProxyResult = Client.FProxyResult;
    setSRPUserName(Client.getSRPUserName());
    setSRPPassword(Client.getSRPPassword());
    Client.FMessageLoop.fpcDeepCopy(FMessageLoop);
    FUseInternalSocket = Client.FUseInternalSocket;
    // From here on both instances use the same socket and SSL object, so closing or destroying
    // either one affects the other unless FFreeChannelOnDestroy is turned off on one of them.
    FSocket = Client.FSocket;
    FClient = Client.FClient;
    FDoUseInternalSocket = Client.FDoUseInternalSocket;
    FLastOpTick = Client.FLastOpTick;
    FDataBuf = SBUtils.cloneArray(Client.FDataBuf);
    FDataLen = Client.FDataLen;
    FErrorCode = Client.FErrorCode;
    FDataReceived = Client.FDataReceived;
    FSocketBinding = Client.FSocketBinding;
    FIncomingSpeedLimit = Client.FIncomingSpeedLimit;
    FOutgoingSpeedLimit = Client.FOutgoingSpeedLimit;
    FUseSSLSessionResumption = Client.FUseSSLSessionResumption;
    FReportClosing = Client.FReportClosing;
    FClient.join(Client.FClient);

    // The resumption destination is copied only when both sides use the internal socket.
    if (FUseInternalSocket && Client.FUseInternalSocket)
    {
      FLastDestAddress = Client.FLastDestAddress;
      FLastDestPort = Client.FLastDestPort;
    }
  }

  /**
   * A null buffer sends 0 bytes.
   */
  public final void sendData(byte /*UInt8*/[] Buffer)
  {
    sendData(Buffer, 0, Buffer != null ? Buffer.length : 0);
  }

  /**
   * Refreshing FLastOpTick before each send keeps doMessageLoop's idle check from firing while the
   * caller is actively writing.
   */
  public final void sendData(byte /*UInt8*/[] Buffer, int Size)
  {
    FLastOpTick = (int) SBUtils.getTickCount();
    FClient.sendData(Buffer, 0, Size);
  }

  public final void sendData(byte /*UInt8*/[] Buffer, int StartIndex, int Count)
  {
    FLastOpTick = (int) SBUtils.getTickCount();
    FClient.sendData(Buffer, StartIndex, Count);
  }

  /**
   * Counts as activity for the idle check like any other send.
   */
  public final void sendEmptyDataPacket()
  {
    FLastOpTick = (int) SBUtils.getTickCount();
    FClient.sendEmptyDataPacket();
  }

  /**
   * Copies decrypted bytes into Buffer and sets Size to the number of bytes delivered. Without
   * ReadAll it returns as soon as any data is buffered; with ReadAll it keeps waiting until Size
   * bytes are buffered, the peer sends nothing, the connection drops, or a timeout hits.
   */
  public final void receiveData(byte /*UInt8*/[] Buffer, TSBInteger Size, boolean ReadAll)
  {
    int ToWrite = 0;
    /*unsigned*/int Time /*unsigned*/ = 0;

    // Only an active connection may be read from, even when decrypted data is still buffered.
    if (!FClient.getActive())
      throw new EElSimpleSSLClientError("Connection not present");

    FLastOpTick = (int) SBUtils.getTickCount();
    FDataReceived = true;

    // The loop runs while more data is wanted than is buffered. Without ReadAll the last condition
    // limits it to the case where nothing at all is buffered.
    while ((TSBInteger.greater(Size, FDataLen)) && FDataReceived && 
             (FClient.getActive()) && ((ReadAll) || (FDataLen <= 0)))
    {
      // NoPeek is true because this loop does its own socket polling below.
      if (!doMessageLoop(true))
        throw new EElSimpleSSLClientError(SBStrUtils.format("Connection error (%d)", new Object[] { 73729 }), 73729);

      try
      {
        // With an external transport FClient pulls data through doReceive and the OnReceive
        // handler; no timeout is applied here.
        if (!FDoUseInternalSocket)
        {
          FClient.dataAvailable();
          continue;
        }

        if (getSocketTimeout() != 0)
          Time = getSocketTimeout();
        else
          Time = -1;
        
        // Nothing became readable within the timeout: the request is unmet, so a timeout error is
        // raised, or the loop is ended through FDataReceived.
        if (!FSocket.canReceive(Time))
        {
          // With ReadAll the error is raised whenever the buffer does not hold exactly Size bytes;
          // without ReadAll only when nothing is buffered.
          if ((ReadAll && TSBInteger.not_equal(TSBInteger.assign(FDataLen), Size)) || 
               ((!ReadAll) && FDataLen == 0))
            throw new EElSimpleSSLClientError("Connection timeout", 
                73730);

          FDataReceived = ReadAll;
        }
        else
          FClient.dataAvailable();
        continue;
      }
      catch (EElSimpleSSLClientError e)
      {
         // Example: ReadAll with Size 100 and 40 bytes buffered when the wait times out; 40 > 0,
         // so the loop breaks and the caller gets those 40 bytes instead of the error.
         if (FDataLen <= 0)
            throw e;
      }
      // some data is already buffered, return it instead of the error
      break;
    }

    // moving data from buffer to output
    if (FDataLen <= 0)
      TSBInteger.assign(0).fpcDeepCopy(Size);
    else
    {
      // At most the requested count and at most what is buffered.
      ToWrite = (int) SBUtils.min(Size.Value, FDataLen);
      if (!(ToWrite <= 0 || (Buffer != null ? Buffer.length : 0) == 0))
      {
        SBUtils.sbMove(FDataBuf/*[0]*/, 0, Buffer/*Buffer[0]*/, 0, ToWrite);
        // Example: 10 bytes buffered and Size 4: bytes 0 to 3 are copied out, bytes 4 to 9 move to
        // the front, and FDataLen becomes 6.
        if (TSBInteger.lower(Size, FDataLen))
        {
          SBUtils.sbMove(FDataBuf/*[0]*/, TSBInteger.assign(Size), FDataBuf/*[0]*/, 0, TSBInteger.minus(FDataLen, Size));
          FDataLen -= Size.Value;
        }
        else
        {
          // The whole buffer fits: Size is lowered to the number of bytes actually delivered, and
          // the buffer becomes empty.
          TSBInteger.assign(FDataLen).fpcDeepCopy(Size);
          FDataLen = 0;
        }

        // The array is shrunk to FDataLen once more than half of it is unused. Example: an array
        // of 100 bytes with 30 left, and 50 > 30, so it is cut to 30.
        if ((FDataBuf != null ? FDataBuf.length : 0) >>> 1 > FDataLen)
            FDataBuf = (byte /*UInt8*/[]) system.fpc_setlength_dynarr_generic(FDataBuf, new byte /*UInt8*/[FDataLen], false, true);
      }
      else
        TSBInteger.assign(0).fpcDeepCopy(Size);
    }
  }

  /**
   * Array and index form of receiveData: reads up to Count bytes into a temporary array, copies
   * what arrived to Buffer starting at StartIndex, and returns the count. Example: Count 50 with
   * 20 bytes available returns 20 and fills Buffer[StartIndex] through Buffer[StartIndex + 19].
   */
  public final int receiveData(byte /*UInt8*/[] Buffer, int StartIndex, int Count, boolean ReadAll)
  {
    TSBInteger Len = new TSBInteger();
    byte /*UInt8*/[] Buf = SBUtils.emptyArray();
    int result = 0;
    try
    {
      TSBInteger.assign(Count).fpcDeepCopy(Len);
      Buf = (byte /*UInt8*/[]) system.fpc_setlength_dynarr_generic(Buf, new byte /*UInt8*/[TSBInteger.assign(Len)], false, true);
      receiveData(Buf, Len, ReadAll);
      result = TSBInteger.assign(Len);
      SBUtils.sbMove(Buf/*[0]*/, 0, Buffer/*Buffer[0]*/, StartIndex, TSBInteger.assign(Len));
    }
    finally
    {
      byte[][] bufRef = new byte[][] { Buf };
      SBUtils.releaseArray(bufRef);
      Buf = bufRef[0];
    }
    return result;
  }

  public final boolean sendKeepAlive()
  {
    boolean result = false;
    result = FClient.sendKeepAlive();
    return result;
  }

  /**
   * Runs FClient's own certificate validation and returns the outcome through the one-element
   * arrays.
   */
  public final void internalValidate(TSBCertificateValidity[] Validity, int[] Reason)
  {
    FClient.internalValidate(Validity, Reason);

  }

  /**
   * Reports whether decrypted data is ready, pumping the socket if needed. Buffered data answers
   * true at once. With an external transport nothing is pumped, so only data already buffered
   * counts.
   */
  public final boolean canReceive(int Timeout)
  {
    boolean result = false;
    /*unsigned*/int Elapsed = 0;
    /*unsigned*/int StartTime = 0;

    if (!FDoUseInternalSocket)
      result = (FDataLen <= 0) ? false : true;
    else
    {
      if (FDataLen <= 0)
        result = false;
      else
        result = true;

      if (!result)
      {
        // Timeout 0 keeps feeding FClient while the socket has bytes readable right away. Timeout
        // -1 feeds it until decrypted data appears or the socket reports nothing more.
        if (Timeout == 0)
          while ((FSocket.canReceive(0)))
            FClient.dataAvailable();
        else if (Timeout == -1)
          while ((FSocket.canReceive(-1)))
          {
            FClient.dataAvailable();
            if (FDataLen > 0)
              break;
          }
        else
        {
          // A positive timeout is shared across passes: each wait uses only the time left.
          // Example: timeout 1000 with 300 elapsed, so the next wait is 700; the loop ends once
          // elapsed reaches the timeout or data is buffered.
          Elapsed = 0;
          StartTime = (int) SBUtils.getTickCount();
          while (((Integer.compareUnsigned(Timeout, Elapsed) > 0) && FSocket.canReceive(Timeout - Elapsed)))
          {
            FClient.dataAvailable();
            if (FDataLen > 0)
              break;
            // Elapsed time is measured with SBUtils.tickDiff from the start.
            Elapsed = SBUtils.tickDiff(StartTime, (int) SBUtils.getTickCount());
          }
        }

        if (FDataLen <= 0)
          result = false;
        else
          result = true;
      }
    }

    return result;
  }

  public final void renegotiateCiphers()
  {
    FClient.renegotiateCiphers();

  }

  public final short /*UInt16*/tElCustomSimpleSSLClient$CompressionAlgorithm$public$getter$177()
  {
    short result = 0;
    result = getCompressionAlgorithm();
    return result;
  }

  /**
   * Proxy result recorded by the last open(), taken from the socket even when connect failed.
   */
  public int getProxyResult() /*virtual;*/
  {
    int result = 0;
    result = FProxyResult;
    return result;
  }

  /**
   * The socket exists from construction on, even when an external transport is in use.
   */
  public TElSocket getInternalSocket() /*virtual;*/
  {
    TElSocket result = null;
    result = FSocket;
    return result;
  }

  /**
   * Handler that doMessageLoop calls on each wait step; a false answer aborts the current open or
   * receive.
   */
  public TElMessageLoopEvent getMessageLoop() /*virtual;*/
  {
    TElMessageLoopEvent result = new TElMessageLoopEvent();
    ((FpcBaseProcVarType) FMessageLoop).fpcDeepCopy(result);
    return result;
  }

  public void setMessageLoop(final TElMessageLoopEvent Value) /*virtual;*/
  {
    Value.fpcDeepCopy(FMessageLoop);
  }

  public TElSSLClient getClient() /*virtual;*/
  {
    TElSSLClient result = null;
    result = FClient;
    return result;
  }

  public TElSocketSettings getSocketSettings() /*virtual;*/
  {
    TElSocketSettings result = null;
    result = FSocketSettings;
    return result;
  }

  public int getSocketTimeout() /*virtual;*/
  {
    int result /*unsigned*/ = /*unsigned*/0;
    result = FSocketTimeout;
    return result;
  }

  public int getIncomingSpeedLimit() /*virtual;*/
  {
    int result = 0;
    result = FIncomingSpeedLimit;
    return result;
  }

  public int getOutgoingSpeedLimit() /*virtual;*/
  {
    int result = 0;
    result = FOutgoingSpeedLimit;
    return result;
  }

  public boolean getUseSSLSessionResumption() /*virtual;*/
  {
    boolean result = false;
    result = FUseSSLSessionResumption;
    return result;
  }

  /**
   * Read by the next open(); changing it does not affect a connection that is already open.
   */
  public void setUseSSLSessionResumption(final boolean Value) /*virtual;*/
  {
    FUseSSLSessionResumption = Value;
  }

  public boolean getForceResumeIfDestinationChanges() /*virtual;*/
  {
    boolean result = false;
    result = FForceResumeIfDestinationChanges;
    return result;
  }

  /**
   * When true, open() tries resumption even after the address or port has changed.
   */
  public void setForceResumeIfDestinationChanges(final boolean Value) /*virtual;*/
  {
    FForceResumeIfDestinationChanges = Value;
  }

  public int getSocksAuthentication() /*virtual;*/
  {
    int result = 0;
    result = FSocksAuthentication;
    return result;
  }

  public void setSocksAuthentication(final int Value) /*virtual;*/
  {
    FSocksAuthentication = Value;
  }

  public String getSocksPassword() /*virtual;*/
  {
    String result = "";
    result = FSocksPassword;
    return result;
  }

  public void setSocksPassword(final String Value) /*virtual;*/
  {
    FSocksPassword = Value;
  }

  public int getSocksPort() /*virtual;*/
  {
    int result = 0;
    result = FSocksPort;
    return result;
  }

  public void setSocksPort(final int Value) /*virtual;*/
  {
    FSocksPort = Value;
  }

  public boolean getSocksResolveAddress() /*virtual;*/
  {
    boolean result = false;
    result = FSocksResolveAddress;
    return result;
  }

  public void setSocksResolveAddress(final boolean Value) /*virtual;*/
  {
    FSocksResolveAddress = Value;
  }

  public String getSocksServer() /*virtual;*/
  {
    String result = "";
    result = FSocksServer;
    return result;
  }

  public void setSocksServer(final String Value) /*virtual;*/
  {
    FSocksServer = Value;
  }

  public String getSocksUserCode() /*virtual;*/
  {
    String result = "";
    result = FSocksUserCode;
    return result;
  }

  public void setSocksUserCode(final String Value) /*virtual;*/
  {
    FSocksUserCode = Value;
  }

  public int getSocksVersion() /*virtual;*/
  {
    int result = 0;
    result = FSocksVersion;
    return result;
  }

  public void setSocksVersion(final int Value) /*virtual;*/
  {
    FSocksVersion = Value;
  }

  public boolean getSocksUseIPv6() /*virtual;*/
  {
    boolean result = false;
    result = FSocksUseIPv6;
    return result;
  }

  public void setSocksUseIPv6(final boolean Value) /*virtual;*/
  {
    FSocksUseIPv6 = Value;
  }

  public boolean getUseSocks() /*virtual;*/
  {
    boolean result = false;
    result = FUseSocks;
    return result;
  }

  public boolean getUseWebTunneling() /*virtual;*/
  {
    boolean result = false;
    result = FUseWebTunneling;
    return result;
  }

  public String getWebTunnelAddress() /*virtual;*/
  {
    String result = "";
    result = FWebTunnelAddress;
    return result;
  }

  public void setWebTunnelAddress(final String Value) /*virtual;*/
  {
    FWebTunnelAddress = Value;
  }

  public int getWebTunnelAuthentication() /*virtual;*/
  {
    int result = 0;
    result = FWebTunnelAuthentication;
    return result;
  }

  public void setWebTunnelAuthentication(final int Value) /*virtual;*/
  {
    FWebTunnelAuthentication = Value;
  }

  public String getWebTunnelPassword() /*virtual;*/
  {
    String result = "";
    result = FWebTunnelPassword;
    return result;
  }

  public void setWebTunnelPassword(final String Value) /*virtual;*/
  {
    FWebTunnelPassword = Value;
  }

  public int getWebTunnelPort() /*virtual;*/
  {
    int result = 0;
    result = FWebTunnelPort;
    return result;
  }

  public void setWebTunnelPort(final int Value) /*virtual;*/
  {
    FWebTunnelPort = Value;
  }

  public String getWebTunnelUserId() /*virtual;*/
  {
    String result = "";
    result = FWebTunnelUserId;
    return result;
  }

  public void setWebTunnelUserId(final String Value) /*virtual;*/
  {
    FWebTunnelUserId = Value;
  }

  public TElStringList getWebTunnelRequestHeaders() /*virtual;*/
  {
    TElStringList result = null;
    result = FWebTunnelRequestHeaders;
    return result;
  }

  public TElStringList getWebTunnelResponseHeaders() /*virtual;*/
  {
    TElStringList result = null;
    result = FWebTunnelResponseHeaders;
    return result;
  }

  public String getWebTunnelResponseBody() /*virtual;*/
  {
    String result = "";
    result = FWebTunnelResponseBody;
    return result;
  }

  public TElClientSocketBinding getSocketBinding() /*virtual;*/
  {
    TElClientSocketBinding result = null;
    result = FSocketBinding;
    return result;
  }

  public TElPortKnock getPortKnock() /*virtual;*/
  {
    TElPortKnock result = null;
    result = FPortKnock;
    return result;
  }

  public TSBDNSKeyNeededEvent getOnDNSKeyNeeded() /*virtual;*/
  {
    TSBDNSKeyNeededEvent result = new TSBDNSKeyNeededEvent();
    ((FpcBaseProcVarType) FOnDNSKeyNeeded).fpcDeepCopy(result);
    return result;
  }

  public void setOnDNSKeyNeeded(final TSBDNSKeyNeededEvent Value) /*virtual;*/
  {
    Value.fpcDeepCopy(FOnDNSKeyNeeded);
  }

  public TSBDNSKeyValidateEvent getOnDNSKeyValidate() /*virtual;*/
  {
    TSBDNSKeyValidateEvent result = new TSBDNSKeyValidateEvent();
    ((FpcBaseProcVarType) FOnDNSKeyValidate).fpcDeepCopy(result);
    return result;
  }

  public void setOnDNSKeyValidate(final TSBDNSKeyValidateEvent Value) /*virtual;*/
  {
    Value.fpcDeepCopy(FOnDNSKeyValidate);
  }

  public TSBDNSResolveEvent getOnDNSResolve() /*virtual;*/
  {
    TSBDNSResolveEvent result = new TSBDNSResolveEvent();
    ((FpcBaseProcVarType) FOnDNSResolve).fpcDeepCopy(result);
    return result;
  }

  public void setOnDNSResolve(final TSBDNSResolveEvent Value) /*virtual;*/
  {
    Value.fpcDeepCopy(FOnDNSResolve);
  }

  /**
   * Runs the class's empty typed-constant initializer once, when the class loads.
   */
  static
  {
    fpc_init_typed_consts_helper();
  }

  public static void fpc_init_typed_consts_helper()
  {
  }

  // rethrows a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
  {
    // The cast to T is unchecked and erased at runtime, so the original throwable leaves the
    // method unchanged and the returned value is never used.
    throw (T) thrown;
  }

}
