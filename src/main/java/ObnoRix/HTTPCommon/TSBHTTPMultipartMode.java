/*
 * Two multipart body kinds; fpcOrdinal gives their Java ordinal.
 */
package ObnoRix.HTTPCommon;

/** multipart/form-data (0) or multipart/related (1). */
public enum TSBHTTPMultipartMode
{
	hmpFormData,
	hmpRelated;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
