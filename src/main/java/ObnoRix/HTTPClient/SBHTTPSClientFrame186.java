/*
 * Mutable holder with one public TElHTTPSClient slot, null until assigned.
 */
package ObnoRix.HTTPClient;

import org.freepascal.rtl.FpcBaseRecordType;

final class SBHTTPSClientFrame186 extends FpcBaseRecordType
{
  public TElHTTPSClient client;

  public SBHTTPSClientFrame186()
  {
  }
};
