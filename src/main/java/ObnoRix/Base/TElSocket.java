package ObnoRix.Base;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.ConnectException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.freepascal.rtl.TObject;

/**
 * Client TCP socket over a java.nio channel: connects directly, through a SOCKS 4/4a/5 proxy or
 * through an HTTP CONNECT tunnel, then sends and receives with optional speed limits.
 * State: 0 no socket, 2 created, 6 connecting, 4 connected.
 * Network failures come back as WinSock-style codes (10060 timed out, 10061 refused, 11001 host
 * not found, ...); a proxy or tunnel that refuses throws EElSocketError, with the proxy's reply in
 * ProxyResult (SOCKS reply code or HTTP status) and as the supplementary code.
 */
public class TElSocket extends TObject
{
	public static final int SB_SOCKET_ERROR_UNSUPPORTED_TYPE = 96271;
	public static final int SB_SOCKET_ERROR_PROXY_FAILED = 96272;
	public static final int SB_SOCKET_ERROR_PROXY_AUTH_FAILED = 96273;
	public static final int SB_SOCKET_ERROR_TUNNEL_FAILED = 96274;

	protected String FAddress;
	protected int FPort;
	protected int FSocketType;
	protected int FState;
	protected boolean FUseIPv6;
	protected boolean FUsingIPv6;
	protected boolean FUseSocks;
	// 0 SOCKS 4 (4a with SocksResolveAddress), 1 SOCKS 5
	protected int FSocksVersion;
	// 0 none, 1 user code and password
	protected int FSocksAuthentication;
	protected String FSocksServer;
	protected int FSocksPort;
	protected String FSocksUserCode;
	protected String FSocksPassword;
	// the proxy resolves the destination name
	protected boolean FSocksResolveAddress;
	// the SOCKS server is reached over IPv6
	protected boolean FSocksUseIPv6;
	protected boolean FUseWebTunneling;
	protected String FWebTunnelAddress;
	protected int FWebTunnelPort;
	// 0 none, 1 Basic
	protected int FWebTunnelAuthentication;
	protected String FWebTunnelUserId;
	protected String FWebTunnelPassword;
	protected TElStringList FWebTunnelRequestHeaders;
	protected TElStringList FWebTunnelResponseHeaders;
	protected String FWebTunnelResponseBody;
	protected int FProxyResult;
	// bytes per second, 0 unlimited
	protected int FIncomingSpeedLimit;
	protected int FOutgoingSpeedLimit;
	protected TElClientSocketBinding FOutgoingLocalBinding;
	protected TElDNSSettings FDNS;
	protected TSBDNSKeyNeededEvent FOnDNSKeyNeeded;
	protected TSBDNSKeyValidateEvent FOnDNSKeyValidate;
	protected TSBDNSResolveEvent FOnDNSResolve;
	protected SocketChannel FChannel;
	protected Selector FSelector;
	// speed windows: start (ms), bytes passed in it
	protected long[] FInWindow = new long[2];
	protected long[] FOutWindow = new long[2];

	static
	{
		fpc_init_typed_consts_helper();
	}

	public TElSocket()
	{
		FAddress = "";
		FSocksVersion = 1;
		FSocksServer = "";
		FSocksPort = 1080;
		FSocksUserCode = "";
		FSocksPassword = "";
		FWebTunnelAddress = "";
		FWebTunnelPort = 3128;
		FWebTunnelUserId = "";
		FWebTunnelPassword = "";
		FWebTunnelRequestHeaders = new TElStringList();
		FWebTunnelResponseHeaders = new TElStringList();
		FWebTunnelResponseBody = "";
		FOutgoingLocalBinding = new TElClientSocketBinding();
		FDNS = new TElDNSSettings();
		FOnDNSKeyNeeded = new TSBDNSKeyNeededEvent();
		FOnDNSKeyValidate = new TSBDNSKeyValidateEvent();
		FOnDNSResolve = new TSBDNSResolveEvent();
	}

	@Override
	public void Destroy()
	{
		close(true);
		super.Destroy();
	}

