/*
 * Maps a DSAKeyValue onto a DSA key material through the Bouncy Castle DSA parameter classes.
 * Loading requires P, Q, G and Y. It builds DSAParameters with validation parameters only when
 * both Seed and PgenCounter are present, and assigns the resulting public key to the key material.
 * Saving reads the same values back from the key material and writes each one as a base64
 * CryptoBinary child inside a ds:KeyValue wrapper.
 */
package ObnoRix.XMLSecurity;

import java.math.BigInteger;

import ObnoRix.Base.TElCustomCryptoProvider;
import ObnoRix.Base.TElCustomCryptoProviderManager;
import ObnoRix.Base.TElDSAKeyMaterial;
import ObnoRix.Base.TElPublicKeyMaterial;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.bouncycastle.crypto.params.DSAParameters;
import org.bouncycastle.crypto.params.DSAPublicKeyParameters;
import org.bouncycastle.crypto.params.DSAValidationParameters;

/** A DSAKeyValue: P, Q, G, Y and, when known, Seed and PgenCounter (J is not kept). */
public class TElXMLKeyInfoDSAData extends TElXMLKeyInfoData
{
	protected TElDSAKeyMaterial FDSAKeyMaterial;

	/** With CreateKeyMaterial an empty key material is made for the data. */
	public TElXMLKeyInfoDSAData(boolean CreateKeyMaterial, TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider Provider)
	{
		if (CreateKeyMaterial)
			FDSAKeyMaterial = new TElDSAKeyMaterial(Provider);
	}

	@Override
	public void loadFromXML(TElXMLDOMNode Node)
	{
		TElXMLDOMElement v = requireChild(Node, "DSAKeyValue");
		BigInteger p = getBinary(v, "P"), q = getBinary(v, "Q"), g = getBinary(v, "G"), y = getBinary(v, "Y");
		// Seed and PgenCounter are optional and are used only as a pair; if one is present without
		// the other, it is dropped.
		BigInteger seed = getBinary(v, "Seed"), counter = getBinary(v, "PgenCounter");
		if (p == null || q == null || g == null || y == null)
			throw invalidElement();
		// The seed goes in as unsigned bytes, and the counter goes in as an int taken from its
		// BigInteger.
		DSAValidationParameters vp = seed == null || counter == null ? null : new DSAValidationParameters(org.bouncycastle.util.BigIntegers.asUnsignedByteArray(seed), counter.intValue());
		// Only a public key is built here, from Y and the domain parameters.
		FDSAKeyMaterial.assign(TElPublicKeyMaterial.fromKeys(new DSAPublicKeyParameters(y, new DSAParameters(p, q, g, vp)), null));
	}

	@Override
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		TElXMLDOMElement r = newKeyValue(Document, SBXMLSec.DSIG_NS, "DSAKeyValue");
		TElXMLDOMElement v = (TElXMLDOMElement)r.getFirstChild();
		DSAPublicKeyParameters k = FDSAKeyMaterial.getPublicParams();
		DSAParameters d = k.getParameters();
		addBinary(v, SBXMLSec.DSIG_NS, "P", d.getP());
		addBinary(v, SBXMLSec.DSIG_NS, "Q", d.getQ());
		addBinary(v, SBXMLSec.DSIG_NS, "G", d.getG());
		addBinary(v, SBXMLSec.DSIG_NS, "Y", k.getY());
		// Seed and PgenCounter are written only when the key carries validation parameters, for
		// example after a load that had both. The seed is wrapped as a positive BigInteger (signum
		// 1) so that addBinary can encode it like the other values.
		if (d.getValidationParameters() != null)
		{
			addBinary(v, SBXMLSec.DSIG_NS, "Seed", new BigInteger(1, d.getValidationParameters().getSeed()));
			addBinary(v, SBXMLSec.DSIG_NS, "PgenCounter", BigInteger.valueOf(d.getValidationParameters().getCounter()));
		}
		return r;
	}
}
