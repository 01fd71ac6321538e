package ObnoRix.SSLClient;

import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElCustomCryptoProviderManager;
import ObnoRix.Base.TElKeyMaterialStorage;
import ObnoRix.Base.TElMemoryCertStorage;
import ObnoRix.Base.TSBLicenseType;
import ObnoRix.SSLCommon.EElSecureClientError;
import ObnoRix.SSLCommon.TElClientSSLExtensions;
import ObnoRix.SSLCommon.TElCustomSSLExtension;
import ObnoRix.SSLCommon.TElCustomSSLExtensions;
import ObnoRix.SSLCommon.TElSSLCertificateType;
import ObnoRix.SSLCommon.TElSSLClass;
import ObnoRix.SSLCommon.TElServerSSLExtensions;
import ObnoRix.SSLCommon.TSBCertificateTypeExtension;
import ObnoRix.SSLCommon.TSBCloseConnectionEvent;
import ObnoRix.SSLCommon.TSBRenegotiationRequestEvent;

import org.freepascal.rtl.system;

/**
 * SSL/TLS/DTLS client that keeps per-session state (session IDs, master secrets, current suites)
 * for each protocol family, plus the extensions it sends and those the server returned.
 */
public class TElSSLClient extends TElSSLClass {
	protected boolean FConnectionOpened;
	protected TSBCloseConnectionEvent FOnCloseConnection;
	protected TSBChooseCertificateEvent FOnCertificateChoose;
	protected TSBCertificateNeededEvent FOnCertificateNeeded;
	protected TSBCertificateNeededExEvent FOnCertificateNeededEx;
	protected TSBClientKeyNeededEvent FOnKeyNeeded;
	protected TSBCertificateStatusEvent FOnCertificateStatus;
	protected TSBRenegotiationRequestEvent FOnRenegotiationRequest;
	protected TSBCertificateTypeExtension FUsedCertificateTypeExtension;
	protected int FByteHandshakeBufferIndex;
	protected TSSL2CipherSuite FSSL2CurrentCipherSuite;
	protected byte[] FSSL2MasterKey;
	protected byte[] FSSL2SessionID;
	protected byte[] FSSL3MasterSecret;
	protected TSSL3CipherSuite FSSL3CurrentCipherSuite;
	protected byte[] FTLS1SessionID;
	protected byte[] FTLS1MasterSecret;
	protected TSSL3CipherSuite FTLS1CurrentCipherSuite;
	protected boolean FSecureHandshake;
	protected TElCustomCertStorage FCertStorage;
	protected boolean FSessionClosed;
	protected boolean FRenegotiating;
	protected TElCustomCertStorage FClientCertStorage;
	protected TElMemoryCertStorage FClientCertificates;
	protected TElKeyMaterialStorage FClientRawKeyStorage;
	protected TElKeyMaterialStorage FClientRawKeys;
	protected TElClientSSLExtensions FExtensions;
	protected TElServerSSLExtensions FPeerExtensions;
	protected byte[] FPSKIdentityHint;
	protected int FMaxFragmentLength;
	protected byte[] FHandshakeSpool;
	protected byte[] FDTLSCookie;
	protected String FSRPUsername;
	protected String FSRPPassword;
	protected byte[] FSessionTicket;
	protected TElCustomCryptoProviderManager FCryptoProviderManager;
	protected boolean FUseExtendedMasterSecret;
	protected byte[] FSSL3SessionID;
	
