/*
 * Models the XML-Signature SignedInfo element, holding the Id, canonicalization algorithm,
 * inclusive-namespace prefix list, signature method, a reference list and an extra FSigPropRef
 * reference. loadFromXML clears all state and then fills it from a DOM element, creating the
 * signature method and reference list on demand through their getters. saveToXML does the reverse,
 * building a SignedInfo element whose children follow a fixed order: CanonicalizationMethod,
 * SignatureMethod, each reference in list order, then FSigPropRef. The reference list may be owned
 * or borrowed, and setReferences, clear and Destroy consult FOwnReferences to decide whether to
 * free it.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBUtils;
import ObnoRix.XML.EElXMLSecurityError;
import ObnoRix.XML.EElXMLTransformError;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.system;

/**
 * The SignedInfo class represents an element describing the contents
 * of signed information in the XML-Signature.
 */
public class TElXMLSignedInfo extends TElXMLCustomElement
{
	protected String FID = SBXMLDefs.EmptyXMLString;
	
	protected String FCanonicalizationMethod = SBXMLDefs.EmptyXMLString;
	
	protected String FInclNSPrefixList = SBXMLDefs.EmptyXMLString;
	
	/**
	 * Prefix that saveToXML passes to SBXMLUtils.addPrefixes, together with the exclusive
	 * canonicalization namespace, on the CanonicalizationMethod element whenever an
	 * InclusiveNamespaces child is written.
	 */
	protected String FExclCanonPrefix = "ec";
	
	protected TElXMLSignatureMethodType FSignatureMethod = null;
	
	protected TElXMLReferenceList FReferences = null;
	
	protected TElXMLReference FSigPropRef;
	
	/**
	 * Set only by saveToXML to the DigestValue child of the element written for FSigPropRef; the
	 * constructor and Destroy reset it to null.
	 */
	protected TElXMLDOMElement FSigPropRefDigestElement;
	
	/**
	 * True only when getReferences created the list itself; an external list passed to
	 * setReferences is borrowed and is never freed by this object.
	 */
	protected boolean FOwnReferences = false;

	static
	{
		fpc_init_typed_consts_helper();
	}


	/**
	 * Contains the signature method used by the signature.
	 */
	public final TElXMLSignatureMethodType getSignatureMethod()
	{
		TElXMLSignatureMethodType result = null;
		// Created on first access, so callers can configure the method without a null check;
		// Destroy and clear free whatever object is held here.
		if (FSignatureMethod == null)
			FSignatureMethod = new TElXMLSignatureMethodType();
			
		result = FSignatureMethod;
		return result;
	}


	/**
	 * Contains the list of references within the signature.
	 */
	public final TElXMLReferenceList getReferences()
	{
		TElXMLReferenceList result = null;
		// A list created here is marked as owned, so clear and Destroy free it, whereas a list
		// given through setReferences is only dropped.
		if (FReferences == null)
		{
			FReferences = new TElXMLReferenceList();
			FOwnReferences = true;
		}
			
		result = FReferences;
		return result;
	}
	public final void setReferences(TElXMLReferenceList Value)
	{
		if (FReferences != Value)
		{
			// Only an owned list is freed before the swap; for example, after getReferences
			// created a list, setReferences(other) frees that list and leaves other unowned.
			if (FOwnReferences)
			{
				Object[] os = new Object[] { FReferences };
				SBUtils.freeAndNil(os);
				FReferences = (TElXMLReferenceList) os[0];
			}
				
			FOwnReferences = false;
			FReferences = Value;
		}
	}
	
	public TElXMLSignedInfo()
	{
		super();
		
		FSigPropRef = null;
		FSigPropRefDigestElement = null;
	}
	
	@Override
	public void Destroy()
	{
		// The signature method and FSigPropRef are freed unconditionally, while the reference list
		// is freed only when owned; a borrowed list is merely forgotten.
		Object[] os = new Object[] { FSignatureMethod };
		SBUtils.freeAndNil(os);
		FSignatureMethod = (TElXMLSignatureMethodType) os[0];
		if (!FOwnReferences)
			FReferences = null;
		else
		{
			Object[] os1 = new Object[] { FReferences };
			SBUtils.freeAndNil(os1);
			FReferences = (TElXMLReferenceList) os1[0];
		}
			
		Object[] os2 = new Object[] { FSigPropRef };
		SBUtils.freeAndNil(os2);
		FSigPropRef = (TElXMLReference) os2[0];
		String[] ss = new String[] { FID };
		SBUtils.releaseString(ss);
		FID = ss[0];
		String[] ss1 = new String[] { FCanonicalizationMethod };
		SBUtils.releaseString(ss1);
		FCanonicalizationMethod = ss1[0];
		String[] ss2 = new String[] { FInclNSPrefixList };
		SBUtils.releaseString(ss2);
		FInclNSPrefixList = ss2[0];
		String[] ss3 = new String[] { FExclCanonPrefix };
		SBUtils.releaseString(ss3);
		FExclCanonPrefix = ss3[0];
		FSigPropRefDigestElement = null;
		super.Destroy();
	}
	
