package ObnoRix.HTTPClient;

import ObnoRix.HTTPCommon.TElHTTPCustomRequestParams;

/** Request parameters of TElHTTPSClient: no Content-Length (-1) and no Date (time 0) until set. */
public class TElHTTPRequestParams extends TElHTTPCustomRequestParams
{
}
