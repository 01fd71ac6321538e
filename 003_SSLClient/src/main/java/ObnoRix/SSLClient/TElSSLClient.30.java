package ObnoRix.SSLClient;

import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElHMACKeyMaterial;
import ObnoRix.Base.TElHashFunction;
import ObnoRix.SSLCommon.TElSSLClass;
import ObnoRix.SSLCommon.TSBDigestAlgorithm;
import ObnoRix.SSLCommon.TSSL3ContentType;
import org.freepascal.rtl.system;

public class TElSSLClient extends TElSSLClass
{
    protected long FTLS1ClientSeqNum;
    protected long FTLS1ServerSeqNum;
    protected int FTLS1ClientEpoch;
    protected int FTLS1ServerEpoch;
    protected byte []FTLS1ClientWriteMACSecret;
    protected byte []FTLS1ServerWriteMACSecret;
    protected byte []FTLS1PrevClientWriteMACSecret;
    protected byte []FTLS1PrevServerWriteMACSecret;
    protected TSSL3CipherSuite FTLS1CurrentCipherSuite;
    protected TSSL3CipherSuite FTLS1PrevCipherSuite;
    protected boolean FSecureHandshake;
	/**
	 * Computes the record MAC over a 13-byte pseudo-header plus Buffer. It writes the digest into
	 * MacBuffer[0] and the reported length into MACSize[0]. Side ordinal 0 selects the client keys
	 * and counters; any other ordinal selects the server ones.
	 */
	protected final void tls1CalculateMACData(final byte []Buffer, final TSSL3ContentType ContentType, final TSBRole Side,
		final byte [][]MacBuffer, final int []MACSize, int DTLSEpoch, long DTLSSeqNum)
        
