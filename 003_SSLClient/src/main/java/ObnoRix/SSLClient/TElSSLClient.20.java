package ObnoRix.SSLClient;
import ObnoRix.Base.SBRandom;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElDHKeyMaterial;
import ObnoRix.Base.TElDHPublicKeyCrypto;
import ObnoRix.Base.TElECDHPublicKeyCrypto;
import ObnoRix.Base.TElECKeyMaterial;
import ObnoRix.Base.TElPublicKeyCrypto;
import ObnoRix.Base.TElRSAKeyMaterial;
import ObnoRix.Base.TElRSAPublicKeyCrypto;
import ObnoRix.Base.TElSRPKeyMaterial;
import ObnoRix.Base.TElSRPPublicKeyCrypto;
import ObnoRix.Base.TSBDHPublicKeyCryptoType;
import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBRSAPublicKeyCryptoType;
import ObnoRix.SSLCommon.SBSSLCommon;
import ObnoRix.SSLCommon.TElSSLClass;
import ObnoRix.SSLCommon.TSBAlertDescription;
import ObnoRix.SSLCommon.TSBAlertLevel;
import ObnoRix.SSLCommon.TSBCloseReason;
import ObnoRix.SSLCommon.TSSL3HandshakeType;
import org.freepascal.rtl.system;

/**
 * Client side of the handshake. The key material fields below are filled before the client key
 * exchange is built, and the premaster secret fields are what it leaves behind.
 */
public class TElSSLClient extends TElSSLClass 
{

	protected byte[] FByteHandshakeBuffer;
	protected byte[] FHandshakeBufferToSecret;

	protected int FByteHandshakeBufferIndex;
	protected int FHandshakeBufferToSecretIndex;

	protected TElRSAKeyMaterial FRSAParams;
	protected TElDHKeyMaterial FDHParams;
	protected TElSRPKeyMaterial FSRPParams;
	protected TElECKeyMaterial FECParams;
	protected byte[] FECKey;
	protected int FECCurve;

	/**
	 * Staging area for outgoing handshake bodies. The body is written from index 9 onward, and
	 * only bytes from index 9 are copied into the buffer that is sent.
	 */
	protected byte[] FOutBuffer;

	/**
	 * Indices 0..47 are written directly, so this array must hold at least 48 bytes before key
	 * exchange starts.
	 */
	protected byte[] FTLS1PreMasterSecret;
	protected byte[] FTLS1DHPreMasterSecret;
	protected byte[] FTLS1ECPreMasterSecret;
	protected byte[] FTLS1PSKPreMasterSecret;

	protected TSSL3CipherSuite FTLS1CurrentCipherSuite;

	protected byte[] FPSKIdentityHint;
	protected String FSRPUsername;
	protected String FSRPPassword;

