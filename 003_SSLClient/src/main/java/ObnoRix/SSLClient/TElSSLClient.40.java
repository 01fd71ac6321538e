package ObnoRix.SSLClient;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElByteArrayManager;
import ObnoRix.Base.TElDHKeyMaterial;
import ObnoRix.Base.TElDSAKeyMaterial;
import ObnoRix.Base.TElECKeyMaterial;
import ObnoRix.Base.TElKeyMaterialStorage;
import ObnoRix.Base.TElMemoryCertStorage;
import ObnoRix.Base.TElRSAKeyMaterial;
import ObnoRix.Base.TElSRPKeyMaterial;
import ObnoRix.Base.TElX509CertificateChain;
import ObnoRix.SSLCommon.SBSSLCommon;
import ObnoRix.SSLCommon.TElClientSSLExtensions;
import ObnoRix.SSLCommon.TElSSLClass;
import ObnoRix.SSLCommon.TElServerSSLExtensions;

/**
 * Client end of an SSL/TLS/DTLS connection. Alongside the base class state it holds the key
 * material, handshake buffers and per-protocol secrets, all of which Destroy gives up.
 */
public class TElSSLClient extends TElSSLClass {

	/**
	 * Key material for the key exchange or authentication kinds handled here. Each object is owned
	 * by this instance and freed in Destroy.
	 */
	protected TElRSAKeyMaterial FRSAParams;
	protected TElDHKeyMaterial FDHParams;
	protected TElDSAKeyMaterial FDSSParams;
	protected TElSRPKeyMaterial FSRPParams;
	protected TElECKeyMaterial FECParams;
	protected byte[] FECKey;

	/**
	 * General I/O buffers. Destroy hands these back to the shared SSL memory manager, not to
	 * SBUtils.
	 */
	protected byte[] FByteBuffer;
	protected byte[] FOutBuffer;

	/**
	 * Handshake working buffers. FByteHandshakeBuffer, FHandshakeBufferToSecret and FTmpBuffer
	 * also go back to the shared SSL memory manager.
	 */
	protected byte[] FByteHandshakeBuffer;
	protected byte[] FHandshakeBufferToSecret;
	protected byte[] FTmpBuffer;

	/**
	 * State used only when talking SSL 2.0.
	 */
	protected byte[] FSSL2Challenge;
	protected TSSL2CipherSuite[] FSSL2ClientCipherSuites;
	protected byte[] FSSL2ClientReadKey;
	protected byte[] FSSL2ClientWriteKey;
	protected byte[] FSSL2ConnectionID;
	protected byte[] FSSL2InitVector;
	protected byte[] FSSL2ServerCertificate;
	protected byte[] FSSL2CertificateChallengeData;
	protected TSSL2CipherSuite[] FSSL2ServerCipherSuites;
	protected byte[] FSSL2SessionID;

	protected byte[] FInputGCMNonce;

	/**
	 * SSL 3.0 randoms, secrets and derived keys, kept apart from the TLS set below.
	 */
	protected byte[] FSSL3ClientRandom;
	protected byte[] FSSL3ServerRandom;
	protected TSSL3CipherSuite[] FSSL3CipherSuites;
	protected byte[] FSSL3PreMasterSecret;
	protected byte[] FSSL3DHPreMasterSecret;
	protected byte[] FSSL3EncryptedPreMasterSecret;
	protected byte[] FSSL3MasterSecret;
	protected byte[] FSSL3ClientWriteMACSecret;
	protected byte[] FSSL3ServerWriteMACSecret;
	protected byte[] FSSL3TempServerWriteMACSecret;
	protected byte[] FSSL3ClientWriteKey;
	protected byte[] FSSL3ServerWriteKey;
	protected byte[] FSSL3ClientWriteIV;
	protected byte[] FSSL3ServerWriteIV;

	/**
	 * TLS randoms, secrets and derived keys. The Prev MAC secrets sit next to the current ones, so
	 * both sets are released on teardown.
	 */
	protected byte[] FTLS1ClientRandom;
	protected byte[] FTLS1ServerRandom;
	protected TSSL3CipherSuite[] FTLS1CipherSuites;
	protected byte[] FTLS1PreMasterSecret;
	protected byte[] FTLS1DHPreMasterSecret;
	protected byte[] FTLS1ECPreMasterSecret;
	protected byte[] FTLS1PSKPreMasterSecret;
	protected byte[] FTLS1MasterSecret;
	protected byte[] FTLS1ClientWriteMACSecret;
	protected byte[] FTLS1ServerWriteMACSecret;
	protected byte[] FTLS1TempServerWriteMACSecret;
	protected byte[] FTLS1PrevClientWriteMACSecret;
	protected byte[] FTLS1PrevServerWriteMACSecret;
	protected byte[] FTLS1ClientWriteKey;
	protected byte[] FTLS1ServerWriteKey;
	protected byte[] FTLS1ClientWriteIV;
	protected byte[] FTLS1ServerWriteIV;

