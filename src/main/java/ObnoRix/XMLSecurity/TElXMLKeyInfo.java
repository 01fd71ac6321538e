/*
 * Holds the contents of a KeyInfo element for XML signatures and encryption: an optional Id
 * attribute, an optional KeyName text, an ordered list of owned key info items and one separate
 * key data object. loadFromXML clears the instance, checks the element, maps each child node to an
 * item subclass by namespace and local name, and lets that item parse itself. saveToXML writes
 * everything back in a fixed order: Id, KeyName, the items, then the key data. setKeyData also
 * clears the instance first; for X.509 and PGP data that ask for a key value, it derives a key
 * value item from the public key and appends it to the list. The crypto provider manager is handed
 * to the items built here, so it must be set before loading or setting key data.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElCustomCryptoProviderManager;
import ObnoRix.Base.TElDSAKeyMaterial;
import ObnoRix.Base.TElPublicKeyMaterial;
import ObnoRix.Base.TElRSAKeyMaterial;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.PGP.TElPGPCustomPublicKey;
import ObnoRix.PGP.TElPGPSecretKey;
import ObnoRix.PGP.TElPGPSecretSubkey;
import ObnoRix.XML.EElXMLError;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.system;

/**
 * The <code>TElXMLKeyInfo</code> represents a single <code>KeyInfo</code>
 * element of XML Digital Signature or XML Encryption, and contains
 * KeyInfo element data.
 */
public class TElXMLKeyInfo extends TElXMLCustomElement
{
	/**
	 * loadFromXML matches the incoming element against this local name, namespace and prefix;
	 * saveToXML builds its element from the namespace and local name only, so the prefix plays no
	 * part when writing.
	 */
	protected String FName = "KeyInfo";
	protected String FNamespaceURI = "http://www.w3.org/2000/09/xmldsig#";
	protected String FPrefix = "ds";
	protected String FKeyName;
	protected String FID;
	protected TElXMLKeyInfoData FKeyData;
	/**
	 * Owns its items: clearItems, delete and Destroy free them, so an added item must not also be
	 * freed by the caller or added to a second instance.
	 */
	protected ArrayList FItems = new ArrayList();//array of TElXMLKeyInfoItem
	/**
	 * Passed to the crypto-bearing items created in loadFromXML and setKeyData; they receive the
	 * reference when built, so a later change does not reach items that already exist.
	 */
	protected TElCustomCryptoProviderManager FCryptoProviderManager;
	
	static
	{
		fpc_init_typed_consts_helper();
	}
	
	/**
	 * Frees each item and nulls its slot before emptying the list, so no freed item stays
	 * reachable through FItems.
	 */
	protected final void clearItems()
	{
		for (int i = 0; i < FItems.getCount(); i++)
		{
			((TElXMLKeyInfoItem)FItems.getItem(i)).Free();
			FItems.setItem(i, null);
		}
		FItems.clear();
	}
     
	public final int getCount()
	{
		return FItems.getCount();
	}
	
	/**
	 * Returns the item at the given index.
	 *
	 */
	public final TElXMLKeyInfoItem getItem(int Index)
	{
		// Valid indexes run from 0 to getCount() - 1; with three items, index 3 throws EElXMLError
		// with code 724995.
		if ((Index < 0) || (getCount() <= Index))
			throw new EElXMLError(724995, "Index out of bounds (%d).", Index);
		
		return (TElXMLKeyInfoItem)FItems.getItem(Index);
	}
	
	/**
	 * Create an empty instance of <code>TElXMLKeyInfo<code>.
	 *
	 */
	public TElXMLKeyInfo()
	{
		FKeyName = SBXMLDefs.EmptyXMLString;
		FID = SBXMLDefs.EmptyXMLString;
	}
	
	/**
	 * Create an instance of <code>TElXMLKeyInfo<code> with specific values.
	 *
	 * @param AKeyName "KeyName" element value.
	 */
	public TElXMLKeyInfo(String AKeyName)
	{
		this();
		
		FKeyName = AKeyName;
	}
	
