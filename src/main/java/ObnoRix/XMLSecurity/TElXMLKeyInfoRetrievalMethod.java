/*
 * Keeps a DSig RetrievalMethod's URI and Type attributes and its Transforms child, and writes them
 * back. Transforms is not parsed; it is copied into the target document on save.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

/** A RetrievalMethod: URI and Type, and its Transforms element kept as loaded. */
public class TElXMLKeyInfoRetrievalMethod extends TElXMLKeyInfoItem
{
	protected String FURI = "";
	protected String FRetrievalType = "";
	/**
	 * This is a reference into the loaded document, not a copy, and it is null when the element
	 * had no Transforms.
	 */
	protected TElXMLDOMElement FTransforms;

	@Override
	public void loadFromXML(TElXMLDOMNode Node)
	{
		TElXMLDOMElement e = (TElXMLDOMElement)Node;
		FURI = e.getAttribStrings("URI");
		FRetrievalType = e.getAttribStrings("Type");
		FTransforms = SBXMLSec.findChildElementSig(e, "Transforms");
	}

	@Override
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		TElXMLDOMElement r = Document.createElementNS(SBXMLSec.DSIG_NS, "RetrievalMethod");
		r.setAttribStrings("URI", FURI);
		// An empty Type is left out, but URI is always written, even when it is empty.
		if (FRetrievalType.length() > 0)
			r.setAttribStrings("Type", FRetrievalType);
		if (FTransforms != null)
			r.appendChild(FTransforms.cloneNode(true, Document));
		return r;
	}
}
