/*
 * Reads an EC public key from either of two XML forms and always writes it in one form.
 * loadFromXML first looks for a DSig 1.1 ECKeyValue, whose NamedCurve URI names the curve and
 * whose PublicKey holds the encoded point. Without one, it requires an RFC 4050 ECDSAKeyValue,
 * whose DomainParameters/NamedCurve URN names the curve and whose X and Y Value attributes hold
 * the coordinates. Both paths turn the curve OID into domain parameters through curveOid and
 * namedDomain, then assign the public key to the key material. saveToXML accepts only named-curve
 * keys and writes the OID and the uncompressed point.
 */
package ObnoRix.XMLSecurity;

import java.math.BigInteger;

import ObnoRix.Base.TElCustomCryptoProvider;
import ObnoRix.Base.TElCustomCryptoProviderManager;
import ObnoRix.Base.TElECKeyMaterial;
import ObnoRix.Base.TElPublicKeyMaterial;
import ObnoRix.XML.EElXMLError;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x9.ECNamedCurveTable;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.params.ECNamedDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.math.ec.ECPoint;

/**
 * An EC key on a named curve: loaded from an XML-DSig 1.1 ECKeyValue or an RFC 4050 ECDSAKeyValue,
 * saved as ECKeyValue.
 */
public class TElXMLKeyInfoECData extends TElXMLKeyInfoData
{
	/**
	 * ECKeyValue and its children use this namespace, while the outer KeyValue wrapper stays in
	 * the DSig namespace.
	 */
	static final String DSIG11_NS = "http://www.w3.org/2009/xmldsig11#";

	protected TElECKeyMaterial FECKeyMaterial;

	/** With CreateKeyMaterial an empty key material is made for the data. */
	public TElXMLKeyInfoECData(boolean CreateKeyMaterial, TElCustomCryptoProviderManager Manager, TElCustomCryptoProvider Provider)
	{
		if (CreateKeyMaterial)
			FECKeyMaterial = new TElECKeyMaterial(Provider);
	}

	/** The domain of a curve OID given as "urn:oid:..." (null parameters: unknown curve). */
	static ECNamedDomainParameters namedDomain(String Urn, X9ECParameters Params)
	{
		if (Params == null)
			throw new EElXMLError(725009, "Unsupported curve ({0})", Urn);
		return new ECNamedDomainParameters(curveOid(Urn), Params);
	}

	static ASN1ObjectIdentifier curveOid(String Urn)
	{
		// Trims the value and then strips an optional "urn:oid:" prefix, e.g. " urn:oid:1.2.3 "
		// gives 1.2.3. A value without the prefix is read as a bare OID, and null is treated as an
		// empty string.
		String s = Urn == null ? "" : Urn.trim();
		return new ASN1ObjectIdentifier(s.startsWith("urn:oid:") ? s.substring(8) : s);
	}

	@Override
	public void loadFromXML(TElXMLDOMNode Node)
	{
		TElXMLDOMElement v = SBXMLUtils.findChildElementByLocalName((TElXMLDOMElement)Node, "ECKeyValue");
		ECNamedDomainParameters d;
		ECPoint q;
		if (v != null)
		{
			String urn = requireChild(v, "NamedCurve").getAttribStrings("URI");
			d = namedDomain(urn, ECNamedCurveTable.getByOID(curveOid(urn)));
			// decodePoint reads the point in the curve's standard encoding, compressed or
			// uncompressed.
			q = d.getCurve().decodePoint(SBXMLUtils.convertFromBase64String(SBXMLUtils.getTextFromXMLElement(requireChild(v, "PublicKey"))));
		}
		else
		{
			v = requireChild(Node, "ECDSAKeyValue");
			String urn = requireChild(requireChild(v, "DomainParameters"), "NamedCurve").getAttribStrings("URN");
			d = namedDomain(urn, ECNamedCurveTable.getByOID(curveOid(urn)));
			TElXMLDOMElement pk = requireChild(v, "PublicKey");
			// In the RFC 4050 form the coordinates are decimal integers held in attributes, so
			// they are parsed with base-10 BigInteger instead of decoded from base64.
			q = d.getCurve().createPoint(new BigInteger(requireChild(pk, "X").getAttribStrings("Value").trim()),
				new BigInteger(requireChild(pk, "Y").getAttribStrings("Value").trim()));
		}
		FECKeyMaterial.assign(TElPublicKeyMaterial.fromKeys(new ECPublicKeyParameters(q, d), null));
	}

	@Override
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		ECPublicKeyParameters k = FECKeyMaterial.getPublicParams();
		// A key with explicit parameters has no OID to put into NamedCurve, so saving refuses it.
		if (!(k.getParameters() instanceof ECNamedDomainParameters))
			throw new EElXMLError(725009, "Unsupported curve ({0})", "explicit parameters");
		TElXMLDOMElement r = newKeyValue(Document, DSIG11_NS, "ECKeyValue");
		TElXMLDOMElement v = (TElXMLDOMElement)r.getFirstChild();
		addElement(v, DSIG11_NS, "NamedCurve", null).setAttribStrings("URI", "urn:oid:" + ((ECNamedDomainParameters)k.getParameters()).getName().getId());
		// getEncoded(false) gives the uncompressed form: the byte 04, then X, then Y, each padded
		// to the field size.
		addElement(v, DSIG11_NS, "PublicKey", SBXMLUtils.convertToBase64String(k.getQ().getEncoded(false)));
		return r;
	}
}
