package ObnoRix.SSLClient;
import ObnoRix.Base.SBRandom;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElRSAKeyMaterial;
import ObnoRix.Base.TElRSAPublicKeyCrypto;
import ObnoRix.Base.TElSymmetricCrypto;
import ObnoRix.Base.TSBRSAPublicKeyCryptoType;
import ObnoRix.SSLCommon.SBSSLCommon;
import ObnoRix.SSLCommon.TElSSLClass;
import ObnoRix.SSLCommon.TSBAlertDescription;
import ObnoRix.SSLCommon.TSBCloseReason;
import org.freepascal.rtl.system;

public class TElSSLClient extends TElSSLClass
{
	
	protected TElRSAKeyMaterial FRSAParams;
	
	
	protected TSSL2CipherSuite[] FSSL2ServerCipherSuites;
	protected byte[] FSSL2Challenge;

	
	protected byte[] FSSL2MasterKey;
	protected byte[] FSSL2InitVector;

	
	protected TSSL2CipherSuite FSSL2CurrentCipherSuite;
	protected TSSL2State FSSL2State;

	
	protected byte[] FSSL2SessionID;
	protected byte[] FSSL2ConnectionID;
	
	protected TElSymmetricCrypto FOutputCrypto;
	
	protected boolean FRenegotiating;

	
	protected byte[] FOutBuffer;
	
	protected TSSL2CipherSuite[] FSSL2ClientCipherSuites;
	
	protected int FSSL2ClientSequenceNumber;

	
	
	protected final void ssl2SendEncrypted(byte[] Buffer)
	{
		byte[] Buf = new byte[0];
		byte[] Mac = new byte[0];
		byte[] TmpBuf = new byte[0];
		int MacSize = 0;
		int AddedSize = 0;
		int Size = 0;
		try
		{
			Size = (Buffer != null ? Buffer.length : 0);
			if (!FOutputCrypto.getIsStreamCipher())
			{
				AddedSize = (FOutputCrypto.getBlockSize() - Size % FOutputCrypto.getBlockSize());
			}
			else
			{
				AddedSize = 0;
			}
			Buf = (byte[])system.fpc_setlength_dynarr_generic(Buf, new byte[Size + AddedSize], false, true);
			SBUtils.sbMove(Buffer, 0, Buf, 0, Size);
			SBRandom.sbRndGenerate(Buf, Size, AddedSize);
			Size += AddedSize;
			MacSize = 16;
			Mac = (byte[])system.fpc_setlength_dynarr_generic(Mac, new byte[MacSize], false, true);
			{
				final TSSL2SequenceNumberOwner arg3pass = TSSL2SequenceNumberOwner.snClient;
				final byte[][] arg4pass = new byte[1][];
				system.fpc_initialize_array_dynarr(arg4pass, 0);
				arg4pass[0] = Mac;
				ssl2CalcMACData(Buf, 0, Size, arg3pass, arg4pass);
				Mac = arg4pass[0];
			}
			MacSize = (Mac != null ? Mac.length : 0);
			TmpBuf = (byte[])system.fpc_setlength_dynarr_generic(TmpBuf, new byte[MacSize + Size], false, true);
			{
				final TElSymmetricCrypto obj1pass = FOutputCrypto;
				final byte[][] obj2pass = new byte[1][];
				system.fpc_initialize_array_dynarr(obj2pass, 0);
				obj2pass[0] = TmpBuf;
				MacSize = obj1pass.encryptUpdate(Mac, 0, MacSize, obj2pass, 0, MacSize);
				TmpBuf = obj2pass[0];
			}
			{
				final TElSymmetricCrypto obj1pass = FOutputCrypto;
				final byte[][] obj2pass = new byte[1][];
				system.fpc_initialize_array_dynarr(obj2pass, 0);
				obj2pass[0] = TmpBuf;
				Size = obj1pass.encryptUpdate(Buf, 0, Size, obj2pass, MacSize, Size);
				TmpBuf = obj2pass[0];
			}
			if (AddedSize == 0)
			{
				ssl2SendOnRecordLayer(SBUtils.cloneArray(TmpBuf, 0, MacSize), SBUtils.cloneArray(
						TmpBuf, MacSize, Size));
			}
			else
			{
				ssl2SendOnRecordLayer(SBUtils.cloneArray(TmpBuf, 0, MacSize), SBUtils.cloneArray(
						TmpBuf, MacSize, Size), SBUtils.emptyArray()
						, (byte)(AddedSize));
			}
		}
		finally
		{
			{
				final byte[][] arg2pass = new byte[1][];
				system.fpc_initialize_array_dynarr(arg2pass, 0);
				arg2pass[0] = Buf;
				SBUtils.releaseArray(arg2pass);
				Buf = arg2pass[0];
			}
			{
				final byte[][] arg2pass = new byte[1][];
				system.fpc_initialize_array_dynarr(arg2pass, 0);
				arg2pass[0] = Mac;
				SBUtils.releaseArray(arg2pass);
				Mac = arg2pass[0];
			}
			{
				final byte[][] arg2pass = new byte[1][];
				system.fpc_initialize_array_dynarr(arg2pass, 0);
				arg2pass[0] = TmpBuf;
				SBUtils.releaseArray(arg2pass);
				TmpBuf = arg2pass[0];
			}
		}
	}
	
