package ObnoRix.Base;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** Base64 and URL encoding. */
public class SBEncoding
{
	static
	{
		fpc_init_typed_consts_helper();
	}

	/** Base64 of the bytes; WrapLines breaks the text into 76-character lines. */
	public static String base64EncodeArray(byte[] Data, boolean WrapLines)
	{
		byte[] d = Data == null ? new byte[0] : Data;
		return WrapLines ? Base64.getMimeEncoder().encodeToString(d) : Base64.getEncoder().encodeToString(d);
	}

	/** Base64 of the UTF-8 bytes of S. */
	public static String base64EncodeString(String S, boolean WrapLines)
	{
		return base64EncodeArray(SBUtils.bytesOfString(S), WrapLines);
	}

	public static String urlEncode(String S)
	{
		return urlEncode(S, "");
	}

	/** Percent-encodes all but the unreserved characters, from the bytes of S in Charset (UTF-8 when empty). */
	public static String urlEncode(String S, String CharsetName)
	{
		Charset cs = CharsetName == null || CharsetName.isEmpty() ? StandardCharsets.UTF_8 : Charset.forName(CharsetName);
		StringBuilder sb = new StringBuilder();
		for (byte b : (S == null ? "" : S).getBytes(cs))
		{
			int c = b & 0xff;
			if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || "-_.~".indexOf(c) >= 0)
				sb.append((char) c);
			else
				sb.append('%').append(Character.toUpperCase(Character.forDigit(c >> 4, 16))).append(Character.toUpperCase(Character.forDigit(c & 15, 16)));
		}
		return sb.toString();
	}

	public static void fpc_init_typed_consts_helper()
	{
	}
}
