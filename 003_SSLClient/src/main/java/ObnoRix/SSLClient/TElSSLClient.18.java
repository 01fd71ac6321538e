package ObnoRix.SSLClient;
import ObnoRix.Base.SBRandom;
import ObnoRix.Base.SBUtils;
import ObnoRix.SSLCommon.TElClientSSLExtensions;
import ObnoRix.SSLCommon.TElCustomSSLExtensions;
import ObnoRix.SSLCommon.TElSSLClass;
import ObnoRix.SSLCommon.TSSL3ContentType;
import ObnoRix.SSLCommon.TSSL3HandshakeType;
import org.freepascal.rtl.system;

public class TElSSLClient extends TElSSLClass
{
	protected byte[] FOutBuffer;
	protected long FTLS1ClientSeqNum;
	protected byte[] FTLS1ClientRandom;
	protected byte[] FTLS1SessionID;
	protected TSSL3CipherSuite[] FTLS1CipherSuites;
	protected TSSL3CipherSuite FTLS1CurrentCipherSuite;
	protected TSSL3CipherSuite FTLS1PrevCipherSuite;
	protected TSSL3State FTLS1State;

	protected boolean FSecureHandshake;
	protected boolean FRenegotiating;

	protected TElClientSSLExtensions  FExtensions;
	protected int FMaxFragmentLength;

	protected byte[] FDTLSCookie;
	protected byte[] FClientHelloCache;

	protected String FSRPUsername;
	protected byte[] FLastClientVerify;
	protected boolean FUseExtendedMasterSecret;

	protected final void tls1SendOnHandshakeLayer(TSSL3HandshakeType HandshakeType, byte [] Buffer)
	{
		int i = 0;

		byte[] TmpBuf  = new byte[0];
		try {
			if (FUseDTLS)
			{
				dtlsScheduleHandshakeMessage(HandshakeType, Buffer, 0, (Buffer != null) ? Buffer.length : 0);
			}
			else
			{
				i = 5;

				int Len = (Buffer != null) ? Buffer.length : 0;

				FOutBuffer[i] = (byte)(SBSSLClient.SSL3HandshakeTypes[HandshakeType.fpcOrdinal()] & 0xFF);
				// The length is a 24-bit big-endian field, e.g. Len 300 gives 0x00 0x01 0x2C.
				FOutBuffer[i + 1] = (byte)(((byte)(Len>>>16)) & 0xFF);

				byte b1 = (byte)(Len>>>8);
				b1 = (byte) (b1 & 0xFF);

				byte b2 = (byte)(Len & 0xff);
				b2 = (byte) (b2 & 0xFF);

				FOutBuffer[i + 2] = b1;
				FOutBuffer[i + 3] = b2;

				// For this handshake type nothing is hashed and no Buffer is passed on; the send
				// only gets the length Len + 4.
				if (HandshakeType.fpcOrdinal() != 9)
				{
					// a DTLS ClientHello sent without cookie is cached instead of being hashed
					if (HandshakeType.fpcOrdinal() == 1 && FUseDTLS && (FDTLSCookie == null || FDTLSCookie.length == 0))
					{
						FClientHelloCache = (byte[])system.fpc_setlength_dynarr_generic(FClientHelloCache, new byte[Len], false, true);
						SBUtils.sbMove(Buffer, 0, FClientHelloCache, 0, Len);
					}
					else
					{
						// The hash takes the 4-byte header and then the body, in that order; the
						// header copy also goes out as the first part of the record.
						TmpBuf =(byte[])system.fpc_setlength_dynarr_generic(TmpBuf, new byte[4], false, true);
						SBUtils.sbMove(FOutBuffer, i, TmpBuf, 0, 4);
						tls1AddToHash(TmpBuf);
						tls1AddToHash(Buffer);
					}

					if (!FSecureHandshake)
					{
						tls1SendOnRecordLayer(TSSL3ContentType.ctHandshake, TmpBuf, Buffer, 0);
					}
					else
					{
						tls1SendEncryptedHandshake(TmpBuf, Buffer, 0);
					}
				}
				else
				{
					tls1SendEncrypted(TSSL3ContentType.ctHandshake, Len + 4, 0);
				}
			}
		}
		finally
		{
			// The temporary buffer is released even when sending throws.
			SBUtils.releaseArray(new byte[][] { TmpBuf });
		}
	}

