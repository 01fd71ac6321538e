package ObnoRix.SSLClient;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElHMACKeyMaterial;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.SSLCommon.TElSSLClass;
import ObnoRix.SSLCommon.TSBAlertDescription;
import ObnoRix.SSLCommon.TSBAlertLevel;
import ObnoRix.SSLCommon.TSBCloseReason;
import ObnoRix.SSLCommon.TSSL3ContentType;
import org.freepascal.rtl.system;

public class TElSSLClient extends TElSSLClass
{

	protected byte[] FOutBuffer;
	protected byte[] FByteHandshakeBuffer;
	protected int FByteHandshakeBufferIndex;
	protected TSSL3CipherSuite[] FTLS1CipherSuites;
	protected TSSL3CipherSuite FTLS1CurrentCipherSuite;

	protected final byte[] tls1PSHA(byte[] Secret, byte[] Seed, int Bytes)
	{
		byte[] result = new byte[0];
		byte[] A1 = new byte[0];
		byte[] TmpD = new byte[0];
		int Cnt = 0;
		int i;
		TElHashFunction HF = null;
		TElHMACKeyMaterial KM = null;
		try
		{
		/*
		 P_SHA1(secret,seed,?) =
		 HMAC_SHA1(secret, A(1)+seed) +
		 HMAC_SHA1(secret, A(2)+seed) +
		 ...
		 where + indicates concatenation.
		
		 A(0) = seed
		 A(i) = HMAC_SHA1(secret, A(i-1))
		*/
		
		Cnt = (Bytes - 1) / 20 + 1;
		result = new byte[Cnt * 20];
		KM = new TElHMACKeyMaterial(null);
		KM.setKey(Secret);
		HF = new TElHashFunction(29441, KM);
		HF.update(Seed);
		// A1 now holds A(1). Each pass emits HMAC(A(i) + seed) and then advances A1 to A(i+1).
		A1 = HF.finish();
		for (i = 0; i <= (Cnt - 1); i++)
		{
			// Reset before each new HMAC so the digest covers only this block's input.
			HF.reset();
			HF.update(A1);
			HF.update(Seed);
			TmpD = HF.finish();
			SBUtils.sbMove(TmpD, 0, result, i * 20, 20);
			HF.reset();
			HF.update(A1);
			A1 = HF.finish();
		}
		SBUtils.freeAndNil(new Object[] { HF });
		SBUtils.freeAndNil(new Object[] { KM });
		
		} finally {
		SBUtils.releaseArray(new byte[][] { A1 });
		SBUtils.releaseArray(new byte[][] { TmpD });
		}
		return result;
	}

	protected final byte[] tls1PHash(int Alg, byte[] Secret, byte[] Seed, int Bytes)
	{
		byte[] result = new byte[0];
		byte[] A1 = new byte[0];
		byte[] TmpD = new byte[0];
		int Cnt;
		int i;
		TElHashFunction HF = null;
		TElHMACKeyMaterial KM = null;
		int HmacAlg, DigestLen;
		HmacAlg = SBConstants.getHMACAlgorithmByHashAlgorithm(Alg);
		// Hash algorithms with no HMAC mapping report an error, close the connection and return an
		// empty array.
		if (HmacAlg != 32767)
		{
			try
			{
				DigestLen = TElHashFunction.getDigestSizeBits(TElHashFunction.class, Alg, null) >>> 3;
				// Same rounding as tls1PSHA. With a 32-byte digest, Bytes = 48 gives Cnt = 2 and a
				// 64-byte result.
				Cnt = (Bytes - 1) / DigestLen + 1;
				result = new byte[DigestLen * Cnt];
				KM = new TElHMACKeyMaterial(null);
				KM.setKey(Secret);
				HF = new TElHashFunction(HmacAlg, KM);
				HF.update(Seed);
				A1 = HF.finish();
				for (i = 0; i <= (Cnt - 1); i++)
				{
					HF.reset();
					HF.update(A1);
					HF.update(Seed);
					TmpD = HF.finish();
					SBUtils.sbMove(TmpD, 0, result, i * DigestLen, DigestLen);
					HF.reset();
					HF.update(A1);
					A1 = HF.finish();
				}
				SBUtils.freeAndNil(new Object[] { HF });
				SBUtils.freeAndNil(new Object[] { KM });
			
			} finally {
				SBUtils.releaseArray(new byte[][] { A1 });
				SBUtils.releaseArray(new byte[][] { TmpD });
			}
		}
		else
		{
			// no HMAC algorithm for the requested hash
			doError(73731, true, false);
			doCloseConnection(TSBCloseReason.crError);
			return result;
		}
		return result;
	}

