package ObnoRix.HTTPClient;

/**
 * Content-type names are kept in upper case, so a case-sensitive match against a header as
 * received succeeds only if that header is upper case too.
 */
public final class SBHTTPTSPClient
{
  
  /**
  *  <p>The MIME content-type of HTTP TSP Reply objects.</p>
  */
  static final String sTimestampReply = "APPLICATION/TIMESTAMP-REPLY";
  
  /**
  *  <p>The MIME content-type of HTTP TSP Response objects.</p>
  */
  static final String sTimestampResponse = "APPLICATION/TIMESTAMP-RESPONSE";
  
  /**
  *  <p>The MIME content-type of HTTP TSP Query objects.</p>
  */
  static final String sTimestampQuery = "APPLICATION/TIMESTAMP-QUERY";
  
  /**
  *  <p>The generic octet-stream MIME content-type.</p>
  */
  static final String sTimestampOctetStream = "APPLICATION/OCTET-STREAM";
  
  /**
  *  <p>The MIME content-type of HTTP TSP Result objects.</p> 
  */
  static final String sTimestampResult = "APPLICATION/TIMESTAMP-RESULT";
}
