package ObnoRix.HTTPClient;
import ObnoRix.Base.ArrayList;
import ObnoRix.Base.EObnoRixError;
import ObnoRix.Base.SBStreams;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElDataStream;
import ObnoRix.Base.TElMemoryStream;
import ObnoRix.Base.TElStream;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBInteger;
import ObnoRix.Base.TSBObjectList;
import ObnoRix.HTTPCommon.TElCustomSAMLAdapter;
import ObnoRix.HTTPCommon.TElHTTPChunkedProcessor;
import ObnoRix.HTTPCommon.TElHTTPCompressedProcessor;
import ObnoRix.SSLClient.EElSSLClientConnectionLostError;
import ObnoRix.SSLClient.TElCustomSimpleSSLClient;
import ObnoRix.SSLCommon.TSBDataEvent;

import java.util.Date;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

public class TElHTTPSClient extends TElCustomSimpleSSLClient
{
	protected byte[] FBuffer;

	protected TElStringList FRequestHeaders;
	protected int FServerStatusCode;

	protected boolean FHeaderParsed;
	protected int FContentStart;
	protected long FContentLength;
	protected Date FDate;
	protected TElCustomSAMLAdapter FSAMLAdapter;
	protected TElHTTPCompressedProcessor FRespCompressedProcessor;
	protected TElHTTPCompressedProcessor FRespTransCompressedProcessor;
	protected TElHTTPCompressedProcessor FRequCompressedProcessor;
	protected boolean FReadUsingEvent;
	protected boolean FChunked;
	/**
	 * Instructs the client to use chunked transfer-coding while sending data
	 */
	protected boolean FChunkedReq;
	protected TElHTTPChunkedProcessor FReqChunkedProcessor;
	protected TElHTTPChunkedProcessor FRespChunkedProcessor;
	protected boolean FCurrentKeepAlive;

	protected boolean FEndOfDocument;
	protected int FNTLMStep;
	protected int FDigestStep;
	protected int FBasicStep;
	protected boolean FMoreAuth;
	protected boolean FSkipData;
	protected boolean FIntoDataRedirection;
	protected TSBHTTPClientConnStage FConnStage;
	protected TSBObjectList FDataStreams;
	protected TSBObjectList FSentStreams;
	protected String FRelocationURL;
	protected int FRelocationCount;
	protected long FPassedLength;
	protected boolean FDocumentStarted;
	protected int FRequestMethod;
	protected TElStream FOutputStream;
	protected TSBDataEvent FOnData;
	protected boolean FDoReconnect;
	protected long FToUpload;
	protected long FDownloaded;
	protected long FUploaded;
	protected boolean FUsing100Continue;
	protected boolean F100ContinueReceived;
	protected boolean FSuppressRedirectionContent;
	protected boolean FDataSentInRequest;

