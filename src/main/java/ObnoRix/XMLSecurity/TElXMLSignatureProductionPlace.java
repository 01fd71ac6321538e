/*
 * Models a signature production place with four optional text parts: city, state or province,
 * postal code and country name. These parts are read from and written to a DOM element whose name
 * and namespace come from the inherited FName and FNamespaceURI. The constructors that take
 * arguments start every part as the empty XML string, while the no-argument constructor leaves
 * them null; isEmpty and saveToXML treat null and empty alike. loadFromXML clears the object,
 * checks the element, then copies the text of each child that is present. saveToXML writes only
 * the non-empty parts, in a fixed order, so empty parts leave no child and load back as empty.
 * create picks the constructor through a class reference, using a name lookup on that class.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.EElXMLAdESError;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

public class TElXMLSignatureProductionPlace extends TElXMLAdESElement
{

    /**
     * Each of the four parts is either null or a string; a zero-length value counts as absent
     * everywhere in this class.
     */
    protected String FCity;
    protected String FStateOrProvince;
    protected String FPostalCode;
    protected String FCountryName;
    
    public TElXMLSignatureProductionPlace(short AVersion)
    {
        super(AVersion, "SignatureProductionPlace", false);
        FCity = SBXMLDefs.EmptyXMLString;
        FStateOrProvince = SBXMLDefs.EmptyXMLString;
        FPostalCode = SBXMLDefs.EmptyXMLString;
        FCountryName = SBXMLDefs.EmptyXMLString;
    }

    public TElXMLSignatureProductionPlace(short AVersion, String AName)
    {
        super(AVersion, AName, false);
        FCity = SBXMLDefs.EmptyXMLString;
        FStateOrProvince = SBXMLDefs.EmptyXMLString;
        FPostalCode = SBXMLDefs.EmptyXMLString;
        FCountryName = SBXMLDefs.EmptyXMLString;
    }

    public TElXMLSignatureProductionPlace(short AVersion, String AName, boolean SupportedV141)
    {
        super(AVersion, AName, SupportedV141);
        FCity = SBXMLDefs.EmptyXMLString;
        FStateOrProvince = SBXMLDefs.EmptyXMLString;
        FPostalCode = SBXMLDefs.EmptyXMLString;
        FCountryName = SBXMLDefs.EmptyXMLString;
    }

    /**
     * Each string is released through its own one-element array, and the value the helper leaves
     * in the slot is written back; the parent's Destroy runs last.
     */
    public void Destroy()
    {
        String[] _str = new String[1];
        system.fpc_initialize_array_unicodestring(_str, 0);
        _str[0] = FCity;
        SBUtils.releaseString(_str);
        FCity = _str[0];
        String[] _str1 = new String[1];
        system.fpc_initialize_array_unicodestring(_str1, 0);
        _str1[0] = FStateOrProvince;
        SBUtils.releaseString(_str1);
        FStateOrProvince = _str1[0];
        String[] _str2 = new String[1];
        system.fpc_initialize_array_unicodestring(_str2, 0);
        _str2[0] = FPostalCode;
        SBUtils.releaseString(_str2);
        FPostalCode = _str2[0];
        String[] _str3 = new String[1];
        system.fpc_initialize_array_unicodestring(_str3, 0);
        _str3[0] = FCountryName;
        SBUtils.releaseString(_str3);
        FCountryName = _str3[0];
        super.Destroy();
    }

    /**
     * Source must be this class or a subclass. Any other type throws error 726275 before anything
     * is copied, and so does null, because instanceof is false for null. The parent's fields are
     * copied first, then the four string references.
     */
    public void assign(TElXMLAdESElement Source)
    {
        if(!(Source instanceof TElXMLSignatureProductionPlace))
        {
            throw new EElXMLAdESError(726275, "Invalid type cast");
        } else
        {
            super.assign(Source);
            FCity = ((TElXMLSignatureProductionPlace)Source).FCity;
            FStateOrProvince = ((TElXMLSignatureProductionPlace)Source).FStateOrProvince;
            FPostalCode = ((TElXMLSignatureProductionPlace)Source).FPostalCode;
            FCountryName = ((TElXMLSignatureProductionPlace)Source).FCountryName;
            return;
        }
    }

    public void clear()
    {
        super.clear();
        FCity = SBXMLDefs.EmptyXMLString;
        FStateOrProvince = SBXMLDefs.EmptyXMLString;
        FPostalCode = SBXMLDefs.EmptyXMLString;
        FCountryName = SBXMLDefs.EmptyXMLString;
    }

    /**
     * Returns true only when all four parts are null or zero length. It checks them in order and
     * stops at the first non-empty one. For example, with city "", state "" and postal code
     * "1000", the third check finds length 4, so the result is false without looking at the
     * country.
     */
    public boolean isEmpty()
    {
        boolean result = false;
        int _cnt = 0;
        if(FCity == null)
            _cnt = 0;
        else
            _cnt = FCity.length();
        if(_cnt == 0)
        {
            if(FStateOrProvince == null)
                _cnt = 0;
            else
                _cnt = FStateOrProvince.length();
            if(_cnt == 0)
            {
                if(FPostalCode == null)
                    _cnt = 0;
                else
                    _cnt = FPostalCode.length();
                if(_cnt == 0)
                {
                    if(FCountryName == null)
                        _cnt = 0;
                    else
                        _cnt = FCountryName.length();
                    if(_cnt == 0)
                        result = true;
                    else
                        result = false;
                } else
                {
                    result = false;
                }
            } else
            {
                result = false;
            }
        } else
        {
            result = false;
        }
        return result;
    }

    public void loadFromXML(TElXMLDOMElement Element)
    {
        Object _obj = null;
        TElXMLDOMElement _elem = null;
        TElXMLDOMElement T = null;
        // Clearing first means a part whose child is missing ends up empty instead of keeping an
        // earlier value; a rejected element also leaves the object cleared.
        clear();
        if(Element == null)
            throw new EElXMLAdESError(725003, "No XML element available.");
        // The local name is matched against FName without regard to case, while the namespace URI
        // must match FNamespaceURI exactly. So "signatureproductionplace" in the right namespace
        // is accepted for FName "SignatureProductionPlace".
        if(!(Element instanceof TElXMLDOMElement) || system.fpc_unicodestr_compare_equal(SBStrUtils.lowerCase(Element.getLocalName()), SBStrUtils.lowerCase(super.FName)) != 0 || system.fpc_unicodestr_compare_equal(Element.getNamespaceURI(), super.FNamespaceURI) != 0)
        {
            throw new EElXMLAdESError(725009, "Invalid XML element.");
        } else
        {
            super.FXMLElement = Element;
            // Children are looked up in the parent's namespace through findChildElementXAdES, and
            // each part is set only when its child exists.
            _elem = SBXMLSec.findChildElementXAdES(Element, "City", super.FNamespaceURI);
            if(_elem != null)
                FCity = SBXMLUtils.getStrictTextFromXMLElement(_elem);
            T = SBXMLSec.findChildElementXAdES(Element, "StateOrProvince", super.FNamespaceURI);
            if(T != null)
                FStateOrProvince = SBXMLUtils.getStrictTextFromXMLElement(T);
            _elem = SBXMLSec.findChildElementXAdES(Element, "PostalCode", super.FNamespaceURI);
            if(_elem != null)
                FPostalCode = SBXMLUtils.getStrictTextFromXMLElement(_elem);
            T = SBXMLSec.findChildElementXAdES(Element, "CountryName", super.FNamespaceURI);
            if(T != null)
                FCountryName = SBXMLUtils.getStrictTextFromXMLElement(T);
            return;
        }
    }

    public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
    {
        TElXMLDOMElement result = null;
        TElXMLDOMElement T = null;
        Object _obj = null;
        if(Document == null)
            throw new EElXMLAdESError(725002, "No XML document available.");
        // The new element becomes the current XML element even when no part is set; in that case
        // it is returned without children.
        result = Document.createElementNS(super.FNamespaceURI, super.FName);
        super.FXMLElement = result;
        int _cnt = 0;
        if(FCity == null)
            _cnt = 0;
        else
            _cnt = FCity.length();
        // Each part gets a child only when it is non-empty, in the order City, StateOrProvince,
        // PostalCode, CountryName. For example, with only a country name set, the result holds a
        // single CountryName child.
        if(_cnt > 0)
        {
            T = Document.createElementNS(super.FNamespaceURI, "City");
            // Without a formatter, the text is attached and the child appended here. With a
            // formatter, appendElementWithText receives the parent, the child and the text and
            // does both steps, which leaves the layout to the formatter.
            if(Formatter == null)
            {
                SBXMLUtils.addTextToXMLElement(FCity, T);
                result.appendChild(T);
            } else
            {
                Formatter.appendElementWithText(result, T, FCity, (short)0);
            }
        }
        // _cnt is reused for each part and is always recomputed from that part's own length before
        // its test.
        if(FStateOrProvince == null)
            _cnt = 0;
        else
            _cnt = FStateOrProvince.length();
        if(_cnt > 0)
        {
            T = Document.createElementNS(super.FNamespaceURI, "StateOrProvince");
            if(Formatter == null)
            {
                SBXMLUtils.addTextToXMLElement(FStateOrProvince, T);
                result.appendChild(T);
            } else
            {
                Formatter.appendElementWithText(result, T, FStateOrProvince, (short)0);
            }
        }
        if(FPostalCode == null)
            _cnt = 0;
        else
            _cnt = FPostalCode.length();
        if(_cnt > 0)
        {
            T = Document.createElementNS(super.FNamespaceURI, "PostalCode");
            if(Formatter == null)
            {
                SBXMLUtils.addTextToXMLElement(FPostalCode, T);
                result.appendChild(T);
            } else
            {
                Formatter.appendElementWithText(result, T, FPostalCode, (short)0);
            }
        }
        if(FCountryName == null)
            _cnt = 0;
        else
            _cnt = FCountryName.length();
        if(_cnt > 0)
        {
            T = Document.createElementNS(super.FNamespaceURI, "CountryName");
            if(Formatter == null)
            {
                SBXMLUtils.addTextToXMLElement(FCountryName, T);
                result.appendChild(T);
            } else
            {
                Formatter.appendElementWithText(result, T, FCountryName, (short)0);
            }
        }
        return result;
    }

    public String getCity()
    {
        String result = "";
        result = FCity;
        return result;
    }

    /**
     * Stores the value as given, including null, which isEmpty and saveToXML then treat as an
     * absent part.
     */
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

    public TElXMLSignatureProductionPlace()
    {
    }

    /**
     * Builds the three-argument instance directly whatever cls is. create finds this method by its
     * exact name and parameter list, so both must stay as they are.
     */
    public static TElXMLSignatureProductionPlace create__fpcvirtualclassmethod__(Class<? extends TElXMLSignatureProductionPlace> cls, short AVersion, String AName, boolean SupportedV141)
    {
        TElXMLSignatureProductionPlace result = null;
        result = new TElXMLSignatureProductionPlace(AVersion, AName, SupportedV141);
        return result;
    }

    public static TElXMLSignatureProductionPlace create(Class<? extends TElXMLSignatureProductionPlace> cls, short AVersion, String AName, boolean SupportedV141)
    {
        TElXMLSignatureProductionPlace result = null;
        // Empty holder that receives the resolved method through fpcDeepCopy before invoke is
        // called on it.
        VirtualClassMethodPV procVar = new VirtualClassMethodPV();
        // resolves the virtual class constructor by name through reflection
        (new VirtualClassMethodPV(cls, "create__fpcvirtualclassmethod__", new Class[]{Class.class, short.class, String.class, boolean.class})).fpcDeepCopy(procVar);
        result = procVar.invoke(AVersion, AName, SupportedV141);
        return result;
    }

    static 
    {
        fpc_init_typed_consts_helper();
    }

    public static void fpc_init_typed_consts_helper()
    {
    }

    private static final class VirtualClassMethodPV extends FpcBaseProcVarType
    {

        public VirtualClassMethodPV(Object inst, String methodName, Class[] argTypes)
        {
            super(inst, methodName, argTypes);
        }

        public VirtualClassMethodPV(TMethod meth)
        {
            super(meth);
        }

        public VirtualClassMethodPV()
        {
        }

        /**
         * Boxes the version and the flag for the untyped call, then casts the returned object back
         * to this class.
         */
        public final TElXMLSignatureProductionPlace invoke(short AVersion, String AName, boolean SupportedV141)
        {
            TElXMLSignatureProductionPlace result = null;
            result = (TElXMLSignatureProductionPlace)invokeObjectFunc(new Object[]{
                Short.valueOf(AVersion), AName, Boolean.valueOf(SupportedV141)
            });
            return result;
        }
    }
}
