package ObnoRix.SSLClient;
import ObnoRix.Base.SBRandom;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElDHKeyMaterial;
import ObnoRix.Base.TElDHPublicKeyCrypto;
import ObnoRix.Base.TElMemoryCertStorage;
import ObnoRix.Base.TElRSAKeyMaterial;
import ObnoRix.Base.TElRSAPublicKeyCrypto;
import ObnoRix.Base.TSBDHPublicKeyCryptoType;
import ObnoRix.Base.TSBRSAPublicKeyCryptoType;
import ObnoRix.SSLCommon.TElClientSSLExtensions;
import ObnoRix.SSLCommon.TElSSLClass;
import ObnoRix.SSLCommon.TSBAlertDescription;
import ObnoRix.SSLCommon.TSBAlertLevel;
import ObnoRix.SSLCommon.TSSL3HandshakeType;
import org.freepascal.rtl.system;

public class TElSSLClient extends TElSSLClass {
	protected TElRSAKeyMaterial FRSAParams;
	protected TElDHKeyMaterial FDHParams;
	protected byte[] FOutBuffer;
	protected byte[] FSSL3ClientRandom;
	protected TSSL3CipherSuite[] FSSL3CipherSuites;
	protected byte[] FSSL3PreMasterSecret;
	protected byte[] FSSL3DHPreMasterSecret;
	protected TSSL3CipherSuite FSSL3CurrentCipherSuite;
	protected TSSL3CipherSuite FSSL3PrevCipherSuite;
	protected TSSL3State FSSL3State;
	protected boolean FSecureHandshake;
	protected boolean FRenegotiating;
	protected TElMemoryCertStorage FClientCertificates;
	protected TElClientSSLExtensions FExtensions;
	protected byte[] FSSL3SessionID;