	protected final int performExchange()
	{
		TSBInteger Read = new TSBInteger();
		TSBBoolean Cancel = new TSBBoolean();
		byte[] Buf = new byte[0];
		byte[] Tmp = new byte[0];
		int result = 0;
		int Time = 0;
		int ToRead = 0;
		int ToSend = 0;
		int WasRead = 0;
		int LastRead = 0;
		TElDataStream DS = null;
		boolean SendError = false;
		boolean HeaderSent = false;
		boolean DataFinished = false;
		TElMemoryStream memoryStream = null;
		long chunkCount = 0;
		boolean CloseOK = false;
		boolean ReqWithBody = false;

		TSBBoolean.assign(false).fpcDeepCopy(Cancel);
		TSBInteger.assign(0).fpcDeepCopy(Read);
		result = 0;
		chunkCount = 0;
		Tmp = SBUtils.emptyArray();
		SendError = false;
		HeaderSent = false;
		DataFinished = false;
		Buf = new byte[getSendBufferSize()];
		FLastOpTick = (int)SBUtils.getTickCount();
		try
		{
			WasRead = 0;
			doProgress(FToUpload, 0, Cancel);
			if (!TSBBoolean.assign(Cancel))
			{
				while (!FEndOfDocument)
				{
					if (!doMessageLoop(true))
					{
						result = 73729;
						return result;
					}
					// A 101 response ends the exchange at once, even if the document has not
					// ended.
					if (FEndOfDocument || (FHeaderParsed && (FServerStatusCode == 101)))
					{
						break;
					}
					if ((FReadUsingEvent) && (HeaderSent) && (!DataFinished))
					{
						doDynamicDataNeeded(Buf, (Buf != null ? Buf.length : 0), Read);
						// A zero-byte read marks the end of dynamic data, and an empty stream is
						// still queued so the final chunk gets written.
						DataFinished = TSBInteger.equal(Read, 0);
						memoryStream = new TElMemoryStream();
						if (TSBInteger.greater(Read, 0))
						{
							memoryStream.write(Buf, 0, TSBInteger.assign(Read));
							memoryStream.setPosition(0);
						}
						((ArrayList) FDataStreams).add(new TElDataStream(memoryStream, true));
					}
					try
					{
						// While more authentication is pending, only the header may go out.
						if ((((ArrayList)this.FDataStreams).getCount() > 0) && (!SendError) && ((!FMoreAuth) || (!HeaderSent)))
						{
							DS = (TElDataStream)((ArrayList) FDataStreams).getItem(0);
							if (!FChunkedReq)
							{
								// Without chunking, the read never goes past the stream's
								// remaining bytes. With chunking, it may fill the rest of the
								// buffer.
								ToRead = (int)SBUtils.min(getSendBufferSize() - WasRead, SBStreams.streamSize(DS.getStream()) - DS.getStream().getPosition());
							}
							else
							{
								ToRead = getSendBufferSize() - WasRead;
							}
							LastRead = DS.getStream().read(Buf, WasRead, ToRead);
							WasRead = WasRead + LastRead;
							if (SBStreams.streamPosition(DS.getStream()) == SBStreams.streamSize(DS.getStream()))
							{
								moveStreamsToSent(false, false);
								HeaderSent = true;
								chunkCount++;
							}
							// Keep filling the send buffer from the next stream before sending
							if ((((ArrayList)this.FDataStreams).getCount() > 0) && (!FMoreAuth) &&
								(getSendBufferSize() > WasRead) && (!FUsing100Continue) && ((!FChunkedReq) || (!DataFinished)))
							{
								continue;
							}
							try
							{
								Tmp = Buf;
								ToSend = WasRead;
								// Data sent before the first stream is used up goes out raw; only
								// later data is compressed and given chunk framing.
								if (FChunkedReq && (chunkCount > 1))
								{
									if ((getUseCompression()) && ((FRequCompressedProcessor.getDeflated()) || (FRequCompressedProcessor.getGzipped())) && (ToSend > 0))
									{
										Tmp = FRequCompressedProcessor.encodeData(Tmp, 0, ToSend);
										ToSend = Tmp != null ? Tmp.length : 0;
									}
									if ((((ArrayList)this.FDataStreams).getCount() == 0) && DataFinished)
									{
										Tmp = FReqChunkedProcessor.encodeLastData(Tmp, 0, ToSend);
									}
									else
									{
										Tmp = FReqChunkedProcessor.encodeData(Tmp, 0, ToSend);
									}
									ToSend = Tmp != null ? Tmp.length : 0;
								}
								if (ToSend > 0)
								{
									this.doSendData(Tmp, 0, ToSend);
									sendData(Tmp, 0, ToSend);
									// Tmp is released only when encoding produced a new array, so
									// the shared send buffer is not freed mid-loop.
									if (Buf != Tmp)
									{
										byte[][] tmpHolder = new byte[1][];
										system.fpc_initialize_array_dynarr(tmpHolder, 0);
										byte[][] tmpAlias = tmpHolder;
										tmpAlias[0] = Tmp;
										SBUtils.releaseArray(tmpAlias);
										Tmp = tmpAlias[0];
									}
									FDataSentInRequest = true;
									FUploaded += ToSend;
									doProgress(FToUpload, FUploaded, Cancel);
									if (TSBBoolean.assign(Cancel))
									{
										this.cancelRequest();
									}
								}
								WasRead = 0;

							}
							catch (EObnoRixError E)
							{
								// After a send error nothing more is sent; the loop only receives,
								// and throws with this code once nothing arrives.
								result = E.getErrorCode();
								SendError = true;
							}
							catch (Exception E)
							{
								if (SBUtils.defaultExceptionHandler(E))
								{
									throw E;
								}
								SendError = true;
							}
							// Wait for the server's 100-continue reply
							if (FUsing100Continue)
							{
								while (!F100ContinueReceived)
								{
									if (!doMessageLoop(true))
									{
										throw new EElSSLClientConnectionLostError("", 73729);
									}
									Time = 200;
									if (!super.FSocket.canReceive(Time))
									{
										if (!SendError)
										{
											continue;
										}
										else
										{
											throw new EElSSLClientConnectionLostError("", result);
										}
									}
									else
									{
										super.FClient.dataAvailable();
									}
								}
							}
							// The request is complete only when every stream is sent and
							// event-driven data has reported its end. A response header that was
							// already parsed is then processed by feeding an empty block.
							if ((((ArrayList)this.FDataStreams).getCount() == 0) && ((!FReadUsingEvent) || (DataFinished)))
							{
								dataRequestSent();
								FConnStage = TSBHTTPClientConnStage.csResponse;
								if (FHeaderParsed)
								{
									this.handleIncomingData(super.FClient, SBUtils.emptyArray());
								}
							}
						}
						// The socket is only polled without waiting, except in the stage with
						// ordinal 2, where it waits up to 200 ms.
						if (FConnStage.fpcOrdinal() != 2)
						{
							Time = 0;
						}
						else
						{
							Time = 200;
						}
						if (!super.FSocket.canReceive(Time))
						{
							if (!SendError)
							{
								continue;
							}
							throw new EElSSLClientConnectionLostError("", result);
						}
						super.FClient.dataAvailable();
						continue;
					}
					catch (EElSSLClientConnectionLostError E)
					{
						// Methods 3, 4 and 7 count as requests without a body for the close
						// decision below.
						if ((FRequestMethod == 3) || (FRequestMethod == 7) || (FRequestMethod == 4))
						{
							ReqWithBody = false;
						}
						else
						{
							ReqWithBody = true;
						}
						// Losing the connection counts as a normal end of document unless the
						// connection is keep-alive, or a body request has a known content length.
						// In those cases it is normal only for a keep-alive request without a body
						// whose header was parsed, or when a reconnect to a non-empty relocation
						// URL is pending.
						if ((this.FCurrentKeepAlive) || ((this.FContentLength != -1) && (ReqWithBody)))
						{
							if (this.FCurrentKeepAlive && (!ReqWithBody) && this.FHeaderParsed)
							{
								CloseOK = true;
							}
							else
							{
								CloseOK = FDoReconnect && (FRelocationURL != null ? FRelocationURL.length() : 0) != 0;
							}
						}
						else
						{
							CloseOK = true;
						}
						if (CloseOK)
						{
							FEndOfDocument = true;
							FNTLMStep = 0;
							FDigestStep = 0;
							FBasicStep = 0;
							if (FDocumentStarted)
							{
								this.doDocumentEnd();
							}
							FDocumentStarted = false;

						}
						if (!FIntoDataRedirection)
						{
							moveStreamsToSent(true, true);
						}
						freeAfterReceiving();
						close(true);

						// When the loss was accepted as end of document, result stays 0.
						if (!FEndOfDocument)
						{
							result = E.getErrorCode();
						}
					}
					catch (Exception E)
					{
						// Any other error still returns the streams, frees receive state and
						// closes before rethrowing.
						moveStreamsToSent(true, true);
						freeAfterReceiving();
						close(true);
						throw E;
					}
					break;
				}
				// On redirection, the request streams are put back so they can be sent again to
				// the new location.
				if (FIntoDataRedirection)
				{
					this.returnSentStreams();
				}
			}
			else
			{
				this.cancelRequest();
			}
		}
		finally
		{

			// Buf is released on every exit, including the early return on a failed message loop.
			byte[][] bufHolder = new byte[1][];
			system.fpc_initialize_array_dynarr(bufHolder, 0);
			byte[][] bufAlias = bufHolder;
			bufAlias[0] = Buf;
			SBUtils.releaseArray(bufAlias);
			Buf = bufAlias[0];
		}
		return result;
	}