	public void clear()
	{
		super.clear();
		
		FID = SBXMLDefs.EmptyXMLString;
		FCanonicalizationMethod = SBXMLDefs.EmptyXMLString;
		FInclNSPrefixList = SBXMLDefs.EmptyXMLString;
		Object[] os = new Object[] { FSigPropRef };
		SBUtils.freeAndNil(os);
		FSigPropRef = (TElXMLReference) os[0];
		Object[] os1 = new Object[] { FSignatureMethod };
		SBUtils.freeAndNil(os1);
		FSignatureMethod = (TElXMLSignatureMethodType) os1[0];
		// Same ownership rule as Destroy; FOwnReferences is then reset so a later getReferences
		// starts a fresh owned list.
		if (!FOwnReferences)
			FReferences = null;
		else
		{
			Object[] os2 = new Object[] { FReferences };
			SBUtils.freeAndNil(os2);
			FReferences = (TElXMLReferenceList) os2[0];
		}
		
		FOwnReferences = false;
	}
	
	public final boolean isEmpty()
	{
		boolean result = false;
		// True only when the Id and canonicalization method are empty, the signature method is
		// absent or empty, no references are held and FSigPropRef is null; the inclusive prefix
		// list is not considered.
		result = ((FID == null) ? 0 : FID.length()) == 0 && ((FCanonicalizationMethod == null) ? 0 : FCanonicalizationMethod.length()) == 0 && (FSignatureMethod == null || FSignatureMethod.isEmpty()) && (FReferences == null || FReferences.getCount() <= 0) && FSigPropRef == null;
		return result;
	}
	
	
	
	//! Loads SignedInfo from XML element.
	//! @param Element The XML element to load information from.
	public void loadFromXML(TElXMLDOMElement Element)
	{
		TElXMLDOMElement T = null;
		TElXMLReference Reference = null;
		TElXMLDOMNode Node = null;
		// Clearing runs before validation, so even a rejected element leaves this object reset.
		clear();
		if ( Element == null)
			throw new EElXMLSecurityError(725006, "No XML element available.");
			
		// Accepted when the local name is SignedInfo and either the namespace is the XML-Signature
		// one or the prefix is "ds", so a "ds:SignedInfo" under another namespace still passes.
		if ( system.fpc_unicodestr_compare_equal(Element.getLocalName(), "SignedInfo") != 0 || ( system.fpc_unicodestr_compare_equal(Element.getNamespaceURI(), "http://www.w3.org/2000/09/xmldsig#") != 0 && system.fpc_unicodestr_compare_equal(Element.getPrefix(), "ds") != 0) )
			throw new EElXMLSecurityError(725009, "Invalid XML element.");
			
		FXMLElement = Element;
		FID = Element.getAttribStrings("Id");
		Node = SBXMLSec.findChildElementSig(Element, "CanonicalizationMethod");
		if (Node != null)
		{
			FCanonicalizationMethod = ((TElXMLDOMElement)(Node)).getAttribStrings("Algorithm");
			Node = Node.getFirstChild();
			// Inside CanonicalizationMethod, any element other than InclusiveNamespaces aborts
			// loading; if several InclusiveNamespaces elements appear, the last one's PrefixList
			// wins.
			while (Node != null)
			{
				// element (1), text (3) and comment (8) nodes
				if (Node.getNodeType() == 1 && system.fpc_unicodestr_compare_equal(Node.getLocalName(), "InclusiveNamespaces") == 0 && system.fpc_unicodestr_compare_equal(Node.getNamespaceURI(), "http://www.w3.org/2001/10/xml-exc-c14n#") == 0)
					FInclNSPrefixList = ((TElXMLDOMElement)(Node)).getAttribStrings("PrefixList");
				 else
					if (Node.getNodeType() != 3 && Node.getNodeType() != 8)
						throw new EElXMLTransformError(725009, "Invalid XML element.");
					
					
				Node = Node.getNextSibling();
			}
		}
		
		T = SBXMLSec.findChildElementSig(Element, "SignatureMethod");
		
		if (T != null)
			getSignatureMethod().loadFromXML(T);
		
		// Scans the direct children in document order and ignores anything that is not a Reference
		// element, so reference order in the list matches the XML.
		Node = Element.getFirstChild();
		while (Node != null)
		{
			if (Node.getNodeType() == 1 && system.fpc_unicodestr_compare_equal(Node.getLocalName(), "Reference") == 0 && (system.fpc_unicodestr_compare_equal(Node.getNamespaceURI(), "http://www.w3.org/2000/09/xmldsig#") == 0 || system.fpc_unicodestr_compare_equal(Node.getPrefix(), "ds") == 0))
			{
				Reference = new TElXMLReference();
				// Because clear dropped the previous list, getReferences creates a new owned list
				// here; the reference is added before it loads, so it is already in the list if
				// its own loading throws.
				getReferences().add(Reference);
				Reference.loadFromXML((TElXMLDOMElement)(Node));
			}
			
			Node = Node.getNextSibling();
		}
	}


	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		TElXMLDOMElement result = null;
		TElXMLDOMElement T = null;
		TElXMLDOMElement T2 = null;
		int i = 0;
		if ( Document == null)
			throw new EElXMLSecurityError(725002, "No XML document available.");
			
