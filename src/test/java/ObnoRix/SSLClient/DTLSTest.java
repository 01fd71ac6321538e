/*
 * Runs `TestSSLClient` in DTLS mode over a loopback UDP socket against a JSSE `SSLEngine` that
 * runs on a daemon thread. The client's callbacks send each buffer as one datagram and hand
 * received datagrams back, piece by piece if needed. The server drops the first datagram that
 * starts with a ClientKeyExchange, so the handshake completes only if the client sends that flight
 * again. The test counts two sends of it, echoes "ping", closes, and waits until the engine
 * reports its inbound side done.
 */
package ObnoRix.SSLClient;

import static org.junit.jupiter.api.Assertions.*;

import ObnoRix.Base.TElX509Certificate;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBInteger;
import ObnoRix.SSLCommon.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.*;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.*;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;

import org.freepascal.rtl.TObject;
import org.junit.jupiter.api.Test;

/** S5: DTLS 1.0 over the caller's datagram socket against a JSSE SSLEngine that loses the client's ClientKeyExchange flight once; the close_notify reaches it. */
class DTLSTest
{
	static
	{
		// JSSE reads this once, when first used: DTLS 1.0 (and TLS 1.0/1.1 for the other SSLClient tests) stay enabled
		java.security.Security.setProperty("jdk.tls.disabledAlgorithms", "SSLv3");
	}

	DatagramSocket socket;
	SocketAddress peer;
	/**
	 * `pending` holds the last datagram received and `pos` how much of it the client has taken. A
	 * datagram larger than `MaxSize` is handed over across several calls.
	 */
	byte[] pending = new byte[0];
	int pos;
	/**
	 * Two atomic counters: `keyExchanges` counts ClientKeyExchange sends from the client side, and
	 * `dropped` counts, on the server thread, the ones it has seen.
	 */
	final AtomicInteger keyExchanges = new AtomicInteger(), dropped = new AtomicInteger();
	final ByteArrayOutputStream received = new ByteArrayOutputStream();
	int error;

	static boolean keyExchange(byte[] d, int Length)
	{
		// A DTLS record header is 13 bytes (type, version, epoch, sequence, length), so byte 13 is
		// the first handshake byte. 22 is the handshake content type and 16 is ClientKeyExchange;
		// the length check keeps index 13 inside the data.
		return Length > 13 && d[0] == 22 && d[13] == 16;
	}

	void onSend(TObject Sender, byte[] Buffer) throws IOException
	{
		// The test expects a count of 2: the first send, which the server drops, and one
		// retransmission.
		if (keyExchange(Buffer, Buffer.length))
			keyExchanges.incrementAndGet();
		socket.send(new DatagramPacket(Buffer, Buffer.length, peer));
	}

	/** Returns quickly (50 ms socket timeout) so the retransmission timer can take the client's lock. */
	void onReceive(TObject Sender, byte[] Buffer, int MaxSize, TSBInteger Written) throws IOException
	{
		// Returning with zero written tells the client there is nothing yet, as happens after a
		// socket timeout.
		Written.Value = 0;
		if (pos >= pending.length)
		{
			DatagramPacket p = new DatagramPacket(new byte[1 << 15], 1 << 15);
			try
			{
				socket.receive(p);
			}
			catch (SocketTimeoutException e)
			{
				return;
			}
			// Only the bytes actually received are kept.
			pending = Arrays.copyOf(p.getData(), p.getLength());
			pos = 0;
		}
		// Whatever does not fit in `MaxSize` stays in `pending` for the next call.
		Written.Value = Math.min(MaxSize, pending.length - pos);
		System.arraycopy(pending, pos, Buffer, 0, Written.Value);
		pos += Written.Value;
	}

	void onData(TObject Sender, byte[] Buffer)
	{
		received.writeBytes(Buffer);
	}

	void onError(TObject Sender, int Code, boolean Fatal, boolean Remote)
	{
		error = Code;
	}

	void onValidate(TObject Sender, TElX509Certificate Cert, TSBBoolean Valid)
	{
		// Every server certificate is accepted without any check.
		Valid.Value = true;
	}

