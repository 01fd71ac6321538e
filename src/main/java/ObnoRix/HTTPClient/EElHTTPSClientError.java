/*
 * Defines an exception type for HTTPS client failures under EElHTTPSError. Every constructor
 * passes its arguments unchanged to the superclass constructor with the same parameter list, so
 * message formatting and error-code storage happen in EElHTTPSError. The no-argument constructor
 * relies on the implicit super(). Loading the class runs a static block that calls an empty
 * helper, so initialization does no work here.
 */
package ObnoRix.HTTPClient;

import ObnoRix.HTTPCommon.EElHTTPSError;

public
class EElHTTPSClientError extends EElHTTPSError 
{
  /**
   * Runs once when the class is initialized, after EElHTTPSError's own static initialization; the
   * helper it calls has an empty body.
   */
  static
  {
    fpc_init_typed_consts_helper();
  }

  
  public EElHTTPSClientError() {
  }

  
  public EElHTTPSClientError(String message, Throwable cause) {
    super(message, cause);
  }
  
  
  public EElHTTPSClientError(Throwable cause) {
    super(cause);
  }
  

  
  public EElHTTPSClientError(String AMessage) 
  {
    super(AMessage);
  }
  
  
  /**
   * Takes the code first. The (String, int) constructor further down takes the same data in the
   * opposite order and reaches a different superclass constructor.
   */
  public EElHTTPSClientError(int AErrorCode, String AMessage) 
  {
    super(AErrorCode, AMessage);
  }
  
  
  public EElHTTPSClientError(int AErrorCode, int ASupplErrorCode, 
      String AMessage) 
  {
    super(AErrorCode, ASupplErrorCode, AMessage);
  }
  
  
  public EElHTTPSClientError(int AErrorCode, String AMessage, 
      boolean AInsertErrorCodeToMessage) 
  {
    super(AErrorCode, AMessage, AInsertErrorCodeToMessage);
  }

  
  /**
   * The overloads from here on differ only in the int or String types of p1 to p4, and the
   * compiler picks one from the static argument types. For example, new EElHTTPSClientError(3,
   * fmt, 7) binds to the int version just below, and (3, fmt, "x") binds to this one.
   */
  public EElHTTPSClientError(int AErrorCode, String AMessageFormat, 
      String p1) 
  {
    super(AErrorCode, AMessageFormat, p1);
  }

  
  public EElHTTPSClientError(int AErrorCode, String AMessageFormat, 
      int p1) 
  {
    super(AErrorCode, AMessageFormat, p1);
  }
  
  
  public EElHTTPSClientError(int AErrorCode, String AMessageFormat, 
      String p1, int p2) 
  {
    super(AErrorCode, AMessageFormat, p1, p2);
  }
  
  
  public EElHTTPSClientError(int AErrorCode, String AMessageFormat, 
      int p1, String p2) 
  {
    super(AErrorCode, AMessageFormat, p1, p2);
  }
  
  
  public EElHTTPSClientError(int AErrorCode, String AMessageFormat, 
      int p1, int p2) 
  {
    super(AErrorCode, AMessageFormat, p1, p2);
  }
  
  
  public EElHTTPSClientError(int AErrorCode, String AMessageFormat, 
      String p1, String p2) 
  {
    super(AErrorCode, AMessageFormat, p1, p2);
  }
  
  
  public EElHTTPSClientError(int AErrorCode, String AMessageFormat, 
      int p1, int p2, int p3) 
  {
    super(AErrorCode, AMessageFormat, p1, p2, p3);
  }

  
  public EElHTTPSClientError(int AErrorCode, String AMessageFormat, 
      int p1, int p2, int p3, int p4) 
  {
    super(AErrorCode, AMessageFormat, p1, p2, p3, p4);
  }

  
  /**
   * With two leading ints, the second is the supplementary code, so (1, 2, fmt, "a") lands here
   * rather than on a single-code overload.
   */
  public EElHTTPSClientError(int AErrorCode, int ASupplErrorCode, 
      String AMessageFormat, String p1) 
  {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, p1);
  }

  
  public EElHTTPSClientError(int AErrorCode, int ASupplErrorCode, 
      String AMessageFormat, int p1) 
  {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, p1);
  }
  
  
  public EElHTTPSClientError(int AErrorCode, int ASupplErrorCode, 
      String AMessageFormat, int p1, int p2) 
  {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, p1, p2);
  }
  
  
  public EElHTTPSClientError(int AErrorCode, int ASupplErrorCode, 
      String AMessageFormat, int p1, String p2) 
  {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, p1, p2);
  }

  
  public EElHTTPSClientError(int AErrorCode, int ASupplErrorCode, 
      String AMessageFormat, String p1, String p2) 
  {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, p1, p2);
  }

  
  public EElHTTPSClientError(String Message, int Code) {
    super(Message, Code);
  }
  
  
  public EElHTTPSClientError(String Message, int Code, 
      boolean InsertCodeToErrorMessage) 
  {
    super(Message, Code, InsertCodeToErrorMessage);
  }

  
  /**
   * The Params array reference goes to EElHTTPSError as given; this class neither copies nor
   * checks it.
   */
  public EElHTTPSClientError(String Message, Object[] Params) {
    super(Message, Params);
  }
  
  
  /**
   * The body is empty, so the static block's call completes without side effects.
   */
  public static void fpc_init_typed_consts_helper()
  {
  }
}
