package ObnoRix.SSLClient;

/** Client handshake state of SSL 3.0 and TLS; the code compares ordinals (8, 9..12) as numbers. */
public enum TSSL3State
{
	st3Alone, st3ClientHelloSent, st3ServerHelloReceived, st3CertificateReceived, st3ServerKeyExchangeReceived, st3CertificateRequestReceived, st3ServerHelloDoneReceived, st3ClientKeyExchangeSent, st3ClientChangeCipherSpecSent, st3FinishedSent, st3ServerChangeCipherSpecReceived, st3ServerFinishedReceived, st3EncryptedDataTransfer, stUnknown;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
