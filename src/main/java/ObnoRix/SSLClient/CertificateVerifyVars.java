/*
 * Record type extending FpcBaseRecordType whose one public field, self, holds a TElSSLClient.
 */
package ObnoRix.SSLClient;

import org.freepascal.rtl.FpcBaseRecordType;

final class CertificateVerifyVars extends FpcBaseRecordType
{
	public TElSSLClient self;

	public CertificateVerifyVars() {
	}
}
