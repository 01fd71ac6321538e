/*
 * Picks a BouncyCastle engine by algorithm number, sets up an RC4, CBC or ECB cipher in init, and
 * passes data through update into an output holder that grows as needed. Calls must come in order:
 * key material (with an IV for CBC, or a nonce for GCM) first, then initializeEncryption or
 * initializeDecryption, then the update calls. FPending carries leftover bytes from one update
 * call to the next, and init clears it together with the cipher objects. The AEAD calls build a
 * fresh cipher on each call and do not use the state made by init.
 */
package ObnoRix.Base;

import java.util.Arrays;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.StreamCipher;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.CamelliaEngine;
import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.engines.IDEAEngine;
import org.bouncycastle.crypto.engines.RC2Engine;
import org.bouncycastle.crypto.engines.RC4Engine;
import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.modes.AEADBlockCipher;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.modes.GCMBlockCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.freepascal.rtl.TObject;

/**
 * A symmetric cipher over BouncyCastle engines. Algorithms: 28673 RC4, 28674 DES, 28675 3DES, 28676 RC2,
 * 28677/28678/28679 AES, 28682 none, 28690 Camellia, 28692 IDEA, 28704 SEED. In CBC the chaining state
 * and any partial block are kept between update calls (records continue one another); GCM works per
 * call of encryptAEAD/decryptAEAD with the nonce set before.
 */
public class TElSymmetricCrypto extends TObject
{
	protected int FAlgorithm;
	protected TSBSymmetricCryptoMode FMode;
	protected TElSymmetricKeyMaterial FKeyMaterial;
	protected TSBSymmetricCipherPadding FPadding = TSBSymmetricCipherPadding.cpNone;
	protected byte[] FNonce = new byte[0];
	protected int FTagSize = 16;
	protected boolean FEncrypt;
	protected BlockCipher FBlock;
	protected StreamCipher FStream;
	protected byte[] FPending = new byte[0];
	protected int FBlockSize = 1;

	public TElSymmetricCrypto(int Algorithm, TSBSymmetricCryptoMode Mode)
	{
		FAlgorithm = Algorithm;
		FMode = Mode;
		// The engine is built here only to learn its block size; algorithms without a block engine
		// keep FBlockSize 1.
		BlockCipher e = newEngine(Algorithm);
		if (e != null)
			FBlockSize = e.getBlockSize();
		// cmDefault becomes CBC for block ciphers, while the stream numbers keep cmDefault.
		if (Mode == TSBSymmetricCryptoMode.cmDefault && !getIsStreamCipher())
			FMode = TSBSymmetricCryptoMode.cmCBC;
	}

	public static boolean isKnownAlgorithm(int Algorithm)
	{
		// These numbers are listed beside the engine lookup because newEngine returns null for
		// them.
		return Algorithm == 28682 || Algorithm == 28708 || newEngine(Algorithm) != null || Algorithm == 28673;
	}

	/**
	 * Returns a new, uninitialised engine on each call, so every cipher object has its own state.
	 */
	protected static BlockCipher newEngine(int Algorithm)
	{
		switch (Algorithm)
		{
			case 28674: return new DESEngine();
			case 28675: return new DESedeEngine();
			case 28676: return new RC2Engine();
			// All three AES numbers share one engine; the key length chooses the AES variant.
			case 28677: case 28678: case 28679: return AESEngine.newInstance();
			case 28690: return new CamelliaEngine();
			case 28692: return new IDEAEngine();
			case 28704: return new SEEDEngine();
			default: return null;
		}
	}

	public TSBSymmetricCryptoMode getMode()
	{
		return FMode;
	}

	public boolean getIsStreamCipher()
	{
		return FAlgorithm == 28673 || FAlgorithm == 28682 || FAlgorithm == 28708;
	}

	public int getBlockSize()
	{
		return FBlockSize;
	}

	public void setKeyMaterial(TElSymmetricKeyMaterial Value)
	{
		FKeyMaterial = Value;
	}

	public TElSymmetricKeyMaterial getKeyMaterial()
	{
		return FKeyMaterial;
	}

	public void setPadding(TSBSymmetricCipherPadding Value)
	{
		FPadding = Value;
	}

	public void setNonce(byte[] Value)
	{
		FNonce = SBUtils.cloneArray(Value);
	}

	public int getTagSize()
	{
		return FTagSize;
	}

	public void setTagSize(int Value)
	{
		FTagSize = Value;
	}

	public void initializeEncryption()
	{
		init(true);
	}

	public void initializeDecryption()
	{
		init(false);
	}

	protected KeyParameter key()
	{
		if (FKeyMaterial == null)
			throw new EObnoRixError("No key material");
		return new KeyParameter(FKeyMaterial.getKey());
	}

	protected void init(boolean Encrypt)
	{
		if (FAlgorithm == 28708)
			throw new EObnoRixError("Unsupported algorithm");
		FEncrypt = Encrypt;
		// Clearing these makes a repeated init start a new message and drops any partial block
		// still pending.
		FPending = new byte[0];
		FBlock = null;
		FStream = null;
		if (FAlgorithm == 28673)
		{
			FStream = new RC4Engine();
			FStream.init(Encrypt, key());
		}
		else if (FMode == TSBSymmetricCryptoMode.cmCBC)
		{
			FBlock = CBCBlockCipher.newInstance(newEngine(FAlgorithm));
			// key() is evaluated first, so missing key material throws EObnoRixError before getIV
			// is reached.
			FBlock.init(Encrypt, new ParametersWithIV(key(), FKeyMaterial.getIV()));
		}
		else if (FMode == TSBSymmetricCryptoMode.cmECB)
		{
			FBlock = newEngine(FAlgorithm);
			FBlock.init(Encrypt, key());
		}
	}

