/*
 * Maps a GOST R 34.10-2001 public key onto an EC key material, using the CryptoPro curve table.
 * Loading reads the curve OID from publicKeyParamSet and keeps digestParamSet only as text to
 * write back. It then splits the 64-byte PublicKey into two 32-byte halves and reverses each from
 * little-endian before it becomes a coordinate. Saving reverses the same steps. The curve lookup
 * and its error come from TElXMLKeyInfoECData's helpers.
 */
package ObnoRix.XMLSecurity;

import java.math.BigInteger;

import ObnoRix.Base.TElCustomCryptoProvider;
import ObnoRix.Base.TElCustomCryptoProviderManager;
import ObnoRix.Base.TElECKeyMaterial;
import ObnoRix.Base.TElPublicKeyMaterial;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.bouncycastle.asn1.cryptopro.ECGOST3410NamedCurves;
import org.bouncycastle.crypto.params.ECNamedDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.BigIntegers;

/**
 * A GOST R 34.10-2001 key (an EC key on a CryptoPro curve) as a GOSTKeyValue: the curve's
 * publicKeyParamSet, the digestParamSet, and PublicKey, the point's X and Y little-endian.
 */
public class TElXMLKeyInfoGOST2001Data extends TElXMLKeyInfoData
{
	static final String CPXMLSEC_NS = "urn:ietf:params:xml:ns:cpxmlsec";

	protected TElECKeyMaterial FGOST2001KeyMaterial;
	/**
	 * This is the text of digestParamSet and is never interpreted; it is empty when the element
	 * was absent, and then no digestParamSet is written.
	 */
	protected String FDigestParamSet = "";

	/** With CreateKeyMaterial an empty key material is made for the data. */
	public TElXMLKeyInfoGOST2001Data(boolean CreateKeyMaterial, TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider Provider)
	{
		if (CreateKeyMaterial)
			FGOST2001KeyMaterial = new TElECKeyMaterial(Provider);
	}

	@Override
	public void loadFromXML(TElXMLDOMNode Node)
	{
		TElXMLDOMElement v = requireChild(Node, "GOSTKeyValue");
		TElXMLDOMElement p = requireChild(v, "PublicKeyParameters");
		String urn = SBXMLUtils.getTextFromXMLElement(requireChild(p, "publicKeyParamSet"));
		TElXMLDOMElement dp = SBXMLUtils.findChildElementByLocalName(p, "digestParamSet");
		FDigestParamSet = dp == null ? "" : SBXMLUtils.getTextFromXMLElement(dp);
		// The CryptoPro table is used instead of ECNamedCurveTable, so only the curves it lists
		// are accepted here.
		ECNamedDomainParameters d = TElXMLKeyInfoECData.namedDomain(urn, ECGOST3410NamedCurves.getByOIDX9(TElXMLKeyInfoECData.curveOid(urn)));
		byte[] b = SBXMLUtils.convertFromBase64String(SBXMLUtils.getTextFromXMLElement(requireChild(v, "PublicKey")));
		// Exactly two 32-byte coordinates are expected, so any other length, such as a 65-byte
		// encoded point, is refused.
		if (b.length != 64)
			throw invalidElement();
		// Reversing turns the little-endian halves into the big-endian order BigInteger reads,
		// e.g. bytes 01 00 … 00 give X = 1, not 2^248.
		BigInteger x = new BigInteger(1, Arrays.reverse(Arrays.copyOfRange(b, 0, 32)));
		BigInteger y = new BigInteger(1, Arrays.reverse(Arrays.copyOfRange(b, 32, 64)));
		FGOST2001KeyMaterial.assign(TElPublicKeyMaterial.fromKeys(new ECPublicKeyParameters(d.getCurve().createPoint(x, y), d), null));
	}

	@Override
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		ECPublicKeyParameters k = FGOST2001KeyMaterial.getPublicParams();
		TElXMLDOMElement r = newKeyValue(Document, CPXMLSEC_NS, "GOSTKeyValue");
		TElXMLDOMElement v = (TElXMLDOMElement)r.getFirstChild();
		TElXMLDOMElement p = addElement(v, CPXMLSEC_NS, "PublicKeyParameters", null);
		// The cast expects named domain parameters, which keys loaded here always have, because
		// namedDomain builds them.
		addElement(p, CPXMLSEC_NS, "publicKeyParamSet", "urn:oid:" + ((ECNamedDomainParameters)k.getParameters()).getName().getId());
		if (FDigestParamSet.length() > 0)
			addElement(p, CPXMLSEC_NS, "digestParamSet", FDigestParamSet);
		// asUnsignedByteArray(32, …) left-pads to 32 bytes before reversing, so a short coordinate
		// keeps its slot, e.g. X = 1 becomes 01 followed by 31 zero bytes.
		byte[] x = Arrays.reverse(BigIntegers.asUnsignedByteArray(32, k.getQ().getAffineXCoord().toBigInteger()));
		byte[] y = Arrays.reverse(BigIntegers.asUnsignedByteArray(32, k.getQ().getAffineYCoord().toBigInteger()));
		addElement(v, CPXMLSEC_NS, "PublicKey", SBXMLUtils.convertToBase64String(Arrays.concatenate(x, y)));
		return r;
	}
}
