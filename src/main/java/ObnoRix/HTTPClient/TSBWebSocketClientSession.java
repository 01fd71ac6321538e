package ObnoRix.HTTPClient;

import ObnoRix.Base.TElSocket;

import org.freepascal.rtl.FpcBaseRecordType;

/** What startWS hands back on success: the WebSocket client and the socket under it. */
public class TSBWebSocketClientSession extends FpcBaseRecordType
{
	public TElWebSocketClient WSClient;
	public TElSocket Socket;
}
