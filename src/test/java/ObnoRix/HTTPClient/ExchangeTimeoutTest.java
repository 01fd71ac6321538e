/*
 * Points an NTLM-enabled client at a loopback peer that answers the first request with a bare NTLM
 * challenge and then reads without replying. The test checks that the request fails with
 * EElSocketError within five seconds, while the test thread spends under half that wall time in
 * CPU, which a spinning wait would exceed.
 */
package ObnoRix.HTTPClient;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import ObnoRix.Base.EElSocketError;

/** A reply that never comes: the exchange waits on the socket, without a busy loop, until the socket timeout. */
class ExchangeTimeoutTest
{
	@Test
	void bodyHeldForAnAuthRoundWaitsForTheReplyAndTimesOut() throws Exception
	{
		try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
		{
			// the peer answers the first request with an NTLM challenge, then stays silent
			Thread peer = new Thread(() ->
			{
				try (Socket s = ss.accept())
				{
					InputStream in = s.getInputStream();
					// Counts CR and LF bytes in a row and stops at four, the end of the request
					// head; any other byte resets the count.
					for (int n = 0, b; n < 4 && (b = in.read()) >= 0; )
						n = b == '\r' || b == '\n' ? n + 1 : 0;
					s.getOutputStream().write("HTTP/1.1 401 Unauthorized\r\nWWW-Authenticate: NTLM\r\nContent-Length: 0\r\n\r\n"
						.getBytes(StandardCharsets.US_ASCII));
					// Reads until the client closes, so the next leg never gets an answer.
					while (in.read() >= 0)
						;
				}
				catch (java.io.IOException e)
				{
					// the client went away
				}
			});
			peer.start();
			HTTPTestClient c = new HTTPTestClient();
			c.setUseNTLMAuth(true);
			c.getRequestParameters().setUsername("DOM\\user");
			c.getRequestParameters().setPassword("pw");
			c.setSocketTimeout(1000);
			ThreadMXBean mx = ManagementFactory.getThreadMXBean();
			long cpu = mx.getCurrentThreadCpuTime(), wall = System.nanoTime();
			// The POST body of three bytes must be held for the NTLM leg whose reply never comes.
			assertThrows(EElSocketError.class, () -> c.request(2, "http://127.0.0.1:" + ss.getLocalPort() + "/", new byte[] {1, 2, 3}));
			cpu = mx.getCurrentThreadCpuTime() - cpu;
			wall = System.nanoTime() - wall;
			// Closing the client ends the peer's read loop, so the join can finish.
			c.close(true);
			peer.join(5000);
			// With the 1000 ms timeout, a wait of about 1 s must cost less than about 0.5 s of
			// CPU.
			assertTrue(wall < 5_000_000_000L && cpu < wall / 2, "cpu " + cpu / 1000000 + " ms in " + wall / 1000000 + " ms");
		}
	}
}
