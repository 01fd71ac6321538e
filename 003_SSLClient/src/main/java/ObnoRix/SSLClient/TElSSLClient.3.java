package ObnoRix.SSLClient;
import ObnoRix.Base.EObnoRixError;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElDHKeyMaterial;
import ObnoRix.Base.TElECKeyMaterial;
import ObnoRix.Base.TElSRPKeyMaterial;
import ObnoRix.Base.TElSRPPublicKeyCrypto;
import ObnoRix.SSLCommon.SBSSLCommon;
import ObnoRix.SSLCommon.TElSSLClass;
import ObnoRix.SSLCommon.TSBAlertDescription;
import ObnoRix.SSLCommon.TSBAlertLevel;
import ObnoRix.SSLCommon.TSBCloseReason;
import ObnoRix.SSLCommon.TSBKeyExchangeAlgorithm;
import org.freepascal.rtl.system;

/**
 * SSL/TLS client.
 */
public class TElSSLClient extends TElSSLClass {
  protected TElDHKeyMaterial FDHParams;
  protected TElSRPKeyMaterial FSRPParams;
  protected TElECKeyMaterial FECParams;
  protected byte[] FECKey;
  protected int FECCurve;
  protected byte[] FPSKIdentityHint;
	
  /**
   * Parses a DHE_PSK ServerKeyExchange: a 2-byte length-prefixed identity hint, then P, G and Ys,
   * each with a 2-byte big-endian length prefix.
   */
  protected final void sslParseDHEPSKKeyExchange(byte[] Buffer)
{
  byte[]  P = new byte[0];
  byte[]  G = new byte[0];
  byte[]  Y = new byte[0];
  int  PLen = 0;
  int  GLen = 0;
  int  YsLen = 0;
  int Len = 0;
  boolean Success = false;
  int HintLen = 0;
  int PSKPartLen = 0;
  
  try
{
	if (Buffer != null)
        Len = Buffer.length;
    else
        Len = 0;
	
	PLen = 0;
	GLen = 0;
	YsLen = 0;
	Success = false;
	PSKPartLen = 0;
    if (Len >= 2)
    {
    	// The hint length is big-endian. For example, 00 03 gives HintLen 3, so PSKPartLen is 5
    	// and P's length starts at offset 5.
    	HintLen = (((((int)Buffer[0]) & 0xFF) << 8) | (((int)Buffer[1]) & 0xFF));
    	if (Len - 2 >= HintLen)
    	{
    		// The hint is stored even if later fields fail. A zero HintLen gives an empty array
    		// and copies nothing.
    		FPSKIdentityHint = (byte[]) system.fpc_setlength_dynarr_generic(FPSKIdentityHint, new byte[HintLen], false, true);
			SBUtils.sbMove(Buffer, 2, FPSKIdentityHint, 0, (FPSKIdentityHint != null) ? FPSKIdentityHint.length : 0);
			PSKPartLen = HintLen + 2;
			Success = true;
    	}
    }
    
    // There must be at least two bytes left for P's length prefix.
    if (Success && (Len - PSKPartLen) < 2)
		Success = false;

    if (Success)
    {
		PLen = (((((int)Buffer[PSKPartLen]) & 0xFF) << 8) | (((int)Buffer[PSKPartLen + 1]) & 0xFF));
    
		if((Len - 2 - PSKPartLen) < PLen)
			{ PLen = 0; Success = false; }
		else
		{
			P = (byte[]) system.fpc_setlength_dynarr_generic(P, new byte[PLen], false, true);		
			SBUtils.sbMove(Buffer, PSKPartLen + 2, P, 0, PLen);
		}
    }

    // This checks that G's 2-byte length prefix lies inside the buffer after the hint and P.
    if (Success && (Len - 4 - PLen - PSKPartLen) < 0)
		Success = false;

    if (Success)
    {
		GLen = (((((int)Buffer[PSKPartLen + 2 + PLen]) & 0xFF) << 8) | (((int)Buffer[PSKPartLen + 3+PLen]) & 0xFF));
		if((Len - 4 - PLen - PSKPartLen) < GLen)
			{ GLen = 0; Success = false; }
		else
		{
			G = (byte[]) system.fpc_setlength_dynarr_generic(G, new byte[GLen], false, true);
			SBUtils.sbMove(Buffer, PSKPartLen + (4 + PLen), G, 0, GLen);
		}
    }

    // Same check for the length prefix of the server value Ys.
    if (Success && (Len - 6 - GLen - PLen - PSKPartLen) < 0)
		Success = false;

    if (Success)
    {
		YsLen = (((((int)Buffer[PSKPartLen + (4 + PLen + GLen)]) & 0xFF) << 8) | (((int)Buffer[PSKPartLen + (5 + PLen + GLen)]) & 0xFF));
		if((Len - 6 - GLen - PLen - PSKPartLen) < YsLen)
			{ YsLen = 0; Success = false; }
		else
		{
			Y = (byte[]) system.fpc_setlength_dynarr_generic(Y, new byte[YsLen], false, true);
			SBUtils.sbMove(Buffer, PSKPartLen + (6 + PLen + GLen), Y, 0, YsLen);
		}
    }

    // Any short or overrunning field ends the connection with a fatal handshake_failure alert. In
    // that case FDHParams is left unchanged.
    if (!Success)
	{
		sslSendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adHandshakeFailure);
		doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adHandshakeFailure), true, false);
		doCloseConnection(TSBCloseReason.crError);
	}
	else
		FDHParams.loadPublic(P, 0, PLen, G, 0, GLen, Y, 0, YsLen);
}
	finally 
	{
		// Each temporary array is wrapped in a one-element array so that releaseArray can write
		// back the reference, as a by-reference parameter would.
		byte[][] stackArray_1 = new byte[1][];
		system.fpc_initialize_array_dynarr(stackArray_1, 0);
		stackArray_1[0] = P;
		SBUtils.releaseArray(stackArray_1);
		P = stackArray_1[0];
		byte[][] stackArray_2 = new byte[1][];
		system.fpc_initialize_array_dynarr(stackArray_2, 0);
		stackArray_2[0] = G;
		SBUtils.releaseArray(stackArray_2);
		G = stackArray_2[0];
		byte[][] stackArray_3 = new byte[1][];
		system.fpc_initialize_array_dynarr(stackArray_3, 0);
		stackArray_3[0] = Y;
		SBUtils.releaseArray(stackArray_3);
		Y = stackArray_3[0];
	}
}

