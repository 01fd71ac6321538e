/*
 * Holds the five parts of a signature production place (street address, city, state or province,
 * postal code, country name) and moves them between this object and an XML element. loadFromXML
 * first calls clear, checks that the element's name and namespace match the ones held by the base
 * class, then copies the text of each child that is present. saveToXML builds a new element in the
 * same namespace and adds a child only for each field that is not null or empty. The static create
 * method reaches a constructor through a reflective call on a named static method.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.EElXMLAdESError;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

public class TElXMLSignatureProductionPlaceV2 extends TElXMLAdESElement
{
    static { fpc_init_typed_consts_helper(); }
  /**
   * Each of the five fields may be null or empty; isEmpty and saveToXML treat both cases as
   * "absent".
   */
  protected String FPostalCode;
  protected String FStreetAddress;

  protected String FStateOrProvince;
  protected String FCountryName;
  protected String FCity;
  
  /**
   * Uses "SignatureProductionPlaceV2" as the element name and passes false for SupportedV141;
   * every field starts as the empty XML string.
   */
  public TElXMLSignatureProductionPlaceV2(short AVersion)
  {
    super(AVersion, "SignatureProductionPlaceV2", false);
    FStreetAddress = SBXMLDefs.EmptyXMLString;
    FCity = SBXMLDefs.EmptyXMLString;
    FStateOrProvince = SBXMLDefs.EmptyXMLString;
    FPostalCode = SBXMLDefs.EmptyXMLString;
    FCountryName = SBXMLDefs.EmptyXMLString;
  }

  public TElXMLSignatureProductionPlaceV2(short AVersion, String AName)
  {
    super(AVersion, AName, false);
    FStreetAddress = SBXMLDefs.EmptyXMLString;
    FCity = SBXMLDefs.EmptyXMLString;
    FStateOrProvince = SBXMLDefs.EmptyXMLString;
    FPostalCode = SBXMLDefs.EmptyXMLString;
    FCountryName = SBXMLDefs.EmptyXMLString;
  }

  public TElXMLSignatureProductionPlaceV2(short AVersion, String AName, boolean SupportedV141)
  {
    super(AVersion, AName, SupportedV141);
    FStreetAddress = SBXMLDefs.EmptyXMLString;
    FCity = SBXMLDefs.EmptyXMLString;
    FStateOrProvince = SBXMLDefs.EmptyXMLString;
    FPostalCode = SBXMLDefs.EmptyXMLString;
    FCountryName = SBXMLDefs.EmptyXMLString;
  }

  /**
   * Passes each field through releaseString and only then calls the base Destroy, so the base
   * class tears down after this class's own strings are released.
   */
  @Override
  public void Destroy()
  {
    {
      // The one-slot array lets releaseString put a new reference in the slot, which is then
      // stored back into the field.
      String[] Arr = new String[1];
      system.fpc_initialize_array_unicodestring(Arr,0);
      Arr[0] = FStreetAddress;
      SBUtils.releaseString(Arr);
      FStreetAddress = Arr[0];
    }

    {
      String[] Arr = new String[1];
      system.fpc_initialize_array_unicodestring(Arr,0);
      Arr[0] = FCity;
      SBUtils.releaseString(Arr);
      FCity = Arr[0];
    }

    {
      String[] Arr = new String[1];
      system.fpc_initialize_array_unicodestring(Arr,0);
      Arr[0] = FStateOrProvince;
      SBUtils.releaseString(Arr);
      FStateOrProvince = Arr[0];
    }

    {
      String[] Arr = new String[1];
      system.fpc_initialize_array_unicodestring(Arr,0);
      Arr[0] = FPostalCode;
      SBUtils.releaseString(Arr);
      FPostalCode = Arr[0];
    }

    {
      String[] Arr = new String[1];
      system.fpc_initialize_array_unicodestring(Arr,0);
      Arr[0] = FCountryName;
      SBUtils.releaseString(Arr);
      FCountryName = Arr[0];
    }

    super.Destroy();
  }
  


  /**
   * Only another instance of this class is accepted.
   */
  @Override
  public void assign(TElXMLAdESElement Source)
  {
    // The type check runs before super.assign, so a wrong source throws error 726275 and leaves
    // this object unchanged.
    if (!(Source instanceof TElXMLSignatureProductionPlaceV2)) throw new EElXMLAdESError(726275, "Invalid type cast");
    super.assign(Source);
    FStreetAddress = ((TElXMLSignatureProductionPlaceV2)Source).FStreetAddress;
    FCity = ((TElXMLSignatureProductionPlaceV2)Source).FCity;
    FStateOrProvince = ((TElXMLSignatureProductionPlaceV2)Source).FStateOrProvince;
    FPostalCode = ((TElXMLSignatureProductionPlaceV2)Source).FPostalCode;
    FCountryName = ((TElXMLSignatureProductionPlaceV2)Source).FCountryName;
  }

  /**
   * Clears the base-class state first, then resets all five fields to the empty XML string.
   */
  @Override
  public void clear()
  {
    super.clear();
    FStreetAddress = SBXMLDefs.EmptyXMLString;
    FCity = SBXMLDefs.EmptyXMLString;
    FStateOrProvince = SBXMLDefs.EmptyXMLString;
    FPostalCode = SBXMLDefs.EmptyXMLString;
    FCountryName = SBXMLDefs.EmptyXMLString;
  }

  /**
   * Returns true only when all five fields are null or empty; for example, a CountryName of "FR"
   * with the other four empty makes it false.
   */
  @Override
  public boolean isEmpty()
  {
    boolean result = false;
    result = ((FStreetAddress == null ? 0 : FStreetAddress.length()) == 0) && ((FCity == null ? 0 : FCity.length()) == 0) && ((FStateOrProvince == null ? 0 : FStateOrProvince.length()) == 0) && ((FPostalCode == null ? 0 : FPostalCode.length()) == 0) && ((FCountryName == null ? 0 : FCountryName.length()) == 0);
    return result;
  }

  /**
   * Calls clear before the null check, so a null Element still leaves the object cleared before
   * error 725003 is thrown.
   */
  @Override
  public void loadFromXML(TElXMLDOMElement Element)
  {
    TElXMLDOMElement Node = null;

    clear();
    if (Element != null)
    {
      // The local name is lower-cased on both sides, so "signatureproductionplacev2" matches FName
      // "SignatureProductionPlaceV2"; the namespace must match exactly, otherwise error 725009 is
      // thrown.
      if ((!(Element instanceof TElXMLDOMElement)) || (system.fpc_unicodestr_compare_equal(SBStrUtils.lowerCase(((TElXMLDOMNode)Element).getLocalName()), SBStrUtils.lowerCase(super.FName)) != 0) || (system.fpc_unicodestr_compare_equal(((TElXMLDOMNode)Element).getNamespaceURI(), super.FNamespaceURI) != 0))
        throw new EElXMLAdESError(725009, "Invalid XML element.");

      ((TElXMLCustomElement)this).FXMLElement = (Element);

      // Each child is looked up in the parent's namespace; a missing child keeps the empty value
      // that clear set.
      Node = SBXMLSec.findChildElementXAdES((Element), "StreetAddress", super.FNamespaceURI);
      if (Node != null)
        FStreetAddress = SBXMLUtils.getStrictTextFromXMLElement(Node);

      ((TElXMLCustomElement)this).FXMLElement = (Element);

      Node = SBXMLSec.findChildElementXAdES((Element), "City", super.FNamespaceURI);
      if (Node != null)
        FCity = SBXMLUtils.getStrictTextFromXMLElement(Node);

      Node = SBXMLSec.findChildElementXAdES((Element), "StateOrProvince", super.FNamespaceURI);
      if (Node != null)
        FStateOrProvince = SBXMLUtils.getStrictTextFromXMLElement(Node);

      Node = SBXMLSec.findChildElementXAdES((Element), "PostalCode", super.FNamespaceURI);
      if (Node != null)
        FPostalCode = SBXMLUtils.getStrictTextFromXMLElement(Node);

      Node = SBXMLSec.findChildElementXAdES((Element), "CountryName", super.FNamespaceURI);
      if (Node != null)
        FCountryName = SBXMLUtils.getStrictTextFromXMLElement(Node);

    }  else
      throw new EElXMLAdESError(725003, "No XML element available.");

  }

  /**
   * Throws error 725002 when Document is null. Children are always written in this order:
   * StreetAddress, City, StateOrProvince, PostalCode, CountryName. With only City set to "Lyon",
   * the result has exactly one child.
   */
  @Override
  public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
  {
    TElXMLDOMElement result = null;
    TElXMLDOMElement Node = null;

    result = null;
    Node = null;

    if (Document != null)
    {
      // The new element is also stored in FXMLElement, so the object then refers to the element it
      // wrote.
      result = (Document.createElementNS(super.FNamespaceURI, super.FName));
      ((TElXMLCustomElement)this).FXMLElement = (result);
      if ((FStreetAddress == null ? 0 : FStreetAddress.length()) > 0)
      {
        Node = (Document.createElementNS(super.FNamespaceURI, "StreetAddress"));
        // Without a formatter, the text is set and the child appended directly; with one, the
        // formatter appends the child and its text, given level argument 0.
        if (Formatter == null)
        {
          SBXMLUtils.addTextToXMLElement(FStreetAddress, Node);
          ((TElXMLDOMNode)result).appendChild((TElXMLDOMNode)(Node));
        }  else
          Formatter.appendElementWithText((TElXMLDOMNode)(result), (TElXMLDOMNode)(Node), FStreetAddress, (short) 0);

      }

      if ((FCity == null ? 0 : FCity.length()) > 0)
      {
        Node = (Document.createElementNS(super.FNamespaceURI, "City"));
        if (Formatter == null)
        {
          SBXMLUtils.addTextToXMLElement(FCity, Node);
          ((TElXMLDOMNode)result).appendChild((TElXMLDOMNode)(Node));
        }  else
          Formatter.appendElementWithText((TElXMLDOMNode)(result), (TElXMLDOMNode)(Node), FCity, (short) 0);

      }

      if ((FStateOrProvince == null ? 0 : FStateOrProvince.length()) > 0)
      {
        Node = (Document.createElementNS(super.FNamespaceURI, "StateOrProvince"));
        if (Formatter == null)
        {
          SBXMLUtils.addTextToXMLElement(FStateOrProvince, Node);
          ((TElXMLDOMNode)result).appendChild((TElXMLDOMNode)(Node));
        }  else
          Formatter.appendElementWithText((TElXMLDOMNode)(result), (TElXMLDOMNode)(Node), FStateOrProvince, (short) 0);

      }

      if ((FPostalCode == null ? 0 : FPostalCode.length()) > 0)
      {
        Node = (Document.createElementNS(super.FNamespaceURI, "PostalCode"));
        if (Formatter == null)
        {
          SBXMLUtils.addTextToXMLElement(FPostalCode, Node);
          ((TElXMLDOMNode)result).appendChild((TElXMLDOMNode)(Node));
        }  else
          Formatter.appendElementWithText((TElXMLDOMNode)(result), (TElXMLDOMNode)(Node), FPostalCode, (short) 0);

      }

      if ((FCountryName == null ? 0 : FCountryName.length()) > 0)
      {
        Node = (Document.createElementNS(super.FNamespaceURI, "CountryName"));
        if (Formatter == null)
        {
          SBXMLUtils.addTextToXMLElement(FCountryName, Node);
          ((TElXMLDOMNode)result).appendChild((TElXMLDOMNode)(Node));
        }  else
          Formatter.appendElementWithText((TElXMLDOMNode)(result), (TElXMLDOMNode)(Node), FCountryName, (short) 0);

      }

    }  else
      throw new EElXMLAdESError(725002, "No XML document available.");

    return result;
  }

  public String getStreetAddress()
  {
    String result = "";
    result = FStreetAddress;
    return result;
  }

  /**
   * No check is made; null is accepted and behaves like an empty value in isEmpty and saveToXML.
   */
  public void setStreetAddress(String value)
  {
    FStreetAddress = value;
  }

  public String getCity()
  {
    String result = "";
    result = FCity;
    return result;
  }

  public void setCity(String value)
  {
    FCity = value;
  }

  public String getStateOrProvince()
  {
    String result = "";
    result = FStateOrProvince;
    return result;
  }

  public void setStateOrProvince(String value)
  {
    FStateOrProvince = value;
  }

  public String getPostalCode()
  {
    String result = "";
    result = FPostalCode;
    return result;
  }

  public void setPostalCode(String value)
  {
    FPostalCode = value;
  }

  public String getCountryName()
  {
    String result = "";
    result = FCountryName;
    return result;
  }

  public void setCountryName(String value)
  {
    FCountryName = value;
  }

  /**
   * Leaves all five fields null rather than empty; isEmpty and saveToXML handle that the same as
   * empty.
   */
  public TElXMLSignatureProductionPlaceV2()
  {
  }

  /**
   * Binds a proc var to the static method create__fpcvirtualclassmethod__ on _self, found by name
   * and the four parameter types including the leading Class. It copies that proc var into pv and
   * calls it with the remaining three values.
   */
  public static TElXMLSignatureProductionPlaceV2 create(Class<? extends TElXMLSignatureProductionPlaceV2> _self, short AVersion, String AName, boolean SupportedV141)
  {
    // dispatches to the class-specific create__fpcvirtualclassmethod__ via reflection
    VirtualClassMethodProcVar pv = new VirtualClassMethodProcVar();
    Class[] argTypes = new Class[4];
    argTypes[0] = Class.class;
    argTypes[1] = short.class;
    argTypes[2] = String.class;
    argTypes[3] = boolean.class;
    new VirtualClassMethodProcVar(_self, "create__fpcvirtualclassmethod__", argTypes).fpcDeepCopy(pv);
    TElXMLSignatureProductionPlaceV2 result = pv.invoke(AVersion, AName, SupportedV141);
    return result;
  }

  public static void fpc_init_typed_consts_helper() {
  }

  /**
   * Always builds this exact class, whatever subclass is passed as _self.
   */
  public static TElXMLSignatureProductionPlaceV2 create__fpcvirtualclassmethod__(Class<? extends TElXMLSignatureProductionPlaceV2> _self, short AVersion, String AName, boolean SupportedV141)
  {
    Object result = null;
    result = new TElXMLSignatureProductionPlaceV2(AVersion,AName,SupportedV141);
    return (TElXMLSignatureProductionPlaceV2) result;
  }

  /**
   * Typed wrapper over the base proc-var type, so a reflectively found factory can be called with
   * typed arguments.
   */
  private static final class VirtualClassMethodProcVar extends FpcBaseProcVarType
  {
    public VirtualClassMethodProcVar (Object inst, String methodName, Class[] argTypes)
    {
      super(inst, methodName, argTypes);
    }

    public VirtualClassMethodProcVar (TMethod meth)
    {
      super(meth);
    }

    public VirtualClassMethodProcVar ()
    {
    }
    

    /**
     * Boxes the short and boolean into an Object array in parameter order, then casts the object
     * returned by invokeObjectFunc.
     */
    public final TElXMLSignatureProductionPlaceV2 invoke(short AVersion, String AName, boolean SupportedV141)
    {
      TElXMLSignatureProductionPlaceV2 result = null;
      Object[] params = new Object[3];
      params[0] = AVersion;
      params[1] = AName;
      params[2] = SupportedV141;
      result = (TElXMLSignatureProductionPlaceV2) invokeObjectFunc(params);
      return result;
    }

  }
}
