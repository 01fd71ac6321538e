/*
 * Tests TElOCSPClient and TElCustomTSPClient against replies built with Bouncy Castle and the
 * TestPKI helpers, feeding processReply directly so no server is contacted. The OCSP test checks
 * which signers and nonces are accepted and how a server error status is reported. The timestamp
 * test checks that a reply is matched to the latest request and hash, and how refusals and junk
 * input are reported.
 */
package ObnoRix.Base;

import static org.junit.jupiter.api.Assertions.*;

import java.security.KeyPair;
import java.security.MessageDigest;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.cmp.PKIFailureInfo;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.junit.jupiter.api.Test;

/** The rules OCSP and timestamp replies are read by. */
class CertificateStatusTest
{
	/**
	 * Overrides supportsLocation to accept any URI and performRequest to return 0 without sending
	 * anything, leaving processReply as the only way replies arrive.
	 */
	static TElOCSPClient client(TElX509Certificate Cert, TElX509Certificate Issuer)
	{
		TElOCSPClient c = new TElOCSPClient()
		{
			public boolean supportsLocation(String URI)
			{
				return true;
			}

			public int performRequest(TElOCSPServerResultWithReply ServerReply)
			{
				return 0;
			}
		};
		c.setCertificate(Cert);
		c.setIssuerCertificate(Issuer);
		return c;
	}

	@Test
	void ocspReplyMustBeSignedByIssuerOrItsResponderAndCarryTheNonce() throws Exception
	{
		KeyPair caKey = TestPKI.key(), leafKey = TestPKI.key(), respKey = TestPKI.key();
		X509CertificateHolder ca = TestPKI.cert("CN=CA", caKey, "CN=CA", caKey);
		X509CertificateHolder responder = TestPKI.cert("CN=Responder", respKey, "CN=CA", caKey,
			new Extension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_OCSPSigning).getEncoded()));
		// Has the same subject and key as the real responder but is issued under another name by
		// another key, so only its chain differs.
		X509CertificateHolder stranger = TestPKI.cert("CN=Responder", respKey, "CN=Other", leafKey);
		TElOCSPClient c = client(TestPKI.el(TestPKI.cert("CN=Leaf", leafKey, "CN=CA", caKey)), TestPKI.el(ca));
		TElOCSPClientRequest req = new TElOCSPClientRequest();
		TElOCSPServerErrorParam status = new TElOCSPServerErrorParam();
		assertEquals(0, c.createRequest(req));
		// A reply signed by the responder key and carrying the CA-issued OCSP-signing certificate
		// is accepted with status good.
		assertEquals(0, c.processReply(TestPKI.ocsp(req.Value, CertificateStatus.GOOD, respKey, null, responder), status));
		assertEquals(TElOCSPCertificateStatus.csGood, c.getCertStatus());
		assertEquals(TElOCSPClient.SB_OCSP_ERROR_WRONG_SIGNATURE, c.processReply(TestPKI.ocsp(req.Value, CertificateStatus.GOOD, respKey, null, stranger), status));
		// Even the issuer's own key is refused when the reply carries a fixed 16-byte nonce in
		// place of the request's.
		assertEquals(TElOCSPClient.SB_OCSP_ERROR_WRONG_SIGNATURE, c.processReply(TestPKI.ocsp(req.Value, CertificateStatus.GOOD, caKey,
			new DEROctetString(new byte[16]).getEncoded()), status));
		// A tryLater reply with no body gives no error code; the server status comes back through
		// the status parameter instead.
		assertEquals(0, c.processReply(new OCSPRespBuilder().build(OCSPRespBuilder.TRY_LATER, null).getEncoded(), status));
		assertEquals(TElOCSPServerError.oseTryLater, status.Value);
		// Without a target certificate, no request can be built.
		assertEquals(TElOCSPClient.SB_OCSP_ERROR_NO_CERTIFICATES, client(null, TestPKI.el(ca)).createRequest(req));
	}

	@Test
	void timestampReplyGivesFailureBitAndMustMatchTheRequest() throws Exception
	{
		KeyPair tsaKey = TestPKI.key();
		X509CertificateHolder tsa = TestPKI.cert("CN=TSA", tsaKey, "CN=TSA", tsaKey, new Extension(Extension.extendedKeyUsage, true,
			new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping).getEncoded()));
		TElCustomTSPClient t = new TElCustomTSPClient();
		t.setHashAlgorithm(28932);
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(new byte[] {1});
		byte[][] first = new byte[1][], second = new byte[1][], cms = new byte[1][];
		int[] result = new int[1], failure = new int[1];
		// Both requests are for the same hash; the client keeps the state of the later one.
		t.createRequest(hash, first);
		t.createRequest(hash, second);
		// the reply to an earlier request carries another nonce
		assertEquals(0, t.processReply(TestPKI.timestamp(first[0], tsaKey, tsa), result, failure, cms));
		assertEquals(0, result[0]);
		assertEquals(TElCustomTSPClient.SB_TSP_ERROR_REPLY_MISMATCH, t.matchTSPRequirements(hash));
		assertEquals(0, t.processReply(TestPKI.timestamp(second[0], tsaKey, tsa), result, failure, cms));
		// A reply to the current request still fails when checked against a different hash.
		assertEquals(TElCustomTSPClient.SB_TSP_ERROR_REPLY_MISMATCH, t.matchTSPRequirements(new byte[32]));
		assertEquals(0, t.matchTSPRequirements(hash));
		// Builds a refusal with PKI status 2 (rejection) and the systemFailure bit.
		byte[] refused = new TimeStampResponseGenerator(null, TSPAlgorithms.ALLOWED).generateFailResponse(2, PKIFailureInfo.systemFailure, "down").getEncoded();
		assertEquals(0, t.processReply(refused, result, failure, cms));
		// The failure is reported as its bit number, 25 for systemFailure, and no CMS token is
		// returned.
		assertArrayEquals(new int[] {2, 25, 0}, new int[] {result[0], failure[0], cms[0].length});
		// Bytes that are not a timestamp reply give a wrong-data code rather than an exception.
		assertEquals(TElCustomTSPClient.SB_TSP_ERROR_WRONG_DATA, t.processReply(new byte[] {1, 2}, result, failure, cms));
	}
}