	/**
	 * Connects to Address:Port (through the proxy or tunnel when set), waiting at most Timeout ms
	 * for the connection and for each proxy reply (0 waits without limit). Returns 0 or an error code.
	 */
	public int connect(int Timeout)
	{
		if (FState != 0)
			close(true);
		if (FSocketType != 0)
			throw new EElSocketError("Only stream sockets are supported", SB_SOCKET_ERROR_UNSUPPORTED_TYPE);
		FProxyResult = 0;
		FUsingIPv6 = false;
		FWebTunnelResponseHeaders.clear();
		FWebTunnelResponseBody = "";
		if (Timeout < 0)
			Timeout = 0;
		try
		{
			InetSocketAddress first;
			if (FUseSocks)
				first = new InetSocketAddress(resolve(FSocksServer, FSocksUseIPv6), FSocksPort);
			else if (FUseWebTunneling)
				first = new InetSocketAddress(resolve(FWebTunnelAddress, FUseIPv6), FWebTunnelPort);
			else
				first = new InetSocketAddress(resolve(FAddress, FUseIPv6), FPort);
			FChannel = SocketChannel.open();
			FState = 2;
			String local = FOutgoingLocalBinding.getLocalIntfAddress();
			if (local.length() > 0 || FOutgoingLocalBinding.getPort() != 0)
				FChannel.bind(new InetSocketAddress(local.length() > 0 ? InetAddress.getByName(local) : null, FOutgoingLocalBinding.getPort()));
			FState = 6;
			Socket s = FChannel.socket();
			s.connect(first, Timeout);
			s.setSoTimeout(Timeout);
			s.setTcpNoDelay(true);
			if (FUseSocks)
			{
				if (FSocksVersion == 0)
					socks4(s.getInputStream(), s.getOutputStream());
				else
					socks5(s.getInputStream(), s.getOutputStream());
			}
			else if (FUseWebTunneling)
				tunnel(s.getInputStream(), s.getOutputStream());
			FUsingIPv6 = first.getAddress() instanceof Inet6Address;
			FChannel.configureBlocking(false);
			FSelector = Selector.open();
			FChannel.register(FSelector, 0);
			FState = 4;
			return 0;
		}
		catch (IOException e)
		{
			close(true);
			return errorCode(e);
		}
		catch (RuntimeException e)
		{
			close(true);
			throw e;
		}
	}

	protected void socks4(InputStream In, OutputStream Out) throws IOException
	{
		ByteArrayOutputStream req = new ByteArrayOutputStream();
		req.write(4);
		req.write(1);
		req.write(FPort >> 8);
		req.write(FPort);
		// SOCKS 4a: 0.0.0.1 and the name after the user code
		req.writeBytes(FSocksResolveAddress ? new byte[] {0, 0, 0, 1} : resolve(FAddress, false).getAddress());
		req.writeBytes(FSocksUserCode.getBytes(StandardCharsets.UTF_8));
		req.write(0);
		if (FSocksResolveAddress)
		{
			req.writeBytes(FAddress.getBytes(StandardCharsets.US_ASCII));
			req.write(0);
		}
		Out.write(req.toByteArray());
		byte[] r = readFully(In, 8);
		FProxyResult = r[1] & 0xff;
		// 90 granted
		if (FProxyResult != 90)
			throw new EElSocketError(SB_SOCKET_ERROR_PROXY_FAILED, FProxyResult, "SOCKS request rejected");
	}

	protected void socks5(InputStream In, OutputStream Out) throws IOException
	{
		boolean auth = FSocksAuthentication == 1;
		Out.write(auth ? new byte[] {5, 2, 0, 2} : new byte[] {5, 1, 0});
		byte[] r = readFully(In, 2);
		int method = r[1] & 0xff;
		if (r[0] != 5 || (method != 0 && !(auth && method == 2)))
		{
			FProxyResult = method;
			throw new EElSocketError(SB_SOCKET_ERROR_PROXY_FAILED, FProxyResult, "SOCKS server accepts no offered authentication method");
		}
		if (method == 2)
		{
			// RFC 1929 user name and password
			byte[] u = FSocksUserCode.getBytes(StandardCharsets.UTF_8);
			byte[] p = FSocksPassword.getBytes(StandardCharsets.UTF_8);
			ByteArrayOutputStream a = new ByteArrayOutputStream();
			a.write(1);
			a.write(u.length);
			a.writeBytes(u);
			a.write(p.length);
			a.writeBytes(p);
			Out.write(a.toByteArray());
			r = readFully(In, 2);
			if (r[1] != 0)
			{
				FProxyResult = r[1] & 0xff;
				throw new EElSocketError(SB_SOCKET_ERROR_PROXY_AUTH_FAILED, FProxyResult, "SOCKS authentication failed");
			}
		}
		ByteArrayOutputStream req = new ByteArrayOutputStream();
		req.writeBytes(new byte[] {5, 1, 0});
		if (FSocksResolveAddress)
		{
			byte[] name = FAddress.getBytes(StandardCharsets.US_ASCII);
			req.write(3);
			req.write(name.length);
			req.writeBytes(name);
		}
		else
		{
			byte[] ip = resolve(FAddress, FUseIPv6).getAddress();
			req.write(ip.length == 4 ? 1 : 4);
			req.writeBytes(ip);
		}
		req.write(FPort >> 8);
		req.write(FPort);
		Out.write(req.toByteArray());
		r = readFully(In, 4);
		FProxyResult = r[1] & 0xff;
		if (FProxyResult != 0)
			throw new EElSocketError(SB_SOCKET_ERROR_PROXY_FAILED, FProxyResult, "SOCKS request rejected");
		// the bound address and port
		int len = r[3] == 1 ? 4 : r[3] == 4 ? 16 : readFully(In, 1)[0] & 0xff;
		readFully(In, len + 2);
	}