/**
 * Parses an ECDHE_PSK ServerKeyExchange: the identity hint, then EC parameters and point, then the
 * signature.
 */
protected final void sslParseECDHEPSKKeyExchange(byte[] Buffer)
{
  byte[]  ECDHParamsAndSigBuf = new byte[0];
  int Len = 0;
  boolean Success = false;
  int HintLen = 0;
  int PSKPartLen = 0;
  int ECDHParamsPartLen = 0;
  
	if (Buffer != null)
        Len = Buffer.length;
    else
        Len = 0;
	
	Success = false;
	PSKPartLen = 0;
	if (Len >= 2)
    {
    	HintLen = (((((int)Buffer[0]) & 0xFF) << 8) | (((int)Buffer[1]) & 0xFF));
    	if (Len - 2 >= HintLen)
    	{
    		FPSKIdentityHint = (byte[]) system.fpc_setlength_dynarr_generic(FPSKIdentityHint, new byte[HintLen], false, true);
			SBUtils.sbMove(Buffer, 2, FPSKIdentityHint, 0, (FPSKIdentityHint != null) ? FPSKIdentityHint.length : 0);
			PSKPartLen = HintLen + 2;
			Success = true;
    	}
    }
    
    if (!Success)
	{
		sslSendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adHandshakeFailure);
		doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adHandshakeFailure), true, false);
		doCloseConnection(TSBCloseReason.crError);
	}
	else
	{
		// The parser gets the bytes after the hint, so its return value counts from there. The
		// signature, though, is checked over the whole buffer from offset 0, which means the hint
		// is covered by it too.
		ECDHParamsAndSigBuf = SBUtils.cloneArray(Buffer, PSKPartLen, Len - PSKPartLen);
		// ValidateSignature is false because the parser would sign only the EC part. A zero result
		// means the EC part was not accepted, and then no signature check runs here.
		ECDHParamsPartLen = sslParseECKeyExchange(TSBKeyExchangeAlgorithm.kaECDHE_PSK, ECDHParamsAndSigBuf, false);
		if (ECDHParamsPartLen != 0)
			if (!ssl3ValidateKeyExchangeSignature(Buffer, 0, PSKPartLen + ECDHParamsPartLen,
				Buffer, PSKPartLen + ECDHParamsPartLen, Len - PSKPartLen - ECDHParamsPartLen))
			{
				sslSendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adHandshakeFailure);
				doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adHandshakeFailure), true, false);
				doCloseConnection(TSBCloseReason.crError);
			}
	}
}

