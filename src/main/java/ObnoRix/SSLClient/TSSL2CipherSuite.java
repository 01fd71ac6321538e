package ObnoRix.SSLClient;

import ObnoRix.SSLCommon.TSBEncryptAlgorithm;
import org.freepascal.rtl.FpcBaseRecordType;

/** An SSL 2.0 cipher kind: its three code bytes, cipher, MAC size and suite index. */
public class TSSL2CipherSuite extends FpcBaseRecordType
{
	public byte First;
	public byte Second;
	public byte Third;
	public short Index;
	public TSBEncryptAlgorithm EncryptAlgorithm = TSBEncryptAlgorithm.eaNULL;
	public boolean Exportable;
	public byte HashSize;

	public void fpcDeepCopy(TSSL2CipherSuite dest)
	{
		dest.First = First;
		dest.Second = Second;
		dest.Third = Third;
		dest.Index = Index;
		dest.EncryptAlgorithm = EncryptAlgorithm;
		dest.Exportable = Exportable;
		dest.HashSize = HashSize;
	}
}