	protected final byte[] tls1PRF(byte[] Secret, byte[] Lab, byte[] Seed, int Bytes)
	{
		byte[] result = new byte[0];
		int i;
		int L;
		byte[] S1 = new byte[0];
		byte[] S2 = new byte[0];
		byte[] H1 = new byte[0];
		byte[] H2 = new byte[0];
		byte[] TmpBuf = new byte[0];
		try
		{
		// A request for zero bytes returns an empty array without touching the secret.
		if (Bytes == 0)
		{
			result = SBUtils.emptyArray();
			return result;
		}
		
		if (super.FVersion == 16)
		{
			// PRF based on the hash algorithm of the current cipher suite
			TmpBuf = SBUtils.sbConcatArrays(Lab, Seed);
			result = tls1PHash(FTLS1CurrentCipherSuite.PRFHashAlgorithm, Secret, TmpBuf, Bytes);
			// tls1PHash returns whole digests, so the result is trimmed to exactly Bytes.
			result = SBUtils.cloneArray(result, 0, Bytes);
		}
		else
		{
			// split secret 
			L = (new Double(Math.ceil((float)(Secret != null ? Secret.length : 0) * (float)(0.5)))).intValue();
			S1 = new byte[L];
			SBUtils.sbMove(Secret, 0, S1, 0, L);
			S2 = new byte[L];
			SBUtils.sbMove(Secret, (Secret != null ? Secret.length : 0) - L, S2, 0, L);
			TmpBuf = SBUtils.sbConcatArrays(Lab, Seed);
			H1 = tls1PMD5(S1, TmpBuf, Bytes);
			H2 = tls1PSHA(S2, TmpBuf, Bytes);
			result = new byte[Bytes];
			for (i = 0; i <= Bytes - 1; i++)
				result[i] = (byte)(H2[i] & 0xff ^ H1[i] & 0xff);
		}
		} finally {
			SBUtils.releaseArray(new byte[][] { S1 });
			SBUtils.releaseArray(new byte[][] { S2 });
			SBUtils.releaseArray(new byte[][] { H1 });
			SBUtils.releaseArray(new byte[][] { H2 });
			SBUtils.releaseArray(new byte[][] { TmpBuf });
		}
		return result;
	}

	protected final void tls1AddToHash(byte[] Header, byte[] Buffer)
	{
		int i;
		int HLen = 0, Len = 0;
		HLen = Header != null ? Header.length : 0;
		Len = Buffer != null ? Buffer.length : 0;
		// Header and body are appended only if both fit. Otherwise nothing is copied and the index
		// stays unchanged.
		if ((FByteHandshakeBuffer != null ? FByteHandshakeBuffer.length : 0) >= Len + FByteHandshakeBufferIndex + HLen)
		{
			for (i = 0; i <= HLen - 1; i++)
				FByteHandshakeBuffer[FByteHandshakeBufferIndex + i] = (byte)(Header[i] & 0xff);
			for (i = 0; i <= Len - 1; i++)
				FByteHandshakeBuffer[FByteHandshakeBufferIndex + i + HLen] = (byte)(Buffer[i] & 0xff);
			FByteHandshakeBufferIndex += HLen + Len;
		}
		return;
	}

	protected final void tls1AddToHash(byte[] Buffer)
	{
		// Data that would overflow the buffer is dropped whole and the index is not advanced.
		if ((FByteHandshakeBuffer != null ? FByteHandshakeBuffer.length : 0) >= FByteHandshakeBufferIndex + (Buffer != null ? Buffer.length : 0))
		{
			SBUtils.sbMove(Buffer, 0, FByteHandshakeBuffer, FByteHandshakeBufferIndex, Buffer != null ? Buffer.length : 0);
			FByteHandshakeBufferIndex += Buffer != null ? Buffer.length : 0;
		}
	}

