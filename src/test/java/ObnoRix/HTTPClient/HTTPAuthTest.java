package ObnoRix.HTTPClient;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ObnoRix.Base.TSBHTTPVersion;
import ObnoRix.HTTPCommon.EElHTTPSError;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** Basic and Digest (RFC 7616) exchanges against a server on 127.0.0.1 that checks the answers. */
@Timeout(20)
class HTTPAuthTest
{
	HttpServer server;
	/**
	 * Holds host:port with no scheme, so the tests can put user:pw@ in front of it.
	 */
	String base;

	/**
	 * Lowercase hex MD5 of the UTF-8 bytes, two digits per byte.
	 */
	static String md5(String S) throws Exception
	{
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(S.getBytes(StandardCharsets.UTF_8)))
			sb.append(String.format("%02x", b));
		return sb.toString();
	}

	@BeforeEach
	void start() throws Exception
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/basic", x ->
		{
			String a = x.getRequestHeaders().getFirst("Authorization");
			boolean ok = ("Basic " + java.util.Base64.getEncoder().encodeToString("user:pw".getBytes())).equals(a);
			x.sendResponseHeaders(ok ? 200 : 401, -1);
			x.close();
		});
		server.createContext("/digest", x ->
		{
			String a = x.getRequestHeaders().getFirst("Authorization");
			boolean ok = false;
			if (a != null && a.startsWith("Digest "))
			{
				Map<String, String> p = new HashMap<String, String>();
				// Takes name=value pairs whose values are either quoted or bare up to a comma or
				// whitespace.
				Matcher m = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]+))").matcher(a.substring(7));
				while (m.find())
					p.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
				try
				{
					// HA2 leaves the body out, so the answer must use qop=auth even though
					// auth-int is also offered.
					String ha1 = md5("user:realm@test:pw"), ha2 = md5(x.getRequestMethod() + ":" + p.get("uri"));
					// The digest uri must equal the full request URI, query included, and the
					// opaque value must be echoed.
					ok = p.get("uri").equals(x.getRequestURI().toString()) && "o1".equals(p.get("opaque"))
						&& md5(ha1 + ":n1:" + p.get("nc") + ":" + p.get("cnonce") + ":auth:" + ha2).equals(p.get("response"));
				}
				catch (Exception e)
				{
					// A missing field throws on the null and counts as a failure.
					ok = false;
				}
			}
			if (!ok)
				x.getResponseHeaders().add("WWW-Authenticate", "Digest realm=\"realm@test\", qop=\"auth,auth-int\", nonce=\"n1\", opaque=\"o1\"");
			x.sendResponseHeaders(ok ? 200 : 401, -1);
			x.close();
		});
		server.createContext("/ntlm", x ->
		{
			String a = x.getRequestHeaders().getFirst("Authorization");
			byte[] m = a == null || !a.startsWith("NTLM ") ? new byte[0] : java.util.Base64.getDecoder().decode(a.substring(5));
			String challenge = "NTLM";
			int status = 401;
			// Byte 8 is the message type: 1 asks for a challenge and 3 carries the answer.
			if (m.length > 8 && m[8] == 1)
			{
				// Builds a 52-byte type 2 message with the challenge at offset 24 and a
				// target-info buffer at offset 40 of length 4, pointing to offset 48, where four
				// zero bytes end the list.
				byte[] t2 = new byte[48 + 4];
				System.arraycopy("NTLMSSP\0".getBytes(StandardCharsets.US_ASCII), 0, t2, 0, 8);
				t2[8] = 2;
				System.arraycopy(ServerChallenge, 0, t2, 24, 8);
				t2[40] = t2[42] = 4;
				t2[44] = 48;
				challenge = "NTLM " + java.util.Base64.getEncoder().encodeToString(t2);
			}
			else if (m.length > 8 && m[8] == 3 && ntlmValid(m))
				status = 200;
			if (status == 401)
				x.getResponseHeaders().add("WWW-Authenticate", challenge);
			x.sendResponseHeaders(status, -1);
			x.close();
		});
		server.start();
		base = "127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterEach
	void stop()
	{
		server.stop(0);
	}

	@Test
	void basicFromURLOrParameters()
	{
		HTTPTestClient c = new HTTPTestClient();
		c.setHTTPVersion(TSBHTTPVersion.hvHTTP11);
		assertEquals(200, c.request(1, "http://user:pw@" + base + "/basic"));
		c.getRequestParameters().setUsername("user");
		c.getRequestParameters().setPassword("pw");
		assertEquals(200, c.request(1, "http://" + base + "/basic"));
		c.getRequestParameters().setPassword("wrong");
		// With a wrong password, Basic returns the 401 status instead of throwing.
		assertEquals(401, c.request(1, "http://" + base + "/basic"));
	}

	@Test
	void digestAnswersTheChallenge()
	{
		HTTPTestClient c = new HTTPTestClient();
		c.setHTTPVersion(TSBHTTPVersion.hvHTTP11);
		c.setUseDigestAuth(true);
		c.getRequestParameters().setUsername("user");
		c.getRequestParameters().setPassword("pw");
		// The digest uri must include ?q=1 for the server's comparison to pass.
		assertEquals(200, c.request(2, "http://" + base + "/digest?q=1", "body".getBytes(StandardCharsets.UTF_8)));
		c.getRequestParameters().setPassword("wrong");
		// With the cache cleared, the wrong password has to answer a fresh challenge, which fails
		// with EElHTTPSError.
		c.clearAuthCache();
		assertThrows(EElHTTPSError.class, () -> c.request(1, "http://" + base + "/digest"));
	}

	static final byte[] ServerChallenge = {1, 2, 3, 4, 5, 6, 7, 8};

	static byte[] field(byte[] M, int Offset)
	{
		// Reads a security buffer: a little-endian 16-bit length at Offset and an offset at
		// Offset+4, of which only the low 16 bits are used; the bytes 0x18 0x00 give a length of
		// 24.
		int len = (M[Offset] & 0xff) | (M[Offset + 1] & 0xff) << 8, off = (M[Offset + 4] & 0xff) | (M[Offset + 5] & 0xff) << 8;
		return java.util.Arrays.copyOfRange(M, off, off + len);
	}

	static byte[] hmac(byte[] Key, byte[]... Data) throws Exception
	{
		javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacMD5");
		mac.init(new javax.crypto.spec.SecretKeySpec(Key, "HmacMD5"));
		for (byte[] d : Data)
			mac.update(d);
		return mac.doFinal();
	}

	/** MS-NLMP NTLMv2: the NT response starts with HMAC-MD5(NTOWFv2, server challenge + blob). */
	static boolean ntlmValid(byte[] M)
	{
		try
		{
			// In the type 3 message, the NT response buffer sits at offset 20, the domain at 28
			// and the user at 36.
			byte[] nt = field(M, 20), user = field(M, 36), domain = field(M, 28);
			org.bouncycastle.crypto.digests.MD4Digest md4 = new org.bouncycastle.crypto.digests.MD4Digest();
			byte[] pw = "pw".getBytes(StandardCharsets.UTF_16LE), h = new byte[16];
			md4.update(pw, 0, pw.length);
			md4.doFinal(h, 0);
			String u = new String(user, StandardCharsets.UTF_16LE).toUpperCase() + new String(domain, StandardCharsets.UTF_16LE);
			byte[] ntowf = hmac(h, u.getBytes(StandardCharsets.UTF_16LE));
			byte[] blob = java.util.Arrays.copyOfRange(nt, 16, nt.length);
			// The first 16 bytes of the NT response must equal the HMAC of the server challenge
			// followed by the rest of that response.
			return "USERDOM".equals(u) && java.util.Arrays.equals(hmac(ntowf, ServerChallenge, blob), java.util.Arrays.copyOf(nt, 16));
		}
		catch (Exception e)
		{
			// A short or malformed message fails here and leaves the handler answering 401.
			return false;
		}
	}

	@Test
	void ntlmNegotiatesOverOneConnection()
	{
		HTTPTestClient c = new HTTPTestClient();
		c.setHTTPVersion(TSBHTTPVersion.hvHTTP11);
		c.setUseNTLMAuth(true);
		c.getRequestParameters().setUsername("DOM\\user");
		c.getRequestParameters().setPassword("pw");
		assertEquals(200, c.request(1, "http://" + base + "/ntlm"));
		// All three legs must share one connection.
		assertEquals(1, c.opens);
	}
}