	/** HTTP CONNECT; the status goes to ProxyResult, the header lines and any error body are kept. */
	protected void tunnel(InputStream In, OutputStream Out) throws IOException
	{
		String target = (FAddress.indexOf(':') >= 0 ? "[" + FAddress + "]" : FAddress) + ":" + FPort;
		StringBuilder req = new StringBuilder("CONNECT " + target + " HTTP/1.1\r\nHost: " + target + "\r\n");
		for (int i = 0; i < FWebTunnelRequestHeaders.getCount(); i++)
			req.append(FWebTunnelRequestHeaders.getString(i)).append("\r\n");
		if (FWebTunnelAuthentication == 1)
			req.append("Proxy-Authorization: Basic ").append(Base64.getEncoder().encodeToString(
				(FWebTunnelUserId + ":" + FWebTunnelPassword).getBytes(StandardCharsets.UTF_8))).append("\r\n");
		Out.write(req.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
		String status = readLine(In);
		String[] parts = status.split(" ");
		if (parts.length < 2 || !parts[0].startsWith("HTTP/"))
			throw new EElSocketError(SB_SOCKET_ERROR_TUNNEL_FAILED, "Bad web tunnel response");
		try
		{
			FProxyResult = Integer.parseInt(parts[1]);
		}
		catch (NumberFormatException e)
		{
			throw new EElSocketError(SB_SOCKET_ERROR_TUNNEL_FAILED, "Bad web tunnel response");
		}
		int length = -1;
		for (String line = readLine(In); line.length() > 0; line = readLine(In))
		{
			FWebTunnelResponseHeaders.add(line);
			if (line.regionMatches(true, 0, "Content-Length:", 0, 15))
				length = Integer.parseInt(line.substring(15).trim());
		}
		if (FProxyResult / 100 == 2)
			return;
		// a refusal's body: Content-Length bytes, else up to the close (or the timeout)
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try
		{
			for (int c; body.size() != length && (c = In.read()) >= 0; )
				body.write(c);
		}
		catch (SocketTimeoutException e)
		{
			// body ends here
		}
		FWebTunnelResponseBody = new String(body.toByteArray(), StandardCharsets.UTF_8);
		throw new EElSocketError(SB_SOCKET_ERROR_TUNNEL_FAILED, FProxyResult, "Web tunnel refused: " + status);
	}

	protected static String readLine(InputStream In) throws IOException
	{
		StringBuilder sb = new StringBuilder();
		for (int c = In.read(); c != '\n'; c = In.read())
		{
			if (c < 0)
				throw new EOFException();
			if (c != '\r')
				sb.append((char) c);
		}
		return sb.toString();
	}

	protected static byte[] readFully(InputStream In, int Count) throws IOException
	{
		byte[] b = In.readNBytes(Count);
		if (b.length < Count)
			throw new EOFException();
		return b;
	}

	/** First address of Host, IPv6 preferred when IPv6 is allowed, else IPv4 only; fires OnDNSResolve. */
	protected InetAddress resolve(String Host, boolean IPv6) throws UnknownHostException
	{
		InetAddress found = null;
		try
		{
			if (Host == null || Host.length() == 0)
				throw new UnknownHostException("No host name");
			for (InetAddress a : InetAddress.getAllByName(Host))
				if (a instanceof Inet6Address ? IPv6 && !(found instanceof Inet6Address) : found == null)
					found = a;
			if (found == null)
				throw new UnknownHostException(Host);
			return found;
		}
		finally
		{
			if (FOnDNSResolve.method.code != null)
				FOnDNSResolve.invoke(this, Host, null, found != null ? 0 : 11001, (byte) 0);
		}
	}

	/** IP address of Host as text, "" when it cannot be resolved. */
	public String ipFromHost(String Host, boolean UseIPv6)
	{
		try
		{
			return resolve(Host, UseIPv6).getHostAddress();
		}
		catch (UnknownHostException e)
		{
			return "";
		}
	}

	protected static int errorCode(IOException E)
	{
		if (E instanceof SocketTimeoutException)
			return 10060;
		if (E instanceof ConnectException)
			return 10061;
		if (E instanceof NoRouteToHostException)
			return 10065;
		if (E instanceof UnknownHostException)
			return 11001;
		if (E instanceof BindException)
			return 10048;
		return 10054;
	}

	/** Waits until the socket is ready for Op: Timeout ms, 0 only polls, negative waits without limit. */
	protected boolean waitFor(int Op, int Timeout)
	{
		if (FState != 4)
			return false;
		try
		{
			FChannel.keyFor(FSelector).interestOps(Op);
			int n = Timeout == 0 ? FSelector.selectNow() : FSelector.select(Timeout < 0 ? 0 : Timeout);
			FSelector.selectedKeys().clear();
			return n > 0;
		}
		catch (IOException | RuntimeException e)
		{
			// closed meanwhile
			return false;
		}
	}

	/** True when data (or the peer's close) waits to be read. */
	public boolean canReceive(int Timeout)
	{
		return waitFor(SelectionKey.OP_READ, Timeout);
	}

	public boolean canSend(int Timeout)
	{
		return waitFor(SelectionKey.OP_WRITE, Timeout);
	}

	/** Reads up to MaxSize bytes, waiting for at least one; Written 0 means the peer closed. Returns 0 or an error code. */
	public int receive(byte[] Buffer, int MaxSize, TSBInteger Written)
	{
		Written.Value = 0;
		if (FState != 4)
			return 10057;
		try
		{
			ByteBuffer bb = ByteBuffer.wrap(Buffer, 0, allowance(FInWindow, FIncomingSpeedLimit, Math.min(MaxSize, Buffer.length)));
			int n = FChannel.read(bb);
			for (; n == 0 && bb.hasRemaining(); n = FChannel.read(bb))
				waitFor(SelectionKey.OP_READ, -1);
			if (n > 0)
			{
				Written.Value = n;
				FInWindow[1] += n;
			}
			return 0;
		}
		catch (IOException e)
		{
			return errorCode(e);
		}
	}

	/** Sends Count bytes from Offset (fewer under a speed limit); Sent[0] tells how many. Returns 0 or an error code. */
	public int send(byte[] Buffer, int Offset, int Count, int[] Sent)
	{
		Sent[0] = 0;
		if (FState != 4)
			return 10057;
		try
		{
			ByteBuffer bb = ByteBuffer.wrap(Buffer, Offset, allowance(FOutWindow, FOutgoingSpeedLimit, Count));
			while (bb.hasRemaining())
				if (FChannel.write(bb) == 0)
					waitFor(SelectionKey.OP_WRITE, -1);
			Sent[0] = bb.position() - Offset;
			FOutWindow[1] += Sent[0];
			return 0;
		}
		catch (IOException e)
		{
			return errorCode(e);
		}
	}

	/** How many of Count bytes may pass now under Limit bytes per second; waits for the next second when this one is used up. */
	protected static int allowance(long[] Window, int Limit, int Count)
	{
		if (Limit <= 0)
			return Count;
		long now = System.nanoTime() / 1000000L;
		if (now - Window[0] >= 1000 || Window[1] >= Limit)
		{
			if (Window[1] >= Limit && now - Window[0] < 1000)
				try
				{
					Thread.sleep(Window[0] + 1000 - now);
				}
				catch (InterruptedException e)
				{
					Thread.currentThread().interrupt();
				}
			Window[0] = System.nanoTime() / 1000000L;
			Window[1] = 0;
		}
		return (int) Math.min(Count, Limit - Window[1]);
	}

	/** Closes the connection (java.net has no abortive close to offer for Force). */
	public void close(boolean Force)
	{
		SocketChannel ch = FChannel;
		Selector sel = FSelector;
		FChannel = null;
		FSelector = null;
		FState = 0;
		try
		{
			if (sel != null)
				sel.close();
			if (ch != null)
				ch.close();
		}
		catch (IOException e)
		{
			// closed anyway
		}
	}

	public int getState()
	{
		return FState;
	}

	public String getAddress()
	{
		return FAddress;
	}

	public void setAddress(String Value)
	{
		FAddress = Value == null ? "" : Value;
	}

	public int getPort()
	{
		return FPort;
	}

	public void setPort(int Value)
	{
		FPort = Value;
	}

	/** 0 stream (TCP), the only type connect supports. */
	public void setSocketType(int Value)
	{
		FSocketType = Value;
	}

	public boolean getUseIPv6()
	{
		return FUseIPv6;
	}

	public void setUseIPv6(boolean Value)
	{
		FUseIPv6 = Value;
	}

	/** Whether the open connection (to the proxy, when one is used) runs over IPv6. */
	public boolean getUsingIPv6()
	{
		return FUsingIPv6;
	}

	public void setUseSocks(boolean Value)
	{
		FUseSocks = Value;
	}

	public void setSocksVersion(int Value)
	{
		FSocksVersion = Value;
	}

	public void setSocksAuthentication(int Value)
	{
		FSocksAuthentication = Value;
	}

	public void setSocksServer(String Value)
	{
		FSocksServer = Value == null ? "" : Value;
	}

	public void setSocksPort(int Value)
	{
		FSocksPort = Value;
	}

	public void setSocksUserCode(String Value)
	{
		FSocksUserCode = Value == null ? "" : Value;
	}

	public void setSocksPassword(String Value)
	{
		FSocksPassword = Value == null ? "" : Value;
	}

	public void setSocksResolveAddress(boolean Value)
	{
		FSocksResolveAddress = Value;
	}

	public void setSocksUseIPv6(boolean Value)
	{
		FSocksUseIPv6 = Value;
	}

	public boolean getUseWebTunneling()
	{
		return FUseWebTunneling;
	}

	public void setUseWebTunneling(boolean Value)
	{
		FUseWebTunneling = Value;
	}

	public void setWebTunnelAddress(String Value)
	{
		FWebTunnelAddress = Value == null ? "" : Value;
	}

	public void setWebTunnelPort(int Value)
	{
		FWebTunnelPort = Value;
	}

	public void setWebTunnelAuthentication(int Value)
	{
		FWebTunnelAuthentication = Value;
	}

	public void setWebTunnelUserId(String Value)
	{
		FWebTunnelUserId = Value == null ? "" : Value;
	}

	public void setWebTunnelPassword(String Value)
	{
		FWebTunnelPassword = Value == null ? "" : Value;
	}

	/** Extra header lines ("Name: value") sent with CONNECT. */
	public TElStringList getWebTunnelRequestHeaders()
	{
		return FWebTunnelRequestHeaders;
	}

	public TElStringList getWebTunnelResponseHeaders()
	{
		return FWebTunnelResponseHeaders;
	}

	public String getWebTunnelResponseBody()
	{
		return FWebTunnelResponseBody;
	}

	/** The last proxy reply: SOCKS 4 code (90 granted), SOCKS 5 code (0 succeeded) or HTTP status. */
	public int getProxyResult()
	{
		return FProxyResult;
	}

	public void setIncomingSpeedLimit(int Value)
	{
		FIncomingSpeedLimit = Value;
	}

	public void setOutgoingSpeedLimit(int Value)
	{
		FOutgoingSpeedLimit = Value;
	}

	/** The local end the next connect binds to (copied). */
	public void setOutgoingLocalBinding(TElClientSocketBinding Value)
	{
		FOutgoingLocalBinding.assign(Value);
	}

	public TElDNSSettings getDNS()
	{
		return FDNS;
	}

	public void setOnDNSKeyNeeded(TSBDNSKeyNeededEvent Value)
	{
		Value.fpcDeepCopy(FOnDNSKeyNeeded);
	}

	public void setOnDNSKeyValidate(TSBDNSKeyValidateEvent Value)
	{
		Value.fpcDeepCopy(FOnDNSKeyValidate);
	}

	public void setOnDNSResolve(TSBDNSResolveEvent Value)
	{
		Value.fpcDeepCopy(FOnDNSResolve);
	}

	public static void fpc_init_typed_consts_helper()
	{
	}
}
