package ObnoRix.HTTPCommon;

import org.freepascal.rtl.TObject;

/** Hooks a SAML profile implementation attaches to an HTTP client. */
public abstract class TElCustomSAMLAdapter extends TObject
{
	/** A new request starts. */
	public abstract void reset();

	/** Response body data as it arrives. */
	public abstract void handleReadyData(byte[] Data);

	/** A redirect: the adapter may change NewURL and AllowRedirection. */
	public abstract void handleRedirection(TElHTTPSClientParams Params);

	public abstract void handleDocumentEnd(TElHTTPSClientParams Params);

	/** An exchange ended: the adapter may ask for a reconnect or another request. */
	public abstract void handlePerformExchange(TElHTTPSClientParams Params);
}
