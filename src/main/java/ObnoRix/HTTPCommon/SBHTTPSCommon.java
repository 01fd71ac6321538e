package ObnoRix.HTTPCommon;

/** Helpers shared by the HTTP units. */
public class SBHTTPSCommon
{
	static
	{
		fpc_init_typed_consts_helper();
	}

	/**
	 * Finds the blank line that ends a header block in Buffer[Start..Start+Len): true with the line
	 * delimiter (CRLF or LF) and the 0-based index where the two delimiters begin.
	 */
	public static boolean httpHeaderGetDelimiter(byte[] Buffer, int Start, int Len, byte[][] Delimiter, int[] EndIndex)
	{
		for (int i = Start; i < Start + Len; i++)
		{
			if (Buffer[i] != 10)
				continue;
			if (i + 1 < Start + Len && Buffer[i + 1] == 10)
			{
				Delimiter[0] = new byte[] {10};
				EndIndex[0] = i;
				return true;
			}
			if (i > Start && Buffer[i - 1] == 13 && i + 2 < Start + Len && Buffer[i + 1] == 13 && Buffer[i + 2] == 10)
			{
				Delimiter[0] = new byte[] {13, 10};
				EndIndex[0] = i - 1;
				return true;
			}
		}
		return false;
	}

	public static void fpc_init_typed_consts_helper()
	{
	}
}
