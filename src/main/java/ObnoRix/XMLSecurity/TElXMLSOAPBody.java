/*
 * Represents a SOAP Body element and keeps a TElXMLSOAPBodyEntry for each child element of the
 * loaded DOM element. loadFromXML first runs the base load and then reloadEntries, which rebuilds
 * the entry list from FXMLElement; clear and Destroy free the entries. The static create methods
 * dispatch by name to a create__fpcvirtualclassmethod__ method on the class passed in, while the
 * versions declared here ignore that class and build a plain TElXMLSOAPBody.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.FpcBaseProcVarType;

public class TElXMLSOAPBody extends TElXMLSOAPElement
{
    ArrayList FEntries;

    	/**
    	 * Frees every entry and nils its slot before emptying the list.
    	 */
    	final void clearEntries()
	{
		int i = 0;
		for (i = 0; i<=FEntries.getCount() - 1; i++)
		{
			((TElXMLSOAPBodyEntry)(FEntries.getItem(i))).Free();
			FEntries.setItem(i, null);
		}
		FEntries.clear();
	}
	public final TElXMLSOAPBodyEntry getEntry(int Index)
	{
		TElXMLSOAPBodyEntry result = null;
		// Valid indexes run from 0 to getEntryCount() - 1.
		if ((Index < 0) || (FEntries.getCount() <= Index))
			throw new EElXMLSOAPError(724995, "Index out of bounds (%d).", Index);
		result = (TElXMLSOAPBodyEntry)(FEntries.getItem(Index));
		return result;
	}
	public final int getEntryCount()
	{
		int count = 0;
		int result = 0;
		result = FEntries.getCount();
		return result;
	}

    public TElXMLSOAPBody(short AVersion, String ANamespaceURI)
    {
        // The element name defaults to "Body" when none is given.
        super(AVersion, ANamespaceURI, "Body");
        FEntries = new ArrayList();
    }

    public TElXMLSOAPBody(short AVersion, String ANamespaceURI, String AName)
    {
        super(AVersion, ANamespaceURI, AName);
        FEntries = new ArrayList();
    }

    public TElXMLSOAPBody(TElXMLDOMElement ParentElement, short AVersion, String ANamespaceURI)
    {
        // This overload passes null for BeforeChild and uses the name "Body".
        super(ParentElement, null, AVersion, ANamespaceURI, "Body");
        FEntries = new ArrayList();
    }

    public TElXMLSOAPBody(TElXMLDOMElement ParentElement, TElXMLDOMElement BeforeChild, short AVersion, String ANamespaceURI, String AName)
    {
        super(ParentElement, BeforeChild, AVersion, ANamespaceURI, AName);
        FEntries = new ArrayList();
    }

    public TElXMLSOAPBody()
    {
    }

    @Override
    public void Destroy()
    {
        // clear frees the entries and runs the base clear while the list still exists; the list
        // itself is released afterwards.
        clear();
        Object[] list = new Object[] { FEntries };
        SBUtils.freeAndNil(list);
        FEntries = (ArrayList)list[0];
        super.Destroy();
    }

    @Override
    public void clear()
    {
        // Base state is cleared first, then the entries.
        super.clear();
        clearEntries();
    }

    public final void reloadEntries()
    {
        TElXMLDOMNode Node;
        TElXMLSOAPBodyEntry Entry;
        
        Node= null;
        Entry = null;
        // Old entries are freed first, so stale entries never mix with new ones; a failure partway
        // still leaves the entries loaded before it.
        clearEntries();
        
        // Calling this before an element is loaded throws, with the entry list already empty.
        if (FXMLElement == null)
        	throw new EElXMLSOAPError(729102, "Body element is not loaded");
        
        Node = ((TElXMLDOMNode)FXMLElement).getFirstChild();
        
        while (Node != null)
        {
            // 1 = element node
            if (Node.getNodeType() == 1)
            {
                // Each entry is created with this body's namespace URI.
                Entry = new TElXMLSOAPBodyEntry(FNamespaceURI);
                
                // If loading fails, the entry not yet added is freed before the exception
                // propagates; entries added earlier stay in the list.
                try
                {
                    Entry.loadFromXML((TElXMLDOMElement)Node);
                    FEntries.add(Entry);
                }
                catch (Throwable e)
                {
                    Object[] entry = new Object[] { Entry };
                    SBUtils.freeAndNil(entry);
                    Entry = (TElXMLSOAPBodyEntry)entry[0];
                    throw e;
                }
            }
            Node = Node.getNextSibling();
        }
    }

    @Override
    public void loadFromXML(TElXMLDOMElement Element)
    {
        // reloadEntries reads FXMLElement, so it runs only after the base load.
        super.loadFromXML(Element);
        reloadEntries();
    }

    static public TElXMLSOAPBody create__fpcvirtualclassmethod__(Class<? extends TElXMLSOAPBody> c, short AVersion, String ANamespaceURI, String AName)
    {
        TElXMLSOAPBody result = null;
        // Ignores c and always builds a TElXMLSOAPBody.
        result = new TElXMLSOAPBody(AVersion, ANamespaceURI, AName);
        return result;
    }

    static public TElXMLSOAPBody create(Class<? extends TElXMLSOAPBody> c, short AVersion, String ANamespaceURI, String AName)
    {
        // virtual class method: resolved by name on the given class
        CreateByNameCall call = new CreateByNameCall(c, "create__fpcvirtualclassmethod__",
                new Class[] { Class.class, short.class, String.class, String.class });
        // c serves as the instance for the name lookup, and the listed parameter types mirror the
        // matching create__fpcvirtualclassmethod__ overload.
        TElXMLSOAPBody result = null;
        result = call.invoke(AVersion, ANamespaceURI, AName);
        return result;
    }

    static public TElXMLSOAPBody create__fpcvirtualclassmethod__(Class<? extends TElXMLSOAPBody> c, TElXMLDOMElement ParentElement, TElXMLDOMElement BeforeChild, short AVersion, String ANamespaceURI, String AName)
    {
        TElXMLSOAPBody result = null;
        // Ignores c and forwards every other argument to the five-argument constructor.
        result = new TElXMLSOAPBody(ParentElement, BeforeChild, AVersion, ANamespaceURI, AName);
        return result;
    }

    static public TElXMLSOAPBody create(Class<? extends TElXMLSOAPBody> c, TElXMLDOMElement ParentElement, TElXMLDOMElement BeforeChild, short AVersion, String ANamespaceURI, String AName)
    {
        // virtual class method: resolved by name on the given class
        CreateInParentCall call = new CreateInParentCall(c, "create__fpcvirtualclassmethod__",
                new Class[] { Class.class, TElXMLDOMElement.class, TElXMLDOMElement.class, short.class, String.class, String.class });
        // Same dispatch as the name-only create, with the parent and before-child elements
        // forwarded as well.
        TElXMLSOAPBody result = null;
        result = call.invoke(ParentElement, BeforeChild, AVersion, ANamespaceURI, AName);
        return result;
    }

    /**
     * Typed wrapper over FpcBaseProcVarType for the name-only factory: invoke boxes the arguments
     * into an Object array and casts the returned object to TElXMLSOAPBody.
     */
    private static final class CreateByNameCall extends FpcBaseProcVarType
    {
        public CreateByNameCall(Object inst, String methodName, Class[] argTypes)
        {
            super(inst, methodName, argTypes);
        }

        public final TElXMLSOAPBody invoke(short AVersion, String ANamespaceURI, String AName)
        {
            TElXMLSOAPBody result = null;
            result = (TElXMLSOAPBody)invokeObjectFunc(new Object[] { AVersion, ANamespaceURI, AName });
            return result;
        }
    }

    /**
     * Same wrapper for the factory overload that takes a parent element and a before-child
     * element.
     */
    private static final class CreateInParentCall extends FpcBaseProcVarType
    {
        public CreateInParentCall(Object inst, String methodName, Class[] argTypes)
        {
            super(inst, methodName, argTypes);
        }

        public final TElXMLSOAPBody invoke(TElXMLDOMElement ParentElement, TElXMLDOMElement BeforeChild, short AVersion, String ANamespaceURI, String AName)
        {
            TElXMLSOAPBody result = null;
            result = (TElXMLSOAPBody)invokeObjectFunc(new Object[] { ParentElement, BeforeChild, AVersion, ANamespaceURI, AName });
            return result;
        }
    }
}
