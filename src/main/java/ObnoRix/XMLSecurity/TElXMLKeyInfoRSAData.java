/*
 * Maps a DSig RSAKeyValue onto an RSA key material. Loading requires base64 Modulus and Exponent,
 * builds a public Bouncy Castle RSA key from them and assigns it. Saving reads the modulus and
 * exponent back and writes them as unsigned big-endian CryptoBinary values inside a ds:KeyValue
 * wrapper.
 */
package ObnoRix.XMLSecurity;

import java.math.BigInteger;

import ObnoRix.Base.TElCustomCryptoProvider;
import ObnoRix.Base.TElCustomCryptoProviderManager;
import ObnoRix.Base.TElPublicKeyMaterial;
import ObnoRix.Base.TElRSAKeyMaterial;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.bouncycastle.crypto.params.RSAKeyParameters;

/** An RSAKeyValue: Modulus and Exponent. */
public class TElXMLKeyInfoRSAData extends TElXMLKeyInfoData
{
	protected TElRSAKeyMaterial FRSAKeyMaterial;

	/** With CreateKeyMaterial an empty key material is made for the data. */
	public TElXMLKeyInfoRSAData(boolean CreateKeyMaterial, TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider Provider)
	{
		if (CreateKeyMaterial)
			FRSAKeyMaterial = new TElRSAKeyMaterial(Provider);
	}

	@Override
	public void loadFromXML(TElXMLDOMNode Node)
	{
		TElXMLDOMElement v = requireChild(Node, "RSAKeyValue");
		// getBinary reads the bytes as unsigned, e.g. 01 00 01 gives 65537, and a value starting
		// with byte 80 stays positive.
		BigInteger n = getBinary(v, "Modulus"), e = getBinary(v, "Exponent");
		if (n == null || e == null)
			throw invalidElement();
		// The false flag marks these parameters as a public key.
		FRSAKeyMaterial.assign(TElPublicKeyMaterial.fromKeys(new RSAKeyParameters(false, n, e), null));
	}

	@Override
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		TElXMLDOMElement r = newKeyValue(Document, SBXMLSec.DSIG_NS, "RSAKeyValue");
		TElXMLDOMElement v = (TElXMLDOMElement)r.getFirstChild();
		RSAKeyParameters k = FRSAKeyMaterial.getPublicParams();
		addBinary(v, SBXMLSec.DSIG_NS, "Modulus", k.getModulus());
		addBinary(v, SBXMLSec.DSIG_NS, "Exponent", k.getExponent());
		return r;
	}
}
