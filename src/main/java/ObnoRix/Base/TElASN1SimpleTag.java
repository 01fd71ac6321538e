/*
 * A primitive DER element whose content is copied when constructed; getContent and contentBytes
 * hand back that stored array itself.
 */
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

	@Override
	protected byte[] contentBytes()
	{
		return FContent;
	}
}