	/**
	 * Destroy an instance of <code>TElXMLKeyInfo<code>.
	 *
	 */
	@Override
	public void Destroy()
	{
		// Items are freed first, while the list that reaches them still exists.
		clearItems();
		// The one-element array lets freeAndNil replace the reference, and the result is read back
		// into the field; each string below goes through the same holder pattern with
		// releaseString.
		Object[] os = new Object[] { FItems };
		SBUtils.freeAndNil(os);
		FItems = (ArrayList)os[0];
		
		String[] ss = new String[] { FName };
		SBUtils.releaseString(ss);
		FName = ss[0];
		ss = new String[] { FNamespaceURI };
		SBUtils.releaseString(ss);
		FNamespaceURI = ss[0];
		ss = new String[] { FPrefix };
		SBUtils.releaseString(ss);
		FPrefix = ss[0];
		ss = new String[] { FKeyName };
		SBUtils.releaseString(ss);
		FKeyName = ss[0];
		ss = new String[] { FID };
		SBUtils.releaseString(ss);
		FID = ss[0];
		FKeyData = null;
		
		super.Destroy();
	}
	
	/**
	 * Add an item to a <code>Collection</code>.
	 *
	 * @param Item The item to add.
	 *
	 * @return The index of the item.
	 */
	public final int add(TElXMLKeyInfoItem Item)
	{
		int Result = 0;
		
		// A null item is never stored; the caller gets -1 instead of an index.
		if (Item == null)
		{
			Result = -1;
		}
		else
		{
			Result = FItems.add(Item);
		}
		
		return Result;
	}
	
	/**
	 * Insert an item into <code>Collection</code>.
	 *
	 * @param Index The location of the item.
	 * @param Item The item to insert.
	 */
	public final void insert(int Index, TElXMLKeyInfoItem Item)
	{
		// Null items are dropped without error; the index is passed to the list unchecked.
		if (Item != null)
			FItems.insert(Index, Item);
	}
	
	/**
	 * Remove item from a <code>Collection</code>.
	 *
	 * @param Index The location of the item.
	 */
	public final void delete(int Index)
	{
		// Uses the same bounds as getItem; the item is freed before its slot is removed, so a
		// caller must not keep using a deleted item.
		if ((Index < 0) || (getCount() <= Index))
			throw new EElXMLError(724995, "Index out of bounds (%d).", Index);
		
		((TElXMLKeyInfoItem)FItems.getItem(Index)).Free();
		
		FItems.removeAt(Index);
	}
	
	/**
	 * Swap two items in a <code>Collection</code>.
	 *
	 * @param Index1 The location of the first item.
	 * @param Index2 The location of the second item.
	 */
	public final void exchange(int Index1, int Index2)
	{
		TElXMLKeyInfoItem Item = null;
		
		// Equal indexes skip the bounds checks, so exchange(7, 7) on an empty list does nothing.
		if (Index2 != Index1)
		{
			if ((Index1 < 0) || (getCount() <= Index1))
				throw new EElXMLError(724995, "Index out of bounds (%d).", Index1);
			
			if ((Index2 < 0) || (getCount() <= Index2))
				throw new EElXMLError(724995, "Index out of bounds (%d).", Index2);
			
			Item = (TElXMLKeyInfoItem)FItems.getItem(Index1);
			FItems.setItem(Index1, (TElXMLKeyInfoItem)FItems.getItem(Index2));
			FItems.setItem(Index2, Item);
		}
	}
	
	@Override
	public void clear()
	{
		// Base state is cleared first, then the items are freed and the key data reference,
		// KeyName and Id are reset; loadFromXML and setKeyData both begin with this call.
		super.clear();
		clearItems();
		FKeyData = null;
		FKeyName = SBXMLDefs.EmptyXMLString;
		FID = SBXMLDefs.EmptyXMLString;
	}
	
