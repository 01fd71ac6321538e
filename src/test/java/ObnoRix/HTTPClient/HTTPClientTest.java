/*
 * Runs HTTPTestClient against a plain and an HTTPS com.sun.net.httpserver instance that share the
 * same handlers, plus raw socket peers for responses those servers cannot produce. Handlers append
 * each echoed request to log, which the tests read back to see what was sent, while the client's
 * collected output stream shows what came back. Both servers are created fresh for each test, but
 * the TLS context with its self-signed certificate is built once.
 */
package ObnoRix.HTTPClient;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TNotifyEvent;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBHTTPVersion;
import ObnoRix.Base.TSBProgressEvent;
import ObnoRix.Base.TSBString;
import ObnoRix.HTTPCommon.EElHTTPSError;
import ObnoRix.HTTPCommon.TElCookieManager;
import ObnoRix.HTTPCommon.TSBHTTPHeadersEvent;
import ObnoRix.SSLCommon.TSBDataEvent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.SSLContext;


import org.freepascal.rtl.TObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** Requests through TElHTTPSClient against com.sun.net.httpserver and a raw socket peer on 127.0.0.1. */
@Timeout(20)
class HTTPClientTest
{
	HttpServer server, tls;
	String base, tlsBase;
	/**
	 * The /echo handlers of both servers append here, giving the method, URI, body and any Cookie
	 * header.
	 */
	final List<String> log = new ArrayList<String>();

	static SSLContext ctx;

	@BeforeAll
	static void context() throws Exception
	{
		ctx = ObnoRix.Base.TestPKI.serverContext("TLSv1.2");
	}

