package ObnoRix.SSLClient;

import ObnoRix.Base.SBUtils;

/**
 * The test tree holds no licence: start() takes the steps open() takes after its licence test (all but the
 * tables it copies from the hidden data), then negotiates.
 */
class TestSSLClient extends TElSSLClient
{
	void start()
	{
		enterCS();
		try
		{
			FConnectionInfo.reset();
			FTotalBytesSent = FTotalBytesReceived = 0;
			FSecureHandshake = FConnectionOpened = FRenegotiating = FCertificateRequestReceived = false;
			FCompressionAlgorithm = 0;
			FCertHashAlgorithm = FClientCertHashAlgorithm = 0x7fff;
			FLastClientVerify = FLastServerVerify = SBUtils.emptyArray();
			FChain = null;
			FClientCertificates.clear();
			FClientRawKeys.clear();
			FPeerExtensions.clear();
			FPeerExtensions.disableAll();
			FExtensions.clearAcceptableCAs();
			FPSKIdentityHint = FHandshakeSpool = FSessionTicket = new byte[0];
			resetCryptos();
			finalizeZlib();
			FNegotiationFailed = false;
			FMaxFragmentLength = 8192;
			if (FUseDTLS)
			{
				FVersions &= ~0x10;
				if (FDTLSRetransmissionTimer != null)
					FDTLSRetransmissionTimer.setInterval(getTimerValue());
				dtlsResetPacketWindow();
				dtlsResetPrevPacketWindow();
			}
			sslNegotiate(true);
		}
		finally
		{
			leaveCS();
		}
	}
}