	public final boolean isEmpty()
	{
		boolean result = false;
		// A null string and an empty string both count as empty; the key data counts only by being
		// null, and no state of the base class is checked.
		result = ((FKeyName == null ? 0 : FKeyName.length()) == 0) && ((FID == null ? 0 : FID.length()) == 0) && (FItems.getCount() == 0) && (FKeyData == null);
		return result;
	}
	
	/**
	 * Initializes instance using XML-formatted data contained in a <code>TElXMLDOMNode</code> object.
	 *
	 * @param Element An XML document.
	 */
	@Override
	public void loadFromXML(TElXMLDOMElement Element)
	{
		TElXMLDOMNode Node = null;
		TElXMLDOMNode Node2 = null;
		TElXMLKeyInfoItem Item = null;
		
		// Clearing happens before the null check, so even a call that throws leaves the instance
		// empty.
		clear();
		if (Element == null)
			throw new EElXMLError(725003, "No XML element available.");
		
		// The local name must match, but a match on either the namespace or the prefix is enough;
		// an element with the right namespace and some other prefix passes, one that matches
		// neither fails with code 725009.
		if ((system.fpc_unicodestr_compare_equal(Element.getLocalName(), FName) != 0) || ((system.fpc_unicodestr_compare_equal(Element.getNamespaceURI(), FNamespaceURI) != 0) && (system.fpc_unicodestr_compare_equal(Element.getPrefix(), FPrefix) != 0)))
			throw new EElXMLError(725009, "Invalid XML element.");
		
		super.FXMLElement = Element;
		FID = Element.getAttribStrings("Id");
		
		Node = Element.getFirstChild();
		while (Node != null)
		{
			Item = null;
			// A child counts as a signature element when it is an element node (type 1) in the
			// signature namespace or carries the ds prefix.
			if (((Node.getNodeType() == 1) && ((system.fpc_unicodestr_compare_equal(Node.getNamespaceURI(), "http://www.w3.org/2000/09/xmldsig#") == 0) || (system.fpc_unicodestr_compare_equal(Node.getPrefix(), "ds") == 0))))
			{
				if (system.fpc_unicodestr_compare_equal(Node.getLocalName(), "KeyName") == 0)
				{
					// A later KeyName child overwrites an earlier one.
					FKeyName = SBXMLUtils.getStrictTextFromXMLElement((TElXMLDOMElement)Node);
				}
				else if (system.fpc_unicodestr_compare_equal(Node.getLocalName(), "KeyValue") == 0)
				{
					// Each recognized child overwrites Item, so with several key value children
					// the last recognized one picks the type; if none is recognized, Item stays
					// null and the KeyValue element is not added to the list.
					Node2 = Node.getFirstChild();
					while (Node2 != null)
					{
						// the child element's name selects the key value type
						if (Node2.getNodeType() == 1)
						{
							if (system.fpc_unicodestr_compare_equal(Node2.getLocalName(), "RSAKeyValue") == 0)
							{
								Item = new TElXMLKeyInfoRSAData(true, FCryptoProviderManager, null);
							}
							else if (system.fpc_unicodestr_compare_equal(Node2.getLocalName(), "DSAKeyValue") == 0)
							{
								Item = new TElXMLKeyInfoDSAData(true, FCryptoProviderManager, null);
							}
							else if (system.fpc_unicodestr_compare_equal(Node2.getLocalName(), "GOSTKeyValue") == 0)
							{
								Item = new TElXMLKeyInfoGOST2001Data(true, FCryptoProviderManager, null);
							}
							else if ((system.fpc_unicodestr_compare_equal(Node2.getLocalName(), "ECKeyValue") == 0) || (system.fpc_unicodestr_compare_equal(Node2.getLocalName(), "ECDSAKeyValue") == 0))
							{
								Item = new TElXMLKeyInfoECData(true, FCryptoProviderManager, null);
							}
							else if (system.fpc_unicodestr_compare_equal(Node2.getLocalName(), "DHKeyValue") == 0)
							{
								Item = new TElXMLKeyInfoDHData(true, FCryptoProviderManager, null);
							}
						}
						
						Node2 = Node2.getNextSibling();
					}
					
				}
				else if (system.fpc_unicodestr_compare_equal(Node.getLocalName(), "X509Data") == 0)
				{
					Item = new TElXMLKeyInfoX509Data(true, FCryptoProviderManager, null);
				}
				else if (system.fpc_unicodestr_compare_equal(Node.getLocalName(), "PGPData") == 0)
				{
					Item = new TElXMLKeyInfoPGPData(true, FCryptoProviderManager, null);
				}
				else if (system.fpc_unicodestr_compare_equal(Node.getLocalName(), "RetrievalMethod") == 0)
				{
					Item = new TElXMLKeyInfoRetrievalMethod();
				}
				else
				{
					// Other signature elements are kept as generic nodes so that they are written
					// back on save.
					Item = new TElXMLKeyInfoNode(false);
				}
			}
			else if (((Node.getNodeType() == 1) && ((system.fpc_unicodestr_compare_equal(Node.getNamespaceURI(), "http://www.w3.org/2001/04/xmlenc#") == 0) || (system.fpc_unicodestr_compare_equal(Node.getPrefix(), "xenc") == 0))))
			{
				// Only AgreementMethod is parsed from the encryption namespace; it gets the crypto
				// provider manager through its setter instead of its constructor.
				if (system.fpc_unicodestr_compare_equal(Node.getLocalName(), "AgreementMethod") == 0)
				{
					Item = new TElXMLKeyInfoAgreementMethod();
					((TElXMLKeyInfoAgreementMethod)Item).setCryptoProviderManager(FCryptoProviderManager);
				}
				else
				{
					Item = new TElXMLKeyInfoNode(false);
				}
			}
			else
			{
				// Everything else, including non-element nodes such as text and comments, becomes
				// a generic node item.
				Item = new TElXMLKeyInfoNode(false);
			}
			
			if (Item != null)
			{
				try
				{
					// The item parses the outer child node; for KeyValue this is the KeyValue
					// element itself, not the inner child that chose the type.
					Item.loadFromXML(Node);
				}
				catch (Throwable tempException)
				{
					// A failing item is freed and the error passed on; items loaded before it stay
					// in the list.
					Object[] os = new Object[] { Item };
					SBUtils.freeAndNil(os);
					Item = (TElXMLKeyInfoItem)os[0];
					throw tempException;
				}
				
				add(Item);
			}
			
			Node = Node.getNextSibling();
		}
	}
	