	protected final void tls1AddCipherSuite(byte b1, byte b2)
	{
		short B1, B2;
		B1 = (short)(b1 & 0xff);
		B2 = (short)(b2 & 0xff);
		int Count = FTLS1CipherSuites != null ? FTLS1CipherSuites.length : 0;
		TSSL3CipherSuite[] NewSuites = new TSSL3CipherSuite[Count + 1];
		system.fpc_initialize_array_record(NewSuites, 0, new TSSL3CipherSuite());
		// Grows the list by one slot. The suite is copied into the new last slot, so suites keep
		// the order they were added in.
		FTLS1CipherSuites = (TSSL3CipherSuite[])system.fpc_setlength_dynarr_jrecord(FTLS1CipherSuites, NewSuites, false);
		tls1GetCipherSuite((byte)B1, (byte)B2).fpcDeepCopy(FTLS1CipherSuites[Count]);
	}
	
	protected final void tls1SendAlert(TSBAlertLevel AlertLevel, TSBAlertDescription AlertDescription)
	{

		// The alert level goes at offset 5 and the description at offset 6. A non-zero level
		// ordinal is sent as 2 (fatal), otherwise 1 (warning).
		if (AlertLevel.fpcOrdinal() != 0)
			FOutBuffer[5] = 2;
		else
			FOutBuffer[5] = 1;
		switch (AlertDescription.fpcOrdinal())
		{
			case 0:
			{ // close notify 
				FOutBuffer[6] = 0;
				break;
			}
			case 1:
			{ // unexpected message 
				FOutBuffer[6] = 10;
				break;
			}
			case 2:
			{ // bad record mac 
				FOutBuffer[6] = 20;
				break;
			}
			case 3:
			{ // decryption failed 
				FOutBuffer[6] = 21;
				break;
			}
			case 4:
			{ // record overflow 
				FOutBuffer[6] = 22;
				break;
			}
			case 5:
			{ // decompression failure 
				FOutBuffer[6] = 30;
				break;
			}
			case 6:
			{ // handshake failure 
				FOutBuffer[6] = 40;
				break;
			}
			case 7:
			{ // no certificate (ssl3 only) 
				FOutBuffer[6] = 41;
				break;
			}
			case 8:
			{ // bad certificate 
				FOutBuffer[6] = 42;
				break;
			}
			case 9:
			{ // unsupported certificate 
				FOutBuffer[6] = 43;
				break;
			}
			case 10:
			{ // certificate revoked 
				FOutBuffer[6] = 44;
				break;
			}
			case 11:
			{ // expired 
				FOutBuffer[6] = 45;
				break;
			}
			case 12:
			{ // unknown 
				FOutBuffer[6] = 46;
				break;
			}
			case 13:
			{ // illegal parameter 
				FOutBuffer[6] = 47;
				break;
			}
			case 14:
			{ // unknown ca 
				FOutBuffer[6] = 48;
				break;
			}
			case 15:
			{ // access denied 
				FOutBuffer[6] = 49;
				break;
			}
			case 16:
			{ // decode error 
				FOutBuffer[6] = 50;
				break;
			}
			case 17:
			{ // decrypt error 
				FOutBuffer[6] = 51;
				break;
			}
			case 18:
			{ // export restriction 
				FOutBuffer[6] = 60;
				break;
			}
			case 19:
			{ // protocol version 
				FOutBuffer[6] = 70;
				break;
			}
			case 20:
			{ // insufficient security 
				FOutBuffer[6] = 71;
				break;
			}
			case 21:
			{ // internal error 
				FOutBuffer[6] = 80;
				break;
			}
			case 22:
			{ // user cancelled 
				FOutBuffer[6] = 90;
				break;
			}
			case 23:
			{ // no renegotiation 
				FOutBuffer[6] = 100;
				break;
			}
			case 24:
			{ // unsupported extension 
				FOutBuffer[6] = 110;
				break;
			}
			// Ordinal 25 has no case and falls through to internal error, like any other unlisted
			// value.
			case 26:
			{ // inappropriate fallback 
				FOutBuffer[6] = 86;
				break;
			}
			default:
			{ // internal error 
				FOutBuffer[6] = 80;
			}
		}
		tls1SendEncrypted(TSSL3ContentType.ctAlert, 2, 0);
		// Only a warning-level close notify closes the connection here, and only when option bit 1
		// is clear.
		if (!((getOptions() & 1) != 0) && (AlertLevel.fpcOrdinal() == 0)
			&& (AlertDescription.fpcOrdinal() == 0))
		{
			doCloseConnection(TSBCloseReason.crClose);
		}
	}

}
