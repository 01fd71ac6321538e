package ObnoRix.Base;

/** Typed byte-array constants; assign hands out a copy the caller may change. */
public class TByteArrayConst
{
	public static byte[] assign(byte[] Value)
	{
		return SBUtils.cloneArray(Value);
	}
}
