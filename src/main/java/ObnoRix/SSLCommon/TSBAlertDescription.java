/*
 * Fixes the order of the alert constants; reordering or inserting one shifts every ordinal and so
 * every wire-code lookup.
 */
package ObnoRix.SSLCommon;

/** Alert descriptions; SBSSLCommon.ALERT_CODES holds the wire code of each ordinal (adUnknown has none). */
public enum TSBAlertDescription
{
	adCloseNotify, adUnexpectedMessage, adBadRecordMac, adDecryptionFailed, adRecordOverflow, adDecompressionFailure, adHandshakeFailure, adNoCertificate, adBadCertificate, adUnsupportedCertificate, adCertificateRevoked, adCertificateExpired, adCertificateUnknown, adIllegalParameter, adUnknownCA, adAccessDenied, adDecodeError, adDecryptError, adExportRestriction, adProtocolVersion, adInsufficientSecurity, adInternalError, adUserCanceled, adNoRenegotiation, adUnsupportedExtension, adUnknown, adInappropriateFallback;

	/**
	 * Returns the Java ordinal, the same index used to look up the table.
	 */
	public int fpcOrdinal()
	{
		return ordinal();
	}
}