/**
 * Parses EC curve parameters and the server's public point from Buffer into FECParams, FECCurve
 * and FECKey. Returns the bytes consumed, or 0 on failure.
 */
protected final int sslParseECKeyExchange(TSBKeyExchangeAlgorithm Kex, byte[] Buffer, boolean ValidateSignature)
{
  int result = 0;
  byte[]  B1 = new byte[0];
  byte[]  Tmp = new byte[0];
  int CurveType = 0;
  int N = 0;
  int i = 0;
  int ParamLen = 0;
  int Index = 0;
  int Tmp_N = 0;
  int Len = 0;
  int TlsCurve = 0;

	result = 0;
	
	try
	{
		if (Buffer != null)
            Len = Buffer.length;
        else
            Len = 0;
	
	// Fewer than 3 bytes returns 0 with no alert sent.
	if (Len < 3)
		return result;

	// Works on a private copy of Buffer.
	B1 = (byte[]) system.fpc_setlength_dynarr_generic(B1, new byte[Len], false, true);
	SBUtils.sbMove(Buffer, 0, B1, 0, Len);
	CurveType = B1[0] & 255;
	Index = 1;
	
	switch ((int) CurveType)
	{
	// Each explicit-curve field has a 1-byte length prefix, so no single field can exceed 255
	// bytes.
	case 1: // explicit prime curve
		{
			ParamLen = B1[Index] & 255;
			if (ParamLen + Index + 1 > Len)
				throw new EObnoRixError("");
			
			Tmp = (byte[]) system.fpc_setlength_dynarr_generic(Tmp, new byte[ParamLen], false, true);
			SBUtils.sbMove(B1, Index + 1, Tmp, 0, ParamLen);
			FECParams.setP(Tmp);
			Index = Index + ParamLen + 1;
            
            ParamLen = B1[Index] & 255;
			if (ParamLen + Index + 1 > Len)
				throw new EObnoRixError("");
			
			Tmp = (byte[]) system.fpc_setlength_dynarr_generic(Tmp, new byte[ParamLen], false, true);
			SBUtils.sbMove(B1, Index + 1, Tmp, 0, ParamLen);
			FECParams.setA(Tmp);
			Index = Index + ParamLen + 1;
            
            ParamLen = B1[Index] & 255;
			if (ParamLen + Index + 1 > Len)
				throw new EObnoRixError("");
			
			Tmp = (byte[]) system.fpc_setlength_dynarr_generic(Tmp, new byte[ParamLen], false, true);
			SBUtils.sbMove(B1, Index + 1, Tmp, 0, ParamLen);
			FECParams.setB(Tmp);
			Index = Index + ParamLen + 1;
            
            ParamLen = B1[Index] & 255;
			if (ParamLen + Index + 1 > Len)
				throw new EObnoRixError("");
			
			Tmp = (byte[]) system.fpc_setlength_dynarr_generic(Tmp, new byte[ParamLen], false, true);
			SBUtils.sbMove(B1, Index + 1, Tmp, 0, ParamLen);
			FECParams.setBase(Tmp);
			Index = Index + ParamLen + 1;
            
            ParamLen = B1[Index] & 255;
			if (ParamLen + Index + 1 > Len)
				throw new EObnoRixError("");
			
			Tmp = (byte[]) system.fpc_setlength_dynarr_generic(Tmp, new byte[ParamLen], false, true);
			SBUtils.sbMove(B1, Index + 1, Tmp, 0, ParamLen);
			FECParams.setN(Tmp);
			Index = Index + ParamLen + 1;
            
            ParamLen = B1[Index] & 255;
            if (ParamLen + Index + 1 > Len)
				throw new EObnoRixError("");
			
            Tmp = (byte[]) system.fpc_setlength_dynarr_generic(Tmp, new byte[ParamLen], false, true);
			SBUtils.sbMove(B1, Index + 1, Tmp, 0, ParamLen);
			// The cofactor must fit in 31 bits, so the shift loop below yields a non-negative int.
			// For example, the bytes 00 04 give 4.
			if (SBUtils.bufferBitCount(Tmp, 0, ParamLen) > 31)
				throw new EObnoRixError("");
			
			Index = Index + ParamLen + 1;
			
			N = 0;
			for (i = 0; i <= ((Tmp != null) ? Tmp.length : 0) - 1; i++)
				N = (N << 8) | ((int)Tmp[i] & 0xFF);
			FECParams.setH(N);

			break;
		}

	case 2: // explicit characteristic-2 curve
		{
			if (Index + 4 > Len)
				throw new EObnoRixError("");
			
			// The degree M is read with its first byte as the low byte, unlike the big-endian
			// lengths elsewhere.
			FECParams.setM((B1[Index] & 255) | ((B1[Index + 1] & 255) << 8));
			// When this byte is 2, two more exponents (K2, K3) follow. Otherwise both stay 0.
			Tmp_N = B1[Index + 2] & 255;
			ParamLen = B1[Index + 3] & 255;
			
			if (ParamLen + Index + 4 > Len)
				throw new EObnoRixError("");
			
			Tmp = (byte[]) system.fpc_setlength_dynarr_generic(Tmp, new byte[ParamLen], false, true);
			SBUtils.sbMove(B1, Index + 4, Tmp, 0, ParamLen);
			if (SBUtils.bufferBitCount(Tmp, 0, ParamLen) > 31)
				throw new EObnoRixError("");
			
			N = 0;
			for (i = 0; i <= ((Tmp != null) ? Tmp.length : 0) - 1; i++)
				N = (N << 8) | ((int)Tmp[i] & 0xFF);
			FECParams.setK1(N);
			
			Index = Index + ParamLen + 4;
			FECParams.setK2(0);
			FECParams.setK3(0);
			
			if (Tmp_N == 2)
			{
				ParamLen = B1[Index] & 255;
				Tmp = (byte[]) system.fpc_setlength_dynarr_generic(Tmp, new byte[ParamLen], false, true);
				if (ParamLen + Index + 1 > Len)
					throw new EObnoRixError("");
				
				SBUtils.sbMove(B1, Index + 1, Tmp, 0, ParamLen);
				if (SBUtils.bufferBitCount(Tmp, 0, ParamLen) > 31)
					throw new EObnoRixError("");
				
				N = 0;
				for (i = 0; i <= ((Tmp != null) ? Tmp.length : 0) - 1; i++)
					N = (N << 8) | ((int)Tmp[i] & 0xFF);
				FECParams.setK2(N);

				Index = Index + ParamLen + 1;
				ParamLen = B1[Index] & 255;
				if (ParamLen + Index + 1 > Len)
					throw new EObnoRixError("");
				
				Tmp = (byte[]) system.fpc_setlength_dynarr_generic(Tmp, new byte[ParamLen], false, true);
				SBUtils.sbMove(B1, Index + 1, Tmp, 0, ParamLen);
				if (SBUtils.bufferBitCount(Tmp, 0, ParamLen) > 31)
					throw new EObnoRixError("");
				
				N = 0;
				for (i = 0; i <= ((Tmp != null) ? Tmp.length : 0) - 1; i++)
					N = (N << 8) | ((int)Tmp[i] & 0xFF);
				FECParams.setK3(N);
				
				Index = Index + ParamLen + 1;
			}
			
			ParamLen = B1[Index] & 255;
            if (ParamLen + Index + 1 > Len)
				throw new EObnoRixError("");
			
            Tmp = (byte[]) system.fpc_setlength_dynarr_generic(Tmp, new byte[ParamLen], false, true);
			SBUtils.sbMove(B1, Index + 1, Tmp, 0, ParamLen);
			FECParams.setA(Tmp);
			Index = Index + ParamLen + 1;
            
            ParamLen = B1[Index] & 255;
            if (ParamLen + Index + 1 > Len)
				throw new EObnoRixError("");
			
            Tmp = (byte[]) system.fpc_setlength_dynarr_generic(Tmp, new byte[ParamLen], false, true);
			SBUtils.sbMove(B1, Index + 1, Tmp, 0, ParamLen);
			FECParams.setB(Tmp);
			Index = Index + ParamLen + 1;
            
            ParamLen = B1[Index] & 255;
            if (ParamLen + Index + 1 > Len)
				throw new EObnoRixError("");
			
            Tmp = (byte[]) system.fpc_setlength_dynarr_generic(Tmp, new byte[ParamLen], false, true);
			SBUtils.sbMove(B1, Index + 1, Tmp, 0, ParamLen);
			FECParams.setBase(Tmp);
			Index = Index + ParamLen + 1;
            
            ParamLen = B1[Index] & 255;
            if (ParamLen + Index + 1 > Len)
				throw new EObnoRixError("");
			
            Tmp = (byte[]) system.fpc_setlength_dynarr_generic(Tmp, new byte[ParamLen], false, true);
			SBUtils.sbMove(B1, Index + 1, Tmp, 0, ParamLen);
			FECParams.setN(Tmp);
			Index = Index + ParamLen + 1;
            
            ParamLen = B1[Index] & 255;
            if (ParamLen + Index + 1 > Len)
				throw new EObnoRixError("");
			
            Tmp = (byte[]) system.fpc_setlength_dynarr_generic(Tmp, new byte[ParamLen], false, true);
			SBUtils.sbMove(B1, Index + 1, Tmp, 0, ParamLen);
			if (SBUtils.bufferBitCount(Tmp, 0, ParamLen) > 31)
				throw new EObnoRixError("");
            
            Index = Index + ParamLen + 1;
			
			N = 0;
			for (i = 0; i <= ((Tmp != null) ? Tmp.length : 0) - 1; i++)
				N = (N << 8) | ((int)Tmp[i] & 0xFF);
			FECParams.setH(N);

			break;
		}

	case 3: // named curve
		{
			// Two big-endian bytes give the TLS curve id, which is mapped to the library's curve
			// constant. Explicit curves do not set FECCurve.
			TlsCurve = ((B1[Index] & 255) << 8) | (B1[Index + 1] & 255);
			FECCurve = SBSSLCommon.getCurveByTlsCurve(TlsCurve);
			Index = Index + 2;

			break;
		}

	default:
		{
			break;
		}

	}
	// Every curve type must leave at least one byte for the public point's length prefix. An
	// unknown curve type parses no parameters, so Index stays 1.
	if (Index >= Len)
		throw new EObnoRixError("");

	// The public point has a 1-byte length prefix.
	ParamLen = B1[Index] & 255;
	if (ParamLen + Index + 1 > Len)
		throw new EObnoRixError("");

	FECKey = (byte[]) system.fpc_setlength_dynarr_generic(FECKey, new byte[ParamLen], false, true);
	SBUtils.sbMove(B1, Index + 1, FECKey, 0, ParamLen);
	Index = Index + ParamLen + 1;

	// The result is the number of bytes the parameters and point take up. This is the span the
	// signature covers, and the signature bytes run from there to the end.
	result = Index;
	
	if (ValidateSignature)
		if (!ssl3ValidateKeyExchangeSignature(B1, 0, Index, B1, Index, Len - Index))
			throw new EObnoRixError(""); 


	}
	catch(Exception e)
	{
			// A true result from defaultExceptionHandler rethrows the exception. Any other
			// exception, including a failed bounds check, becomes a fatal handshake_failure and a
			// zero result.
			if (ObnoRix.Base.SBUtils.defaultExceptionHandler((e)))
			{
				throw e;
			}
			
			sslSendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adHandshakeFailure);
			doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adHandshakeFailure), true, false);
			doCloseConnection(TSBCloseReason.crError);
			result = 0;
	}
	finally 
	{
		byte[][] stackArray_140 = new byte[1][];
		system.fpc_initialize_array_dynarr(stackArray_140, 0);
		stackArray_140[0] = B1;
		SBUtils.releaseArray(stackArray_140);
		B1 = stackArray_140[0];
		byte[][] stackArray_148 = new byte[1][];
		system.fpc_initialize_array_dynarr(stackArray_148, 0);
		stackArray_148[0] = Tmp;
		SBUtils.releaseArray(stackArray_148);
		Tmp = stackArray_148[0];
	}
	
	return result;
}