	@BeforeEach
	void start() throws Exception
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The same handlers serve over TLS, so the cookie and echo checks can compare the two
		// schemes.
		tls = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		((HttpsServer) tls).setHttpsConfigurator(new HttpsConfigurator(ctx));
		contexts(server);
		contexts(tls);
		server.start();
		tls.start();
		// Unlike the auth tests, these bases include the scheme.
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		tlsBase = "https://127.0.0.1:" + tls.getAddress().getPort();
	}

	void contexts(HttpServer server)
	{
		server.createContext("/echo", x ->
		{
			String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String cookie = x.getRequestHeaders().getFirst("Cookie");
			log.add(x.getRequestMethod() + " " + x.getRequestURI() + " " + body + (cookie == null ? "" : " cookie=" + cookie));
			x.getResponseHeaders().add("X-Test", "yes");
			// The body is method:body, so a POST of data gives POST:data, and OPTIONS gets no
			// body.
			reply(x, 200, x.getRequestMethod().equals("OPTIONS") ? new byte[0] : (x.getRequestMethod() + ":" + body).getBytes(StandardCharsets.UTF_8));
		});
		server.createContext("/redirect", x ->
		{
			x.getRequestBody().readAllBytes();
			x.getResponseHeaders().add("Location", "/echo");
			// The query is the status code to send, so /redirect?307 answers 307 with Location
			// /echo.
			reply(x, Integer.parseInt(x.getRequestURI().getQuery()), new byte[0]);
		});
		server.createContext("/d/", x ->
		{
			// The Location is relative, so from /d/go it resolves to /d/e/x, whose 200 body is its
			// own path.
			x.getResponseHeaders().add("Location", "e/x");
			reply(x, x.getRequestURI().getPath().equals("/d/go") ? 302 : 200, x.getRequestURI().getPath().getBytes(StandardCharsets.UTF_8));
		});
		server.createContext("/chunked", x ->
		{
			// A length of 0 makes the server send the body chunked, here in three writes.
			x.sendResponseHeaders(200, 0);
			for (int i = 0; i < 3; i++)
				x.getResponseBody().write(("part" + i).getBytes(StandardCharsets.UTF_8));
			x.close();
		});
		server.createContext("/gzip", x ->
		{
			// The query chooses gzip or deflate as the Content-Encoding.
			boolean gzip = x.getRequestURI().getQuery().equals("gzip");
			x.getResponseHeaders().add("Content-Encoding", gzip ? "gzip" : "deflate");
			reply(x, 200, compress("compressed body", gzip));
		});
		server.createContext("/cookies", x ->
		{
			// Sets three cookies: one for every path, one for TLS only, and one limited to /other.
			x.getResponseHeaders().add("Set-Cookie", "a=1; Path=/");
			x.getResponseHeaders().add("Set-Cookie", "s=2; Path=/; Secure");
			x.getResponseHeaders().add("Set-Cookie", "p=3; Path=/other");
			reply(x, 200, new byte[0]);
		});
	}

	@AfterEach
	void stop()
	{
		server.stop(0);
		tls.stop(0);
	}

	static void reply(HttpExchange x, int Status, byte[] Body) throws java.io.IOException
	{
		boolean head = x.getRequestMethod().equals("HEAD");
		// A length of -1 means no body at all and is used for HEAD and empty replies; otherwise
		// the exact length is sent, so these replies are not chunked.
		x.sendResponseHeaders(Status, head || Body.length == 0 ? -1 : Body.length);
		if (!head)
			x.getResponseBody().write(Body);
		x.close();
	}

	static byte[] compress(String S, boolean Gzip) throws java.io.IOException
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// Closing the compressor writes its trailer before the bytes are taken; the deflate output
		// is in zlib format.
		try (OutputStream o = Gzip ? new GZIPOutputStream(b) : new DeflaterOutputStream(b))
		{
			o.write(S.getBytes(StandardCharsets.UTF_8));
		}
		return b.toByteArray();
	}

	/** Records what the client's events report. */
	public static class Events
	{
		/**
		 * Handlers are given to the client as event objects that hold this instance, a method name
		 * and the parameter types, so the methods must stay public with those signatures.
		 */
		final List<String> seen = new ArrayList<String>();

		public void begin(TObject s) { seen.add("begin"); }
		public void end(TObject s) { seen.add("end"); }
		public void data(TObject s, byte[] b) { seen.add("data " + new String(b, StandardCharsets.UTF_8)); }
		public void headers(TObject s, TElStringList h) { seen.add("headers " + h.getString(0)); }
		public void progress(TObject s, long total, long current, TSBBoolean cancel) { seen.add("progress " + total + "/" + current); }

		/**
		 * Records the redirect target and allows every redirect.
		 */
		public void redirect(TObject s, String oldURL, TSBString newURL, TSBBoolean allow)
		{
			seen.add("redirect " + newURL.Value);
			allow.Value = true;
		}
	}

	@Test
	void methodsSendTheirRequestLineAndBody()
	{
		HTTPTestClient c = new HTTPTestClient();
		c.setHTTPVersion(TSBHTTPVersion.hvHTTP11);
		TElMemoryStream out = c.collect();
		String[] names = {"GET", "POST", "HEAD", "OPTIONS", "DELETE", "TRACE", "PUT"};
		for (int m = 1; m <= 7; m++)
		{
			// Empties the collected output before each request.
			out.setSize(0);
			// Going by names, 1 is GET, 2 POST, 3 HEAD, 4 OPTIONS, 5 DELETE, 6 TRACE and 7 PUT;
			// only POST and PUT carry data.
			byte[] body = m == 2 || m == 7 ? "data".getBytes(StandardCharsets.UTF_8) : null;
			assertEquals(200, c.request(m, base + "/echo?m=" + m, body), names[m - 1]);
			// HEAD and OPTIONS bring no body back, so the output stays empty.
			assertEquals(m == 3 || m == 4 ? "" : names[m - 1] + ":" + (body == null ? "" : "data"), HTTPTestClient.text(out));
		}
		// Method 0 sends the custom method name set here.
		c.FCustomRequestMethod = "PATCH";
		assertEquals(200, c.request(0, base + "/echo", "x".getBytes(StandardCharsets.UTF_8)));
		assertEquals("PATCH /echo x", log.get(log.size() - 1));
		assertEquals("OK", c.getServerReasonPhrase());
		assertEquals("yes", c.getHeaderByName(c.getResponseHeaders(), "X-Test"));
	}

	@Test
	void redirectsFollowLocationAndReportToTheHandler()
	{
		HTTPTestClient c = new HTTPTestClient();
		c.setHTTPVersion(TSBHTTPVersion.hvHTTP11);
		TElMemoryStream out = c.collect();
		Events e = new Events();
		c.setOnRedirection(new TSBHTTPRedirectionEvent(e, "redirect", new Class[] {TObject.class, String.class, TSBString.class, TSBBoolean.class}));
		// Each status leads to /echo and a plain GET there.
		for (int code : new int[] {301, 302, 303, 307, 308})
		{
			out.setSize(0);
			assertEquals(200, c.request(1, base + "/redirect?" + code));
			assertEquals("GET:", HTTPTestClient.text(out));
		}
		// The handler is called once for each of the five redirects.
		assertEquals(5, e.seen.size());
		// The handler sees the Location already made absolute against the request URL.
		assertEquals("redirect " + base + "/echo", e.seen.get(0));
		// 303 turns a POST into a GET; 307 keeps the method and its body
		out.setSize(0);
		assertEquals(200, c.request(2, base + "/redirect?303", "b".getBytes(StandardCharsets.UTF_8)));
		assertEquals("GET:", HTTPTestClient.text(out));
		out.setSize(0);
		assertEquals(200, c.request(2, base + "/redirect?307", "b".getBytes(StandardCharsets.UTF_8)));
		assertEquals("POST:b", HTTPTestClient.text(out));
		// a relative path with a slash inside is taken from the current directory
		out.setSize(0);
		assertEquals(200, c.request(1, base + "/d/go"));
		assertEquals("/d/e/x", HTTPTestClient.text(out));
	}

	@Test
	void chunkedAndCompressedBodiesAreDecoded()
	{
		HTTPTestClient c = new HTTPTestClient();
		c.setHTTPVersion(TSBHTTPVersion.hvHTTP11);
		TElMemoryStream out = c.collect();
		assertEquals(200, c.request(1, base + "/chunked"));
		// The three chunks come back joined.
		assertEquals("part0part1part2", HTTPTestClient.text(out));
		for (String coding : new String[] {"gzip", "deflate"})
		{
			out.setSize(0);
			assertEquals(200, c.request(1, base + "/gzip?" + coding));
			assertEquals("compressed body", HTTPTestClient.text(out), coding);
		}
	}

	@Test
	void keepAliveReusesTheConnection()
	{
		HTTPTestClient c = new HTTPTestClient();
		c.setHTTPVersion(TSBHTTPVersion.hvHTTP11);
		c.request(1, base + "/echo");
		c.request(1, base + "/echo");
		assertEquals(1, c.opens, "HTTP/1.1 keeps the connection by default");
		c = new HTTPTestClient();
		c.request(1, base + "/echo");
		c.request(1, base + "/echo");
		assertEquals(2, c.opens, "HTTP/1.0 closes it by default");
		// The fourth request header must ask the server to close the connection.
		assertEquals("Connection: Close", c.getRequestHeaders().getString(3));
		c = new HTTPTestClient();
		c.setKeepAlivePolicy(TSBHTTPKeepAlivePolicy.kapPreferKeepAlive);
		c.request(1, base + "/echo");
		c.request(1, base + "/echo");
		assertEquals(1, c.opens, "HTTP/1.0 with keep-alive asked for");
	}

	/** A peer that answers every connection with the given raw response. */
	static ServerSocket rawPeer(byte[] Response) throws java.io.IOException
	{
		// The backlog is 5, but the thread accepts a single connection and serves it once.
		ServerSocket ss = new ServerSocket(0, 5, java.net.InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(() ->
		{
			try (Socket s = ss.accept())
			{
				byte[] b = new byte[4096];
				// One read of up to 4096 bytes is taken as the whole request.
				s.getInputStream().read(b);
				s.getOutputStream().write(Response);
				// Shutting output down marks the end of the response for a client that reads to
				// the end.
				s.shutdownOutput();
				// Waits for the client to close before the socket is released.
				s.getInputStream().read(b);
			}
			catch (java.io.IOException e)
			{
				// the test closed the peer
			}
		});
		// A daemon thread left blocked in accept does not keep the JVM alive.
		t.setDaemon(true);
		t.start();
		return ss;
	}

	@Test
	void transferCodingsAreUndoneLastFirst() throws Exception
	{
		for (boolean gzip : new boolean[] {true, false})
		{
			byte[] z = compress("transfer coded", gzip);
			ByteArrayOutputStream r = new ByteArrayOutputStream();
			// Chunked is listed last, so it is undone first and the compression after it.
			r.writeBytes(("HTTP/1.1 200 OK\r\nTransfer-Encoding: " + (gzip ? "gzip" : "deflate") + ", chunked\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			// The first chunk holds 5 bytes and carries an extension that the client must skip.
			r.writeBytes((Integer.toHexString(5) + ";ext=1\r\n").getBytes(StandardCharsets.ISO_8859_1));
			r.write(z, 0, 5);
			// The second chunk holds the remaining z.length - 5 bytes.
			r.writeBytes(("\r\n" + Integer.toHexString(z.length - 5) + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
			r.write(z, 5, z.length - 5);
			// A zero-size chunk with a trailer field ends the body, since no Content-Length is
			// sent.
			r.writeBytes("\r\n0\r\nX-Trailer: t\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
			try (ServerSocket ss = rawPeer(r.toByteArray()))
			{
				HTTPTestClient c = new HTTPTestClient();
				c.setHTTPVersion(TSBHTTPVersion.hvHTTP11);
				TElMemoryStream out = c.collect();
				assertEquals(200, c.request(1, "http://127.0.0.1:" + ss.getLocalPort() + "/"));
				assertEquals("transfer coded", HTTPTestClient.text(out));
			}
		}
	}

	@Test
	void eventsReportTheDocument()
	{
		HTTPTestClient c = new HTTPTestClient();
		Events e = new Events();
		c.setOnDocumentBegin(new TNotifyEvent(e, "begin", new Class[] {TObject.class}));
		c.setOnDocumentEnd(new TNotifyEvent(e, "end", new Class[] {TObject.class}));
		c.setOnData(new TSBDataEvent(e, "data", new Class[] {TObject.class, byte[].class}));
		c.setOnReceivingHeaders(new TSBHTTPHeadersEvent(e, "headers", new Class[] {TObject.class, TElStringList.class}));
		c.setOnProgress(new TSBProgressEvent(e, "progress", new Class[] {TObject.class, long.class, long.class, TSBBoolean.class}));
		c.request(1, base + "/echo");
		// Progress may fire several times, so only the final 4/4 is kept; 4 is the length of GET:.
		e.seen.removeIf(s -> s.startsWith("progress") && !s.equals("progress 4/4"));
		assertEquals(List.of("headers HTTP/1.1 200 OK", "begin", "data GET:", "progress 4/4", "end"), e.seen);
	}

	@Test
	void refusedConnectionRaises() throws Exception
	{
		int port;
		// Binding and closing gives a port that nothing listens on, so the connection is refused.
		try (ServerSocket ss = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1")))
		{
			port = ss.getLocalPort();
		}
		HTTPTestClient c = new HTTPTestClient();
		assertThrows(EElHTTPSError.class, () -> c.request(1, "http://127.0.0.1:" + port + "/"));
	}

	@Test
	void requestsOverTLSAndSecureCookiesOnlyThere()
	{
		HTTPTestClient c = new HTTPTestClient();
		c.setHTTPVersion(TSBHTTPVersion.hvHTTP11);
		c.trustAll();
		TElCookieManager m = new TElCookieManager();
		c.setCookieManager(m);
		TElMemoryStream out = c.collect();
		assertEquals(200, c.request(2, tlsBase + "/echo", "tls".getBytes(StandardCharsets.UTF_8)));
		assertEquals("POST:tls", HTTPTestClient.text(out));
		c.request(1, tlsBase + "/cookies");
		// All three Set-Cookie headers are parsed.
		assertEquals(3, c.getResponseCookies().getCount());
		c.request(1, tlsBase + "/echo");
		// Over TLS, both a and s are sent back, while p stays out because its path is /other.
		assertEquals("GET /echo  cookie=a=1; s=2", log.get(log.size() - 1));
		c.request(1, base + "/echo");
		// Plain HTTP to the other port gets a but not the Secure s; cookie matching ignores the
		// port, so both servers count as the same host.
		assertEquals("GET /echo  cookie=a=1", log.get(log.size() - 1));
	}

	/** Hands out the given pieces of request data, then 0 bytes. */
	public static class Feeder
	{
		final java.util.ArrayDeque<String> pieces = new java.util.ArrayDeque<String>(List.of("ab", "cd"));

		public void feed(TObject s, byte[] buf, int max, ObnoRix.Base.TSBInteger read)
		{
			// After the two pieces, each call hands back 0 bytes, which ends the body.
			byte[] p = pieces.isEmpty() ? new byte[0] : pieces.poll().getBytes(StandardCharsets.UTF_8);
			System.arraycopy(p, 0, buf, 0, p.length);
			read.Value = p.length;
		}
	}

	@Test
	void bodiesOfUnknownLengthGoChunked()
	{
		HTTPTestClient c = new HTTPTestClient();
		c.setHTTPVersion(TSBHTTPVersion.hvHTTP11);
		TElMemoryStream out = c.collect();
		c.setOnDynamicDataNeeded(new TSBHTTPDynamicDataNeededEvent(new Feeder(), "feed", new Class[] {TObject.class, byte[].class, int.class, ObnoRix.Base.TSBInteger.class}));
		// The body comes from the event, so its length is unknown and it is sent chunked.
		c.FReadUsingEvent = true;
		assertEquals(200, c.request(2, base + "/echo", null));
		assertEquals("POST:abcd", HTTPTestClient.text(out));
		// a stream that cannot tell its size
		TElMemoryStream s = new TElMemoryStream()
		{
			@Override
			public long getSize()
			{
				// An unknown size sends the PUT body down the same chunked path.
				return -1;
			}
		};
		s.write("streamed".getBytes(StandardCharsets.UTF_8), 0, 8);
		s.setPosition(0);
		// Replaces any earlier data stream so only this one is sent.
		c.FDataStreams.clear();
		c.FDataStreams.add(new ObnoRix.Base.TElDataStream(s, true));
		out.setSize(0);
		assertEquals(200, c.request(7, base + "/echo"));
		assertEquals("PUT:streamed", HTTPTestClient.text(out));
	}
}
