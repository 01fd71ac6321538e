/*
 * Models an ObjectIdentifier element that holds an identifier string, a qualifier code, an
 * optional description and a list of documentation reference strings. loadFromXML first calls
 * clear. It then checks the element's local name and namespace against FName and FNamespaceURI and
 * fills the fields from the Identifier, Description and DocumentationReferences children.
 * saveToXML builds the same structure in a document, either by plain appends or through a
 * formatter. Both methods store the element they handled in FXMLElement. The static create builds
 * a proc-var from the given class and a method name, then invokes it to obtain a new instance.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStringList;
import ObnoRix.XML.EElXMLAdESError;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

public class TElXMLObjectIdentifier extends TElXMLAdESElement
{
    /**
     * Holds the text of the Identifier child. saveToXML always writes that child, even when this
     * string is empty.
     */
    protected String FIdentifier;
    // 1 = no qualifier, 2 = OIDAsURN, 3 = OIDAsURI
    protected short  FIdentifierQualifier;
    /**
     * saveToXML writes a Description child only when this string is non-empty.
     */
    protected String FDescription;
    /**
     * This object owns the list and frees it in Destroy. saveToXML writes each entry as one
     * DocumentationReference child, in list order.
     */
    protected TElStringList FDocumentationReferences;

    public TElXMLObjectIdentifier(short AVersion)
    {
        // Default element name; SupportedV141 is passed as false.
        super(AVersion, "ObjectIdentifier", false);
        FIdentifier = SBXMLDefs.EmptyXMLString;
        FIdentifierQualifier = 1;
        FDescription = SBXMLDefs.EmptyXMLString;
        FDocumentationReferences = new TElStringList();
    }

    public TElXMLObjectIdentifier(short AVersion, String AName)
    {
        super(AVersion, AName, false);
        FIdentifier = SBXMLDefs.EmptyXMLString;
        FIdentifierQualifier = 1;
        FDescription = SBXMLDefs.EmptyXMLString;
        FDocumentationReferences = new TElStringList();
    }

    public TElXMLObjectIdentifier(short AVersion, String AName, boolean SupportedV141)
    {
        super(AVersion, AName, SupportedV141);
        FIdentifier = SBXMLDefs.EmptyXMLString;
        FIdentifierQualifier = 1;
        FDescription = SBXMLDefs.EmptyXMLString;
        FDocumentationReferences = new TElStringList();
    }

    @Override
    public void Destroy() {
        // The helpers take a one-element array so they can write the field's new value back, and
        // each field is then reassigned from that slot.
        Object[] temp = new Object[1];
        temp[0] = FDocumentationReferences;
        SBUtils.freeAndNil(temp);
        FDocumentationReferences = (TElStringList)temp[0];

        String[] temp2 = {""};
        temp2[0] = FIdentifier;
        SBUtils.releaseString(temp2);
        FIdentifier = temp2[0];

        temp2[0] = FDescription;
        SBUtils.releaseString(temp2);
        FDescription = temp2[0];
        super.Destroy();
    }

    @Override
    public void assign(TElXMLAdESElement Source)
    {
        // instanceof is also false for null, so a null Source raises the same error before any
        // field is touched.
        if (!(Source instanceof TElXMLObjectIdentifier))
            throw new EElXMLAdESError(726275, "Invalid type cast");
        super.assign(Source);
        FIdentifier = ((TElXMLObjectIdentifier)Source).FIdentifier;
        FIdentifierQualifier = ((TElXMLObjectIdentifier)Source).FIdentifierQualifier;
        FDescription = ((TElXMLObjectIdentifier)Source).FDescription;
        // The references pass through getText/setText into this object's own list, so the two
        // objects do not share one list instance.
        FDocumentationReferences.setText(((TElXMLObjectIdentifier)Source).FDocumentationReferences.getText());
    }

    public void clear() {
        super.clear();
        FIdentifier = SBXMLDefs.EmptyXMLString;
        FIdentifierQualifier = 1;
        FDescription = SBXMLDefs.EmptyXMLString;
        FDocumentationReferences.clear();
    }

    /**
     * The qualifier is not considered, so an object with an empty identifier and qualifier 2 still
     * counts as empty. A null string counts as length 0.
     */
    public boolean isEmpty() {
        boolean result = false;
        result = ((FIdentifier == null ? 0 : FIdentifier.length()) == 0) && ((FDescription == null ? 0 : FDescription.length()) == 0) && (FDocumentationReferences.getCount() == 0);
        return result;
    }

    public void loadFromXML(TElXMLDOMElement Element) {
        String ss = "";
        Object tmpObject;
        TElXMLDOMElement tmpElement;
        TElXMLDOMNode node;

        tmpElement = null;
        node = null;
        // Clearing first means any child missing from the XML leaves its default value. If a later
        // check throws, the object is left cleared or partly filled.
        clear();
        tmpObject = (Object)Element;
        if (tmpObject == null)
            throw new EElXMLAdESError(725003, "No XML element available.");

        // fpc_unicodestr_compare_equal yields 0 on equality. The local name is compared in lower
        // case, but the namespace URI must match exactly.
        if ((!(tmpObject instanceof TElXMLDOMElement)) || ((system.fpc_unicodestr_compare_equal(SBStrUtils.lowerCase(Element.getLocalName()), SBStrUtils.lowerCase(FName))) != 0) || ((system.fpc_unicodestr_compare_equal(Element.getNamespaceURI(), FNamespaceURI)) != 0))
            throw new EElXMLAdESError(725009, "Invalid XML element.");

        // Set before the children are read, so FXMLElement already points at Element even if
        // parsing throws below.
        FXMLElement = Element;
        try {
            tmpElement = SBXMLSec.findChildElementXAdES(Element, "Identifier", FNamespaceURI);
            if (tmpElement != null) {
                FIdentifier = SBXMLUtils.getStrictTextFromXMLElement(tmpElement);
                // The attribute is trimmed and lowercased, so " OIDAsURN " maps to 2 and
                // "oidasuri" maps to 3. Any other non-empty value throws.
                ss = SBStrUtils.lowerCase(SBStrUtils.stringTrim(tmpElement.getAttribStrings("Qualifier")));
                // A missing or blank Qualifier attribute gives code 1.
                if ((ss == null ? 0 : ss.length()) != 0) {
                    if ((system.fpc_unicodestr_compare_equal(ss, "oidasurn")) == 0)
                        FIdentifierQualifier = 2;
                    else if ((system.fpc_unicodestr_compare_equal(ss, "oidasuri")) == 0)
                        FIdentifierQualifier = 3;
                    else
                        throw new EElXMLAdESError(726276, "Qualifier type not supported.");
                } else
                    FIdentifierQualifier = 1;
            }

            tmpElement = SBXMLSec.findChildElementXAdES(Element, "Description", FNamespaceURI);
            if (tmpElement != null)
                FDescription = SBXMLUtils.getStrictTextFromXMLElement(tmpElement);

            tmpElement = SBXMLSec.findChildElementXAdES(Element, "DocumentationReferences", FNamespaceURI);
            if (tmpElement != null) {
                // Only direct children are scanned. Node type 1 is a DOM element node, and other
                // nodes or differently named elements are skipped. Names are matched in lower
                // case.
                node = tmpElement.getFirstChild();
                while (node != null) {
                    if ((node.getNodeType() == 1) && ((system.fpc_unicodestr_compare_equal(SBStrUtils.lowerCase(node.getLocalName()), "documentationreference")) == 0))
                        FDocumentationReferences.add(SBXMLUtils.getStrictTextFromXMLElement((TElXMLDOMElement)node));

                    node = node.getNextSibling();
                }
            }

        } finally {
            // The finally block runs on the error paths too, so ss is always passed to
            // releaseString.
            String[] ss_2 = {""};
            ss_2[0] = ss;
            SBUtils.releaseString(ss_2);
            ss = ss_2[0];
        }
    }

    public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter) {
        TElXMLDOMElement result = null;
        TElXMLDOMElement tmpElement = null;
        Object tmpObject;
        TElXMLDOMElement refElement;

        refElement = null;
        tmpObject = (Object)Document;
        if (tmpObject == null)
            throw new EElXMLAdESError(725002, "No XML document available.");

        // The root is created and stored in FXMLElement before the qualifier check, so an invalid
        // qualifier throws after FXMLElement has already changed.
        result = Document.createElementNS(FNamespaceURI, FName);
        FXMLElement = result;
        tmpElement = Document.createElementNS(FNamespaceURI, "Identifier");
        // qualifier 1 writes no Qualifier attribute
        if (FIdentifierQualifier != 1) {
            // Codes outside 1 to 3, for example 4 set through setIdentifierQualifier, reach the
            // default branch and throw.
            switch (FIdentifierQualifier) {
                case 2:
                    tmpElement.setAttribStrings("Qualifier", "OIDAsURN");
                    break;
                case 3:
                    tmpElement.setAttribStrings("Qualifier", "OIDAsURI");
                    break;
                default:
                    throw new EElXMLAdESError(726276, "Qualifier type not supported.");
            }
        }

        // Without a formatter, text is added and the child appended directly. With one,
        // appendElementWithText is given the parent, child and text.
        if (Formatter == null) {
            SBXMLUtils.addTextToXMLElement(FIdentifier, tmpElement);
            ((TElXMLDOMNode)result).appendChild(tmpElement);
        } else
            Formatter.appendElementWithText(result, tmpElement, FIdentifier, (short) 0);

        if ((FDescription == null ? 0 : FDescription.length()) > 0) {
            tmpElement = Document.createElementNS(FNamespaceURI, "Description");
            if (Formatter == null) {
                SBXMLUtils.addTextToXMLElement(FDescription, tmpElement);
                ((TElXMLDOMNode)result).appendChild(tmpElement);
            } else
                Formatter.appendElementWithText(result, tmpElement, FDescription, (short) 0);

        }

        if (FDocumentationReferences.getCount() > 0) {
            tmpElement = Document.createElementNS(FNamespaceURI, "DocumentationReferences");
            // With a formatter, push(result) comes before the reference children are added and
            // pop() after them. The wrapper element itself is appended to result only once its
            // children are in place.
            if (Formatter != null)
                Formatter.push(result);

            // The inclusive upper bound of count minus 1 visits every entry once.
            for (int i_1 = 0, stop = FDocumentationReferences.getCount() - 1; i_1 <= stop; i_1++) {
                refElement = Document.createElementNS(FNamespaceURI, "DocumentationReference");
                if (Formatter == null) {
                    SBXMLUtils.addTextToXMLElement(FDocumentationReferences.getString(i_1), refElement);
                    ((TElXMLDOMNode)tmpElement).appendChild(refElement);
                } else
                    Formatter.appendElementWithText(tmpElement, refElement, FDocumentationReferences.getString(i_1), (short) 0);
            }

            if (Formatter == null)
                ((TElXMLDOMNode)result).appendChild(tmpElement);
            else {
                Formatter.pop();
                Formatter.appendElement(result, tmpElement);
            }

        }

        return result;
    }

    public String getDescription()
    {
        String result = "";
        result = FDescription;
        return result;
    }

    public void setDescription(String Value)
    {
        FDescription = Value;
    }

    /**
     * Returns the owned list itself, so callers change this object's references directly.
     */
    public TElStringList getDocumentationReferences()
    {
        TElStringList result = null;
        result = FDocumentationReferences;
        return result;
    }

    public String getIdentifier()
    {
        String result = "";
        result = FIdentifier;
        return result;
    }

    public void setIdentifier(String Value)
    {
        FIdentifier = Value;
    }

    public short getIdentifierQualifier()
    {
        short result = 0;
        result = FIdentifierQualifier;
        return result;
    }

    /**
     * No range check here. A value other than 1, 2 or 3 only fails when saveToXML runs.
     */
    public void setIdentifierQualifier(short Value)
    {
        FIdentifierQualifier = Value;
    }


    /**
     * Sets the same field defaults as the other constructors.
     */
    public TElXMLObjectIdentifier() {
        FIdentifier = SBXMLDefs.EmptyXMLString;
        FIdentifierQualifier = 1;
        FDescription = SBXMLDefs.EmptyXMLString;
        FDocumentationReferences = new TElStringList();
		
    }

