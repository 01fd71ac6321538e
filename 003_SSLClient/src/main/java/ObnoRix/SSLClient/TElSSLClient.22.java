package ObnoRix.SSLClient;
import ObnoRix.Base.SBUtils;
import ObnoRix.SSLCommon.TElClientSSLExtensions;
import ObnoRix.SSLCommon.TElSSLClass;
import ObnoRix.SSLCommon.TSBDigestAlgorithm;
import ObnoRix.SSLCommon.TSSL3HandshakeType;
import org.freepascal.rtl.system;

public class TElSSLClient extends TElSSLClass {
	protected byte[] FOutBuffer;
	protected long FTLS1ClientSeqNum;
	protected TSSL3State FTLS1State;
	protected boolean FSecureHandshake;
	protected boolean FRenegotiating;
	protected TElClientSSLExtensions FExtensions;
	protected byte[] FLastClientVerify;

	public static final byte $tls1SendCertificateVerify$1430$translateHashAlgorithm($SBSSLClient$$_fpc_nestedvars$346 parent, int SbbAlg)
	{
		short result = 0;
switch (SbbAlg) 
{
	case 28929: 
		result = 2; 
		break; 
	case 28930: 
		result = 1; 
		break; 
	case 28932: 
		result = 4; 
		break; 
	case 28933: 
		result = 5; 
		break; 
	case 28934: 
		result = 6; 
		break; 
	case 28935: 
		result = 3; 
		break; 
	default: 
		// Unlisted algorithms map to 0.
		result = 0; 
		break; 
}
		return (byte) result;
	}

	public static final int $tls1SendCertificateVerify$1430$translateHashAlgorithmRev($SBSSLClient$$_fpc_nestedvars$346 parent, TSBDigestAlgorithm SslAlg)
	{
		int result=0;
switch (SslAlg.fpcOrdinal())
{
	case 1:
		result = 28930;
		break;
	case 2:
		result = 28929;
		break;
	case 3:
		result = 28932;
		break;
	case 4:
		result = 28933;
		break;
	case 5:
		result = 28934;
		break;
	default:
		// Ordinals outside 1..5 give 32767, which then goes to the digest-size comparison.
		result = 32767;
		break;
}
		return result;
	}

	public static final int $tls1SendCertificateVerify$1430$chooseHashAlgorithm($SBSSLClient$$_fpc_nestedvars$346 parent, int CertAlg)
	{
		int result = 0;
int CSAlg=0;
// option bit 8 keeps the certificate's hash algorithm as is
if( (parent.$self.getOptions() & 8) != 8 )
{
CSAlg = $tls1SendCertificateVerify$1430$translateHashAlgorithmRev(parent, parent.$self.FTLS1CurrentCipherSuite.DigestAlgorithm);
// On a tie the certificate's algorithm is kept; only a strictly wider suite digest replaces it.
if( SBUtils.getDigestSizeBits(CertAlg) >= SBUtils.getDigestSizeBits(CSAlg) )
    result = CertAlg;
else
    result = CSAlg;
}
else
result = CertAlg;
		return result;
	}

protected final void tls1SendChangeCipherSpec()
{
{
tls1SendOnChangeCipherSpecLayer();
}
} //tls1SendChangeCipherSpec

protected final void tls1SendClientFinished()
{
byte[] Mes=new byte[0];
if( FSecureHandshake ) 
FTLS1ClientSeqNum = 0;
// Keys are derived only on the first handshake; a renegotiation does not derive them again.
if( !FRenegotiating ) tls1CalculateKeys();
Mes = tls1CalculateFinishedDigest(TSBRole.sClient);
FLastClientVerify = Mes;
// Only the first 12 bytes are copied, at offset 9 of the output buffer.
SBUtils.sbMove(Mes, 0, FOutBuffer, 9, 12);
tls1SendOnHandshakeLayer(TSSL3HandshakeType.htFinished, Mes); 
FTLS1State = TSSL3State.st3FinishedSent;
// A renegotiation returns straight to data transfer.
if( FRenegotiating ) FTLS1State = TSSL3State.st3EncryptedDataTransfer;
FDTLSHandshakeMessageSeq = 0;
} //tls1SendClientFinished

protected final void tls1SendClientCertificateURLs()
{
byte[] Packet=new byte[0];
byte[] SingleURL=new byte[0];
int Len=0;
byte[] URLAndHash=new byte[0];
int I=0;
int TotalLen=0;
try {
  // Header is one chain-type byte, then a 2-byte big-endian total of the entry bytes, filled in
  // after the loop.
  Packet = new byte[3];
switch (FExtensions.getClientCertURLs().getChainType().fpcOrdinal())
{
  case 0:
        Packet[0] = 0;
		break;
case 1:
        Packet[0] = 1;
		break;
default:
	// unknown chain type: nothing is sent
	return;
}
SingleURL = new byte[0];
TotalLen = 0;
for (I = 0; I <= FExtensions.getClientCertURLs().getCount() - 1; I++)
{
SingleURL = SBUtils.bytesOfString(FExtensions.getClientCertURLs().getURL(I).getURL());
if (SingleURL != null)
Len = SingleURL.length;
else 
	Len = 0; 
// Each entry is a 2-byte big-endian URL length, the URL, then a flag byte; a 10-byte URL gives 13
// bytes, or 33 with a hash.
URLAndHash = new byte[Len + 3];
URLAndHash[0] = (byte)((Len >>>8)&0xFF);
URLAndHash[1] = (byte)((Len>>>0)&0xFF);
SBUtils.sbMove(SingleURL, 0, URLAndHash, 2, Len);
// A hash is sent only when it is exactly 20 bytes; any other length, including none, writes flag 0
// and no hash.
if ((FExtensions.getClientCertURLs().getURL(I).getHash() != null?FExtensions.getClientCertURLs().getURL(I).getHash().length:0) != 20)
	URLAndHash[Len + 2] = (byte)0;
else 
{
// grow while keeping the length-prefixed URL already written
URLAndHash = (byte[]) system.fpc_setlength_dynarr_generic(URLAndHash, new byte[Len + 23], false, true);
URLAndHash[Len + 2] = (byte)1;
SBUtils.sbMove(FExtensions.getClientCertURLs().getURL(I).getHash(), 0, URLAndHash, Len + 3, 20);
}
if (URLAndHash != null)
Len = URLAndHash.length;
else 
	Len = 0; 
// grow while keeping the chain type and the entries already written
Packet = (byte[]) system.fpc_setlength_dynarr_generic(Packet, new byte[TotalLen + Len + 3], false, true);
SBUtils.sbMove(URLAndHash, 0, Packet, TotalLen + 3, Len);
TotalLen = TotalLen + Len;
}
// The total excludes the 3 header bytes; with no URLs the packet is just the header with length 0.
Packet[1] = (byte)((TotalLen >>>8)&0xFF);
Packet[2] = (byte)((TotalLen>>>0)&0xFF);
tls1SendOnHandshakeLayer(TSSL3HandshakeType.htCertificateURL, Packet);
}
finally {
// This also runs on the early return, so the buffers are released on every path.
byte[][] SingleURLHolder = new byte[][] { SingleURL };
SBUtils.releaseArray(SingleURLHolder);
SingleURL = SingleURLHolder[0];
byte[][] URLAndHashHolder = new byte[][] { URLAndHash };
SBUtils.releaseArray(URLAndHashHolder);
URLAndHash = URLAndHashHolder[0];
byte[][] PacketHolder = new byte[][] { Packet };
SBUtils.releaseArray(PacketHolder);
Packet = PacketHolder[0];
}
} //tls1SendClientCertificateURLs

}
