package ObnoRix.XMLSecurity;

/** Descriptor sets of TElXMLDescriptorMap: RFC, Windows (S before ST, with a field order), or edited. */
public enum TElXMLRDNCompatibilityMode
{
	RFC,
	Windows,
	Custom;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
