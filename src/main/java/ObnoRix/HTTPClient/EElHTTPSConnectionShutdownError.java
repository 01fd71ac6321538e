/*
 * Defines a more specific HTTPS client error for connection shutdown, placed under
 * EElHTTPSClientError so that a catch for that type or for EElHTTPSError also receives it. The
 * constructors mirror the parent's overloads one for one and only forward their arguments, so text
 * and codes are built exactly as for the parent. Class initialization first initializes
 * EElHTTPSClientError, then runs the static block at the end of this class.
 */
package ObnoRix.HTTPClient;

public
class EElHTTPSConnectionShutdownError extends EElHTTPSClientError 
{
  /**
   * The implicit super() reaches the parent's no-argument constructor, which also has an empty
   * body.
   */
  public EElHTTPSConnectionShutdownError() {
  }
  
  public EElHTTPSConnectionShutdownError(String message, Throwable cause) {
    super(message, cause);
  }
  
  public EElHTTPSConnectionShutdownError(Throwable cause) {
    super(cause);
  }
  

  
  public EElHTTPSConnectionShutdownError(String AMessage) 
  {
    super(AMessage);
  }
  
  
  /**
   * Takes the code first; the (String, int) overload below takes the same values text-first.
   */
  public EElHTTPSConnectionShutdownError(int AErrorCode, String AMessage) 
  {
    super(AErrorCode, AMessage);
  }

  
  public EElHTTPSConnectionShutdownError(int AErrorCode, int ASupplErrorCode, 
      String AMessage) 
  {
    super(AErrorCode, ASupplErrorCode, AMessage);
  }

  
  public EElHTTPSConnectionShutdownError(int AErrorCode, String AMessage, 
      boolean AInsertErrorCodeToMessage) 
  {
    super(AErrorCode, AMessage, AInsertErrorCodeToMessage);
  }

  
  /**
   * The format overloads below are picked by the static types of p1 onward. Passing (10, fmt,
   * "host", 443) matches the String-then-int version, while (10, fmt, 443, "host") matches the
   * int-then-String one.
   */
  public EElHTTPSConnectionShutdownError(int AErrorCode, String AMessageFormat, 
      String p1) 
  {
    super(AErrorCode, AMessageFormat, p1);
  }

  
  public EElHTTPSConnectionShutdownError(int AErrorCode, String AMessageFormat, 
      int p1) 
  {
    super(AErrorCode, AMessageFormat, p1);
  }

  
  public EElHTTPSConnectionShutdownError(int AErrorCode, String AMessageFormat, 
      String p1, int p2) 
  {
    super(AErrorCode, AMessageFormat, p1, p2);
  }

  
  public EElHTTPSConnectionShutdownError(int AErrorCode, String AMessageFormat, 
      int p1, String p2) 
  {
    super(AErrorCode, AMessageFormat, p1, p2);
  }

  
  public EElHTTPSConnectionShutdownError(int AErrorCode, String AMessageFormat, 
      int p1, int p2) 
  {
    super(AErrorCode, AMessageFormat, p1, p2);
  }

  
  public EElHTTPSConnectionShutdownError(int AErrorCode, String AMessageFormat, 
      String p1, String p2) 
  {
    super(AErrorCode, AMessageFormat, p1, p2);
  }

  
  public EElHTTPSConnectionShutdownError(int AErrorCode, String AMessageFormat, 
      int p1, int p2, int p3) 
  {
    super(AErrorCode, AMessageFormat, p1, p2, p3);
  }

  
  public EElHTTPSConnectionShutdownError(int AErrorCode, String AMessageFormat, 
      int p1, int p2, int p3, int p4) 
  {
    super(AErrorCode, AMessageFormat, p1, p2, p3, p4);
  }

  
  /**
   * The second int here is the supplementary code, forwarded alongside the primary one.
   */
  public EElHTTPSConnectionShutdownError(int AErrorCode, int ASupplErrorCode, 
      String AMessageFormat, String p1) 
  {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, p1);
  }

  
  public EElHTTPSConnectionShutdownError(int AErrorCode, int ASupplErrorCode, 
      String AMessageFormat, int p1) 
  {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, p1);
  }

  
  public EElHTTPSConnectionShutdownError(int AErrorCode, int ASupplErrorCode, 
      String AMessageFormat, int p1, 
      int p2) 
  {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, p1, p2);
  }

  
  public EElHTTPSConnectionShutdownError(int AErrorCode, int ASupplErrorCode, 
      String AMessageFormat, int p1, String p2) 
  {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, p1, p2);
  }

  
  public EElHTTPSConnectionShutdownError(int AErrorCode, int ASupplErrorCode, 
      String AMessageFormat, String p1, 
      String p2) 
  {
    super(AErrorCode, ASupplErrorCode, AMessageFormat, p1, p2);
  }

  
  public EElHTTPSConnectionShutdownError(String Message, int Code) {
    super(Message, Code);
  }
  
  
  public EElHTTPSConnectionShutdownError(String Message, int Code, 
      boolean InsertCodeToErrorMessage) 
  {
    super(Message, Code, InsertCodeToErrorMessage);
  }

  
  /**
   * The array is handed to the parent as the same reference.
   */
  public EElHTTPSConnectionShutdownError(String Message, Object[] Params) {
    super(Message, Params);
  }
  
  
  /**
   * Hides the parent's static helper of the same name; both bodies are empty.
   */
  public static void fpc_init_typed_consts_helper()
  {
  }

  
  /**
   * Static blocks run in textual order, and this class has no static fields, so placing the block
   * last changes nothing.
   */
  static
  {
    fpc_init_typed_consts_helper();
  }
}