	/**
	 * Builds the ClientHello body in FOutBuffer from offset 9, then sends bytes 9 onward. It
	 * carries a fallback signalling suite only when the fallback flag is set and FSecureHandshake
	 * is false.
	 */
	protected final void ssl3SendClientHello() {
		byte[] tmpBuf = new byte[0];
			int i = 0, n = 0, scsvLen = 0, sidSize = 0;
			boolean includeFallbackSCSV = false;
			int fallbackSCSVIdx = 0;
			try {
				//send ClientHello
				//[protocol version]
				//[random]
				//[session ID length]
				//[session ID] - if re-negotiating
				//[length cipher suites]
				//[cipher suites]
				//[fallback SCSV] - if this is a fallback connection
				//[NULL compression]
				if (!FSecureHandshake && FExtensions.getFallbackConnection()) {
					includeFallbackSCSV = true;
				} else {
					includeFallbackSCSV = false;
				}
					FOutBuffer[9] = (byte)(FSSLVersion.Major & 0xFF);
					FOutBuffer[10] = (byte)(FSSLVersion.Minor & 0xFF);
	
				// The highest offered version is kept because the RSA premaster secret later
				// starts with these two bytes, not with the negotiated version.
				FClientMaxVersion.Major = (byte)(FSSLVersion.Major & 0xFF);
				FClientMaxVersion.Minor = (byte)(FSSLVersion.Minor & 0xFF);
	
				i = -1;
				// The do-while runs for i = 0..31, filling the 32-byte client random at offsets
				// 11..42 and keeping a copy for key derivation.
				do
				{
					++i;
					n = SBRandom.sbRndGenerate(0);
					FSSL3ClientRandom[i] = (byte)(n & 0xFF);
					FOutBuffer[9 + 2 + i] = (byte) (FSSL3ClientRandom[i] & 0xFF);
				}
				while (!(i >= 31));
	
				// A fresh handshake always sends an empty session ID. Renegotiation resends
				// FSSL3SessionID, and sidSize shifts every later offset.
				if (!FRenegotiating) {
					FOutBuffer[43] = 0;
				} else {
					n = (FSSL3SessionID != null ? FSSL3SessionID.length : 0);
					FOutBuffer[43] = (byte)(n & 0xFF);
					for (i = 0; i <= ((FSSL3SessionID != null ? FSSL3SessionID.length : 0) - 1); i++ ) {
						FOutBuffer[44 + i] = (byte) (FSSL3SessionID[i] & 0xFF);
					}
					sidSize = (FSSL3SessionID != null ? FSSL3SessionID.length : 0);
				}
				n = ((FSSL3CipherSuites != null ? FSSL3CipherSuites.length : 0) << 1) & 0xFFFF;
				scsvLen = 0;
				if (includeFallbackSCSV) {
					scsvLen += 2;
				}
				// The declared cipher-suite length includes the 2 SCSV bytes. With 5 suites plus
				// SCSV it is 10 + 2 = 12.
				FOutBuffer[44 + sidSize] = (byte)((n + scsvLen >>> 8) & 0xFF);
				FOutBuffer[44 + sidSize + 1] = (byte)((n + scsvLen) & 0xFF);
				for (i = 0; i <= (n >>> 1) - 1; i++) {
					FOutBuffer[44 + sidSize + 2 + (i << 1)] = (byte)(FSSL3CipherSuites[i].First & 0xFF);
					FOutBuffer[44 + sidSize + 2 + (i << 1) + 1] = (byte)(FSSL3CipherSuites[i].Second & 0xFF);
				}
				fallbackSCSVIdx = 0;
				if (includeFallbackSCSV) {
					// The bytes 0x56 0x00 are the fallback signalling suite. They go right after
					// the real suites, so they are listed last.
					FOutBuffer[fallbackSCSVIdx + (44 + sidSize + 2 + n)] = 0x56;
					FOutBuffer[fallbackSCSVIdx + (44 + sidSize + 2 + n + 1)] = 0;
					fallbackSCSVIdx += 2;
				}
				// From here n counts the SCSV bytes too, so the compression bytes and the total
				// length include them.
				n = (n + fallbackSCSVIdx) & 0xFFFF;
				// One compression method, the null method 0.
				FOutBuffer[44 + sidSize + 2 + n] = 1;
				FOutBuffer[44 + sidSize + 2 + n + 1] = 0;
				FSSL3State = TSSL3State.st3ClientHelloSent;
	
				if (FSecureHandshake) {
					FSSL3CurrentCipherSuite.fpcDeepCopy(FSSL3PrevCipherSuite);
				}
				// The body is 2 version + 32 random + 1 + sidSize + 2 + n + 2 compression bytes =
				// 39 + sidSize + n. For example, no session ID and 12 suite bytes give 51.
				tmpBuf = (byte []) system.fpc_setlength_dynarr_generic(tmpBuf, new byte [39 + sidSize + n], false, true);
				SBUtils.sbMove(FOutBuffer, 9, tmpBuf, 0, (tmpBuf != null ? tmpBuf.length : 0));
				ssl3SendOnHandshakeLayer(TSSL3HandshakeType.htClientHello, tmpBuf);
			} finally {
				byte[][] tempVar = new byte[1][];
				system.fpc_initialize_array_dynarr(tempVar, 0);
				tempVar[0] = tmpBuf;
				SBUtils.releaseArray(tempVar);
				tmpBuf = tempVar[0];
			}
	}