	/**
	 * Builds and sends the ClientKeyExchange body for the current cipher suite, and stores the
	 * premaster secret the suite needs. Crypto objects are freed in finally blocks, and the
	 * scratch arrays are released on every exit. The handshake-buffer snapshot at the end is
	 * skipped by both early returns and by a rethrown exception.
	 */
	protected final void tls1SendClientKeyExchange()
	{
		boolean
		    getKeyFailed;
        byte[]
            tmpBuf,
		    pSKKey,
		    pSKIdentity,
		    encPMS,
		    decPMS;
        int
            pmsIndex,
		    offset,
		    dataLen,
		    keyLen;
        TSBInteger
            size;
        TElRSAPublicKeyCrypto
            crypto;
        TElDHPublicKeyCrypto
            dHCrypto;
        TElSRPPublicKeyCrypto
            sRPCrypto;
        TElECDHPublicKeyCrypto
            eCCrypto;
        TElECKeyMaterial
            eCMaterial;
        int
            encPMSLen,
            decPMSLen,
            modLen;
                
		size = new TSBInteger();
		tmpBuf = new byte[0];
		pSKKey = new byte[0];
		pSKIdentity = new byte[0];
		encPMS = new byte[0];
		decPMS = new byte[0];
		pmsIndex = 0;
		offset = 0;
		dataLen = 0;
		keyLen = 0;
		crypto = null;
		dHCrypto = null;
		sRPCrypto = null;
		eCCrypto = null;
		eCMaterial = null;
		encPMSLen = 0;
		decPMSLen = 0;
		modLen = 0;

		encPMSLen = 0;
		decPMSLen = 0;
		try
		{
            // The branches go by the key exchange ordinal, and the numbers must stay in step with
            // the enum order. The pre-shared key ordinals are also tested again further down.
            if (this.FTLS1CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 8)
            {
                // SRP key exchange
                sRPCrypto = new TElSRPPublicKeyCrypto();
                try
                {
                    ((TElPublicKeyCrypto)sRPCrypto).setKeyMaterial(this.FSRPParams);
                    String userName = this.FSRPUsername;
                    // A one-element array serves as the out parameter; the value comes back in
                    // slot 0.
                    byte[][] encPMS2 = new byte[][]{encPMS};
                    sRPCrypto.getClientKeyParam(userName, this.FSRPPassword, encPMS2);
                    encPMS = encPMS2[0];
                    encPMSLen = encPMS != null ? encPMS.length : 0;
                }
                finally
                {
                    Object[] tempObj = new Object[] {sRPCrypto};
                    SBUtils.freeAndNil(tempObj);
                    sRPCrypto = (TElSRPPublicKeyCrypto) tempObj[0];
                }
                // Body layout is a two-byte big-endian length followed by the value. For example,
                // a 128-byte value gives 0x00 0x80 and a 130-byte body.
                this.FOutBuffer[9] = (byte)(((encPMSLen >>> 8) & 0xff) & 0xff);
                this.FOutBuffer[10] = (byte)((encPMSLen & 0xff) & 0xff);
                SBUtils.sbMove(encPMS, 0, this.FOutBuffer, 11, encPMSLen);
                tmpBuf = (byte[])system.fpc_setlength_dynarr_generic(tmpBuf, new byte[encPMSLen + 2], false, true);
                SBUtils.sbMove(this.FOutBuffer, 9, tmpBuf, 0, tmpBuf != null ? tmpBuf.length : 0);
                tls1SendOnHandshakeLayer(TSSL3HandshakeType.htClientKeyExchange, tmpBuf);
            }
            else if ((this.FTLS1CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() != 5) && (this.FTLS1CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() != 6)
                    && (this.FTLS1CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() != 7) && (this.FTLS1CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() != 14))
            {
                // key exchanges without a pre-shared key
                this.FTLS1PreMasterSecret[0] = (byte)((this.FClientMaxVersion.Major & 0xff) & 0xff);
                this.FTLS1PreMasterSecret[1] = (byte)((this.FClientMaxVersion.Minor & 0xff) & 0xff);
                // Bytes 0..1 carry the client's highest version and bytes 2..47 are random, so the
                // secret is always 48 bytes.
                for (pmsIndex = 2;pmsIndex <= 47; pmsIndex++)
                {
                    this.FTLS1PreMasterSecret[pmsIndex] = (byte)((1 + SBRandom.sbRndGenerate(254) & 0xff) & 0xff);
                }
                if (this.FTLS1CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 1)
                {
                    crypto = new TElRSAPublicKeyCrypto();
                    try
                    {
                        ((TElPublicKeyCrypto)crypto).setKeyMaterial(this.FRSAParams);
                        crypto.setCryptoType(TSBRSAPublicKeyCryptoType.rsapktPKCS1);
                        encPMSLen = 0;
                        // The first call passes an empty output and a length of 0, and only its
                        // returned size is used. The second call fills a buffer of exactly that
                        // size.
                        encPMSLen = ((TElPublicKeyCrypto)crypto).encrypt(this.FTLS1PreMasterSecret, 0, 48, encPMS, 0, encPMSLen);
                        encPMS = (byte[])system.fpc_setlength_dynarr_generic(encPMS, new byte[encPMSLen], false, true);
                        encPMSLen = ((TElPublicKeyCrypto)crypto).encrypt(this.FTLS1PreMasterSecret, 0, 48, encPMS, 0, encPMSLen);
                        // Padding runs only when bit value 4 of FOptions is clear.
                        if ((this.FOptions & 4) == 0)
                        {
                            // left-pad the encrypted secret with zeros to the modulus length
                            byte[] publicModulus = this.FRSAParams.getPublicModulus();
                            modLen = (publicModulus != null) ? publicModulus.length : 0;
                            // Left-pads to the modulus size. For example, with a 256-byte modulus
                            // and 255 encrypted bytes, the data shifts right by one and byte 0
                            // becomes zero.
                            if (modLen > encPMSLen)
                            {
                                encPMS = (byte[])system.fpc_setlength_dynarr_generic(encPMS, new byte[modLen], false, true);
                                SBUtils.sbMove(encPMS, 0, encPMS, modLen - encPMSLen, encPMSLen);
                                SBUtils.fillChar(encPMS, modLen - encPMSLen, (byte)0, 0);
                                encPMSLen = modLen;
                            }

                        }

                    }
                    finally
                    {
                        Object[] tempObj2 = new Object[] {crypto};
                        SBUtils.freeAndNil(tempObj2);
                        crypto = (TElRSAPublicKeyCrypto) tempObj2[0];
                    }
                }
                else if ((this.FTLS1CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 3) || (this.FTLS1CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 2) || (this.FTLS1CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 4))
                {
                    dHCrypto = new TElDHPublicKeyCrypto();
                    try
                    {
                        ((TElPublicKeyCrypto)dHCrypto).setKeyMaterial(this.FDHParams);
                        // In raw mode, encrypt yields the value that is sent and decrypt yields
                        // the shared secret. Both use the same two-pass size-then-fill pattern.
                        dHCrypto.setCryptoType(TSBDHPublicKeyCryptoType.dhpktRaw);
                        encPMSLen = 0;
                        encPMSLen = ((TElPublicKeyCrypto)dHCrypto).encrypt(this.FTLS1PreMasterSecret, 0, 48, encPMS, 0, encPMSLen);
                        encPMS = (byte[])system.fpc_setlength_dynarr_generic(encPMS, new byte[encPMSLen], false, true);
                        encPMSLen = ((TElPublicKeyCrypto)dHCrypto).encrypt(this.FTLS1PreMasterSecret, 0, 48, encPMS, 0, encPMSLen);
                        decPMSLen = 0;
                        decPMSLen = ((TElPublicKeyCrypto)dHCrypto).decrypt(this.FTLS1PreMasterSecret, 0, 48, decPMS, 0, decPMSLen);
                        decPMS = (byte[])system.fpc_setlength_dynarr_generic(decPMS, new byte[decPMSLen], false, true);
                        decPMSLen = ((TElPublicKeyCrypto)dHCrypto).decrypt(this.FTLS1PreMasterSecret, 0, 48, decPMS, 0, decPMSLen);
                        this.FTLS1DHPreMasterSecret = (byte[])system.fpc_setlength_dynarr_generic(this.FTLS1DHPreMasterSecret, new byte[decPMSLen], false, true);
                        SBUtils.sbMove(decPMS, 0, this.FTLS1DHPreMasterSecret, 0, decPMSLen);

                        // Leading zero bytes are removed from the stored DH secret.
                        this.FTLS1DHPreMasterSecret = SBUtils.trimLeadingZeros(this.FTLS1DHPreMasterSecret);

                    }
                    finally
                    {
                        Object[] tempObj3 = new Object[] {dHCrypto};
                        SBUtils.freeAndNil(tempObj3);
                        dHCrypto = (TElDHPublicKeyCrypto) tempObj3[0];
                    }
                }
                else if ((this.FTLS1CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 13) || (this.FTLS1CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 10) || (this.FTLS1CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 12) || (this.FTLS1CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 11) || (this.FTLS1CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 9))
                {
                    eCCrypto = new TElECDHPublicKeyCrypto();
                    try
                    {
                        // The generated key pair lives in a fresh material copied from FECParams
                        // with FECCurve applied. FECParams itself is not changed.
                        eCMaterial = new TElECKeyMaterial();
                        ((TElPublicKeyCrypto)eCCrypto).setKeyMaterial(eCMaterial);
                        try
                        {
                            ((TElECKeyMaterial)((TElPublicKeyCrypto)eCCrypto).getKeyMaterial()).assign(this.FECParams);
                            ((TElECKeyMaterial)((TElPublicKeyCrypto)eCCrypto).getKeyMaterial()).setCurve(this.FECCurve);
                            ((TElECKeyMaterial)((TElPublicKeyCrypto)eCCrypto).getKeyMaterial()).generate();
                            decPMSLen = 0;
                            byte[] tmpI0 = this.FECKey;
                            byte[] tmpI1 = this.FECKey;
                            // Running FECKey through decrypt gives the shared secret, which
                            // becomes the EC premaster secret. It is sized by the first call and
                            // filled by the second.
                            decPMSLen = ((TElPublicKeyCrypto)eCCrypto).decrypt(tmpI0, 0, tmpI1 != null ? tmpI1.length : 0, this.FTLS1ECPreMasterSecret, 0, decPMSLen);
                            this.FTLS1ECPreMasterSecret = (byte[])system.fpc_setlength_dynarr_generic(this.FTLS1ECPreMasterSecret, new byte[decPMSLen], false, true);
                            byte[] tmpI2 = this.FECKey;
                            byte[] tmpI3 = this.FECKey;
                            decPMSLen = ((TElPublicKeyCrypto)eCCrypto).decrypt(tmpI2, 0, tmpI3 != null ? tmpI3.length : 0, this.FTLS1ECPreMasterSecret, 0, decPMSLen);
                            (TSBInteger.assign(0)).fpcDeepCopy(size);
                            ((TElPublicKeyCrypto)eCCrypto).getKeyMaterial().savePublic(encPMS, 0, size);
                            // savePublic is called once with size 0 to learn the encoded length,
                            // then again to write it. That encoding is what goes in the body.
                            encPMS = (byte[])system.fpc_setlength_dynarr_generic(encPMS, new byte[TSBInteger.assign(size)], false, true);
                            ((TElPublicKeyCrypto)eCCrypto).getKeyMaterial().savePublic(encPMS, 0, size);
                            encPMSLen = TSBInteger.assign(size);
                        }
                        finally
                        {
                            Object[] tempObj4 = new Object[] {eCMaterial};
                            SBUtils.freeAndNil(tempObj4);
                            eCMaterial = (TElECKeyMaterial) tempObj4[0];
                        }
                    }
                    finally
                    {
                        Object[] tempObj5 = new Object[] {eCCrypto};
                        SBUtils.freeAndNil(tempObj5);
                        eCCrypto = (TElECDHPublicKeyCrypto) tempObj5[0];
                    }
                    // The EC point uses a one-byte length, so encPMSLen above 255 would be
                    // truncated by the mask. An empty point sends an empty body with no length
                    // byte.
                    if (encPMSLen <= 0)
                    {
                        offset = 0;
                    }
                    else 
                    {
                        this.FOutBuffer[9] = (byte)(((byte)(encPMSLen & 0xff)) & 0xff);
                        offset = 1;
                    }
                    SBUtils.sbMove(encPMS, 0, this.FOutBuffer, offset + 9, encPMSLen);
                    offset = offset + encPMSLen;
                    tmpBuf = (byte[])system.fpc_setlength_dynarr_generic(tmpBuf, new byte[offset], false, true);
                    SBUtils.sbMove(this.FOutBuffer, 9, tmpBuf, 0, tmpBuf != null ? tmpBuf.length : 0);
                    tls1SendOnHandshakeLayer(TSSL3HandshakeType.htClientKeyExchange, tmpBuf);
                    // the handshake buffer is not copied for EC key exchanges
                    return;
                }
                this.FOutBuffer[9] = (byte)(((encPMSLen >>> 8) & 0xff) & 0xff);
                this.FOutBuffer[10] = (byte)((encPMSLen & 0xff) & 0xff);
                offset = 2;
                SBUtils.sbMove(encPMS, 0, this.FOutBuffer, offset + 9, encPMSLen);
                offset = offset + encPMSLen;
                tmpBuf = (byte[])system.fpc_setlength_dynarr_generic(tmpBuf, new byte[offset], false, true);
                SBUtils.sbMove(this.FOutBuffer, 9, tmpBuf, 0, tmpBuf != null ? tmpBuf.length : 0);
                tls1SendOnHandshakeLayer(TSSL3HandshakeType.htClientKeyExchange, tmpBuf);
            }
			else
			{
		      // pre-shared key exchanges: ask for the key matching the server's identity hint
		      byte[][] pSKIdentity2 = new byte[][]{pSKIdentity};
		      // requestKey receives the server's identity hint, returns the key, and sets the
		      // identity through slot 0.
		      pSKKey = requestKey(this.FPSKIdentityHint,  pSKIdentity2);
		      pSKIdentity = pSKIdentity2[0];

		      getKeyFailed = false;

		      // A null or empty key counts as failure. The handshake is then aborted with a fatal
		      // handshake-failure alert before anything is sent.
		      if ( (pSKKey != null ? pSKKey.length : 0) == 0)
			  {
				getKeyFailed = true;
			  }

          if (getKeyFailed)
          {
            tls1SendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adHandshakeFailure);
            doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adHandshakeFailure), true, false);
            doCloseConnection(TSBCloseReason.crError);
            return;
          }
          if (this.FTLS1CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 5)
          {
            dataLen = (pSKKey != null ? pSKKey.length : 0);
            // Layout is [len2][len zero bytes][len2][key]. For example, a 16-byte key gives 4 + 32
            // = 36 bytes: 0x00 0x10, sixteen zeros, 0x00 0x10, then the key.
            this.FTLS1PSKPreMasterSecret = (byte[])system.fpc_setlength_dynarr_generic(this.FTLS1PSKPreMasterSecret, new byte[4 + (dataLen << 1)], false, true);
            this.FTLS1PSKPreMasterSecret[0] = (byte)(((dataLen >>> 8) & 0xff) & 0xff);
            this.FTLS1PSKPreMasterSecret[1] = (byte)((dataLen & 0xff) & 0xff);
            SBUtils.fillChar(this.FTLS1PSKPreMasterSecret, dataLen, (byte)0, 2);
            this.FTLS1PSKPreMasterSecret[2 + dataLen] = (byte)((this.FTLS1PSKPreMasterSecret[0] & 0xff) & 0xff);
            this.FTLS1PSKPreMasterSecret[3 + dataLen] = (byte)((this.FTLS1PSKPreMasterSecret[1] & 0xff) & 0xff);
            SBUtils.sbMove(pSKKey, 0, this.FTLS1PSKPreMasterSecret, 4 + dataLen, dataLen);
          }
          else if (this.FTLS1CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 7)
          {
				// This branch takes its version bytes from FSSLVersion, unlike the non-PSK path,
				// which uses FClientMaxVersion.
				this.FTLS1PreMasterSecret[0] = (byte)((this.FSSLVersion.Major & 0xff) & 0xff);
				this.FTLS1PreMasterSecret[1] = (byte)((this.FSSLVersion.Minor & 0xff) & 0xff);
				for (pmsIndex = 2;pmsIndex <= 47; pmsIndex++)
				{
					this.FTLS1PreMasterSecret[pmsIndex] = (byte)((1 + SBRandom.sbRndGenerate(255) & 0xff) & 0xff);
				}
				dataLen = (pSKKey != null ? pSKKey.length : 0);
				crypto = new TElRSAPublicKeyCrypto();
				try
				{
					((TElPublicKeyCrypto)crypto).setKeyMaterial(this.FRSAParams);
					crypto.setCryptoType(TSBRSAPublicKeyCryptoType.rsapktPKCS1);
					encPMSLen = 0;
					encPMSLen = ((TElPublicKeyCrypto)crypto).encrypt(this.FTLS1PreMasterSecret, 0, 48, encPMS, 0, encPMSLen);
					encPMS = (byte[])system.fpc_setlength_dynarr_generic(encPMS, new byte[encPMSLen], false, true);
					encPMSLen = ((TElPublicKeyCrypto)crypto).encrypt(this.FTLS1PreMasterSecret, 0, 48, encPMS, 0, encPMSLen);
				}
				finally
				{
					Object[] tempObj6 = new Object[] {crypto};
					SBUtils.freeAndNil(tempObj6);
					crypto = (TElRSAPublicKeyCrypto) tempObj6[0];
				}
				// Layout is [0x00 0x30][48-byte secret][len2][key]. For example, a 16-byte key
				// gives 52 + 16 = 68 bytes.
				this.FTLS1PSKPreMasterSecret = (byte[])system.fpc_setlength_dynarr_generic(this.FTLS1PSKPreMasterSecret, new byte[dataLen + 52], false, true);
				this.FTLS1PSKPreMasterSecret[0] = 0;
				this.FTLS1PSKPreMasterSecret[1] = 48;
				SBUtils.sbMove(this.FTLS1PreMasterSecret, 0, this.FTLS1PSKPreMasterSecret, 2, 48);
				this.FTLS1PSKPreMasterSecret[50] = (byte)(((dataLen >>> 8) & 0xff) & 0xff);
				this.FTLS1PSKPreMasterSecret[51] = (byte)((dataLen & 0xff) & 0xff);
				SBUtils.sbMove(pSKKey, 0, this.FTLS1PSKPreMasterSecret, 52, dataLen);
          }
          else if (this.FTLS1CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 6)
          {
            // 48 random bytes are the DH input. decPMS receives the shared secret and encPMS
            // receives the value to send.
            tmpBuf = (byte[])system.fpc_setlength_dynarr_generic(tmpBuf, new byte[48], false, true);
            SBRandom.sbRndGenerate(tmpBuf, 0, tmpBuf != null ? tmpBuf.length : 0);
            dHCrypto = new TElDHPublicKeyCrypto();
            try
            {
              ((TElPublicKeyCrypto)dHCrypto).setKeyMaterial(this.FDHParams);
              dHCrypto.setCryptoType(TSBDHPublicKeyCryptoType.dhpktRaw);
              encPMSLen = 0;
              encPMSLen = ((TElPublicKeyCrypto)dHCrypto).encrypt(tmpBuf, 0, (tmpBuf != null ? tmpBuf.length : 0), encPMS, 0, encPMSLen);
              encPMS = (byte[])system.fpc_setlength_dynarr_generic(encPMS, new byte[encPMSLen], false, true);
              encPMSLen = ((TElPublicKeyCrypto)dHCrypto).encrypt(tmpBuf, 0, (tmpBuf != null ? tmpBuf.length : 0), encPMS, 0, encPMSLen);
              decPMSLen = 0;
              decPMSLen = ((TElPublicKeyCrypto)dHCrypto).decrypt(tmpBuf, 0, (tmpBuf != null ? tmpBuf.length : 0), decPMS, 0, decPMSLen);
              decPMS = (byte[])system.fpc_setlength_dynarr_generic(decPMS, new byte[decPMSLen], false, true);
              decPMSLen = ((TElPublicKeyCrypto)dHCrypto).decrypt(tmpBuf, 0, (tmpBuf != null ? tmpBuf.length : 0), decPMS, 0, decPMSLen);
            }
            finally
            {
              Object[] tempObj7 = new Object[] {dHCrypto};
              SBUtils.freeAndNil(tempObj7);
              dHCrypto = (TElDHPublicKeyCrypto) tempObj7[0];
            }
            offset = 0;
            // Leading zero bytes are skipped, and offset marks where the copy starts.
            while ((decPMS[offset] == 0) && (offset < decPMSLen))
            {
              offset++;

            }
            decPMSLen = decPMSLen - offset;
            keyLen = (pSKKey != null ? pSKKey.length : 0);
            // Layout is [len2][trimmed secret][len2][key]. For example, a 128-byte secret and a
            // 16-byte key give 4 + 128 + 16 = 148 bytes.
            this.FTLS1PSKPreMasterSecret = (byte[])system.fpc_setlength_dynarr_generic(this.FTLS1PSKPreMasterSecret, new byte[4 + decPMSLen + keyLen], false, true);
            this.FTLS1PSKPreMasterSecret[0] = (byte)(((decPMSLen >>> 8) & 0xff) & 0xff);
            this.FTLS1PSKPreMasterSecret[1] = (byte)((decPMSLen & 0xff) & 0xff);
            SBUtils.sbMove(decPMS, offset, this.FTLS1PSKPreMasterSecret, 2, decPMSLen);
            this.FTLS1PSKPreMasterSecret[2 + decPMSLen] = (byte)(((keyLen >>> 8) & 0xff) & 0xff);
            this.FTLS1PSKPreMasterSecret[3 + decPMSLen] = (byte)((keyLen & 0xff) & 0xff);
            SBUtils.sbMove(pSKKey, 0, this.FTLS1PSKPreMasterSecret, 4 + decPMSLen, keyLen);
          }
          else if (this.FTLS1CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 14)
          {
            eCCrypto = new TElECDHPublicKeyCrypto();
            try
            {
              eCMaterial = new TElECKeyMaterial();
              ((TElPublicKeyCrypto)eCCrypto).setKeyMaterial(eCMaterial);
              try
              {
                ((TElECKeyMaterial)((TElPublicKeyCrypto)eCCrypto).getKeyMaterial()).assign(this.FECParams);
                ((TElECKeyMaterial)((TElPublicKeyCrypto)eCCrypto).getKeyMaterial()).setCurve(this.FECCurve);
                ((TElECKeyMaterial)((TElPublicKeyCrypto)eCCrypto).getKeyMaterial()).generate();
                decPMSLen = 0;
                byte[] tmpI5 = this.FECKey;
                byte[] tmpI6 = this.FECKey;
                decPMSLen = ((TElPublicKeyCrypto)eCCrypto).decrypt(tmpI5, 0, tmpI6 != null ? tmpI6.length : 0, this.FTLS1ECPreMasterSecret, 0, decPMSLen);
                this.FTLS1ECPreMasterSecret = (byte[])system.fpc_setlength_dynarr_generic(this.FTLS1ECPreMasterSecret, new byte[decPMSLen], false, true);
                byte[] tmpI7 = this.FECKey;
                byte[] tmpI8 = this.FECKey;
                decPMSLen = ((TElPublicKeyCrypto)eCCrypto).decrypt(tmpI7, 0, tmpI8 != null ? tmpI8.length : 0, this.FTLS1ECPreMasterSecret, 0, decPMSLen);
                (TSBInteger.assign(0)).fpcDeepCopy(size);
                ((TElPublicKeyCrypto)eCCrypto).getKeyMaterial().savePublic(encPMS, 0, size);
                encPMS = (byte[])system.fpc_setlength_dynarr_generic(encPMS, new byte[TSBInteger.assign(size)], false, true);
                ((TElPublicKeyCrypto)eCCrypto).getKeyMaterial().savePublic(encPMS, 0, size);
                encPMSLen = TSBInteger.assign(size);
              }
              finally
              {
                Object[] tempObj8 = new Object[] {eCMaterial};
                SBUtils.freeAndNil(tempObj8);
                eCMaterial = (TElECKeyMaterial) tempObj8[0];
              }
            }
            finally
            {
              Object[] tempObj9 = new Object[] {eCCrypto};
              SBUtils.freeAndNil(tempObj9);
              eCCrypto = (TElECDHPublicKeyCrypto) tempObj9[0];
            }
            // The trimming below works on a copy, so FTLS1ECPreMasterSecret keeps its leading
            // zeros.
            decPMS = SBUtils.cloneArray(this.FTLS1ECPreMasterSecret);
            offset = 0;
			while ((decPMS[offset] == 0) && (offset < decPMSLen))
			{
				offset++;

			}
            decPMSLen = decPMSLen - offset;
            keyLen = (pSKKey != null ? pSKKey.length : 0);
            this.FTLS1PSKPreMasterSecret = (byte[])system.fpc_setlength_dynarr_generic(this.FTLS1PSKPreMasterSecret, new byte[4 + decPMSLen + keyLen], false, true);
            this.FTLS1PSKPreMasterSecret[0] = (byte)(((decPMSLen >>> 8) & 0xff) & 0xff);
            this.FTLS1PSKPreMasterSecret[1] = (byte)((decPMSLen & 0xff) & 0xff);
            SBUtils.sbMove(decPMS, offset, this.FTLS1PSKPreMasterSecret, 2, decPMSLen);
            this.FTLS1PSKPreMasterSecret[2 + decPMSLen] = (byte)(((keyLen >>> 8) & 0xff) & 0xff);
            this.FTLS1PSKPreMasterSecret[3 + decPMSLen] = (byte)((keyLen & 0xff) & 0xff);
            SBUtils.sbMove(pSKKey, 0, this.FTLS1PSKPreMasterSecret, 4 + decPMSLen, keyLen);
          }
          // Every PSK body starts with a two-byte identity length and the identity, written from
          // index 9.
          dataLen = (pSKIdentity != null ? pSKIdentity.length : 0);  
          this.FOutBuffer[9] = (byte)(((dataLen >>> 8) & 0xff) & 0xff);
          this.FOutBuffer[10] = (byte)((dataLen & 0xff) & 0xff);
          SBUtils.sbMove(pSKIdentity, 0, this.FOutBuffer, 11, dataLen);

