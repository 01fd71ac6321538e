package ObnoRix.Base;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Date;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * Base of the OCSP clients: builds the request for a certificate and its issuer and reads the
 * responder's answer (good, revoked or unknown). Transports (HTTP, ...) send the bytes.
 */
public abstract class TElOCSPClient extends TSBBaseObject
{
	public static final int SB_OCSP_ERROR_NO_CERTIFICATES = 79873;
	public static final int SB_OCSP_ERROR_WRONG_DATA = 79875;
	public static final int SB_OCSP_ERROR_WRONG_SIGNATURE = 79876;

	protected String FURL = "";
	protected TElX509Certificate FCertificate;
	protected TElX509Certificate FIssuerCertificate;
	protected TElOCSPCertificateStatus FCertStatus = TElOCSPCertificateStatus.csUnknown;
	protected Date FRevocationTime;
	/** The encoded nonce (an OCTET STRING) of the last request. */
	protected byte[] FNonce;

	public abstract boolean supportsLocation(String URI);

	/** Sends the request to the responder and reads its reply; returns 0 or an error code. */
	public abstract int performRequest(TElOCSPServerResultWithReply ServerReply);

	protected static X509CertificateHolder holder(TElX509Certificate Cert) throws java.io.IOException
	{
		return new X509CertificateHolder(Cert.getCertificateBinary());
	}

	protected static DigestCalculatorProvider digests() throws Exception
	{
		return new JcaDigestCalculatorProviderBuilder().build();
	}

	/** Encodes an OCSPRequest (SHA-1 CertID, nonce extension) for Certificate. */
	public int createRequest(TElOCSPClientRequest Request)
	{
		FCertStatus = TElOCSPCertificateStatus.csUnknown;
		FRevocationTime = null;
		if (FCertificate == null || FIssuerCertificate == null)
			return SB_OCSP_ERROR_NO_CERTIFICATES;
		try
		{
			CertificateID id = new CertificateID(digests().get(CertificateID.HASH_SHA1), holder(FIssuerCertificate),
				holder(FCertificate).getSerialNumber());
			byte[] nonce = new byte[16];
			new SecureRandom().nextBytes(nonce);
			FNonce = new DEROctetString(nonce).getEncoded();
			Request.Value = new OCSPReqBuilder().addRequest(id).setRequestExtensions(new Extensions(
				new Extension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce, false, FNonce))).build().getEncoded();
			return 0;
		}
		catch (Exception e)
		{
			return SB_OCSP_ERROR_WRONG_DATA;
		}
	}

	/**
	 * Reads an OCSPResponse: the responder's status, and for a successful one the certificate's
	 * status after checking the signature (issuer or a responder certificate the issuer made for
	 * OCSP signing) and the nonce.
	 */
	public int processReply(byte[] Reply, TElOCSPServerErrorParam ServerResult)
	{
		try
		{
			OCSPResp resp = new OCSPResp(Reply);
			ServerResult.Value = TElOCSPServerError.fromCode(resp.getStatus());
			if (resp.getStatus() != OCSPResp.SUCCESSFUL)
				return 0;
			BasicOCSPResp basic = (BasicOCSPResp) resp.getResponseObject();
			X509CertificateHolder issuer = holder(FIssuerCertificate);
			boolean signed = basic.isSignatureValid(new JcaContentVerifierProviderBuilder().build(issuer));
			for (X509CertificateHolder c : basic.getCerts())
			{
				ExtendedKeyUsage eku = ExtendedKeyUsage.fromExtensions(c.getExtensions());
				signed = signed || (eku != null && eku.hasKeyPurposeId(KeyPurposeId.id_kp_OCSPSigning)
					&& c.getIssuer().equals(issuer.getSubject())
					&& c.isSignatureValid(new JcaContentVerifierProviderBuilder().build(issuer))
					&& basic.isSignatureValid(new JcaContentVerifierProviderBuilder().build(c)));
			}
			Extension nonce = basic.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
			if (!signed || (nonce != null && !java.util.Arrays.equals(nonce.getExtnValue().getOctets(), FNonce)))
				return SB_OCSP_ERROR_WRONG_SIGNATURE;
			BigInteger serial = holder(FCertificate).getSerialNumber();
			for (SingleResp s : basic.getResponses())
				if (s.getCertID().getSerialNumber().equals(serial) && s.getCertID().matchesIssuer(issuer, digests()))
				{
					if (nonce == null && s.getNextUpdate() != null && s.getNextUpdate().before(new Date()))
						return SB_OCSP_ERROR_WRONG_DATA;
					Object st = s.getCertStatus();
					FCertStatus = st == null ? TElOCSPCertificateStatus.csGood
						: st instanceof RevokedStatus ? TElOCSPCertificateStatus.csRevoked : TElOCSPCertificateStatus.csUnknown;
					if (st instanceof RevokedStatus)
						FRevocationTime = ((RevokedStatus) st).getRevocationTime();
					return 0;
				}
			return SB_OCSP_ERROR_WRONG_DATA;
		}
		catch (Exception e)
		{
			return SB_OCSP_ERROR_WRONG_DATA;
		}
	}

	public String getURL()
	{
		return FURL;
	}

	public void setURL(String Value)
	{
		FURL = Value;
	}

	public void setCertificate(TElX509Certificate Value)
	{
		FCertificate = Value;
	}

	public void setIssuerCertificate(TElX509Certificate Value)
	{
		FIssuerCertificate = Value;
	}

	/** The status the last reply gave the certificate. */
	public TElOCSPCertificateStatus getCertStatus()
	{
		return FCertStatus;
	}

	/** When a revoked certificate was revoked, else null. */
	public Date getRevocationTime()
	{
		return FRevocationTime;
	}

	static
	{
		fpc_init_typed_consts_helper();
	}

	public static void fpc_init_typed_consts_helper()
	{
	}
}
