/*
 * Represents an XML digital signature element and moves it between the DOM and an object model.
 * loadFromXML reads SignedInfo, SignatureValue, KeyInfo and Object children, and it pulls XAdES
 * QualifyingProperties or QualifyingPropertiesReference elements out of Object children until the
 * first such element has been taken. saveToXML writes the same parts back. The qualifying
 * properties feed setSignaturePropertiesReference, which builds the SignedInfo reference to
 * SignedProperties and assigns random Id values where none exist. KeyInfo, Objects and
 * QualifyingProperties are created on first use, and two flags record whether the
 * qualifying-property objects are owned and must be released by clear and Destroy.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBRandom;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomCryptoProvider;
import ObnoRix.Base.TElCustomCryptoProviderManager;
import ObnoRix.XML.EElXMLSecurityError;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElXMLSignature extends TElXMLCustomElement
{
	/**
	 * Value of the Id attribute. When it is empty, saveToXML writes no Id, and
	 * setSignaturePropertiesReference fills it with a random value when own qualifying properties
	 * need a target.
	 */
	protected String FID;
	protected TElXMLKeyInfo FKeyInfo;
	protected TElXMLSignedInfo FSignedInfo;
	protected TElXMLSignatureValue FSignatureValue;
	protected TElXMLObjectList FObjects;
	protected String FSignaturePrefix;
	/**
	 * Holds 0 for a plain Signature element and 1 for an AuthSignature element in the H003
	 * namespace, as set by loadFromXML and read by saveToXML.
	 */
	protected short FSignatureCompliance;
	/**
	 * Handed to KeyInfo when getKeyInfo creates it, and used by saveToXML to recompute the
	 * SignedProperties digest.
	 */
	protected TElCustomCryptoProviderManager FCryptoProviderManager;
	protected TElXMLQualifyingProperties FQualifyingProperties;
	protected TElXMLQualifyingPropertiesReferenceList FQualifyingPropertiesReferences;
	/**
	 * True only when this signature created the qualifying properties itself; clear and Destroy
	 * release the object only in that case and otherwise just drop the reference.
	 */
	protected boolean FOwnQualifyingProperties;
	protected boolean FOwnQualifyingPropertiesReferences;
	
	/**
	 * Creates KeyInfo on first call and gives it the crypto provider manager current at that
	 * moment; a later setCryptoProviderManager does not reach an existing KeyInfo.
	 */
	public final TElXMLKeyInfo getKeyInfo()
	{
		TElXMLKeyInfo result = null;
		if (FKeyInfo == null)
		{
			FKeyInfo = new TElXMLKeyInfo();
			FKeyInfo.setCryptoProviderManager(FCryptoProviderManager);
		}
		result = FKeyInfo;
		return result;
	}

	/**
	 * Creates the list on first call. The other methods treat a null list as holding no objects,
	 * so callers who add objects must go through this getter.
	 */
	public final TElXMLObjectList getObjects()
	{
		TElXMLObjectList result = null;
		if (FObjects == null)
			FObjects = new TElXMLObjectList();
		result = FObjects;
		return result;
	}

	/**
	 * Creates owned qualifying properties on first call and marks them owned, so clear and Destroy
	 * release them. Because saveToXML tests only for a non-null field, merely calling this getter
	 * makes saveToXML take the qualifying-properties path.
	 */
	public final TElXMLQualifyingProperties getQualifyingProperties()
	{
		TElXMLQualifyingProperties result = null;
		if (FQualifyingProperties == null)
		{
			FQualifyingProperties = new TElXMLQualifyingProperties((short)3);
			FOwnQualifyingProperties = true;
		}
		result = FQualifyingProperties;
		return result;
	}

	/**
	 * Builds the SignedInfo reference to the SignedProperties element and stores it in
	 * getSignedInfo().FSigPropRef, but only when own qualifying properties exist or the reference
	 * list is non-empty. Exactly one SignedProperties source is allowed. The own properties count
	 * when their XAdES version is not 1 or their SignedProperties is not empty. A second source
	 * throws 725788, and no source throws 725789. The digest is computed only when CalculateDigest
	 * is true, using Manager and Prov.
	 */
	protected final void setSignaturePropertiesReference(boolean CalculateDigest, TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider Prov)
	{
		String s = "";
		TElXMLReference Ref = null;
		TElXMLDOMDocument Document = null;
		TElXMLDOMElement Element = null;
		TElXMLDOMElement tElement = null;
		int index = 0;
		boolean Found = false;
		if ((FQualifyingProperties != null) || ((FQualifyingPropertiesReferences != null) && (FQualifyingPropertiesReferences.getCount() != 0)))
		{
			Found = false;
			if ((FQualifyingProperties != null) && ((((TElXMLAdESElement)FQualifyingProperties).getXAdESVersion() != 1) || (!FQualifyingProperties.getSignedProperties().isEmpty())))
				Found = true;
			if (FQualifyingPropertiesReferences != null)
			{
				int lastReference = FQualifyingPropertiesReferences.getCount() - 1;
				index = 0;
				if (lastReference >= index)
				{
					// Starting one below and incrementing first runs the body for indexes 0
					// through lastReference. The body is skipped entirely when the list is empty.
					index--;
					do
					{
						index++;
						// A referenced QualifyingProperties counts only when it is present and has
						// a SignedProperties child. Finding one after an earlier source has been
						// counted throws at once.
						if ((FQualifyingPropertiesReferences.getQualifyingPropertiesReference(index).getQualifyingProperties() != null) && (SBXMLUtils.findChildElementByLocalName(FQualifyingPropertiesReferences.getQualifyingPropertiesReference(index).getQualifyingProperties(), "SignedProperties") != null))
						{
							if (Found)
								throw new EElXMLSecurityError(725788, "SignatureProperties element exist in more than one QualifyingProperties.");
							else
								Found = true;
						}
					} while (!(lastReference <= index));
				}
			}
			if (!Found)
				throw new EElXMLSecurityError(725789, "SignatureProperties element doesn't exist in QualifyingProperties.");
			// Non-empty own properties need a Target pointing at this signature. An empty FID is
			// first replaced by "Signature-" plus a random number masked to an unsigned 32-bit
			// value, for example Signature-48213, and it is also mirrored into the loaded DOM
			// element if one exists.
			if ((FQualifyingProperties != null) && (!FQualifyingProperties.isEmpty()))
			{
				int n = ((FID == null) ? 0 : FID.length());
				if (n == 0)
				{
					String[] strRef0 = new String[1];
					system.fpc_initialize_array_unicodestring(strRef0, 0);
					String[] str0 = strRef0;
					strRef0[0] = FID;
					system.fpc_unicodestr_concat(str0, "Signature-", SBStrUtils.intToStr(SBRandom.sbRndGenerate(Integer.MAX_VALUE) & 0xFFFFFFFFL));
					FID = str0[0];
					if (FXMLElement != null)
						FXMLElement.setAttribStrings("Id", FID);
				}
				// An empty Target becomes "#" plus the Id, for example #Signature-48213. An
				// existing Target is kept even when it does not match FID.
				n = ((FQualifyingProperties.getTarget() == null) ? 0 : FQualifyingProperties.getTarget().length());
				if (n == 0)
					FQualifyingProperties.setTarget(("#" + FID));
			}
			try
			{
				Ref = new TElXMLReference();
				try
				{
					// This branch runs exactly when the own properties did not count as a source
					// above, so the SignedProperties must come from a reference. The reference
					// type follows the namespace version of that referenced QualifyingProperties.
					if ((FQualifyingProperties == null) || ((((TElXMLAdESElement)FQualifyingProperties).getXAdESVersion() == 1) && (FQualifyingProperties.getSignedProperties().isEmpty())))
					{
						if (FQualifyingPropertiesReferences != null)
						{
							int lastReference = FQualifyingPropertiesReferences.getCount() - 1;
							index = 0;
							if (lastReference >= index)
							{
								index--;
								do
								{
									index++;
									// The first reference whose QualifyingProperties is present is
									// used, and the loop stops there with break. Its
									// SignedProperties gets a random "SignedProperties-N" Id if it
									// has none, and the reference URI becomes "#" plus that Id.
									if (FQualifyingPropertiesReferences.getQualifyingPropertiesReference(index).getQualifyingProperties() != null)
									{
										Ref.setRefType(SBXMLAdES.getXAdESReferenceType(SBXMLAdES.getXAdESVersion(FQualifyingPropertiesReferences.getQualifyingPropertiesReference(index).getQualifyingProperties().getNamespaceURI())));
										Ref.setURINode(SBXMLUtils.findChildElementByLocalName(FQualifyingPropertiesReferences.getQualifyingPropertiesReference(index).getQualifyingProperties(), "SignedProperties"));
										s = ((TElXMLDOMElement)Ref.getURINode()).getAttribStrings("Id");
										int n1 = ((s == null) ? 0 : s.length());
										if (n1 == 0)
										{
											String[] strRef2 = new String[1];
											system.fpc_initialize_array_unicodestring(strRef2, 0);
											String[] str2 = strRef2;
											strRef2[0] = s;
											system.fpc_unicodestr_concat(str2, "SignedProperties-", SBStrUtils.intToStr(SBRandom.sbRndGenerate(Integer.MAX_VALUE) & 0xFFFFFFFFL));
											s = str2[0];
											((TElXMLDOMElement)Ref.getURINode()).setAttribStrings("Id", s);
										}
										Ref.setURI(("#" + s));
										break;
									}
								} while (!(lastReference <= index));
							}
						}
					}
					else
					{
						// Otherwise the own SignedProperties are serialized into a scratch
						// document under a placeholder element that carries the signature prefix
						// declarations, so the canonical form is computed with those prefixes in
						// scope. That text, converted to UTF-8, becomes the reference data.
						Document = new TElXMLDOMDocument();
						Element = Document.createElement(" ");
						SBXMLUtils.addPrefixes(Element, FSignaturePrefix, "http://www.w3.org/2000/09/xmldsig#");
						try
						{
							// An empty SignedProperties Id is replaced by "SignedProperties-" plus
							// a random number and written back, so the URI "#" plus Id can
							// resolve.
							s = FQualifyingProperties.getSignedProperties().getID();
							int n2 = ((s == null) ? 0 : s.length());
							if (n2 == 0)
							{
								String[] strRef4 = new String[1];
								system.fpc_initialize_array_unicodestring(strRef4, 0);
								String[] str4 = strRef4;
								strRef4[0] = s;
								system.fpc_unicodestr_concat(str4, "SignedProperties-", SBStrUtils.intToStr(SBRandom.sbRndGenerate(Integer.MAX_VALUE) & 0xFFFFFFFFL));
								s = str4[0];
								FQualifyingProperties.getSignedProperties().setID(s);
							}
							Ref.setRefType(SBXMLAdES.getXAdESReferenceType(((TElXMLAdESElement)FQualifyingProperties).getXAdESVersion()));
							Ref.setURI(("#" + s));
							tElement = ((TElXMLCustomElement)FQualifyingProperties.getSignedProperties()).saveToXML(Document);
							Element.appendChild(tElement);
							s = tElement.getOuterXMLCanonical((short)1);
							Ref.setURIData(SBStrUtils.strToUTF8(s));
						}
						finally
						{
							// The scratch element and document are released whether or not
							// serialization fails; the reference keeps only the byte array built
							// from the canonical text.
							Object[] elementHolder = new Object[1];
							elementHolder[0] = Element;
							SBUtils.freeAndNil(elementHolder);
							Element = (TElXMLDOMElement)elementHolder[0];
							Object[] documentHolder = new Object[1];
							documentHolder[0] = Document;
							SBUtils.freeAndNil(documentHolder);
							Document = (TElXMLDOMDocument)documentHolder[0];
						}
					}
					if (CalculateDigest)
						Ref.updateDigestValue(Manager, Prov);
				}
				catch(Throwable ee)
				{
					// On any failure the unfinished reference is released and the error rethrown,
					// so FSigPropRef keeps its previous value.
					Object[] refHolder = new Object[1];
					refHolder[0] = Ref;
					SBUtils.freeAndNil(refHolder);
					Ref = (TElXMLReference)refHolder[0];
					throw ee;
				}
				// Only a fully built reference reaches SignedInfo. saveToXML checks this field to
				// decide whether it must call this method.
				getSignedInfo().FSigPropRef = Ref;
			}
			finally
			{
				// The working string is released through a one-element holder on every exit path,
				// including thrown errors.
				String[] strRef6 = new String[1];
				system.fpc_initialize_array_unicodestring(strRef6, 0);
				String[] str6 = strRef6;
				strRef6[0] = s;
				SBUtils.releaseString(str6);
				s = strRef6[0];
			}
		}
	}

	/**
	 * Assigning a different object releases the previous one only if this signature created it.
	 * Value is then stored as borrowed, so clear and Destroy will drop it but not release it.
	 * Assigning the same object changes nothing.
	 */
	public final void setQualifyingProperties(TElXMLQualifyingProperties Value)
	{
		if (FQualifyingProperties != Value)
		{
			if (FOwnQualifyingProperties)
			{
				Object[] qualifyingPropertiesHolder = new Object[1];
				qualifyingPropertiesHolder[0] = FQualifyingProperties;
				SBUtils.freeAndNil(qualifyingPropertiesHolder);
				FQualifyingProperties = (TElXMLQualifyingProperties)qualifyingPropertiesHolder[0];
			}
			FOwnQualifyingProperties = false;
			FQualifyingProperties = Value;
		}
	}

	/**
	 * Follows the same ownership rule as setQualifyingProperties, applied to the reference list.
	 * The list built by the constructor is owned, so replacing it releases it.
	 */
	public final void setQualifyingPropertiesReferences(TElXMLQualifyingPropertiesReferenceList Value)
	{
		if (FQualifyingPropertiesReferences != Value)
		{
			if (FOwnQualifyingPropertiesReferences)
			{
				Object[] qualifyingPropertiesReferencesHolder = new Object[1];
				qualifyingPropertiesReferencesHolder[0] = FQualifyingPropertiesReferences;
				SBUtils.freeAndNil(qualifyingPropertiesReferencesHolder);
				FQualifyingPropertiesReferences = (TElXMLQualifyingPropertiesReferenceList)qualifyingPropertiesReferencesHolder[0];
			}
			FOwnQualifyingPropertiesReferences = false;
			FQualifyingPropertiesReferences = Value;
		}
	}

	/**
	 * SignedInfo, SignatureValue and an owned reference list exist from the start. KeyInfo,
	 * Objects and QualifyingProperties stay null until their getters or loadFromXML create them.
	 * The prefix defaults to ds, and compliance 0 selects a plain Signature element.
	 */
	public TElXMLSignature()
	{
		super();
		FSignedInfo = new TElXMLSignedInfo();
		FSignatureValue = new TElXMLSignatureValue();
		FQualifyingProperties = null;
		FQualifyingPropertiesReferences = new TElXMLQualifyingPropertiesReferenceList();
		FOwnQualifyingPropertiesReferences = true;
		FSignaturePrefix = "ds";
		FSignatureCompliance = 0;
		FID = SBXMLDefs.EmptyXMLString;
		FKeyInfo = null;
		FObjects = null;
		FCryptoProviderManager = null;
	}

	/**
	 * Releases KeyInfo, Objects, SignatureValue and SignedInfo unconditionally, including any
	 * supplied through their setters. The qualifying properties and reference list are released
	 * only when their ownership flags are set and are otherwise just dropped. Both strings are
	 * released before the base class teardown.
	 */
	@Override
	public void Destroy()
	{
		Object[] keyInfoHolder = new Object[1];
		keyInfoHolder[0] = FKeyInfo;
		SBUtils.freeAndNil(keyInfoHolder);
		FKeyInfo = (TElXMLKeyInfo)keyInfoHolder[0];
		Object[] objectsHolder = new Object[1];
		objectsHolder[0] = FObjects;
		SBUtils.freeAndNil(objectsHolder);
		FObjects = (TElXMLObjectList)objectsHolder[0];
		Object[] signatureValueHolder = new Object[1];
		signatureValueHolder[0] = FSignatureValue;
		SBUtils.freeAndNil(signatureValueHolder);
		FSignatureValue = (TElXMLSignatureValue)signatureValueHolder[0];
		Object[] signedInfoHolder = new Object[1];
		signedInfoHolder[0] = FSignedInfo;
		SBUtils.freeAndNil(signedInfoHolder);
		FSignedInfo = (TElXMLSignedInfo)signedInfoHolder[0];
		if (!FOwnQualifyingProperties)
			FQualifyingProperties = null;
		else
		{
			Object[] qualifyingPropertiesHolder = new Object[1];
			qualifyingPropertiesHolder[0] = FQualifyingProperties;
			SBUtils.freeAndNil(qualifyingPropertiesHolder);
			FQualifyingProperties = (TElXMLQualifyingProperties)qualifyingPropertiesHolder[0];
		}
		if (!FOwnQualifyingPropertiesReferences)
			FQualifyingPropertiesReferences = null;
		else
		{
			Object[] qualifyingPropertiesReferencesHolder = new Object[1];
			qualifyingPropertiesReferencesHolder[0] = FQualifyingPropertiesReferences;
			SBUtils.freeAndNil(qualifyingPropertiesReferencesHolder);
			FQualifyingPropertiesReferences = (TElXMLQualifyingPropertiesReferenceList)qualifyingPropertiesReferencesHolder[0];
		}
		String[] strRef7 = new String[1];
		system.fpc_initialize_array_unicodestring(strRef7, 0);
		String[] str7 = strRef7;
		strRef7[0] = FID;
		SBUtils.releaseString(str7);
		FID = strRef7[0];

		String[] strRef8 = new String[1];
		system.fpc_initialize_array_unicodestring(strRef8, 0);
		String[] str8 = strRef8;
		strRef8[0] = FSignaturePrefix;
		SBUtils.releaseString(str8);
		FSignaturePrefix = strRef8[0];

		super.Destroy();
	}

	/**
	 * Resets to an unsigned state. KeyInfo and Objects are released, while SignedInfo and
	 * SignatureValue are cleared in place. Owned qualifying properties are released and borrowed
	 * ones dropped, and the ownership flag then becomes false. The reference list is emptied but
	 * kept, so its ownership flag is unchanged.
	 */
	@Override
	public void clear()
	{
		super.clear();
		FID = SBXMLDefs.EmptyXMLString;
		FSignedInfo.clear();
		FSignatureValue.clear();
		FSignatureCompliance = 0;
		Object[] keyInfoHolder = new Object[1];
		keyInfoHolder[0] = FKeyInfo;
		SBUtils.freeAndNil(keyInfoHolder);
		FKeyInfo = (TElXMLKeyInfo)keyInfoHolder[0];
		Object[] objectsHolder = new Object[1];
		objectsHolder[0] = FObjects;
		SBUtils.freeAndNil(objectsHolder);
		FObjects = (TElXMLObjectList)objectsHolder[0];
		if (!FOwnQualifyingProperties)
			FQualifyingProperties = null;
		else
		{
			Object[] qualifyingPropertiesHolder = new Object[1];
			qualifyingPropertiesHolder[0] = FQualifyingProperties;
			SBUtils.freeAndNil(qualifyingPropertiesHolder);
			FQualifyingProperties = (TElXMLQualifyingProperties)qualifyingPropertiesHolder[0];
		}
		FOwnQualifyingProperties = false;
		if (FQualifyingPropertiesReferences != null)
			FQualifyingPropertiesReferences.clear();
	}

	/**
	 * Returns true only when there is no Id, no non-empty SignatureValue, no objects, no non-empty
	 * KeyInfo, and SignedInfo is empty. Qualifying properties are not examined. A null
	 * SignatureValue, KeyInfo or Objects counts as empty, but SignedInfo is called without a null
	 * check.
	 */
	public final boolean isEmpty()
	{
		boolean result = false;
		boolean b = false;
		b = ((FSignatureValue == null) || (FSignatureValue.isEmpty()));
		b = (b && ((FObjects == null) || (FObjects.getCount() == 0)));
		int n = ((FID == null) ? 0 : FID.length());
		result = ((n == 0) && ((FKeyInfo == null) || (FKeyInfo.isEmpty())) && (FSignedInfo.isEmpty()) && (b));
		return result;
	}

	/**
	 * Clears first, so nothing from earlier data survives. A null Element throws 725006 only after
	 * that clear has run.
	 */
	@Override
	public void loadFromXML(TElXMLDOMElement Element)
	{
		TElXMLDOMElement T = null;
		TElXMLDOMNode Node = null;
		TElXMLDOMNode Node2 = null;
		TElXMLObject ObjectItem = null;
		TElXMLQualifyingPropertiesReference QualifyingPropertiesRef = null;
		int i = 0;
		boolean b = false;
		this.clear();
		if (Element != null)
		{
			FSignatureCompliance = 0;
			// Accepts a Signature element identified by the XML-DSig namespace or by the ds
			// prefix. Otherwise only an AuthSignature element in the H003 namespace is accepted;
			// it sets compliance to 1 so saveToXML writes the same element name back. Any other
			// element throws 725009.
			if ((system.fpc_unicodestr_compare_equal(Element.getLocalName(), "Signature") != 0) || ((system.fpc_unicodestr_compare_equal(Element.getNamespaceURI(), "http://www.w3.org/2000/09/xmldsig#") != 0) && (system.fpc_unicodestr_compare_equal(Element.getPrefix(), "ds") != 0)))
				if ((system.fpc_unicodestr_compare_equal(Element.getLocalName(), "AuthSignature") == 0) && (system.fpc_unicodestr_compare_equal(Element.getNamespaceURI(), "http://www.ebics.org/H003") == 0))
					FSignatureCompliance = 1;
				else
					throw new EElXMLSecurityError(725009, "Invalid XML element.");
			FXMLElement = Element;
			FID = Element.getAttribStrings("Id");
			// SignedInfo, SignatureValue and KeyInfo are each optional; a missing child leaves
			// that part in its cleared state.
			T = SBXMLSec.findChildElementSig(Element, "SignedInfo");
			if (T != null)
				getSignedInfo().loadFromXML(T);
			Node = SBXMLSec.findChildElementSig(Element, "SignatureValue");
			if (Node != null)
				getSignatureValue().loadFromXML((TElXMLDOMElement)Node);
			T = SBXMLSec.findChildElementSig(Element, "KeyInfo");
			if (T != null)
				getKeyInfo().loadFromXML(T);
			// Every element child (DOM node type 1) named Object that is in the signature
			// namespace or uses the ds prefix is loaded into a new TElXMLObject.
			for (Node = Element.getFirstChild(); Node != null; Node = Node.getNextSibling())
			{
				if (Node.getNodeType() == 1)
				{
					if ((system.fpc_unicodestr_compare_equal(Node.getLocalName(), "Object") == 0 )&&((system.fpc_unicodestr_compare_equal(Node.getNamespaceURI(), "http://www.w3.org/2000/09/xmldsig#") == 0 ) ||(system.fpc_unicodestr_compare_equal(Node.getPrefix(), "ds") == 0)))
					{
						ObjectItem = new TElXMLObject();
						try
						{
							ObjectItem.loadFromXML((TElXMLDOMElement)Node);
							// XAdES (Qualifying)Properties elements are moved out of the generic object data
							if ((FQualifyingProperties == null) && ((FQualifyingPropertiesReferences == null) || (FQualifyingPropertiesReferences.getCount() == 0)))
							{
								// Extraction runs only while no qualifying properties or
								// references are set. Once one Object has yielded them, later
								// Object elements keep their data untouched.
								i = 0;
								while (ObjectItem.getDataList().getCount() > i)
								{
									if (ObjectItem.getDataList().getItem(i) instanceof TElXMLDOMElement)
									{
										T = (TElXMLDOMElement)ObjectItem.getDataList().getItem(i);
										// Each data item is matched back to the first DOM child of
										// the Object with the same node name and namespace, and
										// the checks below run on that DOM child.
										for (Node2 = Node.getFirstChild(); Node2 != null; Node2 = Node2.getNextSibling())
										{
											if ((system.fpc_unicodestr_compare_equal(Node2.getNodeName(), T.getNodeName()) == 0) && (system.fpc_unicodestr_compare_equal(Node2.getNamespaceURI(), T.getNamespaceURI()) == 0))
												break;
										}
										if ((Node2 != null) && (Node2 instanceof TElXMLDOMElement))
										{
											T = (TElXMLDOMElement)Node2;
											b = false;
											if (((system.fpc_unicodestr_compare_equal(T.getNamespaceURI(), "http://uri.etsi.org/01903/v1.1.1#") == 0) || (system.fpc_unicodestr_compare_equal(T.getNamespaceURI(), "http://uri.etsi.org/01903/v1.2.2#") == 0) || (system.fpc_unicodestr_compare_equal(T.getNamespaceURI(), "http://uri.etsi.org/01903/v1.3.2#") == 0)) && (system.fpc_unicodestr_compare_equal(T.getLocalName(), "QualifyingProperties") == 0))
											{
												// A second non-empty QualifyingProperties within the
												// same Object throws 725787. The version given to
												// the new properties is derived from the ETSI
												// namespace.
												if ((FQualifyingProperties != null) && (!FQualifyingProperties.isEmpty()))
													throw new EElXMLSecurityError(725787, "Too many QualifyingProperties elements.");
												FQualifyingProperties = new TElXMLQualifyingProperties(SBXMLAdES.getXAdESVersion(T.getNamespaceURI()));
												FOwnQualifyingProperties = true;
												getQualifyingProperties().loadFromXML(T);
												b = true;
											}
											else
												if (((system.fpc_unicodestr_compare_equal(T.getNamespaceURI(), "http://uri.etsi.org/01903/v1.1.1#") == 0) || (system.fpc_unicodestr_compare_equal(T.getNamespaceURI(), "http://uri.etsi.org/01903/v1.2.2#") == 0) || (system.fpc_unicodestr_compare_equal(T.getNamespaceURI(), "http://uri.etsi.org/01903/v1.3.2#") == 0)) && (system.fpc_unicodestr_compare_equal(T.getLocalName(), "QualifyingPropertiesReference") == 0))
												{
													// A reference element is loaded on its own and
													// appended to the list, which is created and marked
													// owned if it is null. If loading fails, the
													// reference is released before the error propagates.
													QualifyingPropertiesRef = new TElXMLQualifyingPropertiesReference(SBXMLAdES.getXAdESVersion(T.getNamespaceURI()));
													try
													{
														QualifyingPropertiesRef.loadFromXML(T);
														if (FQualifyingPropertiesReferences == null)
														{
															FQualifyingPropertiesReferences = new TElXMLQualifyingPropertiesReferenceList();
															FOwnQualifyingPropertiesReferences = true;
														}
														FQualifyingPropertiesReferences.add(QualifyingPropertiesRef);
														b = true;
													}
													catch(Throwable ee)
													{
														Object[] qualifyingPropertiesRefHolder = new Object[1];
														qualifyingPropertiesRefHolder[0] = QualifyingPropertiesRef;
														SBUtils.freeAndNil(qualifyingPropertiesRefHolder);
														QualifyingPropertiesRef = (TElXMLQualifyingPropertiesReference)qualifyingPropertiesRefHolder[0];
														throw ee;
													}
												}
											// An extracted item is freed and removed without
											// advancing i, because the removal shifts the next
											// item into position i. Items that were not extracted
											// advance i.
											if (b)
											{
												T = (TElXMLDOMElement)ObjectItem.getDataList().getItem(i);
												((TObject)T).Free();
												ObjectItem.getDataList().setItem(i, null);
												ObjectItem.getDataList().removeAt(i);
											}
											else
												i++;
										}
										else
											i++;
									}
									else
										i++;
								}
							}
							// An Object that reports itself empty after extraction is released
							// instead of being added to Objects.
							if (!ObjectItem.isEmpty())
								getObjects().add(ObjectItem);
							else
							{
								Object[] objectItemHolder = new Object[1];
								objectItemHolder[0] = ObjectItem;
								SBUtils.freeAndNil(objectItemHolder);
								ObjectItem = (TElXMLObject)objectItemHolder[0];
							}
						}
						catch(Throwable ee)
						{
							// Any failure releases the partly built object before rethrowing, so
							// Objects never holds it.
							Object[] objectItemHolder = new Object[1];
							objectItemHolder[0] = ObjectItem;
							SBUtils.freeAndNil(objectItemHolder);
							ObjectItem = (TElXMLObject)objectItemHolder[0];
							throw ee;
						}
					}
				}
			}
		}
		else
			throw new EElXMLSecurityError(725006, "No XML element available.");
	}

	/**
	 * Builds the children in this order: SignatureValue, a non-empty KeyInfo, one Object holding
	 * the qualifying properties and references, then each non-empty object. SignedInfo is saved
	 * last and inserted before the first child. With a Formatter every child goes through it
	 * instead of plain appendChild. A null Document throws 725002.
	 */
	@Override
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		TElXMLDOMElement result = null;
		TElXMLDOMElement objectElement = null;
		TElXMLDOMElement childElement = null;
		int queuedIndex = 0;
		if (Document != null)
		{
			if (FSignatureCompliance != 1)
				result = Document.createElementNS("http://www.w3.org/2000/09/xmldsig#", "Signature");
			else
				result = Document.createElementNS("http://www.ebics.org/H003", "AuthSignature");
			FXMLElement = result;
			SBXMLUtils.addPrefixes(result, FSignaturePrefix, "http://www.w3.org/2000/09/xmldsig#");
			int n = ((FID == null) ? 0 : FID.length());
			if (n > 0)
				result.setAttribStrings("Id", FID);
			try
			{
				if (Formatter == null)
					result.appendChild(FSignatureValue.saveToXML(Document));
				else
					Formatter.appendElement(result, FSignatureValue, Document);
				if ((FKeyInfo != null) && (!FKeyInfo.isEmpty()))
				{
					if (Formatter == null)
						result.appendChild(FKeyInfo.saveToXML(Document));
					else
						Formatter.appendElement(result, FKeyInfo, Document);
				}
				// The qualifying Object is written when own properties exist or the reference list
				// is non-empty. If SignedInfo has no SignedProperties reference yet, one is built
				// here without a digest.
				if ((FQualifyingProperties != null) || ((FQualifyingPropertiesReferences != null) && (FQualifyingPropertiesReferences.getCount() > 0)))
				{
					if (getSignedInfo().FSigPropRef == null)
						setSignaturePropertiesReference(false, null, null);
					objectElement = Document.createElementNS("http://www.w3.org/2000/09/xmldsig#", "Object");
					// This push is paired with the pop just before the Object element is appended
					// to result.
					if (Formatter != null)
						Formatter.push(result);
					if ((FQualifyingProperties != null) && (!FQualifyingProperties.isEmpty()))
					{
						if (Formatter == null)
						{
							childElement = FQualifyingProperties.saveToXML(Document);
							objectElement.appendChild(childElement);
						}
						else
							Formatter.appendElement(objectElement, FQualifyingProperties, Document);
					}
					if (FQualifyingPropertiesReferences != null)
					{
						int lastReference = FQualifyingPropertiesReferences.getCount() - 1;
						queuedIndex = 0;
						if (lastReference >= queuedIndex)
						{
							queuedIndex--;
							do
							{
								queuedIndex++;
								if (Formatter == null)
								{
									childElement = FQualifyingPropertiesReferences.getQualifyingPropertiesReference(queuedIndex).saveToXML(Document);
									objectElement.appendChild(childElement);
								}
								else
									Formatter.appendElement(objectElement, FQualifyingPropertiesReferences.getQualifyingPropertiesReference(queuedIndex), Document);
							} while (!(lastReference <= queuedIndex));
						}
					}
					if (Formatter == null)
						result.appendChild(objectElement);
					else
					{
						Formatter.pop();
						Formatter.appendElement(result, objectElement);
					}
					// Once the own SignedProperties have been written, the new DOM element
					// replaces the canonical bytes stored earlier. URIData is emptied, the
					// reference is pointed at the element, and the digest is recomputed with
					// FCryptoProviderManager.
					if ((FQualifyingProperties != null) && (!FQualifyingProperties.isEmpty()))
					{
						childElement = FQualifyingProperties.getSignedProperties().getXMLElement();
						if (childElement != null)
						{
							FSignedInfo.FSigPropRef.setURIData(SBUtils.emptyArray());
							FSignedInfo.FSigPropRef.setURINode(childElement);
							FSignedInfo.FSigPropRef.updateDigestValue(FCryptoProviderManager, null);
						}
					}
				}
				if (FObjects != null)
				{
					int lastObject = FObjects.getCount() - 1;
					queuedIndex = 0;
					if (lastObject >= queuedIndex)
					{
						queuedIndex--;
						do
						{
							queuedIndex++;
							// Null or empty entries in the object list are skipped rather than
							// written as empty Object elements.
							if ((FObjects.getObject(queuedIndex) != null) && (!FObjects.getObject(queuedIndex).isEmpty()))
							{
								if (Formatter == null)
									result.appendChild(FObjects.getObject(queuedIndex).saveToXML(Document));
								else
									Formatter.appendElement(result, FObjects.getObject(queuedIndex), Document);
							}
						} while (!(lastObject <= queuedIndex));
					}
				}
				// SignedInfo is saved only after the SignedProperties digest above has been
				// recomputed, and it is inserted before the first child so it still comes first in
				// the element.
				if (Formatter == null)
					result.insertBefore(FSignedInfo.saveToXML(Document), result.getFirstChild());
				else
					Formatter.insertBefore(result, result.getFirstChild(), FSignedInfo, Document);
			}
			catch(Throwable ee)
			{
				Object[] resultHolder = new Object[1];
				resultHolder[0] = result;
				SBUtils.freeAndNil(resultHolder);
				result = (TElXMLDOMElement)resultHolder[0];
				throw ee;
			}
		}
		else
			throw new EElXMLSecurityError(725002, "No XML document available.");
		return result;
	}

	public String getID()
	{
		String result = "";
		result = FID;
		return result;
	}

	public void setID(String Value)
	{
		FID = Value;
	}

	public TElXMLSignedInfo getSignedInfo()
	{
		TElXMLSignedInfo result = null;
		result = FSignedInfo;
		return result;
	}

	/**
	 * clear and Destroy act on whichever SignedInfo is stored here, and isEmpty and clear call it
	 * without checking for null.
	 */
	public void setSignedInfo(TElXMLSignedInfo Value)
	{
		FSignedInfo = Value;
	}

	public TElXMLSignatureValue getSignatureValue()
	{
		TElXMLSignatureValue result = null;
		result = FSignatureValue;
		return result;
	}

	public void setSignatureValue(TElXMLSignatureValue Value)
	{
		FSignatureValue = Value;
	}

	/**
	 * Unlike the lazy creation in getKeyInfo, this does not pass the crypto provider manager to
	 * Value. clear and Destroy release whatever KeyInfo is stored here.
	 */
	public void setKeyInfo(TElXMLKeyInfo Value)
	{
		FKeyInfo = Value;
	}

	public String getSignaturePrefix()
	{
		String result = "";
		result = FSignaturePrefix;
		return result;
	}

	public void setSignaturePrefix(String Value)
	{
		FSignaturePrefix = Value;
	}

	public short getSignatureCompliance()
	{
		short result = 0;
		result = FSignatureCompliance;
		return result;
	}

	/**
	 * saveToXML writes an AuthSignature element for 1 and a Signature element for any other value.
	 * loadFromXML overwrites this field from the element it reads.
	 */
	public void setSignatureCompliance(short Value)
	{
		FSignatureCompliance = Value;
	}

	public TElCustomCryptoProviderManager getCryptoProviderManager()
	{
		TElCustomCryptoProviderManager result = null;
		result = FCryptoProviderManager;
		return result;
	}

	/**
	 * Reaches KeyInfo only when getKeyInfo creates it after this call. saveToXML also uses it for
	 * the SignedProperties digest.
	 */
	public void setCryptoProviderManager(TElCustomCryptoProviderManager Value)
	{
		FCryptoProviderManager = Value;
	}

	/**
	 * Returns the list itself, which may be borrowed. It is null only after Destroy or after null
	 * is passed to setQualifyingPropertiesReferences.
	 */
	public TElXMLQualifyingPropertiesReferenceList getQualifyingPropertiesReferences()
	{
		TElXMLQualifyingPropertiesReferenceList result = null;
		result = FQualifyingPropertiesReferences;
		return result;
	}

	/**
	 * Runs the empty typed-constant helper once when the class loads; it has no effect on
	 * instances.
	 */
	static
	{
		fpc_init_typed_consts_helper();
	}

	public static void fpc_init_typed_consts_helper(){}
}
