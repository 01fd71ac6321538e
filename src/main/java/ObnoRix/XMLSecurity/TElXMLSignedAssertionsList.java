/*
 * A list type that gets all its behaviour from the any-type list and adds only a constructor.
 */
package ObnoRix.XMLSecurity;

public class TElXMLSignedAssertionsList extends TElXMLAnyTypeList
{
    static { fpc_init_typed_consts_helper(); }
  public TElXMLSignedAssertionsList()
  {
  }

  public static void fpc_init_typed_consts_helper() {
  }
}
