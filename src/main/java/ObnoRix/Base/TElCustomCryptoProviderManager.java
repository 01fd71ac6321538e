package ObnoRix.Base;

import org.freepascal.rtl.TObject;

/** Chooses providers for algorithms; one built-in provider serves every algorithm this library knows. */
public class TElCustomCryptoProviderManager extends TObject
{
	/** Mode is a TSBSymmetricCryptoMode ordinal for ciphers, 0 otherwise. */
	public boolean isAlgorithmSupported(int Algorithm, int Mode)
	{
		if (TElSymmetricCrypto.isKnownAlgorithm(Algorithm) || TElHashFunction.isKnownAlgorithm(Algorithm))
			return true;
		return (Algorithm >= 29697 && Algorithm <= 29704) || Algorithm == 29462;
	}

	public TSBCryptoEngineType getEngineType()
	{
		return TSBCryptoEngineType.etDefault;
	}
}
