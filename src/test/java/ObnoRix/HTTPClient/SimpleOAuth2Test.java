package ObnoRix.HTTPClient;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpServer;

import org.freepascal.rtl.TObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import ObnoRix.Base.EElLicenseError;
import ObnoRix.Base.EElOAuth2Error;
import ObnoRix.Base.SBStreams;
import ObnoRix.Base.TElOAuth2Client;
import ObnoRix.Base.TElOAuth2RedirectReceiver;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TestPKI;
import ObnoRix.HTTPCommon.TElHTTPParams;

/**
 * H7: TElSimpleOAuth2Client against an authorization server on 127.0.0.1. The token request is
 * posted through the client's guarded post, so past the licence check it goes through HTTPTestClient.
 */
class SimpleOAuth2Test
{
	HttpServer server;
	String base, redirect, tokenForm, returnState, page;
	Thread browser;
	TElSimpleOAuth2Client client;
	int waits;

	@BeforeEach
	void start() throws Exception
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/auth", x ->
		{
			String q = x.getRequestURI().getRawQuery();
			String state = returnState != null ? returnState : q.replaceAll(".*state=([^&]*).*", "$1");
			x.getResponseHeaders().add("Location", redirect + "?code=c%2F1&state=" + state);
			x.sendResponseHeaders(302, -1);
			x.close();
		});
		server.createContext("/token", x ->
		{
			tokenForm = new String(x.getRequestBody().readAllBytes(), StandardCharsets.US_ASCII);
			boolean bad = tokenForm.contains("refresh_token=bad");
			byte[] b = (bad ? "{\"error\":\"invalid_grant\"}" : "{\"access_token\":\"AT\",\"token_type\":\"Bearer\",\"expires_in\":3600,\"refresh_token\":\"RT\"}").getBytes();
			x.getResponseHeaders().add("Content-Type", "application/json");
			x.sendResponseHeaders(bad ? 400 : 200, b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		try (ServerSocket s = new ServerSocket(0))
		{
			redirect = "http://127.0.0.1:" + s.getLocalPort() + "/cb";
		}
		client = new TElSimpleOAuth2Client();
		client.setHttpClient(new HTTPTestClient());
		client.setAuthURL(base + "/auth");
		client.setTokenURL(base + "/token");
		client.setClientID("app");
		client.setRedirectURL(redirect);
		client.setState("st");
	}

	@AfterEach
	void stop()
	{
		client.Free();
		server.stop(0);
	}

	@Test
	void codeComesBackThroughTheReceiverAndIsExchangedForTokens() throws Exception
	{
		String url = client.startAuthorization();
		assertTrue(url.startsWith(base + "/auth?response_type=code&client_id=app&redirect_uri=") && url.endsWith("&state=st"), url);
		TElOAuth2RedirectReceiver receiver = client.createRedirectReceiver();
		receiver.activate(redirect);
		browse(null, url);
		for (int polls = 0; !receiver.receive(); polls++)
			assertTrue(polls < 200);
		browser.join(5000);
		assertTrue(page.contains("Authorization succeeded"), page);
		assertEquals("c/1", receiver.getAuthorizationCode());
		receiver.Free();
		// completeAuthorization's steps up to its post, the post behind the check, then its reading of the answer
		TElStringList line = new TElStringList();
		line.add("GET /?code=c%2F1 HTTP/1.1");
		ObnoRix.Base.TElOAuth2Request token = client.FOAuthClient.process(line, new byte[0]);
		HTTPTestClient http = (HTTPTestClient) client.getHTTPClient();
		((TElHTTPParams) http.getRequestParameters()).getCustomHeaders().assign(token.getHeader());
		assertEquals(200, http.request(2, token.getURL(), token.getBody()));
		assertEquals("grant_type=authorization_code&code=c%2F1&redirect_uri=" + java.net.URLEncoder.encode(redirect, "UTF-8") + "&client_id=app", tokenForm);
		assertNull(client.FOAuthClient.process(http.getResponseHeaders(), TestPKI.bytes(client.FHttpOutput)));
		assertEquals("AT Bearer RT 3600", client.FOAuthClient.getAccessToken() + " " + client.FOAuthClient.getTokenType() + " "
			+ client.FOAuthClient.getRefreshToken() + " " + client.FOAuthClient.getExpiresIn());
		assertTrue(client.FOAuthClient.getExpiresAt().after(new java.util.Date()));
	}

	void launch(TObject Sender, String URL)
	{
	}

	/** The browser: follows the authorization URL, which redirects it to the receiver. */
	void browse(TObject Sender, String URL)
	{
		browser = new Thread(() ->
		{
			try
			{
				page = new String(new URL(URL).openStream().readAllBytes(), StandardCharsets.UTF_8);
			}
			catch (Exception e)
			{
				page = e.toString();
			}
		});
		browser.start();
	}

	@Test
	void authorizeTakesTheCodeFromTheBrowserAndRefusesAForeignState() throws Exception
	{
		client.setOnLaunchBrowser(new TSBSimpleOAuth2LaunchBrowserEvent(this, "browse", new Class[] {TObject.class, String.class}));
		// with the code, authorize goes on to post the token request: the licence check of the post stops it
		assertThrows(EElLicenseError.class, () -> client.authorize());
		browser.join(5000);
		assertTrue(page.contains("Authorization succeeded"), page);
		returnState = "forged";
		EElOAuth2Error e = assertThrows(EElOAuth2Error.class, () -> client.authorize());
		assertEquals(TElOAuth2Client.SB_OAUTH2_ERROR_STATE_MISMATCH, e.getErrorCode());
		browser.join(5000);
	}

	/** startAuthorization's renewal past its post: the answer to the refresh request, read from FHttpOutput. */
	ObnoRix.Base.TElOAuth2Request renew()
	{
		HTTPTestClient http = (HTTPTestClient) client.getHTTPClient();
		ObnoRix.Base.TElOAuth2Request r = client.FOAuthClient.refresh();
		((TElHTTPParams) http.getRequestParameters()).getCustomHeaders().assign(r.getHeader());
		http.request(2, r.getURL(), r.getBody());
		byte[] answer = TestPKI.bytes(client.FHttpOutput);
		SBStreams.streamClear(client.FHttpOutput);
		return client.FOAuthClient.process(http.getResponseHeaders(), answer);
	}

	@Test
	void expiredTokenIsRenewedWithTheRefreshTokenUnderAutoRefresh()
	{
		client.FAccessToken = "old";
		client.FExpiresAt = new java.util.Date(System.currentTimeMillis() - 1000);
		EElSimpleOAuth2ClientError e = assertThrows(EElSimpleOAuth2ClientError.class, () -> client.getAccessToken());
		assertEquals(SBSimpleOAuth2.SB_SIMPLE_OAUTH2_ERROR_EXPIRED, e.getErrorCode());
		client.setAutoRefresh(true);
		client.setRefreshToken("RT0");
		// no browser handler: the renewal goes to the token endpoint (its guarded post) rather than to the browser
		assertThrows(EElLicenseError.class, () -> client.getAccessToken());
		assertNull(renew());
		assertEquals("grant_type=refresh_token&refresh_token=RT0&client_id=app", tokenForm);
		assertEquals("AT RT", client.FOAuthClient.getAccessToken() + " " + client.FOAuthClient.getRefreshToken());
		// an error answer: the flow starts over (the interactive start, or error 14612 in completeAuthorization)
		client.FOAuthClient.setRefreshToken("bad");
		assertTrue(renew().getURL().startsWith(base + "/auth?"));
	}

	void waitStop(TObject Sender, int TimeLeft, TSBBoolean Stop)
	{
		TSBBoolean.assign(++waits == 3).fpcDeepCopy(Stop);
	}

	void waitOn(TObject Sender, int TimeLeft, TSBBoolean Stop)
	{
		waits++;
	}

	@Test
	void waitingForTheRedirectEndsOnStopOrTimeout()
	{
		EElSimpleOAuth2ClientError e = assertThrows(EElSimpleOAuth2ClientError.class, () -> client.authorize());
		assertEquals(SBSimpleOAuth2.SB_SIMPLE_OAUTH2_ERROR_NO_LAUNCH_BROWSER_HANDLER, e.getErrorCode());
		client.setOnLaunchBrowser(new TSBSimpleOAuth2LaunchBrowserEvent(this, "launch", new Class[] {TObject.class, String.class}));
		client.setOnWait(new TSBSimpleOAuth2WaitEvent(this, "waitStop", new Class[] {TObject.class, int.class, TSBBoolean.class}));
		assertFalse(client.authorize());
		assertEquals(3, waits);
		client.setOnWait(new TSBSimpleOAuth2WaitEvent(this, "waitOn", new Class[] {TObject.class, int.class, TSBBoolean.class}));
		client.setTimeout(150);
		e = assertThrows(EElSimpleOAuth2ClientError.class, () -> client.authorize());
		assertEquals(SBSimpleOAuth2.SB_SIMPLE_OAUTH2_ERROR_TIMEOUT, e.getErrorCode());
		assertTrue(waits > 3);
	}
}
