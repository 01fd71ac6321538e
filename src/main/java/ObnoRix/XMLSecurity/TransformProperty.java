package ObnoRix.XMLSecurity;

/** Properties of a transform: whether it merges with a like one, and whether it commutes with C14N. */
public enum TransformProperty
{
	tpConcatenate,
	tpC14NCommutative;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
