/*
 * Builds the client's cipher suite tables once, when the class is loaded. The static block calls t
 * for each TLS suite row in order, and t fills slot Count of every TLS1 array and advances Count,
 * so a suite's index is the position of its row. A second pass copies into the SSL 3.0 arrays each
 * TLS row whose two code bytes match an entry of SSL3Codes. The SSL 2.0 arrays are fixed literals,
 * and two helpers give the hello time and bump a counter.
 */
package ObnoRix.SSLClient;

import static ObnoRix.SSLCommon.TSBDigestAlgorithm.*;
import static ObnoRix.SSLCommon.TSBEncryptAlgorithm.*;
import static ObnoRix.SSLCommon.TSBKeyExchangeAlgorithm.*;
import static ObnoRix.SSLCommon.TSBSignatureAlgorithm.*;

import ObnoRix.SSLCommon.TSBDigestAlgorithm;
import ObnoRix.SSLCommon.TSBEncryptAlgorithm;
import ObnoRix.SSLCommon.TSBKeyExchangeAlgorithm;
import ObnoRix.SSLCommon.TSBSignatureAlgorithm;

/**
 * The cipher suite tables of the client. Each table is a set of parallel arrays; a suite's
 * position in TLS1Suites is its suite index (0..228, the slot of TElSSLClass.getCipherSuite), the
 * SSL 3.0 table holds the same indexes for its suites, and the SSL 2.0 kinds take 229..235.
 * Sizes are in bytes: key material per direction (5 for export suites), IV (the implicit nonce
 * part for AEAD suites, 0 for stream ciphers) and MAC (0 for AEAD suites).
 */
public final class SBSSLClient
{
	/** Wire code of each TSSL3ContentType ordinal (ctUnknown: 255). */
	public static final int[] SSL3ContentTypes = {20, 21, 22, 23, 24, 255};
	/** Wire code of each TSSL3HandshakeType ordinal. */
	public static final int[] SSL3HandshakeTypes = {0, 1, 2, 11, 12, 13, 14, 15, 16, 20, 21, 22, 3, 4, 23};
	/** Largest MAC the record layer computes (SHA-512). */
	public static final int TLS1MaxDigestSize = 64;

	/**
	 * Each TLS1 array has 229 slots, one per t row in the static block. Adding a row requires
	 * raising every size; otherwise t writes past the end, and the ArrayIndexOutOfBoundsException
	 * fails static initialization with ExceptionInInitializerError.
	 */
	public static final short[] TLS1Suites = new short[229];
	/**
	 * High byte of the two-byte wire code, set by t as Code >>> 8; for example, 0xC02F gives 0xC0.
	 */
	public static final int[] TLS1SuitesFirsts = new int[229];
	/**
	 * Low byte of the wire code, set as Code & 0xFF; for example, 0xC02F gives 0x2F.
	 */
	public static final int[] TLS1SuitesSeconds = new int[229];
	/**
	 * Key exchange per slot, taken unchanged from t's Kex argument.
	 */
	public static final TSBKeyExchangeAlgorithm[] TLS1SuitesExchanges = new TSBKeyExchangeAlgorithm[229];
	/**
	 * Cipher per slot: eaNULL rows have key and IV sizes 0, and the GCM and ChaCha20-Poly1305 rows
	 * have a MAC size of 0.
	 */
	public static final TSBEncryptAlgorithm[] TLS1SuitesEncryptions = new TSBEncryptAlgorithm[229];
	/**
	 * On the GCM and ChaCha20-Poly1305 rows a digest is still set even though their MAC size is 0.
	 */
	public static final TSBDigestAlgorithm[] TLS1SuitesDigests = new TSBDigestAlgorithm[229];
	/**
	 * saNull appears only on the 0x0000 row. saAnonymous appears on the DHanon, ECDH_anon, PSK,
	 * DHEPSK and ECDHE_PSK rows and on SRP rows 0xC01A, 0xC01D and 0xC020.
	 */
	public static final TSBSignatureAlgorithm[] TLS1SuitesSignatures = new TSBSignatureAlgorithm[229];
	/**
	 * Key bytes per direction: 0 on every eaNULL row, 5 on every exportable row, and otherwise the
	 * cipher's key length (8 for DES, 24 for 3DES, 16 or 32 for the 128- and 256-bit ciphers).
	 */
	public static final int[] TLS1SuitesKeySizes = new int[229];
	/**
	 * IV bytes: 0 for RC4 and eaNULL, 8 for RC2, IDEA, DES and 3DES, 16 for AES, Camellia and SEED
	 * in CBC, 4 on GCM rows and 12 on ChaCha20-Poly1305 rows.
	 */
	public static final int[] TLS1SuitesIVSizes = new int[229];
	/**
	 * MAC bytes equal the digest output (16 MD5, 20 SHA-1, 32 SHA-256, 48 SHA-384) except on AEAD
	 * rows, where the value is 0. The largest value, 48, stays below TLS1MaxDigestSize.
	 */
	public static final int[] TLS1SuitesHashSizes = new int[229];
	/**
	 * True on nine rows, and each of them has key size 5.
	 */
	public static final boolean[] TLS1SuitesExportables = new boolean[229];
	/** Hash of the TLS 1.2 PRF (SHA-256, or SHA-384 for the SHA384 suites). */
	public static final int[] TLS1SuitesPRFs = new int[229];

