/*
 * Drives TElOAuth2Client through start, the redirect and the token answers, checking the error
 * codes for a wrong stage, a state mismatch and a missing code. It also runs
 * TElOAuth2RedirectReceiver on a free local port. The client keeps its stage between calls, so the
 * order of the process calls in the first test matters.
 */
package ObnoRix.Base;

import static org.junit.jupiter.api.Assertions.*;

import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** The steps of the authorization code flow, and the loopback receiver of the redirect. */
class OAuth2ClientTest
{
	/**
	 * Only the request line of the browser's GET to /cb is needed, and its query carries the code
	 * and state.
	 */
	static TElStringList redirect(String Query)
	{
		TElStringList h = new TElStringList();
		h.add("GET /cb?" + Query + " HTTP/1.1");
		return h;
	}

	@Test
	void flowStepsCheckStageStateAndCode()
	{
		TElOAuth2Client c = new TElOAuth2Client();
		c.setAuthURL("https://as/auth");
		c.setTokenURL("https://as/token");
		c.setClientID("app");
		c.setRedirectURL("http://127.0.0.1:1/cb");
		c.setState("s1");
		// A redirect processed before start is refused.
		EElOAuth2Error e = assertThrows(EElOAuth2Error.class, () -> c.process(redirect("code=x"), null));
		assertEquals(TElOAuth2Client.SB_OAUTH2_ERROR_WRONG_STAGE, e.getErrorCode());
		// The redirect URL goes into the query percent-encoded, with : and / escaped.
		assertEquals("https://as/auth?response_type=code&client_id=app&redirect_uri=http%3A%2F%2F127.0.0.1%3A1%2Fcb&state=s1", c.start().getURL());
		e = assertThrows(EElOAuth2Error.class, () -> c.process(redirect("code=x&state=s2"), null));
		assertEquals(TElOAuth2Client.SB_OAUTH2_ERROR_STATE_MISMATCH, e.getErrorCode());
		e = assertThrows(EElOAuth2Error.class, () -> c.process(redirect("error=access_denied&state=s1"), null));
		assertEquals(TElOAuth2Client.SB_OAUTH2_ERROR_NO_CODE, e.getErrorCode());
		// A matching state yields the token request, whose form body carries the code and the
		// redirect URL encoded.
		TElOAuth2Request r = c.process(redirect("code=a%2Fb&state=s1"), null);
		assertEquals("https://as/token", r.getURL());
		assertEquals("grant_type=authorization_code&code=a%2Fb&redirect_uri=http%3A%2F%2F127.0.0.1%3A1%2Fcb&client_id=app",
			new String(r.getBody(), StandardCharsets.US_ASCII));
		// The token answer is passed as bytes with no headers, and null is expected back.
		assertNull(c.process(null, "{\"access_token\":\"A1\",\"refresh_token\":\"R1\"}".getBytes(StandardCharsets.US_ASCII)));
		// a renewal answer without a new refresh token keeps the one held
		c.refresh();
		assertNull(c.process(null, "{\"access_token\":\"A2\"}".getBytes(StandardCharsets.US_ASCII)));
		assertEquals("A2 R1", c.getAccessToken() + " " + c.getRefreshToken());
	}

	@Test
	void receiverAnswersTheRedirectPathOnly() throws Exception
	{
		// Binding port 0 and closing the socket again yields a free port for the receiver.
		int port;
		try (ServerSocket s = new ServerSocket(0))
		{
			port = s.getLocalPort();
		}
		TElOAuth2RedirectReceiver r = new TElOAuth2RedirectReceiver();
		r.activate("http://localhost:" + port + "/cb");
		try
		{
			// Nothing has arrived yet, so receive reports false.
			assertFalse(r.receive());
			String[] got = new String[1];
			Thread browser = new Thread(() ->
			{
				try
				{
					// The favicon probe comes first and must get 404, because only the /cb path is
					// answered.
					got[0] = "" + ((HttpURLConnection) new URL("http://127.0.0.1:" + port + "/favicon.ico").openConnection()).getResponseCode();
					new URL("http://127.0.0.1:" + port + "/cb?code=a%20b&state=s").openStream().close();
				}
				catch (Exception e)
				{
					// The exception text lands in got, so the 404 assertion shows what went wrong.
					got[0] = e.toString();
				}
			});
			browser.start();
			int polls = 0;
			// Polls until the redirect is taken, and fails after 200 polls instead of hanging.
			while (!r.receive())
				assertTrue(++polls < 200);
			browser.join(5000);
			// The code arrives decoded, so a%20b becomes a b.
			assertEquals("a b s", r.getAuthorizationCode() + " " + r.getState());
			assertEquals("404", got[0]);
		}
		finally
		{
			// Frees the receiver and its listening port whether the test passed or not.
			r.Free();
		}
	}
}
