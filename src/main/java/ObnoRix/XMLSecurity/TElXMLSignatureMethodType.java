/*
 * Holds the algorithm URI, an optional HMAC output length and an optional parameter object of an
 * XML signature SignatureMethod element, and converts them to and from DOM elements. loadFromXML
 * clears all state and checks the element, then fills the three values from the Algorithm
 * attribute and from known child elements. saveToXML rebuilds an element and writes only the
 * values that are set. The parameter object is shared state: clear, Destroy and each load pass it
 * to freeAndNil. At most one object, a TElXMLGOSTR3411Parameters or a TElXMLRSAPSSParameters, is
 * kept at a time.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.EElXMLError;
import ObnoRix.XML.EElXMLSecurityError;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;

import org.freepascal.rtl.system;

public class TElXMLSignatureMethodType extends TElXMLCustomElement
{
    protected String FAlgorithm = SBXMLDefs.EmptyXMLString;
    /**
     * A value of zero or below means no HMACOutputLength child is written, and it does not stop
     * isEmpty from returning true.
     */
    protected int FHMACOutputLength;
    /**
     * Set either by setParameters or by loadFromXML; whatever is stored here is passed to
     * freeAndNil by clear and by Destroy.
     */
    protected TElXMLAlgorithmParameters FParameters = null;

    public TElXMLSignatureMethodType()
    {
        FHMACOutputLength = 0;
    }

    public void Destroy()
    {
        // The field goes through a one-element array so the helper can replace the reference; the
        // value the helper leaves in the slot is written back.
        Object[] _obj = new Object[1];
        _obj[0] = FParameters;
        SBUtils.freeAndNil(_obj);
        FParameters = (TElXMLAlgorithmParameters)_obj[0];
        String[] _str = new String[1];
        system.fpc_initialize_array_unicodestring(_str, 0);
        _str[0] = FAlgorithm;
        SBUtils.releaseString(_str);
        FAlgorithm = _str[0];
        super.Destroy();
    }

    public void clear()
    {
        Object[] _obj = new Object[1];
        super.clear();
        FAlgorithm = SBXMLDefs.EmptyXMLString;
        FHMACOutputLength = 0;
        _obj[0] = FParameters;
        SBUtils.freeAndNil(_obj);
        FParameters = (TElXMLAlgorithmParameters)_obj[0];
    }

    /**
     * Ignores FParameters, so an instance that holds only parameters still reports empty. For
     * example, algorithm "" with length 0 gives true, and length 20 gives false.
     */
    public final boolean isEmpty()
    {
        boolean result = false;
        int _cnt = 0;
        if(FAlgorithm == null)
            _cnt = 0;
        else
            _cnt = FAlgorithm.length();
        if(_cnt != 0 || FHMACOutputLength > 0)
            result = false;
        else
            result = true;
        return result;
    }

    public void loadFromXML(TElXMLDOMElement Element)
    {
        Object _obj = null;
        TElXMLDOMElement T = null;
        TElXMLDOMElement _elem = null;
        // Runs first, so a failed check below leaves the object cleared, and FParameters is null
        // before the child lookups start.
        clear();
        if(Element == null)
            throw new EElXMLSecurityError(725006, "No XML element available.");
        // Because && binds tighter than ||, the element must be named SignatureMethod and then
        // needs either the xmldsig namespace or the prefix "ds". A correctly named element with
        // prefix ds in another namespace is therefore accepted.
        if(system.fpc_unicodestr_compare_equal(Element.getLocalName(), "SignatureMethod") != 0 || system.fpc_unicodestr_compare_equal(Element.getNamespaceURI(), "http://www.w3.org/2000/09/xmldsig#") != 0 && system.fpc_unicodestr_compare_equal(Element.getPrefix(), "ds") != 0)
            throw new EElXMLSecurityError(725009, "Invalid XML element.");
        super.FXMLElement = Element;
        FAlgorithm = Element.getAttribStrings("Algorithm");
        T = SBXMLSec.findChildElementSig(Element, "HMACOutputLength");
        if(T != null)
            FHMACOutputLength = SBStrUtils.strToInt(SBStrUtils.stringTrim(SBXMLUtils.getStrictTextFromXMLElement(T)));
        _elem = SBXMLUtils.findChildElement(Element, "ParametersR3411", "urn:ietf:params:xml:ns:cpxmlsec", "cpxmlsec");
        if(_elem != null)
        {
            if(FParameters != null)
            {
                if(!(FParameters instanceof TElXMLGOSTR3411Parameters))
                    throw new EElXMLError(725009, "Invalid XML element.");
            } else
            {
                FParameters = new TElXMLGOSTR3411Parameters();
            }
            FParameters.loadFromXML(_elem);
        }
        T = SBXMLUtils.findChildElement(Element, "RSAPSSParams", "http://www.w3.org/2007/05/xmldsig-more#", "pss");
        if(T != null)
        {
            // If a ParametersR3411 child was loaded above, FParameters is already a
            // TElXMLGOSTR3411Parameters here, so an element that carries both kinds of parameter
            // child throws.
            if(FParameters != null)
            {
                if(!(FParameters instanceof TElXMLRSAPSSParameters))
                    throw new EElXMLError(725009, "Invalid XML element.");
            } else
            {
                FParameters = new TElXMLRSAPSSParameters();
            }
            FParameters.loadFromXML(T);
        }
    }

    public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
    {
        TElXMLDOMElement result = null;
        TElXMLDOMElement T = null;
        TElXMLDOMElement _elem = null;
        String s = "";
        Object _obj = null;
        if(Document == null)
            throw new EElXMLSecurityError(725002, "No XML document available.");
        result = Document.createElementNS("http://www.w3.org/2000/09/xmldsig#", "SignatureMethod");
        super.FXMLElement = result;
        int _cnt = 0;
        if(FAlgorithm == null)
            _cnt = 0;
        else
            _cnt = FAlgorithm.length();
        if(_cnt > 0)
            result.setAttribStrings("Algorithm", FAlgorithm);
        // The finally block releases the text of the length even when creating or appending the
        // child throws.
        try
        {
            if(FHMACOutputLength > 0)
            {
                T = Document.createElementNS("http://www.w3.org/2000/09/xmldsig#", "HMACOutputLength");
                s = SBStrUtils.intToStr(FHMACOutputLength);
                // Without a formatter, the text is added and the child appended directly; with a
                // formatter, the formatter does both.
                if(Formatter == null)
                {
                    SBXMLUtils.addTextToXMLElement(s, T);
                    result.appendChild(T);
                } else
                {
                    Formatter.appendElementWithText(result, T, s, (short)0);
                }
            }
        } finally
        {
            String[] _str = new String[1];
            system.fpc_initialize_array_unicodestring(_str, 0);
            _str[0] = s;
            SBUtils.releaseString(_str);
            s = _str[0];
        }
        // Without a formatter, a null result from the parameters' own saveToXML adds no child.
        // With a formatter, the formatter receives the parameters and the document and writes them
        // itself.
        if(FParameters != null)
        {
            if(Formatter == null)
            {
                _elem = FParameters.saveToXML(Document);
                if(_elem != null)
                    result.appendChild(_elem);
            } else
            {
                Formatter.appendElement(result, FParameters, Document);
            }
        }
        return result;
    }

    public String getAlgorithm()
    {
        String result = "";
        result = FAlgorithm;
        return result;
    }

    public void setAlgorithm(String value)
    {
        FAlgorithm = value;
    }

    public int getHMACOutputLength()
    {
        int result = 0;
        result = FHMACOutputLength;
        return result;
    }

    public void setHMACOutputLength(int value)
    {
        FHMACOutputLength = value;
    }

    public TElXMLAlgorithmParameters getParameters()
    {
        TElXMLAlgorithmParameters result = null;
        result = FParameters;
        return result;
    }

    public void setParameters(TElXMLAlgorithmParameters value)
    {
        FParameters = value;
    }

    static 
    {
        fpc_init_typed_consts_helper();
    }

    public static void fpc_init_typed_consts_helper()
    {
    }
}
