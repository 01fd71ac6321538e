package ObnoRix.Base;

import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

/** Algorithm constants and their mappings. */
public class SBConstants
{
	/** Certificate algorithms (public key and signature algorithms of X.509 certificates). */
	public static final int SB_CERT_ALGORITHM_ID_RSA_ENCRYPTION = 0;
	public static final int SB_CERT_ALGORITHM_ID_DSA = 4;
	public static final int SB_CERT_ALGORITHM_DH_PUBLIC = 6;
	public static final int SB_CERT_ALGORITHM_EC = 21;
	public static final int SB_ALGORITHM_UNKNOWN = 32767;

	/** DER content of the md5WithRSAEncryption OID. */
	public static final byte[] SB_OID_MD5_RSAENCRYPTION = oidContent("1.2.840.113549.1.1.4");

	/** DER content of the OIDs of distinguished-name attributes. */
	public static final byte[] SB_CERT_OID_COMMON_NAME = oidContent("2.5.4.3");
	public static final byte[] SB_CERT_OID_COUNTRY = oidContent("2.5.4.6");
	public static final byte[] SB_CERT_OID_LOCALITY = oidContent("2.5.4.7");
	public static final byte[] SB_CERT_OID_STATE_OR_PROVINCE = oidContent("2.5.4.8");
	public static final byte[] SB_CERT_OID_STREET_ADDRESS = oidContent("2.5.4.9");
	public static final byte[] SB_CERT_OID_ORGANIZATION = oidContent("2.5.4.10");
	public static final byte[] SB_CERT_OID_ORGANIZATION_UNIT = oidContent("2.5.4.11");
	public static final byte[] SB_CERT_OID_EMAIL = oidContent("1.2.840.113549.1.9.1");
	public static final byte[] SB_CERT_OID_USER_ID = oidContent("0.9.2342.19200300.100.1.1");
	public static final byte[] SB_CERT_OID_DOMAIN_COMPONENT = oidContent("0.9.2342.19200300.100.1.25");

	private static final Map<String, Integer> CertAlgorithms = new HashMap<String, Integer>();

	static
	{
		String[] oids = {"1.2.840.113549.1.1.1", "1.2.840.113549.1.1.2", "1.2.840.113549.1.1.4", "1.2.840.113549.1.1.5",
			"1.2.840.10040.4.1", "1.2.840.10040.4.3", "1.2.840.10046.2.1", "1.2.840.113549.1.1.14", "1.2.840.113549.1.1.11",
			"1.2.840.113549.1.1.12", "1.2.840.113549.1.1.13", "1.2.840.113549.1.1.10", "1.2.840.113549.1.1.7",
			"1.2.840.10045.4.1", "1.2.840.10045.4.2", "1.2.840.10045.4.3.1", "1.2.840.10045.4.3.2", "1.2.840.10045.4.3.3",
			"1.2.840.10045.4.3.4", "1.2.840.10045.2.1", "2.16.840.1.101.3.4.3.1", "2.16.840.1.101.3.4.3.2"};
		int[] algs = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 15, 16, 17, 18, 19, 20, 21, 22, 23};
		for (int i = 0; i < oids.length; i++)
			CertAlgorithms.put(oids[i], algs[i]);
		fpc_init_typed_consts_helper();
	}

	static byte[] oidContent(String Oid)
	{
		try
		{
			byte[] der = new ASN1ObjectIdentifier(Oid).getEncoded();
			return java.util.Arrays.copyOfRange(der, 2, der.length);
		}
		catch (java.io.IOException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** Dotted form of an OID given by its DER content, "" when malformed. */
	public static String oidToString(byte[] Content)
	{
		try
		{
			byte[] der = new byte[Content.length + 2];
			der[0] = 6;
			der[1] = (byte) Content.length;
			System.arraycopy(Content, 0, der, 2, Content.length);
			return ((ASN1ObjectIdentifier) ASN1ObjectIdentifier.fromByteArray(der)).getId();
		}
		catch (Exception e)
		{
			return "";
		}
	}

	/** Certificate algorithm of a dotted OID, SB_ALGORITHM_UNKNOWN when unknown. */
	public static int getCertAlgorithmByOID(String Oid)
	{
		Integer r = CertAlgorithms.get(Oid);
		return r == null ? SB_ALGORITHM_UNKNOWN : r;
	}

	/** Public key algorithm (0 RSA, 4 DSA, 6 DH, 21 EC) of an OID's DER content. */
	public static int getPKAlgorithmByOID(byte[] OID)
	{
		int r = getCertAlgorithmByOID(oidToString(OID));
		return r == 0 || r == 4 || r == 6 || r == 21 ? r : SB_ALGORITHM_UNKNOWN;
	}

	public static int getHashAlgorithmBySigAlgorithm(int SigAlgorithm)
	{
		switch (SigAlgorithm)
		{
			case 2: return 28930;
			case 3: case 5: case 15: return 28929;
			case 7: case 17: case 22: return 28935;
			case 8: case 18: case 23: return 28932;
			case 9: case 19: return 28933;
			case 10: case 20: return 28934;
			default: return SB_ALGORITHM_UNKNOWN;
		}
	}

	/** The digest algorithm OID for a hash algorithm code, null for an unknown one. */
	public static ASN1ObjectIdentifier getOIDByHashAlgorithm(int Alg)
	{
		switch (Alg)
		{
			case 28929: return OIWObjectIdentifiers.idSHA1;
			case 28930: return PKCSObjectIdentifiers.md5;
			case 28932: return NISTObjectIdentifiers.id_sha256;
			case 28933: return NISTObjectIdentifiers.id_sha384;
			case 28934: return NISTObjectIdentifiers.id_sha512;
			case 28935: return NISTObjectIdentifiers.id_sha224;
			default: return null;
		}
	}

	private static final int[] HashAlgs = {28929, 28935, 28932, 28933, 28934, 28930};

	public static int getHMACAlgorithmByHashAlgorithm(int Algorithm)
	{
		for (int i = 0; i < HashAlgs.length; i++)
			if (HashAlgs[i] == Algorithm)
				return 29441 + i;
		return SB_ALGORITHM_UNKNOWN;
	}

	public static int getHashAlgorithmByHMACAlgorithm(int Algorithm)
	{
		int i = Algorithm - 29441;
		return i >= 0 && i < HashAlgs.length ? HashAlgs[i] : SB_ALGORITHM_UNKNOWN;
	}

	public static final byte[] CRLFByteArray = {13, 10};
	public static final byte[] SpaceByteArray = {32};

	public static void fpc_init_typed_consts_helper()
	{
	}
}
