/*
 * Holds a signature value as raw bytes plus an optional Id, and converts it to and from a
 * SignatureValue element in the XML-DSig namespace. loadFromXML clears the object, checks the
 * element, then reads the Id attribute and decodes the base64 text into FValue. saveToXML writes
 * the Id attribute only when it is non-empty and the base64 text only when there are bytes.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBUtils;
import ObnoRix.XML.EElXMLSecurityError;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.system;

public class TElXMLSignatureValue extends TElXMLCustomElement
{
    static { fpc_init_typed_consts_helper(); }
  protected String FID;
  protected byte[] FValue;

  /**
   * Starts with an empty Id and a zero-length array, so isEmpty is true right after construction.
   */
  public TElXMLSignatureValue()
  {
    FID = SBXMLDefs.EmptyXMLString;
    FValue = new byte[0];
  }
  
  /**
   * Takes whatever cloneArray returns for the array passed in, while getValue returns the stored
   * field itself.
   */
  public final void setValue(byte[] value)
  {
    FValue = SBUtils.cloneArray(value);
  }

  @Override
  public void Destroy()
  {
    {
      String[] Arr = new String[1];
      system.fpc_initialize_array_unicodestring(Arr,0);
      Arr[0] = FID;
      SBUtils.releaseString(Arr);
      FID = Arr[0];
    }

    {
      byte[][] Arr = new byte[1][];
      system.fpc_initialize_array_dynarr(Arr,0);
      Arr[0] = FValue;
      SBUtils.releaseArray(Arr);
      FValue = Arr[0];
    }

    super.Destroy();
  }

  @Override
  public void clear()
  {
    super.clear();
    FID = SBXMLDefs.EmptyXMLString;
    FValue = new byte[0];
  }

  /**
   * True only when the Id and the value are both empty; an Id of "sig1" with no bytes still gives
   * false.
   */
  public final boolean isEmpty()
  {
    boolean result = false;
    result = ((FID == null ? 0 : FID.length()) == 0) && ((FValue != null ? FValue.length : 0) == 0);
    return result;
  }

  @Override
  public void loadFromXML(TElXMLDOMElement Element)
  {
    clear();
    if (Element != null)
    {
      // && binds tighter than ||, so the element is rejected if its local name is not
      // SignatureValue, or if the namespace differs and the prefix is also not "ds"; an element
      // with the right name and the prefix "ds" passes whatever its namespace.
      if ((system.fpc_unicodestr_compare_equal(((TElXMLDOMNode)Element).getLocalName(), "SignatureValue") != 0) || (system.fpc_unicodestr_compare_equal(((TElXMLDOMNode)Element).getNamespaceURI(), "http://www.w3.org/2000/09/xmldsig#") != 0) && (system.fpc_unicodestr_compare_equal(((TElXMLDOMNode)Element).getPrefix(), "ds") != 0))
        throw new EElXMLSecurityError(725009, "Invalid XML element.");

      ((TElXMLCustomElement)this).FXMLElement = (Element);
      // An absent Id attribute is stored as whatever getAttribStrings returns for it.
      FID = (Element).getAttribStrings("Id");
      // The element's text is decoded from base64 into the raw signature bytes.
      FValue = SBXMLUtils.convertFromBase64String(SBXMLUtils.getStrictTextFromXMLElement((Element)));
    }  else
      throw new EElXMLSecurityError(725006, "No XML element available.");

  }

  @Override
  public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
  {
    String WS = "";
    TElXMLDOMElement result = null;

    result = null;
    WS = "";

    if (Document != null)
    {
      result = (Document.createElementNS("http://www.w3.org/2000/09/xmldsig#", "SignatureValue"));
      ((TElXMLCustomElement)this).FXMLElement = (result);
      if ((FID == null ? 0 : FID.length()) > 0)
        result.setAttribStrings("Id", FID);

      // The finally block releases the base64 text even if encoding or formatting throws.
      try
      {
        if ((FValue != null ? FValue.length : 0) > 0)
        {
          WS = SBXMLUtils.convertToBase64String(FValue);
          // Without a formatter the text is set directly; otherwise the formatter appends it with
          // level argument 1.
          if (Formatter == null)
            SBXMLUtils.addTextToXMLElement(WS, (TElXMLDOMNode)(result));
          else
            Formatter.appendText((TElXMLDOMNode)(result), WS, (short) 1);

        }

      }
      finally
      {
        {
          String[] Arr = new String[1];
          system.fpc_initialize_array_unicodestring(Arr,0);
          Arr[0] = WS;
          SBUtils.releaseString(Arr);
          WS = Arr[0];
        }

      }

    }  else
      throw new EElXMLSecurityError(725002, "No XML document available.");

    return result;
  }

  public String getID()
  {
    String result = "";
    result = FID;
    return result;
  }

  public void setID(String value)
  {
    FID = value;
  }

  /**
   * Returns the stored array itself, so changes to it change this object's value.
   */
  public byte[] getValue()
  {
    byte[] result = new byte[0];
    result = FValue;
    return result;
  }

  public static void fpc_init_typed_consts_helper() {
  }
}
