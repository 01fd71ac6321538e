package ObnoRix.SSLCommon;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBRandom;
import ObnoRix.Base.TElDSAKeyMaterial;
import ObnoRix.Base.TElECKeyMaterial;
import ObnoRix.Base.TElPublicKeyMaterial;
import ObnoRix.Base.TElRSAKeyMaterial;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TNotifyEvent;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBInteger;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import org.bouncycastle.crypto.util.SubjectPublicKeyInfoFactory;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import org.freepascal.rtl.TObject;

/**
 * Base of the SSL/TLS/DTLS endpoints: settings, events, counters, the DTLS flight engine (outgoing
 * flights with retransmission, incoming handshake reassembly) and the DTLS replay windows. The
 * subclass does the protocol; it sends flight records through tls1SendDataOnRecordLayer.
 * Version bits: 1 SSL 2.0, 2 SSL 3.0, 4 TLS 1.0 (DTLS 1.0), 8 TLS 1.1, 16 TLS 1.2.
 */
public abstract class TElSSLClass extends TObject implements IElSSLCertificateHandlerContainer
{
	/** Number of cipher suite slots (suite indexes 0..255). */
	public static final int SUITE_SLOTS = 256;
	private static final int MAX_RETRANSMISSION_INTERVAL = 60000;

	protected boolean FActive;
	protected boolean FEnabled;
	protected short FVersion;
	protected short FVersions = 28;
	protected short FOptions;
	protected TSSLVersion FSSLVersion = new TSSLVersion();
	protected TSSLVersion FClientMaxVersion = new TSSLVersion();
	protected boolean[] FCipherSuites = new boolean[SUITE_SLOTS];
	protected int[] FCipherSuitePriorities = new int[SUITE_SLOTS];
	/** Index 0 is the null method, 1 DEFLATE. */
	protected boolean[] FCompressionAlgorithms = new boolean[] {true, false};
	protected short FCompressionAlgorithm;
	protected byte[] FCompressionResult = new byte[0];
	protected byte[] FDecompressionResult = new byte[0];
	protected TElSSLConnectionInfo FConnectionInfo;
	protected TSBRenegotiationAttackPreventionMode FRenegotiationAttackPreventionMode = TSBRenegotiationAttackPreventionMode.rapmAuto;
	protected long FTotalBytesSent;
	protected long FTotalBytesReceived;
	protected boolean FSplitLongData;
	protected final java.util.ArrayList<TElSSLCertificateTypeHandler> FCertTypeHandlers = new java.util.ArrayList<>();
	private final ReentrantLock FLock = new ReentrantLock();

	protected boolean FHeartbeatAllowRequest;
	protected boolean FHeartbeatAllowResponse;
	protected byte[] FHeartbeatPayload = new byte[0];

	protected boolean FUseDTLS;
	public int FDatagramSize = 1400;
	protected ArrayList FDTLSFlight = new ArrayList();
	protected ArrayList FDTLSIncomingFlight = new ArrayList();
	protected int FDTLSHandshakeMessageSeq;
	protected int FDTLSIncomingHandshakeMessageSeq = -1;
	protected TElDTLSRetransmissionTimer FDTLSRetransmissionTimer = new TElDTLSRetransmissionTimer(this::dtlsRetransmit);
	/** Replay windows (RFC 6347, 4.1.2.6): highest sequence seen (-1 none) and a 64-bit mask below it. */
	private long FDTLSWindowTop = -1, FDTLSWindowMask, FDTLSPrevWindowTop = -1, FDTLSPrevWindowMask;