          // The identity is followed by a one-byte point length and the point, so the body is
          // identity + point + 3 bytes.
          if (this.FTLS1CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 14)
          {
            // the EC point carries a one-byte length
            this.FOutBuffer[9 + 2 + dataLen] = (byte)((encPMSLen & 0xff) & 0xff);
            SBUtils.sbMove(encPMS, 0,  this.FOutBuffer, 9 + dataLen + 3, encPMSLen);
            tmpBuf = (byte[])system.fpc_setlength_dynarr_generic(tmpBuf, new byte[encPMSLen + dataLen + 2 + 1], false, true);
            SBUtils.sbMove(this.FOutBuffer, 9, tmpBuf, 0, tmpBuf != null ? tmpBuf.length : 0);
          }
          else if (this.FTLS1CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() != 5)
          {
            this.FOutBuffer[9 + 2 + dataLen] = (byte)(((encPMSLen >>> 8) & 0xff) & 0xff);
            this.FOutBuffer[9 + 2 + 1 + dataLen] = (byte)((encPMSLen & 0xff) & 0xff);
            SBUtils.sbMove(encPMS, 0,  this.FOutBuffer, 9 + dataLen + 4, encPMSLen);
            tmpBuf = (byte[])system.fpc_setlength_dynarr_generic(tmpBuf, new byte[encPMSLen + dataLen + 2 + 2], false, true);
            SBUtils.sbMove(this.FOutBuffer, 9, tmpBuf, 0, tmpBuf != null ? tmpBuf.length : 0);
          }
          else
          {
            // Ordinal 5 sends only the identity block.
            tmpBuf = (byte[])system.fpc_setlength_dynarr_generic(tmpBuf, new byte[2 + dataLen], false, true);
            SBUtils.sbMove(this.FOutBuffer, 9, tmpBuf, 0, 2 + dataLen);
          }
          tls1SendOnHandshakeLayer(TSSL3HandshakeType.htClientKeyExchange, tmpBuf);
        }
      }
      catch(Exception e)
      {
        // When the default handler asks for it, the exception is rethrown. Otherwise a fatal
        // internal-error alert is sent, error 73732 is reported, and the connection is closed.
        if (SBUtils.defaultExceptionHandler(e)) throw e;tls1SendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adInternalError);
        doError(73732, true, false);
        doCloseConnection(TSBCloseReason.crError);
      }
      finally
      {
        // Key, identity and intermediate buffers are released on every path, including the early
        // returns.
        byte[][] pSKKey2 = new byte[][]{pSKKey};
        SBUtils.releaseArray(pSKKey2);
        pSKKey = pSKKey2[0];
        byte[][] pSKIdentity2 = new byte[][]{pSKIdentity};
        SBUtils.releaseArray(pSKIdentity2);
        pSKIdentity = pSKIdentity2[0];
        byte[][] encPMS2 = new byte[][]{encPMS};
        SBUtils.releaseArray(encPMS2);
        encPMS = encPMS2[0];
        byte[][] decPMS2 = new byte[][]{decPMS};
        SBUtils.releaseArray(decPMS2);
        decPMS = decPMS2[0];
        byte[][] tmpBuf2 = new byte[][]{tmpBuf};
        SBUtils.releaseArray(tmpBuf2);
        tmpBuf = tmpBuf2[0];
      }

      // This snapshot of the handshake bytes taken so far runs only when the method gets past the
      // try. FHandshakeBufferToSecret must be at least FByteHandshakeBufferIndex bytes long.
      this.FHandshakeBufferToSecretIndex = this.FByteHandshakeBufferIndex;
      for (int i = 0; i <= this.FHandshakeBufferToSecretIndex - 1; i++)
	  {
		    this.FHandshakeBufferToSecret[i] = (byte)(this.FByteHandshakeBuffer[i] & 0xff);
	  }

	}

}