	/**
	 * Copies another client's negotiated state into this one so its session can be resumed:
	 * version, per-suite settings, session ticket, and the ID, master secret and suite of the
	 * source's current version. Only this client's lock is taken, so the source must not change
	 * during the call.
	 */
	public final void join(TElSSLClient ElSecureClient) {
		int I;
		SBUtils.checkLicenseKey();
		// Either an SSL client or an SSL server license is enough; without both this throws before
		// any state is touched.
		if (!SBUtils.getLicense().contains(TSBLicenseType.ltSSLC) && !SBUtils.getLicense().contains(TSBLicenseType.ltSSLS))
			throw new EElLicenseError("Your ObnoRix license key doesn't enable the requested functionality. Please check if you have a license for the components that you are trying to use.");
		enterCS();
		try {
			super.FVersion = ElSecureClient.getCurrentVersion();
			super.FVersions = ElSecureClient.getVersions();
			// Copies the source's version record into this client's FSSLVersion.
			ElSecureClient.FSSLVersion.fpcDeepCopy(super.FSSLVersion);
			FSessionClosed = true;
			FSessionTicket = SBUtils.cloneArray(ElSecureClient.FSessionTicket);
			// The bound is inclusive, so 233 suite slots (0 to 232) are copied.
			for(I = 0; I <= 232; I++)
			{
			    setCipherSuite(((short)I), ElSecureClient.getCipherSuite((short)I));
		    
			}
			// Version value 1 takes the SSL2 path. Here ssl2Initialize runs before the copy,
			// whereas the other branches initialize after it.
			if (ElSecureClient.getCurrentVersion() == 1) {
				ssl2Initialize();
				// A null source ID or key yields a copy of length 0 instead of a
				// NullPointerException.
				FSSL2SessionID = SBStrUtils.copy(ElSecureClient.FSSL2SessionID, 0, ElSecureClient.FSSL2SessionID != null ? ElSecureClient.FSSL2SessionID.length : 0);
				FSSL2MasterKey = SBStrUtils.copy(ElSecureClient.FSSL2MasterKey, 0, ElSecureClient.FSSL2MasterKey != null ? ElSecureClient.FSSL2MasterKey.length : 0);
				ElSecureClient.FSSL2CurrentCipherSuite.fpcDeepCopy(FSSL2CurrentCipherSuite);
			} 
			else if (super.FVersion == 2) {
				// Resizes the destination to the source ID length, or 0 when the source is null.
				FSSL3SessionID = (byte[])system.fpc_setlength_dynarr_generic(FSSL3SessionID,new byte[ElSecureClient.FSSL3SessionID != null ? ElSecureClient.FSSL3SessionID.length : 0],false, true);
				// The byte count is the destination length, which equals the source length after
				// the resize.
				SBUtils.sbMove( ElSecureClient.FSSL3SessionID,0, FSSL3SessionID,0, FSSL3SessionID != null ? FSSL3SessionID.length : 0);
				// Always moves 48 bytes, so both master-secret arrays must hold at least 48.
				SBUtils.sbMove( ElSecureClient.FSSL3MasterSecret,0, FSSL3MasterSecret,0, 48);
				ElSecureClient.FSSL3CurrentCipherSuite.fpcDeepCopy(FSSL3CurrentCipherSuite);
				ssl3Init();
			} 
			else if (((super.FVersion == 4) || (super.FVersion == 8) || (super.FVersion == 16))) {
				FTLS1SessionID = (byte[])system.fpc_setlength_dynarr_generic(FTLS1SessionID,new byte[ElSecureClient.FTLS1SessionID != null ? ElSecureClient.FTLS1SessionID.length : 0],false, true);
				SBUtils.sbMove(ElSecureClient.FTLS1SessionID,0, FTLS1SessionID,0, FTLS1SessionID != null ? FTLS1SessionID.length : 0);
				SBUtils.sbMove(ElSecureClient.FTLS1MasterSecret,0,FTLS1MasterSecret,0,48);
				ElSecureClient.FTLS1CurrentCipherSuite.fpcDeepCopy(FTLS1CurrentCipherSuite);
				// Only the TLS branch carries the maximum fragment length over.
				FMaxFragmentLength = ElSecureClient.FMaxFragmentLength;
				tls1Init();
			}
		} finally 
		{
			leaveCS();
		}
	}
	
