/*
 * Holds the key ID and key packet of a DSig PGPData element. These byte arrays are filled either
 * by loadFromXML from the base64 children, or by update from the assigned public key, falling back
 * to the public part of an assigned secret key or subkey. Assigning a key does not change the
 * arrays until update runs. saveToXML writes only the arrays that are not empty.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.TElCustomCryptoProvider;
import ObnoRix.Base.TElCustomCryptoProviderManager;
import ObnoRix.PGP.TElPGPCustomPublicKey;
import ObnoRix.PGP.TElPGPSecretKey;
import ObnoRix.PGP.TElPGPSecretSubkey;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.freepascal.rtl.TObject;

/** A PGPData: PGPKeyID and PGPKeyPacket, loaded, or taken by update from PublicKey or SecretKey. */
public class TElXMLKeyInfoPGPData extends TElXMLKeyInfoData
{
	/**
	 * update uses this before FSecretKey.
	 */
	protected TElPGPCustomPublicKey FPublicKey;
	/** A TElPGPSecretKey or TElPGPSecretSubkey. */
	protected TObject FSecretKey;
	/**
	 * This is only stored here and read back through getIncludeKeyValue.
	 */
	protected boolean FIncludeKeyValue;
	protected byte[] FKeyID = new byte[0];
	protected byte[] FKeyPacket = new byte[0];

	/** The data hold no key material of their own. */
	public TElXMLKeyInfoPGPData(boolean CreateKeyMaterial, TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider Provider)
	{
	}

	/** Takes the key ID and the key packet from PublicKey, else from SecretKey's public part. */
	@Override
	public void update()
	{
		TElPGPCustomPublicKey k = FPublicKey;
		// If the secret key is of another type or absent, k stays null, and then both arrays keep
		// their current values.
		if (k == null && FSecretKey instanceof TElPGPSecretKey)
			k = ((TElPGPSecretKey)FSecretKey).getPublicKey();
		else if (k == null && FSecretKey instanceof TElPGPSecretSubkey)
			k = ((TElPGPSecretSubkey)FSecretKey).getPublicKey();
		if (k != null)
		{
			FKeyID = k.getKeyID();
			FKeyPacket = k.getKeyPacket();
		}
	}

	@Override
	public void loadFromXML(TElXMLDOMNode Node)
	{
		TElXMLDOMElement id = SBXMLUtils.findChildElementByLocalName((TElXMLDOMElement)Node, "PGPKeyID");
		TElXMLDOMElement packet = SBXMLUtils.findChildElementByLocalName((TElXMLDOMElement)Node, "PGPKeyPacket");
		// A missing child gives an empty array, and saveToXML then leaves that element out.
		FKeyID = id == null ? new byte[0] : SBXMLUtils.convertFromBase64String(SBXMLUtils.getTextFromXMLElement(id));
		FKeyPacket = packet == null ? new byte[0] : SBXMLUtils.convertFromBase64String(SBXMLUtils.getTextFromXMLElement(packet));
	}

	@Override
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		TElXMLDOMElement r = Document.createElementNS(SBXMLSec.DSIG_NS, "PGPData");
		// When both arrays are empty, the result is a PGPData element with no children.
		if (FKeyID.length > 0)
			addElement(r, SBXMLSec.DSIG_NS, "PGPKeyID", SBXMLUtils.convertToBase64String(FKeyID));
		if (FKeyPacket.length > 0)
			addElement(r, SBXMLSec.DSIG_NS, "PGPKeyPacket", SBXMLUtils.convertToBase64String(FKeyPacket));
		return r;
	}

	/**
	 * The key's ID and packet are taken only when update is called.
	 */
	public void setPublicKey(TElPGPCustomPublicKey Value)
	{
		FPublicKey = Value;
	}

	public void setSecretKey(TObject Value)
	{
		FSecretKey = Value;
	}

	/** Whether TElXMLKeyInfo.setKeyData adds a KeyValue made from the key. */
	public boolean getIncludeKeyValue()
	{
		return FIncludeKeyValue;
	}

	public void setIncludeKeyValue(boolean Value)
	{
		FIncludeKeyValue = Value;
	}
}
