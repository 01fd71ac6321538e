/*
 * Keeps an EC key as a public point Q and a private scalar D over a domain that comes either from
 * a named curve in the TLS table or from explicit field and curve values. Every setter of those
 * values clears the cached FDomain, and domainOrNull rebuilds it lazily once all needed values are
 * present; domain() throws when it still cannot. The getters hand the ECDH and ECDSA classes new
 * BouncyCastle parameter objects built from Q, D and that domain.
 */
package ObnoRix.Base;

import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECKeyParameters;
import org.bouncycastle.crypto.params.ECNamedDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECPoint;

/**
 * An elliptic-curve key (29701). Curves are numbered 25088 + their TLS NamedCurve code (25088 itself:
 * no named curve, the domain then comes from explicit parameters set with setP, setA, ...).
 */
public class TElECKeyMaterial extends TElPublicKeyMaterial
{
	public static final int SB_EC_NONE = 25088;
	/** Curve names by TLS NamedCurve code (RFC 4492/8422). */
	private static final String[] TlsCurveNames = {null, "sect163k1", "sect163r1", "sect163r2", "sect193r1", "sect193r2",
		"sect233k1", "sect233r1", "sect239k1", "sect283k1", "sect283r1", "sect409k1", "sect409r1", "sect571k1", "sect571r1",
		"secp160k1", "secp160r1", "secp160r2", "secp192k1", "secp192r1", "secp224k1", "secp224r1", "secp256k1", "secp256r1",
		"secp384r1", "secp521r1", "brainpoolP256r1", "brainpoolP384r1", "brainpoolP512r1"};

	/**
	 * Stays SB_EC_NONE for explicit domains and for named curves that are not in the table.
	 */
	protected int FCurve = SB_EC_NONE;
	protected byte[] FP, FA, FB, FBase, FN;
	protected int FH, FM, FK1, FK2, FK3;
	protected ECDomainParameters FDomain;
	protected ECPoint FQ;
	protected BigInteger FD;

	public TElECKeyMaterial()
	{
	}

	public TElECKeyMaterial(TElCustomCryptoProvider Prov)
	{
	}

	/** The curve number of a TLS NamedCurve code, SB_EC_NONE for codes this library has no curve for. */
	public static int getCurveByTlsCurve(int TlsCurve)
	{
		// Codes 1 to 28 are accepted: e.g. TLS code 23 (secp256r1) gives 25111, while 0 or 29 give
		// SB_EC_NONE.
		return TlsCurve > 0 && TlsCurve < TlsCurveNames.length ? SB_EC_NONE + TlsCurve : SB_EC_NONE;
	}

	public static int getTlsCurveByCurve(int Curve)
	{
		int t = Curve - SB_EC_NONE;
		// The inverse mapping: 25111 gives 23, and any number outside the table gives 0.
		return t > 0 && t < TlsCurveNames.length ? t : 0;
	}

	@Override
	public int getAlgorithm()
	{
		return 29701;
	}

	@Override
	public int getBits()
	{
		ECDomainParameters d = domainOrNull();
		// For a prime curve this is the bit size of p; for a binary curve it is m.
		return d == null ? 0 : d.getCurve().getFieldSize();
	}

	@Override
	public boolean getPublicKey()
	{
		return FQ != null;
	}

	@Override
	public boolean getSecretKey()
	{
		return FD != null;
	}

	public int getCurve()
	{
		return FCurve;
	}

	public void setCurve(int Value)
	{
		FCurve = Value;
		// Cleared first, so a number outside the table leaves no domain until explicit values are
		// set.
		FDomain = null;
		int t = getTlsCurveByCurve(Value);
		if (t > 0)
		{
			String name = TlsCurveNames[t];
			X9ECParameters x = ECNamedCurveTable.getByName(name);
			FDomain = new ECNamedDomainParameters(ECNamedCurveTable.getOID(name), x);
		}
	}

	/** The hash that matches the curve size: SHA-256 up to 256 bits, SHA-384 up to 384, SHA-512 above. */
	public int getHashAlgorithm()
	{
		int bits = getBits();
		// E.g. secp384r1 has 384 field bits and gets 28933; secp521r1 has 521 and gets 28934.
		return bits <= 256 ? 28932 : bits <= 384 ? 28933 : 28934;
	}

	public void setP(byte[] V)
	{
		FP = V;
		FDomain = null;
	}

	public void setA(byte[] V)
	{
		FA = V;
		FDomain = null;
	}

	public void setB(byte[] V)
	{
		FB = V;
		FDomain = null;
	}

	public void setBase(byte[] V)
	{
		FBase = V;
		FDomain = null;
	}

	public void setN(byte[] V)
	{
		FN = V;
		FDomain = null;
	}

	public void setH(int V)
	{
		FH = V;
		FDomain = null;
	}

	public void setM(int V)
	{
		FM = V;
		FDomain = null;
	}

	public void setK1(int V)
	{
		FK1 = V;
		FDomain = null;
	}

	public void setK2(int V)
	{
		FK2 = V;
		FDomain = null;
	}

	public void setK3(int V)
	{
		FK3 = V;
		FDomain = null;
	}


