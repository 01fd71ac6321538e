/*
 * The wire byte is the enum ordinal plus one, so the enum's declaration order sets the codes.
 */
package ObnoRix.SSLCommon;

/** max_fragment_length (RFC 6066, type 1): one byte, 1..4 for 512..4096, both ways. */
public class TElMaxFragmentLengthSSLExtension extends TElCustomSSLExtension
{
	protected TSBSSLMaxFragmentLength FMaxLength = TSBSSLMaxFragmentLength.mfl4096;

	public TElMaxFragmentLengthSSLExtension()
	{
		super(1, null);
	}

	public TSBSSLMaxFragmentLength getMaxLength()
	{
		return FMaxLength;
	}

	@Override
	public void clear()
	{
		FMaxLength = TSBSSLMaxFragmentLength.mfl4096;
	}

	@Override
	public byte[] getExtensionData()
	{
		return new byte[] {(byte)(FMaxLength.ordinal() + 1)};
	}

	@Override
	public void setExtensionData(byte[] Value)
	{
		clear();
		// Value[0] is a signed byte; only 1..4 are taken, e.g. 2 selects values()[1], and anything
		// else leaves the mfl4096 set by clear().
		if (Value != null && Value.length == 1 && Value[0] >= 1 && Value[0] <= 4)
			FMaxLength = TSBSSLMaxFragmentLength.values()[Value[0] - 1];
	}
}