	protected TSBSendEvent FOnSend = new TSBSendEvent();
	protected TSBReceiveEvent FOnReceive = new TSBReceiveEvent();
	protected TSBDataEvent FOnData = new TSBDataEvent();
	protected TSBErrorEvent FOnError = new TSBErrorEvent();
	protected TSBCertificateValidateEvent FOnCertificateValidate = new TSBCertificateValidateEvent();
	protected TSBRawPublicKeyValidateEvent FOnRawPublicKeyValidate = new TSBRawPublicKeyValidateEvent();
	protected TSBOpenConnectionEvent FOnOpenConnection = new TSBOpenConnectionEvent();
	protected TNotifyEvent FOnCiphersNegotiated = new TNotifyEvent();
	protected TSBExtensionsPreparedEvent FOnExtensionsPrepared = new TSBExtensionsPreparedEvent();
	protected TSBExtensionsReceivedEvent FOnExtensionsReceived = new TSBExtensionsReceivedEvent();
	protected TNotifyEvent FOnKeepAliveResponse = new TNotifyEvent();

	public TElSSLClass()
	{
		java.util.Arrays.fill(FCipherSuites, true);
		FConnectionInfo = createConnectionInfo();
	}

	@Override
	public void Destroy()
	{
		FDTLSRetransmissionTimer.stop();
		super.Destroy();
	}

	// ----- what the protocol subclass supplies

	protected abstract TElSSLConnectionInfo createConnectionInfo();

	protected abstract void doSend(byte[] Buffer);

	protected abstract void doReceive(byte[][] Buffer, int MaxSize, TSBInteger Written);

	protected abstract void doData(byte[] Buffer);

	protected abstract void doOpenConnection();

	protected abstract void doCloseConnection(TSBCloseReason CloseReason);

	protected abstract void doCertificateValidate(TElX509Certificate Certificate, TSBBoolean Validate);

	protected abstract void doRawPublicKeyValidate(TElPublicKeyMaterial PublicKey, TSBBoolean Validate);

	/** Largest application data one DTLS record carries (0 over TLS). */
	protected abstract int getMaxDataSize();

	/** Sends Buffer[0..Len) as one record of the given epoch, encrypted or not. */
	protected abstract void tls1SendDataOnRecordLayer(TSSL3ContentType ContentType, byte[] Buffer, int Len, int Epoch,
		boolean Encrypted);

	// ----- locking, events

	public final void enterCS()
	{
		FLock.lock();
	}

	public final void leaveCS()
	{
		FLock.unlock();
	}

	protected final void doExtensionsPrepared()
	{
		if (FOnExtensionsPrepared.method.code != null)
			FOnExtensionsPrepared.invoke(this);
	}

	// ----- heartbeat (RFC 6520)

	/** A heartbeat_request with 16 fresh payload bytes (kept to match the response) and 16 bytes of padding. */
	protected final byte[] createHeartbeatRequest()
	{
		FHeartbeatPayload = new byte[16];
		SBRandom.sbRndGenerate(FHeartbeatPayload, 16);
		return heartbeatMessage(1, FHeartbeatPayload);
	}

	/** The heartbeat_response that echoes Payload. */
	protected final byte[] createHeartbeatResponse(byte[] Payload)
	{
		return heartbeatMessage(2, Payload);
	}

	private static byte[] heartbeatMessage(int Type, byte[] Payload)
	{
		int n = Payload == null ? 0 : Payload.length;
		byte[] r = new byte[3 + n + 16];
		r[0] = (byte)Type;
		r[1] = (byte)(n >> 8);
		r[2] = (byte)n;
		if (n > 0)
			System.arraycopy(Payload, 0, r, 3, n);
		SBRandom.sbRndGenerate(r, 3 + n, 16);
		return r;
	}

