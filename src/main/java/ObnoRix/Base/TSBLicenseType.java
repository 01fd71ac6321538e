package ObnoRix.Base;

/** Functionality a licence key may enable. */
public enum TSBLicenseType
{
	ltSSLC, ltSSLS, ltHTTPC, ltHTTPS;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
