/*
 * Navigation and mutation methods delegate to the wrapped DOM node and return their results
 * through wrap, so callers see raw nodes only through getNode. Elements and documents get their
 * own subclasses when first wrapped. The static namespace helpers walk an element subtree and add
 * xmlns declarations for namespaces in use, which TElXMLDOMElement.canonicalize runs before
 * handing the subtree to the canonicalizer.
 */
package ObnoRix.XML;

import javax.xml.XMLConstants;

import org.freepascal.rtl.TObject;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * A node of the DOM layer over org.w3c.dom: each DOM node has exactly one wrapper, kept in the
 * node's user data, so wrappers compare with ==.
 */
public class TElXMLDOMNode extends TObject
{
	private static final String WRAPPER_KEY = "ObnoRix.XML.wrapper";

	protected final Node FNode;

	protected TElXMLDOMNode(Node ANode)
	{
		FNode = ANode;
		// Registering in the constructor makes any wrapper, including one built by a subclass
		// constructor, the one wrap finds later; no handler is given, so clones and imports get a
		// fresh wrapper when first wrapped.
		ANode.setUserData(WRAPPER_KEY, this, null);
	}

	/** The one wrapper of a DOM node (made on first use). */
	public static TElXMLDOMNode wrap(Node ANode)
	{
		if (ANode == null)
			return null;
		// Reusing the stored wrapper keeps == comparisons valid; a node's wrapper type is fixed by
		// its first wrap.
		Object w = ANode.getUserData(WRAPPER_KEY);
		if (w != null)
			return (TElXMLDOMNode)w;
		switch (ANode.getNodeType())
		{
			case Node.ELEMENT_NODE:
				return new TElXMLDOMElement((Element)ANode);
			case Node.DOCUMENT_NODE:
				return new TElXMLDOMDocument((Document)ANode);
			default:
				return new TElXMLDOMNode(ANode);
		}
	}

	/** The wrapped org.w3c.dom node. */
	public Node getNode()
	{
		return FNode;
	}

	public short getNodeType()
	{
		return FNode.getNodeType();
	}

	public String getNodeName()
	{
		return FNode.getNodeName();
	}

	public String getNodeValue()
	{
		return FNode.getNodeValue();
	}

	public void setNodeValue(String Value)
	{
		FNode.setNodeValue(Value);
	}

	public String getLocalName()
	{
		String s = FNode.getLocalName();
		// Nodes made with the non-namespace createElement have no local name, so the full node
		// name, prefix included, is returned instead.
		return s != null ? s : FNode.getNodeName();
	}

	public String getNamespaceURI()
	{
		return FNode.getNamespaceURI();
	}

	public String getPrefix()
	{
		return FNode.getPrefix();
	}

	public TElXMLDOMNode getFirstChild()
	{
		return wrap(FNode.getFirstChild());
	}

	public TElXMLDOMNode getNextSibling()
	{
		return wrap(FNode.getNextSibling());
	}

	public TElXMLDOMNode getParentNode()
	{
		return wrap(FNode.getParentNode());
	}

	public TElXMLDOMDocument getOwnerDocument()
	{
		return (TElXMLDOMDocument)wrap(FNode.getOwnerDocument());
	}

	public TElXMLDOMNodeList getChildNodes()
	{
		return new TElXMLDOMNodeList(this, false);
	}

	public TElXMLDOMNode appendChild(TElXMLDOMNode NewChild)
	{
		return wrap(FNode.appendChild(NewChild.FNode));
	}

	public TElXMLDOMNode insertBefore(TElXMLDOMNode NewChild, TElXMLDOMNode RefChild)
	{
		return wrap(FNode.insertBefore(NewChild.FNode, RefChild == null ? null : RefChild.FNode));
	}

	public TElXMLDOMNode cloneNode(boolean Deep)
	{
		return wrap(FNode.cloneNode(Deep));
	}