	/**
	 * DER SubjectPublicKeyInfo of the client's own raw public key (RFC 7250), for a key with its private
	 * part (RSA CRT, DSA or EC); an empty array for other keys.
	 */
	public final byte[] writeSubjectPublicKeyInfo(TElPublicKeyMaterial Key)
	{
		try
		{
			org.bouncycastle.crypto.params.AsymmetricKeyParameter pub = null;
			if (Key instanceof TElRSAKeyMaterial && ((TElRSAKeyMaterial)Key).getPrivateParams() instanceof RSAPrivateCrtKeyParameters)
				pub = ((TElRSAKeyMaterial)Key).getPublicParams();
			else if (Key instanceof TElDSAKeyMaterial && ((TElDSAKeyMaterial)Key).getPrivateParams() != null)
				pub = ((TElDSAKeyMaterial)Key).getPublicParams();
			else if (Key instanceof TElECKeyMaterial && ((TElECKeyMaterial)Key).getPrivateParams() != null)
				pub = ((TElECKeyMaterial)Key).getPublicParams();
			return pub == null ? new byte[0] : SubjectPublicKeyInfoFactory.createSubjectPublicKeyInfo(pub).getEncoded();
		}
		catch (java.io.IOException e)
		{
			throw new EElSSLError(e.getMessage());
		}
	}

	// ----- certificate type handlers

	public void addCertTypeHandler(TElSSLCertificateTypeHandler Handler)
	{
		if (Handler != null && !FCertTypeHandlers.contains(Handler))
			FCertTypeHandlers.add(Handler);
	}

	public void removeCertTypeHandler(TElSSLCertificateTypeHandler Handler)
	{
		FCertTypeHandlers.remove(Handler);
	}

	/** The first handler registered for CertType, or null. */
	public TElSSLCertificateTypeHandler getCertTypeHandler(TElSSLCertificateType CertType)
	{
		for (TElSSLCertificateTypeHandler h : FCertTypeHandlers)
			if (h.getCertType() == CertType)
				return h;
		return null;
	}

	// ----- DTLS outgoing flights

	/** Starts a new outgoing flight: the previous one counts as answered, so its timer stops. */
	protected final void dtlsInitFlight()
	{
		FDTLSRetransmissionTimer.stop();
		FDTLSFlight.clear();
	}

	/** Sends every record of the flight and, if there was any, arms the retransmission timer. */
	protected final void dtlsFlushFlight()
	{
		dtlsSendFlight();
		if (FDTLSFlight.getCount() > 0)
			FDTLSRetransmissionTimer.start();
	}

	private void dtlsSendFlight()
	{
		for (int i = 0; i < FDTLSFlight.getCount(); i++)
		{
			TElDTLSFlightItem item = (TElDTLSFlightItem)FDTLSFlight.getItem(i);
			tls1SendDataOnRecordLayer(item.ContentType, item.Data, item.Data.length, item.Epoch, item.Epoch != 0);
		}
	}

	/** Timer expiry: the unanswered flight goes out again and the interval doubles (up to 60 s). */
	private void dtlsRetransmit()
	{
		enterCS();
		try
		{
			if (!FUseDTLS || FDTLSFlight.getCount() == 0)
				return;
			dtlsSendFlight();
			FDTLSRetransmissionTimer.backOff(MAX_RETRANSMISSION_INTERVAL);
		}
		catch (RuntimeException e)
		{
			FDTLSRetransmissionTimer.stop();
		}
		finally
		{
			leaveCS();
		}
	}

	public final void dtlsStopRetransmissionTimer()
	{
		FDTLSRetransmissionTimer.stop();
	}

	/** Initial retransmission timeout in milliseconds (RFC 6347, 4.2.4.1). */
	protected int getTimerValue()
	{
		return 1000;
	}

	// ----- DTLS incoming flights: handshake fragments and ChangeCipherSpec, collected until complete

	private TElDTLSFlightItem dtlsFindHandshake(int HandshakeType)
	{
		for (int i = 0; i < FDTLSIncomingFlight.getCount(); i++)
		{
			TElDTLSFlightItem item = (TElDTLSFlightItem)FDTLSIncomingFlight.getItem(i);
			if (item.ContentType == TSSL3ContentType.ctHandshake && item.HandshakeType == HandshakeType)
				return item;
		}
		return null;
	}

