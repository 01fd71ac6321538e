package ObnoRix.HTTPClient;

import ObnoRix.Base.SBCertRetriever;
import ObnoRix.Base.SBUtils;

/**
 * Keeps one shared factory in G_Factory for each loaded copy of this class. The OCSP content types
 * below are kept in upper case, so a case-sensitive match succeeds only against upper-case text.
 */
public final class SBHTTPCertRetriever
{

  /**
  *  <p>Registers the HTTP certificate retrieval factory with the 
  *  default CertRetrieverManager.</p>
  */
  public static final void registerHTTPCertificateRetrieverFactory()
  {
    TElHTTPCertificateRetrieverFactory AFactory = defaultHTTPCertificateRetrieverFactory();
    // Each call registers the same shared factory again; how repeats are handled is up to the
    // manager.
    SBCertRetriever.certificateRetrieverManagerAddRef().registerCertificateRetrieverFactory(AFactory);
  } //registerHTTPCertificateRetrieverFactory
  
  
  /**
  *  <p>The MIME content-type of HTTP OCSP replies.</p> 
  */
  static final String sOCSPReply = "APPLICATION/OCSP-REPLY";
  
  /**
  *  <p>The MIME content-type of HTTP OCSP Responses.</p> 
  */
  static final String sOCSPResponse = "APPLICATION/OCSP-RESPONSE";
  
  
  static TElHTTPCertificateRetrieverFactory G_Factory;
  
  
  static final TElHTTPCertificateRetrieverFactory defaultHTTPCertificateRetrieverFactory()
  {
    TElHTTPCertificateRetrieverFactory result = null;
    
    // Only the first call creates and registers the factory; later calls return that instance.
    if (G_Factory == null)
    {
      G_Factory = new TElHTTPCertificateRetrieverFactory();
      SBUtils.registerGlobalObject(G_Factory);
      
    }
      
    result = G_Factory;
    return result;
  } //defaultHTTPCertificateRetrieverFactory
}
