package ObnoRix.XML;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.XMLConstants;

import org.apache.xml.security.c14n.Canonicalizer;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class TElXMLDOMElement extends TElXMLDOMNode
{
	static
	{
		org.apache.xml.security.Init.init();
	}

	protected TElXMLDOMElement(Element AElement)
	{
		super(AElement);
	}

	/** The attribute's value, empty when absent. */
	public String getAttribStrings(String Name)
	{
		return ((Element)FNode).getAttribute(Name);
	}

	public void setAttribStrings(String Name, String Value)
	{
		if (Name.equals("xmlns") || Name.startsWith("xmlns:"))
			((Element)FNode).setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, Name, Value);
		else if (Name.indexOf(':') > 0)
		{
			String prefix = Name.substring(0, Name.indexOf(':'));
			String uri = prefix.equals(XMLConstants.XML_NS_PREFIX) ? XMLConstants.XML_NS_URI : FNode.lookupNamespaceURI(prefix);
			if (uri != null)
				((Element)FNode).setAttributeNS(uri, Name, Value);
			else
				((Element)FNode).setAttribute(Name, Value);
		}
		else
			((Element)FNode).setAttributeNS(null, Name, Value);
	}

	public void setAttributeNS(String NamespaceURI, String QualifiedName, String Value)
	{
		((Element)FNode).setAttributeNS(NamespaceURI, QualifiedName, Value);
	}

	public TElXMLDOMNamedNodeMap getAttributes()
	{
		return new TElXMLDOMNamedNodeMap(FNode.getAttributes());
	}

	/** Appends a child; with Adopt a node of another document is moved into this one first. */
	public TElXMLDOMNode appendChild(TElXMLDOMNode NewChild, boolean Adopt)
	{
		if (Adopt && NewChild.FNode.getOwnerDocument() != FNode.getOwnerDocument())
			FNode.getOwnerDocument().adoptNode(NewChild.FNode);
		return appendChild(NewChild);
	}

	/** Position of this element among its parent's children. */
	public int getRelativeIndex()
	{
		int i = 0;
		for (Node n = FNode.getPreviousSibling(); n != null; n = n.getPreviousSibling())
			i++;
		return i;
	}

	/**
	 * The canonical form of this element: 1 C14N, 2 C14N with comments, 3 exclusive C14N,
	 * 4 exclusive C14N with comments, 5 C14N 1.1, 6 C14N 1.1 with comments.
	 */
	public String getOuterXMLCanonical(short Method)
	{
		return canonicalize(this, canonicalizationURI(Method), null);
	}

	static String canonicalizationURI(short Method)
	{
		switch (Method)
		{
			case 2:
				return Canonicalizer.ALGO_ID_C14N_WITH_COMMENTS;
			case 3:
				return Canonicalizer.ALGO_ID_C14N_EXCL_OMIT_COMMENTS;
			case 4:
				return Canonicalizer.ALGO_ID_C14N_EXCL_WITH_COMMENTS;
			case 5:
				return Canonicalizer.ALGO_ID_C14N11_OMIT_COMMENTS;
			case 6:
				return Canonicalizer.ALGO_ID_C14N11_WITH_COMMENTS;
			default:
				return Canonicalizer.ALGO_ID_C14N_OMIT_COMMENTS;
		}
	}

	/**
	 * Canonicalizes a node (with its subtree) by the given algorithm URI; InclusivePrefixes is
	 * the exclusive canonicalization's prefix list.
	 */
	public static String canonicalize(TElXMLDOMNode Node, String AlgorithmURI, String InclusivePrefixes)
	{
		Node top = Node.FNode;
		while (top.getParentNode() != null && top.getParentNode().getNodeType() == org.w3c.dom.Node.ELEMENT_NODE)
			top = top.getParentNode();
		fixNamespaces(top);
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Canonicalizer c = Canonicalizer.getInstance(AlgorithmURI);
			if (InclusivePrefixes == null)
				c.canonicalizeSubtree(Node.FNode, out);
			else
				c.canonicalizeSubtree(Node.FNode, InclusivePrefixes, out);
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		}
		catch (Exception e)
		{
			throw new EElXMLError(725010, "Canonicalization failed ({0})", e.getMessage());
		}
	}
}
