package ObnoRix.Base;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.freepascal.rtl.TObject;

/**
 * Port knocking: before a connection opens (and after it closes) the listed ports of the host are
 * touched in order, a TCP port by a connection attempt, a UDP port by an empty datagram.
 */
public class TElPortKnock extends TObject
{
	// each entry: port, 1 for UDP, 1 for the closing sequence
	protected java.util.ArrayList<int[]> FPorts = new java.util.ArrayList<int[]>();
	protected int FTimeout = 1000;

	static
	{
		fpc_init_typed_consts_helper();
	}

	public void add(int Port, boolean UDP, boolean Closing)
	{
		FPorts.add(new int[] {Port, UDP ? 1 : 0, Closing ? 1 : 0});
	}

	/** Knocks the opening (Closing false) or closing sequence; a refused or unanswered knock is normal. */
	public void knock(String Address, boolean Closing)
	{
		InetAddress addr;
		try
		{
			addr = InetAddress.getByName(Address);
		}
		catch (IOException e)
		{
			return;
		}
		for (int[] p : FPorts)
		{
			if ((p[2] == 1) != Closing)
				continue;
			try
			{
				if (p[1] == 1)
					try (DatagramSocket d = new DatagramSocket())
					{
						d.send(new DatagramPacket(new byte[0], 0, addr, p[0]));
					}
				else
					try (Socket s = new Socket())
					{
						s.connect(new InetSocketAddress(addr, p[0]), FTimeout);
					}
			}
			catch (IOException e)
			{
				// knocked
			}
		}
	}

	public static void fpc_init_typed_consts_helper()
	{
	}
}
