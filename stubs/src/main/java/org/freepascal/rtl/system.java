// Stand-in for the Free Pascal JVM runtime's system unit: only the helpers the translated code calls.
package org.freepascal.rtl;

import java.lang.reflect.Array;
import java.util.EnumSet;

public class system
{
	/** SetLength: the new array keeps the old contents that fit. */
	public static Object fpc_setlength_dynarr_generic(Object aorg, Object anew, boolean deepcopy, boolean docopy)
	{
		if (aorg != null && docopy)
			System.arraycopy(aorg, 0, anew, 0, Math.min(Array.getLength(aorg), Array.getLength(anew)));
		return anew;
	}

	public static FpcBaseRecordType[] fpc_setlength_dynarr_jrecord(FpcBaseRecordType[] aorg, FpcBaseRecordType[] anew, boolean deepcopy)
	{
		if (aorg != null)
			for (int i = 0; i < Math.min(aorg.length, anew.length); i++)
				anew[i] = deepcopy ? (FpcBaseRecordType) aorg[i].clone() : aorg[i];
		return anew;
	}

	/** 0 when equal; null equals "". */
	public static int fpc_unicodestr_compare_equal(String a, String b)
	{
		return (a == null ? "" : a).equals(b == null ? "" : b) ? 0 : 1;
	}

	public static void fpc_unicodestr_concat(String[] dest, String a, String b)
	{
		dest[0] = (a == null ? "" : a) + (b == null ? "" : b);
	}

	public static void fpc_unicodestr_concat_multi(String[] dest, String[] parts)
	{
		StringBuilder sb = new StringBuilder();
		for (String s : parts)
			if (s != null)
				sb.append(s);
		dest[0] = sb.toString();
	}

	public static String fpc_uchar_to_unicodestr(char c)
	{
		return String.valueOf(c);
	}

	public static void fpc_initialize_array_dynarr(Object[] arr, int start)
	{
		for (int i = start; i < arr.length; i++)
			arr[i] = null;
	}

	public static void fpc_initialize_array_unicodestring(String[] arr, int start)
	{
		for (int i = start; i < arr.length; i++)
			arr[i] = "";
	}

	public static void fpc_initialize_array_record(FpcBaseRecordType[] arr, int start, FpcBaseRecordType proto)
	{
		for (int i = start; i < arr.length; i++)
			arr[i] = (FpcBaseRecordType) proto.clone();
	}

	public static void fpc_initialize_array_object(Object[] arr, int start, Object value)
	{
		for (int i = start; i < arr.length; i++)
			arr[i] = value;
	}

	/** Typed constants are stored two bytes a char, high byte first; the rest stays zero. */
	public static void fpc_tcon_byte_array_from_string(String s, byte[] arr, int start, int count)
	{
		for (int i = 0; i < count && i / 2 < s.length(); i++)
			arr[start + i] = (byte) (i % 2 == 0 ? s.charAt(i / 2) >> 8 : s.charAt(i / 2));
	}

	public static void fpc_tcon_longint_array_from_string(String s, int[] arr, int start, int count)
	{
		for (int i = 0; i < count && i * 2 + 1 < s.length(); i++)
			arr[start + i] = (s.charAt(i * 2) << 16) | s.charAt(i * 2 + 1);
	}

	/** Bit 15 of char 0 is the first ordinal of the enum. */
	public static <E extends Enum<E>> EnumSet<E> fpc_enumset_from_string(E first, String s)
	{
		EnumSet<E> result = EnumSet.noneOf(first.getDeclaringClass());
		E[] all = first.getDeclaringClass().getEnumConstants();
		for (int i = 0; i < s.length() * 16; i++)
			if ((s.charAt(i / 16) & (0x8000 >> (i % 16))) != 0)
				result.add(all[first.ordinal() + i]);
		return result;
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
	public static void fpc_enumset_copy(EnumSet src, EnumSet dest)
	{
		dest.clear();
		dest.addAll(src);
	}

	/** Start and length -1 copy the whole array. */
	public static void fpc_copy_shallow_array(Object src, Object dest, int start, int len)
	{
		if (src == null)
			return;
		if (start == -1)
			start = 0;
		if (len == -1)
			len = Array.getLength(src) - start;
		System.arraycopy(src, start, dest, 0, len);
	}

	/** Round half to even, as Pascal's Round does. */
	public static long fpc_round_real(double d)
	{
		return (long) Math.rint(d);
	}

	public static void fillchar(byte[] arr, int count, byte value)
	{
		if (arr != null)
			java.util.Arrays.fill(arr, 0, count, value);
	}
}