	/**
	 * Client certificates, raw keys and the extension sets this client sends and receives. All are
	 * owned and freed here.
	 */
	protected TElMemoryCertStorage FClientCertificates;
	protected TElKeyMaterialStorage FClientRawKeys;
	protected TElClientSSLExtensions FExtensions;
	protected TElServerSSLExtensions FPeerExtensions;
	
	/**
	 * Cached handshake data such as the DTLS cookie, the ClientHello and the last verify data,
	 * plus SRP credentials and the session ticket.
	 */
	protected byte[] FPSKIdentityHint;
	protected byte[] FHandshakeSpool;
	protected byte[] FDTLSCookie;
	protected byte[] FDTLSHandshakeCache;
	protected byte[] FClientHelloCache;
	protected String FSRPUsername;
	protected String FSRPPassword;
	protected byte[] FSessionTicket;
	protected byte[] FLastClientVerify;
	protected byte[] FLastServerVerify;
	protected TElX509CertificateChain FChain;

	/**
	 * Releases everything this client owns, then runs the base teardown. Crypto state is reset
	 * first, before the key material and secrets it may use are released. super.Destroy() stays
	 * last, so the base class is torn down only after every subclass field is gone.
	 */
	@Override
	public void Destroy() {
		resetCryptos();		
		{
			// Java passes references by value, so each field is wrapped in a one-element array.
			// The release call can then write to slot 0, and slot 0 is copied back into the field.
			// Every block below follows this pattern.
			Object[] ObjectLocalArray = { FRSAParams };
			SBUtils.freeAndNil(ObjectLocalArray);
			FRSAParams = (TElRSAKeyMaterial) ObjectLocalArray[0];
		}		
		{
			Object[] ObjectLocalArray = { FDHParams };
			SBUtils.freeAndNil(ObjectLocalArray);
			FDHParams = (TElDHKeyMaterial) ObjectLocalArray[0];
		}		
		{
			Object[] ObjectLocalArray = { FDSSParams };
			SBUtils.freeAndNil(ObjectLocalArray);
			FDSSParams = (TElDSAKeyMaterial) ObjectLocalArray[0];
		}		
		{
			Object[] ObjectLocalArray = { FECParams };
			SBUtils.freeAndNil(ObjectLocalArray);
			FECParams = (TElECKeyMaterial) ObjectLocalArray[0];
		}		
		{
			Object[] ObjectLocalArray = { FSRPParams };
			SBUtils.freeAndNil(ObjectLocalArray);
			FSRPParams = (TElSRPKeyMaterial) ObjectLocalArray[0];
		}		
		{
			Object[] ObjectLocalArray = { FChain };
			SBUtils.freeAndNil(ObjectLocalArray);
			FChain = (TElX509CertificateChain) ObjectLocalArray[0];
		}
		
		
		{
			// The certificate storage is detached and zlib is finalized before the client
			// certificate storage is freed. Keep this order when moving these steps.
			setCertStorage(null);
			finalizeZlib();
			Object[] ObjectLocalArray = { FClientCertificates };
			SBUtils.freeAndNil(ObjectLocalArray);
			FClientCertificates = (TElMemoryCertStorage) ObjectLocalArray[0];
		}
		{
			Object[] ObjectLocalArray = { FClientRawKeys };
			SBUtils.freeAndNil(ObjectLocalArray);
			FClientRawKeys = (TElKeyMaterialStorage) ObjectLocalArray[0];
		}
		{
			Object[] ObjectLocalArray = { FExtensions };
			SBUtils.freeAndNil(ObjectLocalArray);
			FExtensions = (TElClientSSLExtensions) ObjectLocalArray[0];
		}
		{
			Object[] ObjectLocalArray = { FPeerExtensions };
			SBUtils.freeAndNil(ObjectLocalArray);
			FPeerExtensions = (TElServerSSLExtensions) ObjectLocalArray[0];
		}
		{
			// Pooled buffer, returned to the shared SSL memory manager. Each buffer should keep
			// going back through the same releaser used here.
			TElByteArrayManager Manager = SBSSLCommon.sslMemoryManager();
			byte[][] ByteArrayLocal = { FByteBuffer };
			Manager.releaseArray(ByteArrayLocal);
			FByteBuffer = ByteArrayLocal[0];
		}
		{
			// Non-pooled arrays, from here on, are released through SBUtils.releaseArray, except
			// FTmpBuffer at the end, which goes back to the pool.
			byte[][] ByteArrayLocal = { FECKey };
			SBUtils.releaseArray(ByteArrayLocal);
			FECKey = ByteArrayLocal[0];
		}
		{
			TElByteArrayManager Manager = SBSSLCommon.sslMemoryManager();
			byte[][] ByteArrayLocal = { FOutBuffer };
			Manager.releaseArray(ByteArrayLocal);
			FOutBuffer = ByteArrayLocal[0];
		}
		{
			TElByteArrayManager Manager = SBSSLCommon.sslMemoryManager();
			byte[][] ByteArrayLocal = { FByteHandshakeBuffer };
			Manager.releaseArray(ByteArrayLocal);
			FByteHandshakeBuffer = ByteArrayLocal[0];
		}
		{
			TElByteArrayManager Manager = SBSSLCommon.sslMemoryManager();
			byte[][] ByteArrayLocal = { FHandshakeBufferToSecret };
			Manager.releaseArray(ByteArrayLocal);
			FHandshakeBufferToSecret = ByteArrayLocal[0];
		}
		{
			byte[][] ByteArrayLocal = { FSSL2Challenge };
			SBUtils.releaseArray(ByteArrayLocal);
			FSSL2Challenge = ByteArrayLocal[0];
		}
		{
			byte[][] ByteArrayLocal = { FSSL2ClientReadKey };
			SBUtils.releaseArray(ByteArrayLocal);
			FSSL2ClientReadKey = ByteArrayLocal[0];
		}
		{
			byte[][] ByteArrayLocal = { FSSL2ClientWriteKey };
			SBUtils.releaseArray(ByteArrayLocal);
			FSSL2ClientWriteKey = ByteArrayLocal[0];
		}
		{
			byte[][] ByteArrayLocal = { FSSL2ConnectionID };
			SBUtils.releaseArray(ByteArrayLocal);
			FSSL2ConnectionID = ByteArrayLocal[0];
		}
		{
			byte[][] ByteArrayLocal = { FSSL2InitVector };
			SBUtils.releaseArray(ByteArrayLocal);
			FSSL2InitVector = ByteArrayLocal[0];
		}
		{
			byte[][] ByteArrayLocal = { FSSL2ServerCertificate };
			SBUtils.releaseArray(ByteArrayLocal);
			FSSL2ServerCertificate = ByteArrayLocal[0];
		}
		{
			byte[][] ByteArrayLocal = { FSSL2CertificateChallengeData };
			SBUtils.releaseArray(ByteArrayLocal);
			FSSL2CertificateChallengeData = ByteArrayLocal[0];
		}
		{
			byte[][] ByteArrayLocal = { FSSL2SessionID };
			SBUtils.releaseArray(ByteArrayLocal);
			FSSL2SessionID = ByteArrayLocal[0];
		}
		{
			byte[][] ByteArrayLocal = { FInputGCMNonce };
			SBUtils.releaseArray(ByteArrayLocal);
			FInputGCMNonce = ByteArrayLocal[0];
		}
		{
			byte[][] ByteArrayLocal = { FSSL3ClientRandom };
			SBUtils.releaseArray(ByteArrayLocal);
			FSSL3ClientRandom = ByteArrayLocal[0];
		}
		{
			byte[][] ByteArrayLocal = { FSSL3ServerRandom };
			SBUtils.releaseArray(ByteArrayLocal);
			FSSL3ServerRandom = ByteArrayLocal[0];
		}
		{
			byte[][] ByteArrayLocal = { FSSL3DHPreMasterSecret };
			SBUtils.releaseArray(ByteArrayLocal);
			FSSL3DHPreMasterSecret = ByteArrayLocal[0];
		}
		{
			byte[][] ByteArrayLocal = { FSSL3PreMasterSecret };
			SBUtils.releaseArray(ByteArrayLocal);
			FSSL3PreMasterSecret = ByteArrayLocal[0];
		}
		{
			byte[][] ByteArrayLocal = { FSSL3EncryptedPreMasterSecret };
			SBUtils.releaseArray(ByteArrayLocal);
			FSSL3EncryptedPreMasterSecret = ByteArrayLocal[0];
		}
		{
			byte[][] ByteArrayLocal = { FSSL3MasterSecret };
			SBUtils.releaseArray(ByteArrayLocal);
			FSSL3MasterSecret = ByteArrayLocal[0];
		}
		{
			byte[][] ByteArrayLocal = { FSSL3ClientWriteMACSecret };
			SBUtils.releaseArray(ByteArrayLocal);
			FSSL3ClientWriteMACSecret = ByteArrayLocal[0];
		}
		{
			byte[][] ByteArrayLocal = { FSSL3ServerWriteMACSecret };
			SBUtils.releaseArray(ByteArrayLocal);
			FSSL3ServerWriteMACSecret = ByteArrayLocal[0];
		}
		{
			byte[][] ByteArrayLocal = { FSSL3TempServerWriteMACSecret };
			SBUtils.releaseArray(ByteArrayLocal);
			FSSL3TempServerWriteMACSecret = ByteArrayLocal[0];
		}
		{
			byte[][] ByteArrayLocal = { FSSL3ClientWriteKey };
			SBUtils.releaseArray(ByteArrayLocal);
			FSSL3ClientWriteKey = ByteArrayLocal[0];
		}
		{
			byte[][] ByteArrayLocal = { FSSL3ServerWriteKey };
			SBUtils.releaseArray(ByteArrayLocal);
			FSSL3ServerWriteKey = ByteArrayLocal[0];
		}
		{
			byte[][] ByteArrayLocal = { FSSL3ClientWriteIV };
			SBUtils.releaseArray(ByteArrayLocal);
			FSSL3ClientWriteIV = ByteArrayLocal[0];
		}
		{
			byte[][] ByteArrayLocal = { FSSL3ServerWriteIV };
			SBUtils.releaseArray(ByteArrayLocal);
			FSSL3ServerWriteIV = ByteArrayLocal[0];
		}
		{
			byte[][] ByteArrayLocal = { FTLS1ClientRandom };
			SBUtils.releaseArray(ByteArrayLocal);
			FTLS1ClientRandom = ByteArrayLocal[0];
		}
		{
			byte[][] ByteArrayLocal = { FTLS1ServerRandom };
			SBUtils.releaseArray(ByteArrayLocal);
			FTLS1ServerRandom = ByteArrayLocal[0];
		}
		{
			byte[][] ByteArrayLocal = { FTLS1PreMasterSecret };
			SBUtils.releaseArray(ByteArrayLocal);
			FTLS1PreMasterSecret = ByteArrayLocal[0];
		}
		{
			byte[][] ByteArrayLocal = { FTLS1DHPreMasterSecret };
			SBUtils.releaseArray(ByteArrayLocal);
			FTLS1DHPreMasterSecret = ByteArrayLocal[0];
		}
		{
			byte[][] ByteArrayLocal = { FTLS1ECPreMasterSecret };
			SBUtils.releaseArray(ByteArrayLocal);
			FTLS1ECPreMasterSecret = ByteArrayLocal[0];
		}
		{
			byte[][] ByteArrayLocal = { FTLS1PSKPreMasterSecret };
			SBUtils.releaseArray(ByteArrayLocal);
			FTLS1PSKPreMasterSecret = ByteArrayLocal[0];
		}
		{
			byte[][] ByteArrayLocal = { FTLS1MasterSecret };
			SBUtils.releaseArray(ByteArrayLocal);
			FTLS1MasterSecret = ByteArrayLocal[0];
		}
		{
			byte[][] ByteArrayLocal = { FTLS1ClientWriteMACSecret };
			SBUtils.releaseArray(ByteArrayLocal);
			FTLS1ClientWriteMACSecret = ByteArrayLocal[0];
		}
		{
			byte[][] ByteArrayLocal = { FTLS1ServerWriteMACSecret };
			SBUtils.releaseArray(ByteArrayLocal);
			FTLS1ServerWriteMACSecret = ByteArrayLocal[0];
		}
		{
			byte[][] ByteArrayLocal = { FTLS1TempServerWriteMACSecret };
			SBUtils.releaseArray(ByteArrayLocal);
			FTLS1TempServerWriteMACSecret = ByteArrayLocal[0];
		}
		{
			byte[][] ByteArrayLocal = { FTLS1PrevClientWriteMACSecret };
			SBUtils.releaseArray(ByteArrayLocal);
			FTLS1PrevClientWriteMACSecret = ByteArrayLocal[0];
		}
		{
			byte[][] ByteArrayLocal = { FTLS1PrevServerWriteMACSecret };
			SBUtils.releaseArray(ByteArrayLocal);
			FTLS1PrevServerWriteMACSecret = ByteArrayLocal[0];
		}
		{
			byte[][] ByteArrayLocal = { FTLS1ClientWriteKey };
			SBUtils.releaseArray(ByteArrayLocal);
			FTLS1ClientWriteKey = ByteArrayLocal[0];
		}
		{
			byte[][] ByteArrayLocal = { FTLS1ServerWriteKey };
			SBUtils.releaseArray(ByteArrayLocal);
			FTLS1ServerWriteKey = ByteArrayLocal[0];
		}
		{
			byte[][] ByteArrayLocal = { FTLS1ClientWriteIV };
			SBUtils.releaseArray(ByteArrayLocal);
			FTLS1ClientWriteIV = ByteArrayLocal[0];
		}
		{
			byte[][] ByteArrayLocal = { FTLS1ServerWriteIV };
			SBUtils.releaseArray(ByteArrayLocal);
			FTLS1ServerWriteIV = ByteArrayLocal[0];
		}
		{
			byte[][] ByteArrayLocal = { FPSKIdentityHint };
			SBUtils.releaseArray(ByteArrayLocal);
			FPSKIdentityHint = ByteArrayLocal[0];
		}
		{
			byte[][] ByteArrayLocal = { FHandshakeSpool };
			SBUtils.releaseArray(ByteArrayLocal);
			FHandshakeSpool = ByteArrayLocal[0];
		}
		{
			byte[][] ByteArrayLocal = { FDTLSCookie };
			SBUtils.releaseArray(ByteArrayLocal);
			FDTLSCookie = ByteArrayLocal[0];
		}
		
		{
			byte[][] ByteArrayLocal = { FDTLSHandshakeCache };
			SBUtils.releaseArray(ByteArrayLocal);
			FDTLSHandshakeCache = ByteArrayLocal[0];
		}
		{
			byte[][] ByteArrayLocal = { FClientHelloCache };
			SBUtils.releaseArray(ByteArrayLocal);
			FClientHelloCache = ByteArrayLocal[0];
		}
		{
			byte[][] ByteArrayLocal = { FLastClientVerify };
			SBUtils.releaseArray(ByteArrayLocal);
			FLastClientVerify = ByteArrayLocal[0];
		}
		{
			byte[][] ByteArrayLocal = { FLastServerVerify };
			SBUtils.releaseArray(ByteArrayLocal);
			FLastServerVerify = ByteArrayLocal[0];
		}
		{
			byte[][] ByteArrayLocal = { FSessionTicket };
			SBUtils.releaseArray(ByteArrayLocal);
			FSessionTicket = ByteArrayLocal[0];
		}
		{
			TElByteArrayManager Manager = SBSSLCommon.sslMemoryManager();
			byte[][] ByteArrayLocal = { FTmpBuffer };
			Manager.releaseArray(ByteArrayLocal);
			FTmpBuffer = ByteArrayLocal[0];
		}
		// Credentials are reset to empty strings rather than null, so code reading them after
		// Destroy gets a string of length zero.
		FSRPUsername = "";
		FSRPPassword = "";
		// Cipher suite lists are replaced with empty arrays instead of null. Code that reads their
		// length after Destroy sees zero rather than failing on null.
		FSSL2ClientCipherSuites = new TSSL2CipherSuite[0];
		FSSL2ClientCipherSuites = new TSSL2CipherSuite[0];
		FSSL3CipherSuites = new TSSL3CipherSuite[0];
		FSSL3CipherSuites = new TSSL3CipherSuite[0];
		
		FSSL2ServerCipherSuites = new TSSL2CipherSuite[0];
		FSSL2ServerCipherSuites = new TSSL2CipherSuite[0];
		FTLS1CipherSuites = new TSSL3CipherSuite[0];
		FTLS1CipherSuites = new TSSL3CipherSuite[0];
		// The base class runs its own teardown only after all fields of this class have been
		// released.
		super.Destroy();
	}
}
