/*
 * Keeps two parallel arrays of hash and signature codes, held at equal length by setCount.
 * Converts them to and from a body made of a two-byte byte count and one byte each per pair.
 */
package ObnoRix.SSLCommon;

/** signature_algorithms (RFC 5246, type 13): a two-byte-length list of (hash, signature) code pairs. */
public class TElSignatureAlgorithmsSSLExtension extends TElCustomSSLExtension
{
	protected int[] FHashes = new int[0];
	protected int[] FSigs = new int[0];

	public TElSignatureAlgorithmsSSLExtension()
	{
		super(13, null);
	}

	public int getCount()
	{
		return FHashes.length;
	}

	/** Resizes the list; new entries are zero. */
	public void setCount(int Value)
	{
		FHashes = java.util.Arrays.copyOf(FHashes, Value);
		FSigs = java.util.Arrays.copyOf(FSigs, Value);
	}

	public int getHashAlgorithm(int Index)
	{
		return FHashes[Index];
	}

	public void setHashAlgorithm(int Index, int Value)
	{
		FHashes[Index] = Value;
	}

	public void setSigAlgorithm(int Index, int Value)
	{
		FSigs[Index] = Value;
	}

	/** Lists SHA-256, SHA-384, SHA-512, SHA-224 and SHA-1 (hash codes 4, 5, 6, 3, 2), each with RSA, DSA and ECDSA (1..3). */
	public void enableAllSupported()
	{
		final int[] hashes = {4, 5, 6, 3, 2};
		setCount(15);
		for (int h = 0; h < 5; h++)
			for (int s = 0; s < 3; s++)
			{
				// Index h*3+s orders the pairs hash first: entry 0 is (4,1), entry 1 is (4,2) and
				// entry 14 is (2,3).
				FHashes[h * 3 + s] = hashes[h];
				FSigs[h * 3 + s] = s + 1;
			}
	}

	@Override
	public void clear()
	{
		setCount(0);
	}

	@Override
	public byte[] getExtensionData()
	{
		int n = FHashes.length;
		byte[] r = new byte[2 + 2 * n];
		// The prefix counts bytes, two per pair, so 15 pairs give 30.
		r[0] = (byte)((2 * n) >> 8);
		r[1] = (byte)(2 * n);
		for (int i = 0; i < n; i++)
		{
			// Codes above 255 keep only their low byte.
			r[2 + 2 * i] = (byte)FHashes[i];
			r[3 + 2 * i] = (byte)FSigs[i];
		}
		return r;
	}

	@Override
	public void setExtensionData(byte[] Value)
	{
		clear();
		if (Value == null || Value.length < 2)
			return;
		// The pair count is the smaller of the declared and present byte counts, halved, so an odd
		// trailing byte is dropped; for example, 7 bytes give 3 pairs.
		int n = Math.min(Value.length - 2, ((Value[0] & 0xFF) << 8) | (Value[1] & 0xFF)) / 2;
		setCount(n);
		for (int i = 0; i < n; i++)
		{
			FHashes[i] = Value[2 + 2 * i] & 0xFF;
			FSigs[i] = Value[3 + 2 * i] & 0xFF;
		}
	}
}