	/**
	 * Clears per-request state but keeps the relocation count, URL and 100-continue flags, so
	 * redirect counting goes on across requests.
	 */
	protected final void resetConnectionPartial()
	{
		FChunked = false;
		FChunkedReq = false;
		FReqChunkedProcessor.initialize(true);
		FRespChunkedProcessor.initialize(false);
		FBuffer = new byte[0];
		FRespCompressedProcessor.reset();
		FRespTransCompressedProcessor.reset();
		FRequCompressedProcessor.reset();
		FDataSentInRequest = false;
		FHeaderParsed = false;
		FContentStart = 0;
		FPassedLength = 0;
		FEndOfDocument = false;
		FDownloaded = 0;
		FUploaded = 0;
		FMoreAuth = false;
		FIntoDataRedirection = false;
		FDate = new Date();
	}

	/**
	 * Also clears redirect and 100-continue state for a fresh exchange.
	 */
	protected final void resetConnectionComplete()
	{
		resetConnectionPartial();
		FRelocationCount = 0;
		FRelocationURL = "";
		F100ContinueReceived = false;
		FUsing100Continue = false;

	}

	protected final void returnSentStreams()
	{
		int i = 0;
		TElDataStream DS = null;
		// Only methods 0, 2 and 7 have their streams restored; for other methods, both lists are
		// left as they are.
		if ((FRequestMethod == 0) || (FRequestMethod == 2) || (FRequestMethod == 7))
		{
			i = 0;
			while (i <= ((ArrayList)this.FDataStreams).getCount() - 1)
			{
				((ArrayList) FSentStreams).add(((ArrayList) FDataStreams).getItem(i));
				i++;
			}
			((ArrayList) FDataStreams).clear();
			// Expects at least one stream across both lists; the first one is dropped, and the
			// rest are rewound to their start so they can be sent again.
			DS = (TElDataStream)((ArrayList) FSentStreams).getItem(0);
			if (DS.getFreeOnSent())
			{
				((TObject) DS.getStream()).Free();
			}
			((ArrayList) FSentStreams).removeAt(0);
			for (i = 0; i <= ((ArrayList)this.FSentStreams).getCount() - 1; i++)
			{
				DS = (TElDataStream)((ArrayList) FSentStreams).getItem(i);
				DS.getStream().setPosition(DS.getStart());
				((ArrayList) FDataStreams).add(DS);
			}
			((ArrayList) FSentStreams).clear();
		}
	}