/**
 * Parses an SRP ServerKeyExchange: N, g and B with 2-byte prefixes and s with a 1-byte prefix,
 * followed by the signature.
 */
protected final void sslParseSRPKeyExchange(byte[] Buffer)
{
  byte[]  N = new byte[0];
  byte[]  g = new byte[0];
  byte[]  s = new byte[0];
  byte[]  B1 = new byte[0];
  int Ptr = 0;
  int Read = 0;
  int KMLen = 0;
  int Len = 0;
  
	KMLen = 0;
	Ptr = 0;
	
	if (Buffer != null)
        Len = Buffer.length;
    else
        Len = 0;
	
	try
	{
		// A one-element array acts as an out parameter. Read receives the bytes consumed, prefix
		// included, so a 128-byte N gives 130.
		int[] intAsArray_N = {Read};
		N = SBSSLCommon.readLengthPrefixedArray(Buffer, Ptr, Len, 2, intAsArray_N);
        Read = intAsArray_N[0];
		// Primes shorter than 128 bytes (1024 bits) are rejected.
		if ((((N != null) ? N.length : 0) < 128))
			throw new EObnoRixError("SRP prime is too short");
		
		// option flag 0x20 requests that only trusted SRP primes are accepted
		if (((this.getOptions() & 0x20) == 0x20) && !isTrustedSRPPrime(N))
			throw new EObnoRixError("SRP prime is not trusted");
		
		Ptr +=  Read;
		Len -=  Read;
		// KMLen sums the bytes of the signed parameters. After the last field, Len holds only the
		// signature's length.
		KMLen +=  Read;
		int[] intAsArray_g = {Read};
		g = SBSSLCommon.readLengthPrefixedArray(Buffer, Ptr, Len, 2, intAsArray_g);
        Read = intAsArray_g[0];
		Ptr +=  Read;
		Len -=  Read;
		KMLen +=  Read;
		int[] intAsArray_s = {Read};
		s = SBSSLCommon.readLengthPrefixedArray(Buffer, Ptr, Len, 1, intAsArray_s);
        Read = intAsArray_s[0];
		Ptr +=  Read;
		Len -=  Read;
		KMLen +=  Read;
		int[] intAsArray_B = {Read};
		B1 = SBSSLCommon.readLengthPrefixedArray(Buffer, Ptr, Len, 2, intAsArray_B);
        Read = intAsArray_B[0];
		Ptr +=  Read;
		Len -=  Read;
		KMLen +=  Read;


	}
	catch(Exception e)
	{
		if (ObnoRix.Base.SBUtils.defaultExceptionHandler((e)))
		{
			throw e;
		}
		// Parse failures and rejected primes send insufficient_security, while a bad signature
		// sends handshake_failure.
		sslSendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adInsufficientSecurity);
		doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adInsufficientSecurity), true, false);
		doCloseConnection(TSBCloseReason.crError);
		return;
	}
	
	if (!ssl3ValidateKeyExchangeSignature(Buffer, 0, KMLen, Buffer, KMLen, Len))
	{
		sslSendAlert(TSBAlertLevel.alFatal, TSBAlertDescription.adHandshakeFailure);
		doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adHandshakeFailure), true, false);
		doCloseConnection(TSBCloseReason.crError);
		return;
	}
	
	// The values are loaded only after the signature check passes.
	FSRPParams.loadPublicValues(N, g, s, B1);
	
	
}

protected final boolean isTrustedSRPPrime(byte[] N)
{
  boolean result = false;
  
  result = TElSRPPublicKeyCrypto.isTrustedPrime(TElSRPPublicKeyCrypto.class, N);
  return result;
}


}
