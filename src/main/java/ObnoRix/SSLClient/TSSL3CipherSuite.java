/*
 * Describes one cipher suite in plain public fields; fpcDeepCopy copies each of the fourteen
 * fields into another record, so a caller can refill a record it already holds.
 */
package ObnoRix.SSLClient;

import ObnoRix.SSLCommon.TSBDigestAlgorithm;
import ObnoRix.SSLCommon.TSBEncryptAlgorithm;
import ObnoRix.SSLCommon.TSBKeyExchangeAlgorithm;
import ObnoRix.SSLCommon.TSBSignatureAlgorithm;
import org.freepascal.rtl.FpcBaseRecordType;

/** An SSL 3.0 / TLS cipher suite: wire code, algorithms and sizes (bytes) from the SBSSLClient tables. */
public class TSSL3CipherSuite extends FpcBaseRecordType
{
	/**
	 * Java bytes are signed, so a code byte above 0x7F reads as negative; mask it with 0xFF before
	 * comparing it as unsigned.
	 */
	public byte First;
	public byte Second;
	public short Index;
	public TSBEncryptAlgorithm EncryptAlgorithm = TSBEncryptAlgorithm.eaNULL;
	public TSBDigestAlgorithm DigestAlgorithm = TSBDigestAlgorithm.daNULL;
	public TSBKeyExchangeAlgorithm KeyExchangeAlgorithm = TSBKeyExchangeAlgorithm.kaNULL;
	public TSBSignatureAlgorithm SignatureAlgorithm = TSBSignatureAlgorithm.saAnonymous;
	public boolean Exportable;
	public boolean AEADCipher;
	public byte HashSize;
	public byte RealHashSize;
	public byte KeySize;
	public byte IVSize;
	public int PRFHashAlgorithm;

	/**
	 * Every field is a primitive or an enum constant, so dest shares no mutable state with this
	 * record after the copy.
	 */
	public void fpcDeepCopy(TSSL3CipherSuite dest)
	{
		dest.First = First;
		dest.Second = Second;
		dest.Index = Index;
		dest.EncryptAlgorithm = EncryptAlgorithm;
		dest.DigestAlgorithm = DigestAlgorithm;
		dest.KeyExchangeAlgorithm = KeyExchangeAlgorithm;
		dest.SignatureAlgorithm = SignatureAlgorithm;
		dest.Exportable = Exportable;
		dest.AEADCipher = AEADCipher;
		dest.HashSize = HashSize;
		dest.RealHashSize = RealHashSize;
		dest.KeySize = KeySize;
		dest.IVSize = IVSize;
		dest.PRFHashAlgorithm = PRFHashAlgorithm;
	}
}