	/**
	 * Starts a new handshake on a live connection. Throws if inactive or on version value 1, the
	 * SSL2 path.
	 */
	public final void renegotiateCiphers() {
		if (!getActive())
			throw new EElSecureClientError("Session closed, ciphers cannot be renegotiated");
		if (super.FVersion == 1)
			throw new EElSecureClientError("Action is unsupported by current protocol version");
		enterCS();
		try {
			((TElCustomCertStorage)FClientCertificates).clear();
			FClientRawKeys.clear();
			FExtensions.clearAcceptableCAs();
			FPSKIdentityHint = new byte[0];
			FHandshakeSpool = new byte[0];
			// Reset the extensions received from the server.
			FPeerExtensions.clear();
			FPeerExtensions.disableAll();
			FDTLSHandshakeMessageSeq = 0;
			FDTLSCookie = new byte[0];
			FSecureHandshake = true;
			FByteHandshakeBufferIndex = 0;
			FRenegotiating = false;
			// When encryption is disabled, no hello is sent; the connection is reopened as
			// non-secure instead.
			if (!super.FEnabled) {
				super.FActive = true;
				FConnectionOpened = true;
				super.FConnectionInfo.initializeNonSecure();
				doOpenConnection();
			} else if (super.FVersion == 2) {
				ssl3GetCipherSuites();
				ssl3SendClientHello();
			} else if ((super.FVersion == 4) || (super.FVersion == 8) || (super.FVersion == 16)) {
				// If the current suite's real hash size equals its full size, truncated HMAC is
				// turned off for the new hello.
				if (FTLS1CurrentCipherSuite.RealHashSize == FTLS1CurrentCipherSuite.HashSize)
					((TElCustomSSLExtension)((TElCustomSSLExtensions)FExtensions).getTruncatedHMAC()).setEnabled(false);
				tls1GetCipherSuites();
				// For DTLS the retransmission timer is reset, and the ClientHello is queued
				// between dtlsInitFlight and dtlsFlushFlight so it goes out as one flight.
				if (super.FUseDTLS) {
					if (super.FDTLSRetransmissionTimer != null) {
						super.FDTLSRetransmissionTimer.setInterval(getTimerValue());
					}
					dtlsInitFlight();
				}
				tls1SendClientHello(false);
				if (super.FUseDTLS)
					dtlsFlushFlight();
			}
		} finally {
			leaveCS();
		}
	}

	/**
	 * Every change to the server certificate type list, including delete and clear, enables the
	 * extension and sets its type to 9.
	 */
	public final void addCertificateType(TElSSLCertificateType C_Type) {
		((TElCustomSSLExtension)FExtensions.getServerCertificateType()).setEnabled(true);
		FExtensions.getServerCertificateType().addCertType(C_Type);
		((TElCustomSSLExtension)FExtensions.getServerCertificateType()).setExtensionType(9);
	}

	public final void delCertificateType(TElSSLCertificateType C_Type) {
		((TElCustomSSLExtension)FExtensions.getServerCertificateType()).setEnabled(true);
		FExtensions.getServerCertificateType().delCertType(C_Type);
		((TElCustomSSLExtension)FExtensions.getServerCertificateType()).setExtensionType(9);
	}

	/**
	 * Reads the list count without enabling the extension.
	 */
	public final int getCertTypesCount() {
		int result = 0;
		result = FExtensions.getServerCertificateType().getCertTypesCount();
		return result;
	}

	public final void clearCertificateType() {
		((TElCustomSSLExtension)FExtensions.getServerCertificateType()).setEnabled(true);
		FExtensions.getServerCertificateType().clearCertTypes();
		((TElCustomSSLExtension)FExtensions.getServerCertificateType()).setExtensionType(9);
	}

	/**
	 * Client-side counterpart: every change enables the extension and sets its type to 19.
	 */
	public final void addClientCertificateType(TElSSLCertificateType C_Type) {
		((TElCustomSSLExtension)FExtensions.getClientCertificateType()).setEnabled(true);
		FExtensions.getClientCertificateType().addCertType(C_Type);
		((TElCustomSSLExtension)FExtensions.getClientCertificateType()).setExtensionType(19);
	}

	public final void delClientCertificateType(TElSSLCertificateType C_Type) {
		((TElCustomSSLExtension)FExtensions.getClientCertificateType()).setEnabled(true);
		FExtensions.getClientCertificateType().delCertType(C_Type);
		((TElCustomSSLExtension)FExtensions.getClientCertificateType()).setExtensionType(19);
	}

	public final int getClientCertTypesCount() {
		int result = 0;
		result = FExtensions.getClientCertificateType().getCertTypesCount();
		return result;
	}

	public final void clearClientCertificateType() {
		((TElCustomSSLExtension)FExtensions.getClientCertificateType()).setEnabled(true);
		FExtensions.getClientCertificateType().clearCertTypes();
		((TElCustomSSLExtension)FExtensions.getClientCertificateType()).setExtensionType(19);
	}

