package ObnoRix.Base;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

/**
 * OAuth 2.0 client for the authorization code grant (RFC 6749): start() gives the
 * authorization URL to open in a browser; process() takes the redirect that brings the code back
 * and gives the token request; process() of the token endpoint's answer stores the tokens.
 * refresh() gives the request that renews the access token with the refresh token.
 */
public class TElOAuth2Client extends TSBBaseObject
{
	public static final int SB_OAUTH2_ERROR_WRONG_STAGE = 14593;
	public static final int SB_OAUTH2_ERROR_NO_CODE = 14594;
	public static final int SB_OAUTH2_ERROR_STATE_MISMATCH = 14595;
	public static final int SB_OAUTH2_ERROR_LISTEN = 14596;

	protected static final int STAGE_IDLE = 0;
	protected static final int STAGE_AUTHORIZING = 1;
	protected static final int STAGE_TOKEN = 2;

	protected String FAuthURL = "";
	protected String FClientID = "";
	protected String FClientSecret = "";
	protected String FRedirectURL = "";
	protected String FScope = "";
	protected String FState = "";
	protected String FTokenURL = "";
	protected TSBOAuth2GrantType FGrantType = TSBOAuth2GrantType.oauthAuthorizationCode;
	protected boolean FUseURLParams;
	protected TElStringList FCustomParams = new TElStringList();
	protected String FAccessToken = "";
	protected String FRefreshToken = "";
	protected String FTokenType = "";
	protected int FExpiresIn;
	protected Date FExpiresAt = SBUtils.emptyDateTime();
	protected int FStage = STAGE_IDLE;

	protected static String enc(String S)
	{
		return URLEncoder.encode(S == null ? "" : S, StandardCharsets.UTF_8);
	}

	/** Appends name=value to a form or query string when the value is not empty. */
	protected static void param(StringBuilder Sb, String Name, String Value)
	{
		if (Value == null || Value.isEmpty())
			return;
		if (Sb.length() > 0)
			Sb.append('&');
		Sb.append(enc(Name)).append('=').append(enc(Value));
	}

	/** The request to the token endpoint with the given form parameters and client credentials. */
	protected TElOAuth2Request tokenRequest(StringBuilder Form)
	{
		param(Form, "client_id", FClientID);
		param(Form, "client_secret", FClientSecret);
		TElOAuth2Request r = new TElOAuth2Request();
		r.FHeader.add("Accept: application/json");
		if (FUseURLParams)
			r.FURL = FTokenURL + (FTokenURL.indexOf('?') >= 0 ? "&" : "?") + Form;
		else
		{
			r.FURL = FTokenURL;
			r.FHeader.add("Content-Type: application/x-www-form-urlencoded");
			r.FBody = Form.toString().getBytes(StandardCharsets.US_ASCII);
		}
		FStage = STAGE_TOKEN;
		return r;
	}

	/** The URL-decoded value of a request target's query parameter, "" if absent. */
	static String queryParam(String Target, String Name)
	{
		for (String p : Target.substring(Target.indexOf('?') + 1).split("&"))
			if (p.startsWith(Name + "="))
				return URLDecoder.decode(p.substring(Name.length() + 1), StandardCharsets.UTF_8);
		return "";
	}

	/** A member of the token response as text, "" if absent. */
	protected static String member(Map<?, ?> Json, String Name)
	{
		Object v = Json.get(Name);
		return v == null ? "" : v.toString();
	}

	/** Begins the flow: the request whose URL the user opens to authorize the client. */
	public TElOAuth2Request start()
	{
		StringBuilder q = new StringBuilder();
		param(q, "response_type", "code");
		param(q, "client_id", FClientID);
		param(q, "redirect_uri", FRedirectURL);
		param(q, "scope", FScope);
		param(q, "state", FState);
		for (int i = 0; i < FCustomParams.getCount(); i++)
		{
			String s = FCustomParams.getString(i);
			int eq = s.indexOf('=');
			param(q, eq < 0 ? s : s.substring(0, eq), eq < 0 ? "" : s.substring(eq + 1));
		}
		TElOAuth2Request r = new TElOAuth2Request();
		r.FURL = FAuthURL + (FAuthURL.indexOf('?') >= 0 ? "&" : "?") + q;
		FStage = STAGE_AUTHORIZING;
		return r;
	}

