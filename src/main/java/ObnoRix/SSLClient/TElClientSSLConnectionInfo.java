/*
 * Fills in client-side connection details from the negotiated protocol version and cipher suite.
 * initialize lets the base class record the raw values, then looks the suite up in the SBSSLClient
 * table for that version. From the matching entry it copies the encryption, key-exchange,
 * signature and digest algorithms and derives the key sizes and flags. getKexBits takes the
 * key-exchange strength from the owning TElSSLClient's DH, EC or SRP parameters when the owner is
 * one. initialize2 accepts a certificate chain, copies it into a temporary memory storage for
 * initialize, and may record a named EC curve.
 */
package ObnoRix.SSLClient;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElKeyMaterial;
import ObnoRix.Base.TElMemoryCertStorage;
import ObnoRix.Base.TElX509CertificateChain;
import ObnoRix.SSLCommon.SBSSLCommon;
import ObnoRix.SSLCommon.TElSSLClass;
import ObnoRix.SSLCommon.TElSSLConnectionInfo;
import ObnoRix.SSLCommon.TSBDigestAlgorithm;
import ObnoRix.SSLCommon.TSBKeyExchangeAlgorithm;
import ObnoRix.SSLCommon.TSBSignatureAlgorithm;

import org.freepascal.rtl.system;

public class TElClientSSLConnectionInfo extends TElSSLConnectionInfo
{
	/**
	 * Runs once at class load; the called helper is empty.
	 */
	static
	{
		fpc_init_typed_consts_helper();
	}

	/**
	 * Picks the size source by the algorithm's ordinal. Ordinals 0 and 5 give 0, and 1 and 7 reuse
	 * getPubKeyBits. Ordinals 2–4 and 6 use the owner's DH parameters, 9–14 its EC parameters and
	 * 8 its SRP parameters. Branches that need the owner fall through to 0 when FOwner is not a
	 * TElSSLClient.
	 */
	protected final int getKexBits()
	{
		int result = 0;
		if ((super.FKeyExchangeAlgorithm.fpcOrdinal() == 0) || (super.FKeyExchangeAlgorithm.fpcOrdinal() == 5))
		{
			result = 0;
		}
		else
		if ((super.FKeyExchangeAlgorithm.fpcOrdinal() == 1) || (super.FKeyExchangeAlgorithm.fpcOrdinal() == 7))
		{
			result = getPubKeyBits();
		}
		else
		// unsigned range check: ordinal in 2..4, or ordinal 6
		if (((super.FKeyExchangeAlgorithm.fpcOrdinal() - 2 ^ 0x80000000) < -2147483645 || super.FKeyExchangeAlgorithm.fpcOrdinal() - 2 == 4) && (super.FOwner instanceof TElSSLClient))
			result = ((TElKeyMaterial)(((TElSSLClient)super.FOwner).FDHParams)).getBits();
		else
		// unsigned range check: ordinal in 9..14
		if (((super.FKeyExchangeAlgorithm.fpcOrdinal() - 9 ^ 0x80000000) < -2147483642) && (super.FOwner instanceof TElSSLClient))
		{
			result  = ((TElKeyMaterial)(((TElSSLClient)super.FOwner).FECParams)).getBits();
			byte[] ecKey = ((TElSSLClient)super.FOwner).FECKey;
			// An uncompressed point 04|X|Y: a 65-byte FECKey gives (65 - 1) << 2 = 256 bits. A null
			// or empty key leaves 0.
			if ((result == 0) && ((ecKey != null ? ecKey.length : 0) > 0))
				result = (ecKey.length - 1) << 2;
		}
		else
		if ((super.FKeyExchangeAlgorithm.fpcOrdinal() == 8) && (super.FOwner instanceof TElSSLClient))
			result = ((TElKeyMaterial)(((TElSSLClient)super.FOwner).FSRPParams)).getBits();
		else
			result = 0;
		return result;
	}

