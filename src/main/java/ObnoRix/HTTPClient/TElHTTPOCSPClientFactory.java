package ObnoRix.HTTPClient;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.TElCustomOCSPClientFactory;
import ObnoRix.Base.TElOCSPClient;
import ObnoRix.Base.TElX509CertificateValidator;

import org.freepascal.rtl.TObject;

public class TElHTTPOCSPClientFactory extends TElCustomOCSPClientFactory
{
  static
  {
    fpc_init_typed_consts_helper();
  }
  
  public boolean supportsLocation(String URI)
  {
    boolean result;
    if ((SBStrUtils.stringStartsWith(URI, "http://", true)) || 
      (SBStrUtils.stringStartsWith(URI, "https://", true)))
    {
      result = true;
    }
    else
    {
      result = false;
    }
    return result;
  }
  
  /**
   * Validator is cast without a type check. A null validator is stored as is, and the client then
   * refuses every server certificate.
   */
  public TElOCSPClient getClientInstance(TObject Validator)
  {
    TElOCSPClient result = new TElHTTPOCSPIntClient();
    ((TElHTTPOCSPIntClient)result).FValidator = (TElX509CertificateValidator)(Object)Validator;
    return result;
  }
  
  public static void fpc_init_typed_consts_helper() {}
}
