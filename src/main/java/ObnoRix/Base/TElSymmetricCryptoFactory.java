/*
 * Checks an algorithm number and a mode before building a TElSymmetricCrypto, and returns null
 * instead of throwing for a combination it rejects. The three-argument form builds the
 * ChaCha20-Poly1305 pairing as its own class and passes every other request to the two-argument
 * form.
 */
package ObnoRix.Base;

import org.freepascal.rtl.TObject;

/** Makes symmetric ciphers by algorithm number; null for an algorithm or mode it does not know. */
public class TElSymmetricCryptoFactory extends TObject
{
	protected TElCustomCryptoProviderManager FCryptoProviderManager;

	public void setCryptoProviderManager(TElCustomCryptoProviderManager Value)
	{
		FCryptoProviderManager = Value;
	}

	public TElSymmetricCrypto createInstance(int Algorithm, TSBSymmetricCryptoMode Mode)
	{
		// 28708 passes isKnownAlgorithm, but only the three-argument form builds it.
		if (!TElSymmetricCrypto.isKnownAlgorithm(Algorithm) || Algorithm == 28708)
			return null;
		boolean stream = Algorithm == 28673 || Algorithm == 28682;
		// GCM needs a 16-byte block: AES passes, while DES, with 8-byte blocks, gets null. The
		// stream test runs first, so newEngine is never called for the two numbers where it
		// returns null.
		if (Mode == TSBSymmetricCryptoMode.cmGCM && (stream || TElSymmetricCrypto.newEngine(Algorithm).getBlockSize() != 16))
			return null;
		if (Mode != TSBSymmetricCryptoMode.cmDefault && Mode != TSBSymmetricCryptoMode.cmCBC && Mode != TSBSymmetricCryptoMode.cmECB
			&& Mode != TSBSymmetricCryptoMode.cmGCM)
			return null;
		return new TElSymmetricCrypto(Algorithm, Mode);
	}

	/** ChaCha20 (28708) with Poly1305 (29462) as one AEAD cipher. */
	public TElSymmetricCrypto createInstance(int Algorithm, int MacAlgorithm, TSBSymmetricCryptoMode Mode)
	{
		if (Algorithm == 28708 && MacAlgorithm == 29462 && Mode == TSBSymmetricCryptoMode.cmAEADChaCha20Poly1305)
			return new TElAEADChaCha20Poly1305SymmetricCrypto();
		return createInstance(Algorithm, Mode);
	}
}
