package ObnoRix.HTTPClient;

/**
 * Error codes and message texts for the simple OAuth2 client. The two default HTML responses are
 * complete pages, not fragments.
 */
public final class SBSimpleOAuth2
{
  
  /**
   * The codes below are this base plus 1 to 8. For example, NO_HTTPS_CLIENT is 14608 + 1 = 14609
   * and EXPIRED is 14608 + 8 = 14616. The next unused value is 14617, and all of them fit in a
   * short, whose maximum is 32767.
   */
  public static final short SB_SIMPLE_OAUTH2_ERROR_BASE = 14608;

  /**
  *  <p>Error code indicating that the HTTPClient property does not point
  *  to a transport component.</p>
  */
  public static final short SB_SIMPLE_OAUTH2_ERROR_NO_HTTPS_CLIENT = 14609;
  
  /**
  *  <p>Error code indicating that the authorization process has not been
  *  started (StartAuthorization() has not been called).</p>
  */
  public static final short SB_SIMPLE_OAUTH2_ERROR_AUTH_NOT_STARTED = 14610;
  
  /**
  *  <p>Error code indicating that the authorization code is invalid.</p>
  */
  public static final short SB_SIMPLE_OAUTH2_ERROR_INVALID_AUTH_CODE = 14611;
  
  /**
  *  <p>Error code indicating that the authorization has failed.</p>
  */
  public static final short SB_SIMPLE_OAUTH2_ERROR_AUTH_FAILED = 14612;
  
  /**
  *  <p>Error code indicating that no OnLaunchBrowser event handler is available.</p>
  */
  public static final short SB_SIMPLE_OAUTH2_ERROR_NO_LAUNCH_BROWSER_HANDLER = 14613;
  
  /**
  *  <p>Error code indicating a time out while waiting for the authorization code.</p>
  */
  public static final short SB_SIMPLE_OAUTH2_ERROR_TIMEOUT = 14614;

  /**
   * Base + 7.
   */
  public static final short SB_SIMPLE_OAUTH2_ERROR_CANCELLED = 14615;

  /**
   * Base + 8, the highest code so far. SAccessTokenExpired below takes one %s argument for the
   * expiry time in UTC.
   */
  public static final short SB_SIMPLE_OAUTH2_ERROR_EXPIRED = 14616;

  
  /**
  *  <p>The component's HTTPClient property does not point to a transport
  *  component.</p>
  */
  static final String SHttpClientNotFound = 
      "Property TElSimpleOAuth2Client.HTTPClient does not point to a transport component";
  
  /**
  *  <p>The authorization process has not been started
  *  (StartAuthorization() has not been called).</p>
  */
  static final String SAuthorizationNotStarted = 
      "Authorization not started; call StartAuthorization() method first";
  
  /**
  *  <p>The authorization code is empty.</p>
  */
  static final String SEmptyAuthorizationCode = 
      "Authorization code could not be empty";
  
  /**
  *  <p>General error specifying that the authorization process has failed.</p>
  */
  static final String SAuthorizationFailed = "Authorization failed";
  
  /**
  *  <p>No handler for the component's OnLaunchBrowser event has been specified.</p>
  */
  static final String SNoLaunchBrowserHandler = 
      "No TElSimpleOAuth2Client.OnLaunchBrowser event handler available";
  
  /**
  *  <p>Timeout period has been exceeded while waiting for the authorization code.</p>
  */
  static final String SAuthorizationTimedOut = 
      "Timeout exceeded while waiting for authorization code";
  
  /**
  *  <p>Default response page HTML body for a successful authorization.</p>
  */
  static final String SDefaultSuccessResponse = 
      "<html><head><title>Authorization succeeded</title></head>"+
      "<body><center><h1 style=\"color:green\">Authorization succeeded</h1>"+
      "Please close the tab or window</center></body></html>";
  
  /**
  *  <p>Default response page HTML body for a failed authorization.</p>
  */
  static final String SDefaultFailureResponse = 
      "<html><head><title>Authorization failed</title></head>"+
      "<body><center><h1 style=\"color:red\">Authorization failed</h1>"+
      "Please close the tab or window</center></body></html>";

  static final String SAuthorizationCancelled = 
      "The user has cancelled the autothorization process";
  
  /**
  *  <p>The name of a custom parameter is empty.</p>
  */
  static final String SEmptyCustomParamName = 
      "Name of custom parameter must not be empty";
  
  /**
  *  <p>The current access token has already expired.</p>
  */
  static final String SAccessTokenExpired = 
      "Current access token has expired at %s (UTC)";

}
