/*
 * Holds one property's Id, Target and DOM element, and FOwnPropertyNode decides whether that
 * element is freed along with it.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBUtils;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.TElXMLDOMElement;

import org.freepascal.rtl.TObject;

public class TElXMLProperty extends TObject
{
    protected String FID;
    protected String FTarget;
    protected TElXMLDOMElement FPropertyNode;
    /**
     * False by default, so a node set through setPropertyNode is only referenced; setting it to
     * true hands the element's lifetime to this object.
     */
    protected boolean FOwnPropertyNode;
    
    
    public TElXMLProperty()
    {
        super();
        FID = SBXMLDefs.EmptyXMLString;
        FTarget = SBXMLDefs.EmptyXMLString;
        FPropertyNode = null;
        FOwnPropertyNode = false;
    }

    @Override
    public void Destroy()
    {
        // A node that is not owned is only dropped; an owned one is freed through freeAndNil.
        if (!FOwnPropertyNode)
            FPropertyNode = null;
        else
        {
            Object[] node = new Object[] { FPropertyNode };
            SBUtils.freeAndNil(node);
            FPropertyNode = (TElXMLDOMElement)node[0];
        }
        
        // Each string is wrapped in a one-element array so the helper can write the released value
        // back into the field.
        String[] str = new String[] { FID };
        SBUtils.releaseString(str);
        FID = str[0];
        str = new String[] { FTarget };
        SBUtils.releaseString(str);
        FTarget = str[0];
        super.Destroy();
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
	public String getTarget()
	{
		String result = "";
		result = FTarget;
		return result;
	}
	public void setTarget(String value)
	{
		FTarget = value;
	}
	public TElXMLDOMElement getPropertyNode()
	{
		TElXMLDOMElement result = null;
		result = FPropertyNode;
		return result;
	}
	public void setPropertyNode(TElXMLDOMElement value)
	{
		FPropertyNode = value;
	}
	public boolean getOwnPropertyNode()
	{
		boolean result = false;
		result = FOwnPropertyNode;
		return result;
	}
	public void setOwnPropertyNode(boolean value)
	{
		FOwnPropertyNode = value;
	}

}
