/*
 * Orders TElXMLDOMElement objects by ascending relative index. compare casts both arguments, so
 * any other type throws ClassCastException.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.XML.TElXMLDOMElement;

import java.util.Comparator;

import org.freepascal.rtl.TObject;

class TXMLElementSortByRelativeIndex extends TObject implements Comparator {
  static {
    fpc_init_typed_consts_helper();
  }

  @Override
  public final int compare(Object X, Object Y) {
    int result;

    int relativeIndex = ((TElXMLDOMElement)Y).getRelativeIndex();

    // Relative indexes 2 for X and 5 for Y give -3, which places X before Y.
    result = ((TElXMLDOMElement)X).getRelativeIndex() - relativeIndex;

    return result;
  }

  public TXMLElementSortByRelativeIndex() {}

  public static void fpc_init_typed_consts_helper() {}
}
