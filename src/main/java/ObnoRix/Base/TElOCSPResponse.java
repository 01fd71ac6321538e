/*
 * Parses an OCSP response from a slice of a byte array into FResponse, wrapping any parse failure
 * in EObnoRixError.
 */
package ObnoRix.Base;

import org.bouncycastle.cert.ocsp.OCSPResp;
import org.freepascal.rtl.TObject;

/** An OCSP response (RFC 6960), parsed by bcpkix. */
public class TElOCSPResponse extends TObject
{
	protected OCSPResp FResponse;

	public void load(byte[] Buffer, int StartIndex, int Size)
	{
		try
		{
			FResponse = new OCSPResp(SBStrUtils.copy(Buffer, StartIndex, Size));
		}
		catch (Exception e)
		{
			throw new EObnoRixError("Invalid OCSP response", e);
		}
	}

}