	protected final void tls1SendFragmented(TSSL3ContentType ContentType, byte[] Buffer1, byte[] Buffer2, 
		byte[] Buffer3, boolean Encrypted, int Epoch)
	{
		byte[] Buf = new byte[0];
		try {
			int Index, Len;

			// send all data
			int Size1 = (Buffer1 != null) ? Buffer1.length : 0;
			int Size2 = (Buffer2 != null) ? Buffer2.length : 0;
			int Size3 = (Buffer3 != null) ? Buffer3.length : 0;

			// Oversized data is joined and cut into records of at most FMaxFragmentLength, e.g.
			// 5000 bytes with a limit of 2048 go as 2048, 2048 and 904.
			if (Size1 + Size2 + Size3 > FMaxFragmentLength)
			{

				Len = Size1 + Size2 + Size3;

				Buf =(byte[])system.fpc_setlength_dynarr_generic(Buf, new byte[Len], false, true);

				SBUtils.sbMove(Buffer1, 0, Buf, 0, Size1);
				SBUtils.sbMove(Buffer2, 0, Buf, Size1, Size2);
				SBUtils.sbMove(Buffer3, 0, Buf, Size1 + Size2, Size3);
				Index = 0;

				while (Len > Index)
				{
					int ChunkLen = (int)SBUtils.min(Len - Index, FMaxFragmentLength);
					if (!Encrypted)
						tls1SendOnRecordLayer(ContentType, SBUtils.cloneArray(Buf, Index, ChunkLen), Epoch);
					else
						tls1SendEncrypted(ContentType, SBUtils.cloneArray(Buf, Index, ChunkLen), Epoch);
					Index += ChunkLen;
				}
			}
			else if (!Encrypted)
			{
				// The overload is picked by the last non-empty buffer, so an empty Buffer2 is
				// still passed when Buffer3 has data.
				if (Size3 != 0)
					tls1SendOnRecordLayer(ContentType, Buffer1, Buffer2, Buffer3, Epoch);
				else
				{
					if (Size2 != 0)
						tls1SendOnRecordLayer(ContentType, Buffer1, Buffer2, Epoch);
					else
						tls1SendOnRecordLayer(ContentType, Buffer1, Epoch);
				}
			}
			else
			{
				// Encrypted data that fits goes as one record per non-empty buffer, not as one
				// joined record.
				if (Size1 > 0)
					tls1SendEncrypted(ContentType, Buffer1, Epoch);

				if (Size2 > 0)
					tls1SendEncrypted(ContentType, Buffer2, Epoch);

				if (Size3 > 0)
					tls1SendEncrypted(ContentType, Buffer3, Epoch);
			}
		}
		finally
		{
			SBUtils.releaseArray(new byte[][] { Buf });
		}
	}

	protected final void tls1SendOnChangeCipherSpecLayer()
	{
		int Index, Len = 0;

		// A DTLS record header is 13 bytes, a TLS one 5.
		if (!FUseDTLS)
			Index = 5;
		else
			Index = 13;

		FTLS1State =(TSSL3State)TSSL3State.st3ClientChangeCipherSpecSent;
		if (!FSecureHandshake && !FUseDTLS)
			FTLS1ClientSeqNum = -1;

		FOutBuffer[0] = 1;
		if (!FUseDTLS)
		{
			if (!FSecureHandshake)
				tls1SendOnRecordLayer(TSSL3ContentType.ctChangeCipherSpec, SBUtils.getByteArrayFromByte(((byte)(1))), 0);
			else
			{
				byte b = (byte) (FOutBuffer[0] & 0xFF);
				FOutBuffer[Index] = b;
				tls1SendEncrypted(TSSL3ContentType.ctChangeCipherSpec, 1, 0);
			}
		}
		else
		{
			// With option bit 2 set, the message carries 3 bytes: a zero and the low 8 bits of
			// FDTLSHandshakeMessageSeq.
			if ((getOptions() & 2) != 2)
				Len = 1;
			else
			{
				FOutBuffer[1] = 0;
				FOutBuffer[2] = (byte) (FDTLSHandshakeMessageSeq & 255);
				Len = 3;
			}
			dtlsScheduleChangeCipherSpecMessage(FOutBuffer, 0, Len);
		}

	}

