package ObnoRix.HTTPClient;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TSBHTTPVersion;
import ObnoRix.HTTPCommon.TElHTTPUtils;
import ObnoRix.SSLClient.TElCustomSimpleSSLClient;
import org.freepascal.rtl.system;

//---------------------------------------------------------------------------
// Class to make HTTP or HTTPS requests
public class TElHTTPSClient extends TElCustomSimpleSSLClient
{

	protected TElStringList FRequestHeaders;
	protected TElHTTPRequestParams FRequestParameters;

	protected String FHTTPProxyUsername;
	protected String FHTTPProxyPassword;
	protected int FHTTPProxyAuthentication;
	protected boolean FNTLMAuth;
	protected boolean FDigestAuth;
	protected int FBasicStep;
	protected boolean FUseOAuth2;
	protected TSBHTTPKeepAlivePolicy FKeepAlivePolicy;
	protected TSBHTTPVersion FVersion;
	protected String FTargetHost;
	protected int FTargetPort;
	protected int FRequestMethod;
	protected boolean FCurrentKeepAlive;

	protected String FCurUsername;
	protected String FCurPassword;
	static String setUpHeaders$$197$SB_EVAL_CONTENT_TPL = "Mozilla/5.0 (Acme ObnoRix; This is an EVALUATION version that will expire in %d days)";

