package ObnoRix.Base;

/** OAuth 2.0 grant types; the authorization code grant is the one the callers use. */
public enum TSBOAuth2GrantType
{
	oauthAuthorizationCode;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