	protected final void ssl2SendOnRecordLayer(byte[] Buffer1, byte[] Buffer2)
	{
		int Sum = 0;
		byte[] Header = new byte[0];
		try
		{
			Sum = ((Buffer1 != null ? Buffer1.length : 0) + (Buffer2 != null ? Buffer2.length : 0));
			// Increment the sequence number
			FSSL2ClientSequenceNumber += 1;
			Header = (byte[])system.fpc_setlength_dynarr_generic(Header, new byte[3-1], false, true);
			Header[0] = ((byte)(((Sum >>> 8) & 0x7F) | 0x80));
			Header[1] = (byte)(Sum & 0xFF);
			doSend(Header);
			doSend(Buffer1);
			doSend(Buffer2);
		}
		finally
		{
			{
				final byte[][] arg2pass = new byte[1][];
				system.fpc_initialize_array_dynarr(arg2pass, 0);
				arg2pass[0] = Header;
				SBUtils.releaseArray(arg2pass);
				Header = arg2pass[0];
			}
		}
	}
	
	protected final void ssl2SendOnRecordLayer(byte[] Buffer1, byte[] Buffer2, byte[] Buffer3, byte PadSize)
	{
		short Padding = (short)((int)PadSize & 0xFF);
		int Sum = 0;
		byte[] Header = new byte[0];
		try
		{
			Sum = 0;
			if ((Buffer1 != null ? Buffer1.length : 0) != 0)
			{
				Sum += (Buffer1 != null ? Buffer1.length : 0);
			}
			if ((Buffer2 != null ? Buffer2.length : 0) != 0)
			{
				Sum += (Buffer2 != null ? Buffer2.length : 0);
			}
			if ((Buffer3 != null ? Buffer3.length : 0) != 0)
			{
				Sum += (Buffer3 != null ? Buffer3.length : 0);
			}
			// Increment the sequence number
			FSSL2ClientSequenceNumber += 1;
			Header = (byte[])system.fpc_setlength_dynarr_generic(Header, new byte[4-1], false, true);
			Header[0] = (byte)(((Sum >>> 8) & 0x7F));
			Header[1] = (byte)(Sum & 0xFF);
			Header[2] = (byte)(Padding);
			doSend(Header);
			if ((Buffer1 != null ? Buffer1.length : 0) != 0)
			{
				doSend(Buffer1);
			}
			if ((Buffer2 != null ? Buffer2.length : 0) != 0)
			{
				doSend(Buffer2);
			}
			if ((Buffer3 != null ? Buffer3.length : 0) != 0)
			{
				doSend(Buffer3);
			}
		}
		finally
		{
			{
				final byte[][] arg2pass = new byte[1][];
				system.fpc_initialize_array_dynarr(arg2pass, 0);
				arg2pass[0] = Header;
				SBUtils.releaseArray(arg2pass);
				Header = arg2pass[0];
			}
		}
	}
	