	protected final String getRequestHeader(String Header)
	{
		String result = "";
		result = this.getHeaderByName(FRequestHeaders, Header);
		return result;
	}

	protected final void handleReadyData(byte[] Buf)
	{
		TSBBoolean Cancel = new TSBBoolean();

		TSBBoolean.assign(false).fpcDeepCopy(Cancel);

		// Content of 301, 302, 303, 307 and 308 responses is dropped when suppression is on, and
		// it is not counted as downloaded.
		if (FSkipData || ((FSuppressRedirectionContent) && ((FServerStatusCode == 301) || (FServerStatusCode == 302) || (FServerStatusCode == 303) || (FServerStatusCode == 307) || (FServerStatusCode == 308))))
		{
			return;
		}
		if (FSAMLAdapter != null)
		{
			FSAMLAdapter.handleReadyData(Buf);
		}
		if (((TSBDataEvent) FOnData).method.code != null)
		{
			((TSBDataEvent) FOnData).invoke(this, Buf);
		}
		if (FOutputStream != null)
		{
			FOutputStream.write(Buf, 0, Buf != null ? Buf.length : 0);
		}
		// Progress is measured against the response content length, which may be -1 when unknown.
		FDownloaded += (Buf != null ? Buf.length : 0);
		this.doProgress(FContentLength, FDownloaded, Cancel);
		if (TSBBoolean.assign(Cancel))
		{
			this.cancelRequest();
		}
	}
}
