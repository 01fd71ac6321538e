/*
 * Lets an event handler return a processor by setting Value in this holder.
 */
package ObnoRix.HTTPClient;

import ObnoRix.HTTPCommon.TElHTTPEncodingProcessor;

import org.freepascal.rtl.FpcBaseRecordType;

/** By-reference holder of a transfer-coding processor. */
public class TSBHTTPEncodingProcessorRef extends FpcBaseRecordType
{
	public TElHTTPEncodingProcessor Value;

	/**
	 * Shares, not clones, the processor.
	 */
	public void fpcDeepCopy(TSBHTTPEncodingProcessorRef dest)
	{
		dest.Value = Value;
	}
}
