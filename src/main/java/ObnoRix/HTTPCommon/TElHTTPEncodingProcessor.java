package ObnoRix.HTTPCommon;

import ObnoRix.Base.TSBBoolean;

import org.freepascal.rtl.TObject;

/** A content or transfer coding, run over data as it arrives or leaves. */
public abstract class TElHTTPEncodingProcessor extends TObject
{
	protected boolean FEncoding;

	/** Starts a new run, for encoding or for decoding. */
	public void initialize(boolean Encoding)
	{
		FEncoding = Encoding;
	}

	/**
	 * Decodes what it can of Buffer[Start..Start+Count): returns the decoded bytes and the number
	 * of input bytes used in Processed; the caller hands the rest in again with more data. Sets
	 * NoMoreData when the coding marks the end of the data.
	 */
	public abstract byte[] decodeData(byte[] Buffer, int Start, int Count, int[] Processed, TSBBoolean NoMoreData);

	public abstract byte[] encodeData(byte[] Buffer, int Start, int Count);
}
