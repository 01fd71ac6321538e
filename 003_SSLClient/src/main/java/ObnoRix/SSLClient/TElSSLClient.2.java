package ObnoRix.SSLClient;
import ObnoRix.Base.EObnoRixError;
import ObnoRix.Base.SBCryptoProvManager;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.SBZlib;
import ObnoRix.Base.TElCustomCryptoProviderManager;
import ObnoRix.Base.TElDHKeyMaterial;
import ObnoRix.Base.TElRSAKeyMaterial;
import ObnoRix.Base.TElSymmetricCrypto;
import ObnoRix.Base.TElSymmetricKeyMaterial;
import ObnoRix.Base.TZlibContext;
import ObnoRix.SSLCommon.SBSSLCommon;
import ObnoRix.SSLCommon.TElClientSSLExtensions;
import ObnoRix.SSLCommon.TElCustomSSLExtension;
import ObnoRix.SSLCommon.TElCustomSSLExtensions;
import ObnoRix.SSLCommon.TElSSLCertificateType;
import ObnoRix.SSLCommon.TElSSLClass;
import ObnoRix.SSLCommon.TSBAlertDescription;
import ObnoRix.SSLCommon.TSBAlertLevel;
import ObnoRix.SSLCommon.TSBCloseReason;
import ObnoRix.SSLCommon.TSBDigestAlgorithm;
import ObnoRix.SSLCommon.TSBEncryptAlgorithm;
import ObnoRix.SSLCommon.TSBKeyExchangeAlgorithm;
import ObnoRix.SSLCommon.TSBSignatureAlgorithm;
import org.freepascal.rtl.system;

public class TElSSLClient extends TElSSLClass
{

	protected TElRSAKeyMaterial FRSAParams;
	protected TElDHKeyMaterial FDHParams;
	protected TElSymmetricCrypto FInputCrypto;
	protected TElSymmetricCrypto FOutputCrypto;
	protected TElSymmetricKeyMaterial FInputKeyMaterial;
	protected TElSymmetricKeyMaterial FOutputKeyMaterial;
	protected TElSymmetricCrypto FPrevInputCrypto;
	protected TElSymmetricKeyMaterial FPrevInputKeyMaterial;
	protected TElSymmetricCrypto FPrevOutputCrypto;
	protected TElSymmetricKeyMaterial FPrevOutputKeyMaterial;
	protected TZlibContext FTLS1ZlibInputCtx;
	protected TZlibContext FTLS1ZlibOutputCtx;
	protected boolean FZlibInputInitialized;
	protected boolean FZlibOutputInitialized;
	protected TElClientSSLExtensions FExtensions;
	protected byte[] FPSKIdentityHint;

	/**
	 * Setting any certificate type also enables the extension and sets its type.
	 */
	protected final void fSetClientCertType(int Index, TElSSLCertificateType Value)
	{
		((TElCustomSSLExtension)FExtensions.getClientCertificateType()).setEnabled(true);
		FExtensions.getClientCertificateType().setCertType(Index, Value);
		((TElCustomSSLExtension)FExtensions.getClientCertificateType()).setExtensionType(9);
	}

	/**
	 * This frees both the current and the previous cipher and key-material objects. Each
	 * freeAndNil goes through a one-element array so the cleared reference is written back into
	 * the field.
	 */
	protected final void resetCryptos()
	{
		if (FInputCrypto != null)
		{
			Object[] TempObj = new Object[] { FInputCrypto };
			SBUtils.freeAndNil(TempObj);
			FInputCrypto = (TElSymmetricCrypto)TempObj[0];
		}
		if (FOutputCrypto != null)
		{
			Object[] TempObj = new Object[] { FOutputCrypto };
			SBUtils.freeAndNil(TempObj);
			FOutputCrypto = (TElSymmetricCrypto)TempObj[0];
		}
		if (FInputKeyMaterial != null)
		{
			Object[] TempObj = new Object[] { FInputKeyMaterial };
			SBUtils.freeAndNil(TempObj);
			FInputKeyMaterial = (TElSymmetricKeyMaterial)TempObj[0];
		}
		if (FOutputKeyMaterial != null)
		{
			Object[] TempObj = new Object[] { FOutputKeyMaterial };
			SBUtils.freeAndNil(TempObj);
			FOutputKeyMaterial = (TElSymmetricKeyMaterial)TempObj[0];
		}
		if (FPrevInputCrypto != null)
		{
			Object[] TempObj = new Object[] { FPrevInputCrypto };
			SBUtils.freeAndNil(TempObj);
			FPrevInputCrypto = (TElSymmetricCrypto)TempObj[0];
		}
		if (FPrevInputKeyMaterial != null)
		{
			Object[] TempObj = new Object[] { FPrevInputKeyMaterial };
			SBUtils.freeAndNil(TempObj);
			FPrevInputKeyMaterial = (TElSymmetricKeyMaterial)TempObj[0];
		}
		if (FPrevOutputCrypto != null)
		{
			Object[] TempObj = new Object[] { FPrevOutputCrypto };
			SBUtils.freeAndNil(TempObj);
			FPrevOutputCrypto = (TElSymmetricCrypto)TempObj[0];
		}
		if (FPrevOutputKeyMaterial != null)
		{
			Object[] TempObj = new Object[] { FPrevOutputKeyMaterial };
			SBUtils.freeAndNil(TempObj);
			FPrevOutputKeyMaterial = (TElSymmetricKeyMaterial)TempObj[0];
		}
	}

