package ObnoRix.Base;

import java.io.InputStreamReader;
import java.io.ByteArrayInputStream;

import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.openssl.PEMParser;

import org.freepascal.rtl.TObject;

/** An X.509 certificate revocation list, loaded from DER or PEM. */
public class TElCertificateRevocationList extends TObject
{
	public static final int SB_CRL_ERROR_INVALID_FORMAT = 8705;

	protected X509CRLHolder FCRL;

	/** Loads a DER CRL; returns 0, or SB_CRL_ERROR_INVALID_FORMAT. */
	public int loadFromBuffer(byte[] Buffer)
	{
		try
		{
			FCRL = new X509CRLHolder(Buffer);
			return 0;
		}
		catch (Exception e)
		{
			return SB_CRL_ERROR_INVALID_FORMAT;
		}
	}

	/** Loads a PEM ("X509 CRL") CRL; CRLs are not encrypted, so the password is not used. */
	public int loadFromBufferPEM(byte[] Buffer, String Passphrase)
	{
		try (PEMParser p = new PEMParser(new InputStreamReader(new ByteArrayInputStream(Buffer), "US-ASCII")))
		{
			Object o = p.readObject();
			if (!(o instanceof X509CRLHolder))
				return SB_CRL_ERROR_INVALID_FORMAT;
			FCRL = (X509CRLHolder) o;
			return 0;
		}
		catch (Exception e)
		{
			return SB_CRL_ERROR_INVALID_FORMAT;
		}
	}

	/** The number of revoked certificates listed. */
	public int getCount()
	{
		return FCRL == null ? 0 : FCRL.getRevokedCertificates().size();
	}

	static
	{
		fpc_init_typed_consts_helper();
	}

	public static void fpc_init_typed_consts_helper()
	{
	}
}
