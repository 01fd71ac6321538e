/*
 * Record type extending FpcBaseRecordType, with no fields and an empty constructor.
 */
package ObnoRix.SSLClient;

import org.freepascal.rtl.FpcBaseRecordType;

final class KeyExchangeSignatureVars extends FpcBaseRecordType
{
	public KeyExchangeSignatureVars() {
	}
}