/**
 * Always constructs a TElXMLObjectIdentifier and does not read c.
 */
static public TElXMLObjectIdentifier create__fpcvirtualclassmethod__(Class<? extends TElXMLObjectIdentifier> c, short AVersion, String AName, boolean SupportedV141)
    {
        Object tmpObject = null;
        TElXMLObjectIdentifier result = new TElXMLObjectIdentifier(AVersion, AName, SupportedV141);
        return result;
    }

/**
 * Builds a proc-var from c and the method name, copies it into procVar1 with fpcDeepCopy, and
 * invokes that copy with the three constructor arguments.
 */
static public TElXMLObjectIdentifier create(Class<? extends TElXMLObjectIdentifier> c, short AVersion, String AName, boolean SupportedV141)
    {
            Class[] argsTypes = { Class.class, short.class, String.class, boolean.class };
            VirtualClassMethodProcVar procVar1 = new VirtualClassMethodProcVar();
            VirtualClassMethodProcVar procVar2 = null;

            // resolved by name so that the class's virtual constructor is used
            procVar2 = new VirtualClassMethodProcVar(c, "create__fpcvirtualclassmethod__", argsTypes);
            procVar2.fpcDeepCopy(procVar1);

            return procVar1.invoke(AVersion, AName, SupportedV141);
        }

    /**
     * Boxes the three arguments, passes them to invokeObjectFunc and casts the result back to
     * TElXMLObjectIdentifier.
     */
    static private final class VirtualClassMethodProcVar extends FpcBaseProcVarType {
        public VirtualClassMethodProcVar(Object inst, String methodName, Class[] argTypes) {
            super(inst, methodName, argTypes);
        }
        public VirtualClassMethodProcVar(final TMethod meth) {
            super(meth);
        }
        public VirtualClassMethodProcVar() {
            super();
        }

            final public TElXMLObjectIdentifier invoke(short AVersion, String AName, boolean SupportedV141)
            {
                TElXMLObjectIdentifier result = null;
                Object[] prms = { AVersion, AName, SupportedV141 };
                result = (TElXMLObjectIdentifier)invokeObjectFunc(prms);
                return result;
            }
    }

static public void fpc_init_typed_consts_helper()
    {
    }

static {
        // The class initializer calls the empty typed-constant helper.
        fpc_init_typed_consts_helper();
    }
}
