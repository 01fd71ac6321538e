package ObnoRix.Base;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;

/**
 * Loopback HTTP listener on the redirect URL's port: receives the browser's redirect that brings
 * the authorization code (and state) back, fires OnComplete, then answers with the response page.
 */
public class TElOAuth2RedirectReceiver extends TSBBaseObject
{
	protected ServerSocket FServer;
	protected String FPath = "/";
	protected boolean FUseIPv6;
	protected TElStringList FResponsePage = new TElStringList();
	protected TNotifyEvent FOnComplete = new TNotifyEvent();
	protected String FAuthorizationCode = "";
	protected String FState = "";

	/** Starts listening on 127.0.0.1 (::1 with UseIPv6) at the port of RedirectURL (80 if none). */
	public void activate(String RedirectURL)
	{
		try
		{
			URI u = URI.create(RedirectURL);
			FPath = u.getRawPath() == null || u.getRawPath().isEmpty() ? "/" : u.getRawPath();
			FServer = new ServerSocket(u.getPort() < 0 ? 80 : u.getPort(), 5, InetAddress.getByName(FUseIPv6 ? "::1" : "127.0.0.1"));
			FServer.setSoTimeout(50);
		}
		catch (IOException | IllegalArgumentException e)
		{
			throw new EElOAuth2Error(TElOAuth2Client.SB_OAUTH2_ERROR_LISTEN, "Cannot listen for the redirect at " + RedirectURL + ": " + e.getMessage());
		}
	}

	/**
	 * Waits briefly for one connection. True once the redirect has come and been answered; other
	 * paths (a browser's favicon request, ...) get 404 and false.
	 */
	public boolean receive()
	{
		try (Socket s = FServer.accept())
		{
			s.setSoTimeout(5000);
			String target = readRequestTarget(s.getInputStream());
			int q = target.indexOf('?');
			if (!(q < 0 ? target : target.substring(0, q)).equals(FPath))
			{
				answer(s, "404 Not Found", "");
				return false;
			}
			FAuthorizationCode = TElOAuth2Client.queryParam(target, "code");
			FState = TElOAuth2Client.queryParam(target, "state");
			if (FOnComplete.method.code != null)
				FOnComplete.invoke(this);
			answer(s, "200 OK", FResponsePage.getText());
			return true;
		}
		catch (IOException e)
		{
			// no connection within the wait, or a broken one
			return false;
		}
	}

	/** The target of the request line, after reading the request head. */
	protected static String readRequestTarget(InputStream In) throws IOException
	{
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		int b, n = 0;
		while (head.size() < 16384 && (b = In.read()) >= 0)
		{
			head.write(b);
			n = (b == '\r' || b == '\n') ? n + 1 : 0;
			if (n == 4)
				break;
		}
		String[] line = head.toString(StandardCharsets.ISO_8859_1).split("\r\n", 2)[0].split(" ");
		return line.length > 1 ? line[1] : "";
	}

	protected static void answer(Socket S, String Status, String Page) throws IOException
	{
		byte[] body = Page.getBytes(StandardCharsets.UTF_8);
		S.getOutputStream().write(("HTTP/1.1 " + Status + "\r\nContent-Type: text/html; charset=utf-8\r\nContent-Length: "
			+ body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
		S.getOutputStream().write(body);
		S.getOutputStream().flush();
	}

	@Override
	public void Destroy()
	{
		try
		{
			if (FServer != null)
				FServer.close();
		}
		catch (IOException e)
		{
			// nothing to release further
		}
		FServer = null;
		super.Destroy();
	}

	public String getAuthorizationCode()
	{
		return FAuthorizationCode;
	}

	public String getState()
	{
		return FState;
	}

	public TElStringList getResponsePage()
	{
		return FResponsePage;
	}

	/** Copies the page's lines. */
	public void setResponsePage(TElStringList Value)
	{
		FResponsePage.assign(Value);
	}

	public void setUseIPv6(boolean Value)
	{
		FUseIPv6 = Value;
	}

	public void setOnComplete(TNotifyEvent Value)
	{
		Value.fpcDeepCopy(FOnComplete);
	}

	static
	{
		fpc_init_typed_consts_helper();
	}

	public static void fpc_init_typed_consts_helper()
	{
	}
}
