package ObnoRix.SSLClient;
import ObnoRix.Base.SBUtils;
import ObnoRix.SSLCommon.TElClientSSLExtensions;
import ObnoRix.SSLCommon.TElCustomSSLExtension;
import ObnoRix.SSLCommon.TElCustomSSLExtensions;
import ObnoRix.SSLCommon.TElSSLClass;
import ObnoRix.SSLCommon.TElServerSSLExtensions;
import ObnoRix.SSLCommon.TElSessionTicketSSLExtension;
import ObnoRix.SSLCommon.TSBCertificateStatusType;
import ObnoRix.SSLCommon.TSBExtensionsReceivedEvent;
import org.freepascal.rtl.system;

public class TElSSLClient extends TElSSLClass {
	protected TSSL3CipherSuite FTLS1CurrentCipherSuite;

	protected TElClientSSLExtensions FExtensions;
	protected TElServerSSLExtensions FPeerExtensions;

	protected int FMaxFragmentLength;

	protected byte FSessionTicket[];
	protected boolean FUseNewClientCertificateTypeExtension;
	protected boolean FUseNewServerCertificateTypeExtension;

	/**
	 * Parses the extension block of a server reply into FPeerExtensions, then derives the
	 * negotiated settings. The block is a 2-byte big-endian total length followed by entries, each
	 * with a 2-byte type, a 2-byte length and data. For example, bytes 0x00 0x0A give len 10,
	 * which needs Size of at least 12.
	 */
	protected final void tls1ParseExtensions(byte Buffer[], int StartIndex, int Size){
		byte Buf[] = new byte[0];
		int len, index, t, len1, oldcnt;
		TElSessionTicketSSLExtension st;
		len = 0;
		index = 0;
		t = 0;
		len1 = 0;
		oldcnt = 0;
		st = null;
		if (Size < 2)
			return;
		len = ((Buffer[StartIndex] & 0xff) << 8) | (Buffer[StartIndex + 1] & 0xff);
		if (len + 2 > Size)
			return;
		// The flags are reset only after the outer length check passes, so a too-short buffer
		// leaves the previous parse's flags in place.
		FUseNewClientCertificateTypeExtension = false;
		FUseNewServerCertificateTypeExtension = false;
		index = 2;
		try {
			// Stops once fewer than 4 bytes remain, since an entry header alone is 4 bytes.
			while (!(len <= 0 || len < 4)){
				t = ((Buffer[StartIndex + index] & 0xff) << 8) | (Buffer[StartIndex + index + 1] & 0xff);
				len1 = ((Buffer[StartIndex + index + 2] & 0xff) << 8) | (Buffer[StartIndex + index + 3] & 0xff);
				len -= 4;
				index += 4;
				// An entry claiming more data than remains ends parsing silently. Entries already
				// stored are kept, and the derived settings below still run.
				if (len1 > len)
					break;
				// Buf is resized to each entry's length; a zero length stores empty data.
				Buf = (byte[]) system.fpc_setlength_dynarr_generic(Buf, new byte[len1], false, true);
				SBUtils.sbMove(Buffer, index + StartIndex, Buf, 0, len1);
				switch(t){
					// A repeated known type overwrites the earlier entry's data.
					case 0:
						((TElCustomSSLExtension)(((TElCustomSSLExtensions)FPeerExtensions).getServerName())).setServer(true);
						((TElCustomSSLExtension)(((TElCustomSSLExtensions)FPeerExtensions).getServerName())).setExtensionData(Buf);
						((TElCustomSSLExtension)(((TElCustomSSLExtensions)FPeerExtensions).getServerName())).setEnabled(true);
						break;
					case 1:
						((TElCustomSSLExtension)(((TElCustomSSLExtensions)FPeerExtensions).getMaxFragmentLength())).setServer(true);
						((TElCustomSSLExtension)(((TElCustomSSLExtensions)FPeerExtensions).getMaxFragmentLength())).setExtensionData(Buf);
						((TElCustomSSLExtension)(((TElCustomSSLExtensions)FPeerExtensions).getMaxFragmentLength())).setEnabled(true);
						break;
					case 2:
						((TElCustomSSLExtension)(((TElCustomSSLExtensions)FPeerExtensions).getClientCertURLs())).setServer(true);
						((TElCustomSSLExtension)(((TElCustomSSLExtensions)FPeerExtensions).getClientCertURLs())).setExtensionData(Buf);
						((TElCustomSSLExtension)(((TElCustomSSLExtensions)FPeerExtensions).getClientCertURLs())).setEnabled(true);
						break;
					case 3:
						((TElCustomSSLExtension)(((TElCustomSSLExtensions)FPeerExtensions).getTrustedCAs())).setServer(true);
						((TElCustomSSLExtension)(((TElCustomSSLExtensions)FPeerExtensions).getTrustedCAs())).setExtensionData(Buf);
						((TElCustomSSLExtension)(((TElCustomSSLExtensions)FPeerExtensions).getTrustedCAs())).setEnabled(true);
						break;
					case 4:
						((TElCustomSSLExtension)(((TElCustomSSLExtensions)FPeerExtensions).getTruncatedHMAC())).setServer(true);
						((TElCustomSSLExtension)(((TElCustomSSLExtensions)FPeerExtensions).getTruncatedHMAC())).setExtensionData(Buf);
						((TElCustomSSLExtension)(((TElCustomSSLExtensions)FPeerExtensions).getTruncatedHMAC())).setEnabled(true);
						break;
					case 5:
						((TElCustomSSLExtensions)FPeerExtensions).getCertificateStatus().setStatusType(TSBCertificateStatusType.cstOCSP);
						((TElCustomSSLExtension)(((TElCustomSSLExtensions)FPeerExtensions).getCertificateStatus())).setServer(true);
						((TElCustomSSLExtension)(((TElCustomSSLExtensions)FPeerExtensions).getCertificateStatus())).setExtensionData(Buf);
						((TElCustomSSLExtension)(((TElCustomSSLExtensions)FPeerExtensions).getCertificateStatus())).setEnabled(true);
						break;
					case 6:
						((TElCustomSSLExtension)(((TElCustomSSLExtensions)FPeerExtensions).getUserName())).setServer(true);
						((TElCustomSSLExtension)(((TElCustomSSLExtensions)FPeerExtensions).getUserName())).setExtensionData(Buf);
						((TElCustomSSLExtension)(((TElCustomSSLExtensions)FPeerExtensions).getUserName())).setEnabled(true);
						break;
					case 9:
						// The legacy cert_type extension fills both certificate types only where
						// the dedicated client or server extension has not already arrived earlier
						// in this list. If type 19 or 20 comes later, it overwrites the legacy
						// data anyway.
						if (!FUseNewServerCertificateTypeExtension){
							((TElCustomSSLExtension)FPeerExtensions.getServerCertificateType()).setServer(true);
							((TElCustomSSLExtension)FPeerExtensions.getServerCertificateType()).setExtensionData(Buf);
							((TElCustomSSLExtension)FPeerExtensions.getServerCertificateType()).setEnabled(true);
						}
						if (!FUseNewClientCertificateTypeExtension){
							((TElCustomSSLExtension)FPeerExtensions.getClientCertificateType()).setServer(true);
							((TElCustomSSLExtension)FPeerExtensions.getClientCertificateType()).setExtensionData(Buf);
							((TElCustomSSLExtension)FPeerExtensions.getClientCertificateType()).setEnabled(true);
						}
						break;
					case 10:
						((TElCustomSSLExtension)(((TElCustomSSLExtensions)FPeerExtensions).getECCurves())).setServer(true);
						((TElCustomSSLExtension)(((TElCustomSSLExtensions)FPeerExtensions).getECCurves())).setExtensionData(Buf);
						((TElCustomSSLExtension)(((TElCustomSSLExtensions)FPeerExtensions).getECCurves())).setEnabled(true);
						break;
					case 11:
						((TElCustomSSLExtension)(((TElCustomSSLExtensions)FPeerExtensions).getECPoints())).setServer(true);
						((TElCustomSSLExtension)(((TElCustomSSLExtensions)FPeerExtensions).getECPoints())).setExtensionData(Buf);
						((TElCustomSSLExtension)(((TElCustomSSLExtensions)FPeerExtensions).getECPoints())).setEnabled(true);
						break;
					case 15:
						((TElCustomSSLExtension)(((TElCustomSSLExtensions)FPeerExtensions).getHeartbeat())).setServer(true);
						((TElCustomSSLExtension)(((TElCustomSSLExtensions)FPeerExtensions).getHeartbeat())).setExtensionData(Buf);
						((TElCustomSSLExtension)(((TElCustomSSLExtensions)FPeerExtensions).getHeartbeat())).setEnabled(true);
						break;
					case 17:
						((TElCustomSSLExtensions)FPeerExtensions).getCertificateStatus().setStatusType(TSBCertificateStatusType.cstMultiOCSP);
						((TElCustomSSLExtension)(((TElCustomSSLExtensions)FPeerExtensions).getCertificateStatus())).setServer(true);
						((TElCustomSSLExtension)(((TElCustomSSLExtensions)FPeerExtensions).getCertificateStatus())).setExtensionData(Buf);
						((TElCustomSSLExtension)(((TElCustomSSLExtensions)FPeerExtensions).getCertificateStatus())).setEnabled(true);
						break;
					case 19:
						((TElCustomSSLExtension)FPeerExtensions.getClientCertificateType()).setServer(true);
						((TElCustomSSLExtension)FPeerExtensions.getClientCertificateType()).setExtensionData(Buf);
						((TElCustomSSLExtension)FPeerExtensions.getClientCertificateType()).setEnabled(true);
						FUseNewClientCertificateTypeExtension = true;
						break;
					case 20:
						((TElCustomSSLExtension)FPeerExtensions.getServerCertificateType()).setServer(true);
						((TElCustomSSLExtension)FPeerExtensions.getServerCertificateType()).setExtensionData(Buf);
						((TElCustomSSLExtension)FPeerExtensions.getServerCertificateType()).setEnabled(true);
						FUseNewServerCertificateTypeExtension = true;
						break;
					case 23:
						((TElCustomSSLExtension)(((TElCustomSSLExtensions)FPeerExtensions).getExtendedMasterSecret())).setServer(true);
						((TElCustomSSLExtension)(((TElCustomSSLExtensions)FPeerExtensions).getExtendedMasterSecret())).setEnabled(true);
						break;
					case 35:
						((TElCustomSSLExtensions)FPeerExtensions).setStatelessTLS(true);
						// The ticket is parsed through a temporary extension object and cloned
						// before that object is freed.
						st = new TElSessionTicketSSLExtension();
						try {
							((TElCustomSSLExtension)st).setExtensionData(Buf);
							FSessionTicket = SBUtils.cloneArray(st.getTicket());
						} finally {
							Object[] stRef = new Object[] { st };
							SBUtils.freeAndNil(stRef);
							st = (TElSessionTicketSSLExtension)stRef[0];
						}
						break;
					case 65281:
						((TElCustomSSLExtension)(((TElCustomSSLExtensions)FPeerExtensions).getRenegotiationInfo())).setServer(true);
						((TElCustomSSLExtension)(((TElCustomSSLExtensions)FPeerExtensions).getRenegotiationInfo())).setExtensionData(Buf);
						((TElCustomSSLExtension)(((TElCustomSSLExtensions)FPeerExtensions).getRenegotiationInfo())).setEnabled(true);
						break;
					// Unknown types are appended at index oldcnt, so each occurrence, duplicates
					// included, gets its own entry.
					default:
						oldcnt = ((TElCustomSSLExtensions)FPeerExtensions).getOtherCount();
						((TElCustomSSLExtensions)FPeerExtensions).setOtherCount ( oldcnt + 1);
						((TElCustomSSLExtensions)FPeerExtensions).getOtherExtension( oldcnt).setExtensionData(Buf);
						((TElCustomSSLExtensions)FPeerExtensions).getOtherExtension( oldcnt).setExtensionType(t);
						break;
				} 
				index += len1;
				len -= len1;
			} 
			// The MAC is cut to 10 bytes only when both sides enabled truncated HMAC and the
			// current suite has a MAC at all.
			if (((TElCustomSSLExtension)((TElCustomSSLExtensions)FExtensions).getTruncatedHMAC())
						.getEnabled() && ((TElCustomSSLExtension)((TElCustomSSLExtensions)FPeerExtensions).getTruncatedHMAC()).getEnabled() && ((FTLS1CurrentCipherSuite.HashSize & 0xFF) > 0))
				FTLS1CurrentCipherSuite.RealHashSize = 10;
			// The fragment limit is applied only when the server echoed exactly the value we asked
			// for. Otherwise FMaxFragmentLength keeps its earlier value.
			if (((TElCustomSSLExtension)((TElCustomSSLExtensions)FExtensions).getMaxFragmentLength()).getEnabled() && ((TElCustomSSLExtension)((TElCustomSSLExtensions)FPeerExtensions).getMaxFragmentLength()).getEnabled() && (((TElCustomSSLExtensions)FPeerExtensions).getMaxFragmentLength().getMaxLength().fpcOrdinal() == ((TElCustomSSLExtensions)FExtensions).getMaxFragmentLength().getMaxLength().fpcOrdinal()))
				// ordinals 0..3 stand for 512, 1024, 2048 and 4096 byte fragments
				switch(((TElCustomSSLExtensions)FExtensions).getMaxFragmentLength().getMaxLength().fpcOrdinal()){
				case 0:
					FMaxFragmentLength = 512;
					break;
				case 1:
					FMaxFragmentLength = 1024;
					break;
				case 2:
					FMaxFragmentLength = 2048;
					break;
				case 3:
					FMaxFragmentLength = 4096;
					break;
				// Any ordinal above 3 falls back to 8192.
				default:
					FMaxFragmentLength = 8192;
					break;
				}
			// A heartbeat mode of 1 means the other side may send requests. We answer requests
			// only if our own extension granted that to the peer.
			FHeartbeatAllowResponse = (((TElCustomSSLExtension)((TElCustomSSLExtensions)FExtensions).getHeartbeat()).getEnabled() && ((TElCustomSSLExtension)((TElCustomSSLExtensions)FPeerExtensions).getHeartbeat()).getEnabled() && ((((TElCustomSSLExtensions)FExtensions).getHeartbeat().getMode() & 0xff) == 1));
			// We may send requests only if the peer's extension grants that to us. Both directions
			// also need the extension enabled on both sides.
			FHeartbeatAllowRequest = (((TElCustomSSLExtension)((TElCustomSSLExtensions)FExtensions).getHeartbeat()).getEnabled() && ((TElCustomSSLExtension)((TElCustomSSLExtensions)FPeerExtensions).getHeartbeat()).getEnabled() && ((((TElCustomSSLExtensions)FPeerExtensions).getHeartbeat().getMode() & 0xff) == 1));
			// Fires only when a handler is assigned, and only after the derived settings are
			// updated, so the handler sees them.
			if (((TSBExtensionsReceivedEvent)FOnExtensionsReceived).method.code != null){
				((TSBExtensionsReceivedEvent)FOnExtensionsReceived).invoke(this);
			}
		} finally {
			// Buf is released even if a setter throws.
			byte[][] bufRef = new byte[][] { Buf };
			SBUtils.releaseArray(bufRef);
			Buf = bufRef[0];
		}
	}


}
