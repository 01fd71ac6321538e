package ObnoRix.Base;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.freepascal.rtl.TObject;

/** An X.509 AlgorithmIdentifier: the algorithm OID and its parameters. */
public class TElAlgorithmIdentifier extends TObject
{
	protected int FAlgorithm;
	protected String FOID = "";
	protected ASN1Primitive FParameters;

	/** An identifier for a certificate algorithm (0 RSA, 4 DSA, 6 DH, 21 EC, ...). */
	public static TElAlgorithmIdentifier createByAlgorithm(Class<?> C, int Algorithm)
	{
		TElAlgorithmIdentifier r = new TElAlgorithmIdentifier();
		r.FAlgorithm = Algorithm;
		return r;
	}

	public int getAlgorithm()
	{
		return FAlgorithm;
	}

	public String getOID()
	{
		return FOID;
	}

	/** The parameters, or null when absent. */
	public ASN1Primitive getParametersPrimitive()
	{
		return FParameters;
	}

	/** Loads a DER AlgorithmIdentifier. */
	public void loadFromBuffer(byte[] Buffer)
	{
		AlgorithmIdentifier a = AlgorithmIdentifier.getInstance(Buffer);
		FOID = a.getAlgorithm().getId();
		FAlgorithm = SBConstants.getCertAlgorithmByOID(FOID);
		ASN1Encodable p = a.getParameters();
		FParameters = p == null ? null : p.toASN1Primitive();
	}
}
