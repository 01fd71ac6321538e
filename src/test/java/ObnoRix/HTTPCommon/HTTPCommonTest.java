package ObnoRix.HTTPCommon;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TSBBoolean;

import org.junit.jupiter.api.Test;

/** The codings, cookie rules and WebSocket framing the HTTP client rests on. */
class HTTPCommonTest
{
	static byte[] b(String S)
	{
		return S.getBytes(StandardCharsets.ISO_8859_1);
	}

	/** Feeds Data in pieces of Step bytes, handing back what was not used, as the client does. */
	static String decode(TElHTTPEncodingProcessor P, byte[] Data, int Step, TSBBoolean End)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] pending = new byte[0];
		for (int i = 0; i < Data.length; i += Step)
		{
			byte[] in = new byte[pending.length + Math.min(Step, Data.length - i)];
			System.arraycopy(pending, 0, in, 0, pending.length);
			System.arraycopy(Data, i, in, pending.length, in.length - pending.length);
			int[] used = {0};
			out.writeBytes(P.decodeData(in, 0, in.length, used, End));
			pending = java.util.Arrays.copyOfRange(in, used[0], in.length);
		}
		return out.toString(StandardCharsets.ISO_8859_1);
	}

	@Test
	void chunkedDecodesAcrossPiecesAndEndsAtTheLastChunk()
	{
		TElHTTPChunkedProcessor p = new TElHTTPChunkedProcessor();
		p.initialize(true);
		byte[] enc = new ByteArrayOutputStream()
		{
			{
				writeBytes(p.encodeData(b("hello "), 0, 6));
				writeBytes(p.encodeLastData(b("world"), 0, 5));
			}
		}.toByteArray();
		assertEquals("6\r\nhello \r\n5\r\nworld\r\n0\r\n\r\n", new String(enc, StandardCharsets.ISO_8859_1));
		for (int step : new int[] {1, 64})
		{
			p.initialize(false);
			TSBBoolean end = new TSBBoolean();
			assertEquals("hello world", decode(p, b("6;x=y\r\nhello \r\n5\r\nworld\r\n0\r\nTrailer: 1\r\n\r\n"), step, end));
			assertTrue(end.Value);
		}
		p.initialize(false);
		TSBBoolean end = new TSBBoolean();
		decode(p, b("5\r\nworld\r\n"), 3, end);
		assertFalse(end.Value, "more chunks may follow");
		assertThrows(EElHTTPSError.class, () -> decode(p, b("zz\r\n"), 4, end));
	}

	@Test
	void compressedDecodesGzipWithHeaderFieldsAndBothDeflateForms() throws Exception
	{
		ByteArrayOutputStream gz = new ByteArrayOutputStream();
		try (GZIPOutputStream o = new GZIPOutputStream(gz))
		{
			o.write(b("gzip body"));
		}
		byte[] g = gz.toByteArray();
		// the same member with FNAME set: a name ends with 0 before the deflate data
		byte[] named = new byte[g.length + 4];
		System.arraycopy(g, 0, named, 0, 10);
		named[3] = 8;
		System.arraycopy(b("a.t\0"), 0, named, 10, 4);
		System.arraycopy(g, 10, named, 14, g.length - 10);
		TElHTTPCompressedProcessor p = new TElHTTPCompressedProcessor();
		for (byte[] data : new byte[][] {g, named})
		{
			p.reset();
			p.setGzipped(true);
			p.initialize(false);
			assertEquals("gzip body", decode(p, data, 3, new TSBBoolean()));
		}
		// the encoder makes one member a call: the members that follow are decoded too, split or whole
		p.initialize(true);
		byte[] two = ObnoRix.Base.SBUtils.sbConcatArrays(p.encodeData(b("one "), 0, 4), p.encodeData(b("two"), 0, 3));
		for (int step : new int[] {3, two.length})
		{
			p.initialize(false);
			assertEquals("one two", decode(p, two, step, new TSBBoolean()));
		}
		p.reset();
		p.setDeflated(true);
		p.initialize(true);
		byte[] zlib = p.encodeData(b("deflate body"), 0, 12);
		for (boolean raw : new boolean[] {false, true})
		{
			java.util.zip.Deflater d = new java.util.zip.Deflater(6, raw);
			d.setInput(b("deflate body"));
			d.finish();
			byte[] buf = new byte[100];
			byte[] data = raw ? java.util.Arrays.copyOf(buf, d.deflate(buf)) : zlib;
			p.initialize(false);
			assertEquals("deflate body", decode(p, data, 2, new TSBBoolean()), raw ? "raw" : "zlib");
		}
		p.reset();
		p.setGzipped(true);
		p.initialize(false);
		assertThrows(EElHTTPSError.class, () -> decode(p, b("not gzip data"), 20, new TSBBoolean()));
	}

	static TElStringList list(String... S)
	{
		TElStringList l = new TElStringList();
		for (String s : S)
			l.add(s);
		return l;
	}

	@Test
	void cookiesMatchByDomainPathSecureAndExpiry()
	{
		TElCookieManager m = new TElCookieManager();
		int[] f = {0};
		m.setCookiesForURL("http://www.example.com/a/b/", list("host=1", "dom=2; Domain=.example.com; Path=/", "deep=3; Path=/a/b/c",
			"sec=4; Secure; Path=/", "old=5; Expires=Sun, 06 Nov 1994 08:49:37 GMT", "other=6; Domain=example.org"), new Date(0), 4);
		assertEquals("host=1; dom=2", m.getCookiesForURL("http://www.example.com/a/b/", false, f));
		assertEquals("host=1; dom=2; sec=4", m.getCookiesForURL("https://www.example.com/a/b/", true, f));
		assertEquals("deep=3; host=1; dom=2", m.getCookiesForURL("http://www.example.com/a/b/c/d", false, f), "longest path first");
		assertEquals("dom=2", m.getCookiesForURL("http://sub.example.com/a/b/c/d", false, f), "host-only cookies stay at their host");
		assertEquals("dom=2", m.getCookiesForURL("http://www.example.com/a/bc", false, f), "/a/b is no prefix of /a/bc");
		assertEquals("", m.getCookiesForURL("http://example.org/", false, f));
		assertEquals(0, f[0]);
		// a later expired cookie removes the stored one; Max-Age wins over Expires
		m.setCookiesForURL("http://www.example.com/", list("dom=; Domain=example.com; Path=/; Max-Age=0"), new Date(0), 4);
		m.setCookiesForURL("http://www.example.com/", list("v=7; Max-Age=60; Expires=Sun, 06 Nov 1994 08:49:37 GMT"), new Date(0), 3);
		assertEquals("", m.getCookiesForURL("http://x.www.example.com/", false, f));
		assertEquals("sec=4; v=7", m.getCookiesForURL("https://www.example.com/", true, f));
		assertEquals(3, f[0]);
		// an attribute whose value cannot be read is ignored; the cookie and the others are kept
		m.setCookiesForURL("http://www.example.com/", list("n=8; Max-Age=1.5", "d=9; Expires=soon"), new Date(0), 4);
		assertEquals("v=7; n=8; d=9", m.getCookiesForURL("http://www.example.com/", false, f));
	}

	/** A WebSocket endpoint whose control is this test: sent frames are kept. */
	static class Endpoint extends TElWebSocketBase
	{
		final List<byte[]> sent = new ArrayList<byte[]>();
		boolean closed;

		Endpoint(int Mode)
		{
			setMode(Mode);
		}

		@Override
		protected void intDoSend(byte[] Buffer)
		{
			sent.add(Buffer);
		}

		@Override
		protected void intCloseControl(boolean Silent)
		{
			closed = true;
		}

		@Override
		protected void optionNotFound()
		{
			throw new EElWebSocketException("option");
		}
	}

	@Test
	void webSocketFramesMaskedFromClientsAndPutTogetherOnReceipt()
	{
		assertEquals("s3pPLMBiTxaQ9kYGzzhZRbK+xOo=", TElWebSocketBase.createWebSocketAccept(TElWebSocketBase.class, "dGhlIHNhbXBsZSBub25jZQ=="));
		Endpoint client = new Endpoint(0), server = new Endpoint(1);
		String big = "x".repeat(70000);
		client.sendText("hi");
		client.sendText(big);
		assertEquals(0x81, client.sent.get(0)[0] & 0xff);
		assertEquals(0x80 | 2, client.sent.get(0)[1] & 0xff, "masked, length 2");
		assertEquals(0x80 | 127, client.sent.get(1)[1] & 0xff);
		for (byte[] f : client.sent)
			for (int i = 0; i < f.length; i += 7)
				server.handleData(null, java.util.Arrays.copyOfRange(f, i, Math.min(f.length, i + 7)));
		assertEquals("hi", server.receive().getText());
		assertEquals(big, server.receive().getText());
		assertNull(server.receive());
		// unmasked server frames: a fragmented text, a ping answered with a pong, then close
		server.sent.clear();
		server.sendPing(b("p"));
		byte[] ping = server.sent.get(0);
		assertEquals(0x89, ping[0] & 0xff);
		assertEquals(1, ping[1]);
		client.sent.clear();
		client.handleData(null, new byte[] {0x01, 2, 'a', 'b', (byte) 0x80, 1, 'c'});
		client.handleData(null, ping);
		assertEquals("abc", client.receive().getText());
		assertEquals(0x8a, client.sent.get(0)[0] & 0xff, "pong");
		client.handleData(null, new byte[] {(byte) 0x88, 2, 0x03, (byte) 0xe9});
		assertEquals(1001, client.getCloseCode());
		assertTrue(client.closed && client.getClosed());
		assertEquals(0x88, client.sent.get(1)[0] & 0xff, "close answered");
		assertThrows(EElWebSocketException.class, () -> client.sendText("late"));
		// after our close, a ping that comes before the peer's close is not answered, and the close is still read
		Endpoint closing = new Endpoint(0);
		closing.close(1000);
		closing.handleData(null, new byte[] {(byte) 0x89, 0, (byte) 0x88, 2, 0x03, (byte) 0xe8});
		assertTrue(closing.getClosed());
		assertEquals(1, closing.sent.size());
		client.setProtocolStr("chat, superchat");
		client.setPeerSubProtocolStr("chat");
		assertThrows(EElWebSocketException.class, () -> client.setPeerSubProtocolStr("other"));
	}
}