	protected final void ssl2SendOnRecordLayer(int Size)
	{
		byte[] TmpBuf = new byte[0];
		try
		{
			FOutBuffer[0] = (byte)(((Size >>> 8) & 0x7F | 0x80));
			FOutBuffer[1] = (byte)(Size & 0xFF);
			// Increment the sequence number
			FSSL2ClientSequenceNumber += 1;
			TmpBuf = (byte[])system.fpc_setlength_dynarr_generic(TmpBuf, new byte[Size + 2], false, true);
			SBUtils.sbMove(FOutBuffer, 0, TmpBuf, 0, (TmpBuf != null ? TmpBuf.length : 0));
			doSend(TmpBuf);
		}
		finally
		{
			{
				final byte[][] arg2pass = new byte[1][];
				system.fpc_initialize_array_dynarr(arg2pass, 0);
				arg2pass[0] = TmpBuf;
				SBUtils.releaseArray(arg2pass);
				TmpBuf = arg2pass[0];
			}
		}
	}
	
	
	
	protected final void ssl2SendClientFinish()
	{
		byte[] TmpBuf = new byte[0];
		FSSL2State = TSSL2State.stClientFinishedSent;
		FOutBuffer[0] = 0x03;
		try
		{
			SBUtils.sbMove(FSSL2ConnectionID, 0, FOutBuffer, 1, (FSSL2ConnectionID != null ? FSSL2ConnectionID.length : 0));
			TmpBuf = (byte[])system.fpc_setlength_dynarr_generic(TmpBuf, new byte[(FSSL2ConnectionID != null ? FSSL2ConnectionID.length : 0) + 1], false, true);
			SBUtils.sbMove(FOutBuffer, 0, TmpBuf, 0, (TmpBuf != null ? TmpBuf.length : 0));
			ssl2SendEncrypted(TmpBuf);
		}
		finally
		{
			{
				final byte[][] arg2pass = new byte[1][];
				system.fpc_initialize_array_dynarr(arg2pass, 0);
				arg2pass[0] = TmpBuf;
				SBUtils.releaseArray(arg2pass);
				TmpBuf = arg2pass[0];
			}
		}
	}
	
	
	protected final void ssl2SendClientHello()
	{
		int INT1 = 0;
		int SIDLen = 0;
		int L = 0;
		int I = 0;
		FOutBuffer[2] = 0x01;
		FOutBuffer[3] = 0x00;
		// Version, which is set by default
		FOutBuffer[4] = 0x02;
		L = 3 * (FSSL2ClientCipherSuites != null ? FSSL2ClientCipherSuites.length : 0);
		FOutBuffer[5] = (byte)(((L >>> 8) & 0xFF));
		FOutBuffer[6] = (byte)(L & 0xFF);
		if (!FRenegotiating)
		{
			SIDLen = 0;
			FOutBuffer[7] = 0;
			FOutBuffer[8] = 0;
		}
		else
		{
			SIDLen = (FSSL2SessionID != null ? FSSL2SessionID.length : 0);
			FOutBuffer[7] = (byte)(((SIDLen >>> 8) & 0xFF));
			FOutBuffer[8] = (byte)(SIDLen & 0xFF);
		}
		FOutBuffer[9] = 0;
		FOutBuffer[10] = 16;
		// Write cipher suites
		{
			final int arg3pass = (FSSL2ClientCipherSuites != null ? FSSL2ClientCipherSuites.length : 0);
			I = 0;
			I--;
			int forend3;
			forend3 = arg3pass - 1;
			if (I < forend3)
			do
			{
				I++;
				FOutBuffer[11 + 3 * I] = (byte)(FSSL2ClientCipherSuites[I].First & 0xFF);
				FOutBuffer[12 + 3 * I] = (byte)(FSSL2ClientCipherSuites[I].Second & 0xFF);
				FOutBuffer[13 + 3 * I] = (byte)(FSSL2ClientCipherSuites[I].Third & 0xFF);
			}
			while (! (I >= forend3));
		}
		// Specify the session ID
		if (FRenegotiating)
		{
			{
				final int arg3pass = SIDLen;
				I = 0;
				I--;
				int forend3;
				forend3 = arg3pass - 1;
				if (I < forend3)
				do
				{
					I++;
					FOutBuffer[11 + L + I] = (byte)(FSSL2SessionID[I] & 0xFF);
				}
				while (! (I >= forend3));
			}
		}
		// Generate challenge data
		FSSL2Challenge = (byte[])system.fpc_setlength_dynarr_generic(FSSL2Challenge, new byte[16], false, true);
		{
			final int arg3pass = 256;
			I = 1;
			I--;
			do
			{
				I++;
				INT1 = SBRandom.sbRndGenerate(arg3pass);
				FSSL2Challenge[I - 1] = (byte)(INT1 & 0xFF);
			}
			while (! (I >= 16));
		}
		// Write the challenge data
		SBUtils.sbMove(FSSL2Challenge, 0, FOutBuffer, 11 + L + SIDLen, 16);
		FSSL2State = TSSL2State.stClientHelloSent;
		ssl2SendOnRecordLayer(25 + L + SIDLen);
	}
	
