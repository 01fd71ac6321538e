package ObnoRix.Base;

import org.freepascal.rtl.FpcBaseRecordType;

/** A 160-bit digest as five 32-bit words. */
public class TMessageDigest160 extends FpcBaseRecordType
{
	public int A, B, C, D, E;

	public void fpcDeepCopy(TMessageDigest160 dest)
	{
		dest.A = A;
		dest.B = B;
		dest.C = C;
		dest.D = D;
		dest.E = E;
	}
}
