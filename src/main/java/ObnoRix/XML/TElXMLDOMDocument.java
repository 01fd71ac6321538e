/*
 * Wraps an org.w3c.dom Document so the layer can create elements, replace its content by parsing a
 * stream and write it back either serialized or canonicalized. New and loaded documents both come
 * from newBuilder, so they share one namespace-aware parser setup. Loading copies the parsed
 * top-level nodes into the existing DOM document, so the wrapper object and its FNode stay the
 * same across loads. Created elements come back through wrap, so asking twice for one DOM node
 * yields the same object.
 */
package ObnoRix.XML;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;

/**
 * A DOM document. Strict error checking is off, so names the DOM would refuse (the code makes
 * holder elements named " ") are accepted.
 */
public class TElXMLDOMDocument extends TElXMLDOMNode
{
	public TElXMLDOMDocument()
	{
		// A failure to set up the parser surfaces as EElXMLError rather than a checked exception.
		this(newDocument());
	}

	protected TElXMLDOMDocument(Document ADocument)
	{
		super(ADocument);
		// Set in this constructor rather than only at creation, so documents wrapped later through
		// wrap, such as parsed ones, also accept names the DOM would otherwise refuse.
		ADocument.setStrictErrorChecking(false);
	}

	/** A namespace-aware DOM parser. */
	public static DocumentBuilder newBuilder() throws ParserConfigurationException
	{
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		// Together with the three features and XInclude below, parsing expands no external
		// entities and loads no external DTD.
		f.setFeature(javax.xml.XMLConstants.FEATURE_SECURE_PROCESSING, true);
		f.setFeature("http://xml.org/sax/features/external-general-entities", false);
		f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		f.setXIncludeAware(false);
		return f.newDocumentBuilder();
	}

	private static Document newDocument()
	{
		try
		{
			return newBuilder().newDocument();
		}
		catch (ParserConfigurationException e)
		{
			throw new EElXMLError(725001, e.getMessage());
		}
	}

	public TElXMLDOMElement createElement(String TagName)
	{
		return (TElXMLDOMElement)wrap(((Document)FNode).createElement(TagName));
	}

	public TElXMLDOMElement createElementNS(String NamespaceURI, String QualifiedName)
	{
		return (TElXMLDOMElement)wrap(((Document)FNode).createElementNS(NamespaceURI, QualifiedName));
	}

	public TElXMLDOMElement getDocumentElement()
	{
		return (TElXMLDOMElement)wrap(((Document)FNode).getDocumentElement());
	}

	/** Replaces the content with the XML document read from the rest of Stream. */
	public void loadFromStream(ObnoRix.Base.TElStream Stream)
	{
		java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		// Copies chunks until read returns 0 or less, so the whole rest of the stream is buffered
		// before parsing starts.
		for (int n; (n = Stream.read(buf, 0, buf.length)) > 0; )
			b.write(buf, 0, n);
		try
		{
			// Parsing into a separate document first means a parse error is thrown before the
			// current content is removed, leaving it intact.
			Document d = newBuilder().parse(new java.io.ByteArrayInputStream(b.toByteArray()));
			while (FNode.getFirstChild() != null)
				FNode.removeChild(FNode.getFirstChild());
			// Nodes of another document cannot be appended directly, so each top-level node is
			// deep-imported into this document.
			for (org.w3c.dom.Node n = d.getFirstChild(); n != null; n = n.getNextSibling())
				FNode.appendChild(((Document)FNode).importNode(n, true));
		}
		catch (Exception e)
		{
			throw new EElXMLError(725001, e.getMessage());
		}
	}

	/** Writes the document in Charset (Method 0), or its element in canonical form 1..6 (UTF-8). */
	public void saveToStream(ObnoRix.Base.TElStream Stream, short Method, String Charset)
	{
		byte[] r;
		try
		{
			// Any non-zero Method canonicalizes the document element and ignores Charset; values
			// other than 2 to 6 fall back to plain C14N in canonicalizationURI.
			if (Method != 0)
				r = getDocumentElement().getOuterXMLCanonical(Method).getBytes(java.nio.charset.StandardCharsets.UTF_8);
			else
			{
				javax.xml.transform.Transformer t = javax.xml.transform.TransformerFactory.newInstance().newTransformer();
				// A null or empty Charset means UTF-8.
				t.setOutputProperty(javax.xml.transform.OutputKeys.ENCODING, Charset == null || Charset.isEmpty() ? "UTF-8" : Charset);
				java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
				t.transform(new javax.xml.transform.dom.DOMSource(FNode), new javax.xml.transform.stream.StreamResult(b));
				r = b.toByteArray();
			}
		}
		catch (javax.xml.transform.TransformerException e)
		{
			throw new EElXMLError(725001, e.getMessage());
		}
		// Bytes are written only after the whole result is built, so a failure writes nothing to
		// Stream.
		Stream.write(r, 0, r.length);
	}
}
