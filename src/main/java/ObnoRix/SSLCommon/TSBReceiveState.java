package ObnoRix.SSLCommon;

/** What the record reader waits for. */
public enum TSBReceiveState
{
	rsRecordHeaderWanted, rsRecordWanted, rsOneByteWanted;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