	/** A copy of this node owned by the given document. */
	public TElXMLDOMNode cloneNode(boolean Deep, TElXMLDOMDocument Document)
	{
		// With no target document or the same owner, a plain clone is enough; otherwise importNode
		// copies the node into the target document.
		if (Document == null || Document.FNode == FNode.getOwnerDocument())
			return cloneNode(Deep);
		return wrap(((Document)Document.FNode).importNode(FNode, Deep));
	}

	/**
	 * Declares, with xmlns attributes, every namespace the elements and attributes under Root use
	 * and that is not declared in scope yet, so that canonicalization sees them.
	 */
	static void fixNamespaces(Node Root)
	{
		// Non-element roots such as the document node are not changed themselves; only their
		// children are walked.
		if (Root.getNodeType() != Node.ELEMENT_NODE)
		{
			for (Node n = Root.getFirstChild(); n != null; n = n.getNextSibling())
				fixNamespaces(n);
			return;
		}
		Element e = (Element)Root;
		String ns = e.getNamespaceURI();
		// Example: an element made by createElementNS("urn:a", "x") has no prefix; if the default
		// namespace in scope is not urn:a, it takes a prefix p that an ancestor's xmlns:p binds to
		// urn:a, or stays unprefixed when none is found, and declare then adds xmlns or xmlns:p as
		// needed.
		if (e.getPrefix() == null && ns != null && !ns.equals(inScope(e, "xmlns")))
			e.setPrefix(prefixInScope(e, ns));
		declare(e, e.getPrefix(), ns);
		NamedNodeMap attrs = e.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++)
		{
			Attr a = (Attr)attrs.item(i);
			// Only prefixed attributes in a real namespace other than the xmlns and xml ones need
			// a declaration; unprefixed attributes have no namespace.
			if (a.getPrefix() != null && !XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(a.getNamespaceURI())
				&& !XMLConstants.XML_NS_URI.equals(a.getNamespaceURI()) && a.getNamespaceURI() != null)
				declare(e, a.getPrefix(), a.getNamespaceURI());
		}
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n.getNodeType() == Node.ELEMENT_NODE)
				fixNamespaces(n);
	}

	private static void declare(Element E, String Prefix, String URI)
	{
		String p = Prefix == null ? "" : Prefix;
		String u = URI == null ? "" : URI;
		// Prefix "ds" gives attribute xmlns:ds and no prefix gives xmlns; the attribute is added
		// only when the nearest in-scope value differs, so descendants do not repeat declarations,
		// and an unprefixed element with no namespace under a default namespace gets xmlns="".
		String attr = p.length() == 0 ? "xmlns" : "xmlns:" + p;
		if (!u.equals(inScope(E, attr)))
			E.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, attr, u);
	}

	/** A prefix bound to the namespace in scope of N (null if none). */
	private static String prefixInScope(Node N, String URI)
	{
		for (; N != null && N.getNodeType() == Node.ELEMENT_NODE; N = N.getParentNode())
		{
			NamedNodeMap attrs = N.getAttributes();
			for (int i = 0; i < attrs.getLength(); i++)
			{
				Attr a = (Attr)attrs.item(i);
				// Only prefixed xmlns:p declarations count, and the nearest element up the chain
				// that has one wins, returning p.
				if (a.getPrefix() != null && XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(a.getNamespaceURI()) && URI.equals(a.getValue()))
					return a.getLocalName();
			}
		}
		return null;
	}

	private static String inScope(Node N, String Attr)
	{
		for (; N != null && N.getNodeType() == Node.ELEMENT_NODE; N = N.getParentNode())
		{
			// "xmlns:" is six characters, so substring(6) leaves the prefix, which is the
			// declaration attribute's local name; the default declaration's local name is xmlns
			// itself.
			Attr a = ((Element)N).getAttributeNodeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, Attr.equals("xmlns") ? "xmlns" : Attr.substring(6));
			if (a != null)
				return a.getValue();
		}
		// No declaration anywhere up the chain counts as the empty namespace, matching declare's
		// treatment of a null URI as "".
		return "";
	}
}
