package ObnoRix.HTTPClient;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBObjectList;
import ObnoRix.Base.TSBString;
import ObnoRix.SSLClient.TElCustomSimpleSSLClient;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElHTTPSClient extends TElCustomSimpleSSLClient
{
	protected byte[] FBuffer;
	protected TElStringList FResponseHeaders;
	protected int FHTTPProxyAuthentication;
	protected int FServerStatusCode;
	protected boolean FHeaderParsed;
	protected int FContentStart;
	protected long FContentLength;
	protected boolean FEndOfDocument;
	protected boolean FFatalIOError;
	protected boolean FNTLMAuth;
	protected boolean FDigestAuth;
	protected int FNTLMStep;
	protected int FDigestStep;
	protected int FBasicStep;
	protected boolean FMoreAuth;
	protected boolean FSkipData;
	protected boolean FIntoDataRedirection;
	protected String FURL;
	protected TSBObjectList FDataStreams;
	protected String FRelocationURL;
	protected int FRelocationCount;
	protected int FMaxRedirections;
	protected long FPassedLength;
	protected boolean FDocumentStarted;
	protected int FRequestMethod;
	protected boolean FDoReconnect;
	protected boolean F100ContinueReceived;
	
	/**
	 * Resolves a Location value against the current request: a value with a host is returned
	 * unchanged, otherwise Path and Params are appended to FURLBase or FURLBase2.
	 */
	public static final String getAbsPath(TElHTTPSClient.HandleIncomingDataFrame frame, String URL)
	{
		String result = "";
		String Protocol = "";
		String Host = "";
		String Path = "";
		String Anchor = "";
		String UName = "";
		String Psswd = "";
		String Params = "";
		int Port = 0;
		
		result = "";
		Port = 0;
		Protocol = "";
		Host = "";
		Path = "";
		Anchor = "";
		UName = "";
		Psswd = "";
		Params = "";
		try
		{
			// parseURL returns its parts through one-element holder arrays
			String[] protocolHolder = new String[] { Protocol };
			String[] userNameHolder = new String[] { UName };
			String[] passwordHolder = new String[] { Psswd };
			String[] hostHolder = new String[] { Host };
			short[] portHolder = new short[] { (short) Port };
			String[] pathHolder = new String[] { Path };
			String[] anchorHolder = new String[] { Anchor };
			String[] paramsHolder = new String[] { Params };
			SBStrUtils.parseURL(URL, true, protocolHolder, userNameHolder, passwordHolder, hostHolder, portHolder, pathHolder, anchorHolder, paramsHolder);
			Protocol = protocolHolder[0];
			UName = userNameHolder[0];
			Psswd = passwordHolder[0];
			Host = hostHolder[0];
			// The port comes back as a signed short, so the mask reads it as unsigned; a stored -1
			// becomes 65535, while 443 stays 443.
			Port = portHolder[0] & 0xffff;
			Path = pathHolder[0];
			Anchor = anchorHolder[0];
			Params = paramsHolder[0];
			if ((Host != null ? Host.length() : 0) != 0)
			{
				result = URL;
			}
			else if (SBStrUtils.stringIndexOf(Path, '/') >= 1)
			{
				String[] concatResult = new String[] { result };
				system.fpc_unicodestr_concat_multi(concatResult, new String[] { frame.self.FURLBase, Path, Params });
				result = concatResult[0];
			}
			else
			{
				String[] concatResult = new String[] { result };
				system.fpc_unicodestr_concat_multi(concatResult, new String[] { frame.self.FURLBase2, Path, Params });
				result = concatResult[0];
			}
		}
		finally
		{
			Protocol = "";
			Host = "";
			Path = "";
			Anchor = "";
			UName = "";
			Psswd = "";
			Params = "";
		}

		return result;
	}
	
	/**
	 * Appends each chunk to FBuffer, parses the header until a final status arrives, then feeds
	 * content to processDataBlock and decides on redirection, authentication retry and end of
	 * document.
	 */
	protected void handleIncomingData(TObject sender, byte[] buffer)
	{
		TSBBoolean noMoreData = new TSBBoolean();
		TSBBoolean allowRedirection = new TSBBoolean();
		TSBString newLocation = new TSBString();
		HandleIncomingDataFrame frame = new HandleIncomingDataFrame();
		
		int size = 0;
		int oldLen = 0;
		boolean reqWithBody = false;
		frame.self = this;
		frame.self.FLastOpTick = (int) SBUtils.getTickCount();
		size = buffer != null ? buffer.length : 0;
		if (size > 0)
		{
			frame.self.FBuffer = SBUtils.sbConcatArrays(frame.self.FBuffer, buffer);
			// A status below 200 is an interim response, so parsing continues on later chunks
			// until a final header is seen.
			if ((!frame.self.FHeaderParsed) || (frame.self.FServerStatusCode < 200))
			{
				frame.self.parseHeader(frame.self.FBuffer);
				if (frame.self.FHeaderParsed)
				{
					// Resetting the flag makes the next chunk parse the following header; 101 is
					// the exception and stays parsed.
					if ((frame.self.FServerStatusCode < 200) && (frame.self.FServerStatusCode != 101))
					{
						frame.self.FHeaderParsed = false;
					}
					if ((frame.self.FServerStatusCode == 301) || (frame.self.FServerStatusCode == 302) || (frame.self.FServerStatusCode == 303) || (frame.self.FServerStatusCode == 307) || (frame.self.FServerStatusCode == 308))
					{
						
						TSBString.assign(getAbsPath(frame,frame.self.getHeaderByName(frame.self.FResponseHeaders, "Location"))).fpcDeepCopy(newLocation);
						// -1 means no redirection limit.
						if ((frame.self.FMaxRedirections == -1) || (frame.self.FMaxRedirections > frame.self.FRelocationCount))
						{
							boolean allow = false;
							if (frame.self.FServerStatusCode == 303)
							{
								allow = true;
							}
							else 
							{
								// Except for 303, only methods 1 and 3 are allowed by default;
								// doRedirection receives the holder and may still change the
								// decision.
								if ((frame.self.FRequestMethod == 1) || (frame.self.FRequestMethod == 3))
								{
									allow = true;
								}
							}
							TSBBoolean.assign(allow).fpcDeepCopy(allowRedirection);
							frame.self.doRedirection(frame.self.FURL, newLocation, allowRedirection);
						}
						else
						{
							TSBBoolean.assign(false).fpcDeepCopy(allowRedirection);
						}
						
						if (TSBBoolean.assign(allowRedirection))
						{
							// a 303 response switches any other request method to method 1
							if (frame.self.FServerStatusCode == 303)
							{
								if ((frame.self.FRequestMethod != 1) && (frame.self.FRequestMethod != 3))
								{
									frame.self.FRequestMethod = 1;
								}
							}
							if (frame.self.FServerStatusCode != 303)
							{
								// Request data for methods 0, 2 and 7 is moved to the sent list
								// here, so the cleanup below skips that move while
								// FIntoDataRedirection is set.
								if ((frame.self.FRequestMethod == 0) || (frame.self.FRequestMethod == 2) || (frame.self.FRequestMethod == 7))
								{
									frame.self.FIntoDataRedirection = true;
									frame.self.moveStreamsToSent(true, false);
								}
							}
							frame.self.FDoReconnect = true;
							frame.self.FRelocationURL = TSBString.assign(newLocation);
							frame.self.FRelocationCount++;
						}
					}
					
					// These statuses carry no body, so the document ends right after the header.
					if ((frame.self.FServerStatusCode == 304) || (frame.self.FServerStatusCode == 204) || (frame.self.FServerStatusCode == 205))
					{
						frame.self.FSkipData = true;
						frame.self.FEndOfDocument = true;
					}
					
					if (frame.self.FServerStatusCode == 100)
					{
						frame.self.F100ContinueReceived = true;
					}
					
					// The body of a challenge is discarded while the handshake is still in
					// progress.
					if ((frame.self.FNTLMAuth || frame.self.FHTTPProxyAuthentication == 3) && ((frame.self.FServerStatusCode == 401 && frame.self.isHeaderByValue(frame.self.FResponseHeaders, "www-authenticate: ntlm")) || (frame.self.FServerStatusCode == 407 && frame.self.isHeaderByValue(frame.self.FResponseHeaders, "proxy-authenticate: ntlm"))))
					{
						if (frame.self.FNTLMStep < 2)
						{
							frame.self.FSkipData = true;
						}
					}
					
					if ((frame.self.FDigestAuth || frame.self.FHTTPProxyAuthentication == 2) && ((frame.self.FServerStatusCode == 401 && frame.self.isHeaderByValue(frame.self.FResponseHeaders, "www-authenticate: digest")) || (frame.self.FServerStatusCode == 407 && frame.self.isHeaderByValue(frame.self.FResponseHeaders, "proxy-authenticate: digest"))))
					{
						if (frame.self.FDigestStep < 1)
						{
							frame.self.FSkipData = true;
						}
					}
					if ((frame.self.FNTLMAuth || frame.self.FDigestAuth || frame.self.FHTTPProxyAuthentication == 2 || frame.self.FHTTPProxyAuthentication == 3) && ((frame.self.FServerStatusCode == 401 && frame.self.isHeaderByValue(frame.self.FResponseHeaders, "www-authenticate: basic")) || (frame.self.FServerStatusCode == 407 && frame.self.isHeaderByValue(frame.self.FResponseHeaders, "proxy-authenticate: basic"))))
					{
						if (frame.self.FBasicStep < 1)
						{
							frame.self.FSkipData = true;
						}
					}
					
					reqWithBody = true;
					// Methods 3, 4 and 7, and statuses 204 and 205, never start a document, so
					// doDocumentEnd is not called for them either.
					reqWithBody = reqWithBody && (!(frame.self.FRequestMethod == 3 || frame.self.FRequestMethod == 7 || frame.self.FRequestMethod == 4));
					reqWithBody = reqWithBody && (!(frame.self.FServerStatusCode == 204 || frame.self.FServerStatusCode == 205));
					if (!frame.self.FSkipData && (frame.self.FServerStatusCode >= 200) && (reqWithBody))
					{
						frame.self.FDocumentStarted = true;
						frame.self.doDocumentBegin();
					}
					
					// drop the header bytes, keeping only the content that follows them
					SBUtils.sbMove(frame.self.FBuffer, frame.self.FContentStart, frame.self.FBuffer, 0, (frame.self.FBuffer != null ? frame.self.FBuffer.length : 0) - frame.self.FContentStart);
					// For example, with 500 buffered bytes and FContentStart 120, 380 bytes
					// remain. Interim headers are dropped the same way.
					frame.self.FBuffer = (byte[])system.fpc_setlength_dynarr_generic(frame.self.FBuffer, new byte[(frame.self.FBuffer != null ? frame.self.FBuffer.length : 0) - frame.self.FContentStart], false, true);
					
				}
				
			}
		}
		
		if (frame.self.FHeaderParsed)
		{
			TSBBoolean.assign(false).fpcDeepCopy(noMoreData);
			oldLen = frame.self.FBuffer != null ? frame.self.FBuffer.length : 0;
			if ((frame.self.FBuffer != null ? frame.self.FBuffer.length : 0) > 0)
			{
				byte[][] temp_0 = new byte[1][];
				system.fpc_initialize_array_dynarr(temp_0, 0);
				byte[][] tmpDynArray0 = temp_0;
				tmpDynArray0[0] = frame.self.FBuffer;
				frame.self.processDataBlock(tmpDynArray0, noMoreData);
				frame.self.FBuffer = tmpDynArray0[0];
				// Counts only the bytes processDataBlock consumed; with oldLen 1000 and 200 left
				// over, FPassedLength grows by 800.
				frame.self.FPassedLength = (oldLen + frame.self.FPassedLength) - (frame.self.FBuffer != null ? frame.self.FBuffer.length : 0);
			}
			// These cases expect no content, so an unknown length (-1) becomes 0 and the data is
			// treated as complete.
			if ((frame.self.FRequestMethod == 3) || (frame.self.FRequestMethod == 4) || ((frame.self.FRequestMethod == 5) && (frame.self.FContentLength == -1)))
			{
				if (frame.self.FContentLength == -1)
				{
					frame.self.FContentLength = 0;
				}
				TSBBoolean.assign(true).fpcDeepCopy(noMoreData);
			}
			if (!frame.self.FSkipData || frame.self.FMoreAuth || frame.self.FDataStreams.getCount() == 0)
			{
				// A length of -1 is unknown, and then only noMoreData can end the document.
				if (TSBBoolean.or(noMoreData, ((frame.self.FContentLength != -1) && (frame.self.FContentLength <= frame.self.FPassedLength))))
				{
					frame.self.FEndOfDocument = true;
				}
			}
		}
		
		if (frame.self.FEndOfDocument)
		{
			frame.self.FSkipData = false;
			frame.self.authHeaderLoaded();
			// Each return below leaves the step counters as they are and requests a reconnect for
			// the next authentication round.
			if ((frame.self.FNTLMAuth || frame.self.FHTTPProxyAuthentication == 3) && ((frame.self.FServerStatusCode == 401 && frame.self.isHeaderByValue(frame.self.FResponseHeaders, "www-authenticate: ntlm")) || (frame.self.FServerStatusCode == 407 && frame.self.isHeaderByValue(frame.self.FResponseHeaders, "proxy-authenticate: ntlm"))))
			{
				resetForAuth(frame);
				return;
			}
			if ((frame.self.FDigestAuth || frame.self.FHTTPProxyAuthentication == 2) && ((frame.self.FServerStatusCode == 401 && frame.self.isHeaderByValue(frame.self.FResponseHeaders, "www-authenticate: digest")) || (frame.self.FServerStatusCode == 407 && frame.self.isHeaderByValue(frame.self.FResponseHeaders, "proxy-authenticate: digest"))))
			{
				frame.self.FDigestStep++;
				// Digest is retried at most three times before failing with an error.
				if (frame.self.FDigestStep <= 3)
				{
					resetForAuth(frame);
					return;
				}
				else
				{
					throw new EElHTTPSClientError("Cannot get valid Digest response from server.", 100358);
				}
				
			}
			if ((frame.self.FNTLMAuth || frame.self.FDigestAuth || frame.self.FHTTPProxyAuthentication == 2 || frame.self.FHTTPProxyAuthentication == 3) && ((frame.self.FServerStatusCode == 401 && frame.self.isHeaderByValue(frame.self.FResponseHeaders, "www-authenticate: basic")) || (frame.self.FServerStatusCode == 407 && frame.self.isHeaderByValue(frame.self.FResponseHeaders, "proxy-authenticate: basic"))))
			{
				frame.self.FBasicStep++;
				// Basic is retried only once; a second challenge ends the document normally.
				if (frame.self.FBasicStep <= 1)
				{
					resetForAuth(frame);
					return;
				}
			}
		}
		
		if (frame.self.FEndOfDocument || frame.self.FFatalIOError)
		{
			
			if (!frame.self.FIntoDataRedirection)
			{
				frame.self.moveStreamsToSent(true, true);
			}
			// Reached on completion or a fatal I/O error; FEndOfDocument is set in both cases.
			frame.self.FNTLMStep = 0;
			frame.self.FDigestStep = 0;
			frame.self.FBasicStep = 0;
			if (frame.self.FDocumentStarted)
			{
				frame.self.doDocumentEnd();
			}
			frame.self.FDocumentStarted = false;
			frame.self.FEndOfDocument = true;
		}
	}
	
	/**
	 * Returns the sent streams so the request can be sent again, closes the connection unless
	 * keep-alive is active, and sets the reconnect flag.
	 */
	public static final void resetForAuth(TElHTTPSClient.HandleIncomingDataFrame frame)
	{
		frame.self.returnSentStreams();
		if (!frame.self.FCurrentKeepAlive)
		{
			frame.self.super$doClose(false);
		}
		frame.self.FDoReconnect = true;
	}
	
	// Shared state of handleIncomingData passed to its helper routines
	public static class HandleIncomingDataFrame
	{
		public TElHTTPSClient self;
	}
	
}
