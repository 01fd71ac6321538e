/*
 * Maps an XML-Enc DHKeyValue onto a DH key material. P, Generator and Public are required and go
 * into the key material as unsigned big-endian bytes. Q is optional and is held apart in FQ,
 * because loadPublic takes only P, G and Y. On save, the values are read back from the key
 * material and FQ and written as base64 CryptoBinary children inside a ds:KeyValue wrapper.
 */
package ObnoRix.XMLSecurity;

import java.math.BigInteger;

import ObnoRix.Base.TElCustomCryptoProvider;
import ObnoRix.Base.TElCustomCryptoProviderManager;
import ObnoRix.Base.TElDHKeyMaterial;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.bouncycastle.util.BigIntegers;

/** An XML-Enc DHKeyValue: P, Q (kept as loaded), Generator and Public. */
public class TElXMLKeyInfoDHData extends TElXMLKeyInfoData
{
	protected TElDHKeyMaterial FDHKeyMaterial;
	/**
	 * This is null when the loaded element had no Q, and then addBinary writes no Q element.
	 */
	protected BigInteger FQ;

	/** With CreateKeyMaterial an empty key material is made for the data. */
	public TElXMLKeyInfoDHData(boolean CreateKeyMaterial, TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider Provider)
	{
		if (CreateKeyMaterial)
			FDHKeyMaterial = new TElDHKeyMaterial(Provider);
	}

	@Override
	public void loadFromXML(TElXMLDOMNode Node)
	{
		TElXMLDOMElement v = requireChild(Node, "DHKeyValue");
		BigInteger p = getBinary(v, "P"), g = getBinary(v, "Generator"), y = getBinary(v, "Public");
		// Q alone may be missing; a missing P, Generator or Public refuses the element.
		if (p == null || g == null || y == null)
			throw invalidElement();
		FQ = getBinary(v, "Q");
		// asUnsignedByteArray drops the sign byte that BigInteger would add, e.g. 255 gives the
		// single byte FF rather than 00 FF.
		byte[] pb = BigIntegers.asUnsignedByteArray(p), gb = BigIntegers.asUnsignedByteArray(g), yb = BigIntegers.asUnsignedByteArray(y);
		FDHKeyMaterial.loadPublic(pb, 0, pb.length, gb, 0, gb.length, yb, 0, yb.length);
	}

	@Override
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		TElXMLDOMElement r = newKeyValue(Document, SBXMLSec.XENC_NS, "DHKeyValue");
		TElXMLDOMElement v = (TElXMLDOMElement)r.getFirstChild();
		addBinary(v, SBXMLSec.XENC_NS, "P", FDHKeyMaterial.getP());
		addBinary(v, SBXMLSec.XENC_NS, "Q", FQ);
		addBinary(v, SBXMLSec.XENC_NS, "Generator", FDHKeyMaterial.getG());
		addBinary(v, SBXMLSec.XENC_NS, "Public", FDHKeyMaterial.getY());
		return r;
	}
}