	/**
	 * Sends a ClientHello that offers OldSessionID for resumption. It never adds the fallback
	 * suite. Its length is computed as in the overload above, e.g. a 32-byte ID and 10 suites give
	 * 39 + 32 + 20 = 91 bytes.
	 */
	protected final void ssl3SendClientHello(byte[] OldSessionID) {
		byte[] tmpBuf = new byte[0];
			int i = 0, n = 0, sidSize = 0;
			try {
				//send ClientHello
				//[protocol version]
				//[random]
				//[session ID length]
				//[session ID] - the old one
				//[length cipher suites]
				//[cipher suites]
				//[NULL compression]
	
					FOutBuffer[9] = (byte)(FSSLVersion.Major & 0xFF);
					FOutBuffer[10] = (byte)(FSSLVersion.Minor & 0xFF);
	
				FClientMaxVersion.Major = (byte)(FSSLVersion.Major & 0xFF);
				FClientMaxVersion.Minor = (byte)(FSSLVersion.Minor & 0xFF);
	
				i = -1;
				do
				{
					++i;
					n = SBRandom.sbRndGenerate(256);
					FSSL3ClientRandom[i] = (byte)(n & 0xFF);
					FOutBuffer[9 + 2 + i] = (byte) (FSSL3ClientRandom[i] & 0xFF);
				}
				while (!(i >= 31));
	
				sidSize = (OldSessionID != null ? OldSessionID.length : 0) & 0xFFFF;
				FOutBuffer[43] = (byte) (sidSize & 0xFF);
				for (i = 0; i <= sidSize - 1; i++) {
					FOutBuffer[44 + i] = (byte) (OldSessionID[i] & 0xFF);
				}
	
				n = ((FSSL3CipherSuites != null ? FSSL3CipherSuites.length : 0) << 1) & 0xFFFF;
				FOutBuffer[44 + sidSize] = (byte)(n >>> 8 & 0xFF);
				FOutBuffer[44 + sidSize + 1] = (byte)(n & 0xFF);
				for (i = 0; i <= (n >>> 1) - 1; i++) {
					FOutBuffer[44 + sidSize + 2 + (i << 1)] = (byte)(FSSL3CipherSuites[i].First & 0xFF);
					FOutBuffer[44 + sidSize + 2 + (i << 1) + 1] = (byte)(FSSL3CipherSuites[i].Second & 0xFF);
				}
				FOutBuffer[44 + sidSize + 2 + n] = 1;
				FOutBuffer[44 + sidSize + 2 + n + 1] = 0;
				FSSL3State = TSSL3State.st3ClientHelloSent;
	
				tmpBuf = (byte []) system.fpc_setlength_dynarr_generic(tmpBuf, new byte [39 + sidSize + n], false, true);
				SBUtils.sbMove(FOutBuffer, 9, tmpBuf, 0, (tmpBuf != null ? tmpBuf.length : 0));
				ssl3SendOnHandshakeLayer(TSSL3HandshakeType.htClientHello, tmpBuf);
			} finally {
				byte[][] tempVar = new byte[1][];
				system.fpc_initialize_array_dynarr(tempVar, 0);
				tempVar[0] = tmpBuf;
				SBUtils.releaseArray(tempVar);
				tmpBuf = tempVar[0];
			}
	}

