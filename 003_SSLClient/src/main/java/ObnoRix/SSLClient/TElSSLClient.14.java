package ObnoRix.SSLClient;
import ObnoRix.Base.SBRandom;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomCryptoProviderManager;
import ObnoRix.Base.TElSymmetricCrypto;
import ObnoRix.Base.TElSymmetricCryptoFactory;
import ObnoRix.Base.TElSymmetricKeyMaterial;
import ObnoRix.Base.TSBSymmetricCipherPadding;
import ObnoRix.Base.TSBSymmetricCryptoMode;
import ObnoRix.SSLCommon.SBSSLCommon;
import ObnoRix.SSLCommon.TElSSLClass;
import ObnoRix.SSLCommon.TSBAlertDescription;
import ObnoRix.SSLCommon.TSBCloseReason;
import org.freepascal.rtl.system;

public class TElSSLClient extends TElSSLClass {

	// Installs the server write MAC secret, key and IV for decrypting incoming SSL 3 records.
	protected final void ssl3SetInputKeys() {
		int algorithm = 0;
		Object o = null;
		// The MAC secret is always resized to HashSize, masked to 0..255, before being filled.
		this.FSSL3ServerWriteMACSecret = (byte[]) system.fpc_setlength_dynarr_generic(this.FSSL3ServerWriteMACSecret,
					new byte[FSSL3CurrentCipherSuite.HashSize & 0xff],
					false, true);
		/* HashSize fits into 8 bits */
		if ((((this.FSSL3TempServerWriteMACSecret != null) ? FSSL3TempServerWriteMACSecret.length : 0)
				< ((FSSL3CurrentCipherSuite.HashSize & 0xff))))
			SBRandom.sbRndGenerate(this.FSSL3ServerWriteMACSecret, 0,
						((FSSL3CurrentCipherSuite.HashSize & 0xff)));
		else
			SBUtils.sbMove(this.FSSL3TempServerWriteMACSecret, 0,
						this.FSSL3ServerWriteMACSecret, 0,
						((FSSL3CurrentCipherSuite.HashSize & 0xff)));
		// Without a secure handshake only the MAC secret is set, and the cipher objects are left
		// as they were.
		if (FSecureHandshake) {
			switch (FSSL3CurrentCipherSuite.EncryptAlgorithm.fpcOrdinal()) {
				case 1:
					algorithm = 28673;
					break;
				case 5:
					algorithm = 28692;
					break;
				case 3:
					algorithm = 28674;
					break;
				case 4:
					algorithm = 28675;
					break;
				case 2:
					algorithm = 28676;
					break;
				case 6:
					algorithm = 28677;
					break;
				case 7:
					algorithm = 28679;
					break;
				case 10:
					algorithm = 28704;
					break;
				// Any ordinal not listed above falls back to this default algorithm.
				default:
					algorithm = 28682;
					break;
			}
			// The previous cipher and key material are released before new ones are built. The
			// one-element array lets freeAndNil write the cleared reference back to the field.
			if (FInputCrypto != null) {
				Object[] os = new Object[1];
				os[0] = FInputCrypto;
				SBUtils.freeAndNil(os);
				FInputCrypto = (TElSymmetricCrypto) os[0];
			}
			if (FInputKeyMaterial != null) {
				Object[] os = new Object[1];
				os[0] = FInputKeyMaterial;
				SBUtils.freeAndNil(os);
				FInputKeyMaterial = (TElSymmetricKeyMaterial) os[0];
			}
			TElSymmetricCryptoFactory factory = new TElSymmetricCryptoFactory();
			try {
				factory.setCryptoProviderManager(FCryptoProviderManager);
				this.FInputCrypto = factory.createInstance(algorithm,
							TSBSymmetricCryptoMode.cmDefault);
				if (this.FInputCrypto != null) {
					this.FInputKeyMaterial = new TElSymmetricKeyMaterial(
								FCryptoProviderManager, null);
					this.FInputKeyMaterial.setKey(this.FSSL3ServerWriteKey);
					// Stream ciphers take no IV.
					if (!this.FInputCrypto.getIsStreamCipher())
						this.FInputKeyMaterial.setIV(this.FSSL3ServerWriteIV);
					this.FInputCrypto.setKeyMaterial(this.FInputKeyMaterial);
					this.FInputCrypto
								.setPadding(TSBSymmetricCipherPadding.cpNone);
					this.FInputCrypto.initializeDecryption();
					this.FSSL3CurrentCipherSuite.fpcDeepCopy(this.FSSL3PrevCipherSuite);
				} else {
					// When no cipher can be created for the algorithm, an error is raised and the
					// connection is closed. The factory is still freed by the finally block.
					doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adIllegalParameter),
								true, false);
					doCloseConnection(
								TSBCloseReason.crError);
					return;
				}
			} finally {
				Object[] os = new Object[1];
				os[0] = factory;
				SBUtils.freeAndNil(os);
				factory = (TElSymmetricCryptoFactory) os[0];
			}
		}
	}

	protected TElSymmetricCrypto FInputCrypto;
	protected TElSymmetricKeyMaterial FInputKeyMaterial;
	protected byte[] FSSL3ServerWriteMACSecret;
	protected byte[] FSSL3TempServerWriteMACSecret;
	protected byte[] FSSL3ServerWriteKey;
	protected byte[] FSSL3ServerWriteIV;
	protected TSSL3CipherSuite FSSL3CurrentCipherSuite;
	protected TSSL3CipherSuite FSSL3PrevCipherSuite;
	protected boolean FSecureHandshake;
	protected TElCustomCryptoProviderManager FCryptoProviderManager;
}