	/** The domain: the named curve, or one built from the explicit parameters; null when neither is set. */
	protected ECDomainParameters domainOrNull()
	{
		// A cached domain, named or built, is returned as is; building needs a, b, n and the base
		// point plus either p (prime field) or m (binary field), with p chosen when both are set.
		if (FDomain == null && FA != null && FB != null && FN != null && FBase != null && (FP != null || FM > 0))
		{
			BigInteger n = new BigInteger(1, FN);
			// h stays 0 unless setH was called.
			BigInteger h = BigInteger.valueOf(FH);
			ECCurve c = FP != null
				? new ECCurve.Fp(new BigInteger(1, FP), new BigInteger(1, FA), new BigInteger(1, FB), n, h)
				: new ECCurve.F2m(FM, FK1, FK2, FK3, new BigInteger(1, FA), new BigInteger(1, FB), n, h);
			// The base point bytes are decoded as an encoded point on the newly built curve.
			FDomain = new ECDomainParameters(c, c.decodePoint(FBase), n, h);
		}
		return FDomain;
	}

	protected ECDomainParameters domain()
	{
		ECDomainParameters d = domainOrNull();
		if (d == null)
			throw new EObnoRixError("EC domain parameters are not set");
		return d;
	}

	/** The public key, null when absent. */
	public ECPublicKeyParameters getPublicParams()
	{
		// A new parameter object on each call; a set Q or D without any domain makes domain()
		// throw.
		return FQ == null ? null : new ECPublicKeyParameters(FQ, domain());
	}

	/** The private key, null when absent. */
	public ECPrivateKeyParameters getPrivateParams()
	{
		return FD == null ? null : new ECPrivateKeyParameters(FD, domain());
	}

	@Override
	protected void setKeys(AsymmetricKeyParameter Public, AsymmetricKeyParameter Private)
	{
		ECKeyParameters k = (ECKeyParameters) (Public != null ? Public : Private);
		// The key's own domain replaces any earlier one; FP, FA and the other explicit values keep
		// their old contents but go unused while FDomain is set.
		FDomain = k.getParameters();
		FCurve = SB_EC_NONE;
		if (FDomain instanceof ECNamedDomainParameters)
			FCurve = curveByOid(((ECNamedDomainParameters) FDomain).getName());
		FD = Private == null ? null : ((ECPrivateKeyParameters) Private).getD();
		// Without a public key, Q is derived as D times the base point, normalized to affine
		// coordinates.
		FQ = Public != null ? ((ECPublicKeyParameters) Public).getQ() : FDomain.getG().multiply(FD).normalize();
	}

	protected static int curveByOid(ASN1ObjectIdentifier Oid)
	{
		for (int i = 1; i < TlsCurveNames.length; i++)
			if (Oid.equals(ECNamedCurveTable.getOID(TlsCurveNames[i])))
				return SB_EC_NONE + i;
		return SB_EC_NONE;
	}

	/** Takes the curve from an EC AlgorithmIdentifier (a named curve OID or explicit parameters). */
	public void loadParameters(TElAlgorithmIdentifier AlgorithmIdentifier)
	{
		ASN1Primitive p = AlgorithmIdentifier.getParametersPrimitive();
		if (p instanceof ASN1ObjectIdentifier)
		{
			int c = curveByOid((ASN1ObjectIdentifier) p);
			if (c == SB_EC_NONE)
				throw new EObnoRixError("Unsupported curve " + p);
			setCurve(c);
		}
		else
		{
			X9ECParameters x = X9ECParameters.getInstance(p);
			FCurve = SB_EC_NONE;
			// Loading parameters leaves Q and D as they were.
			FDomain = new ECDomainParameters(x.getCurve(), x.getG(), x.getN(), x.getH());
		}
	}

	/** Loads the public point (X9.62 encoding). */
	@Override
	public void loadPublic(byte[] Buffer, int StartIndex, int Count)
	{
		FQ = domain().getCurve().decodePoint(SBStrUtils.copy(Buffer, StartIndex, Count));
		// The private scalar is dropped since it does not belong to the new point.
		FD = null;
	}

	@Override
	protected byte[] publicBytes()
	{
		// Uncompressed X9.62 form: a 0x04 byte followed by X and Y.
		return FQ.getEncoded(false);
	}

	/** Generates a new key pair on the curve. */
	public void generate()
	{
		ECKeyPairGenerator g = new ECKeyPairGenerator();
		// Needs a domain first, named or explicit, or domain() throws.
		g.init(new ECKeyGenerationParameters(domain(), SBRandom.getRandom()));
		AsymmetricCipherKeyPair kp = g.generateKeyPair();
		FQ = ((ECPublicKeyParameters) kp.getPublic()).getQ();
		FD = ((ECPrivateKeyParameters) kp.getPrivate()).getD();
	}

	@Override
	public void assign(TElKeyMaterial Source)
	{
		if (!(Source instanceof TElECKeyMaterial))
			throw new EObnoRixError("Not an EC key");
		TElECKeyMaterial s = (TElECKeyMaterial) Source;
		// References are copied, so the byte arrays are shared; the setters replace arrays rather
		// than change them in place.
		FCurve = s.FCurve;
		FP = s.FP; FA = s.FA; FB = s.FB; FBase = s.FBase; FN = s.FN;
		FH = s.FH; FM = s.FM; FK1 = s.FK1; FK2 = s.FK2; FK3 = s.FK3;
		FDomain = s.FDomain;
		FQ = s.FQ;
		FD = s.FD;
	}
}