	/**
	 * The 46 SSL 3.0 slots follow SSL3Codes one for one and in the same order. The copy loop at
	 * the end of the static block fills them; t does not write to them.
	 */
	public static final short[] SSL3Suites = new short[46];
	public static final int[] SSL3SuitesFirsts = new int[46];
	public static final int[] SSL3SuitesSeconds = new int[46];
	public static final TSBKeyExchangeAlgorithm[] SSL3SuitesExchanges = new TSBKeyExchangeAlgorithm[46];
	public static final TSBEncryptAlgorithm[] SSL3SuitesEncryptions = new TSBEncryptAlgorithm[46];
	public static final TSBDigestAlgorithm[] SSL3SuitesDigests = new TSBDigestAlgorithm[46];
	public static final TSBSignatureAlgorithm[] SSL3SuitesSignatures = new TSBSignatureAlgorithm[46];
	public static final int[] SSL3SuitesKeySizes = new int[46];
	public static final int[] SSL3SuitesIVSizes = new int[46];
	/**
	 * Copied from the matching TLS1 row, so the same MAC sizes apply.
	 */
	public static final int[] SSL3SuitesHashSizes = new int[46];
	/**
	 * No SSL 3.0 PRF column exists; the copy loop takes every TLS1 column except TLS1SuitesPRFs.
	 */
	public static final boolean[] SSL3SuitesExportables = new boolean[46];

	/**
	 * SSL 2.0 kinds continue the index range after the last TLS1 slot (228), so a single index can
	 * name a suite from any of the three tables. These indexes are not slots of TLS1Suites.
	 */
	public static final short[] SSL2Suites = {229, 230, 231, 232, 233, 234, 235};
	/**
	 * Read with SSL2SuitesSeconds and SSL2SuitesThirds at the same position to form a three-byte
	 * code, for example 1, 0, 0x80 for index 229.
	 */
	public static final int[] SSL2SuitesFirsts = {1, 2, 3, 4, 5, 6, 7};
	public static final int[] SSL2SuitesSeconds = {0, 0, 0, 0, 0, 0, 0};
	public static final int[] SSL2SuitesThirds = {0x80, 0x80, 0x80, 0x80, 0x80, 0x40, 0xC0};
	/**
	 * Same order as SSL2Suites. Besides this cipher column and the MAC size, the SSL 2.0 table has
	 * no key exchange, digest or size columns.
	 */
	public static final TSBEncryptAlgorithm[] SSL2SuitesEncryptions = {eaRC4, eaRC4, eaRC2, eaRC2, eaIDEA, eaDES, ea3DES};
	/**
	 * Only positions 1 and 3 (indexes 230 and 232) are exportable.
	 */
	public static final boolean[] SSL2SuitesExportables = {false, true, false, true, false, false, false};
	/**
	 * Every SSL 2.0 kind has a 16-byte MAC.
	 */
	public static final int[] SSL2SuitesHashSizes = {16, 16, 16, 16, 16, 16, 16};

	/** The SSL 3.0 suites: those of RFC 6101 and the AES and Camellia CBC suites with SHA-1. */
	private static final int[] SSL3Codes = {
		0x0000, 0x0001, 0x0002, 0x0003, 0x0004, 0x0005, 0x0006, 0x0007, 0x0008, 0x0009, 0x000A, 0x000B,
		0x000C, 0x000D, 0x000E, 0x000F, 0x0010, 0x0011, 0x0012, 0x0013, 0x0014, 0x0015, 0x0016, 0x0017,
		0x0018, 0x0019, 0x001A, 0x001B, 0x002F, 0x0030, 0x0031, 0x0032, 0x0033, 0x0034, 0x0035, 0x0036,
		0x0037, 0x0038, 0x0039, 0x003A, 0x0041, 0x0042, 0x0043, 0x0044, 0x0045, 0x0046};

	/**
	 * Next free TLS1 slot; it starts at 0 and equals 229 once the static block has run.
	 */
	private static int Count;
	/**
	 * Starts at 0 and, being private, is changed only by tickCounter.
	 */
	private static int TickCount;

