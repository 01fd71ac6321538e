package ObnoRix.Base;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;

import org.bouncycastle.crypto.digests.MD4Digest;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;

/** Authorization headers for the Digest (RFC 7616) and NTLM (NTLMv2) challenge exchanges. */
public class SBHTTPAuth
{
	public static final boolean secInit = true;
	/** Lower-case prefixes of preset authorization header lines. */
	public static final String cAuth2 = "authorization:";
	public static final String cPAuth2 = "proxy-authorization:";
	public static final String cBasic = "basic";
	public static final String cDigest = "Digest";
	public static final String cNTLM = "NTLM";

	static
	{
		fpc_init_typed_consts_helper();
	}

	/** Keeps only the schemes this unit handles (NTLM, Digest, Basic) in the preference list. */
	public static void validateSecPacks(TElStringList Prefs)
	{
		for (int i = Prefs.getCount() - 1; i >= 0; i--)
		{
			String s = Prefs.getString(i);
			if (!s.equalsIgnoreCase(cNTLM) && !s.equalsIgnoreCase(cDigest) && !s.equalsIgnoreCase(cBasic))
				Prefs.removeAt(i);
		}
	}

	public static void authInit(AUTH_SEQ Seq)
	{
		clearAuthSeq(Seq);
	}

	public static void authTerm(AUTH_SEQ Seq)
	{
	}

	public static void clearAuthSeq(AUTH_SEQ Seq)
	{
		Seq.Nonce = "";
		Seq.NonceCount = 0;
	}

	/**
	 * Makes the header line answering a challenge of Scheme (Challenge: the text after the scheme
	 * name). More says on entry whether the exchange is under way and on return whether another
	 * round follows. Returns false for a scheme it does not handle.
	 */
	public static boolean addAuthorizationHeader(String[] Header, String Scheme, String Challenge, String User, String Password,
		TSBBoolean More, boolean Proxy, AUTH_SEQ Seq)
	{
		String data;
		if (Scheme.equalsIgnoreCase(cDigest))
		{
			data = digestResponse(Challenge, User == null ? "" : User, Password == null ? "" : Password, Seq);
			More.Value = false;
		}
		else if (Scheme.equalsIgnoreCase(cNTLM))
		{
			boolean first = Challenge == null || Challenge.trim().isEmpty();
			data = Base64.getEncoder().encodeToString(first ? ntlmNegotiate()
				: ntlmAuthenticate(Base64.getDecoder().decode(Challenge.trim()), User == null ? "" : User, Password == null ? "" : Password));
			More.Value = first;
		}
		else
			return false;
		Header[0] = (Proxy ? "Proxy-Authorization: " : "Authorization: ") + Scheme + " " + data;
		return true;
	}

	/** The name=value pairs of a challenge; quoted values may hold commas. */
	private static HashMap<String, String> params(String S)
	{
		HashMap<String, String> r = new HashMap<String, String>();
		int i = 0, n = S.length();
		while (i < n)
		{
			int eq = S.indexOf('=', i);
			if (eq < 0)
				break;
			String name = S.substring(i, eq).replace(",", " ").trim().toLowerCase(Locale.ROOT);
			StringBuilder v = new StringBuilder();
			i = eq + 1;
			if (i < n && S.charAt(i) == '"')
			{
				for (i++; i < n && S.charAt(i) != '"'; i++)
					v.append(S.charAt(i) == '\\' && i + 1 < n ? S.charAt(++i) : S.charAt(i));
				i++;
			}
			else
				for (; i < n && S.charAt(i) != ','; i++)
					v.append(S.charAt(i));
			r.put(name, v.toString().trim());
			i++;
		}
		return r;
	}

