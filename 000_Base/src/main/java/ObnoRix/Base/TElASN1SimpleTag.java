package ObnoRix.Base;

/** A primitive DER element. */
public class TElASN1SimpleTag extends TElASN1CustomTag
{
	protected byte[] FContent = new byte[0];

	public TElASN1SimpleTag()
	{
	}

	public TElASN1SimpleTag(byte TagId, byte[] Content)
	{
		FTagId = TagId;
		FContent = SBUtils.cloneArray(Content);
	}

	public byte[] getContent()
	{
		return FContent;
	}

	public void setContent(byte[] Value)
	{
		FContent = SBUtils.cloneArray(Value);
	}

	@Override
	protected byte[] contentBytes()
	{
		return FContent;
	}
}
