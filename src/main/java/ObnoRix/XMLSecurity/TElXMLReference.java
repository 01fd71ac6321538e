/*
 * Reads and writes an XML-DSig Reference element and computes its digest. loadFromXML keeps the
 * attributes, the Transform child elements themselves and the decoded DigestValue. saveToXML
 * writes them back into another document with deep copies of the transforms. updateDigestValue
 * picks a data source and runs each transform in order: it handles canonicalization steps itself
 * and hands the others to transform objects. It then canonicalizes any node output and digests the
 * octets. Dereferencing a URI goes through FXMLElement's document, so loadFromXML or saveToXML
 * must run before digesting URI-addressed data.
 */
package ObnoRix.XMLSecurity;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.TElCustomCryptoProvider;
import ObnoRix.Base.TElCustomCryptoProviderManager;
import ObnoRix.XML.EElXMLSecurityError;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;
import ObnoRix.XML.TElXMLDOMNodeList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * An XML-DSig Reference: URI, Type, Transforms, DigestMethod and DigestValue. The referenced
 * data is URIData when set, else URINode, else what URI points at in the Reference's document.
 */
public class TElXMLReference extends TElXMLCustomElement
{
	protected String FID = "";
	protected String FURI = "";
	protected String FRefType = "";
	/**
	 * The digest method defaults to SHA-256 and keeps that value until a loaded DigestMethod
	 * replaces it.
	 */
	protected String FDigestMethod = "http://www.w3.org/2001/04/xmlenc#sha256";
	protected byte[] FDigestValue = new byte[0];
	/**
	 * Only a non-empty array counts as supplied data; the empty default defers to FURINode or the
	 * URI.
	 */
	protected byte[] FURIData = new byte[0];
	protected TElXMLDOMNode FURINode;
	/** The loaded ds:Transform elements, in order. */
	protected final ArrayList FTransforms = new ArrayList();

	@Override
	public void clear()
	{
		// FDigestMethod, FURIData and FURINode keep their values through clear.
		super.clear();
		FID = "";
		FURI = "";
		FRefType = "";
		FDigestValue = new byte[0];
		FTransforms.clear();
	}

	@Override
	public void loadFromXML(TElXMLDOMElement Element)
	{
		clear();
		if (Element == null)
			throw new EElXMLSecurityError(725006, "No XML element available.");
		// Only the local name is checked, so a Reference in any namespace is accepted.
		if (!"Reference".equals(Element.getLocalName()))
			throw new EElXMLSecurityError(725009, "Invalid XML element.");
		FXMLElement = Element;
		FID = Element.getAttribStrings("Id");
		FURI = Element.getAttribStrings("URI");
		FRefType = Element.getAttribStrings("Type");
		TElXMLDOMElement T = SBXMLSec.findChildElementSig(Element, "Transforms");
		// The Transform elements are kept by reference in document order, not copied; other
		// children of Transforms are skipped.
		if (T != null)
			for (TElXMLDOMNode n = T.getFirstChild(); n != null; n = n.getNextSibling())
				if (n instanceof TElXMLDOMElement && "Transform".equals(n.getLocalName()))
					FTransforms.add(n);
		T = SBXMLSec.findChildElementSig(Element, "DigestMethod");
		// With no DigestMethod child, the current method stays, which is SHA-256 on a fresh
		// object.
		if (T != null)
			FDigestMethod = T.getAttribStrings("Algorithm");
		T = SBXMLSec.findChildElementSig(Element, "DigestValue");
		if (T != null)
			FDigestValue = SBXMLUtils.convertFromBase64String(SBXMLUtils.getStrictTextFromXMLElement(T));
	}

