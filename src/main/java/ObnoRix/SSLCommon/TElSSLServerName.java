/*
 * Holds one server name and its type; TElServerNameSSLExtension keeps a list of these and encodes
 * each one.
 */
package ObnoRix.SSLCommon;

import org.freepascal.rtl.TObject;

/** One entry of the server_name extension. */
public class TElSSLServerName extends TObject
{
	protected String FName = "";
	protected TSBSSLServerNameType FNameType = TSBSSLServerNameType.ntHostName;

	public String getName()
	{
		return FName;
	}

	public void setName(String Value)
	{
		// A null value is stored as the empty string, so getName never returns null to the
		// encoder.
		FName = Value == null ? "" : Value;
	}

	public TSBSSLServerNameType getNameType()
	{
		return FNameType;
	}

	public void setNameType(TSBSSLServerNameType Value)
	{
		FNameType = Value;
	}
}
