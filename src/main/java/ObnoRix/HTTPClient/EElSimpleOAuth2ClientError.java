/*
 * Defines the exception raised for simple OAuth2 client failures, rooted in EObnoRixError. The
 * constructor set matches the HTTPS error types: each overload forwards its arguments to the
 * EObnoRixError constructor with the same parameter list, and the no-argument one uses the
 * implicit super(). Codes, supplementary codes, format parameters and causes therefore behave
 * exactly as in EObnoRixError.
 */
package ObnoRix.HTTPClient;

import ObnoRix.Base.EObnoRixError;

/**
 * Extends EObnoRixError directly rather than EElHTTPSClientError, so handlers for HTTP
 * client errors do not catch it. The SB_SIMPLE_OAUTH2_ERROR_* shorts in SBSimpleOAuth2 widen to
 * int for AErrorCode without loss.
 */
public class EElSimpleOAuth2ClientError extends EObnoRixError 
{
  /**
   * Runs on class initialization and calls only the empty helper at the bottom.
   */
  static
  {
    fpc_init_typed_consts_helper();
  }

  
  public EElSimpleOAuth2ClientError() {
  }

  
  /**
   * Forwards both the text and the underlying cause to EObnoRixError.
   */
  public EElSimpleOAuth2ClientError(String message, Throwable cause) {
    super(message, cause);
  }
  
  
  public EElSimpleOAuth2ClientError(Throwable cause) {
    super(cause);
  }

  
  public EElSimpleOAuth2ClientError(String AMessage) 
  {
    super(AMessage);
  }
  
  
  /**
   * Example: the short 14614 (SB_SIMPLE_OAUTH2_ERROR_TIMEOUT) paired with a String message matches
   * this overload.
   */
  public EElSimpleOAuth2ClientError(int AErrorCode, String AMessage) 
  {
    super(AErrorCode, AMessage);
  }
  
  
  /**
   * The second int is forwarded as the supplementary code.
   */
  public EElSimpleOAuth2ClientError(int AErrorCode, int ASupplErrorCode, 
      String AMessage) 
  {
    super(AErrorCode, ASupplErrorCode, AMessage);
  }
  
  
  /**
   * AInsertErrorCodeToMessage is only forwarded; whether the code ends up in the text is decided
   * by EObnoRixError.
   */
  public EElSimpleOAuth2ClientError(int AErrorCode, String AMessage, 
      boolean AInsertErrorCodeToMessage) 
  {
    super(AErrorCode, AMessage, AInsertErrorCodeToMessage);
  }

  
  public EElSimpleOAuth2ClientError(int AErrorCode, String AMessageFormat, 
      String p1) 
  {
    super(AErrorCode, AMessageFormat, p1);
  }

  
  public EElSimpleOAuth2ClientError(int AErrorCode, String AMessageFormat, 
      int p1) 
  {
    super(AErrorCode, AMessageFormat, p1);
  }
  
  
  /**
   * Mixed overloads are chosen by argument types at compile time. For example, (code, fmt,
   * "scope", 2) selects this one, and (code, fmt, 2, "scope") selects the next.
   */
  public EElSimpleOAuth2ClientError(int AErrorCode, String AMessageFormat, 
      String p1, int p2) 
  {
    super(AErrorCode, AMessageFormat, p1, p2);
  }
  
  
  public EElSimpleOAuth2ClientError(int AErrorCode, String AMessageFormat, 
      int p1, String p2) 
  {
    super(AErrorCode, AMessageFormat, p1, p2);
  }
  
  
  public EElSimpleOAuth2ClientError(int AErrorCode, String AMessageFormat, 
      int p1, int p2) 
  {
    super(AErrorCode, AMessageFormat, p1, p2);
  }
  
  
  public EElSimpleOAuth2ClientError(int AErrorCode, String AMessageFormat, 
      String p1, String p2) 
  {
    super(AErrorCode, AMessageFormat, p1, p2);
  }
  
  
  public EElSimpleOAuth2ClientError(int AErrorCode, String AMessageFormat, 
      int p1, int p2, int p3) 
  {
    super(AErrorCode, AMessageFormat, p1, p2, p3);
  }

  
  /**
   * The longest integer-only format variant takes four int values; there is no five-parameter
   * form.
   */
  public EElSimpleOAuth2ClientError(int AErrorCode, String AMessageFormat, 
      int p1, int p2, int p3, int p4) 
  {
    super(AErrorCode, AMessageFormat, p1, p2, p3, p4);
  }

  
  public EElSimpleOAuth2ClientError(int AErrorCode, int ASupplErrorCode, 
      String AMessageFormat, String p1) 
  {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, p1);
  }

  
  public EElSimpleOAuth2ClientError(int AErrorCode, int ASupplErrorCode, 
      String AMessageFormat, int p1) 
  {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, p1);
  }
  
  
  public EElSimpleOAuth2ClientError(int AErrorCode, int ASupplErrorCode, 
      String AMessageFormat, int p1, int p2) 
  {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, p1, p2);
  }
  
  
  public EElSimpleOAuth2ClientError(int AErrorCode, int ASupplErrorCode, 
      String AMessageFormat, int p1, String p2) 
  {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, p1, p2);
  }

  
  public EElSimpleOAuth2ClientError(int AErrorCode, int ASupplErrorCode, 
      String AMessageFormat, String p1, String p2) 
  {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, p1, p2);
  }

  
  /**
   * Takes the text first and reaches EObnoRixError(String, int), which is distinct from the
   * code-first (int, String) overload above.
   */
  public EElSimpleOAuth2ClientError(String Message, int Code) {
    super(Message, Code);
  }
  
  
  public EElSimpleOAuth2ClientError(String Message, int Code, 
      boolean InsertCodeToErrorMessage) 
  {
    super(Message, Code, InsertCodeToErrorMessage);
  }

  
  /**
   * Params goes to EObnoRixError as the same array reference; no copy is made here.
   */
  public EElSimpleOAuth2ClientError(String Message, Object[] Params) {
    super(Message, Params);
  }
  
  
  /**
   * Static and empty, so the initializer call has no effect.
   */
  public static void fpc_init_typed_consts_helper()
  {
  }
}