	protected final void setUpHeaders()
	{
		String s = "";

		// Clearing first keeps headers from an earlier request from carrying over.
		this.FRequestHeaders.clear();

		if (!SBStrUtils.stringIsEmpty(FRequestParameters.getAccept()))
		{
			this.setRequestHeader("Accept", FRequestParameters.getAccept());
		}

		if (!SBStrUtils.stringIsEmpty(FRequestParameters.getAcceptCharset()))
		{
			this.setRequestHeader("Accept-Charset", FRequestParameters.getAcceptCharset());
		}

		if (!SBStrUtils.stringIsEmpty(FRequestParameters.getAcceptLanguage()))
		{
			this.setRequestHeader("Accept-Language", FRequestParameters.getAcceptLanguage());
		}

		if (!SBStrUtils.stringIsEmpty(FRequestParameters.getContentType()))
		{
			// Content-Type is sent only for method values 0, 2 and 7.
			switch (FRequestMethod)
			{
				case 0:
				case 2:
				case 7:

					this.setRequestHeader("Content-Type", FRequestParameters.getContentType());
					break;
				default:

					break;
			}
		}

		// The all-ones long is -1, which marks the length as unset. Any other value is sent,
		// including 0.
		if (FRequestParameters.getContentLength() != (0xFFFFFFFFFFFFFFFFL))
		{
			this.setRequestHeader("Content-Length", SBStrUtils.intToStr(FRequestParameters.getContentLength()));
		}

		if ((FRequestParameters.getContentRangeStart() >= 0) && (FRequestParameters.getContentRangeEnd() > 0))
		{
			s = "bytes " + SBStrUtils.intToStr(FRequestParameters.getContentRangeStart()) + "-" +
				SBStrUtils.intToStr(FRequestParameters.getContentRangeEnd()) + "/";
			if (FRequestParameters.getContentRangeFullSize() != 0xFFFFFFFFFFFFFFFFL)
				s = s + SBStrUtils.intToStr(FRequestParameters.getContentRangeFullSize());
			else
				s = s + "*";

			this.setRequestHeader("Content-Range", s);
			s = "";
		}

		if (FRequestParameters.getDate().getTime() != 0L)
		{
			this.setRequestHeader("Date", TElHTTPUtils.dateTimeToHTTPTime(FRequestParameters.getDate()));
		}

		if (!SBStrUtils.stringIsEmpty(FRequestParameters.getHost()))
		{
			this.setRequestHeader("Host", FRequestParameters.getHost());
		}
		else
		{
			// The port is added only when it differs from the default for the mode: 80 when
			// getEnabled() is false, 443 when it is true. For example, enabled on port 8443 gives
			// FTargetHost + ":8443".
			if ((!this.getEnabled() && (FTargetPort != 80)) || (this.getEnabled() && (FTargetPort != 443)))
			{
				this.setRequestHeader("Host", FTargetHost + ":" + SBStrUtils.intToStr(FTargetPort));
			}
			else
			{
				this.setRequestHeader("Host", FTargetHost);
			}
		}

		if (!SBStrUtils.stringIsEmpty(FRequestParameters.getFrom()))
		{
			this.setRequestHeader("From", FRequestParameters.getFrom());
		}

		// An explicit Authorization value wins. Otherwise, with OAuth2 the password is sent as the
		// bearer token. Basic is sent only without NTLM or Digest, or once FBasicStep is nonzero.
		// With an empty username and password, no header is sent.
		if ((FRequestParameters.getAuthorization() == null ? 0 : FRequestParameters.getAuthorization().length()) == 0)
		{
			if (FUseOAuth2 && (!SBStrUtils.stringIsEmpty(FRequestParameters.getPassword())))
			{
				this.setRequestHeader("Authorization", "Bearer " + FRequestParameters.getPassword());
			}
			else if (((FCurUsername == null ? 0 : FCurUsername.length()) != 0) || ((FCurPassword == null ? 0 : FCurPassword.length()) != 0))
			{
				if ((!FNTLMAuth && !FDigestAuth) || (FBasicStep != 0))
				{
					this.setRequestHeader("Authorization",
						"Basic " + this.encodeUsername(FCurUsername, FCurPassword));
				}
			}
		}
		else
		{
			this.setRequestHeader("Authorization", FRequestParameters.getAuthorization());
		}

		if (!SBStrUtils.stringIsEmpty(FHTTPProxyUsername) && getUseHTTPProxy() && (FHTTPProxyAuthentication == 1))
		{
			this.setRequestHeader("Proxy-Authorization", "Basic " + this.encodeUsername(FHTTPProxyUsername, FHTTPProxyPassword));
		}

		if (!SBStrUtils.stringIsEmpty(FRequestParameters.getReferer()))
		{
			this.setRequestHeader("Referer", FRequestParameters.getReferer());
		}

		// When this holds, the caller's user agent is replaced with the template, with the
		// remaining days filled in. It must run before the User-Agent header is added.
		if ((SBUtils.getVersion() != 0) || (system.fpc_unicodestr_compare_equal(SBUtils.getUserName(), SBUtils.getCompanyName()) != 0))
		{
			FRequestParameters.setUserAgent(String.format(setUpHeaders$$197$SB_EVAL_CONTENT_TPL, SBUtils.getRemainingDays()));
		}


		if (!SBStrUtils.stringIsEmpty(FRequestParameters.getUserAgent()))
		{
			this.setRequestHeader("User-Agent", FRequestParameters.getUserAgent());
		}

		// compression
		if (getUseCompression())
		{
			this.setRequestHeader("Accept-Encoding", "gzip, deflate");
		}

		// NTLM and Digest force this policy before the switch below reads the policy.
		if (FNTLMAuth || FDigestAuth)
		{
			setKeepAlivePolicy(TSBHTTPKeepAlivePolicy.kapPreferKeepAlive);
		}
		// With an explicit Connection value, FCurrentKeepAlive is left as it was.
		if (!SBStrUtils.stringIsEmpty(FRequestParameters.getConnection()))
		{
			this.setRequestHeader("Connection", FRequestParameters.getConnection());
		}
		else
		{
			// keep-alive policy, by ordinal; version ordinal 1 gets no keep-alive by default
			switch (FKeepAlivePolicy.fpcOrdinal())
			{
				case 0:
					if (FVersion.fpcOrdinal() == 1)
					{
						this.setRequestHeader("Connection", "Close");
						FCurrentKeepAlive = false;
					}
					else
					{
						this.setRequestHeader("Connection", "keep-alive");
						FCurrentKeepAlive = true;
					}

					break;
				case 1:
					this.setRequestHeader("Connection", "keep-alive");
					FCurrentKeepAlive = true;
					break;
				// This policy sends no Connection header. Keep-alive then follows the version
				// alone.
				case 2:
					if (FVersion.fpcOrdinal() == 1)
						FCurrentKeepAlive = false;
					else
						FCurrentKeepAlive = true;

					break;
				case 3:
					this.setRequestHeader("Connection", "Close");
					FCurrentKeepAlive = false;
					break;
			}

		}

		if (!SBStrUtils.stringIsEmpty(FRequestParameters.getIfMatch()))
		{
			this.setRequestHeader("If-Match", FRequestParameters.getIfMatch());
		}

		if (!SBStrUtils.stringIsEmpty(FRequestParameters.getIfNoneMatch()))
		{
			this.setRequestHeader("If-None-Match", FRequestParameters.getIfNoneMatch());
		}

		// Custom headers are merged last, after all built-in headers.
		if (FRequestParameters.getCustomHeaders().getCount() > 0)
		{
			TElHTTPUtils.mergeHeaders(FRequestParameters.getCustomHeaders(), FRequestHeaders);
		}
	}

}
