package ObnoRix.HTTPCommon;

import java.util.Date;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.TElStringList;

import org.freepascal.rtl.TObject;

/**
 * Keeps the cookies servers set (RFC 6265; Set-Cookie2 values are kept the same way) and gives
 * those that match a request's host, path and scheme.
 */
public class TElCookieManager extends TObject
{
	protected static class Cookie
	{
		String Name, Value, Domain, Path;
		boolean HostOnly, Secure;
		long Expires = Long.MAX_VALUE;
		int Format;
	}

	protected final java.util.ArrayList<Cookie> FCookies = new java.util.ArrayList<Cookie>();

	/** Host and path of a URL; the path is "/" when absent. */
	private static String[] hostAndPath(String URL)
	{
		String[] proto = {""}, user = {""}, pass = {""}, host = {""}, path = {""}, anchor = {""}, params = {""};
		short[] port = {0};
		SBStrUtils.parseURL(URL, false, proto, user, pass, host, port, path, anchor, params);
		return new String[] {host[0].toLowerCase(), path[0].isEmpty() ? "/" : path[0]};
	}

	private static boolean domainMatches(Cookie C, String Host)
	{
		return Host.equals(C.Domain) || (!C.HostOnly && Host.endsWith("." + C.Domain));
	}

	private static boolean pathMatches(String CookiePath, String Path)
	{
		return Path.equals(CookiePath) || (Path.startsWith(CookiePath)
			&& (CookiePath.endsWith("/") || Path.charAt(CookiePath.length()) == '/'));
	}

	/**
	 * Stores the Set-Cookie values received for URL. ServerDate (the response's Date) corrects
	 * Expires for the difference between the server's clock and ours. An expired cookie removes the
	 * stored one.
	 */
	public void setCookiesForURL(String URL, TElStringList Cookies, Date ServerDate, int Format)
	{
		if (Cookies == null)
			return;
		String[] hp = hostAndPath(URL);
		long now = System.currentTimeMillis();
		long skew = ServerDate == null || ServerDate.getTime() == 0 ? 0 : now - ServerDate.getTime();
		for (int i = 0; i < Cookies.getCount(); i++)
		{
			String[] attrs = Cookies.getString(i).split(";");
			int eq = attrs[0].indexOf('=');
			if (eq <= 0)
				continue;
			Cookie c = new Cookie();
			c.Name = attrs[0].substring(0, eq).trim();
			c.Value = attrs[0].substring(eq + 1).trim();
			c.Domain = hp[0];
			c.HostOnly = true;
			int slash = hp[1].lastIndexOf('/');
			c.Path = slash <= 0 ? "/" : hp[1].substring(0, slash);
			c.Format = Format;
			for (int a = 1; a < attrs.length; a++)
			{
				int p = attrs[a].indexOf('=');
				String n = (p < 0 ? attrs[a] : attrs[a].substring(0, p)).trim().toLowerCase();
				String v = p < 0 ? "" : attrs[a].substring(p + 1).trim();
				if (v.length() > 1 && v.startsWith("\"") && v.endsWith("\""))
					v = v.substring(1, v.length() - 1);
				if (n.equals("domain") && !v.isEmpty())
				{
					v = (v.startsWith(".") ? v.substring(1) : v).toLowerCase();
					if (!hp[0].equals(v) && !hp[0].endsWith("." + v))
					{
						c = null;
						break;
					}
					c.Domain = v;
					c.HostOnly = false;
				}
				else if (n.equals("path") && v.startsWith("/"))
					c.Path = v;
				else if (n.equals("secure"))
					c.Secure = true;
				else if (n.equals("max-age") || n.equals("expires") && c.Expires == Long.MAX_VALUE)
				{
					try
					{
						c.Expires = n.equals("max-age") ? now + Long.parseLong(v) * 1000 : TElHTTPUtils.httpTimeToDateTime(v).getTime() + skew;
					}
					catch (RuntimeException e)
					{
						// not a plain integer or an HTTP date: the attribute is ignored
					}
				}
			}
			if (c == null)
				continue;
			for (int k = FCookies.size() - 1; k >= 0; k--)
			{
				Cookie o = FCookies.get(k);
				if (o.Name.equals(c.Name) && o.Domain.equals(c.Domain) && o.Path.equals(c.Path))
					FCookies.remove(k);
			}
			if (c.Expires > now)
				FCookies.add(c);
		}
	}

	/**
	 * The "name=value; ..." list of the cookies for URL, longest paths first; Secure cookies only
	 * when Secure. Format gives the lowest format of those cookies (0 when none).
	 */
	public String getCookiesForURL(String URL, boolean Secure, int[] Format)
	{
		String[] hp = hostAndPath(URL);
		long now = System.currentTimeMillis();
		FCookies.removeIf(c -> c.Expires <= now);
		java.util.ArrayList<Cookie> l = new java.util.ArrayList<Cookie>();
		Format[0] = 0;
		for (Cookie c : FCookies)
			if ((Secure || !c.Secure) && domainMatches(c, hp[0]) && pathMatches(c.Path, hp[1]))
			{
				l.add(c);
				Format[0] = Format[0] == 0 ? c.Format : Math.min(Format[0], c.Format);
			}
		l.sort((a, b) -> b.Path.length() - a.Path.length());
		StringBuilder sb = new StringBuilder();
		for (Cookie c : l)
			sb.append(sb.length() == 0 ? "" : "; ").append(c.Name).append('=').append(c.Value);
		return sb.toString();
	}
}
