package ObnoRix.Base;

import java.security.SecureRandom;

/** Random numbers from the JDK's SecureRandom. */
public class SBRandom
{
	private static final SecureRandom FRandom = new SecureRandom();

	public static void sbRndGenerate(byte[] Buffer, int Index, int Size)
	{
		byte[] b = new byte[Size];
		FRandom.nextBytes(b);
		System.arraycopy(b, 0, Buffer, Index, Size);
	}

	/** A random number in 0 .. UpperBound - 1; any int when UpperBound is 0 (the callers ask so). */
	public static int sbRndGenerate(int UpperBound)
	{
		return UpperBound <= 0 ? FRandom.nextInt() : FRandom.nextInt(UpperBound);
	}

	public static SecureRandom getRandom()
	{
		return FRandom;
	}

	public static void sbRndGenerate(byte[] Buffer, int Size)
	{
		sbRndGenerate(Buffer, 0, Size);
	}

	public static void fpc_init_typed_consts_helper()
	{
	}

	static
	{
		fpc_init_typed_consts_helper();
	}
}
