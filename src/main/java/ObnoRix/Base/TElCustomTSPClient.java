package ObnoRix.Base;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;

/**
 * Base of the RFC 3161 timestamping clients: builds the request for a hash, parses the server's
 * reply and checks it against the request. Transports (HTTP, ...) send the bytes.
 */
public class TElCustomTSPClient extends TSBBaseObject
{
	public static final int SB_TSP_ERROR_WRONG_DATA = 83973;
	public static final int SB_TSP_ERROR_REPLY_MISMATCH = 83974;

	protected int FHashAlgorithm = 28929;
	protected TSBTSPErrorEvent FOnTSPError = new TSBTSPErrorEvent();
	protected TimeStampRequest FRequest;
	protected TimeStampResponse FResponse;

	public TElCustomTSPClient()
	{
	}

	public TElCustomTSPClient(TSBBaseObject Owner)
	{
	}

	/** Builds a TimeStampReq (with nonce, asking for the TSA certificate) for HashedData. */
	public int createRequest(byte[] HashedData, byte[][] Request)
	{
		ASN1ObjectIdentifier oid = SBConstants.getOIDByHashAlgorithm(FHashAlgorithm);
		FResponse = null;
		try
		{
			TimeStampRequestGenerator gen = new TimeStampRequestGenerator();
			gen.setCertReq(true);
			FRequest = gen.generate(oid, HashedData, new BigInteger(63, new SecureRandom()));
			Request[0] = FRequest.getEncoded();
			return 0;
		}
		catch (Exception e)
		{
			FRequest = null;
			Request[0] = SBUtils.emptyArray();
			return SB_TSP_ERROR_WRONG_DATA;
		}
	}

	/**
	 * Parses a TimeStampResp: the PKIStatus, the number of the first failure bit set and the
	 * token's encoding. Returns 0 when the reply parses.
	 */
	public int processReply(byte[] Reply, int[] ServerResult, int[] FailureInfo, byte[][] ReplyCMS)
	{
		ReplyCMS[0] = SBUtils.emptyArray();
		try
		{
			FResponse = new TimeStampResponse(Reply);
			ServerResult[0] = FResponse.getStatus();
			FailureInfo[0] = 0;
			byte[] bits = FResponse.getFailInfo() == null ? new byte[0] : FResponse.getFailInfo().getBytes();
			for (int i = bits.length * 8 - 1; i >= 0; i--)
				if ((bits[i >> 3] & (0x80 >> (i & 7))) != 0)
					FailureInfo[0] = i;
			if (FResponse.getTimeStampToken() != null)
				ReplyCMS[0] = FResponse.getTimeStampToken().getEncoded();
			return 0;
		}
		catch (Exception e)
		{
			FResponse = null;
			return SB_TSP_ERROR_WRONG_DATA;
		}
	}

	/**
	 * Checks the parsed reply against the last request (imprint, algorithm, nonce, policy) and
	 * the token's signature with the TSA certificate it carries.
	 */
	public int matchTSPRequirements(byte[] HashedData)
	{
		if (FRequest == null || FResponse == null || FResponse.getTimeStampToken() == null
			|| !java.util.Arrays.equals(FRequest.getMessageImprintDigest(), HashedData))
			return SB_TSP_ERROR_REPLY_MISMATCH;
		try
		{
			FResponse.validate(FRequest);
			TimeStampToken tok = FResponse.getTimeStampToken();
			for (Object c : tok.getCertificates().getMatches(tok.getSID()))
			{
				tok.validate(new JcaSimpleSignerInfoVerifierBuilder().build((X509CertificateHolder) c));
				return 0;
			}
			return SB_TSP_ERROR_REPLY_MISMATCH;
		}
		catch (Exception e)
		{
			return SB_TSP_ERROR_REPLY_MISMATCH;
		}
	}

	public void doTSPError(int ErrorCode)
	{
		if (FOnTSPError.method.code != null)
			FOnTSPError.invoke(this, ErrorCode);
	}

	public void setHashAlgorithm(int Value)
	{
		FHashAlgorithm = Value;
	}

	public void setOnTSPError(TSBTSPErrorEvent Value)
	{
		Value.fpcDeepCopy(FOnTSPError);
	}

	static
	{
		fpc_init_typed_consts_helper();
	}

	public static void fpc_init_typed_consts_helper()
	{
	}
}