	/**
	 * Saves the instance to a <code>TElXMLDOMNode</code> object.
	 *
	 * @param Document The document to store the data.
	 * @param Formatter The custom formatter.
	 *
	 * @return The added element.
	 */
	@Override
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		TElXMLDOMElement Result = null;
		TElXMLDOMElement Tmp = null;
		TElXMLDOMNode Node = null;
		int i = 0;
		
		// The new element is stored in the base class before the children are written, and it is
		// freed again if any later step throws.
		Result = Document.createElementNS(FNamespaceURI, FName);
		super.FXMLElement = Result;
		try
		{
			// Null or empty Id and KeyName are left out of the output entirely.
			if ((FID == null ? 0 : FID.length()) > 0)
				Result.setAttribStrings("Id", FID);
			
			if ((FKeyName == null ? 0 : FKeyName.length()) > 0)
			{
				Tmp = Document.createElementNS("http://www.w3.org/2000/09/xmldsig#", "KeyName");
				// Without a formatter the text is added and the element appended directly; with
				// one, the formatter does both.
				if (Formatter == null)
				{
					SBXMLUtils.addTextToXMLElement(FKeyName, Tmp);
					Result.appendChild(Tmp);
				}
				else
				{
					Formatter.appendElementWithText(Result, Tmp, FKeyName, (short)0);
				}
			}
			for (i = 0; i <= FItems.getCount() - 1; i++)
			{
				// Each item is saved between a push and a pop of the KeyInfo element, which keeps
				// the formatter's stack balanced for every item.
				if (Formatter != null)
					Formatter.push(Result);
				Node = ((TElXMLKeyInfoItem)FItems.getItem(i)).saveToXML(Document, Formatter);
				if (Formatter != null)
					Formatter.pop();
				
				// A null result from an item adds nothing; element results go through the
				// formatter when there is one, and other node kinds are appended directly.
				if (Node != null)
				{
					if ((Formatter != null) && (Node instanceof TElXMLDOMElement))
					{
						Formatter.appendElement(Result, (TElXMLDOMElement)Node);
					}
					else
					{
						Result.appendChild(Node);
					}
				}
			}
			
			// Key data is written after all items, so a key value item generated by setKeyData
			// appears before the X509Data or PGPData it came from.
			if (FKeyData != null)
			{
				if (Formatter != null)
					Formatter.push(Result);
				Node = FKeyData.saveToXML(Document, Formatter);
				if (Formatter != null)
					Formatter.pop();
				
				if (Node != null)
				{
					if ((Formatter != null) && (Node instanceof TElXMLDOMElement))
					{
						Formatter.appendElement(Result, (TElXMLDOMElement)Node);
					}
					else
					{
						Result.appendChild(Node);
					}
				}
			}
		}
		catch (Throwable tempException2)
		{
			Object[] os = new Object[] { Result };
			SBUtils.freeAndNil(os);
			Result = (TElXMLDOMElement)os[0];
			throw tempException2;
		}
		
