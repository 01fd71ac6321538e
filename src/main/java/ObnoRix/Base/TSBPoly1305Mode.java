package ObnoRix.Base;

/** Poly1305 construction: pmSSL is the AEAD form of RFC 7539/7905. */
public enum TSBPoly1305Mode
{
	pmDefault, pmSSL;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
