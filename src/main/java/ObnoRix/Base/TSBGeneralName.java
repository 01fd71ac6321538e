package ObnoRix.Base;

/** Kinds of an X.509 GeneralName; the code compares ordinal 4 (URI). */
public enum TSBGeneralName
{
	gnRFC822Name,
	gnDNSName,
	gnDirectoryName,
	gnEdiPartyName,
	gnUniformResourceIdentifier;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
