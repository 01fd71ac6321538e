package ObnoRix.SSLCommon;

/** Key exchange of a cipher suite; the code compares ordinals as numbers. */
public enum TSBKeyExchangeAlgorithm
{
	kaNULL, kaRSA, kaDH, kaDHE, kaDHanon, kaPSK, kaDHEPSK, kaRSAPSK, kaSRP, kaECDH_ECDSA, kaECDHE_ECDSA, kaECDH_RSA, kaECDHE_RSA, kaECDH_anon, kaECDHE_PSK;

	public int fpcOrdinal()
	{
		return ordinal();
	}
}