	/** The token endpoint request that renews the access token with the refresh token. */
	public TElOAuth2Request refresh()
	{
		StringBuilder f = new StringBuilder();
		param(f, "grant_type", "refresh_token");
		param(f, "refresh_token", FRefreshToken);
		param(f, "scope", FScope);
		return tokenRequest(f);
	}

	/**
	 * Takes the next answer of the flow. While authorizing, Header's first line is the redirect's
	 * request line ("GET /path?code=...&state=... HTTP/1.1"); the token request is returned.
	 * Then Body is the token endpoint's JSON answer: with an access token it is stored and null
	 * returned; an error answer starts the flow again and its first request is returned.
	 */
	public TElOAuth2Request process(TElStringList Header, byte[] Body)
	{
		if (FStage == STAGE_AUTHORIZING)
		{
			String line = Header != null && Header.getCount() > 0 ? Header.getString(0) : "";
			String[] parts = line.split(" ");
			String target = parts.length > 1 ? parts[1] : "";
			String code = queryParam(target, "code"), state = queryParam(target, "state"), error = queryParam(target, "error");
			if (!state.isEmpty() && !state.equals(FState))
				throw new EElOAuth2Error(SB_OAUTH2_ERROR_STATE_MISMATCH, "State of the redirect does not match the request");
			if (code.isEmpty())
				throw new EElOAuth2Error(SB_OAUTH2_ERROR_NO_CODE, "No authorization code received" + (error.isEmpty() ? "" : ": " + error));
			StringBuilder f = new StringBuilder();
			param(f, "grant_type", "authorization_code");
			param(f, "code", code);
			param(f, "redirect_uri", FRedirectURL);
			return tokenRequest(f);
		}
		if (FStage != STAGE_TOKEN)
			throw new EElOAuth2Error(SB_OAUTH2_ERROR_WRONG_STAGE, "No OAuth2 request is awaiting an answer");
		FStage = STAGE_IDLE;
		Object v;
		try
		{
			v = TElJsonEntity.read(TElJsonEntity.class, Body == null ? new byte[0] : Body).getValue();
		}
		catch (EObnoRixError e)
		{
			v = null;
		}
		Map<?, ?> json = v instanceof Map ? (Map<?, ?>) v : Collections.emptyMap();
		if (member(json, "access_token").isEmpty())
			return start();
		FAccessToken = member(json, "access_token");
		FTokenType = member(json, "token_type");
		String refresh = member(json, "refresh_token");
		if (!refresh.isEmpty())
			FRefreshToken = refresh;
		String expires = member(json, "expires_in");
		FExpiresIn = expires.matches("[0-9]{1,9}") ? Integer.parseInt(expires) : 0;
		FExpiresAt = FExpiresIn > 0 ? new Date(System.currentTimeMillis() + FExpiresIn * 1000L) : SBUtils.emptyDateTime();
		return null;
	}

	/** Extra name=value parameters for the authorization URL; null clears them. */
	public void applyCustomParams(TElStringList Params)
	{
		FCustomParams.assign(Params);
	}

	public String getAccessToken()
	{
		return FAccessToken;
	}

	public String getRefreshToken()
	{
		return FRefreshToken;
	}

	public void setRefreshToken(String Value)
	{
		FRefreshToken = Value;
	}

	public String getTokenType()
	{
		return FTokenType;
	}

	public int getExpiresIn()
	{
		return FExpiresIn;
	}

	public Date getExpiresAt()
	{
		return FExpiresAt;
	}

	public void setAuthURL(String Value)
	{
		FAuthURL = Value;
	}

	public void setClientID(String Value)
	{
		FClientID = Value;
	}

	public void setClientSecret(String Value)
	{
		FClientSecret = Value;
	}

	public void setGrantType(TSBOAuth2GrantType Value)
	{
		FGrantType = Value;
	}

	public void setRedirectURL(String Value)
	{
		FRedirectURL = Value;
	}

	public void setScope(String Value)
	{
		FScope = Value;
	}

	/** The state sent with the authorization request; a redirect carrying another is refused. */
	public void setState(String Value)
	{
		FState = Value;
	}

	public void setTokenURL(String Value)
	{
		FTokenURL = Value;
	}

	public void setUseURLParams(boolean Value)
	{
		FUseURLParams = Value;
	}

	static
	{
		fpc_init_typed_consts_helper();
	}

	public static void fpc_init_typed_consts_helper()
	{
	}
}