	/**
	 * Sends ClientKeyExchange for the current suite's key exchange. Ordinal 1 is RSA, and 2 to 4
	 * are Diffie-Hellman. Any other ordinal sends nothing.
	 */
	protected final void ssl3SendClientKeyExchange() {
		byte[] EncPMS = new byte[0];
		byte[] DecPMS = new byte[0];
		byte[] tmpBuf = new byte[0];
		int i = 0, n1 = 0, EncPMSLen = 0, DecPMSLen = 0;
		TElRSAPublicKeyCrypto Crypt = null;
		TElDHPublicKeyCrypto DHCrypt = null;
		try {
			// key exchange algorithm 1 uses RSA, 2 to 4 use Diffie-Hellman
			if (FSSL3CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 1) {
				//send premaster secret
				//set protocol version
					FSSL3PreMasterSecret[0] = (byte)(FClientMaxVersion.Major & 0xFF);
					FSSL3PreMasterSecret[1] = (byte)(FClientMaxVersion.Minor & 0xFF);
				//fill with random data
				i = 2 - 1;
				// Bytes 2..47 are filled, giving a 48-byte premaster secret whose first two bytes
				// are the client's maximum version.
				do
				{
					++i;
					n1 = SBRandom.sbRndGenerate(255) + 1;
					FSSL3PreMasterSecret[i] = (byte)(n1 & 0xFF);
				}
				while (!(i >= 47));

				try {
					Crypt = new TElRSAPublicKeyCrypto();
					try {
						Crypt.setKeyMaterial(FRSAParams);
						Crypt.setCryptoType(TSBRSAPublicKeyCryptoType.rsapktPKCS1);
						EncPMSLen = 0;
						// The first call, with zero output length, only yields the needed size.
						// The second call encrypts into the buffer sized from it.
						EncPMSLen = Crypt.encrypt(FSSL3PreMasterSecret, 0, 0 + 48, EncPMS, 0, EncPMSLen);
						EncPMS = (byte []) system.fpc_setlength_dynarr_generic(EncPMS, new byte [EncPMSLen], false, true);
						EncPMSLen = Crypt.encrypt(FSSL3PreMasterSecret, 0, 0 + 48, EncPMS, 0, EncPMSLen);
						// unless option bit 4 is set, left-pad the encrypted secret with zeros to the modulus length
						if ((super.FOptions & 4) == 0) {
							int pubModulusLen = 0;
							byte[] publicModulus = FRSAParams.getPublicModulus();
							pubModulusLen = (publicModulus != null ? publicModulus.length : 0);
							// A result shorter than the modulus is shifted right and zero-filled
							// on the left. For example, 255 bytes under a 256-byte modulus gains
							// one leading zero.
							if (pubModulusLen > EncPMSLen) {
								EncPMS = (byte []) system.fpc_setlength_dynarr_generic(EncPMS, new byte [pubModulusLen], false, true);
								SBUtils.sbMove(EncPMS, 0, EncPMS, pubModulusLen - EncPMSLen, EncPMSLen);
								SBUtils.fillChar(EncPMS, pubModulusLen - EncPMSLen, (byte) 0, 0);
								EncPMSLen = pubModulusLen;
							}
						}
					} finally {
                        Object[] tempVar = new Object[1];
                        tempVar[0] = Crypt;
                        SBUtils.freeAndNil(tempVar);
                        Crypt = (TElRSAPublicKeyCrypto)tempVar[0];
					}
				} catch (java.lang.Exception e) {
					if (SBUtils.defaultExceptionHandler(e))
					{
						throw e;
					}
					EncPMSLen = 0;
				}

				// The RSA message has no 2-byte length prefix before the encrypted secret.
				SBUtils.sbMove(EncPMS, 0, FOutBuffer, 9, EncPMSLen);

				tmpBuf = (byte []) system.fpc_setlength_dynarr_generic(tmpBuf, new byte [EncPMSLen], false, true);
				SBUtils.sbMove(FOutBuffer, 9, tmpBuf, 0, (tmpBuf != null ? tmpBuf.length : 0));

				ssl3SendOnHandshakeLayer(TSSL3HandshakeType.htClientKeyExchange, tmpBuf);
			}
			else {
				if ((FSSL3CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 3) 
						|| (FSSL3CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 2) 
						|| (FSSL3CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 4)) {

					//fill with random data
					i = -1;
					// The DH branch overwrites all 48 bytes with random data, including the
					// version bytes.
					do
					{
						++i;
						n1 = (SBRandom.sbRndGenerate(255) + 1);
						FSSL3PreMasterSecret[i] = (byte)(n1 & 0xFF);
					}
					while (!(i >= 47));

					try {
						DHCrypt = new TElDHPublicKeyCrypto();
						try {
							DHCrypt.setKeyMaterial(FDHParams);
							DHCrypt.setCryptoType(TSBDHPublicKeyCryptoType.dhpktRaw);
							EncPMSLen = 0;
							// encrypt yields the public value that is sent. decrypt yields the
							// shared secret, which becomes FSSL3DHPreMasterSecret.
							EncPMSLen = DHCrypt.encrypt(FSSL3PreMasterSecret, 0, 0 + 48, EncPMS, 0, EncPMSLen);
							EncPMS = (byte []) system.fpc_setlength_dynarr_generic(EncPMS, new byte [EncPMSLen], false, true);
							EncPMSLen = DHCrypt.encrypt(FSSL3PreMasterSecret, 0, 0 + 48, EncPMS, 0, EncPMSLen);
							DecPMSLen = 0;
							DecPMSLen = DHCrypt.decrypt(FSSL3PreMasterSecret, 0, 0 + 48, DecPMS, 0, DecPMSLen);
							DecPMS = (byte []) system.fpc_setlength_dynarr_generic(DecPMS, new byte [DecPMSLen], false, true);
							DecPMSLen = DHCrypt.decrypt(FSSL3PreMasterSecret, 0, 0 + 48, DecPMS, 0, DecPMSLen);
							FSSL3DHPreMasterSecret = (byte []) system.fpc_setlength_dynarr_generic(FSSL3DHPreMasterSecret, new byte [DecPMSLen], false, true);
							SBUtils.sbMove(DecPMS, 0, FSSL3DHPreMasterSecret, 0, DecPMSLen);
							// Leading zero bytes of the shared secret are dropped before it is
							// used as the premaster secret.
							FSSL3DHPreMasterSecret = SBUtils.trimLeadingZeros(FSSL3DHPreMasterSecret);
						} finally {
                            Object[] tempVar1 = new Object[1];
                            tempVar1[0] = DHCrypt;
                            SBUtils.freeAndNil(tempVar1);
                            DHCrypt = (TElDHPublicKeyCrypto) tempVar1[0];
						}
					} catch (java.lang.Exception e1) {
						if (SBUtils.defaultExceptionHandler(e1)) {
							throw e1;
						}
						EncPMSLen = 0;
					}

					// The DH public value is sent with a 2-byte big-endian length. For example,
					// 128 bytes are written as 0x00 0x80.
					FOutBuffer[10] = (byte)(EncPMSLen & 0xFF);
					FOutBuffer[9] = (byte)(EncPMSLen >>> 8 & 0xFF);
					SBUtils.sbMove(EncPMS, 0, FOutBuffer, 9 + 2, EncPMSLen);

					tmpBuf = (byte []) system.fpc_setlength_dynarr_generic(tmpBuf, new byte [EncPMSLen + 2], false, true);
					SBUtils.sbMove(FOutBuffer, 9, tmpBuf, 0, (tmpBuf != null ? tmpBuf.length : 0));
					ssl3SendOnHandshakeLayer(TSSL3HandshakeType.htClientKeyExchange, tmpBuf);
				}
			}
		} finally {
			byte[][] tempVar2 = new byte[1][];
			system.fpc_initialize_array_dynarr(tempVar2, 0);
			tempVar2[0] = EncPMS;
			SBUtils.releaseArray(tempVar2);
			EncPMS = tempVar2[0];
			byte[][] tempVar3 = new byte[1][];
			system.fpc_initialize_array_dynarr(tempVar3, 0);
			tempVar3[0] = DecPMS;
			SBUtils.releaseArray(tempVar3);
			DecPMS = tempVar3[0];
			byte[][] tempVar4 = new byte[1][];
			system.fpc_initialize_array_dynarr(tempVar4, 0);
			tempVar4[0] = tmpBuf;
			SBUtils.releaseArray(tempVar4);
			tmpBuf = tempVar4[0];
		}
	}