	@Override
	public void initialize(short Version, short Ciphersuite, TElCustomCertStorage ServerChain, TElCustomCertStorage ClientChain, byte[] SessionID, boolean ResumedSession)
	{
		// Runs before the lookups, which read FVersion and FCiphersuite rather than the Version
		// and Ciphersuite arguments.
		super.initialize(Version, Ciphersuite, ServerChain, ClientChain, SessionID, ResumedSession);
		// Version codes 1, 2 and 4/8/16 each select their own suite table. Any other version, or a
		// suite not in the table, leaves every field as the base class set it.
		if (super.FVersion == 1)
		{
			// Scans indices 0..6, so each SSL2 table must hold at least seven entries. The first
			// match wins, and break stops the scan.
			for (int  i = 0, stop = 6; i <= stop; i++)
			{
				if (SBSSLClient.SSL2Suites[i] == super.FCiphersuite)
				{
					super.FEncryptionAlgorithm = SBSSLClient.SSL2SuitesEncryptions[i];
					// SSL2 entries supply only encryption and exportability, so RSA, RSA and MD5
					// are fixed here. The key-exchange size is simply the public-key size.
					super.FKeyExchangeAlgorithm = TSBKeyExchangeAlgorithm.kaRSA;
					super.FSignatureAlgorithm = TSBSignatureAlgorithm.saRSA;
					super.FDigestAlgorithm = TSBDigestAlgorithm.daMD5;
					super.FExportable = SBSSLClient.SSL2SuitesExportables[i];
					super.FSymmetricKeyBits = getSymKeyBitsByAlg(super.FEncryptionAlgorithm, super.FExportable);
					super.FPublicKeyBits = getPubKeyBits();
					super.FKeyExchangeKeyBits = super.FPublicKeyBits;
					super.FSymmetricBlockSize = getSymKeyBlockSizeByAlg(super.FEncryptionAlgorithm);
					super.FAEADCipher = false;
					super.FPFSCipher = false;
					break;
				}
			}
		}
		else
		if (super.FVersion == 2)
		{
			// Reads index i from each parallel SSL3 table, 46 entries in all (0..45).
			for (int  i = 0, stop = 45; i <= stop; i++)
			{
				if (SBSSLClient.SSL3Suites[i] == super.FCiphersuite)
				{
					super.FEncryptionAlgorithm = SBSSLClient.SSL3SuitesEncryptions[i];
					super.FKeyExchangeAlgorithm = SBSSLClient.SSL3SuitesExchanges[i];
					super.FSignatureAlgorithm = SBSSLClient.SSL3SuitesSignatures[i];
					super.FDigestAlgorithm = SBSSLClient.SSL3SuitesDigests[i];
					super.FExportable = SBSSLClient.SSL3SuitesExportables[i];
					super.FSymmetricKeyBits = getSymKeyBitsByAlg(super.FEncryptionAlgorithm, super.FExportable);
					super.FPublicKeyBits = getPubKeyBits();
					// Must follow the FKeyExchangeAlgorithm assignment, because getKexBits
					// branches on that field.
					super.FKeyExchangeKeyBits = getKexBits();
					super.FSymmetricBlockSize = getSymKeyBlockSizeByAlg(super.FEncryptionAlgorithm);
					// SSL3 suites are never flagged AEAD, unlike the TLS branch, which asks
					// isAEADCipher.
					super.FAEADCipher = false;
					// Forward secrecy is true only if the key-exchange algorithm belongs to the
					// enum set built from the constant string; the TLS branch uses the same set.
					super.FPFSCipher = system.fpc_enumset_from_string(TSBKeyExchangeAlgorithm.kaNULL, "\u122a").contains((Enum)(Object) super.FKeyExchangeAlgorithm);
					break;
				}
			}
		}
		else
		if (super.FVersion == 4 || super.FVersion == 8 || super.FVersion == 16)
		{
			for (int  i = 0, stop = 228; i <= stop; i++)
			{
				if (SBSSLClient.TLS1Suites[i] == super.FCiphersuite)
				{
					super.FEncryptionAlgorithm = SBSSLClient.TLS1SuitesEncryptions[i];
					super.FKeyExchangeAlgorithm = SBSSLClient.TLS1SuitesExchanges[i];
					super.FSignatureAlgorithm = SBSSLClient.TLS1SuitesSignatures[i];
					super.FDigestAlgorithm = SBSSLClient.TLS1SuitesDigests[i];
					super.FExportable = SBSSLClient.TLS1SuitesExportables[i];
					super.FSymmetricKeyBits = getSymKeyBitsByAlg(super.FEncryptionAlgorithm, super.FExportable);
					super.FPublicKeyBits = getPubKeyBits();
					super.FKeyExchangeKeyBits = getKexBits();
					super.FSymmetricBlockSize = getSymKeyBlockSizeByAlg(super.FEncryptionAlgorithm);
					super.FAEADCipher = isAEADCipher(super.FEncryptionAlgorithm);
					super.FPFSCipher = system.fpc_enumset_from_string(TSBKeyExchangeAlgorithm.kaNULL, "\u122a").contains((Enum)(Object) super.FKeyExchangeAlgorithm);
					break;
				}
			}
		}
	}

	/**
	 * Takes the server chain as a TElX509CertificateChain and adds its certificates to a temporary
	 * memory storage, so the storage-based initialize can be reused. A null chain leaves that
	 * storage empty.
	 */
	public final void initialize2(short Version, short Ciphersuite, TElX509CertificateChain ServerChain, TElCustomCertStorage ClientChain, byte[] SessionID, boolean ResumedSession, int ECCurve)
	{
		TElMemoryCertStorage TmpCS = new TElMemoryCertStorage(null);

		try
		{
			if (ServerChain != null)
				for (int  i = 0, stop = (ServerChain.getCount() - 1); i <= stop; i++)
					TmpCS.add(ServerChain.getCertificate(i), false);

			initialize(Version, Ciphersuite, TmpCS, ClientChain, SessionID, ResumedSession);
			// When ECCurve differs from 25088 and the key-exchange ordinal is in 9..14 (the range
			// getKexBits treats as EC), the mapped TLS curve is stored. Otherwise FNamedECCurve
			// keeps whatever initialize left.
			if ((ECCurve != 25088) && ((super.FKeyExchangeAlgorithm.fpcOrdinal() - 9 ^ 0x80000000) < -2147483642))
				super.FNamedECCurve = SBSSLCommon.getTlsCurveByCurve(ECCurve);
		}
		finally
		{
			// Releases the temporary storage even if initialize throws. freeAndNil gets it through
			// a one-element array, and the slot is read back into TmpCS.
			Object[] os = new Object[] { TmpCS };
			SBUtils.freeAndNil(os);
			TmpCS = (TElMemoryCertStorage)(os[0]);
		}
	}

	@Override
	public void reset()
	{
		// Adds nothing to the base reset.
		super.reset();
	}

	/**
	 * getKexBits reads FOwner and needs a TElSSLClient there for any nonzero DH, EC or SRP size.
	 */
	public TElClientSSLConnectionInfo(TElSSLClass Owner)
	{
		super(Owner);
	}

	public TElClientSSLConnectionInfo()
	{
	}

	/**
	 * Empty, so the static block's call to it has no effect.
	 */
	public static void fpc_init_typed_consts_helper()
	{
	}
}