		return Result;
	}
	
	/**
	 * Only the list is searched, not FKeyData; each X509Data item adds its own certificate when
	 * the storage does not already hold it, then exports its whole certificate storage.
	 */
	public final void extractAllCertificates(TElCustomCertStorage Storage)
	{
		TElXMLKeyInfoX509Data X509Data = null;
		
		for (int i = 0; i <= FItems.getCount() - 1; i++)
		{
			if (((TElXMLKeyInfoItem)FItems.getItem(i) instanceof TElXMLKeyInfoX509Data))
			{
				X509Data = (TElXMLKeyInfoX509Data)FItems.getItem(i);
				if (X509Data.getCertificate() != null && (Storage.indexOf(X509Data.getCertificate()) < 0))
					Storage.add(X509Data.getCertificate(), true);
				if (X509Data.getCertStorage() != null)
					X509Data.getCertStorage().exportTo(Storage);
			}
		}
	}
	
	/**
	 * Sets key data.
	 *
	 * @param KeyData an instance of TElXXX[Custom/PGP/X509]KeyInfoData class.
	 */
	public final void setKeyData(TElXMLKeyInfoData KeyData)
	{
		TElX509Certificate Cert = null;
		TElX509Certificate CertPublic = null;
		TElXMLKeyInfoX509Data X509Data = null;
		TElXMLKeyInfoDSAData DSAData = null;
		TElXMLKeyInfoRSAData RSAData = null;
		TElXMLKeyInfoGOST2001Data GOST2001Data = null;
		TElXMLKeyInfoECData ECData = null;
		TElPGPCustomPublicKey PubKey = null;
		TElPublicKeyMaterial PubKeyMaterial = null;
		
		// KeyName, Id and earlier items are all wiped first; a value of none of the checked types,
		// null included, leaves the key data unset.
		clear();
		if (KeyData instanceof TElXMLKeyInfoRSAData)
		{
			// RSA and DSA data are refreshed with update() when stored; EC data is stored as it
			// is.
			FKeyData = KeyData;
			((TElXMLKeyInfoRSAData)FKeyData).update();
		}
		else if (KeyData instanceof TElXMLKeyInfoDSAData)
		{
			FKeyData = KeyData;
			((TElXMLKeyInfoDSAData)FKeyData).update();
		}
		else if (KeyData instanceof TElXMLKeyInfoECData)
		{
			FKeyData = KeyData;
		}
		else if (KeyData instanceof TElXMLKeyInfoX509Data)
		{
			FKeyData = KeyData;
			X509Data = (TElXMLKeyInfoX509Data)FKeyData;
			X509Data.update();
			// The certificate is the data's own certificate, else the one the storage returns for
			// its first chain, else the storage's first certificate; a missing or empty storage
			// leaves none.
			if (X509Data.getCertificate() == null)
			{
				if (X509Data.getCertStorage() != null && X509Data.getCertStorage().getCount() > 0)
				{
					if (X509Data.getCertStorage().getChainCount() > 0)
						Cert = X509Data.getCertStorage().getCertificate(X509Data.getCertStorage().getChain(0));
					else
						Cert = X509Data.getCertStorage().getCertificate(0);
				}
			}
			else
				Cert = X509Data.getCertificate();
			
			// A key value item is generated only when a certificate was found and the data asks
			// for a key value.
			if ((Cert != null) && (X509Data.getIncludeKeyValue()))
			{
				CertPublic = new TElX509Certificate(null);
				CertPublic.setCryptoProviderManager(FCryptoProviderManager);
				try
				{
					// Key material is taken from a clone, which the finally block frees in every
					// case; each generated item copies the material with assign before then. The
					// numeric public key algorithm code picks the item type, and a code that no
					// branch matches adds nothing.
					Cert.clone(CertPublic, false);
					
					// DSA
					if (CertPublic.getPublicKeyAlgorithm() == 4)
					{
						DSAData = new TElXMLKeyInfoDSAData(true, FCryptoProviderManager, null);
						DSAData.FDSAKeyMaterial.assign(CertPublic.getKeyMaterial());
						DSAData.update();
						add(DSAData);
						// FGeneratedKeyValue links the X.509 data to the item built from its
						// certificate.
						X509Data.FGeneratedKeyValue = DSAData;
					}
					// GOST
					else if ((CertPublic.getPublicKeyAlgorithm() == 24) || (CertPublic.getPublicKeyAlgorithm() == 26))
					{
						GOST2001Data = new TElXMLKeyInfoGOST2001Data(true, FCryptoProviderManager, null);
						GOST2001Data.FGOST2001KeyMaterial.assign(CertPublic.getKeyMaterial());
						GOST2001Data.update();
						add(GOST2001Data);
						X509Data.FGeneratedKeyValue = GOST2001Data;
					}
					// EC
					else if (CertPublic.getPublicKeyAlgorithm() == 21)
					{
						ECData = new TElXMLKeyInfoECData(true, FCryptoProviderManager, null);
						ECData.FECKeyMaterial.assign(CertPublic.getKeyMaterial());
						add(ECData);
						X509Data.FGeneratedKeyValue = ECData;
					}
					// RSA variants
					else if ((CertPublic.getPublicKeyAlgorithm() == 0) || (CertPublic.getPublicKeyAlgorithm() == 12) || (CertPublic.getPublicKeyAlgorithm() == 11))
					{
						RSAData = new TElXMLKeyInfoRSAData(true, FCryptoProviderManager, null);
						RSAData.FRSAKeyMaterial.assign(CertPublic.getKeyMaterial());
						RSAData.update();
						add(RSAData);
						X509Data.FGeneratedKeyValue = RSAData;
					}
				}
				finally
				{
					Object[] os = new Object[] { CertPublic };
					SBUtils.freeAndNil(os);
					CertPublic = (TElX509Certificate)os[0];
				}
				
			}
		}
		else if (KeyData instanceof TElXMLKeyInfoPGPData)
		{
			FKeyData = KeyData;
			((TElXMLKeyInfoPGPData)FKeyData).update();
			
			PubKey = null;
			// The public key is the data's own public key, else the public key of its secret key
			// or secret subkey; any other secret key type leaves it null, and nothing is
			// generated.
			if (((TElXMLKeyInfoPGPData)KeyData).FPublicKey == null)
			{
				if (((TElXMLKeyInfoPGPData)KeyData).FSecretKey == null)
					PubKey = null;
				else if (((Object)((TElXMLKeyInfoPGPData)KeyData).FSecretKey instanceof TElPGPSecretKey))
					PubKey = ((TElPGPSecretKey)(Object)((TElXMLKeyInfoPGPData)KeyData).FSecretKey).getPublicKey();
				else if (((Object)((TElXMLKeyInfoPGPData)KeyData).FSecretKey instanceof TElPGPSecretSubkey))
					PubKey = ((TElPGPSecretSubkey)(Object)((TElXMLKeyInfoPGPData)KeyData).FSecretKey).getPublicKey();
			}
			else
				PubKey = ((TElXMLKeyInfoPGPData)KeyData).FPublicKey;
			
			if ((PubKey != null) && (((TElXMLKeyInfoPGPData)FKeyData).getIncludeKeyValue()))
			{
				// The exported material is used as it is: for DSA and RSA it replaces the material
				// the new item created, which is freed first.
				PubKeyMaterial = PubKey.exportKeyMaterial();
				if ((PubKeyMaterial instanceof TElDSAKeyMaterial))
				{
					DSAData = new TElXMLKeyInfoDSAData(true, FCryptoProviderManager, null);
					Object[] os = new Object[] { DSAData.FDSAKeyMaterial };
					SBUtils.freeAndNil(os);
					DSAData.FDSAKeyMaterial = (TElDSAKeyMaterial)os[0];
					DSAData.FDSAKeyMaterial = (TElDSAKeyMaterial)PubKeyMaterial;
					DSAData.update();
					add(DSAData);
				}
				else if ((PubKeyMaterial instanceof TElRSAKeyMaterial))
				{
					RSAData = new TElXMLKeyInfoRSAData(true, FCryptoProviderManager, null);
					Object[] os = new Object[] { RSAData.FRSAKeyMaterial };
					SBUtils.freeAndNil(os);
					RSAData.FRSAKeyMaterial = (TElRSAKeyMaterial)os[0];
					RSAData.FRSAKeyMaterial = (TElRSAKeyMaterial)PubKeyMaterial;
					RSAData.update();
					add(RSAData);
				}
				else
				{
					// Material of any other kind is freed and no key value item is added.
					Object[] os = new Object[] { PubKeyMaterial };
					SBUtils.freeAndNil(os);
					PubKeyMaterial = (TElPublicKeyMaterial)os[0];
				}
			}
			
		}
	}
	
	/**
	 * The <b>CryptoProviderManager</b> used by default for cryptographic operations.
	 */
	public TElCustomCryptoProviderManager getCryptoProviderManager()
	{
		return FCryptoProviderManager;
	}
	
	public void setCryptoProviderManager(TElCustomCryptoProviderManager value)
	{
		// Applies only to items created by later calls to loadFromXML or setKeyData.
		FCryptoProviderManager = value;
	}
	
	/**
	 * Value of the "KeyName" element.
	 */
	public String getKeyName()
	{
		return FKeyName;
	}
	
	public void setKeyName(String value)
	{
		// Set this after setKeyData or loadFromXML, since both reset it through clear().
		FKeyName = value;
	}
	
	/**
	 * Value of the "Id" attribute.
	 */
	public String getID()
	{
		return FID;
	}
	
	public void setID(String value)
	{
		// Set this after setKeyData or loadFromXML as well; both reset it through clear().
		FID = value;
	}
	
	/**
	 * The body is empty, so the static initializer that calls it does nothing.
	 */
	public static void fpc_init_typed_consts_helper()
	{
	}
}