	{
		byte []pmac = new byte[0];
		byte []HashRes = new byte[0];
		byte []sec = new byte[0];
		int len = 0;
		int i = 0;
		long seqNum;
		TElHashFunction HF = null;
		TElHMACKeyMaterial KM = null;
		TSBDigestAlgorithm DigestAlgorithm;
		int HashSize, RealHashSize;

		try
		{
        //During a secure handshake only the client's Finished message is MACed
        //with the current cipher suite; other records use the previous one
	len = Buffer != null ? Buffer.length : 0;

    DigestAlgorithm = TSBDigestAlgorithm.daNULL;
    HashSize = 0;
    RealHashSize = 0;
    
	if (!FSecureHandshake ||
			(ContentType.fpcOrdinal() == 2 && (Buffer[0] & 0xFF) == 20 && Side.fpcOrdinal() == 0)) {
                    DigestAlgorithm = FTLS1CurrentCipherSuite.DigestAlgorithm;
                    HashSize = FTLS1CurrentCipherSuite.HashSize & 0xFF;
                    RealHashSize = FTLS1CurrentCipherSuite.RealHashSize & 0xFF;
		}
		else {
                    DigestAlgorithm = FTLS1PrevCipherSuite.DigestAlgorithm;
                    HashSize = FTLS1PrevCipherSuite.HashSize & 0xFF;
                    RealHashSize = FTLS1PrevCipherSuite.RealHashSize & 0xFF;
		}

        // Both MAC secret arrays must hold at least HashSize bytes for the copies below.
        sec = (byte[]) system.fpc_setlength_dynarr_generic(sec, new byte[HashSize], false, true);
		if (Side.fpcOrdinal() != 0)
                {
                    // In DTLS, a record whose epoch differs from the stored one is MACed with the
                    // previous secret. Plain TLS always uses the current secret.
                    if (!super.FUseDTLS ||  FTLS1ServerEpoch == DTLSEpoch)
                    {
                        SBUtils.sbMove(FTLS1ServerWriteMACSecret, 0, sec, 0, (int)HashSize);
                    }
                        else {
                            SBUtils.sbMove(FTLS1PrevServerWriteMACSecret, 0, sec, 0, (int)HashSize);
                        }
                    seqNum = FTLS1ServerSeqNum;
		}
		else
                {
                    if (!super.FUseDTLS || FTLS1ClientEpoch == DTLSEpoch)
                    {
                        SBUtils.sbMove(FTLS1ClientWriteMACSecret, 0, sec, 0, (int)HashSize);
                    }
                        else {
                            SBUtils.sbMove(FTLS1PrevClientWriteMACSecret, 0, sec, 0, (int)HashSize);
                        }
			seqNum = FTLS1ClientSeqNum;
                }
                if (super.FUseDTLS)
                {
                    seqNum = DTLSSeqNum;
                    if ((getOptions() & 2) == 0)
                    {
                        // Unless option bit 2 is set, the epoch fills the top 16 bits. For
                        // example, epoch 1 with sequence 5 gives 0x0001000000000005. The OR
                        // assumes DTLSSeqNum fits in 48 bits.
                        seqNum = seqNum | (((long)(DTLSEpoch)) << 48);
                    }
                }
		// Layout: 8-byte sequence, 1-byte type, 2-byte version, 2-byte length, then the payload. A
		// 100-byte record gives 113 bytes.
		pmac = (byte[]) system.fpc_setlength_dynarr_generic(pmac, new byte[len + 13], false, true);
		for (i = 8; i >= 1; i--)
                {
                    // Big-endian: at i=8 the shift is 0 into pmac[7], and at i=1 the shift is 56
                    // into pmac[0].
                    pmac[i-1] = (byte)((byte) (seqNum  >>> (8 - i) * 8) & 0xFF);
                }
                switch (ContentType.fpcOrdinal())
                {
                    case 0 :
                        pmac[8] = 20;
                        break;
                    case 1 :
                        pmac[8] = 21;
                        break;
                    case 2 :
                        pmac[8] = 22;
                        break;
                    case 3 :
                        pmac[8] = 23;
                        break;
                    case 4 :
                        pmac[8] = 24;
						break;
					}

		if (super.FUseDTLS && (getOptions() & 2) == 2)
		{
			// With DTLS option bit 2 set, fixed version bytes 3 and 1 replace FSSLVersion.
			pmac[9] = 3;
			pmac[10] = 1;
		}
		else {
			pmac[9] = (byte)(super.FSSLVersion.Major & 0xFF);
			pmac[10] = (byte)(super.FSSLVersion.Minor & 0xFF);
		}

		// The length is stored as 16 bits, so 300 becomes 0x01, 0x2C. Lengths above 65535 lose
		// their high bits.
		pmac[11] = (byte)((len >>> 8) & 0xFF);
		pmac[12] = (byte)((len) & 0xFF & 0xFF);
		SBUtils.sbMove(Buffer, 0, pmac, 13, len);
		KM =  new TElHMACKeyMaterial(null);
            KM.setKey(SBUtils.cloneArray(sec));

		switch (DigestAlgorithm.fpcOrdinal())
		{
		case 1:
			HF = new TElHashFunction(29446, KM);
			break;
		case 2:
			HF = new TElHashFunction(29441, KM);
			break;
		case 3:
			HF = new TElHashFunction(29443, KM);
			break;
		case 4:
			HF = new TElHashFunction(29444, KM);
			break;
		case 5:
			HF = new TElHashFunction(29445, KM);
			break;
		// An unrecognised digest, including daNULL, yields MACSize 0 and no hash. The outer
		// finally still releases the buffers.
		default:
                    Object[] pKM = new Object[1];
                    pKM[0] = KM;
                    SBUtils.freeAndNil(pKM);
                    KM = (TElHMACKeyMaterial) pKM[0];
                    MACSize[0] = 0;
                    return;
		}
		try
		{
			HF.update(pmac, 0, pmac != null ? pmac.length : 0);
			HashRes = HF.finish();
			MACSize[0] = HashRes != null ? HashRes.length : 0;
			// MacBuffer[0] must hold the full hash output. Only the reported size is cut to
			// RealHashSize.
			SBUtils.sbMove(HashRes, 0, MacBuffer[0], 0, MACSize[0]);
			MACSize[0] = (int) SBUtils.min(MACSize[0], RealHashSize);
		}
		finally {
                    Object[] pHF = new Object[1];
                    pHF[0] = HF;
                    SBUtils.freeAndNil(pHF);
                    HF = (TElHashFunction) pHF[0];
                    Object[] pKM = new Object[1];
                    pKM[0] = KM;
                    SBUtils.freeAndNil(pKM);
                    KM = (TElHMACKeyMaterial) pKM[0];
                }
		} finally
                {
                    byte[][] ppmac = new byte[1][];
                    system.fpc_initialize_array_dynarr(ppmac, 0);
                    ppmac[0] = pmac;
                    SBUtils.releaseArray(ppmac);
                    pmac = ppmac[0];
                    byte[][] psec = new byte[1][];
                    system.fpc_initialize_array_dynarr(psec, 0);
                    psec[0] = sec;
                    SBUtils.releaseArray(psec);
                    sec = psec[0];
                    byte[][] pHashRes = new byte[1][];
                    system.fpc_initialize_array_dynarr(pHashRes, 0);
                    pHashRes[0] = HashRes;
                    SBUtils.releaseArray(pHashRes);
                    HashRes = pHashRes[0];
                }
	}
}