	/**
	 * Same result as getCertType; the remaining indexed accessors below also duplicate the plain
	 * get/set methods.
	 */
	public final TElSSLCertificateType tElSSLClient$CertTypes$public$getter$470(int Index) {
		TElSSLCertificateType result = TElSSLCertificateType.ctX509;
		result = fGetCertType(Index);
		return result;
	}

	public final void tElSSLClient$CertTypes$public$setter$471(int Index, TElSSLCertificateType Value) {
		fSetCertType(Index,Value);
	}

	public final TElSSLCertificateType tElSSLClient$ClientCertTypes$public$getter$474(int Index) {
		TElSSLCertificateType result = TElSSLCertificateType.ctX509;
		result = fGetClientCertType(Index);
		return result;
	}

	public final void tElSSLClient$ClientCertTypes$public$setter$475(int Index, TElSSLCertificateType Value) {
		fSetClientCertType(Index, Value);
	}

	public final boolean tElSSLClient$ECCurves$public$getter$478(int Index) {
		boolean result = false;
		result = fGetECCurves(Index);
		return result;
	}

	public final void tElSSLClient$ECCurves$public$setter$479(int Index, boolean Enabled) {
		fSetECCurves(Index, Enabled);
	}

	public final boolean tElSSLClient$ECPoints$public$getter$482(int Index) {
		boolean result = false;
		result = fGetECPoints(Index);
		return result;
	}

	public final void tElSSLClient$ECPoints$public$setter$483(int Index, boolean Enabled) {
		fSetECPoints(Index, Enabled);
	}

	public final TElSSLCertificateType getCertType(int Index) {
		TElSSLCertificateType result = TElSSLCertificateType.ctX509;
		result = fGetCertType(Index);
		return result;
	}

	public final void setCertType(int Index, TElSSLCertificateType Value) {
		fSetCertType(Index, Value);
	}

	public final TElSSLCertificateType getClientCertType(int Index) {
		TElSSLCertificateType result = TElSSLCertificateType.ctX509;
		result = fGetClientCertType(Index);
		return result;
	}

	public final void setClientCertType(int Index, TElSSLCertificateType Value) {
		fSetClientCertType(Index, Value);
	}

	public final void setECCurves(int Index, boolean Enabled) {
		fSetECCurves(Index, Enabled);
	}

	public final void setECPoints(int Index, boolean Enabled) {
		fSetECPoints(Index, Enabled);
	}

	/**
	 * When false, renegotiateCiphers opens a non-secure connection instead of handshaking.
	 */
	public boolean getEnabled() {
		boolean result = false;
		result = super.FEnabled;
		return result;
	}

	public void setEnabled(boolean __fpc_newval__) {
		super.FEnabled = __fpc_newval__;
	}

	public TElCustomCryptoProviderManager getCryptoProviderManager() {
		TElCustomCryptoProviderManager result = null;
		result = FCryptoProviderManager;
		return result;
	}

	public TSBCertificateTypeExtension getUsedCertificateTypeExtension() {
		TSBCertificateTypeExtension result = TSBCertificateTypeExtension.cteAuto;
		result = FUsedCertificateTypeExtension;
		return result;
	}

	public void setUsedCertificateTypeExtension(TSBCertificateTypeExtension __fpc_newval__) {
		FUsedCertificateTypeExtension = __fpc_newval__;
	}

	public boolean getUseExtendedMasterSecret() {
		boolean result = false;
		result = FUseExtendedMasterSecret;
		return result;
	}

	public void setUseExtendedMasterSecret(boolean __fpc_newval__) {
		FUseExtendedMasterSecret = __fpc_newval__;
	}

	/**
	 * Returns a new holder filled from the stored one, so assigning into the result leaves the
	 * stored handler unchanged. The same holds for the other event getters.
	 */
	public TSBCloseConnectionEvent getOnCloseConnection() {
		TSBCloseConnectionEvent result = new TSBCloseConnectionEvent();
		FOnCloseConnection.fpcDeepCopy(result);
		return result;
	}