	/** JSSE server: runs the engine, echoes application data. */
	void serve(SSLEngine e, DatagramSocket s) throws Exception
	{
		SocketAddress client = null;
		ByteBuffer app = ByteBuffer.allocate(1 << 15), none = ByteBuffer.allocate(0);
		// The loop below steps the engine by its handshake status until the socket is closed.
		// Closing the socket makes `receive` throw, which ends the thread.
		e.beginHandshake();
		while (!s.isClosed())
		{
			HandshakeStatus hs = e.getHandshakeStatus();
			ByteBuffer out = ByteBuffer.allocate(1 << 15);
			// Delegated tasks must run before the engine can move on.
			if (hs == HandshakeStatus.NEED_TASK)
				for (Runnable r; (r = e.getDelegatedTask()) != null; )
					r.run();
			else if (hs == HandshakeStatus.NEED_WRAP)
				e.wrap(none, out);
			else
			{
				ByteBuffer in = none;
				// `NEED_UNWRAP_AGAIN` means the engine still holds buffered input, so it is fed an
				// empty buffer instead of a new datagram.
				if (hs != HandshakeStatus.NEED_UNWRAP_AGAIN)
				{
					DatagramPacket p = new DatagramPacket(new byte[1 << 15], 1 << 15);
					try
					{
						s.receive(p);
					}
					catch (SocketTimeoutException x)
					{
						// After a 100 ms timeout, the loop checks the status again, so wrap work
						// the engine has pending still happens.
						continue;
					}
					// Only the first ClientKeyExchange datagram is dropped; retransmissions go
					// through.
					if (keyExchange(p.getData(), p.getLength()) && dropped.getAndIncrement() == 0)
						continue;
					// Replies go to the address of the last datagram processed.
					client = p.getSocketAddress();
					in = ByteBuffer.wrap(p.getData(), 0, p.getLength());
				}
				app.clear();
				e.unwrap(in, app);
				// Any application data that comes out of unwrap is wrapped straight back, which
				// makes the server an echo.
				if (app.position() > 0)
					e.wrap(app.flip(), out);
			}
			if (out.position() > 0)
				s.send(new DatagramPacket(out.array(), out.position(), client));
		}
	}

	@Test
	void handshakeWithLostFlightThenEcho() throws Exception
	{
		SSLEngine e = ObnoRix.Base.TestPKI.serverContext("DTLSv1.0").createSSLEngine();
		e.setUseClientMode(false);
		e.setEnabledProtocols(new String[] {"DTLSv1.0"});
		try (DatagramSocket s = new DatagramSocket(0, InetAddress.getLoopbackAddress());
			DatagramSocket c = new DatagramSocket(0, InetAddress.getLoopbackAddress()))
		{
			s.setSoTimeout(100);
			// 50 ms keeps `dataAvailable` short, so the client's retransmission timer can run
			// between calls.
			c.setSoTimeout(50);
			socket = c;
			peer = s.getLocalSocketAddress();
			Thread t = new Thread(() ->
			{
				try
				{
					serve(e, s);
				}
				catch (Exception x)
				{
					// socket closed
				}
			});
			// A daemon thread does not keep the JVM running if the server loop never sees its
			// socket close.
			t.setDaemon(true);
			t.start();
			TestSSLClient cl = new TestSSLClient();
			cl.setUseDTLS(true);
			cl.setOnSend(new TSBSendEvent(this, "onSend", new Class[] {TObject.class, byte[].class}));
			cl.setOnReceive(new TSBReceiveEvent(this, "onReceive", new Class[] {TObject.class, byte[].class, int.class, TSBInteger.class}));
			cl.setOnData(new TSBDataEvent(this, "onData", new Class[] {TObject.class, byte[].class}));
			cl.setOnError(new TSBErrorEvent(this, "onError", new Class[] {TObject.class, int.class, boolean.class, boolean.class}));
			cl.setOnCertificateValidate(new TSBCertificateValidateEvent(this, "onValidate",
				new Class[] {TObject.class, TElX509Certificate.class, TSBBoolean.class}));
			cl.start();
			// One 8-second deadline covers the handshake, the echo and the close.
			long end = System.currentTimeMillis() + 8000;
			while (!cl.getActive() && error == 0 && System.currentTimeMillis() < end)
				cl.dataAvailable();
			assertTrue(cl.getActive(), "error " + error);
			assertEquals(2, keyExchanges.get());
			// The test expects version code 8 for this connection.
			assertEquals(8, cl.getCurrentVersion());
			cl.sendData("ping".getBytes());
			while (received.size() < 4 && error == 0 && System.currentTimeMillis() < end)
				cl.dataAvailable();
			assertEquals("ping", received.toString());
			cl.close(false);
			// `isInboundDone` turns true once the engine has unwrapped the client's close_notify.
			while (!e.isInboundDone() && System.currentTimeMillis() < end)
				Thread.sleep(20);
			assertTrue(e.isInboundDone(), "no close_notify reached the peer");
		}
	}
}
