package ObnoRix.SSLCommon;

import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElKeyMaterial;
import org.freepascal.rtl.TObject;

/**
 * What was negotiated: version bit (1 SSL 2.0, 2 SSL 3.0, 4/8/16 TLS 1.0/1.1/1.2), suite and its
 * algorithms and key sizes. The base fills version, suite, session and the server key size; the
 * subclass fills the algorithms from its suite tables.
 */
public class TElSSLConnectionInfo extends TObject
{
	protected TElSSLClass FOwner;
	protected boolean FEnabled;
	protected short FVersion;
	protected short FCiphersuite;
	protected byte[] FSessionID = new byte[0];
	protected boolean FResumedSession;
	protected TSBEncryptAlgorithm FEncryptionAlgorithm = TSBEncryptAlgorithm.eaNULL;
	protected TSBKeyExchangeAlgorithm FKeyExchangeAlgorithm = TSBKeyExchangeAlgorithm.kaNULL;
	protected TSBSignatureAlgorithm FSignatureAlgorithm = TSBSignatureAlgorithm.saNull;
	protected TSBDigestAlgorithm FDigestAlgorithm = TSBDigestAlgorithm.daNULL;
	protected boolean FExportable;
	protected int FSymmetricKeyBits;
	protected int FSymmetricBlockSize;
	protected int FPublicKeyBits;
	protected int FKeyExchangeKeyBits;
	protected boolean FAEADCipher;
	protected boolean FPFSCipher;
	/** TLS named-curve id of the ECDH(E) exchange, 0 if none. */
	protected int FNamedECCurve;
	private int FServerKeyBits;

	public TElSSLConnectionInfo()
	{
	}

	public TElSSLConnectionInfo(TElSSLClass Owner)
	{
		FOwner = Owner;
	}

	/** Back to the state before any connection. */
	public void reset()
	{
		FEnabled = false;
		FVersion = 0;
		FCiphersuite = 0;
		FSessionID = new byte[0];
		FResumedSession = false;
		FEncryptionAlgorithm = TSBEncryptAlgorithm.eaNULL;
		FKeyExchangeAlgorithm = TSBKeyExchangeAlgorithm.kaNULL;
		FSignatureAlgorithm = TSBSignatureAlgorithm.saNull;
		FDigestAlgorithm = TSBDigestAlgorithm.daNULL;
		FExportable = false;
		FSymmetricKeyBits = FSymmetricBlockSize = FPublicKeyBits = FKeyExchangeKeyBits = FNamedECCurve = FServerKeyBits = 0;
		FAEADCipher = FPFSCipher = false;
	}

	/** A connection without SSL. */
	public void initializeNonSecure()
	{
		reset();
	}

	/** A negotiated connection; the server key size is read from the first certificate of ServerChain. */
	public void initialize(short Version, short Ciphersuite, TElCustomCertStorage ServerChain, TElCustomCertStorage ClientChain,
		byte[] SessionID, boolean ResumedSession)
	{
		reset();
		FEnabled = true;
		FVersion = Version;
		FCiphersuite = Ciphersuite;
		FSessionID = SessionID == null ? new byte[0] : SessionID.clone();
		FResumedSession = ResumedSession;
		if (ServerChain != null && ServerChain.getCount() > 0 && ServerChain.getCertificate(0).getKeyMaterial() != null)
			FServerKeyBits = ((TElKeyMaterial)ServerChain.getCertificate(0).getKeyMaterial()).getBits();
	}

	/** Size in bits of the server's certificate key. */
	protected final int getPubKeyBits()
	{
		return FServerKeyBits;
	}

	/** Effective key bits of a bulk cipher; export suites keep 40. */
	public static int getSymKeyBitsByAlg(TSBEncryptAlgorithm Alg, boolean Exportable)
	{
		switch (Alg)
		{
			case eaNULL:
				return 0;
			case eaRC4:
			case eaRC2:
				return Exportable ? 40 : 128;
			case eaDES:
				return Exportable ? 40 : 56;
			case ea3DES:
				return 168;
			case eaAES256:
			case eaCamellia256:
			case eaAES256GCM:
			case eaCamellia256GCM:
			case eaChaCha20Poly1305:
				return 256;
			default:
				return 128;
		}
	}

	/** Block size in bytes of a bulk cipher; 0 for none and for stream ciphers. */
	public static int getSymKeyBlockSizeByAlg(TSBEncryptAlgorithm Alg)
	{
		switch (Alg)
		{
			case eaNULL:
			case eaRC4:
			case eaChaCha20Poly1305:
				return 0;
			case eaRC2:
			case eaDES:
			case ea3DES:
			case eaIDEA:
				return 8;
			default:
				return 16;
		}
	}

	public static boolean isAEADCipher(TSBEncryptAlgorithm Alg)
	{
		return Alg.ordinal() >= TSBEncryptAlgorithm.eaAES128GCM.ordinal();
	}

	/** A secure connection was negotiated. */
	public boolean getEnabled()
	{
		return FEnabled;
	}

	public short getVersion()
	{
		return FVersion;
	}

	public short getCiphersuite()
	{
		return FCiphersuite;
	}

	public byte[] getSessionID()
	{
		return FSessionID.clone();
	}

	public boolean getResumedSession()
	{
		return FResumedSession;
	}

	public TSBEncryptAlgorithm getEncryptionAlgorithm()
	{
		return FEncryptionAlgorithm;
	}

	public TSBKeyExchangeAlgorithm getKeyExchangeAlgorithm()
	{
		return FKeyExchangeAlgorithm;
	}

	public TSBSignatureAlgorithm getSignatureAlgorithm()
	{
		return FSignatureAlgorithm;
	}

	public int getSymmetricKeyBits()
	{
		return FSymmetricKeyBits;
	}

	public int getPublicKeyBits()
	{
		return FPublicKeyBits;
	}

	public int getKeyExchangeKeyBits()
	{
		return FKeyExchangeKeyBits;
	}

	public boolean getAEADCipher()
	{
		return FAEADCipher;
	}

	public boolean getPFSCipher()
	{
		return FPFSCipher;
	}

	public int getNamedECCurve()
	{
		return FNamedECCurve;
	}
}