	/** The received handshake fragments of message Seq, in the order they came. */
	private java.util.ArrayList<TElDTLSFlightItem> fragmentsOf(int Seq)
	{
		java.util.ArrayList<TElDTLSFlightItem> frags = new java.util.ArrayList<>();
		for (int i = 0; i < FDTLSIncomingFlight.getCount(); i++)
		{
			TElDTLSFlightItem item = (TElDTLSFlightItem)FDTLSIncomingFlight.getItem(i);
			if (item.ContentType == TSSL3ContentType.ctHandshake && item.MessageSeq == Seq)
				frags.add(item);
		}
		return frags;
	}

	/** True when fragments of message Seq cover all of it. */
	private boolean dtlsMessageCompleted(int Seq)
	{
		java.util.ArrayList<TElDTLSFlightItem> frags = fragmentsOf(Seq);
		if (frags.isEmpty())
			return false;
		frags.sort((a, b) -> Integer.compare(a.FragmentOffset, b.FragmentOffset));
		int covered = 0;
		for (TElDTLSFlightItem f : frags)
		{
			if (f.FragmentOffset > covered)
				return false;
			covered = Math.max(covered, f.FragmentOffset + f.Data.length);
		}
		return covered >= frags.get(0).MessageLength;
	}

	protected final boolean dtlsHandshakePacketPresent(int HandshakeType)
	{
		return dtlsFindHandshake(HandshakeType) != null;
	}

	protected final boolean dtlsHandshakePacketCompleted(int HandshakeType)
	{
		TElDTLSFlightItem item = dtlsFindHandshake(HandshakeType);
		return item != null && dtlsMessageCompleted(item.MessageSeq);
	}

	/** Message sequence of the received message of that type; -1 if none. */
	protected final int dtlsGetHandshakePacketSeq(int HandshakeType)
	{
		TElDTLSFlightItem item = dtlsFindHandshake(HandshakeType);
		return item == null ? -1 : item.MessageSeq;
	}

	/** Handshake type of the received message with sequence Seq; -1 if none. */
	protected final int dtlsGetHandshakePacketBySeq(int Seq)
	{
		java.util.ArrayList<TElDTLSFlightItem> frags = fragmentsOf(Seq);
		return frags.isEmpty() ? -1 : frags.get(0).HandshakeType;
	}

	/** All messages StartSeq..EndSeq are complete and, with NeedChangeCipherSpec, a ChangeCipherSpec came too. */
	protected final boolean dtlsHandshakePacketRangeCompleted(int StartSeq, int EndSeq, boolean NeedChangeCipherSpec)
	{
		if (StartSeq < 0 || EndSeq < StartSeq)
			return false;
		for (int seq = StartSeq; seq <= EndSeq; seq++)
			if (!dtlsMessageCompleted(seq))
				return false;
		if (NeedChangeCipherSpec)
		{
			for (int i = 0; i < FDTLSIncomingFlight.getCount(); i++)
				if (((TElDTLSFlightItem)FDTLSIncomingFlight.getItem(i)).ContentType == TSSL3ContentType.ctChangeCipherSpec)
					return true;
			return false;
		}
		return true;
	}

	/**
	 * The whole message of that type in its unfragmented form: the 12-byte header with offset 0 and
	 * fragment length equal to the message length, then the body.
	 */
	protected final byte[] dtlsAssembleCanonicalPacket(int HandshakeType)
	{
		TElDTLSFlightItem first = dtlsFindHandshake(HandshakeType);
		if (first == null)
			return new byte[0];
		int len = first.MessageLength, seq = first.MessageSeq;
		byte[] r = new byte[12 + len];
		r[0] = (byte)HandshakeType;
		r[1] = r[9] = (byte)(len >> 16);
		r[2] = r[10] = (byte)(len >> 8);
		r[3] = r[11] = (byte)len;
		r[4] = (byte)(seq >> 8);
		r[5] = (byte)seq;
		for (TElDTLSFlightItem f : fragmentsOf(seq))
			System.arraycopy(f.Data, 0, r, 12 + f.FragmentOffset, Math.max(0, Math.min(f.Data.length, len - f.FragmentOffset)));
		return r;
	}