	protected final void ssl2SendClientMasterKey()
	{
		byte[] EncryptedKey = new byte[0];
		int I = 0;
		int J = 0;
		int ClearKeyLen = 0;
		int EncryptedKeyLen = 0;
		int KeyArgLen = 0;
		int EncKeyOffset = 0;
		int EncKeyLen = 0;
		TElRSAPublicKeyCrypto Crypto = null;
	Label1:
		for(;;)
		{
			try
			{
				// Generate and encrypt the master key, and send it to the server
				if (FSSL2CurrentCipherSuite.EncryptAlgorithm.fpcOrdinal() == 0x01 || 
				     FSSL2CurrentCipherSuite.EncryptAlgorithm.fpcOrdinal() == 0x02 || 
				     FSSL2CurrentCipherSuite.EncryptAlgorithm.fpcOrdinal() == 0x05)
				{
					// generate the master key of 128 bits
					FSSL2MasterKey = (byte[])system.fpc_setlength_dynarr_generic(FSSL2MasterKey, new byte[16], false, true);
				}
				else
				{
					if (FSSL2CurrentCipherSuite.EncryptAlgorithm.fpcOrdinal() == 0x03)
					{
						// generate the master key of 64 bits
						FSSL2MasterKey = (byte[])system.fpc_setlength_dynarr_generic(FSSL2MasterKey, new byte[8], false, true);
					}
					else
					{
						if (FSSL2CurrentCipherSuite.EncryptAlgorithm.fpcOrdinal() == 0x04)
						{
							// generate the master key of 192 bits
							FSSL2MasterKey = (byte[])system.fpc_setlength_dynarr_generic(FSSL2MasterKey, new byte[24], false, true);
						}
					}
				}
				{
					final int arg1pass = (FSSL2MasterKey != null ? FSSL2MasterKey.length : 0);
					int forvar1 = 0;
					forvar1--;
					if (forvar1 < arg1pass - 1)
					do
					{
						forvar1++;
						I = 1 + SBRandom.sbRndGenerate(254);
						FSSL2MasterKey[forvar1 + 1 - 1] = (byte)(I & 0xFF);
					}
					while (! (forvar1 >= arg1pass - 1));
				}
				try
				{
					ssl2GenerateKeys();
				}
				catch (Exception e)
				{
					if (!SBUtils.defaultExceptionHandler(e))
					{
						ssl2SendAlert(TSBAlertDescription.adHandshakeFailure);
						doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adHandshakeFailure)
								, true, false);
						doCloseConnection(TSBCloseReason.crError);
						break Label1;
					}
					else
					{
						throw e;
					}
				}
				EncryptedKeyLen = 0;
				if (!FSSL2CurrentCipherSuite.Exportable)
				{
					ClearKeyLen = 0;
					EncKeyOffset = 0;
					EncKeyLen = (FSSL2MasterKey != null ? FSSL2MasterKey.length : 0);
				}
				else
				{
					ClearKeyLen = 11;
					EncKeyOffset = (FSSL2MasterKey != null ? FSSL2MasterKey.length : 0) - 4 - 1;
					EncKeyLen = 5;
				}
				try
				{
					Crypto = new TElRSAPublicKeyCrypto();
					try
					{
						Crypto.setKeyMaterial(FRSAParams);
						Crypto.setCryptoType(TSBRSAPublicKeyCryptoType.rsapktPKCS1);
						EncryptedKeyLen = (EncryptedKeyLen) + Crypto.encrypt(FSSL2MasterKey, EncKeyOffset, EncKeyLen, EncryptedKey, 0, EncryptedKeyLen);
						EncryptedKey = (byte[])system.fpc_setlength_dynarr_generic(EncryptedKey, new byte[EncryptedKeyLen], false, true);
						EncryptedKeyLen = (0) + Crypto.encrypt(FSSL2MasterKey, EncKeyOffset, EncKeyLen, EncryptedKey, 0, EncryptedKeyLen);
					}
					finally
					{
						{
							Object[] victimTemp = new Object[1];
							victimTemp[0] = Crypto;
							SBUtils.freeAndNil(victimTemp);
							Crypto = (TElRSAPublicKeyCrypto)victimTemp[0];
						}
					}
				}
				catch (Exception e)
				{
					if (!SBUtils.defaultExceptionHandler(e))
					{
						ssl2SendAlert(TSBAlertDescription.adHandshakeFailure);
						doError(SBSSLCommon.convertToErrorCode(TSBAlertDescription.adHandshakeFailure)
								, true, false);
						doCloseConnection(TSBCloseReason.crError);
						break Label1;
					}
					else
					{
						throw e;
					}
				}
				FOutBuffer[2] = 0x02;
				// Specify the cipher suite to be used
				FOutBuffer[3] = (byte)(FSSL2ServerCipherSuites[0].First & 0xFF);
				FOutBuffer[4] = (byte)(FSSL2ServerCipherSuites[0].Second & 0xFF);
				FOutBuffer[5] = (byte)(FSSL2ServerCipherSuites[0].Third & 0xFF);
				// Specify the clear key length (length of the part of the master key that should not be encrypted)
				FOutBuffer[6] = (byte)((ClearKeyLen >>> 8) & 0xFF);
				FOutBuffer[7] = (byte)(ClearKeyLen & 0xFF);
				// Specify the length of the encrypted key data
				FOutBuffer[8] = (byte)(EncryptedKeyLen >>> 8 & 0xFF);
				FOutBuffer[9] = (byte)(EncryptedKeyLen & 0xFF);
				// Specify the length of the argument to the encryption algorithm (vector)
				if (FSSL2CurrentCipherSuite.EncryptAlgorithm.fpcOrdinal() == 0x02 || 
				     FSSL2CurrentCipherSuite.EncryptAlgorithm.fpcOrdinal() == 0x05 || 
				     FSSL2CurrentCipherSuite.EncryptAlgorithm.fpcOrdinal() == 0x04 || 
				     FSSL2CurrentCipherSuite.EncryptAlgorithm.fpcOrdinal() == 0x03)
				{
					// block cipher
					KeyArgLen = 8;
				}
				else
				{
					if (FSSL2CurrentCipherSuite.EncryptAlgorithm.fpcOrdinal() == 0x01)
					{
						// stream cipher
						KeyArgLen = 0;
					}
					else
					{
						// Null
						KeyArgLen = 0;
					}
				}
				FOutBuffer[10] = (byte)((KeyArgLen >>> 8) & 0xFF);
				FOutBuffer[11] = (byte)(KeyArgLen & 0xFF);
				// Specify the clear part of the master key
				SBUtils.sbMove(FSSL2MasterKey, 0, FOutBuffer, 12, ClearKeyLen);
				J = 12 + ClearKeyLen;
				// Specify the encrypted part of the master key
				SBUtils.sbMove(EncryptedKey, 0, FOutBuffer, J, EncryptedKeyLen);
				J += EncryptedKeyLen;
				if (KeyArgLen > 0)
				{
					// Specify the argument to the encryption algorithm (Init. vector)
					SBUtils.sbMove(FSSL2InitVector, 0, FOutBuffer, 12 + ClearKeyLen + EncryptedKeyLen, KeyArgLen);
				}
				FSSL2State = TSSL2State.stClientMasterKeySent;
				ssl2SendOnRecordLayer(J - 2 + KeyArgLen);
				return;
			}
			finally
			{
				{
					final byte[][] arg2pass = new byte[1][];
					system.fpc_initialize_array_dynarr(arg2pass, 0);
					arg2pass[0] = EncryptedKey;
					SBUtils.releaseArray(arg2pass);
					EncryptedKey = arg2pass[0];
				}
			}
		}
	}
}