	/**
	 * Static initializers run in textual order, so the arrays above already exist when t writes to
	 * them. If they were declared below this block, t would write into null and class loading
	 * would fail.
	 */
	static
	{
		// code, key exchange, cipher, MAC, signature, key, IV and MAC sizes, exportable, PRF hash
		t(0x0000, kaNULL, eaNULL, daNULL, saNull, 0, 0, 0, false, 28932);
		// t assigns indexes in call order: this row is index 1, and inserting a row anywhere
		// shifts the index of every row after it.
		t(0x0001, kaRSA, eaNULL, daMD5, saRSA, 0, 0, 16, false, 28932);
		t(0x0002, kaRSA, eaNULL, daSHA, saRSA, 0, 0, 20, false, 28932);
		// Exportable RC4 row: 5 key bytes, no IV, and the 16-byte MD5 MAC.
		t(0x0003, kaRSA, eaRC4, daMD5, saRSA, 5, 0, 16, true, 28932);
		t(0x0004, kaRSA, eaRC4, daMD5, saRSA, 16, 0, 16, false, 28932);
		t(0x0005, kaRSA, eaRC4, daSHA, saRSA, 16, 0, 20, false, 28932);
		t(0x0006, kaRSA, eaRC2, daMD5, saRSA, 5, 8, 16, true, 28932);
		t(0x0007, kaRSA, eaIDEA, daSHA, saRSA, 16, 8, 20, false, 28932);
		t(0x0008, kaRSA, eaDES, daSHA, saRSA, 5, 8, 20, true, 28932);
		t(0x0009, kaRSA, eaDES, daSHA, saRSA, 8, 8, 20, false, 28932);
		t(0x000A, kaRSA, ea3DES, daSHA, saRSA, 24, 8, 20, false, 28932);
		t(0x000B, kaDH, eaDES, daSHA, saDSA, 5, 8, 20, true, 28932);
		t(0x000C, kaDH, eaDES, daSHA, saDSA, 8, 8, 20, false, 28932);
		t(0x000D, kaDH, ea3DES, daSHA, saDSA, 24, 8, 20, false, 28932);
		t(0x000E, kaDH, eaDES, daSHA, saRSA, 5, 8, 20, true, 28932);
		t(0x000F, kaDH, eaDES, daSHA, saRSA, 8, 8, 20, false, 28932);
		t(0x0010, kaDH, ea3DES, daSHA, saRSA, 24, 8, 20, false, 28932);
		t(0x0011, kaDHE, eaDES, daSHA, saDSA, 5, 8, 20, true, 28932);
		t(0x0012, kaDHE, eaDES, daSHA, saDSA, 8, 8, 20, false, 28932);
		t(0x0013, kaDHE, ea3DES, daSHA, saDSA, 24, 8, 20, false, 28932);
		t(0x0014, kaDHE, eaDES, daSHA, saRSA, 5, 8, 20, true, 28932);
		t(0x0015, kaDHE, eaDES, daSHA, saRSA, 8, 8, 20, false, 28932);
		t(0x0016, kaDHE, ea3DES, daSHA, saRSA, 24, 8, 20, false, 28932);
		t(0x0017, kaDHanon, eaRC4, daMD5, saAnonymous, 5, 0, 16, true, 28932);
		t(0x0018, kaDHanon, eaRC4, daMD5, saAnonymous, 16, 0, 16, false, 28932);
		t(0x0019, kaDHanon, eaDES, daSHA, saAnonymous, 5, 8, 20, true, 28932);
		t(0x001A, kaDHanon, eaDES, daSHA, saAnonymous, 8, 8, 20, false, 28932);
		t(0x001B, kaDHanon, ea3DES, daSHA, saAnonymous, 24, 8, 20, false, 28932);
		// 0x002F lands at index 28, right after the 28 rows 0x0000..0x001B.
		t(0x002F, kaRSA, eaAES128, daSHA, saRSA, 16, 16, 20, false, 28932);
		t(0x0030, kaDH, eaAES128, daSHA, saDSA, 16, 16, 20, false, 28932);
		t(0x0031, kaDH, eaAES128, daSHA, saRSA, 16, 16, 20, false, 28932);
		t(0x0032, kaDHE, eaAES128, daSHA, saDSA, 16, 16, 20, false, 28932);
		t(0x0033, kaDHE, eaAES128, daSHA, saRSA, 16, 16, 20, false, 28932);
		t(0x0034, kaDHanon, eaAES128, daSHA, saAnonymous, 16, 16, 20, false, 28932);
		t(0x0035, kaRSA, eaAES256, daSHA, saRSA, 32, 16, 20, false, 28932);
		t(0x0036, kaDH, eaAES256, daSHA, saDSA, 32, 16, 20, false, 28932);
		t(0x0037, kaDH, eaAES256, daSHA, saRSA, 32, 16, 20, false, 28932);
		t(0x0038, kaDHE, eaAES256, daSHA, saDSA, 32, 16, 20, false, 28932);
		t(0x0039, kaDHE, eaAES256, daSHA, saRSA, 32, 16, 20, false, 28932);
		t(0x003A, kaDHanon, eaAES256, daSHA, saAnonymous, 32, 16, 20, false, 28932);
		// 0x003B..0x0040 take indexes 40..45, between the AES SHA-1 rows and the Camellia ones. As
		// a result, SSL 3.0 slot 40 (code 0x0041) maps to TLS1 index 46 and no longer matches its
		// own position.
		t(0x003B, kaRSA, eaNULL, daSHA256, saRSA, 0, 0, 32, false, 28932);
		t(0x003C, kaRSA, eaAES128, daSHA256, saRSA, 16, 16, 32, false, 28932);
		t(0x003D, kaRSA, eaAES256, daSHA256, saRSA, 32, 16, 32, false, 28932);
		t(0x003E, kaDH, eaAES128, daSHA256, saDSA, 16, 16, 32, false, 28932);
		t(0x003F, kaDH, eaAES128, daSHA256, saRSA, 16, 16, 32, false, 28932);
		t(0x0040, kaDHE, eaAES128, daSHA256, saDSA, 16, 16, 32, false, 28932);
		t(0x0041, kaRSA, eaCamellia128, daSHA, saRSA, 16, 16, 20, false, 28932);
		t(0x0042, kaDH, eaCamellia128, daSHA, saDSA, 16, 16, 20, false, 28932);
		t(0x0043, kaDH, eaCamellia128, daSHA, saRSA, 16, 16, 20, false, 28932);
		t(0x0044, kaDHE, eaCamellia128, daSHA, saDSA, 16, 16, 20, false, 28932);
		t(0x0045, kaDHE, eaCamellia128, daSHA, saRSA, 16, 16, 20, false, 28932);
		t(0x0046, kaDHanon, eaCamellia128, daSHA, saAnonymous, 16, 16, 20, false, 28932);
		t(0x0067, kaDHE, eaAES128, daSHA256, saRSA, 16, 16, 32, false, 28932);
		t(0x0068, kaDH, eaAES256, daSHA256, saDSA, 32, 16, 32, false, 28932);
		t(0x0069, kaDH, eaAES256, daSHA256, saRSA, 32, 16, 32, false, 28932);
		t(0x006A, kaDHE, eaAES256, daSHA256, saDSA, 32, 16, 32, false, 28932);
		t(0x006B, kaDHE, eaAES256, daSHA256, saRSA, 32, 16, 32, false, 28932);
		t(0x006C, kaDHanon, eaAES128, daSHA256, saAnonymous, 16, 16, 32, false, 28932);
		t(0x006D, kaDHanon, eaAES256, daSHA256, saAnonymous, 32, 16, 32, false, 28932);
		t(0x0084, kaRSA, eaCamellia256, daSHA, saRSA, 32, 16, 20, false, 28932);
		t(0x0085, kaDH, eaCamellia256, daSHA, saDSA, 32, 16, 20, false, 28932);
		t(0x0086, kaDH, eaCamellia256, daSHA, saRSA, 32, 16, 20, false, 28932);
		t(0x0087, kaDHE, eaCamellia256, daSHA, saDSA, 32, 16, 20, false, 28932);
		t(0x0088, kaDHE, eaCamellia256, daSHA, saRSA, 32, 16, 20, false, 28932);
		t(0x0089, kaDHanon, eaCamellia256, daSHA, saAnonymous, 32, 16, 20, false, 28932);
		t(0x008A, kaPSK, eaRC4, daSHA, saAnonymous, 16, 0, 20, false, 28932);
		t(0x008B, kaPSK, ea3DES, daSHA, saAnonymous, 24, 8, 20, false, 28932);
		t(0x008C, kaPSK, eaAES128, daSHA, saAnonymous, 16, 16, 20, false, 28932);
		t(0x008D, kaPSK, eaAES256, daSHA, saAnonymous, 32, 16, 20, false, 28932);
		t(0x008E, kaDHEPSK, eaRC4, daSHA, saAnonymous, 16, 0, 20, false, 28932);
		t(0x008F, kaDHEPSK, ea3DES, daSHA, saAnonymous, 24, 8, 20, false, 28932);
		t(0x0090, kaDHEPSK, eaAES128, daSHA, saAnonymous, 16, 16, 20, false, 28932);
		t(0x0091, kaDHEPSK, eaAES256, daSHA, saAnonymous, 32, 16, 20, false, 28932);
		t(0x0092, kaRSAPSK, eaRC4, daSHA, saRSA, 16, 0, 20, false, 28932);
		t(0x0093, kaRSAPSK, ea3DES, daSHA, saRSA, 24, 8, 20, false, 28932);
		t(0x0094, kaRSAPSK, eaAES128, daSHA, saRSA, 16, 16, 20, false, 28932);
		t(0x0095, kaRSAPSK, eaAES256, daSHA, saRSA, 32, 16, 20, false, 28932);
		t(0x0096, kaRSA, eaSeed, daSHA, saRSA, 16, 16, 20, false, 28932);
		t(0x0097, kaDH, eaSeed, daSHA, saDSA, 16, 16, 20, false, 28932);
		t(0x0098, kaDH, eaSeed, daSHA, saRSA, 16, 16, 20, false, 28932);
		t(0x0099, kaDHE, eaSeed, daSHA, saDSA, 16, 16, 20, false, 28932);
		t(0x009A, kaDHE, eaSeed, daSHA, saRSA, 16, 16, 20, false, 28932);
		t(0x009B, kaDHanon, eaSeed, daSHA, saAnonymous, 16, 16, 20, false, 28932);
		// First GCM row: 4-byte IV and MAC size 0.
		t(0x009C, kaRSA, eaAES128GCM, daSHA256, saRSA, 16, 4, 0, false, 28932);
		t(0x009D, kaRSA, eaAES256GCM, daSHA384, saRSA, 32, 4, 0, false, 28933);
		t(0x009E, kaDHE, eaAES128GCM, daSHA256, saRSA, 16, 4, 0, false, 28932);
		t(0x009F, kaDHE, eaAES256GCM, daSHA384, saRSA, 32, 4, 0, false, 28933);
		t(0x00A0, kaDH, eaAES128GCM, daSHA256, saRSA, 16, 4, 0, false, 28932);
		t(0x00A1, kaDH, eaAES256GCM, daSHA384, saRSA, 32, 4, 0, false, 28933);
		t(0x00A2, kaDHE, eaAES128GCM, daSHA256, saDSA, 16, 4, 0, false, 28932);
		t(0x00A3, kaDHE, eaAES256GCM, daSHA384, saDSA, 32, 4, 0, false, 28933);
		t(0x00A4, kaDH, eaAES128GCM, daSHA256, saDSA, 16, 4, 0, false, 28932);
		t(0x00A5, kaDH, eaAES256GCM, daSHA384, saDSA, 32, 4, 0, false, 28933);
		t(0x00A6, kaDHanon, eaAES128GCM, daSHA256, saAnonymous, 16, 4, 0, false, 28932);
		t(0x00A7, kaDHanon, eaAES256GCM, daSHA384, saAnonymous, 32, 4, 0, false, 28933);
		t(0x00A8, kaPSK, eaAES128GCM, daSHA256, saAnonymous, 16, 4, 0, false, 28932);
		t(0x00A9, kaPSK, eaAES256GCM, daSHA384, saAnonymous, 32, 4, 0, false, 28933);
		t(0x00AA, kaDHEPSK, eaAES128GCM, daSHA256, saAnonymous, 16, 4, 0, false, 28932);
		t(0x00AB, kaDHEPSK, eaAES256GCM, daSHA384, saAnonymous, 32, 4, 0, false, 28933);
		t(0x00AC, kaRSAPSK, eaAES128GCM, daSHA256, saRSA, 16, 4, 0, false, 28932);
		t(0x00AD, kaRSAPSK, eaAES256GCM, daSHA384, saRSA, 32, 4, 0, false, 28933);
		t(0x00AE, kaPSK, eaAES128, daSHA256, saAnonymous, 16, 16, 32, false, 28932);
		// A SHA-384 CBC row has a 48-byte MAC, the longest in the table.
		t(0x00AF, kaPSK, eaAES256, daSHA384, saAnonymous, 32, 16, 48, false, 28933);
		t(0x00B0, kaPSK, eaNULL, daSHA256, saAnonymous, 0, 0, 32, false, 28932);
		t(0x00B1, kaPSK, eaNULL, daSHA384, saAnonymous, 0, 0, 48, false, 28933);
		t(0x00B2, kaDHEPSK, eaAES128, daSHA256, saAnonymous, 16, 16, 32, false, 28932);
		t(0x00B3, kaDHEPSK, eaAES256, daSHA384, saAnonymous, 32, 16, 48, false, 28933);
		t(0x00B4, kaDHEPSK, eaNULL, daSHA256, saAnonymous, 0, 0, 32, false, 28932);
		t(0x00B5, kaDHEPSK, eaNULL, daSHA384, saAnonymous, 0, 0, 48, false, 28933);
		t(0x00B6, kaRSAPSK, eaAES128, daSHA256, saRSA, 16, 16, 32, false, 28932);
		t(0x00B7, kaRSAPSK, eaAES256, daSHA384, saRSA, 32, 16, 48, false, 28933);
		t(0x00B8, kaRSAPSK, eaNULL, daSHA256, saRSA, 0, 0, 32, false, 28932);
		t(0x00B9, kaRSAPSK, eaNULL, daSHA384, saRSA, 0, 0, 48, false, 28933);
		t(0x00BA, kaRSA, eaCamellia128, daSHA256, saRSA, 16, 16, 32, false, 28932);
		t(0x00BB, kaDH, eaCamellia128, daSHA256, saDSA, 16, 16, 32, false, 28932);
		t(0x00BC, kaDH, eaCamellia128, daSHA256, saRSA, 16, 16, 32, false, 28932);
		t(0x00BD, kaDHE, eaCamellia128, daSHA256, saDSA, 16, 16, 32, false, 28932);
		t(0x00BE, kaDHE, eaCamellia128, daSHA256, saRSA, 16, 16, 32, false, 28932);
		t(0x00BF, kaDHanon, eaCamellia128, daSHA256, saAnonymous, 16, 16, 32, false, 28932);
		t(0x00C0, kaRSA, eaCamellia256, daSHA256, saRSA, 32, 16, 32, false, 28932);
		t(0x00C1, kaDH, eaCamellia256, daSHA256, saDSA, 32, 16, 32, false, 28932);
		t(0x00C2, kaDH, eaCamellia256, daSHA256, saRSA, 32, 16, 32, false, 28932);
		t(0x00C3, kaDHE, eaCamellia256, daSHA256, saDSA, 32, 16, 32, false, 28932);
		t(0x00C4, kaDHE, eaCamellia256, daSHA256, saRSA, 32, 16, 32, false, 28932);
		t(0x00C5, kaDHanon, eaCamellia256, daSHA256, saAnonymous, 32, 16, 32, false, 28932);
		// From here on the high byte is 0xC0; every row above has high byte 0.
		t(0xC001, kaECDH_ECDSA, eaNULL, daSHA, saECDSA, 0, 0, 20, false, 28932);
		t(0xC002, kaECDH_ECDSA, eaRC4, daSHA, saECDSA, 16, 0, 20, false, 28932);
		t(0xC003, kaECDH_ECDSA, ea3DES, daSHA, saECDSA, 24, 8, 20, false, 28932);
		t(0xC004, kaECDH_ECDSA, eaAES128, daSHA, saECDSA, 16, 16, 20, false, 28932);
		t(0xC005, kaECDH_ECDSA, eaAES256, daSHA, saECDSA, 32, 16, 20, false, 28932);
		t(0xC006, kaECDHE_ECDSA, eaNULL, daSHA, saECDSA, 0, 0, 20, false, 28932);
		t(0xC007, kaECDHE_ECDSA, eaRC4, daSHA, saECDSA, 16, 0, 20, false, 28932);
		t(0xC008, kaECDHE_ECDSA, ea3DES, daSHA, saECDSA, 24, 8, 20, false, 28932);
		t(0xC009, kaECDHE_ECDSA, eaAES128, daSHA, saECDSA, 16, 16, 20, false, 28932);
		t(0xC00A, kaECDHE_ECDSA, eaAES256, daSHA, saECDSA, 32, 16, 20, false, 28932);
		t(0xC00B, kaECDH_RSA, eaNULL, daSHA, saRSA, 0, 0, 20, false, 28932);
		t(0xC00C, kaECDH_RSA, eaRC4, daSHA, saRSA, 16, 0, 20, false, 28932);
		t(0xC00D, kaECDH_RSA, ea3DES, daSHA, saRSA, 24, 8, 20, false, 28932);
		t(0xC00E, kaECDH_RSA, eaAES128, daSHA, saRSA, 16, 16, 20, false, 28932);
		t(0xC00F, kaECDH_RSA, eaAES256, daSHA, saRSA, 32, 16, 20, false, 28932);
		t(0xC010, kaECDHE_RSA, eaNULL, daSHA, saRSA, 0, 0, 20, false, 28932);
		t(0xC011, kaECDHE_RSA, eaRC4, daSHA, saRSA, 16, 0, 20, false, 28932);
		t(0xC012, kaECDHE_RSA, ea3DES, daSHA, saRSA, 24, 8, 20, false, 28932);
		t(0xC013, kaECDHE_RSA, eaAES128, daSHA, saRSA, 16, 16, 20, false, 28932);
		t(0xC014, kaECDHE_RSA, eaAES256, daSHA, saRSA, 32, 16, 20, false, 28932);
		t(0xC015, kaECDH_anon, eaNULL, daSHA, saAnonymous, 0, 0, 20, false, 28932);
		t(0xC016, kaECDH_anon, eaRC4, daSHA, saAnonymous, 16, 0, 20, false, 28932);
		t(0xC017, kaECDH_anon, ea3DES, daSHA, saAnonymous, 24, 8, 20, false, 28932);
		t(0xC018, kaECDH_anon, eaAES128, daSHA, saAnonymous, 16, 16, 20, false, 28932);
		t(0xC019, kaECDH_anon, eaAES256, daSHA, saAnonymous, 32, 16, 20, false, 28932);
		t(0xC01A, kaSRP, ea3DES, daSHA, saAnonymous, 24, 8, 20, false, 28932);
		t(0xC01B, kaSRP, ea3DES, daSHA, saRSA, 24, 8, 20, false, 28932);
		t(0xC01C, kaSRP, ea3DES, daSHA, saDSA, 24, 8, 20, false, 28932);
		t(0xC01D, kaSRP, eaAES128, daSHA, saAnonymous, 16, 16, 20, false, 28932);
		t(0xC01E, kaSRP, eaAES128, daSHA, saRSA, 16, 16, 20, false, 28932);
		t(0xC01F, kaSRP, eaAES128, daSHA, saDSA, 16, 16, 20, false, 28932);
		t(0xC020, kaSRP, eaAES256, daSHA, saAnonymous, 32, 16, 20, false, 28932);
		t(0xC021, kaSRP, eaAES256, daSHA, saRSA, 32, 16, 20, false, 28932);
		t(0xC022, kaSRP, eaAES256, daSHA, saDSA, 32, 16, 20, false, 28932);
		t(0xC023, kaECDHE_ECDSA, eaAES128, daSHA256, saECDSA, 16, 16, 32, false, 28932);
		t(0xC024, kaECDHE_ECDSA, eaAES256, daSHA384, saECDSA, 32, 16, 48, false, 28933);
		t(0xC025, kaECDH_ECDSA, eaAES128, daSHA256, saECDSA, 16, 16, 32, false, 28932);
		t(0xC026, kaECDH_ECDSA, eaAES256, daSHA384, saECDSA, 32, 16, 48, false, 28933);
		t(0xC027, kaECDHE_RSA, eaAES128, daSHA256, saRSA, 16, 16, 32, false, 28932);
		t(0xC028, kaECDHE_RSA, eaAES256, daSHA384, saRSA, 32, 16, 48, false, 28933);
		t(0xC029, kaECDH_RSA, eaAES128, daSHA256, saRSA, 16, 16, 32, false, 28932);
		t(0xC02A, kaECDH_RSA, eaAES256, daSHA384, saRSA, 32, 16, 48, false, 28933);
		t(0xC02B, kaECDHE_ECDSA, eaAES128GCM, daSHA256, saECDSA, 16, 4, 0, false, 28932);
		t(0xC02C, kaECDHE_ECDSA, eaAES256GCM, daSHA384, saECDSA, 32, 4, 0, false, 28933);
		t(0xC02D, kaECDH_ECDSA, eaAES128GCM, daSHA256, saECDSA, 16, 4, 0, false, 28932);
		t(0xC02E, kaECDH_ECDSA, eaAES256GCM, daSHA384, saECDSA, 32, 4, 0, false, 28933);
		t(0xC02F, kaECDHE_RSA, eaAES128GCM, daSHA256, saRSA, 16, 4, 0, false, 28932);
		t(0xC030, kaECDHE_RSA, eaAES256GCM, daSHA384, saRSA, 32, 4, 0, false, 28933);
		t(0xC031, kaECDH_RSA, eaAES128GCM, daSHA256, saRSA, 16, 4, 0, false, 28932);
		t(0xC032, kaECDH_RSA, eaAES256GCM, daSHA384, saRSA, 32, 4, 0, false, 28933);
		t(0xC033, kaECDHE_PSK, eaRC4, daSHA, saAnonymous, 16, 0, 20, false, 28932);
		t(0xC034, kaECDHE_PSK, ea3DES, daSHA, saAnonymous, 24, 8, 20, false, 28932);
		t(0xC035, kaECDHE_PSK, eaAES128, daSHA, saAnonymous, 16, 16, 20, false, 28932);
		t(0xC036, kaECDHE_PSK, eaAES256, daSHA, saAnonymous, 32, 16, 20, false, 28932);
		t(0xC037, kaECDHE_PSK, eaAES128, daSHA256, saAnonymous, 16, 16, 32, false, 28932);
		t(0xC038, kaECDHE_PSK, eaAES256, daSHA384, saAnonymous, 32, 16, 48, false, 28933);
		t(0xC039, kaECDHE_PSK, eaNULL, daSHA, saAnonymous, 0, 0, 20, false, 28932);
		t(0xC03A, kaECDHE_PSK, eaNULL, daSHA256, saAnonymous, 0, 0, 32, false, 28932);
		t(0xC03B, kaECDHE_PSK, eaNULL, daSHA384, saAnonymous, 0, 0, 48, false, 28933);
		t(0xC072, kaECDHE_ECDSA, eaCamellia128, daSHA256, saECDSA, 16, 16, 32, false, 28932);
		t(0xC073, kaECDHE_ECDSA, eaCamellia256, daSHA384, saECDSA, 32, 16, 48, false, 28933);
		t(0xC074, kaECDH_ECDSA, eaCamellia128, daSHA256, saECDSA, 16, 16, 32, false, 28932);
		t(0xC075, kaECDH_ECDSA, eaCamellia256, daSHA384, saECDSA, 32, 16, 48, false, 28933);
		t(0xC076, kaECDHE_RSA, eaCamellia128, daSHA256, saRSA, 16, 16, 32, false, 28932);
		t(0xC077, kaECDHE_RSA, eaCamellia256, daSHA384, saRSA, 32, 16, 48, false, 28933);
		t(0xC078, kaECDH_RSA, eaCamellia128, daSHA256, saRSA, 16, 16, 32, false, 28932);
		t(0xC079, kaECDH_RSA, eaCamellia256, daSHA384, saRSA, 32, 16, 48, false, 28933);
		t(0xC07A, kaRSA, eaCamellia128GCM, daSHA256, saRSA, 16, 4, 0, false, 28932);
		t(0xC07B, kaRSA, eaCamellia256GCM, daSHA384, saRSA, 32, 4, 0, false, 28933);
		t(0xC07C, kaDHE, eaCamellia128GCM, daSHA256, saRSA, 16, 4, 0, false, 28932);
		t(0xC07D, kaDHE, eaCamellia256GCM, daSHA384, saRSA, 32, 4, 0, false, 28933);
		t(0xC07E, kaDH, eaCamellia128GCM, daSHA256, saRSA, 16, 4, 0, false, 28932);
		t(0xC07F, kaDH, eaCamellia256GCM, daSHA384, saRSA, 32, 4, 0, false, 28933);
		t(0xC080, kaDHE, eaCamellia128GCM, daSHA256, saDSA, 16, 4, 0, false, 28932);
		t(0xC081, kaDHE, eaCamellia256GCM, daSHA384, saDSA, 32, 4, 0, false, 28933);
		t(0xC082, kaDH, eaCamellia128GCM, daSHA256, saDSA, 16, 4, 0, false, 28932);
		t(0xC083, kaDH, eaCamellia256GCM, daSHA384, saDSA, 32, 4, 0, false, 28933);
		t(0xC084, kaDHanon, eaCamellia128GCM, daSHA256, saAnonymous, 16, 4, 0, false, 28932);
		t(0xC085, kaDHanon, eaCamellia256GCM, daSHA384, saAnonymous, 32, 4, 0, false, 28933);
		t(0xC086, kaECDHE_ECDSA, eaCamellia128GCM, daSHA256, saECDSA, 16, 4, 0, false, 28932);
		t(0xC087, kaECDHE_ECDSA, eaCamellia256GCM, daSHA384, saECDSA, 32, 4, 0, false, 28933);
		t(0xC088, kaECDH_ECDSA, eaCamellia128GCM, daSHA256, saECDSA, 16, 4, 0, false, 28932);
		t(0xC089, kaECDH_ECDSA, eaCamellia256GCM, daSHA384, saECDSA, 32, 4, 0, false, 28933);
		t(0xC08A, kaECDHE_RSA, eaCamellia128GCM, daSHA256, saRSA, 16, 4, 0, false, 28932);
		t(0xC08B, kaECDHE_RSA, eaCamellia256GCM, daSHA384, saRSA, 32, 4, 0, false, 28933);
		t(0xC08C, kaECDH_RSA, eaCamellia128GCM, daSHA256, saRSA, 16, 4, 0, false, 28932);
		t(0xC08D, kaECDH_RSA, eaCamellia256GCM, daSHA384, saRSA, 32, 4, 0, false, 28933);
		t(0xC08E, kaPSK, eaCamellia128GCM, daSHA256, saAnonymous, 16, 4, 0, false, 28932);
		t(0xC08F, kaPSK, eaCamellia256GCM, daSHA384, saAnonymous, 32, 4, 0, false, 28933);
		t(0xC090, kaDHEPSK, eaCamellia128GCM, daSHA256, saAnonymous, 16, 4, 0, false, 28932);
		t(0xC091, kaDHEPSK, eaCamellia256GCM, daSHA384, saAnonymous, 32, 4, 0, false, 28933);
		t(0xC092, kaRSAPSK, eaCamellia128GCM, daSHA256, saRSA, 16, 4, 0, false, 28932);
		t(0xC093, kaRSAPSK, eaCamellia256GCM, daSHA384, saRSA, 32, 4, 0, false, 28933);
		t(0xC094, kaPSK, eaCamellia128, daSHA256, saAnonymous, 16, 16, 32, false, 28932);
		t(0xC095, kaPSK, eaCamellia256, daSHA384, saAnonymous, 32, 16, 48, false, 28933);
		t(0xC096, kaDHEPSK, eaCamellia128, daSHA256, saAnonymous, 16, 16, 32, false, 28932);
		t(0xC097, kaDHEPSK, eaCamellia256, daSHA384, saAnonymous, 32, 16, 48, false, 28933);
		t(0xC098, kaRSAPSK, eaCamellia128, daSHA256, saRSA, 16, 16, 32, false, 28932);
		t(0xC099, kaRSAPSK, eaCamellia256, daSHA384, saRSA, 32, 16, 48, false, 28933);
		t(0xC09A, kaECDHE_PSK, eaCamellia128, daSHA256, saAnonymous, 16, 16, 32, false, 28932);
		t(0xC09B, kaECDHE_PSK, eaCamellia256, daSHA384, saAnonymous, 32, 16, 48, false, 28933);
		// ChaCha20-Poly1305 rows have high byte 0xCC, a 32-byte key, a 12-byte IV and no MAC.
		t(0xCCA8, kaECDHE_RSA, eaChaCha20Poly1305, daSHA256, saRSA, 32, 12, 0, false, 28932);
		t(0xCCA9, kaECDHE_ECDSA, eaChaCha20Poly1305, daSHA256, saECDSA, 32, 12, 0, false, 28932);
		// Last row, index 228, which fills the final TLS1 slot.
		t(0xCCAA, kaDHE, eaChaCha20Poly1305, daSHA256, saRSA, 32, 12, 0, false, 28932);
		// For each SSL3Codes entry, scans every TLS1 row and rebuilds its code as (first << 8) |
		// second (shift binds tighter than |), so 0xC0 and 0x2F give 0xC02F. The loop has no
		// break, so if a code appeared twice the later row would win. A code with no match leaves
		// its slot at 0, null and false.
		for (int i = 0; i < SSL3Codes.length; i++)
			for (int j = 0; j < TLS1Suites.length; j++)
				if ((TLS1SuitesFirsts[j] << 8 | TLS1SuitesSeconds[j]) == SSL3Codes[i])
				{
					// Stores the TLS1 index rather than i. Slots 0..39 get their own number, while
					// slot 40 (0x0041) gets 46 and slot 45 (0x0046) gets 51.
					SSL3Suites[i] = TLS1Suites[j];
					SSL3SuitesFirsts[i] = TLS1SuitesFirsts[j];
					SSL3SuitesSeconds[i] = TLS1SuitesSeconds[j];
					SSL3SuitesExchanges[i] = TLS1SuitesExchanges[j];
					SSL3SuitesEncryptions[i] = TLS1SuitesEncryptions[j];
					SSL3SuitesDigests[i] = TLS1SuitesDigests[j];
					SSL3SuitesSignatures[i] = TLS1SuitesSignatures[j];
					SSL3SuitesKeySizes[i] = TLS1SuitesKeySizes[j];
					SSL3SuitesIVSizes[i] = TLS1SuitesIVSizes[j];
					SSL3SuitesHashSizes[i] = TLS1SuitesHashSizes[j];
					SSL3SuitesExportables[i] = TLS1SuitesExportables[j];
				}
		// The helper's body is empty, so this call changes nothing after the tables are built.
		fpc_init_typed_consts_helper();
	}

