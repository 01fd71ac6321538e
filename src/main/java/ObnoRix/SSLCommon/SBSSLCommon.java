package ObnoRix.SSLCommon;

import ObnoRix.Base.TElByteArrayManager;
import ObnoRix.Base.TElECKeyMaterial;

/** Shared helpers of the SSL/TLS unit: alert codes, curve ids, length-prefixed fields, SSL 3.0 salts. */
public class SBSSLCommon
{
	/** Wire code of each TSBAlertDescription ordinal; -1 for adUnknown. */
	static final int[] ALERT_CODES = {0, 10, 20, 21, 22, 30, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 60, 70, 71,
		80, 90, 100, 110, -1, 86};

	/** Error codes handed to OnError are this base plus the alert's wire code (255 for an unknown alert). */
	public static final int ERROR_SSL_ALERT_BASE = 75776;

	/** SSL 3.0 key-derivation salts: "A", "BB", "CCC", ... */
	public static final byte[][] SingleKeys = new byte[10][];
	public static final byte[][] SingleKeys3 = new byte[3][];

	private static final TElByteArrayManager MemoryManager = new TElByteArrayManager();

	static
	{
		for (int i = 0; i < SingleKeys.length; i++)
		{
			SingleKeys[i] = new byte[i + 1];
			java.util.Arrays.fill(SingleKeys[i], (byte)('A' + i));
		}
		System.arraycopy(SingleKeys, 0, SingleKeys3, 0, 3);
		fpc_init_typed_consts_helper();
	}

	public static TElByteArrayManager sslMemoryManager()
	{
		return MemoryManager;
	}

	/** Maps a received alert code to its description. */
	public static TSBAlertDescription convertSSLError(byte Code)
	{
		int c = Code & 0xFF;
		for (int i = 0; i < ALERT_CODES.length; i++)
			if (ALERT_CODES[i] == c)
				return TSBAlertDescription.values()[i];
		return TSBAlertDescription.adUnknown;
	}

	public static int convertToErrorCode(TSBAlertDescription Desc)
	{
		int c = ALERT_CODES[Desc.ordinal()];
		return ERROR_SSL_ALERT_BASE + (c < 0 ? 255 : c);
	}

	/** TLS named-curve id to the library's curve number (25088, none, for an unknown id). */
	public static int getCurveByTlsCurve(int TlsCurve)
	{
		return TElECKeyMaterial.getCurveByTlsCurve(TlsCurve);
	}

	public static int getTlsCurveByCurve(int Curve)
	{
		return TElECKeyMaterial.getTlsCurveByCurve(Curve);
	}

	/**
	 * Reads a field with a PrefixLen-byte big-endian length from Buffer[Ptr..Ptr+Len). Read[0] gets the
	 * bytes consumed, prefix included. A field running past Len throws EElSSLError.
	 */
	public static byte[] readLengthPrefixedArray(byte[] Buffer, int Ptr, int Len, int PrefixLen, int[] Read)
	{
		if (Len < PrefixLen)
			throw new EElSSLError("Length-prefixed field is truncated");
		int n = 0;
		for (int i = 0; i < PrefixLen; i++)
			n = (n << 8) | (Buffer[Ptr + i] & 0xFF);
		if (PrefixLen + n > Len)
			throw new EElSSLError("Length-prefixed field is truncated");
		Read[0] = PrefixLen + n;
		return java.util.Arrays.copyOfRange(Buffer, Ptr + PrefixLen, Ptr + PrefixLen + n);
	}

	public static void fpc_init_typed_consts_helper()
	{
	}
}