	@Override
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		if (Document == null)
			throw new EElXMLSecurityError(725002, "No XML document available.");
		TElXMLDOMElement result = Document.createElementNS(SBXMLSec.DSIG_NS, "Reference");
		if (FID.length() > 0)
			result.setAttribStrings("Id", FID);
		// URI is written even when blank; Id and Type only when set.
		result.setAttribStrings("URI", FURI);
		if (FRefType.length() > 0)
			result.setAttribStrings("Type", FRefType);
		if (FTransforms.getCount() > 0)
		{
			TElXMLDOMElement T = Document.createElementNS(SBXMLSec.DSIG_NS, "Transforms");
			for (int i = 0; i < FTransforms.getCount(); i++)
				T.appendChild(((TElXMLDOMNode)FTransforms.getItem(i)).cloneNode(true, Document));
			append(result, T, Formatter);
		}
		TElXMLDOMElement T = Document.createElementNS(SBXMLSec.DSIG_NS, "DigestMethod");
		T.setAttribStrings("Algorithm", FDigestMethod);
		// Children go in the schema order Transforms, DigestMethod, DigestValue.
		append(result, T, Formatter);
		T = Document.createElementNS(SBXMLSec.DSIG_NS, "DigestValue");
		SBXMLUtils.addTextToXMLElement(SBXMLUtils.convertToBase64String(FDigestValue), T);
		append(result, T, Formatter);
		FXMLElement = result;
		return result;
	}

	private static void append(TElXMLDOMElement Parent, TElXMLDOMElement Child, TElXMLCustomFormatter Formatter)
	{
		if (Formatter == null)
			Parent.appendChild(Child);
		else
			Formatter.appendElement(Parent, Child);
	}

	/**
	 * Applies the transforms to the referenced data, canonicalizes what is left as nodes
	 * (inclusive C14N) and stores its digest. The digest is computed by the JDK.
	 */
	public void updateDigestValue(TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider CryptoProvider)
	{
		byte[] data = null;
		TElXMLDOMNode node = null;
		TElXMLDOMNodeList nodes = null;
		// The source is chosen in this order: non-empty URIData bytes, then an explicit URINode,
		// then the URI resolved in the Reference's document.
		if (FURIData != null && FURIData.length > 0)
			data = FURIData;
		else if (FURINode != null)
			node = FURINode;
		else
			node = dereference();
		for (int i = 0; i < FTransforms.getCount(); i++)
		{
			TElXMLDOMElement te = (TElXMLDOMElement)FTransforms.getItem(i);
			String alg = te.getAttribStrings("Algorithm");
			if (isCanonicalization(alg))
			{
				TElXMLDOMElement incl = SBXMLUtils.findChildElementByLocalName(te, "InclusiveNamespaces");
				// A canonicalization step turns whatever is current into octets; the PrefixList of
				// an InclusiveNamespaces child is passed for exclusive C14N, otherwise null.
				data = canonicalize(data, node, nodes, alg, incl == null ? null : incl.getAttribStrings("PrefixList"));
				node = null;
				nodes = null;
				continue;
			}
			TElXMLTransform t = SBXMLTransform.createTransform(alg);
			// An algorithm with no transform class is rejected and named in the error.
			if (t == null)
				throw new EElXMLSecurityError(725515, "Unsupported transform algorithm ({0})", alg);
			t.loadFromXML(te);
			// The input is the one non-null value among data, node and nodes, and no reference
			// node is passed; the returned kind picks which output carries on, and the other two
			// are cleared.
			short kind = data != null ? t.transformData(data) : node != null ? t.transformData(node, null) : t.transformData(nodes, null);
			data = kind == 1 ? t.FTransformedData : null;
			node = kind == 2 ? t.FTransformedNode : null;
			nodes = kind == 4 ? t.FTransformedNodes : null;
		}
		if (data == null)
			data = canonicalize(null, node, nodes, "http://www.w3.org/TR/2001/REC-xml-c14n-20010315", null);
		try
		{
			// An unmapped method URI goes to getInstance as it is; unless the JDK knows that
			// string, the lookup fails and becomes the unsupported digest error.
			FDigestValue = MessageDigest.getInstance(javaDigestName(FDigestMethod)).digest(data);
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new EElXMLSecurityError(725516, "Unsupported digest method ({0})", FDigestMethod);
		}
	}

	private TElXMLDOMNode dereference()
	{
		if (FXMLElement == null)
			throw new EElXMLSecurityError(725006, "No XML element available.");
		Node doc = FXMLElement.getNode().getOwnerDocument();
		// A blank URI means the whole document, starting from its document element.
		if (FURI == null || FURI.length() == 0)
			return TElXMLDOMNode.wrap(((org.w3c.dom.Document)doc).getDocumentElement());
		if (FURI.startsWith("#"))
		{
			// Only same-document "#id" fragments are resolved; anything else reaches the error
			// below.
			Element e = findById(doc.getFirstChild(), FURI.substring(1));
			if (e != null)
				return TElXMLDOMNode.wrap(e);
		}
		throw new EElXMLSecurityError(725517, "Cannot resolve reference URI ({0})", FURI);
	}

	private static Element findById(Node N, String Id)
	{
		// The search is depth-first in document order, so the first element carrying the Id wins
		// when several do.
		for (; N != null; N = N.getNextSibling())
		{
			if (N.getNodeType() != Node.ELEMENT_NODE)
				continue;
			Element e = (Element)N;
			// Id, ID and id attributes without a namespace, and wsu:Id, all count as identifiers.
			if (Id.equals(e.getAttribute("Id")) || Id.equals(e.getAttribute("ID")) || Id.equals(e.getAttribute("id"))
				|| Id.equals(e.getAttributeNS(SBXMLWSSCore.WSU_NS, "Id")))
				return e;
			Element r = findById(e.getFirstChild(), Id);
			if (r != null)
				return r;
		}
		return null;
	}

	private static boolean isCanonicalization(String Algorithm)
	{
		return Algorithm.startsWith("http://www.w3.org/TR/2001/REC-xml-c14n-20010315") || Algorithm.startsWith("http://www.w3.org/2001/10/xml-exc-c14n#")
			|| Algorithm.startsWith("http://www.w3.org/2006/12/xml-c14n11");
	}

	private static byte[] canonicalize(byte[] Data, TElXMLDOMNode Node, TElXMLDOMNodeList Nodes, String Algorithm, String Prefixes)
	{
		// Octets are parsed into a document first, so data reaching a canonicalization step must
		// be well-formed XML.
		if (Data != null)
			Node = SBXMLTransform.loadDocumentFromData(Data);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// There is one pass for a single node, otherwise one per list item, so at least one of the
		// three inputs must be non-null; the UTF-8 results are concatenated.
		int n = Node != null ? 1 : Nodes.getLength();
		for (int i = 0; i < n; i++)
		{
			byte[] b = TElXMLDOMElement.canonicalize(Node != null ? Node : Nodes.getItem(i), Algorithm, Prefixes).getBytes(StandardCharsets.UTF_8);
			out.write(b, 0, b.length);
		}
		return out.toByteArray();
	}

	private static String javaDigestName(String Method)
	{
		// The text after '#' selects the name: .../xmlenc#sha256 gives sha256 and so SHA-256;
		// without '#', indexOf yields -1 and the whole string is tested.
		switch (Method.substring(Method.indexOf('#') + 1))
		{
			case "sha1":
				return "SHA-1";
			case "sha224":
				return "SHA-224";
			case "sha256":
				return "SHA-256";
			case "sha384":
				return "SHA-384";
			case "sha512":
				return "SHA-512";
			case "md5":
				return "MD5";
			default:
				return Method;
		}
	}

	public TElXMLDOMNode getURINode()
	{
		return FURINode;
	}

	public void setURINode(TElXMLDOMNode Value)
	{
		FURINode = Value;
	}

	public void setURIData(byte[] Value)
	{
		FURIData = Value;
	}

	public void setURI(String Value)
	{
		FURI = Value;
	}

	public void setRefType(String Value)
	{
		FRefType = Value;
	}
}
