package ObnoRix.SSLCommon;

/** Why a connection was closed. */
public enum TSBCloseReason
{
	crClose, crError;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
