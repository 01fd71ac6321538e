/*
 * Record type holding two public byte arrays, Extensions and hiddenExtensions, both null until
 * assigned.
 */
package ObnoRix.SSLClient;

import org.freepascal.rtl.FpcBaseRecordType;

final class NestedVars397 extends FpcBaseRecordType
{
	public byte[] Extensions;
	public byte[] hiddenExtensions;

	public NestedVars397() {
	}
}
