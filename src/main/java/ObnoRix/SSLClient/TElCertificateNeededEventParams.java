package ObnoRix.SSLClient;

import org.freepascal.rtl.FpcBaseRecordType;

/** What an OnCertificateNeeded handler returns: the certificate and private key data and their sizes. */
public class TElCertificateNeededEventParams extends FpcBaseRecordType
{
	public byte[] CertificateBuffer = new byte[0];
	public int CertificateSize;
	public byte[] PrivateKeyBuffer = new byte[0];
	public int PrivateKeySize;
}