	/**
	 * With no client certificates, a warning no_certificate alert is sent instead of a Certificate
	 * message.
	 */
	protected final void ssl3SendClientCertificate() {
		byte[] buffer = new byte[0];
		int i = 0, n = 0, n1 = 0, sz = 0;

			try {
				if (FClientCertificates.getCount() <= 0) {
					ssl3SendAlert(TSBAlertLevel.alWarning, TSBAlertDescription.adNoCertificate);
				} else {
					// Each certificate costs its size plus a 3-byte length. Certificates of 1000
					// and 1500 bytes give n = 2506, and the buffer is n + 3 = 2509 for the outer
					// 3-byte list length.
					n = 0;
					for (i = 0; i <= FClientCertificates.getCount() - 1; i++) {
						n += FClientCertificates.getCertificate(i).getCertificateSize();
						n += 3;
					}
					buffer = (byte []) system.fpc_setlength_dynarr_generic(buffer, new byte [n + 3], false, true);
					n1 = 0;
					buffer[0 + n1] = (byte)(n >>> 16 & 0xFF);
					buffer[0 + n1 + 1] = (byte)(n >>> 8 & 0xFF);
					buffer[0 + n1 + 2] = (byte)(n & 0xFF);
					n1 += 3;
					// Certificates are written in storage order, each as a 24-bit big-endian
					// length followed by its binary.
					for (i = 0; i <= FClientCertificates.getCount() - 1; i++) {
						sz = FClientCertificates.getCertificate(i).getCertificateSize();
						buffer[0 + n1] = (byte)(sz >>> 16 & 0xFF);
						buffer[0 + n1 + 1] = (byte)(sz >>> 8 & 0xFF);
						buffer[0 + n1 + 2] = (byte)(sz & 0xFF);
						n1 += 3;
						SBUtils.sbMove(FClientCertificates.getCertificate(i).getCertificateBinary(), 0, buffer, n1, sz);
						n1 += sz;
					}

					ssl3SendOnHandshakeLayer(TSSL3HandshakeType.htCertificate, buffer);
				}
			} finally {
				byte[][] tempVar = new byte[1][];
				system.fpc_initialize_array_dynarr(tempVar, 0);
				tempVar[0] = buffer;
				SBUtils.releaseArray(tempVar);
				buffer = tempVar[0];
			}
	}

}
