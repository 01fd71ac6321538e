package ObnoRix.HTTPClient;

import ObnoRix.Base.SBStrUtils;

public final class SBHTTPSClient
{

  /**
  *  <p>Error message text indicating that cannot issue a "send" 
  *  command on a socket.</p>
  */
  public static final String SCannotSend = "Cannot perform \"send\" on socket.";
  
  /**
  *  <p>Error message text indicating that a socket error has
  *  occurred.</p>
  */
  public static final String SSocketError = "Socket error occured. Code is %d.";
  
  /**
  *  <p>Error message text indicating that DNS resolution has
  *  failed.</p>
  */
  public static final String SDNSError = "DNS error occured. Code is %d.";
  
  /**
  *  <p>Exception message text indicating that an invalid HTTP digest 
  *  authentication response message has been received from the server.</p>
  */
  public static final String SInvalidDigestResponse = 
      "Cannot get valid Digest response from server.";
  
  /**
  *  <p>Error message text indicating an invalid date/time value.</p>
  */
  public static final String SInvalidDate = "Invalid date/time value";
  
  /**
  *  <p>Error message text indicating that the connection has been lost.</p>
  */
  public static final String SConnectionLost = "Connection lost";
  
  /**
  *  <p>HTTP status code indicating that the request has succeeded
  *  and the client switches to another protocol.</p>
  */
  public static final byte SB_WEBSOCKET_SUCCESS = 101;

  static final String SInvalidResponse = 
      "Invalid server response. Maybe, you are connecting not to HTTP port?";

  static final String SCannotParseGZHeader = "Invalid GZIP header.";
  
  static final String SInvalidDateTime = "Invalid date/time parameter";
  
  /**
   * Holds one %s placeholder for the protocol name taken from the URL.
   */
  static final String SInvalidProtocol = "Unsupported protocol name (%s) specified in URL";
  
  static final String SUnknownTransferEncoding = "Unknown encoding in Transfer-Encoding header";
  
  static final String STransferDecodingError = "Error while decoding response Transfer-Encoding";
  
  
  // Replaces spaces in the path with "%20"
  static final String safePath(String Value)
  {
    // Only spaces are encoded, and other characters pass through unchanged. For example, "/a b/c
    // d" becomes "/a%20b/c%20d".
    String result = "";
    
    // When stringIndexOf reports a position below 1, Value is returned as it is. The replace runs
    // only when a space is reported at position 1 or later.
    if (SBStrUtils.stringIndexOf(Value, ' ') < 1)
      result = Value;
    else
      result = SBStrUtils.stringReplace(Value, " ", "%20");
    return result;
  } //safePath
  
}
