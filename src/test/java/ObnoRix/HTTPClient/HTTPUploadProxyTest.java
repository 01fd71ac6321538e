package ObnoRix.HTTPClient;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;


import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TSBHTTPVersion;
import ObnoRix.Base.TestPKI;
import ObnoRix.HTTPCommon.EElHTTPSError;
import ObnoRix.HTTPCommon.TElHTTPMultipartList;
import ObnoRix.HTTPCommon.TElHTTPMultipartPart;
import ObnoRix.HTTPCommon.TSBHTTPMultipartMode;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.function.Executable;

/**
 * Web forms, multipart bodies, Bearer tokens and the HTTP proxy, against peers on 127.0.0.1.
 * The upload entries run up to their performRequest, whose licence check stops them with the body
 * queued; the request then goes out behind the check.
 */
@Timeout(20)
class HTTPUploadProxyTest
{
	HttpServer server;
	String base;
	final List<Map<String, String>> got = Collections.synchronizedList(new ArrayList<Map<String, String>>());

	@BeforeEach
	void start() throws Exception
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::record);
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/up";
	}

	@AfterEach
	void stop()
	{
		server.stop(0);
	}

	/** Keeps the request line, the headers the tests look at and the body (ISO-8859-1). */
	void record(HttpExchange x) throws IOException
	{
		Map<String, String> r = new HashMap<String, String>();
		r.put("line", x.getRequestMethod() + " " + x.getRequestURI());
		for (String h : new String[] {"Content-Type", "Authorization", "Proxy-Authorization"})
			r.put(h, x.getRequestHeaders().getFirst(h));
		r.put("body", new String(x.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
		got.add(r);
		x.sendResponseHeaders(200, -1);
		x.close();
	}

	Map<String, String> last()
	{
		return got.get(got.size() - 1);
	}

	static HTTPTestClient client()
	{
		HTTPTestClient c = new HTTPTestClient();
		c.setHTTPVersion(TSBHTTPVersion.hvHTTP11);
		return c;
	}

	/** Runs an upload entry until the licence check in its performRequest stops it, then posts behind the check. */
	static int post(HTTPTestClient C, String URL, Executable Entry)
	{
		assertThrows(EElLicenseError.class, Entry);
		return C.request(2, URL);
	}

	static TElMemoryStream stream(String S)
	{
		return TestPKI.stream(S.getBytes(StandardCharsets.UTF_8));
	}

	/** The parts of a multipart body: header values by lower-case name, the content under "". */
	static List<Map<String, String>> parts(String ContentType, String Body)
	{
		Matcher m = Pattern.compile("boundary=([^;]+)").matcher(ContentType);
		assertTrue(m.find(), ContentType);
		String[] seg = ("\r\n" + Body).split(Pattern.quote("\r\n--" + m.group(1)), -1);
		assertEquals("", seg[0]);
		assertEquals("--\r\n", seg[seg.length - 1]);
		List<Map<String, String>> r = new ArrayList<Map<String, String>>();
		for (int i = 1; i < seg.length - 1; i++)
		{
			int end = seg[i].indexOf("\r\n\r\n");
			Map<String, String> p = new HashMap<String, String>();
			for (String h : seg[i].substring(2, end).split("\r\n"))
				p.put(h.substring(0, h.indexOf(':')).toLowerCase(), h.substring(h.indexOf(':') + 1).trim());
			p.put("", seg[i].substring(end + 4));
			r.add(p);
		}
		return r;
	}

	@Test
	void webFormSendsUrlencodedFieldsOrFormDataWithAFile()
	{
		HTTPTestClient c = client();
		TElStringList f = new TElStringList();
		for (String s : new String[] {"name=J Doe", "a&b=\u00fc", "flag", "empty="})
			f.add(s);
		assertEquals(200, post(c, base, () -> c.postWebForm(base, f, "", "", null, "", false)));
		assertEquals("application/x-www-form-urlencoded", last().get("Content-Type"));
		assertEquals("name=J%20Doe&a%26b=%C3%BC&flag&empty=", last().get("body"));
		TElMemoryStream file = stream("line 1\r\nline 2");
		assertEquals(200, post(c, base, () -> c.postWebForm(base, f, "upload", "\u00e4.txt", file, "", true)));
		List<Map<String, String>> p = parts(last().get("Content-Type"), last().get("body"));
		assertEquals(5, p.size());
		assertEquals("form-data; name=\"name\"", p.get(0).get("content-disposition"));
		assertEquals("J Doe", p.get(0).get(""));
		assertEquals("", p.get(2).get(""), "a field without a value");
		// a name or file name outside printable ASCII goes as an RFC 2047 encoded word
		assertEquals("form-data; name=\"upload\"; filename=\"=?utf-8?b?w6QudHh0?=\"", p.get(4).get("content-disposition"));
		assertEquals("application/octet-stream", p.get(4).get("content-type"));
		assertEquals("line 1\r\nline 2", p.get(4).get(""));
	}

	@Test
	void multipartFormDataAndRelated()
	{
		HTTPTestClient c = client();
		TElHTTPMultipartList l = new TElHTTPMultipartList();
		TElHTTPMultipartPart a = l.add();
		a.setFieldName("a");
		a.setFieldValue("1");
		TElHTTPMultipartPart b = l.add();
		b.setFieldName("doc");
		b.setFilename("d.bin");
		b.setContentType("application/x-test");
		b.getCustomHeaders().add("X-Note: n");
		b.setStream(stream("\u0001bin"), true);
		assertEquals(200, post(c, base, () -> c.postMultipart(base, TSBHTTPMultipartMode.hmpFormData, l)));
		assertTrue(last().get("Content-Type").startsWith("multipart/form-data; boundary="));
		List<Map<String, String>> p = parts(last().get("Content-Type"), last().get("body"));
		assertEquals(2, p.size());
		assertEquals("form-data; name=\"a\"", p.get(0).get("content-disposition"));
		assertEquals("1", p.get(0).get(""));
		assertEquals("form-data; name=\"doc\"; filename=\"d.bin\"", p.get(1).get("content-disposition"));
		assertEquals("application/x-test", p.get(1).get("content-type"));
		assertEquals("n", p.get(1).get("x-note"));
		assertEquals("\u0001bin", p.get(1).get(""));

		TElHTTPMultipartList r = new TElHTTPMultipartList();
		TElHTTPMultipartPart root = r.add();
		root.setContentType("text/xml");
		root.setContentID("<root>");
		root.setFieldValue("<x/>");
		TElHTTPMultipartPart att = r.add();
		att.setContentType("image/png");
		att.setContentID("<att>");
		att.setContentTransferEncoding("binary");
		att.setStream(stream("png"), true);
		assertEquals(200, post(c, base, () -> c.postMultipart(base, TSBHTTPMultipartMode.hmpRelated, "<root>", "info", "text/xml", r)));
		String type = last().get("Content-Type");
		assertTrue(type.startsWith("multipart/related; boundary=") && type.endsWith("; start=\"<root>\"; start-info=\"info\"; type=\"text/xml\""), type);
		p = parts(type, last().get("body"));
		assertEquals(2, p.size());
		assertNull(p.get(0).get("content-disposition"), "related parts get no form-data disposition");
		assertEquals("<root>", p.get(0).get("content-id"));
		assertEquals("<x/>", p.get(0).get(""));
		assertEquals("binary", p.get(1).get("content-transfer-encoding"));
		assertEquals("png", p.get(1).get(""));
		assertThrows(EElHTTPSError.class, () -> c.postMultipart(base, TSBHTTPMultipartMode.hmpFormData, new TElHTTPMultipartList()));
	}

	@Test
	void streamIsSentFromItsCurrentPosition()
	{
		HTTPTestClient c = client();
		TElMemoryStream s = stream("skipTHIS");
		s.setPosition(4);
		assertEquals(200, post(c, base, () -> c.post(base, s, false)));
		assertEquals("THIS", last().get("body"));
	}

	@Test
	void oauth2SendsThePasswordAsBearerToken()
	{
		HTTPTestClient c = client();
		c.setUseOAuth2(true);
		c.getRequestParameters().setUsername("user");
		c.getRequestParameters().setPassword("tok");
		assertEquals(200, c.request(1, base));
		assertEquals("Bearer tok", last().get("Authorization"));
	}

	/** A proxy that answers plain requests itself with their head and relays CONNECT tunnels; with credentials, it asks for Basic. */
	static class Proxy implements AutoCloseable
	{
		final ServerSocket ss = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		final List<String> heads = Collections.synchronizedList(new ArrayList<String>());
		final List<Socket> open = Collections.synchronizedList(new ArrayList<Socket>());
		final String auth;

		Proxy(String Credentials) throws IOException
		{
			auth = Credentials == null ? null : "Proxy-Authorization: Basic " + java.util.Base64.getEncoder().encodeToString(Credentials.getBytes(StandardCharsets.UTF_8));
			daemon(() ->
			{
				try
				{
					while (true)
					{
						Socket s = ss.accept();
						open.add(s);
						daemon(() -> serve(s));
					}
				}
				catch (IOException e)
				{
					// closed
				}
			});
		}

		static void daemon(Runnable R)
		{
			Thread t = new Thread(R);
			t.setDaemon(true);
			t.start();
		}

		static String head(InputStream In) throws IOException
		{
			StringBuilder sb = new StringBuilder();
			for (int ch; sb.indexOf("\r\n\r\n") < 0; sb.append((char) ch))
				if ((ch = In.read()) < 0)
					return null;
			return sb.toString();
		}

		static void pipe(InputStream In, OutputStream Out)
		{
			try
			{
				In.transferTo(Out);
				Out.close();
			}
			catch (IOException e)
			{
				// the other side closed
			}
		}

		void serve(Socket S)
		{
			try (S)
			{
				InputStream in = S.getInputStream();
				OutputStream out = S.getOutputStream();
				for (String h = head(in); h != null; h = head(in))
				{
					heads.add(h);
					Matcher m = Pattern.compile("(?i)\r\nContent-Length: *(\\d+)").matcher(h);
					in.readNBytes(m.find() ? Integer.parseInt(m.group(1)) : 0);
					if (auth != null && !h.contains("\r\n" + auth + "\r\n"))
						out.write("HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: Basic realm=\"p\"\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
					else if (h.startsWith("CONNECT "))
					{
						String[] target = h.split(" ")[1].split(":");
						try (Socket t = new Socket(target[0], Integer.parseInt(target[1])))
						{
							out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
							OutputStream to = t.getOutputStream();
							daemon(() -> pipe(in, to));
							pipe(t.getInputStream(), out);
						}
						return;
					}
					else
					{
						byte[] line = h.substring(0, h.indexOf("\r\n")).getBytes(StandardCharsets.ISO_8859_1);
						out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + line.length + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
						out.write(line);
					}
				}
			}
			catch (IOException e)
			{
				// the client went away
			}
		}

		int port()
		{
			return ss.getLocalPort();
		}

		@Override
		public void close() throws IOException
		{
			ss.close();
			for (Socket s : open.toArray(new Socket[0]))
				s.close();
		}
	}

	static HTTPTestClient viaProxy(Proxy P)
	{
		HTTPTestClient c = client();
		c.setUseHTTPProxy(true);
		c.setHTTPProxyHost("127.0.0.1");
		c.setHTTPProxyPort(P.port());
		return c;
	}

	@Test
	void plainHTTPGoesToTheProxyByAbsoluteURI() throws Exception
	{
		try (Proxy p = new Proxy(null))
		{
			HTTPTestClient c = viaProxy(p);
			TElMemoryStream out = c.collect();
			// the host is never resolved: the client connects to the proxy only
			assertEquals(200, c.request(1, "http://origin.invalid:8080/a/b?q=1"));
			assertEquals("GET http://origin.invalid:8080/a/b?q=1 HTTP/1.1", HTTPTestClient.text(out));
			assertTrue(p.heads.get(0).contains("\r\nHost: origin.invalid:8080\r\n"), p.heads.get(0));
		}
	}

	@Test
	void proxyBasicAuthentication() throws Exception
	{
		try (Proxy p = new Proxy("pu:pp"))
		{
			HTTPTestClient c = viaProxy(p);
			assertEquals(407, c.request(1, "http://origin.invalid/"));
			assertEquals("Basic realm=\"p\"", c.getHeaderByName(c.getResponseHeaders(), "Proxy-Authenticate"));
			c.setHTTPProxyUsername("pu");
			c.setHTTPProxyPassword("pp");
			c.setHTTPProxyAuthentication(1);
			assertEquals(200, c.request(1, "http://origin.invalid/"));
			assertEquals(2, p.heads.size());
			// set for Digest, the client answers a Basic challenge with a second try in Basic
			c.setHTTPProxyAuthentication(2);
			assertEquals(200, c.request(1, "http://origin.invalid/"));
			assertEquals(4, p.heads.size());
		}
	}

	@Test
	void httpsGoesThroughACONNECTTunnel() throws Exception
	{
		HttpsServer tls = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		tls.setHttpsConfigurator(new HttpsConfigurator(TestPKI.serverContext("TLSv1.2")));
		tls.createContext("/", this::record);
		tls.start();
		try (Proxy p = new Proxy("pu:pp"))
		{
			String url = "https://127.0.0.1:" + tls.getAddress().getPort() + "/t";
			HTTPTestClient c = viaProxy(p);
			c.trustAll();
			// a refused tunnel (407) ends the request
			assertThrows(EElHTTPSError.class, () -> c.request(1, url));
			c.setHTTPProxyUsername("pu");
			c.setHTTPProxyPassword("pp");
			c.setHTTPProxyAuthentication(1);
			assertEquals(200, c.request(2, url, "secret".getBytes(StandardCharsets.UTF_8)));
			assertEquals("POST /t", last().get("line"));
			assertEquals("secret", last().get("body"));
			assertNull(last().get("Proxy-Authorization"), "the proxy's credentials stay with the proxy");
			assertTrue(p.heads.get(1).startsWith("CONNECT 127.0.0.1:" + tls.getAddress().getPort() + " HTTP/1.1\r\n"), p.heads.get(1));
			assertEquals(2, p.heads.size(), "the request itself went inside the tunnel");
		}
		finally
		{
			tls.stop(0);
		}
	}
}