	/**
	 * Changing a single curve enables the whole extension, even when Enabled is false.
	 */
	protected final void fSetECCurves(int Index, boolean Enabled)
	{
		((TElCustomSSLExtensions)FExtensions).getECCurves().setCurves(Index, Enabled);
		((TElCustomSSLExtension)((TElCustomSSLExtensions)FExtensions).getECCurves()).setExtensionType(10);
		((TElCustomSSLExtension)((TElCustomSSLExtensions)FExtensions).getECCurves()).setEnabled(true);
	}

	protected final void fSetECPoints(int Index, boolean Enabled)
	{
		((TElCustomSSLExtensions)FExtensions).getECPoints().setPointType((byte)(Index & 0xFF), Enabled);
		((TElCustomSSLExtension)((TElCustomSSLExtensions)FExtensions).getECPoints()).setExtensionType(11);
		((TElCustomSSLExtension)((TElCustomSSLExtensions)FExtensions).getECPoints()).setEnabled(true);
	}

	protected final boolean fGetECCurves(int Index)
	{
		boolean result = false;
		// While the extension is disabled this reports false, whatever per-curve flag is stored.
		if (!((TElCustomSSLExtension)((TElCustomSSLExtensions)FExtensions).getECCurves()).getEnabled())
			result = false;
		else
			result = ((TElCustomSSLExtensions)FExtensions).getECCurves().isCurveEnabled(Index);
		return result;
	}

	protected final boolean fGetECPoints(int Index)
	{
		boolean result = false;
		// While the extension is disabled this reports false, whatever per-point flag is stored.
		if (!((TElCustomSSLExtension)((TElCustomSSLExtensions)FExtensions).getECPoints()).getEnabled())
			result = false;
		else
			result = ((TElCustomSSLExtensions)FExtensions).getECPoints().getPointType((byte)(Index & 0xFF));
		return result;
	}

	protected final void finalizeZlib()
	{
		byte[] OutBuf = new byte[0];
		int OutLen = 0;
		try 
		{
			if (FZlibOutputInitialized)
			{
				// The compressor gets a 64 * 1024 = 65536 byte buffer for its final output.
				OutLen = ((64) * ((1024)));
				OutBuf = (byte[]) system.fpc_setlength_dynarr_generic(OutBuf, new byte[OutLen],false, true);
				byte[][] ref = new byte[][] { OutBuf };
				int[] refInt = new int[] { OutLen };
				SBZlib.finalizeCompressionEx(FTLS1ZlibOutputCtx, ref, refInt);
				OutBuf = ref[0];
				OutLen = refInt[0];
			}
			if (FZlibInputInitialized)
				SBZlib.finalizeDecompressionEx(FTLS1ZlibInputCtx);
		}
		finally 
		{
			FZlibOutputInitialized = false;
			FZlibInputInitialized = false;
			// The final compressed bytes are not used here; the buffer is only released.
			byte[][] ref = new byte[][] { OutBuf };
			SBUtils.releaseArray(ref);
			OutBuf = ref[0];
		}
	}