	/**
	 * Copies the argument into the existing field object rather than replacing it. The argument
	 * must not be null, and the same holds for the other event setters.
	 */
	public void setOnCloseConnection(TSBCloseConnectionEvent __fpc_newval__) {
		__fpc_newval__.fpcDeepCopy(FOnCloseConnection);
	}

	public TSBChooseCertificateEvent getOnCertificateChoose() {
		TSBChooseCertificateEvent result = new TSBChooseCertificateEvent();
		FOnCertificateChoose.fpcDeepCopy(result);
		return result;
	}

	public void setOnCertificateChoose(TSBChooseCertificateEvent __fpc_newval__) {
		__fpc_newval__.fpcDeepCopy(FOnCertificateChoose);
	}

	public TSBCertificateNeededEvent getOnCertificateNeeded() {
		TSBCertificateNeededEvent result = new TSBCertificateNeededEvent();
		FOnCertificateNeeded.fpcDeepCopy(result);
		return result;
	}

	public void setOnCertificateNeeded(TSBCertificateNeededEvent __fpc_newval__) {
		__fpc_newval__.fpcDeepCopy(FOnCertificateNeeded);
	}

	public TSBCertificateNeededExEvent getOnCertificateNeededEx() {
		TSBCertificateNeededExEvent result = new TSBCertificateNeededExEvent();
		FOnCertificateNeededEx.fpcDeepCopy(result);
		return result;
	}

	public void setOnCertificateNeededEx(TSBCertificateNeededExEvent __fpc_newval__) {
		__fpc_newval__.fpcDeepCopy(FOnCertificateNeededEx);
	}

	public TSBCertificateStatusEvent getOnCertificateStatus() {
		TSBCertificateStatusEvent result = new TSBCertificateStatusEvent();
		FOnCertificateStatus.fpcDeepCopy(result);
		return result;
	}

	public void setOnCertificateStatus(TSBCertificateStatusEvent __fpc_newval__) {
		__fpc_newval__.fpcDeepCopy(FOnCertificateStatus);
	}

	public TSBClientKeyNeededEvent getOnKeyNeeded() {
		TSBClientKeyNeededEvent result = new TSBClientKeyNeededEvent();
		FOnKeyNeeded.fpcDeepCopy(result);
		return result;
	}

	public void setOnKeyNeeded(TSBClientKeyNeededEvent __fpc_newval__) {
		__fpc_newval__.fpcDeepCopy(FOnKeyNeeded);
	}

	public TSBRenegotiationRequestEvent getOnRenegotiationRequest() {
		TSBRenegotiationRequestEvent result = new TSBRenegotiationRequestEvent();
		FOnRenegotiationRequest.fpcDeepCopy(result);
		return result;
	}

	public void setOnRenegotiationRequest(TSBRenegotiationRequestEvent __fpc_newval__) {
		__fpc_newval__.fpcDeepCopy(FOnRenegotiationRequest);
	}

	public TElCustomCertStorage getCertStorage() {
		TElCustomCertStorage result = null;
		result = FCertStorage;
		return result;
	}

	public TElCustomCertStorage getClientCertStorage() {
		TElCustomCertStorage result = null;
		result = FClientCertStorage;
		return result;
	}

	public TElKeyMaterialStorage getClientRawKeyStorage() {
		TElKeyMaterialStorage result = null;
		result = FClientRawKeyStorage;
		return result;
	}

	public TElClientSSLExtensions getExtensions() {
		TElClientSSLExtensions result = null;
		result = FExtensions;
		return result;
	}

	public TElServerSSLExtensions getPeerExtensions() {
		TElServerSSLExtensions result = null;
		result = FPeerExtensions;
		return result;
	}

	public String getSRPUsername() {
		String result = "";
		result = FSRPUsername;
		return result;
	}

	public String getSRPPassword() {
		String result = "";
		result = FSRPPassword;
		return result;
	}

	public void setSRPPassword(String __fpc_newval__) {
		FSRPPassword = __fpc_newval__;
	}
	public static void fpc_init_typed_consts_helper() {
		
	}
	
	/**
	 * Unchecked cast to T lets any Throwable, checked ones included, be thrown without a throws
	 * clause. The method never returns normally.
	 */
	private static <T extends Throwable> RuntimeException rethrow$(final Throwable thrown) throws T {
        throw (T) thrown;
    }
	
}
