/*
 * Holds the certificates and the other children of a DSig X509Data. Loading first resets the
 * single certificate, the storage and the kept nodes. It then parses each X509Certificate child
 * into a memory storage, which it creates for the first one, and keeps every other element child
 * for writing back. Saving writes Certificate first, then each storage certificate whose encoding
 * differs from it, then copies of the kept nodes in the target document.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElCustomCryptoProvider;
import ObnoRix.Base.TElCustomCryptoProviderManager;
import ObnoRix.Base.TElMemoryCertStorage;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

/**
 * An X509Data: the X509Certificate elements of Certificate and of the certificates in
 * CertStorage (a loaded element's certificates go to a new storage); other children
 * (X509IssuerSerial, X509SubjectName, ...) are kept as loaded.
 */
public class TElXMLKeyInfoX509Data extends TElXMLKeyInfoData
{
	/**
	 * This is set only through setCertificate; loading clears it.
	 */
	protected TElX509Certificate FCertificate;
	protected TElCustomCertStorage FCertStorage;
	/**
	 * This is only stored here and read back through getIncludeKeyValue.
	 */
	protected boolean FIncludeKeyValue;
	/** The KeyValue that TElXMLKeyInfo.setKeyData made from the certificate. */
	protected TElXMLKeyInfoData FGeneratedKeyValue;
	/**
	 * Holds element children other than X509Certificate, as references into the loaded document;
	 * text and comment nodes between children are not kept.
	 */
	protected final java.util.ArrayList<TElXMLDOMNode> FOtherNodes = new java.util.ArrayList<TElXMLDOMNode>();

	/** The data hold no key material of their own. */
	public TElXMLKeyInfoX509Data(boolean CreateKeyMaterial, TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider Provider)
	{
	}

	@Override
	public void loadFromXML(TElXMLDOMNode Node)
	{
		FOtherNodes.clear();
		FCertificate = null;
		FCertStorage = null;
		for (TElXMLDOMNode n = Node.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (!(n instanceof TElXMLDOMElement))
				continue;
			if ("X509Certificate".equals(n.getLocalName()))
			{
				// The storage is made only when needed, so an element without certificates leaves
				// FCertStorage null.
				if (FCertStorage == null)
					FCertStorage = new TElMemoryCertStorage(null);
				TElX509Certificate c = new TElX509Certificate();
				c.loadFromBuffer(SBXMLUtils.convertFromBase64String(SBXMLUtils.getTextFromXMLElement((TElXMLDOMElement)n)));
				FCertStorage.add(c, false);
			}
			else
				FOtherNodes.add(n);
		}
	}

	@Override
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		TElXMLDOMElement r = Document.createElementNS(SBXMLSec.DSIG_NS, "X509Data");
		if (FCertificate != null)
			addElement(r, SBXMLSec.DSIG_NS, "X509Certificate", SBXMLUtils.convertToBase64String(FCertificate.getCertificateBinary()));
		// Comparing encodings keeps Certificate from being written twice when it is also in the
		// storage, e.g. Certificate A with storage [A, B] writes A, then B.
		for (int i = 0; FCertStorage != null && i < FCertStorage.getCount(); i++)
			if (FCertificate == null || !java.util.Arrays.equals(FCertificate.getCertificateBinary(), FCertStorage.getCertificate(i).getCertificateBinary()))
				addElement(r, SBXMLSec.DSIG_NS, "X509Certificate", SBXMLUtils.convertToBase64String(FCertStorage.getCertificate(i).getCertificateBinary()));
		// Kept nodes are cloned into Document rather than moved from the loaded one.
		for (TElXMLDOMNode n : FOtherNodes)
			r.appendChild(n.cloneNode(true, Document));
		return r;
	}

	public TElX509Certificate getCertificate()
	{
		return FCertificate;
	}

	public void setCertificate(TElX509Certificate Value)
	{
		FCertificate = Value;
	}

	public TElCustomCertStorage getCertStorage()
	{
		return FCertStorage;
	}

	public void setCertStorage(TElCustomCertStorage Value)
	{
		FCertStorage = Value;
	}

	/** Whether TElXMLKeyInfo.setKeyData adds a KeyValue made from the certificate. */
	public boolean getIncludeKeyValue()
	{
		return FIncludeKeyValue;
	}

	public void setIncludeKeyValue(boolean Value)
	{
		FIncludeKeyValue = Value;
	}
}
