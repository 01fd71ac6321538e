package ObnoRix.SSLCommon;

/** Record content types 20..24 by ordinal; ctUnknown for anything else. */
public enum TSSL3ContentType
{
	ctChangeCipherSpec, ctAlert, ctHandshake, ctApplicationData, ctHeartbeat, ctUnknown;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
