package ObnoRix.Base;

import java.math.BigInteger;

import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.agreement.srp.SRP6Client;
import org.bouncycastle.crypto.agreement.srp.SRP6StandardGroups;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.params.SRP6GroupParameters;
import org.bouncycastle.util.BigIntegers;

/** The client side of SRP-6a as TLS uses it (RFC 5054, SHA-1), over BouncyCastle's SRP6Client. */
public class TElSRPPublicKeyCrypto extends TElPublicKeyCrypto
{
	/** Computes the client value A (into AValue) and leaves the shared secret S in the key material. */
	public void getClientKeyParam(String UserName, String Password, byte[][] AValue)
	{
		TElSRPKeyMaterial km = (TElSRPKeyMaterial) FKeyMaterial;
		SRP6Client c = new SRP6Client();
		c.init(km.FN, km.FG, new SHA1Digest(), SBRandom.getRandom());
		BigInteger a = c.generateClientCredentials(km.FSalt, SBStrUtils.strToUTF8(UserName), SBStrUtils.strToUTF8(Password));
		try
		{
			km.FS = BigIntegers.asUnsignedByteArray(c.calculateSecret(km.FB));
		}
		catch (CryptoException e)
		{
			throw new EObnoRixError("Invalid SRP server value", e);
		}
		AValue[0] = BigIntegers.asUnsignedByteArray(a);
	}

	/** Whether N is one of the RFC 5054 group primes. */
	public static boolean isTrustedPrime(Class<?> C, byte[] N)
	{
		BigInteger n = new BigInteger(1, N);
		SRP6GroupParameters[] groups = {SRP6StandardGroups.rfc5054_1024, SRP6StandardGroups.rfc5054_1536,
			SRP6StandardGroups.rfc5054_2048, SRP6StandardGroups.rfc5054_3072, SRP6StandardGroups.rfc5054_4096,
			SRP6StandardGroups.rfc5054_6144, SRP6StandardGroups.rfc5054_8192};
		for (SRP6GroupParameters g : groups)
			if (g.getN().equals(n))
				return true;
		return false;
	}
}