	private static String hex(String Algorithm, String S)
	{
		try
		{
			byte[] h = MessageDigest.getInstance(Algorithm).digest(S.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : h)
				sb.append(String.format("%02x", b));
			return sb.toString();
		}
		catch (java.security.NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private static String digestResponse(String Challenge, String User, String Password, AUTH_SEQ Seq)
	{
		HashMap<String, String> p = params(Challenge == null ? "" : Challenge);
		String realm = p.getOrDefault("realm", ""), nonce = p.getOrDefault("nonce", "");
		String alg = p.getOrDefault("algorithm", "MD5");
		String jalg = alg.toUpperCase(Locale.ROOT).startsWith("SHA-256") ? "SHA-256" : "MD5";
		String method = Seq.RequestMethod == 0 ? Seq.cRequest : SBHTTPSConstants.HTTPCommandStrings[Seq.RequestMethod - 1];
		if (!nonce.equals(Seq.Nonce))
		{
			Seq.Nonce = nonce;
			Seq.NonceCount = 0;
		}
		String nc = String.format("%08x", ++Seq.NonceCount);
		byte[] c = new byte[8];
		SBRandom.sbRndGenerate(c, 8);
		String cnonce = hex("MD5", Base64.getEncoder().encodeToString(c)).substring(0, 16);
		String ha1 = hex(jalg, User + ":" + realm + ":" + Password);
		if (alg.toLowerCase(Locale.ROOT).endsWith("-sess"))
			ha1 = hex(jalg, ha1 + ":" + nonce + ":" + cnonce);
		String ha2 = hex(jalg, method + ":" + Seq.RequestURI);
		boolean qop = p.containsKey("qop") && java.util.Arrays.asList(p.get("qop").replace(" ", "").split(",")).contains("auth");
		String response = hex(jalg, ha1 + ":" + nonce + ":" + (qop ? nc + ":" + cnonce + ":auth:" : "") + ha2);
		StringBuilder sb = new StringBuilder();
		sb.append("username=\"").append(User).append("\", realm=\"").append(realm).append("\", nonce=\"").append(nonce)
			.append("\", uri=\"").append(Seq.RequestURI).append("\", algorithm=").append(alg).append(", response=\"").append(response).append('"');
		if (p.containsKey("opaque"))
			sb.append(", opaque=\"").append(p.get("opaque")).append('"');
		if (qop)
			sb.append(", qop=auth, nc=").append(nc).append(", cnonce=\"").append(cnonce).append('"');
		return sb.toString();
	}

	private static final byte[] NTLMSignature = {'N', 'T', 'L', 'M', 'S', 'S', 'P', 0};
	/** Unicode, request target, NTLM, always sign, extended session security, target info, 128-bit. */
	private static final int NTLMFlags = 0x00000001 | 0x00000004 | 0x00000200 | 0x00008000 | 0x00080000 | 0x00800000 | 0x20000000;

	private static void putInt(byte[] B, int Offset, int V)
	{
		for (int i = 0; i < 4; i++)
			B[Offset + i] = (byte) (V >> (8 * i));
	}

	private static int getInt(byte[] B, int Offset)
	{
		return (B[Offset] & 0xff) | (B[Offset + 1] & 0xff) << 8 | (B[Offset + 2] & 0xff) << 16 | (B[Offset + 3] & 0xff) << 24;
	}

	private static byte[] ntlmNegotiate()
	{
		byte[] m = new byte[32];
		System.arraycopy(NTLMSignature, 0, m, 0, 8);
		putInt(m, 8, 1);
		putInt(m, 12, NTLMFlags);
		return m;
	}

	private static byte[] hmacMD5(byte[] Key, byte[]... Data)
	{
		HMac mac = new HMac(new MD5Digest());
		mac.init(new KeyParameter(Key));
		for (byte[] d : Data)
			mac.update(d, 0, d.length);
		byte[] r = new byte[16];
		mac.doFinal(r, 0);
		return r;
	}

	/** The NTLMv2 authenticate message (MS-NLMP 3.3.2) for a challenge message; User may be "DOMAIN\\user". */
	private static byte[] ntlmAuthenticate(byte[] Challenge, String User, String Password)
	{
		if (Challenge.length < 32 || !java.util.Arrays.equals(Challenge, 0, 8, NTLMSignature, 0, 8) || getInt(Challenge, 8) != 2)
			throw new EObnoRixError("Invalid NTLM challenge");
		byte[] serverChallenge = java.util.Arrays.copyOfRange(Challenge, 24, 32);
		byte[] targetInfo = new byte[0];
		if (Challenge.length >= 48)
		{
			int len = (Challenge[40] & 0xff) | (Challenge[41] & 0xff) << 8, off = getInt(Challenge, 44);
			targetInfo = java.util.Arrays.copyOfRange(Challenge, off, off + len);
		}
		int bs = User.indexOf('\\');
		String domain = bs < 0 ? "" : User.substring(0, bs), user = bs < 0 ? User : User.substring(bs + 1);
		byte[] pw = Password.getBytes(StandardCharsets.UTF_16LE);
		MD4Digest md4 = new MD4Digest();
		md4.update(pw, 0, pw.length);
		byte[] ntHash = new byte[16];
		md4.doFinal(ntHash, 0);
		byte[] ntowf = hmacMD5(ntHash, (user.toUpperCase(Locale.ROOT) + domain).getBytes(StandardCharsets.UTF_16LE));
		byte[] clientChallenge = new byte[8];
		SBRandom.sbRndGenerate(clientChallenge, 8);
		long time = (System.currentTimeMillis() + 11644473600000L) * 10000L;
		byte[] blob = new byte[28 + targetInfo.length + 4];
		blob[0] = 1;
		blob[1] = 1;
		for (int i = 0; i < 8; i++)
			blob[8 + i] = (byte) (time >> (8 * i));
		System.arraycopy(clientChallenge, 0, blob, 16, 8);
		System.arraycopy(targetInfo, 0, blob, 28, targetInfo.length);
		byte[] proof = hmacMD5(ntowf, serverChallenge, blob);
		byte[] nt = SBUtils.sbConcatArrays(proof, blob);
		byte[] lm = SBUtils.sbConcatArrays(hmacMD5(ntowf, serverChallenge, clientChallenge), clientChallenge);
		byte[][] fields = {lm, nt, domain.getBytes(StandardCharsets.UTF_16LE), user.getBytes(StandardCharsets.UTF_16LE), new byte[0]};
		int total = 64;
		for (byte[] f : fields)
			total += f.length;
		byte[] m = new byte[total];
		System.arraycopy(NTLMSignature, 0, m, 0, 8);
		putInt(m, 8, 3);
		int off = 64;
		for (int i = 0; i < fields.length; i++)
		{
			m[12 + 8 * i] = m[14 + 8 * i] = (byte) fields[i].length;
			m[13 + 8 * i] = m[15 + 8 * i] = (byte) (fields[i].length >> 8);
			putInt(m, 16 + 8 * i, off);
			System.arraycopy(fields[i], 0, m, off, fields[i].length);
			off += fields[i].length;
		}
		putInt(m, 52, 0);
		putInt(m, 56, off);
		putInt(m, 60, NTLMFlags);
		return m;
	}

	public static void fpc_init_typed_consts_helper()
	{
	}
}
