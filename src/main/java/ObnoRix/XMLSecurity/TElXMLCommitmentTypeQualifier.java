/*
 * XAdES CommitmentTypeQualifier element with arbitrary content, never placed in the v1.4.1
 * namespace.
 */
package ObnoRix.XMLSecurity;

public class TElXMLCommitmentTypeQualifier extends TElXMLAnyType
{
	public TElXMLCommitmentTypeQualifier(short AVersion)
	{
		super(AVersion, "CommitmentTypeQualifier", false);
	}
}