	/**
	 * Appends one row at slot Count in every TLS1 column, so the order of calls decides each
	 * suite's index.
	 */
	private static void t(int Code, TSBKeyExchangeAlgorithm Kex, TSBEncryptAlgorithm Enc, TSBDigestAlgorithm Dig,
		TSBSignatureAlgorithm Sig, int KeySize, int IVSize, int HashSize, boolean Exportable, int PRF)
	{
		// The index stored is the slot itself, so TLS1Suites[k] equals k for every k from 0 to
		// 228.
		TLS1Suites[Count] = (short) Count;
		// The unsigned shift keeps the high byte; codes up to 0xFFFF fit in one byte here.
		TLS1SuitesFirsts[Count] = Code >>> 8;
		TLS1SuitesSeconds[Count] = Code & 0xFF;
		TLS1SuitesExchanges[Count] = Kex;
		TLS1SuitesEncryptions[Count] = Enc;
		TLS1SuitesDigests[Count] = Dig;
		TLS1SuitesSignatures[Count] = Sig;
		TLS1SuitesKeySizes[Count] = KeySize;
		TLS1SuitesIVSizes[Count] = IVSize;
		TLS1SuitesHashSizes[Count] = HashSize;
		TLS1SuitesExportables[Count] = Exportable;
		// Only t writes this column, and the SSL 3.0 copy loop never reads it.
		TLS1SuitesPRFs[Count] = PRF;
		// Without this increment every row would overwrite slot 0.
		Count++;
	}

	/** Seconds since 1970 (UTC), the gmt_unix_time of the hello random. */
	public static int getSecondsCount()
	{
		// Whole seconds, truncated and narrowed to int: 1_700_000_000_999 ms gives 1_700_000_000.
		return (int) (System.currentTimeMillis() / 1000);
	}

	/** Counts the connections started under a licence. */
	public static void tickCounter()
	{
		// Each call adds one to TickCount.
		TickCount++;
	}

	/**
	 * Empty; the static block's final call to it has no effect.
	 */
	public static void fpc_init_typed_consts_helper()
	{
	}
}