	/** The received flight is processed: later copies of its messages are ignored, and it is dropped. */
	protected final void dtlsCompleteFlight()
	{
		for (int i = 0; i < FDTLSIncomingFlight.getCount(); i++)
			FDTLSIncomingHandshakeMessageSeq = Math.max(FDTLSIncomingHandshakeMessageSeq,
				((TElDTLSFlightItem)FDTLSIncomingFlight.getItem(i)).MessageSeq);
		FDTLSIncomingFlight.clear();
	}

	// ----- DTLS replay windows: the current epoch's and the previous one's

	protected final boolean dtlsIsPacketReceived(long SeqNum, boolean PrevEpoch)
	{
		long top = PrevEpoch ? FDTLSPrevWindowTop : FDTLSWindowTop;
		long mask = PrevEpoch ? FDTLSPrevWindowMask : FDTLSWindowMask;
		if (top < 0 || SeqNum > top)
			return false;
		long d = top - SeqNum;
		return d >= 64 || ((mask >>> d) & 1) != 0;
	}

	public final void dtlsUpdatePacketWindow(long SeqNum, boolean PrevEpoch)
	{
		long top = PrevEpoch ? FDTLSPrevWindowTop : FDTLSWindowTop;
		long mask = PrevEpoch ? FDTLSPrevWindowMask : FDTLSWindowMask;
		if (SeqNum > top)
		{
			long shift = SeqNum - top;
			mask = (shift >= 64 ? 0 : mask << shift) | 1;
			top = SeqNum;
		}
		else if (top - SeqNum < 64)
			mask |= 1L << (top - SeqNum);
		if (PrevEpoch)
		{
			FDTLSPrevWindowTop = top;
			FDTLSPrevWindowMask = mask;
		}
		else
		{
			FDTLSWindowTop = top;
			FDTLSWindowMask = mask;
		}
	}

	protected final void dtlsResetPacketWindow()
	{
		FDTLSWindowTop = -1;
		FDTLSWindowMask = 0;
	}

	protected final void dtlsResetPrevPacketWindow()
	{
		FDTLSPrevWindowTop = -1;
		FDTLSPrevWindowMask = 0;
	}

	/** The current window becomes the previous epoch's. */
	protected final void dtlsSavePacketWindow()
	{
		FDTLSPrevWindowTop = FDTLSWindowTop;
		FDTLSPrevWindowMask = FDTLSWindowMask;
	}

	// ----- properties

	public boolean getActive()
	{
		return FActive;
	}

	/** Version bit of the running connection (0 before the handshake). */
	public short getCurrentVersion()
	{
		return FVersion;
	}

	public short getVersions()
	{
		return FVersions;
	}

	public void setVersions(short Value)
	{
		FVersions = Value;
	}

	public short getOptions()
	{
		return FOptions;
	}

	public void setOptions(short Value)
	{
		FOptions = Value;
	}

	public boolean getCipherSuite(short Index)
	{
		return FCipherSuites[Index & 0xFFFF];
	}

	public void setCipherSuite(short Index, boolean Value)
	{
		FCipherSuites[Index & 0xFFFF] = Value;
	}

	public int getCipherSuitePriority(short Index)
	{
		return FCipherSuitePriorities[Index & 0xFFFF];
	}

	public void setCipherSuitePriority(short Index, int Value)
	{
		FCipherSuitePriorities[Index & 0xFFFF] = Value;
	}

	public boolean getCompressionAlgorithm(short Index)
	{
		return FCompressionAlgorithms[Index & 0xFFFF];
	}

	public void setCompressionAlgorithm(short Index, boolean Value)
	{
		FCompressionAlgorithms[Index & 0xFFFF] = Value;
	}

