package ObnoRix.SSLCommon;

import ObnoRix.Base.TElKeyMaterial;
import org.freepascal.rtl.TObject;

/** Supplies and checks certificates of one non-X.509 certificate type; written by the application. */
public abstract class TElSSLCertificateTypeHandler extends TObject
{
	/** The certificate type this handler serves. */
	public abstract TElSSLCertificateType getCertType();

	/** Puts the local certificate for the suite into Data[0]; returns -1 when there is none. */
	public abstract int getDataForRemote(int CipherSuite, TSBKeyExchangeAlgorithm KeyExchange, byte[][] Data, int Index);

	/** The private key that belongs to the certificate handed out by getDataForRemote. */
	public abstract TElKeyMaterial getKeyMaterial();

	public abstract boolean validateRemoteCert(byte[] Cert, int CertSubType);

	/** Extracts the peer's key: KeyType[0] gets its algorithm number, KeyAlg[0] the certificate's own code. */
	public abstract void getRemoteKeyMaterial(byte[] Cert, int CertSubType, int[] KeyType, int[] KeyAlg,
		TElKeyMaterial[] KeyMaterial);
}