	public int encryptUpdate(byte[] InBuffer, int InIndex, int InSize, byte[][] OutBuffer, int OutIndex, int OutSize)
	{
		// init sets the direction, so both entry points share update. The output holder grows as
		// needed, and OutSize is not read.
		return update(InBuffer, InIndex, InSize, OutBuffer, OutIndex);
	}

	public int decryptUpdate(byte[] InBuffer, int InIndex, int InSize, byte[][] OutBuffer, int OutIndex, int OutSize)
	{
		return update(InBuffer, InIndex, InSize, OutBuffer, OutIndex);
	}

	/** Grows the output holder when it cannot take Size bytes at Index. */
	protected static void ensure(byte[][] Out, int Index, int Size)
	{
		// Copying keeps the earlier bytes. For example, a 10-byte array with Index 8 and Size 16
		// becomes 24 bytes, and its first 10 bytes stay as they were.
		if (Out[0] == null || Out[0].length < Index + Size)
			Out[0] = Arrays.copyOf(Out[0] == null ? new byte[0] : Out[0], Index + Size);
	}

	protected int update(byte[] In, int InIndex, int InSize, byte[][] Out, int OutIndex)
	{
		if (InSize <= 0)
			return 0;
		// With no cipher set up, the input is copied through unchanged.
		if (FBlock == null && FStream == null)
		{
			// the null cipher
			ensure(Out, OutIndex, InSize);
			System.arraycopy(In, InIndex, Out[0], OutIndex, InSize);
			return InSize;
		}
		if (FStream != null)
		{
			ensure(Out, OutIndex, InSize);
			FStream.processBytes(In, InIndex, InSize, Out[0], OutIndex);
			return InSize;
		}
		int bs = FBlock.getBlockSize();
		byte[] data = new byte[FPending.length + InSize];
		System.arraycopy(FPending, 0, data, 0, FPending.length);
		System.arraycopy(In, InIndex, data, FPending.length, InSize);
		// Example with 16-byte blocks, 5 pending bytes and 30 new bytes: data holds 35 bytes,
		// whole is 32, two blocks are written and 3 bytes stay pending.
		int whole = data.length - data.length % bs;
		FPending = Arrays.copyOfRange(data, whole, data.length);
		ensure(Out, OutIndex, whole);
		for (int i = 0; i < whole; i += bs)
			FBlock.processBlock(data, i, Out[0], OutIndex + i);
		// The result is the number of bytes written by this call. It can be 0 while input waits
		// for a full block, or more than InSize when pending bytes complete a block.
		return whole;
	}

	/** GCM encryption of one message; returns ciphertext plus tag size (only the size when OutSize is short). */
	public int encryptAEAD(byte[] AAD, int AADIndex, int AADSize, byte[] InBuffer, int InIndex, int InSize,
		byte[][] OutBuffer, int OutIndex, int OutSize)
	{
		int needed = InSize + FTagSize;
		// For example, 100 bytes with a 16-byte tag need 116. A short OutSize returns 116 without
		// encrypting, so the caller can size the buffer and call again.
		if (OutSize < needed)
			return needed;
		return processGCM(true, AAD, AADIndex, AADSize, InBuffer, InIndex, InSize, OutBuffer, OutIndex);
	}

	/** GCM decryption; returns the plaintext size, or -1 when the tag does not match. */
	public int decryptAEAD(byte[] AAD, int AADIndex, int AADSize, byte[] InBuffer, int InIndex, int InSize,
		byte[][] OutBuffer, int OutIndex, int OutSize)
	{
		int needed = InSize - FTagSize;
		// The tag sits at the end of the input, so fewer bytes than FTagSize cannot hold one.
		if (needed < 0)
			return -1;
		if (OutSize < needed)
			return needed;
		return processGCM(false, AAD, AADIndex, AADSize, InBuffer, InIndex, InSize, OutBuffer, OutIndex);
	}

	protected int processGCM(boolean Encrypt, byte[] AAD, int AADIndex, int AADSize, byte[] In, int InIndex, int InSize,
		byte[][] Out, int OutIndex)
	{
		AEADBlockCipher c = GCMBlockCipher.newInstance(newEngine(FAlgorithm));
		// FTagSize counts bytes, while AEADParameters takes bits, hence the factor of 8.
		c.init(Encrypt, new AEADParameters(key(), FTagSize * 8, FNonce));
		if (AADSize > 0)
			c.processAADBytes(AAD, AADIndex, AADSize);
		// getOutputSize adds room for the tag when encrypting and takes the tag length off when
		// decrypting.
		byte[] tmp = new byte[c.getOutputSize(InSize)];
		int n = c.processBytes(In, InIndex, InSize, tmp, 0);
		try
		{
			// doFinal appends the tag when encrypting and checks it when decrypting. On a
			// mismatch, -1 is returned and Out is left as it was.
			n += c.doFinal(tmp, n);
		}
		catch (InvalidCipherTextException e)
		{
			return -1;
		}
		ensure(Out, OutIndex, n);
		System.arraycopy(tmp, 0, Out[0], OutIndex, n);
		return n;
	}
}
