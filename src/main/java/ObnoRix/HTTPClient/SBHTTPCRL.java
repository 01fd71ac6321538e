package ObnoRix.HTTPClient;

import ObnoRix.Base.SBCRLStorage;
import ObnoRix.Base.SBUtils;

public final class SBHTTPCRL
{

  /**
  *  <p>Registers the default HTTP CRL retriever factory with the
  *  CRL manager.</p>
  */
  public static final void registerHTTPCRLRetrieverFactory()
  {
    TElHTTPCRLRetrieverFactory AFactory = defaultHTTPCRLRetrieverFactory();
    // Each call registers the same shared factory again; what the manager does with a repeat is
    // decided there.
    SBCRLStorage.crlManagerAddRef().registerCRLRetrieverFactory(AFactory);
  } //registerHTTPCRLRetrieverFactory
  
  
  static TElHTTPCRLRetrieverFactory G_Factory;
  
  
  // Lazily creates the shared factory and registers it as a global object
  static final TElHTTPCRLRetrieverFactory defaultHTTPCRLRetrieverFactory()
  {
    TElHTTPCRLRetrieverFactory result = null;
    
    // Only the first call creates and registers the factory; later calls return that same
    // instance.
    if (G_Factory == null)
    {
      G_Factory = new TElHTTPCRLRetrieverFactory();
      SBUtils.registerGlobalObject(G_Factory);
    }
      
    result = G_Factory;
    return result;
  } //defaultHTTPCRLRetrieverFactory
}
