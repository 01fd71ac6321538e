package ObnoRix.Base;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.modes.ChaCha20Poly1305;
import org.bouncycastle.crypto.params.AEADParameters;

/**
 * ChaCha20-Poly1305 (RFC 7539, as TLS uses it in RFC 7905): each update call handles one whole message
 * with the nonce and AAD set before; encryption leaves the tag in getTag(), decryption checks the tag set
 * with setTag() and throws when it does not match.
 */
public class TElAEADChaCha20Poly1305SymmetricCrypto extends TElSymmetricCrypto
{
	protected byte[] FAAD = new byte[0];
	protected byte[] FTag = new byte[0];
	protected TSBPoly1305Mode FPoly1305Mode = TSBPoly1305Mode.pmSSL;

	public TElAEADChaCha20Poly1305SymmetricCrypto()
	{
		super(28708, TSBSymmetricCryptoMode.cmAEADChaCha20Poly1305);
	}

	public void setAAD(byte[] Value)
	{
		FAAD = SBUtils.cloneArray(Value);
	}

	public byte[] getTag()
	{
		return FTag;
	}

	public void setTag(byte[] Value)
	{
		FTag = SBUtils.cloneArray(Value);
	}

	public void setPoly1305Mode(TSBPoly1305Mode Value)
	{
		FPoly1305Mode = Value;
	}

	@Override
	protected void init(boolean Encrypt)
	{
		FEncrypt = Encrypt;
	}

	@Override
	protected int update(byte[] In, int InIndex, int InSize, byte[][] Out, int OutIndex)
	{
		ChaCha20Poly1305 c = new ChaCha20Poly1305();
		c.init(FEncrypt, new AEADParameters(key(), FTagSize * 8, FNonce, FAAD));
		byte[] data = new byte[InSize + (FEncrypt ? 0 : FTag.length)];
		System.arraycopy(In, InIndex, data, 0, InSize);
		if (!FEncrypt)
			System.arraycopy(FTag, 0, data, InSize, FTag.length);
		byte[] tmp = new byte[c.getOutputSize(data.length)];
		int n = c.processBytes(data, 0, data.length, tmp, 0);
		try
		{
			n += c.doFinal(tmp, n);
		}
		catch (InvalidCipherTextException e)
		{
			throw new EObnoRixError("ChaCha20-Poly1305 tag mismatch", e);
		}
		int len = FEncrypt ? n - FTagSize : n;
		ensure(Out, OutIndex, len);
		System.arraycopy(tmp, 0, Out[0], OutIndex, len);
		if (FEncrypt)
			FTag = java.util.Arrays.copyOfRange(tmp, len, n);
		return len;
	}
}
