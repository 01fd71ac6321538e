package ObnoRix.HTTPClient;

import ObnoRix.Base.SBOCSPClient;
import ObnoRix.Base.SBUtils;

public final class SBHTTPOCSPClient
{

  /**
  *  <p>Registers the HTTP OCSP extension with the default 
  *  OCSPClientManager.</p> 
  */
  public static final void registerHTTPOCSPClientFactory()
  {
    TElHTTPOCSPClientFactory AFactory = defaultHTTPOCSPClientFactory();
    // Each call registers the same shared factory again; how repeats are handled is up to the
    // manager.
    SBOCSPClient.ocspClientManagerAddRef().registerOCSPClientFactory(AFactory);
  } //registerHTTPOCSPClientFactory
  
  
  /**
  *  <p>The MIME content-type of HTTP OCSP replies.</p> 
  */
  static final String sOCSPReply = "APPLICATION/OCSP-REPLY";
  
  /**
  *  <p>The MIME content-type of HTTP OCSP Responses.</p> 
  */
  static final String sOCSPResponse = "APPLICATION/OCSP-RESPONSE";
  
  
  static TElHTTPOCSPClientFactory G_Factory;
  
  
  static final TElHTTPOCSPClientFactory defaultHTTPOCSPClientFactory()
  {
    TElHTTPOCSPClientFactory result = null;
    
    // Only the first call creates and registers the factory; later calls return that instance.
    if (G_Factory == null)
    {
      G_Factory = new TElHTTPOCSPClientFactory();
      SBUtils.registerGlobalObject(G_Factory);
      
    }
      
    result = G_Factory;
    return result;
  } //defaultHTTPOCSPClientFactory
}
