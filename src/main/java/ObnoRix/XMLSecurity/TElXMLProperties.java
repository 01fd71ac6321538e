/*
 * Reads and writes a container element named FNamePrefix plus "Properties", which holds an
 * optional Id and a list of FNamePrefix plus "Property" children, each kept as a TElXMLProperty.
 * loadFromXML clears the current state, checks the element and wraps each matching child, keeping
 * a reference to the DOM element rather than copying it. saveToXML builds fresh elements in
 * FNamespaceURI and deep-clones each property's child nodes into them. The list owns its
 * TElXMLProperty objects: clear, delete and Destroy free them, so a property passed to add or
 * insert must not be freed elsewhere.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.EElXMLError;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.system;

public class TElXMLProperties extends TElXMLCustomElement
{
    /**
     * Prepended to "Properties" and "Property" both when matching and when creating local names;
     * for example a prefix "X" gives "XProperties" and "XProperty".
     */
    protected String FNamePrefix;
    /**
     * A loaded element or child is accepted when its namespace URI equals FNamespaceURI or its
     * prefix equals FPrefix; saving uses only the namespace URI.
     */
    protected String FNamespaceURI;
    protected String FPrefix;
    protected String FID;
    /**
     * Owned TElXMLProperty instances in document order; clearProperties and delete free them.
     */
    protected ArrayList FProperies = new ArrayList();
    
    	/**
    	 * Frees every property and nils its slot before emptying the list, so no freed object
    	 * stays reachable through the list.
    	 */
    	protected final void clearProperties()
	{
		int i = 0;
		for (i = 0; i<=FProperies.getCount() - 1; i++)
		{
			((TElXMLProperty)(FProperies.getItem(i))).Free();
			FProperies.setItem(i, null);
		}
		FProperies.clear();
	}
	public final int getCount()
	{
		int count = 0;
		int result = 0;
		result = FProperies.getCount();
		return result;
	}
	public final TElXMLProperty getPropery(int Index)
	{
		TElXMLProperty result = null;
		// Valid indexes run from 0 to getCount() - 1; anything else throws before the list is
		// touched.
		if ((Index < 0) || (getCount() <= Index))
			throw new EElXMLError(724995, "Index out of bounds (%d).", Index);
		result = (TElXMLProperty)(FProperies.getItem(Index));
		return result;
	}

    @Override
    public void Destroy()
    {
        // Items are freed first because the list reference is released right after.
        clearProperties();
        // Each field is wrapped in a one-element array so the helper can write its new value back,
        // which is then copied into the field.
        Object[] list = new Object[] { FProperies };
        SBUtils.freeAndNil(list);
        FProperies = (ArrayList)list[0];
        String[] str = new String[] { FID };
        SBUtils.releaseString(str);
        FID = str[0];
        str = new String[] { FNamePrefix };
        SBUtils.releaseString(str);
        FNamePrefix = str[0];
        str = new String[] { FNamespaceURI };
        SBUtils.releaseString(str);
        FNamespaceURI = str[0];
        str = new String[] { FPrefix };
        SBUtils.releaseString(str);
        FPrefix = str[0];
        super.Destroy();
    }

    public final boolean isEmpty()
    {
        boolean result = false;
        // Target values play no part: an object with a null or empty Id and no properties counts
        // as empty.
        result = (FID == null ? 0 : FID.length()) == 0 && FProperies.getCount() == 0;
        return result;
    }

    @Override
    public void loadFromXML(TElXMLDOMElement Element)
    {
        TElXMLDOMNode Node;
        TElXMLDOMElement T;
        TElXMLProperty Prop;
        String[] name;
        
        Node = null;
        T = null;
        Prop = null;
        // Clearing happens before the null check, so even a null element discards the previous
        // properties and Id.
        clear();
        if (Element == null)
            throw new EElXMLError(725003, "No XML element available.");
        
        name = new String[] { "" };
        system.fpc_unicodestr_concat(name, FNamePrefix, "Properties");
        // The root must have local name FNamePrefix plus "Properties" and match either by
        // namespace URI or, failing that, by prefix; a nonzero compare result here means the
        // strings differ.
        if ((system.fpc_unicodestr_compare_equal(((TElXMLDOMNode)Element).getLocalName(), name[0]) != 0) || 
            ((system.fpc_unicodestr_compare_equal(((TElXMLDOMNode)Element).getNamespaceURI(), FNamespaceURI) != 0) && 
                (system.fpc_unicodestr_compare_equal(((TElXMLDOMNode)Element).getPrefix(), FPrefix) != 0)))
            	throw new EElXMLError(725009, "Invalid XML element.");
        
        FXMLElement = Element;
        FID = Element.getAttribStrings("Id");
        Node = ((TElXMLDOMNode)Element).getFirstChild();
        
        // Walks every child in order: elements in the expected namespace or prefix must be
        // Property elements, text and comment nodes are skipped, and any other node, including an
        // element from another namespace, throws.
        while (Node != null)
        {
            // 1 = element node
            if ((((Node.getNodeType() == 1) && 
                ((system.fpc_unicodestr_compare_equal(Node.getNamespaceURI(), FNamespaceURI) == 0) || 
                    (system.fpc_unicodestr_compare_equal(Node.getPrefix(), FPrefix) == 0))))==true)
            {
                name = new String[] { "" };
                system.fpc_unicodestr_concat(name, FNamePrefix, "Property");
                if (system.fpc_unicodestr_compare_equal(Node.getLocalName(), name[0]) != 0)
                	throw new EElXMLError(725009, "Invalid XML element.");
                
                // The property keeps a reference to the child element itself; OwnPropertyNode
                // stays false, so freeing the property leaves the DOM node alone.
                T = (TElXMLDOMElement)Node;
                Prop = new TElXMLProperty();
                Prop.setID(T.getAttribStrings("Id"));
                Prop.setTarget(T.getAttribStrings("Target"));
                Prop.setPropertyNode(T);
                add(Prop);
            }else
            {
                // 3 = text node, 8 = comment node
                if (((Node.getNodeType() != 3) && 
                    (Node.getNodeType() != 8))==true)
                		throw new EElXMLError(725008, "Invalid XML node.");
            }
            Node = Node.getNextSibling();
        }
    }

    @Override
    public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
    {
        TElXMLDOMElement result = null;
        int i = 0;
        TElXMLDOMElement T;
        TElXMLDOMNode Node;
        String[] name;
        
        T = null;
        Node = null;
        name = new String[] { "" };
        system.fpc_unicodestr_concat(name, FNamePrefix, "Properties");
        // Saving always uses FNamespaceURI; FPrefix is not applied to created names.
        result = Document.createElementNS(FNamespaceURI, name[0]);
        FXMLElement = result;
        
        // Id is written only when non-empty, so a null or empty Id produces no attribute.
        if ((FID == null ? 0 : FID.length()) > 0)
            result.setAttribStrings("Id", FID);
        
        for (i = 0; i<=FProperies.getCount() - 1; i++)
        {
            name = new String[] { "" };
            system.fpc_unicodestr_concat(name, FNamePrefix, "Property");
            T = Document.createElementNS(FNamespaceURI, name[0]);
            
            if ((((TElXMLProperty)(FProperies.getItem(i))).getID() == null ? 0 : ((TElXMLProperty)(FProperies.getItem(i))).getID().length()) > 0)
                T.setAttribStrings("Id", ((TElXMLProperty)(FProperies.getItem(i))).getID()); 
            
            // Target is written unconditionally, even when it is empty.
            T.setAttribStrings("Target", ((TElXMLProperty)(FProperies.getItem(i))).getTarget());
            
            if (((TElXMLProperty)(FProperies.getItem(i))).getPropertyNode() != null)
            {
                // Only the children of the stored element are deep-cloned into Document, so the
                // source DOM is untouched and the new Property element carries just the Id and
                // Target set here.
                Node = ((TElXMLDOMNode)((TElXMLProperty)(FProperies.getItem(i))).getPropertyNode()).getFirstChild();
                
                while (Node != null)
                {
                    ((TElXMLDOMNode)T).appendChild(Node.cloneNode(true, Document));
                    Node = Node.getNextSibling();
                }
            }
            
            // A formatter, when given, does the appending; otherwise plain appendChild is used.
            if (Formatter != null)
                Formatter.appendElement(result, T);
            else
                ((TElXMLDOMNode)result).appendChild(T);
        }
        return result;
    }
    
    	public final int add(TElXMLProperty AProperty)
	{
		int result = 0;
		// A null property is rejected with -1 instead of an index; otherwise the list's add result
		// is returned.
		if (AProperty == null)
			result = -1;
		else
		{		result = FProperies.add(AProperty);
		}
		return result;
	}
	public final void insert(int Index, TElXMLProperty AProperty)
	{
		// A null property is ignored silently; the index is not checked here, so range handling is
		// left to the list.
		if (AProperty != null)
			FProperies.insert(Index, AProperty);
	}
	public final void delete(int Index)
	{
		if ((Index < 0) || (getCount() <= Index))
			throw new EElXMLError(724995, "Index out of bounds (%d).", Index);
		((TElXMLProperty)(FProperies.getItem(Index))).Free();
		FProperies.removeAt(Index);
	}
	@Override
	public void clear()
	{
		clearProperties();
		// Resets the Id to SBXMLDefs.EmptyXMLString; FXMLElement is not cleared here.
		FID = SBXMLDefs.EmptyXMLString;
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
}
