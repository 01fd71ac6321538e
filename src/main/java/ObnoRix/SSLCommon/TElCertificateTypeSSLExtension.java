package ObnoRix.SSLCommon;

/**
 * cert_type (RFC 6091, type 9), client_certificate_type (19) or server_certificate_type (20, RFC 7250):
 * the client lists types with a one-byte length; the server answers with the one type it chose.
 */
public class TElCertificateTypeSSLExtension extends TElCustomSSLExtension
{
	protected final java.util.ArrayList<TElSSLCertificateType> FTypes = new java.util.ArrayList<>();

	public TElCertificateTypeSSLExtension(int ExtensionType)
	{
		super(ExtensionType, null);
	}

	public int getCertTypesCount()
	{
		return FTypes.size();
	}

	/** The type the server chose (the first listed); X.509 when none is listed. */
	public TElSSLCertificateType getCertType()
	{
		return FTypes.isEmpty() ? TElSSLCertificateType.ctX509 : FTypes.get(0);
	}

	public TElSSLCertificateType getCertType(int Index)
	{
		return FTypes.get(Index);
	}

	/** Sets entry Index, growing the list with X.509 entries when Index is past its end. */
	public void setCertType(int Index, TElSSLCertificateType Value)
	{
		while (FTypes.size() <= Index)
			FTypes.add(TElSSLCertificateType.ctX509);
		FTypes.set(Index, Value);
	}

	public void addCertType(TElSSLCertificateType Value)
	{
		if (!FTypes.contains(Value))
			FTypes.add(Value);
	}

	public void delCertType(TElSSLCertificateType Value)
	{
		FTypes.remove(Value);
	}

	public boolean checkCertType(TElSSLCertificateType Value)
	{
		return FTypes.contains(Value);
	}

	public void clearCertTypes()
	{
		FTypes.clear();
	}

	@Override
	public void clear()
	{
		FTypes.clear();
	}

	@Override
	public byte[] getExtensionData()
	{
		if (FServer)
			return new byte[] {(byte)getCertType().ordinal()};
		byte[] r = new byte[FTypes.size() + 1];
		r[0] = (byte)FTypes.size();
		for (int i = 0; i < FTypes.size(); i++)
			r[i + 1] = (byte)FTypes.get(i).ordinal();
		return r;
	}

	@Override
	public void setExtensionData(byte[] Value)
	{
		clear();
		if (Value == null || Value.length == 0)
			return;
		int start = FServer ? 0 : 1;
		int end = FServer ? 1 : Math.min(Value.length, 1 + (Value[0] & 0xFF));
		TElSSLCertificateType[] all = TElSSLCertificateType.values();
		for (int i = start; i < end; i++)
			if ((Value[i] & 0xFF) < all.length)
				FTypes.add(all[Value[i] & 0xFF]);
	}
}
