/*
 * Wraps one BouncyCastle Digest or one HMac: the constructor chosen sets exactly one of FDigest
 * and FMac, and reset, update and finish pick the active object by testing FMac. Callers feed data
 * with update and read the result with finish, and can then go on with the next message.
 */
package ObnoRix.Base;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.Mac;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA224Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SHA384Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.freepascal.rtl.TObject;

/**
 * A hash (28929 SHA1, 28930 MD5, 28932 SHA256, 28933 SHA384, 28934 SHA512, 28935 SHA224) or an HMAC
 * keyed by a TElHMACKeyMaterial (29441 SHA1, 29442 SHA224, 29443 SHA256, 29444 SHA384, 29445 SHA512, 29446 MD5).
 */
public class TElHashFunction extends TObject
{
	/**
	 * Set only by the plain-hash constructor; null in HMAC mode.
	 */
	protected Digest FDigest;
	protected Mac FMac;

	public TElHashFunction(int Algorithm, TElCustomCryptoProvider Prov)
	{
		FDigest = newDigest(Algorithm);
		if (FDigest == null)
			throw new EObnoRixError("Unsupported hash algorithm " + Algorithm);
	}

	public TElHashFunction(int Algorithm, TElHMACKeyMaterial Key)
	{
		// The HMAC code is mapped through SBConstants to a plain hash code; a code that maps to no
		// hash known to newDigest throws.
		Digest d = newDigest(SBConstants.getHashAlgorithmByHMACAlgorithm(Algorithm));
		if (d == null)
			throw new EObnoRixError("Unsupported HMAC algorithm " + Algorithm);
		FMac = new HMac(d);
		// A null key material keys the HMAC with an empty key.
		FMac.init(new KeyParameter(Key == null ? new byte[0] : Key.getKey()));
	}

	protected static Digest newDigest(int Algorithm)
	{
		switch (Algorithm)
		{
			case 28929: return new SHA1Digest();
			case 28930: return new MD5Digest();
			case 28932: return new SHA256Digest();
			case 28933: return new SHA384Digest();
			case 28934: return new SHA512Digest();
			case 28935: return new SHA224Digest();
			default: return null;
		}
	}

	public static boolean isKnownAlgorithm(int Algorithm)
	{
		// True both for plain hash codes and for HMAC codes whose mapped hash is known.
		return newDigest(Algorithm) != null || newDigest(SBConstants.getHashAlgorithmByHMACAlgorithm(Algorithm)) != null;
	}

	/** Digest size in bits of a hash algorithm, -1 when unknown. */
	public static int getDigestSizeBits(Class<?> C, int Algorithm, TElCustomCryptoProvider Prov)
	{
		Digest d = newDigest(Algorithm);
		// Bytes times 8, e.g. SHA-256 gives 32 << 3 = 256 and SHA-1 gives 160.
		return d == null ? -1 : d.getDigestSize() << 3;
	}

	public void reset()
	{
		if (FMac != null)
			FMac.reset();
		else
			FDigest.reset();
	}

	public void update(byte[] Buffer)
	{
		update(Buffer, 0, Buffer == null ? 0 : Buffer.length);
	}

	public void update(byte[] Buffer, int StartIndex, int Count)
	{
		// A zero or negative count returns before the buffer is touched, so update(null) does
		// nothing.
		if (Count <= 0)
			return;
		if (FMac != null)
			FMac.update(Buffer, StartIndex, Count);
		else
			FDigest.update(Buffer, StartIndex, Count);
	}

	/** The digest (or MAC); the function starts over afterwards. */
	public byte[] finish()
	{
		byte[] r;
		if (FMac != null)
		{
			// The size comes from the active object, e.g. 20 bytes for SHA-1 or 32 for HMAC with
			// SHA-256.
			r = new byte[FMac.getMacSize()];
			FMac.doFinal(r, 0);
		}
		else
		{
			r = new byte[FDigest.getDigestSize()];
			FDigest.doFinal(r, 0);
		}
		return r;
	}
}
