/*
 * Holder for a TElHTTPSClient plus multipart settings; MultipartMode defaults to hmpFormData,
 * while client and Charset stay null until assigned.
 */
package ObnoRix.HTTPClient;

import ObnoRix.HTTPCommon.TSBHTTPMultipartMode;

import org.freepascal.rtl.FpcBaseRecordType;

final class SBHTTPSClientFrame266 extends FpcBaseRecordType
{
  public TElHTTPSClient client;
  public TSBHTTPMultipartMode MultipartMode = TSBHTTPMultipartMode.hmpFormData;
  public String Charset;

  public SBHTTPSClientFrame266()
  {
  }
};
