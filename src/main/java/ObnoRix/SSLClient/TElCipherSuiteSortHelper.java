package ObnoRix.SSLClient;

import org.freepascal.rtl.TObject;

/** A suite to offer, with its table position, while the offer is sorted by priority. */
public class TElCipherSuiteSortHelper extends TObject
{
	public short FIndex;
	public int FPrivateIndex;
	public TElSSLClient FOwner;

	public TElCipherSuiteSortHelper(short Index, int PrivateIndex, TElSSLClient Owner)
	{
		FIndex = Index;
		FPrivateIndex = PrivateIndex;
		FOwner = Owner;
	}
}
