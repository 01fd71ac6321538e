package ObnoRix.SSLClient;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBRandom;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomCryptoProvider;
import ObnoRix.Base.TElDHKeyMaterial;
import ObnoRix.Base.TElDHPublicKeyCrypto;
import ObnoRix.Base.TElDSAKeyMaterial;
import ObnoRix.Base.TElDSAPublicKeyCrypto;
import ObnoRix.Base.TElECDSAPublicKeyCrypto;
import ObnoRix.Base.TElECKeyMaterial;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.Base.TElRSAKeyMaterial;
import ObnoRix.Base.TElRSAPublicKeyCrypto;
import ObnoRix.Base.TMessageDigest160;
import ObnoRix.Base.TSBDHPublicKeyCryptoType;
import ObnoRix.Base.TSBRSAPublicKeyCryptoType;
import ObnoRix.SSLCommon.SBSSLCommon;
import ObnoRix.SSLCommon.TElSSLClass;
import ObnoRix.SSLCommon.TSBAlertDescription;
import ObnoRix.SSLCommon.TSBCloseReason;
import ObnoRix.SSLCommon.TSBSignatureAlgorithm;
import org.freepascal.rtl.system;

public class TElSSLClient extends TElSSLClass
{
	/**
	 * Looks up the two suite bytes in the parallel SSL3Suites* tables, which must all hold at
	 * least 46 entries (indices 0 to 45). On a match it also overwrites FSSL3CurrentCipherSuite. A
	 * pair that is not in the table raises an illegal-parameter error, closes the connection and
	 * returns a default record.
	 */
	protected final TSSL3CipherSuite ssl3GetCipherSuite(byte first, byte second)
	{
		TSSL3CipherSuite result = new TSSL3CipherSuite();
		
		int i;
		int Index;
		short Byte1;
		short Byte2;
		
		Byte1 = (short)(first & 255);
		Byte2 = (short)(second & 255);
		Index = -1;
		i = 0;
		do
		{
			if (Byte1 == (SBSSLClient.SSL3SuitesFirsts[i] & 255))
				if (Byte2 == (SBSSLClient.SSL3SuitesSeconds[i] & 255))
				{
					Index = i;
					break;
				}			
			i++;	
		}
		while (!(i > 45));
		if (Index >= 0)
		{
			FSSL3CurrentCipherSuite.First = (byte)(SBSSLClient.SSL3SuitesFirsts[Index] & 255);
			FSSL3CurrentCipherSuite.Second = (byte)(SBSSLClient.SSL3SuitesSeconds[Index] & 255);
			FSSL3CurrentCipherSuite.EncryptAlgorithm = SBSSLClient.SSL3SuitesEncryptions[Index];
			FSSL3CurrentCipherSuite.DigestAlgorithm = SBSSLClient.SSL3SuitesDigests[Index];
			FSSL3CurrentCipherSuite.KeyExchangeAlgorithm = SBSSLClient.SSL3SuitesExchanges[Index];
			FSSL3CurrentCipherSuite.Exportable = SBSSLClient.SSL3SuitesExportables[Index];
			FSSL3CurrentCipherSuite.HashSize = (byte)(SBSSLClient.SSL3SuitesHashSizes[Index] & 255);
			FSSL3CurrentCipherSuite.KeySize = (byte)(SBSSLClient.SSL3SuitesKeySizes[Index] & 255);
			FSSL3CurrentCipherSuite.IVSize = (byte)(SBSSLClient.SSL3SuitesIVSizes[Index] & 255);
			FSSL3CurrentCipherSuite.Index = SBSSLClient.SSL3Suites[Index];
			FSSL3CurrentCipherSuite.SignatureAlgorithm = SBSSLClient.SSL3SuitesSignatures[Index];
			// result gets a deep copy, so later changes to FSSL3CurrentCipherSuite do not reach
			// the caller.
			FSSL3CurrentCipherSuite.fpcDeepCopy(result);
		}
		else
		{
			doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adIllegalParameter), true, false);
			doCloseConnection(TSBCloseReason.crError);
		}
		return result;
	} // !ssl3GetCipherSuite()
	
	/**
	 * Rebuilds FSSL3CipherSuites from the enabled suites, keeping only those the crypto provider
	 * supports. The order comes from TCipherSuiteSortFuncClass. Only First and Second are filled
	 * in.
	 */
	protected final void ssl3GetCipherSuites()
	{
		int i;
		int Count;
		ArrayList List;
		TElCipherSuiteSortHelper Helper;
		
		Helper = null;
		Count = 0;
		i = 0;
		do
		{
			if (getCipherSuite(SBSSLClient.SSL3Suites[i]))
				Count++;
			i++;
		}
		while (!(i > 45));
		// Sized by the enabled count. The provider filter below can drop entries, so the array is
		// trimmed afterwards. With no enabled suites it stays empty.
		TSSL3CipherSuite[] newSuites = new TSSL3CipherSuite[Count];
		system.fpc_initialize_array_record(newSuites, 0, new TSSL3CipherSuite());
		FSSL3CipherSuites = (TSSL3CipherSuite[])system.fpc_setlength_dynarr_jrecord(FSSL3CipherSuites, newSuites, false);
		if (Count > 0)
		{
			List = new ArrayList();
			try 
			{
				i = 0;
				do
				{
					if (getCipherSuite(SBSSLClient.SSL3Suites[i]))
						if (isCipherSuiteSupportedByCryptoProvider(SBSSLClient.SSL3SuitesEncryptions[i], SBSSLClient.SSL3SuitesDigests[i], SBSSLClient.SSL3SuitesExchanges[i], SBSSLClient.SSL3SuitesSignatures[i]))
						{
							// The table index is kept in the helper so that the suite bytes can
							// still be found after sorting.
							Helper = new TElCipherSuiteSortHelper(SBSSLClient.SSL3Suites[i], i, this);
							List.add(Helper);
						}
					i++;
				}
				while (!(i > 45));
				List.sort(new TCipherSuiteSortFuncClass());
				Count = List.getCount() - 1;
				i = 0;
				if (Count >= i)
				{
					do
					{
						FSSL3CipherSuites[i].First = (byte)(SBSSLClient.SSL3SuitesFirsts[((TElCipherSuiteSortHelper)List.getItem(i)).FPrivateIndex] & 255);
						FSSL3CipherSuites[i].Second = (byte)(SBSSLClient.SSL3SuitesSeconds[((TElCipherSuiteSortHelper)List.getItem(i)).FPrivateIndex] & 255);
						i++;
					}
					while (!(i > Count));
				}
				// Shrinks the array to the suites that passed the provider check, keeping the
				// sorted entries already written.
				TSSL3CipherSuite[] sortedSuites = new TSSL3CipherSuite[List.getCount()];
				system.fpc_initialize_array_record(sortedSuites, 0, new TSSL3CipherSuite());
				FSSL3CipherSuites = (TSSL3CipherSuite[])system.fpc_setlength_dynarr_jrecord(FSSL3CipherSuites, sortedSuites, false);
			}
			finally
			{
				Object[] tempObj = new Object[] { List };
				SBUtils.freeAndNil(tempObj);
				List = (ArrayList)tempObj[0];
			}
		}
	} // !ssl3GetCipherSuites()
	
	/**
	 * Acts only for key exchange ordinals 2, 3 and 4; for any other ordinal
	 * FSSL3EncryptedPreMasterSecret is left unchanged. FSSL3PreMasterSecret must hold at least 48
	 * bytes: two version bytes and then 46 random bytes.
	 */
	protected final void ssl3CalculatePreMasterSecret()
	{
		byte[] EncPMS = new byte[0];
		
		int i;
		short tmpByte;
		TElDHPublicKeyCrypto Crypto;
		int EncPMSLen;
		Crypto = null;
		try {
			if ((FSSL3CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 3)
					            || (FSSL3CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 2)
				
				            || (FSSL3CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 4))
			{
				FSSL3PreMasterSecret[0] = (byte)(FSSLVersion.Major & 255);
				FSSL3PreMasterSecret[1] = (byte)(FSSLVersion.Minor & 255);
				i = 2;
				do
				{
					tmpByte = (short)((SBRandom.sbRndGenerate(255) + 1) & 255);
					FSSL3PreMasterSecret[i] = (byte)tmpByte;
					i++;
				}
				while (!(i > 47));
				try {
					Crypto = new TElDHPublicKeyCrypto();
					try {
						Crypto.setKeyMaterial(FDHParams);
						Crypto.setCryptoType(TSBDHPublicKeyCryptoType.dhpktRaw);
						EncPMSLen = 0;
						// first call only reports the required output length
						EncPMSLen = Crypto.encrypt(FSSL3PreMasterSecret, 0, 48, EncPMS, 0, EncPMSLen);
						EncPMS = (byte[])system.fpc_setlength_dynarr_generic(EncPMS, new byte[EncPMSLen], false, true);
						EncPMSLen = Crypto.encrypt(FSSL3PreMasterSecret, 0, 48, EncPMS, 0, EncPMSLen);
						FSSL3EncryptedPreMasterSecret = (byte[])system.fpc_setlength_dynarr_generic(FSSL3EncryptedPreMasterSecret, new byte[EncPMSLen], false, true);
						SBUtils.sbMove(EncPMS, 0, FSSL3EncryptedPreMasterSecret, 0, EncPMSLen);
					}
					finally
					{
						Object[] tempObj = new Object[] { Crypto };
						SBUtils.freeAndNil(tempObj);
						Crypto = (TElDHPublicKeyCrypto)tempObj[0];
					}
				}
				catch (Exception e)
				{
					// When the handler does not ask for a rethrow, the failure leaves an empty
					// encrypted secret rather than a partial one.
					if (SBUtils.defaultExceptionHandler(e))
						throw e;
					FSSL3EncryptedPreMasterSecret = new byte[0];
				}
			}
		}
		finally
			{
			// EncPMS is released on every path, including after an exception.
			byte[][] array_EncPMS = new byte[1][];
			system.fpc_initialize_array_dynarr(array_EncPMS, 0);
			array_EncPMS[0] = EncPMS;
			SBUtils.releaseArray(array_EncPMS);
			EncPMS = array_EncPMS[0];
			}
	} // !ssl3CalculatePreMasterSecret()
	
	/**
	 * Both TLS1 random buffers must hold at least 32 bytes. The sequence numbers carry over, so
	 * the SSL3 state continues from the TLS1 counters.
	 */
	protected final void ssl3CopyHandshakeParameters()
	{
		SBUtils.sbMove(FTLS1ClientRandom, 0, FSSL3ClientRandom, 0, 32);
		SBUtils.sbMove(FTLS1ServerRandom, 0, FSSL3ServerRandom, 0, 32);
		FSSL3ClientSeqNum = FTLS1ClientSeqNum;
		FSSL3ServerSeqNum = FTLS1ServerSeqNum;
	} // !ssl3CopyHandshakeParameters()
	
	protected TElRSAKeyMaterial FRSAParams;
	protected TElDHKeyMaterial FDHParams;
	protected TElDSAKeyMaterial FDSSParams;
	protected TElECKeyMaterial FECParams;
	protected byte[] FSSL3ClientRandom;
	protected byte[] FSSL3ServerRandom;
	protected TSSL3CipherSuite[] FSSL3CipherSuites;
	protected byte[] FSSL3PreMasterSecret;
	protected byte[] FSSL3EncryptedPreMasterSecret;
	protected TSSL3CipherSuite FSSL3CurrentCipherSuite;
	protected long FSSL3ClientSeqNum;
	protected long FSSL3ServerSeqNum;
	protected long FTLS1ClientSeqNum;
	protected long FTLS1ServerSeqNum;
	protected byte[] FTLS1ClientRandom;
	protected byte[] FTLS1ServerRandom;
	protected TSSL3CipherSuite FTLS1CurrentCipherSuite;
	
	/**
	 * Returns true only when the signature verifies, or when the signature algorithm ordinal is 0,
	 * where nothing is checked. Exceptions that the default handler does not rethrow give false.
	 */
	protected final boolean ssl3ValidateKeyExchangeSignature(byte[] Data, int DataStartIndex, int DataSize, byte[] Sig, int SigStartIndex, int SigSize)
	{
		TMessageDigest160 M160 = new TMessageDigest160();
		$SBSSLClient$$_fpc_nestedvars$331 nestedVars = new $SBSSLClient$$_fpc_nestedvars$331();
		
		byte[] ShaHash = new byte[0]; 
		byte[] Md5Hash = new byte[0];
		byte[] SSLHash = new byte[0];
		
		boolean result;
		TElHashFunction MD5Ctx;
		TElHashFunction SHACtx;
		TSBSignatureAlgorithm Alg;
		int SigLen;
		TElRSAPublicKeyCrypto Crypto;
		TElDSAPublicKeyCrypto DSACrypto;
		TElECDSAPublicKeyCrypto ECCrypto;
		TElHashFunction HashFunc;
		int HashAlg;
		int SigOffset;
		short HashAlgID;
		
		result = false;
		MD5Ctx = null;
		SHACtx = null;
		Alg = TSBSignatureAlgorithm.saAnonymous;
		Crypto = null;
		DSACrypto = null;
		ECCrypto = null;
		HashFunc = null;
		SigOffset = 0;
		HashAlg = 32767;
		try
		{
			if (FVersion == 16)
			{
				// With ordinal 0 no hash is computed, and the check below returns true.
				if (FTLS1CurrentCipherSuite.SignatureAlgorithm.fpcOrdinal() == 0)
					Alg = FTLS1CurrentCipherSuite.SignatureAlgorithm;
				else
				{
					// Needs at least the two algorithm bytes before reading them.
					if (SigSize < 2)
					{
						result = false;
						return result;
					}
					// the signature is preceded by the hash and signature algorithm bytes
					HashAlgID = (short)(Sig[SigStartIndex] & 255);
					SigOffset = 2;
					Alg = FTLS1CurrentCipherSuite.SignatureAlgorithm;
					HashAlg = $ssl3ValidateKeyExchangeSignature$1361$translateHashAlgorithm(nestedVars, (byte)HashAlgID);
					HashFunc = new TElHashFunction(HashAlg, (TElCustomCryptoProvider)null);
					try
					{
						HashFunc.update(FTLS1ClientRandom, 0, FTLS1ClientRandom != null ? FTLS1ClientRandom.length : 0);
						HashFunc.update(FTLS1ServerRandom, 0, FTLS1ServerRandom != null ? FTLS1ServerRandom.length : 0);
						HashFunc.update(Data, DataStartIndex, DataSize);
						SSLHash = HashFunc.finish();
						// The last verify branch reads M160, which is filled here only for ordinal
						// 2.
						if (Alg.fpcOrdinal() == 2)
						
							SBUtils.byteArrayToDigest160(SSLHash, 0, M160);
					}
					finally
					{
						Object[] tempObj = new Object[] { HashFunc };
						SBUtils.freeAndNil(tempObj);
						HashFunc = (TElHashFunction)tempObj[0];
					}
				}
			}
			else
			{
				MD5Ctx = new TElHashFunction(28930, (TElCustomCryptoProvider)null);
				SHACtx = new TElHashFunction(28929, (TElCustomCryptoProvider)null);
				try
				{
					// Version 2 hashes the SSL3 randoms and uses the SSL3 suite; every other
					// version uses the TLS1 fields.
					if (super.FVersion != 2)
					{
						MD5Ctx.update(FTLS1ClientRandom, 0, FTLS1ClientRandom != null ? FTLS1ClientRandom.length : 0);
						SHACtx.update(FTLS1ClientRandom, 0, FTLS1ClientRandom != null ? FTLS1ClientRandom.length : 0);
						MD5Ctx.update(FTLS1ServerRandom, 0, FTLS1ServerRandom != null ? FTLS1ServerRandom.length : 0);
						SHACtx.update(FTLS1ServerRandom, 0, FTLS1ServerRandom != null ? FTLS1ServerRandom.length : 0);
						Alg = FTLS1CurrentCipherSuite.SignatureAlgorithm;
					}
					else
					{
						MD5Ctx.update(FSSL3ClientRandom, 0, FSSL3ClientRandom != null ? FSSL3ClientRandom.length : 0);
						SHACtx.update(FSSL3ClientRandom, 0, FSSL3ClientRandom != null ? FSSL3ClientRandom.length : 0);
						MD5Ctx.update(FSSL3ServerRandom, 0, FSSL3ServerRandom != null ? FSSL3ServerRandom.length : 0);
						SHACtx.update(FSSL3ServerRandom, 0, FSSL3ServerRandom != null ? FSSL3ServerRandom.length : 0);
						Alg = FSSL3CurrentCipherSuite.SignatureAlgorithm;
					}
					MD5Ctx.update(Data, DataStartIndex, DataSize);
					SHACtx.update(Data, DataStartIndex, DataSize);
					Md5Hash = MD5Ctx.finish();
					ShaHash = SHACtx.finish();
				}
				finally
				{
					Object[] tempObj = new Object[] { MD5Ctx };
					SBUtils.freeAndNil(tempObj);
					MD5Ctx = (TElHashFunction)tempObj[0];
					Object[] tempObj1 = new Object[] { SHACtx };
					SBUtils.freeAndNil(tempObj1);
					SHACtx = (TElHashFunction)tempObj1[0];
				}
				// MD5 digest followed by SHA-1 digest
				SSLHash = (byte[])system.fpc_setlength_dynarr_generic(SSLHash, new byte[36], false, true);
				SBUtils.sbMove(Md5Hash, 0, SSLHash, 0, 16);
				SBUtils.sbMove(ShaHash, 0, SSLHash, 16, 20);
				if (Alg.fpcOrdinal() == 2)
				
					SBUtils.byteArrayToDigest160(ShaHash, 0, M160);
			}
			try
			{
				if (Alg.fpcOrdinal() == 0)
				
					result = true;
				else
				{
					// With fewer than two bytes there is no length field. SigLen 0 still fails the
					// next check: SigSize 1 with offset 0 gives -1 < 0.
					if (SigSize < 2)
						SigLen = 0;
					else
						SigLen = ((Sig[SigStartIndex + SigOffset] & 255)<<8) | (Sig[(SigStartIndex + SigOffset) + 1] & 255);
					// Rejects a declared length larger than the bytes present. For example,
					// SigSize 130 with SigOffset 2 leaves 126 bytes, so a SigLen of 128 fails.
					if (((SigSize - 2) - SigOffset) < SigLen)
					
						result = false;
					else if (Alg.fpcOrdinal() == 1)
					{
						Crypto = new TElRSAPublicKeyCrypto(null);
						try
						{
							Crypto.setKeyMaterial(FRSAParams);
							// For version 16 the RSA check uses PKCS1 with an algorithm prefix and
							// the hash named in the signature. Otherwise it uses the SSL3 type
							// without a prefix over the 36-byte concatenated digest.
							if (super.FVersion == 16)
							{
								Crypto.setCryptoType(TSBRSAPublicKeyCryptoType.rsapktPKCS1);
								Crypto.setUseAlgorithmPrefix(true);
								Crypto.setHashAlgorithm(HashAlg);
							}
							else
							{
								Crypto.setCryptoType(TSBRSAPublicKeyCryptoType.rsapktSSL3);
								Crypto.setUseAlgorithmPrefix(false);
							}
							Crypto.setInputIsHash(true);
							// The +2 skips the two-byte length field.
							if (Crypto.verifyDetached(SSLHash, 0, SSLHash != null ? SSLHash.length : 0, Sig, (SigStartIndex + SigOffset) + 2, SigLen).fpcOrdinal() != 0)
							
								result = false;
							else
								result = true;
						}
						finally
						{
							Object[] tempObj = new Object[] { Crypto };
							SBUtils.freeAndNil(tempObj);
							Crypto = (TElRSAPublicKeyCrypto)tempObj[0];
						}
					}
					else if (Alg.fpcOrdinal() == 3)
					{
						ECCrypto = new TElECDSAPublicKeyCrypto(null);
						try
						{
							ECCrypto.setKeyMaterial(FECParams);
							// The ECDSA hash algorithm comes from the key material, not from the
							// hash byte in the signature.
							ECCrypto.setHashAlgorithm(FECParams.getHashAlgorithm());
							ECCrypto.setInputIsHash(true);
							if (ECCrypto.verifyDetached(SSLHash, 0, SSLHash != null ? SSLHash.length : 0, Sig, (SigStartIndex + SigOffset) + 2, SigLen).fpcOrdinal() != 0)
							
								result = false;
							else
								result = true;
						}
						finally
						{
							Object[] tempObj = new Object[] { ECCrypto };
							SBUtils.freeAndNil(tempObj);
							ECCrypto = (TElECDSAPublicKeyCrypto)tempObj[0];
						}
					}
					else
					{
						DSACrypto = new TElDSAPublicKeyCrypto(null);
						try
						{
							DSACrypto.setKeyMaterial(FDSSParams);
							DSACrypto.setInputIsHash(true);
							// Verifies the 20-byte M160 digest, not SSLHash.
							if (DSACrypto.verifyDetached(SBUtils.digestToByteArray160(M160), 0, 20, Sig, (SigStartIndex + SigOffset) + 2, SigLen).fpcOrdinal() != 0)
							
								result = false;
							else
								result = true;
						}
						finally
						{
							Object[] tempObj = new Object[] { DSACrypto };
							SBUtils.freeAndNil(tempObj);
							DSACrypto = (TElDSAPublicKeyCrypto)tempObj[0];
						}
					}
				}
			}
			catch (Exception e)
			{
				if (SBUtils.defaultExceptionHandler(e))
					throw e;
				result = false;
			}
		}
		finally
		{
			// Runs on every path, including the early return when SigSize is too short.
			byte[][] array_ShaHash = new byte[1][];
			system.fpc_initialize_array_dynarr(array_ShaHash, 0);
			array_ShaHash[0] = ShaHash;
			SBUtils.releaseArray(array_ShaHash);
			ShaHash = array_ShaHash[0];
			byte[][] array_Md5Hash = new byte[1][];
			system.fpc_initialize_array_dynarr(array_Md5Hash, 0);
			array_Md5Hash[0] = Md5Hash;
			SBUtils.releaseArray(array_Md5Hash);
			Md5Hash = array_Md5Hash[0];
			byte[][] array_SSLHash = new byte[1][];
			system.fpc_initialize_array_dynarr(array_SSLHash, 0);
			array_SSLHash[0] = SSLHash;
			SBUtils.releaseArray(array_SSLHash);
			SSLHash = array_SSLHash[0];
		}
		return result;
	} // !ssl3ValidateKeyExchangeSignature()
}