	/** The compression method in use (0 none, 1 DEFLATE). */
	public final short tElSSLClass$CompressionAlgorithm$public$getter$1166()
	{
		return FCompressionAlgorithm;
	}

	public TElSSLConnectionInfo getConnectionInfo()
	{
		return FConnectionInfo;
	}

	public TSBRenegotiationAttackPreventionMode getRenegotiationAttackPreventionMode()
	{
		return FRenegotiationAttackPreventionMode;
	}

	public void setRenegotiationAttackPreventionMode(TSBRenegotiationAttackPreventionMode Value)
	{
		FRenegotiationAttackPreventionMode = Value;
	}

	public long getTotalBytesSent()
	{
		return FTotalBytesSent;
	}

	public long getTotalBytesReceived()
	{
		return FTotalBytesReceived;
	}

	/** DTLS: data longer than one record is split instead of refused. */
	public boolean getSplitLongData()
	{
		return FSplitLongData;
	}

	public void setUseDTLS(boolean Value)
	{
		FUseDTLS = Value;
	}

	public void setOnSend(TSBSendEvent Value)
	{
		Value.fpcDeepCopy(FOnSend);
	}

	public void setOnReceive(TSBReceiveEvent Value)
	{
		Value.fpcDeepCopy(FOnReceive);
	}

	public void setOnData(TSBDataEvent Value)
	{
		Value.fpcDeepCopy(FOnData);
	}

	public void setOnError(TSBErrorEvent Value)
	{
		Value.fpcDeepCopy(FOnError);
	}

	public void setOnCertificateValidate(TSBCertificateValidateEvent Value)
	{
		Value.fpcDeepCopy(FOnCertificateValidate);
	}

	public void setOnRawPublicKeyValidate(TSBRawPublicKeyValidateEvent Value)
	{
		Value.fpcDeepCopy(FOnRawPublicKeyValidate);
	}

	public void setOnOpenConnection(TSBOpenConnectionEvent Value)
	{
		Value.fpcDeepCopy(FOnOpenConnection);
	}

	public void setOnKeepAliveResponse(TNotifyEvent Value)
	{
		Value.fpcDeepCopy(FOnKeepAliveResponse);
	}

	public void setOnCiphersNegotiated(TNotifyEvent Value)
	{
		Value.fpcDeepCopy(FOnCiphersNegotiated);
	}

	public void setOnExtensionsPrepared(TSBExtensionsPreparedEvent Value)
	{
		Value.fpcDeepCopy(FOnExtensionsPrepared);
	}

	public void setOnExtensionsReceived(TSBExtensionsReceivedEvent Value)
	{
		Value.fpcDeepCopy(FOnExtensionsReceived);
	}

	/** One-shot timer on a shared daemon thread; start() (re)arms it with the current interval. */
	protected static class TElDTLSRetransmissionTimer
	{
		private static final ScheduledExecutorService Scheduler = Executors.newSingleThreadScheduledExecutor(r ->
		{
			Thread t = new Thread(r, "DTLS retransmission");
			t.setDaemon(true);
			return t;
		});
		private final Runnable FOnTimer;
		private int FInterval = 1000;
		private ScheduledFuture<?> FTask;

		TElDTLSRetransmissionTimer(Runnable OnTimer)
		{
			FOnTimer = OnTimer;
		}

		/** A running timer is re-armed with the new interval. */
		public synchronized void setInterval(int Value)
		{
			FInterval = Value;
			if (FTask != null)
				start();
		}

		/** The interval doubles, up to Max, and the timer runs again. */
		public synchronized void backOff(int Max)
		{
			FInterval = Math.min(2 * FInterval, Max);
			start();
		}

		public synchronized void start()
		{
			stop();
			FTask = Scheduler.schedule(FOnTimer, FInterval, TimeUnit.MILLISECONDS);
		}

		public synchronized void stop()
		{
			if (FTask != null)
				FTask.cancel(false);
			FTask = null;
		}
	}
}
