/*
 * Holds the local interface address and port an outgoing connection binds to; assign copies both
 * values from another binding.
 */
package ObnoRix.Base;

import org.freepascal.rtl.TObject;

/** Local end an outgoing connection binds to: interface address ("" any) and port (0 any). */
public class TElClientSocketBinding extends TObject
{
	protected String FLocalIntfAddress;
	protected int FPort;

	static
	{
		fpc_init_typed_consts_helper();
	}

	public TElClientSocketBinding()
	{
		FLocalIntfAddress = "";
		FPort = 0;
	}

	public void assign(TElClientSocketBinding Source)
	{
		FLocalIntfAddress = Source.FLocalIntfAddress;
		FPort = Source.FPort;
	}

	public String getLocalIntfAddress()
	{
		return FLocalIntfAddress;
	}

	public void setLocalIntfAddress(String Value)
	{
		// A null is turned into the empty string here, so this setter never stores null in the
		// field.
		FLocalIntfAddress = Value == null ? "" : Value;
	}

	public int getPort()
	{
		return FPort;
	}

	public void setPort(int Value)
	{
		FPort = Value;
	}

	public static void fpc_init_typed_consts_helper()
	{
	}
}