		result = Document.createElementNS("http://www.w3.org/2000/09/xmldsig#", "SignedInfo");
		FXMLElement = result;
		
		// Optional parts are written only when non-empty, so an empty Id yields no Id attribute at
		// all.
		if (((FID == null) ? 0 : FID.length()) > 0)
			result.setAttribStrings("Id", FID);
		
		if (((FCanonicalizationMethod == null) ? 0 : FCanonicalizationMethod.length()) > 0)
		{
			T = Document.createElementNS("http://www.w3.org/2000/09/xmldsig#", "CanonicalizationMethod");
			T.setAttribStrings("Algorithm", FCanonicalizationMethod);
			if (Formatter == null)
				result.appendChild(T);
			else
				Formatter.appendElement(result, T);
				
			// The prefix list is written only inside CanonicalizationMethod, so it is dropped when
			// no canonicalization method is set.
			if (((FInclNSPrefixList == null) ? 0 : FInclNSPrefixList.length()) > 0)
			{
				T2 = Document.createElementNS("http://www.w3.org/2001/10/xml-exc-c14n#", "InclusiveNamespaces");
				SBXMLUtils.addPrefixes(T, FExclCanonPrefix, "http://www.w3.org/2001/10/xml-exc-c14n#");
				T2.setAttribStrings("PrefixList", FInclNSPrefixList);
				if (Formatter == null)
					T.appendChild(T2);
				else
					Formatter.appendElement(T, T2);
			}
		}
		
		// If saving the signature method or any reference throws, the partly built SignedInfo
		// element is freed and the exception is rethrown.
		try
		{
			if (FSignatureMethod != null && !FSignatureMethod.isEmpty())
			{
				if (Formatter == null)
					result.appendChild(FSignatureMethod.saveToXML(Document));
				else
					Formatter.appendElement(result, FSignatureMethod, Document);
			}
			
			if (FReferences != null)
				for (i = 0; i <= FReferences.getCount()-1; i++)
				{
					if (Formatter == null)
						result.appendChild(FReferences.getReference(i).saveToXML(Document));
					else
						Formatter.appendElement(result, FReferences.getReference(i), Document);
				}
			
			if (FSigPropRef != null)
			{
				if (Formatter == null)
				{
					T = FSigPropRef.saveToXML(Document);
					result.appendChild(T);
				}
				else
					T = Formatter.appendElement(result, FSigPropRef, Document);
					
				// Looks up DigestValue in the element just written for FSigPropRef so that node
				// stays reachable through FSigPropRefDigestElement.
				FSigPropRefDigestElement = SBXMLSec.findChildElementSig(T, "DigestValue");
			}
		}
		catch (Throwable __exception)
		{
			Object[] os = new Object[] { result };
			SBUtils.freeAndNil(os);
			result = (TElXMLDOMElement) os[0];
			throw __exception;
		}
		
		return result;
	}

	/**
	 * The ID attribute is a unique identifier for a signed information
	 * element.
	 */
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

	/**
	 * Contains the canonicalization algorithm used by the signature.
	 */
	public String getCanonicalizationMethod()
	{
		String result = "";
		result = FCanonicalizationMethod;
		return result;
	}

	public void setCanonicalizationMethod(String value)
	{
		FCanonicalizationMethod = value;
	}

	/**
	 * Contains the prefix to be used for the "InclusiveNamespaces"
	 * elements.
	 */
	public String getExclusiveCanonicalizationPrefix()
	{
		String result = "";
		result = FExclCanonPrefix;
		return result;
	}

	public void setExclusiveCanonicalizationPrefix(String value)
	{
		FExclCanonPrefix = value;
	}

	/**
	 * Contains the prefix list for the "InclusiveNamespaces" element
	 * within the canonicalization parameters.
	 */
	public String getInclusiveNamespacesPrefixList()
	{
		String result = "";
		result = FInclNSPrefixList;
		return result;
	}

	public void setInclusiveNamespacesPrefixList(String value)
	{
		FInclNSPrefixList = value;
	}

	/**
	 * Replaces the field without freeing the previous object, unlike setReferences.
	 */
	public void setSignatureMethod(TElXMLSignatureMethodType value)
	{
		FSignatureMethod = value;
	}
	public TElXMLReference getSigPropRef()
	{
		TElXMLReference result = null;
		result = FSigPropRef;
		return result;
	}

	public static void fpc_init_typed_consts_helper()
	{
	}

}
