package ObnoRix.SSLClient;

/** Client handshake state of SSL 2.0; the code compares ordinals (1, 3, 4, 5, 7) as numbers. */
public enum TSSL2State
{
	stAlone, stClientHelloSent, stServerHelloReceived, stClientMasterKeySent, stServerVerifyReceived, stClientFinishedSent, stServerFinishedReceived, stEncryptedDataTransfer;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