	protected final void tls1SendClientHello(boolean PreserveRandom)
	{
		byte [] TmpBuf = new byte[0];
		try {
			int i, Dt, i1;
			int ofs = 0;
			int SIDSize, CookieSize, ComprLen, ExtensionLen;
			boolean IncludeRenegSCSV, IncludeFallbackSCSV;			
			int CSSectionLen, SCSVLen, SCSVIdx;
			boolean Found;
			
			IncludeRenegSCSV = false;
			IncludeFallbackSCSV = false;
			// In a first handshake the renegotiation info is empty; in a secure handshake it
			// carries FLastClientVerify.
			if (((getVersions() & 1) == 0) && ((getVersions() & 2) == 0))
			{
				int ramOrd = FRenegotiationAttackPreventionMode.fpcOrdinal();
				if (ramOrd != 1 && ramOrd != 2)
					((TElCustomSSLExtensions)FExtensions).getRenegotiationInfo().setEnabled(false);		
				else
				{
					((TElCustomSSLExtensions)FExtensions).getRenegotiationInfo().setEnabled(true);						
					if (!FSecureHandshake)
					{
						((TElCustomSSLExtensions)FExtensions).getRenegotiationInfo().setInfo(SBUtils.emptyArray());
						if (((TElCustomSSLExtensions)FExtensions).getRenegotiationInfo().getUseSignalingCipherSuite())
							IncludeRenegSCSV = true;
					}
					else
						((TElCustomSSLExtensions)FExtensions).getRenegotiationInfo().setInfo(FLastClientVerify);
				}
			}
			
			// send signature_algorithms for the matching versions unless the options turn it off
			{
				if (((getVersions() & 1) == 0) &&
					(((getVersions() & 8) == 8) || ((getVersions() & 0x10) == 0x10)) &&
					(getOptions() & 0x40) != 0x40) 
				
				{
					((TElCustomSSLExtensions)FExtensions).getSignatureAlgorithms().enableAllSupported();
					((TElCustomSSLExtensions)FExtensions).getSignatureAlgorithms().setEnabled(true);
				}
			}
			
			if (FExtensions.getFallbackConnection())
				IncludeFallbackSCSV = true;
			
			{
				// A null username counts as empty and turns SRP off.
				int srpLen = (FSRPUsername == null) ? 0 : FSRPUsername.length();
				if (srpLen <= 0)
					((TElCustomSSLExtensions)FExtensions).getSRP().setEnabled(false);
				else
				{
					((TElCustomSSLExtensions)FExtensions).getSRP().setEnabled(true);
					((TElCustomSSLExtensions)FExtensions).getSRP().setName(FSRPUsername);
				}				
			}							
			
			// the EC extensions stay only if an enabled suite uses one of the matching key exchanges
			Found = false;

			// The scan covers entries 0 to 228, so both suite tables need at least 229 entries.
			i = -1;
			do
			{
				i++;
				int exOrd = SBSSLClient.TLS1SuitesExchanges[i].fpcOrdinal();
				if (getCipherSuite(SBSSLClient.TLS1Suites[i]) && exOrd >= 9 && exOrd <= 14)
				{
					Found = true;
					break;
				}
			} while (i < 228);
			if (!Found)
			{
				((TElCustomSSLExtensions)FExtensions).getECCurves().setEnabled(false);
				((TElCustomSSLExtensions)FExtensions).getECPoints().setEnabled(false);
			}

			if (FSecureHandshake )
			{
				FTLS1CurrentCipherSuite .fpcDeepCopy( FTLS1PrevCipherSuite );
			}

			if (!FUseDTLS)
			{
				// 9 is the 5-byte record header plus the 4-byte handshake header that
				// tls1SendOnHandshakeLayer writes at offset 5, so the body built here is not
				// overwritten by that header.
				ofs  = 9;  
			}
			else
			{
				ofs = 17;  
			}

			FOutBuffer[ofs ] = (byte) FSSLVersion.Major;
			FOutBuffer[ofs  + 1] = (byte) FSSLVersion.Minor;
			FClientMaxVersion.Major = FSSLVersion.Major;
			FClientMaxVersion.Minor = FSSLVersion.Minor;

			// fill in random

			if (!PreserveRandom)
			{
				// Bytes 4 to 31 are random; bytes 0 to 3 then get the seconds count big-endian,
				// e.g. 0x01020304 gives 01 02 03 04.
				int i2 = 3;

				do
				{
					i2++;
					i1 = (SBRandom.sbRndGenerate(0)&0xff);
					
					FTLS1ClientRandom[i2] = (byte) i1;
					FOutBuffer[ofs  + 2 +i2] = (byte) FTLS1ClientRandom[i2];

				} while (i2 < 31); 

				Dt = SBSSLClient.getSecondsCount();
				FTLS1ClientRandom[0] = (byte)(byte)(Dt>>>24);
				FTLS1ClientRandom[1] = (byte)(byte)(Dt>>>16);
				FTLS1ClientRandom[2] = (byte)(byte)(Dt>>>8);
				FTLS1ClientRandom[3] = (byte)(byte)(Dt);

				SBUtils.sbMove(FTLS1ClientRandom, 0, FOutBuffer, ofs + 2, 4);
			}
			else
			{
				SBUtils.sbMove(FTLS1ClientRandom, 0, FOutBuffer, ofs + 2, 32);
			}

			// fill ID

			SIDSize = 0;

			// A session ID is offered only when renegotiating; its length byte holds the low 8
			// bits of the array length.
			if (!FRenegotiating)
			{
				FOutBuffer[ofs + 34] = 0;
			}
			else
			{
				FOutBuffer[ofs + 34] = (byte) ((FTLS1SessionID !=null ? FTLS1SessionID.length : 0) & 0xFF);

				for (int i5 = 0; i5 <= (FTLS1SessionID !=null ? FTLS1SessionID.length : 0) - 1; i5++)
				{
					FOutBuffer[ofs + 35 + i5] = (byte) FTLS1SessionID[i5];
				}

				SIDSize = (FTLS1SessionID !=null ? FTLS1SessionID.length : 0);
			}

			// A cached ClientHello from an earlier attempt is dropped with every new one.
			FClientHelloCache = SBUtils.emptyArray();

			if (!FUseDTLS)
			{
				CookieSize = 0;
			}
			else
			{
				// save cookie
				CookieSize = (FDTLSCookie !=null ? FDTLSCookie.length : 0);
				FOutBuffer[ofs + 35 + SIDSize] = (byte) (CookieSize & 0xFF);
				SBUtils.sbMove(FDTLSCookie, 0, FOutBuffer, ofs + 36 + SIDSize, CookieSize);

				// From here on CookieSize counts the cookie's length byte too, so every later
				// offset stays right; without DTLS the field is absent and it stays 0.
				CookieSize++; // + 1
			}
			// and SCSV   
			SCSVLen = 0;
			if (IncludeRenegSCSV)
				SCSVLen += 2;
			
			if (IncludeFallbackSCSV)
				SCSVLen += 2;
			// Each suite takes 2 bytes and each SCSV adds 2, e.g. 10 suites plus one SCSV give 22,
			// written as 0x00 0x16.
			CSSectionLen = (FTLS1CipherSuites !=null ? FTLS1CipherSuites.length : 0)<<1;				

			// cipher suites
			FOutBuffer[CookieSize + SIDSize + ofs + 35] = (byte) ((CSSectionLen+ SCSVLen) >>> 8);
			FOutBuffer[CookieSize + SIDSize + ofs + 36] = (byte) ((CSSectionLen+ SCSVLen) & 0xFF);

			for (i1 = 0; i1 <= (FTLS1CipherSuites !=null ? FTLS1CipherSuites.length : 0) - 1; i1++)
			{
				FOutBuffer[CookieSize + SIDSize + ofs + 37 + (i1<<1)] = (byte) (FTLS1CipherSuites[i1].First&0xFF);
				FOutBuffer[CookieSize + SIDSize + ofs + 37 + (i1<<1) + 1] = (byte) (FTLS1CipherSuites[i1].Second&0xFF);
			}
			// Put the SCSVs
			SCSVIdx = 0;
			if (IncludeRenegSCSV)
			{
				// 0x00 0xFF is the empty renegotiation info SCSV and 0x56 0x00 the fallback SCSV.
				FOutBuffer[CSSectionLen + CookieSize + SIDSize + ofs + 37 + SCSVIdx] = (byte)(byte) 0x00;
				FOutBuffer[CSSectionLen + CookieSize + SIDSize + ofs + 37 + SCSVIdx + 1] = (byte) 0xFF;
				SCSVIdx += 2;
			}
			if (IncludeFallbackSCSV)
			{
				FOutBuffer[CSSectionLen + CookieSize + SIDSize + ofs + 37 + SCSVIdx] = (byte)(byte) 0x56;
				FOutBuffer[CSSectionLen + CookieSize + SIDSize + ofs + 37 + SCSVIdx + 1] = (byte)(byte) 0x00;
				SCSVIdx += 2;
			}
			// From here on CSSectionLen includes the SCSVs, and the compression and extension
			// offsets below depend on that.
			CSSectionLen+= SCSVIdx;				

			// The first byte is the number of methods that follow.
			if (!FCompressionAlgorithms[0])
			{
				FOutBuffer[CSSectionLen + CookieSize + SIDSize + ofs + 37] = 2;
				FOutBuffer[CSSectionLen + CookieSize + SIDSize + ofs + 37 + 1] = 1;
				FOutBuffer[CSSectionLen + CookieSize + SIDSize + ofs + 37 + 2] = 0;

				ComprLen = 3;
			}
			else
			{
				FOutBuffer[CSSectionLen + CookieSize + SIDSize + ofs + 37] = 1;
				FOutBuffer[CSSectionLen + CookieSize + SIDSize + ofs + 37 + 1] = 0;
				ComprLen = 2;
			}

			if ((((getVersions() & 1) != 0) || ((getVersions() & 2) != 0)) && !FUseDTLS)
			{
				ExtensionLen = 0;
			}
			else
			{
				// send extensions

				ExtensionLen = 63488;

				// The renegotiation_info extension is left out only while the extensions are
				// written, because the signaling suite already carries it; line 450 turns it back
				// on.
				if (IncludeRenegSCSV)
					((TElCustomSSLExtensions)FExtensions).getRenegotiationInfo().setEnabled(false);
				
				{
					if (FUseExtendedMasterSecret)
					((TElCustomSSLExtensions)FExtensions).getExtendedMasterSecret().setEnabled(true);
				}
				
				{
					doExtensionsPrepared();
				}
				
				byte [][] V = new byte[1][];
				try {
					V[0] = TmpBuf;
					tls1WriteExtensions(V);
					TmpBuf = V[0];
				}
				finally
				{
					V[0] = null;
				}

				ExtensionLen = (TmpBuf !=null ? TmpBuf.length : 0);    // now returns length of extensions
				SBUtils.sbMove(TmpBuf, 0, FOutBuffer, ofs + 37 + CSSectionLen + SIDSize + CookieSize + ComprLen, ExtensionLen); 
				if (IncludeRenegSCSV)
					((TElCustomSSLExtensions)FExtensions).getRenegotiationInfo().setEnabled(true);
			}

			FTLS1State = TSSL3State.st3ClientHelloSent;

			if (FSecureHandshake )
			{
				FTLS1CurrentCipherSuite .fpcDeepCopy( FTLS1PrevCipherSuite );
			}

			// The body length is 37 fixed bytes (2 version, 32 random, 1 session ID length, 2
			// cipher suite length) plus the session ID, the cookie field, suites with SCSVs, the
			// compression list and the extensions.
			TmpBuf =(byte[]) system.fpc_setlength_dynarr_generic(TmpBuf, new byte[ExtensionLen + CookieSize + SIDSize + ComprLen + CSSectionLen + 37], false, true);
			SBUtils.sbMove(FOutBuffer, ofs, TmpBuf, 0, (TmpBuf!=null ? TmpBuf.length : 0));
			tls1SendOnHandshakeLayer(TSSL3HandshakeType.htClientHello, TmpBuf);
			}
		finally
		{
			SBUtils.releaseArray(new byte[][] { TmpBuf });
		}
		}

}