	protected final boolean isCipherSuiteSupportedByCryptoProvider(TSBEncryptAlgorithm EncAlg, TSBDigestAlgorithm DigAlg, TSBKeyExchangeAlgorithm KexAlg, TSBSignatureAlgorithm SigAlg)
	{
		boolean result = false;
		int I1 = 0;
		int DigestAlgorithm = 0;
		int EncryptionAlgorithm = 0;
		int EncryptionAlgorithmMode = 0;
		int KexAlgorithm = 0;
		int SigAlgorithm = 0;
		// 32767 marks an SSL algorithm with no entry in the table. A mapped value of 0 means the
		// suite needs nothing from the provider for that part.
		DigestAlgorithm = 32767;
		// The SSL and provider tables are parallel arrays that share an index. The loop bounds (6,
		// 15, 15 and 5 entries) must match the table lengths.
		for (I1 = 0; I1 <= 5; I1++) 
		{
			if (DigAlg.fpcOrdinal() == TElSSLClient.isCipherSuiteSupportedByCryptoProvider$$250$SBSSLDigestAlgorithms[I1].fpcOrdinal())
			{
				DigestAlgorithm = TElSSLClient.isCipherSuiteSupportedByCryptoProvider$$250$SBSBBDigestAlgorithms[I1];
				break;
			}
		}	
		EncryptionAlgorithm = 32767;
		EncryptionAlgorithmMode = 0;
		for (I1 = 0; I1 <= 14; I1++) 
		{
			if (EncAlg.fpcOrdinal() == TElSSLClient.isCipherSuiteSupportedByCryptoProvider$$250$SBSSLEncryptionAlgorithms[I1].fpcOrdinal())
			{
				EncryptionAlgorithm = TElSSLClient.isCipherSuiteSupportedByCryptoProvider$$250$SBSBBEncryptionAlgorithms[I1];
				EncryptionAlgorithmMode = TElSSLClient.isCipherSuiteSupportedByCryptoProvider$$250$SBSBBEncryptionAlgorithmModes[I1];
				break;
			}
		}	
		KexAlgorithm = 32767;
		for (I1 = 0; I1 <= 14; I1++) 
		{
			if (KexAlg.fpcOrdinal() == TElSSLClient.isCipherSuiteSupportedByCryptoProvider$$250$SBSSLKeyExchangeAlgorithms[I1].fpcOrdinal())
			{
				KexAlgorithm = TElSSLClient.isCipherSuiteSupportedByCryptoProvider$$250$SBSBBKeyExchangeAlgorithms[I1];
				break;
			}
		}	
		SigAlgorithm = 32767;
		for (I1 = 0; I1 <= 4; I1++) 
		{
			if (SigAlg.fpcOrdinal() == TElSSLClient.isCipherSuiteSupportedByCryptoProvider$$250$SBSSLSignatureAlgorithms[I1].fpcOrdinal())
			{
				SigAlgorithm = TElSSLClient.isCipherSuiteSupportedByCryptoProvider$$250$SBSBBSignatureAlgorithms[I1];
				break;
			}
		}	
		result = false;
		// Every part of the suite must be supported by the default provider manager. Key exchange
		// 29704 is also accepted without that check when the engine type ordinal is not 1.
		if ((DigestAlgorithm == 0 || (((TElCustomCryptoProviderManager)SBCryptoProvManager.defaultCryptoProviderManager()).isAlgorithmSupported(DigestAlgorithm, 0))) && (EncryptionAlgorithm == 0 || (((TElCustomCryptoProviderManager)SBCryptoProvManager.defaultCryptoProviderManager()).isAlgorithmSupported(EncryptionAlgorithm, EncryptionAlgorithmMode))) && (KexAlgorithm == 0 || (((TElCustomCryptoProviderManager)SBCryptoProvManager.defaultCryptoProviderManager()).isAlgorithmSupported(KexAlgorithm, 0)) || KexAlgorithm == 29704 && SBCryptoProvManager.defaultCryptoProviderManager().getEngineType().fpcOrdinal() != 1))
			if ((SigAlgorithm == 0 || (((TElCustomCryptoProviderManager)SBCryptoProvManager.defaultCryptoProviderManager()).isAlgorithmSupported(SigAlgorithm, 0))))
				result = true;
		return result;
	}

