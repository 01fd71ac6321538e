/*
 * Record type extending FpcBaseRecordType whose public field self references a TElSSLClient.
 */
package ObnoRix.SSLClient;

import org.freepascal.rtl.FpcBaseRecordType;

final class NestedVars389 extends FpcBaseRecordType
{
	public TElSSLClient self;

	public NestedVars389() {
	}
}
