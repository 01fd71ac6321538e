package ObnoRix.XMLSecurity;

import org.freepascal.rtl.system;

public final class SBXMLEnc
{
	public static final int SB_XML_ENC_ERROR_OK = 0;
	public static final int SB_XML_ENC_ERROR_NO_ENCRYPTEDDATA = 34049;
	public static final int SB_XML_ENC_ERROR_BAD_DECRYPTED_DATA = 34050;
	public static final int SB_XML_ENC_ERROR_UNSUPPORTED_HASH_ALGORITHM = 34053;
	public static final int SB_XML_ENC_ERROR_BAD_KEYSIZE = 34054;
	public static final int SB_XML_ENC_ERROR_BAD_KEY_LENGTH = 34055;
	public static final int SB_XML_ENC_ERROR_NO_DOCUMENT = 34056;
	public static final int SB_XML_ENC_ERROR_INVALID_KEY = 34096;
	public static final int SB_XML_ENC_ERROR_NO_KEY_DATA = 34098;
	public static final int SB_XML_ENC_ERROR_INVALID_KEY_DATA = 34099;
	public static final int SB_XML_ENC_ERROR_INVALID_KEK = 34128;
	public static final int SB_XML_ENC_ERROR_KEK_NO_KEY_DATA = 34130;
	public static final int SB_XML_ENC_ERROR_KEK_INVALID_KEY_DATA = 34131;
	public static final int SB_XML_ENC_ERROR_UNKNOWN = 34303;
	static final String SFXMLDecryptTransformFailed = "Decryption transform failed. Error code: 0x%x";
	static final String SFXMLBinDecryptTransformFailed = "Binary decryption transform failed. Error code: 0x%x";
	static final String SXMLBadAESKeyLength = "The length of AES key is either 128, 192 or 256 bits.";
	static final String SXMLBadCamelliaKeyLength = "The length of Camellia key is either 128, 192 or 256 bits.";
	static final String SXMLBadEncryptedData = "The encrypted data is corrupted or Key is incorrect.";
	static final String SXMLBadEncryptedWrappedKey = "The encrypted data in Key Wrap is corrupted or Key Encryption Key (KEK) is incorrect.";
	static final String SXMLBadAESWrappedKeyLength = "The length of the data in Key Wrap must be 8, 16, 24 and etc. bytes.";
	static final String SXMLBadAESEncryptedWrappedKeyLength = "The length of the encrypted data in Key Wrap must be 16, 24, 32 and etc. bytes.";
	static final String SXMLIncorrectKeyWrapMethod = "The Key Wrap method is incorrect for the current Key Encryption Key (KEK).";
	static final String SXMLBadTripleDESWrappedKeyLength = "The length of the data in Wrapped Key is either 32, 40 or 48 bytes.";
	static final String SXMLBadTripleDESEncryptedWrappedKeyLength = "The length of the data in Encrypted Wrapped Key is either 16, 24 or 32 bytes.";
	static final String SXMLBadEncryptionMethod = "The encryption method is incorrect.";
	static final String SXMLBadKeyWrapMethod = "The Key Wrap method is incorrect.";
	static final String SXMLNotSupportedAlgorithm = "Unsupported algorithm";
	static final String SXMLNotSupportedKEKAlgorithm = "Unsupported Key Encryption Key (KEK) algorithm";
	static final String SXMLNotSupportedHashAlgorithm = "Unsupported hash algorithm";
	static final String SXMLNoCipherValue = "CipherValue is missing";
	static final String SXMLEncryptedDataNotLoaded = "EncryptedData not loaded";
	static final String SXMLNoKeyDataAvailable = "No key data available.";
	static final String SXMLInvalidKeyData = "Invalid key data.";
	static final String SXMLNoKEKDataAvailable = "No Key Encryption Key (KEK) data available.";
	static final String SXMLInvalidKEKData = "Invalid Key Encryption Key (KEK) data.";
	static final String SXMLCannotEncryptAttribute = "Cann't encrypt attribute.";
	static final String SXMLNodeEncBadExternalMode = "xedtExternal mode not allowed for Node encryption";
	static final String SXMLNodeListEncBadElementMode = "xedtElement mode not allowed for Node list encryption";
	static final String SXMLNodeListEncBadExternalMode = "xedtExternal mode not allowed for Node list encryption";
	static final String SXMLBinaryEncBadElementMode = "xedtElement mode not allowed for Binary encryption";
	static final String SXMLBinaryEncBadContentMode = "xedtContent mode not allowed for Binary encryption";
	static final String SXMLInvalidDecryptionTransformResult = "Decryption transform returned binary data";
	public static final void initialize()
	{
		if (!Initialized)
		{
			SBXMLTransform.registerTransformClass(ObnoRix.XMLSecurity.TElXMLDecryptionTransform.class);
			SBXMLTransform.registerTransformClass(ObnoRix.XMLSecurity.TElXMLBinaryDecryptionTransform.class);
			
			Initialized = true;
		}
	}
	
	static byte[] KeyWrap_TripleDES_IV = new byte[8];
	static byte[] KeyWrap_AES_IV = new byte[8];
	static boolean Initialized = false;
	static
	{
		system.fpc_tcon_byte_array_from_string("", KeyWrap_TripleDES_IV, 0, 8);
		system.fpc_tcon_byte_array_from_string("\ua6a6\ua6a6\ua6a6\ua6a6", KeyWrap_AES_IV, 0, 8);
		
		
		initialize();
	}
	
	private static final void SBXMLENC_$$_finalize()
	{
		SBXMLTransform.unregisterTransformClass(ObnoRix.XMLSecurity.TElXMLDecryptionTransform.class);
		SBXMLTransform.unregisterTransformClass(ObnoRix.XMLSecurity.TElXMLBinaryDecryptionTransform.class);
		
	}
}