	protected final void sslParseDHEKeyExchange(byte[] Buffer)
	{
		byte[] P = new byte[0];
		byte[] G = new byte[0];
		byte[] Y = new byte[0];
		int PLen = 0;
		int GLen = 0;
		int YsLen = 0;
		int Len = 0;
		int Offset = 0;
		// The early returns below still run the finally block, which releases P, G and Y.
		try {
			Len = ((Buffer) == null ? 0 : Buffer.length);
			if (Len < 2)
			{
				sslSendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adHandshakeFailure);
				doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adHandshakeFailure), true, false);
				doCloseConnection(TSBCloseReason.crError);
				return;
			}
			// The server parameters are three fields, each a 2-byte big-endian length followed by
			// that many bytes (P, G, Ys), then the signature. For example, bytes 0x00 0x80 give
			// PLen = 128.
			PLen = (int) ((Buffer[0] & 0xFF) << 8) | ((Buffer[1] & 0xFF));
			if (Len - 2 < PLen)
				PLen = 0;
			else
			{
				P = (byte[]) system.fpc_setlength_dynarr_generic(P, new byte[PLen],false, true);
				SBUtils.sbMove(Buffer, 2, P, 0, PLen);
			}
			// The length prefix of G sits at 2 + PLen and 3 + PLen, so at least PLen + 4 bytes
			// must be present before it is read.
			if (Len - 4 < PLen)
			{
				sslSendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adHandshakeFailure);
				doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adHandshakeFailure), true, false);
				doCloseConnection(TSBCloseReason.crError);
				return;
			}
			GLen = (int) ((Buffer[2 + PLen] & 0xFF) << 8) | ((Buffer[2 + PLen + 1] & 0xFF));
			if (Len - 4 - PLen < GLen)
				GLen = 0;
			else
			{
				G = (byte[]) system.fpc_setlength_dynarr_generic(G, new byte[GLen],false, true);
				SBUtils.sbMove(Buffer, PLen + 4, G, 0, GLen);
			}
			// The same bound for the Ys prefix, which sits at 4 + PLen + GLen.
			if (Len - 6 - PLen < GLen)
			{
				sslSendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adHandshakeFailure);
				doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adHandshakeFailure), true, false);
				doCloseConnection(TSBCloseReason.crError);
				return;
			}
			YsLen = (int) ((Buffer[2 + 2 + PLen + GLen] & 0xFF) << 8) | ((Buffer[2 + 2 + PLen + GLen + 1] & 0xFF));
			if (Len - 6 - GLen - PLen < YsLen)
				YsLen = 0;
			else
			{
				Y = (byte[]) system.fpc_setlength_dynarr_generic(Y, new byte[YsLen],false, true);
				SBUtils.sbMove(Buffer, PLen + GLen + 6, Y, 0, YsLen);
			}
			FDHParams.loadPublic(P, 0, PLen, G, 0, GLen, Y, 0, YsLen);
			// Bytes before Offset are the signed parameters, and the rest is the signature. With
			// PLen = 128, GLen = 1 and YsLen = 128, Offset = 128 + 1 + 128 + 6 = 263.
			Offset = YsLen + GLen + PLen + 6;
			if (!ssl3ValidateKeyExchangeSignature(Buffer, 0, Offset, Buffer, Offset, Len - Offset)
			)
			{
				sslSendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adHandshakeFailure);
				doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adHandshakeFailure), true, false);
				doCloseConnection(TSBCloseReason.crError);
				return;
			}
			// This runs after the signature check. It rejects a prime or public value shorter than
			// 48 bytes (384 bits).
			if (PLen < 48 || YsLen < 48)
			{
				sslSendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adHandshakeFailure);
				doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adHandshakeFailure), true, false);
				doCloseConnection(TSBCloseReason.crError);
			}
		}
		finally 
		{
			byte[][] ref = new byte[][] { P };
			SBUtils.releaseArray(ref);
			P = ref[0];
			byte[][] ref1 = new byte[][] { G };
			SBUtils.releaseArray(ref1);
			G = ref1[0];
			byte[][] ref2 = new byte[][] { Y };
			SBUtils.releaseArray(ref2);
			Y = ref2[0];
		}
	}

	protected final void sslParseRSAKeyExchange(byte[] Buffer)
	{
		byte[] Modulus = new byte[0];
		byte[] Exponent = new byte[0];
		int Len = 0;
		int Offset = 0;
		int ModulusSize = 0;
		int ExponentSize = 0;
		boolean B1 = false;
		try {
			Len = ((Buffer) == null ? 0 : Buffer.length);
			if (Len < 2)
			{
				sslSendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adHandshakeFailure);
				doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adHandshakeFailure), true, false);
				doCloseConnection(TSBCloseReason.crError);
				return;
			}
			// The layout is a 2-byte big-endian modulus length and the modulus, then a 2-byte
			// exponent length and the exponent, then the signature over everything before Offset.
			ModulusSize = (int) ((Buffer[0] & 0xFF) << 8) | ((Buffer[1] & 0xFF));
			if (Len - 2 < ModulusSize)
				ModulusSize = 0;
			else
			{
				Modulus = (byte[]) system.fpc_setlength_dynarr_generic(Modulus, new byte[ModulusSize],false, true);
				SBUtils.sbMove(Buffer, 2, Modulus, 0, ModulusSize);
			}
			// The exponent length prefix at 2 + ModulusSize needs ModulusSize + 4 bytes in the
			// buffer.
			if (Len - 4 < ModulusSize)
			{
				sslSendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adHandshakeFailure);
				doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adHandshakeFailure), true, false);
				doCloseConnection(TSBCloseReason.crError);
				return;
			}
			ExponentSize = (int) ((Buffer[2 + ModulusSize] & 0xFF) << 8) | ((Buffer[2 + ModulusSize + 1] & 0xFF));
			if (Len - ModulusSize - 4 < ExponentSize)
				ExponentSize = 0;
			else
			{
				Exponent = (byte[]) system.fpc_setlength_dynarr_generic(Exponent, new byte[ExponentSize],false, true);
				SBUtils.sbMove(Buffer, ModulusSize + 4, Exponent, 0, ExponentSize);
			}
			Offset = ExponentSize + ModulusSize + 4;
			try {
				FRSAParams.loadPublic(Modulus, 0, ModulusSize, Exponent, 0, ExponentSize);
				B1 = ssl3ValidateKeyExchangeSignature(Buffer, 0, Offset, Buffer, Offset, Len - Offset);
				// A failed signature is raised as an error so that it takes the same fatal alert
				// path as a failure while loading the key.
				if (!B1)
					throw new EObnoRixError("");
			}
			catch ( Exception e ) 
			{
				// Exceptions the default handler claims are rethrown. Every other failure becomes
				// a fatal handshake alert and closes the connection.
				if (SBUtils.defaultExceptionHandler( e ))
					throw e;
				sslSendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adHandshakeFailure);
				doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adHandshakeFailure), true, false);
				doCloseConnection(TSBCloseReason.crError);
			}
		}
		finally 
		{
			byte[][] ref = new byte[][] { Modulus };
			SBUtils.releaseArray(ref);
			Modulus = ref[0];
			byte[][] ref1 = new byte[][] { Exponent };
			SBUtils.releaseArray(ref1);
			Exponent = ref1[0];
		}
	}

	protected final void sslParsePSKKeyExchange(byte[] Buffer)
	{
		int HintLen = 0;
		boolean Success = false;
		int Len = 0;
		Len = ((Buffer) == null ? 0 : Buffer.length);
		Success = false;
		if (Len >= 2)
		{
			// The hint is a 2-byte big-endian length and its bytes. A zero length gives an empty
			// hint and still succeeds, and bytes past the hint are ignored.
			HintLen = (int) ((Buffer[0] & 0xFF) << 8) | ((Buffer[1] & 0xFF));
			if (Len - 2 >= HintLen)
			{
				FPSKIdentityHint = (byte[]) system.fpc_setlength_dynarr_generic(FPSKIdentityHint, new byte[HintLen],false, true);
				SBUtils.sbMove(Buffer, 2, FPSKIdentityHint, 0, FPSKIdentityHint == null ? 0 : FPSKIdentityHint.length);
				Success = true;
			}
		}
		// A buffer shorter than 2 bytes, or a hint length running past the buffer, is a fatal
		// handshake failure.
		if (!Success)
		{
			sslSendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adHandshakeFailure);
			doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adHandshakeFailure), true, false);
			doCloseConnection(TSBCloseReason.crError);
		}
	}

	static TSBDigestAlgorithm[] isCipherSuiteSupportedByCryptoProvider$$250$SBSSLDigestAlgorithms;
	static int[] isCipherSuiteSupportedByCryptoProvider$$250$SBSBBDigestAlgorithms;
	static TSBEncryptAlgorithm[] isCipherSuiteSupportedByCryptoProvider$$250$SBSSLEncryptionAlgorithms;
	static int[] isCipherSuiteSupportedByCryptoProvider$$250$SBSBBEncryptionAlgorithms;
	static int[] isCipherSuiteSupportedByCryptoProvider$$250$SBSBBEncryptionAlgorithmModes;
	static TSBKeyExchangeAlgorithm[] isCipherSuiteSupportedByCryptoProvider$$250$SBSSLKeyExchangeAlgorithms;
	static int[] isCipherSuiteSupportedByCryptoProvider$$250$SBSBBKeyExchangeAlgorithms;
	static TSBSignatureAlgorithm[] isCipherSuiteSupportedByCryptoProvider$$250$SBSSLSignatureAlgorithms;
	static int[] isCipherSuiteSupportedByCryptoProvider$$250$SBSBBSignatureAlgorithms;
}
