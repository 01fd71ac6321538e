package ObnoRix.SSLCommon;

/** The extensions the server sent in its hello, as parsed by the client. */
public class TElServerSSLExtensions extends TElCustomSSLExtensions
{
}
