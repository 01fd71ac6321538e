/*
 * Reads and writes an XML-Enc AgreementMethod element, keeping its Algorithm attribute, the
 * base64-decoded KA-Nonce bytes and two nested key infos, one for the originator and one for the
 * recipient. loadFromXML clears or resets each part it does not find, so reloading leaves nothing
 * from an earlier element. saveToXML writes only the parts that hold something. The crypto
 * provider manager given to this item is passed on to both nested key infos.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.TElCustomCryptoProviderManager;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

/** An XML-Enc AgreementMethod: Algorithm, KA-Nonce, OriginatorKeyInfo and RecipientKeyInfo. */
public class TElXMLKeyInfoAgreementMethod extends TElXMLKeyInfoItem
{
	protected String FAlgorithm = "";
	protected byte[] FKANonce = new byte[0];
	/**
	 * Both nested key infos are made once per instance and are final; loading refills or clears
	 * them in place instead of replacing them.
	 */
	protected final TElXMLKeyInfo FOriginatorKeyInfo = xencKeyInfo("OriginatorKeyInfo");
	protected final TElXMLKeyInfo FRecipientKeyInfo = xencKeyInfo("RecipientKeyInfo");

	/**
	 * Gives a fresh key info the name passed in, the XML-Enc namespace and the xenc prefix.
	 */
	private static TElXMLKeyInfo xencKeyInfo(String Name)
	{
		TElXMLKeyInfo k = new TElXMLKeyInfo();
		k.FName = Name;
		k.FNamespaceURI = SBXMLSec.XENC_NS;
		k.FPrefix = "xenc";
		return k;
	}

	/** Also used by the originator and recipient key infos. */
	public void setCryptoProviderManager(TElCustomCryptoProviderManager Value)
	{
		FOriginatorKeyInfo.setCryptoProviderManager(Value);
		FRecipientKeyInfo.setCryptoProviderManager(Value);
	}

	@Override
	public void loadFromXML(TElXMLDOMNode Node)
	{
		TElXMLDOMElement e = (TElXMLDOMElement)Node;
		FAlgorithm = e.getAttribStrings("Algorithm");
		TElXMLDOMElement n = SBXMLUtils.findChildElementByLocalName(e, "KA-Nonce");
		// A missing KA-Nonce gives an empty array, and saveToXML skips an empty nonce, so its
		// absence survives a load and save.
		FKANonce = n == null ? new byte[0] : SBXMLUtils.convertFromBase64String(SBXMLUtils.getTextFromXMLElement(n));
		n = SBXMLUtils.findChildElementByLocalName(e, "OriginatorKeyInfo");
		if (n == null)
			FOriginatorKeyInfo.clear();
		else
			FOriginatorKeyInfo.loadFromXML(n);
		n = SBXMLUtils.findChildElementByLocalName(e, "RecipientKeyInfo");
		if (n == null)
			FRecipientKeyInfo.clear();
		else
			FRecipientKeyInfo.loadFromXML(n);
	}

	@Override
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		TElXMLDOMElement r = Document.createElementNS(SBXMLSec.XENC_NS, "AgreementMethod");
		r.setAttribStrings("Algorithm", FAlgorithm);
		if (FKANonce.length > 0)
			TElXMLKeyInfoData.addElement(r, SBXMLSec.XENC_NS, "KA-Nonce", SBXMLUtils.convertToBase64String(FKANonce));
		// Each nested key info is written only when it is not empty, and it is saved with no
		// formatter.
		if (!FOriginatorKeyInfo.isEmpty())
			r.appendChild(FOriginatorKeyInfo.saveToXML(Document, null));
		if (!FRecipientKeyInfo.isEmpty())
			r.appendChild(FRecipientKeyInfo.saveToXML(Document, null));
		return r;
	}
}
