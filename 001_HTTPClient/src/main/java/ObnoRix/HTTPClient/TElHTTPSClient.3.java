package ObnoRix.HTTPClient;
import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBHTTPSConstants;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TElStringTokenizer;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.Base.TSBHTTPVersion;
import ObnoRix.HTTPCommon.SBHTTPSCommon;
import ObnoRix.HTTPCommon.TElCookieManager;
import ObnoRix.HTTPCommon.TElHTTPCompressedProcessor;
import ObnoRix.HTTPCommon.TElHTTPUtils;
import ObnoRix.SSLClient.TElCustomSimpleSSLClient;

import java.util.Date;
import org.freepascal.rtl.system;

public class TElHTTPSClient extends TElCustomSimpleSSLClient
{
	
	
    protected  TElStringList FResponseHeaders;
    protected  TElStringList FResponseCookies;
    protected boolean FUseHTTPProxy;
    protected  TSBHTTPVersion FServerVersion;
    protected  int FServerStatusCode;
    protected  String FServerReasonPhrase;
    protected boolean FHeaderParsed;
    protected  int FContentStart;
    protected  long FContentLength;
    protected Date FDate;
    
    protected TElHTTPCompressedProcessor FRespCompressedProcessor;
    protected  TElHTTPCompressedProcessor FRespTransCompressedProcessor;
    
    protected TElStringList FTransferEncodings;
    protected boolean FChunked;
    protected  TSBHTTPKeepAlivePolicy FKeepAlivePolicy;
    protected boolean FCurrentKeepAlive;
    protected  TElStringList FDoAuthor;
    protected  TElStringList FPDoAuthor;
    protected  String FURLBase2;
    protected byte[] FDelimiter;
    protected  TElCookieManager FCookieManager;
	

    protected final void parseHeader(byte[] Header)
    {
        TSBBoolean Cancel;
        
        String HeaderName;
        String HeaderValue;
        byte[] FirstLine = {};
        byte[] Version = {};
        String Value;
        int Pos;
        int I;
        int Index;
        int EndHeaderIndex;
        int CookieFormat;
        TElCookieManager CookieMgr;
        TElStringList CookieList;
        TElStringList CookieList2;
        TElStringList ActualCookieList;
        TElStringTokenizer Tokenizer;
        
        EndHeaderIndex = 0;
        FirstLine = new byte[0];
        Version = new byte[0];
        
        int headerLength = (Header != null) ? Header.length : 0;
        byte[][] delimiterRef = new byte[][]{ FDelimiter };
		int[] endIndexRef = new int[]{  EndHeaderIndex };
        // If no delimiter is found, nothing below runs and only FDelimiter may change. The header
        // block is treated as not yet complete, and FHeaderParsed is left as it was.
        boolean hasDelimiter = SBHTTPSCommon.httpHeaderGetDelimiter(Header, 0, headerLength, delimiterRef, endIndexRef);
        FDelimiter = delimiterRef[0];
        EndHeaderIndex = endIndexRef[0];
        if ( hasDelimiter )
        {
        	// The first line ends at the first occurrence of the delimiter just detected.
        	Pos = SBStrUtils.sbPos(FDelimiter, Header, 0);
            if (Pos < 0)
                throw new EElHTTPSClientError("Invalid server response. Maybe, you are connecting not to HTTP port?",
                                              100359);
            
            FirstLine =  SBStrUtils.sbCopy(Header, 0, Pos);
            
            Pos = SBStrUtils.sbPos(TByteArrayConst.assign(SBConstants.SpaceByteArray),  FirstLine, 0);
            if (Pos == -1)
                throw new EElHTTPSClientError("Invalid server response. Maybe, you are connecting not to HTTP port?",
                                              100359);
            
            Version =  SBStrUtils.sbCopy( FirstLine, 0, Pos);
            FirstLine =  SBStrUtils.sbCopy( FirstLine, Pos + 1, (FirstLine != null) ? FirstLine.length : 0);
            // Only the HTTP/1.0 and HTTP/1.1 version tokens are accepted. Anything else is
            // reported as a non-HTTP response.
            if (!SBUtils.compareMem(Version, SBHTTPSConstants.HTTP10ByteArray))
                if (!SBUtils.compareMem(Version, SBHTTPSConstants.HTTP11ByteArray))
                    throw new EElHTTPSClientError("Invalid server response. Maybe, you are connecting not to HTTP port?",
                                                  100359);
                else
                    FServerVersion = TSBHTTPVersion.hvHTTP11;
            
            else
                FServerVersion = TSBHTTPVersion.hvHTTP10;
            
            
            // For "200 OK", Index is 3, the status is "200" and the reason phrase is "OK". Without
            // a space, the whole remainder is taken as the status code.
            Index =  SBStrUtils.sbPos(TByteArrayConst.assign(SBConstants.SpaceByteArray), FirstLine, 0);
            if (Index == -1)
                Index = (FirstLine != null) ? FirstLine.length : 0;
            
            try
            {
                FServerStatusCode =  SBStrUtils.strToInt(SBUtils.stringOfBytes( SBStrUtils.sbCopy( FirstLine, 0, Index)));
            }
            catch (Exception e)
            {
            	// A true result from the handler rethrows the original exception. Any other parse
            	// failure of the status code is reported as error 100359.
            	if (!SBUtils.defaultExceptionHandler(e)) {
	                throw new EElHTTPSClientError("Invalid server response. Maybe, you are connecting not to HTTP port?",
	                                              100359);
            	} else {
            		throw e;
            	}
            }
            
            
            FServerReasonPhrase = SBUtils.stringOfBytes( SBStrUtils.sbCopy(FirstLine, Index + 1, (FirstLine != null) ? FirstLine.length : 0));
            splitHeaders(Header);
            
            // The handler sees the raw header list before any header below is interpreted.
            doReceivingHeaders(FResponseHeaders);
            
            CookieList = null;
            CookieList2 = null;
            CookieFormat = 4;
            // Per-response state is reset here so a reused client does not inherit the previous
            // response's length, chunking or compression flags.
            FContentLength = -1;
            FChunked = false;
            FRespCompressedProcessor.setGzipped(false);
            FRespCompressedProcessor.setDeflated(false);
            FRespTransCompressedProcessor.setGzipped(false);
            FRespTransCompressedProcessor.setDeflated(false);
            
            if (FTransferEncodings != null)
            {
                Object[] transferEncodingsRef = new Object[]{ FTransferEncodings };
                SBUtils.freeAndNil(transferEncodingsRef);
                FTransferEncodings = (TElStringList) transferEncodingsRef[0];
            }
            FChunked = false;
            // initial keep-alive state, chosen by the ordinal of the keep-alive policy
            switch (FKeepAlivePolicy.fpcOrdinal())
            {
                // Ordinals outside 0..3 leave FCurrentKeepAlive holding its value from the
                // previous response.
                case 3: 
                    FCurrentKeepAlive = false;
                    break;
                case 1: 
                    FCurrentKeepAlive = true;
                    break;
                case 0: 
                case 2: 
                    if (FServerVersion.fpcOrdinal() != 0)
                        FCurrentKeepAlive = true;
                    else
                        FCurrentKeepAlive = false;
                    break;
            }
            
            Pos = FResponseHeaders.getCount() - 1;
            for (I = 0; I <= Pos; I++)
            {
                Value = FResponseHeaders.getString(I);
                String[] headerNameRef = new String[]{ "" };
                String[] headerValueRef = new String[]{ "" };
                // A line without a colon becomes an upper-cased name with an empty value. The
                // status line, which is the first entry from splitHeaders, takes this path and
                // matches none of the names below.
                boolean splitted = SBStrUtils.stringSplitPV(Value, headerNameRef, headerValueRef, ':');
                HeaderName = headerNameRef[0];
                HeaderValue = headerValueRef[0];
                if ( splitted )
                {
                    HeaderName =  SBStrUtils.stringToUpper( SBStrUtils.stringTrim(HeaderName));
                    HeaderValue =  SBStrUtils.stringTrim(HeaderValue);
                }
                else
                    HeaderName =  SBStrUtils.stringToUpper( SBStrUtils.stringTrim(Value));
                // The Date check does not end the chain below, so a DATE header still runs through
                // the remaining comparisons without effect.
                if (system.fpc_unicodestr_compare_equal(HeaderName, "DATE") == 0)
                    try
                    {
                        FDate = TElHTTPUtils.httpTimeToDateTime(HeaderValue);
                    }
                    catch (Exception e)
                    {
                    	// If the handler asks for a rethrow, the original exception propagates.
                    	// Otherwise an unparsable Date falls back to the current UTC time.
                    	if (SBUtils.defaultExceptionHandler(e)) {
                    		throw e;
                    	} else {
		                    FDate = SBUtils.utcNow();
                    	}
                    }
                
                if (system.fpc_unicodestr_compare_equal(HeaderName, "SET-COOKIE") != 0)
                {
                    if (system.fpc_unicodestr_compare_equal(HeaderName, "SET-COOKIE2") != 0)
                    {
                        if (system.fpc_unicodestr_compare_equal(HeaderName, "TRANSFER-ENCODING") != 0)
                        {
                            if (system.fpc_unicodestr_compare_equal(HeaderName, "CONTENT-ENCODING") != 0)
                            {
                                if (system.fpc_unicodestr_compare_equal(HeaderName, "CONNECTION") != 0)
                                {
                                    // Proxy-Connection counts only when an HTTP proxy is in use,
                                    // and otherwise falls through to the checks below. It can only
                                    // turn keep-alive off, never on.
                                    if (system.fpc_unicodestr_compare_equal(HeaderName, "PROXY-CONNECTION") != 0 || !FUseHTTPProxy)
                                    {
                                        if (system.fpc_unicodestr_compare_equal(HeaderName, "WWW-AUTHENTICATE") != 0)
                                            if (system.fpc_unicodestr_compare_equal(HeaderName, "PROXY-AUTHENTICATE") != 0)
                                            {
                                                // FContentLength stays -1 when no Content-Length
                                                // header is present, and that value is passed to
                                                // doProgress.
                                                if (system.fpc_unicodestr_compare_equal(HeaderName, "CONTENT-LENGTH") == 0)
                                                    FContentLength =  SBStrUtils.strToInt64(HeaderValue);
                                            }
                                            else
                                                FPDoAuthor.add(HeaderValue);
                                        else
                                            FDoAuthor.add(HeaderValue);
                                    }
                                    else
                                    {
                                        HeaderValue =  SBStrUtils.stringToUpper(HeaderValue);
                                        if (!SBStrUtils.stringEquals(HeaderValue, "KEEP-ALIVE"))
                                            FCurrentKeepAlive = false;
                                    }
                                }
                                else
                                {
                                	HeaderValue =  SBStrUtils.stringToUpper(HeaderValue);
                                    // A keep-alive policy with ordinal 3 has no case here, so the
                                    // false set above stands. Ordinal 1 keeps the connection
                                    // unless the value is CLOSE. Ordinals 0 and 2 also require an
                                    // explicit KEEP-ALIVE when the server version ordinal is 0.
                                    switch (FKeepAlivePolicy.fpcOrdinal())
                                    {
                                        case 1: 
                                            if (!SBStrUtils.stringEquals(HeaderValue, "CLOSE"))
                                                FCurrentKeepAlive = true;
                                            else
                                                FCurrentKeepAlive = false;
                                            break;
                                        case 0: 
                                        case 2: 
                                            if (FServerVersion.fpcOrdinal() != 0)
                                                if (!SBStrUtils.stringEquals(HeaderValue, "CLOSE"))
                                                    FCurrentKeepAlive = true;
                                                else
                                                    FCurrentKeepAlive = false;
                                            else
                                                if (SBStrUtils.stringEquals(HeaderValue, "KEEP-ALIVE"))
                                                    FCurrentKeepAlive = true;
                                                else
                                                    FCurrentKeepAlive = false;
                                            
                                            break;
                                    }
                                    
                                }
                            }
                            else
                            {
                                // Content-Encoding is ignored entirely unless compression is
                                // enabled on the client.
                                if (getUseCompression())
                                {
                                    HeaderValue =  SBStrUtils.stringToUpper(HeaderValue);
                                    if ( SBStrUtils.stringIndexOf(HeaderValue, "GZIP") >= 1)
                                    {
                                        FRespCompressedProcessor.setGzipped(true);
                                    }
                                    if ( SBStrUtils.stringIndexOf(HeaderValue, "DEFLATE") >= 1)
                                    {
                                        FRespCompressedProcessor.setDeflated(true);
                                    }
                                   
                                }
                                
                            }
                        }
                        else
                        {
                        	HeaderValue =  SBStrUtils.stringToUpper(HeaderValue);
                            Tokenizer = new TElStringTokenizer();
                            try
                            {
                                Tokenizer.setDelimiters(",");
                                Tokenizer.setTrimSpaces(true);
                                Tokenizer.setReturnEmptyTokens(false);
                                Tokenizer.setSourceString(HeaderValue);
                                FTransferEncodings = Tokenizer.getAll();
                                // This call gets one more slot than the number of listed codings.
                                initTransferEncodingStates(FTransferEncodings.getCount() + 1);
                            }
                            finally
                            {
                                Object[] tokenizerRef = new Object[]{ Tokenizer };
                                SBUtils.freeAndNil(tokenizerRef);
                                Tokenizer = (TElStringTokenizer) tokenizerRef[0];
                            }
                            
                            // Tokens were upper-cased before splitting, so exact upper-case names
                            // match. Flags are only ever set to true, so codings from an earlier
                            // Transfer-Encoding header in the same response stay in effect.
                            if (FTransferEncodings.indexOf("CHUNKED") >= 0)
                                FChunked = true;
                            if (FTransferEncodings.indexOf("GZIP") >= 0)
                                FRespTransCompressedProcessor.setGzipped(true);
                            if (FTransferEncodings.indexOf("DEFLATE") >= 0)
                                FRespTransCompressedProcessor.setDeflated(true);
                        }
                    }
                    else
                    {
                        CookieFormat = 3;
                        if (CookieList2 == null)
                            CookieList2 = new TElStringList();
                        CookieList2.add(HeaderValue);
                    }
                }
                else
                {
                    if (CookieList == null)
                        CookieList = new TElStringList();
                    CookieList.add(HeaderValue);
                }
                
            }
            
            // If any Set-Cookie2 header was seen, all plain Set-Cookie values are ignored.
            // CookieFormat is then 3 instead of 4.
            if (CookieList2 == null)
                ActualCookieList = CookieList;
            else
                ActualCookieList = CookieList2;
            if (ActualCookieList != null)
            {
                Pos = ActualCookieList.getCount() - 1;
                for (I = 0; I <= Pos; I++)
                    doCookie(ActualCookieList.getString(I));
            }
            
            // The cookie manager receives the response's Date value and the cookie format chosen
            // above.
            if (FCookieManager != null)
            {
                CookieMgr = FCookieManager;
                CookieMgr.setCookiesForURL(FURLBase2, FResponseCookies, FDate, CookieFormat);
            }
            
            HeaderName = "";
            HeaderValue = "";
            Value = "";
            byte[][] firstLineRef = new byte[][]{ FirstLine };
            SBUtils.releaseArray(firstLineRef);
            FirstLine = firstLineRef[0];
            byte[][] versionRef = new byte[][]{ Version };
            SBUtils.releaseArray(versionRef);
            Version = versionRef[0];
            // FHeaderParsed is set before the progress callback runs, so it stays true even if the
            // request is cancelled.
            FHeaderParsed = true;

            Cancel = new TSBBoolean();
            TSBBoolean.assign(false).fpcDeepCopy(Cancel);
            doProgress(FContentLength, 0, Cancel);
            // The content start and the decompressors are set up only when the progress handler
            // did not cancel.
            if (!TSBBoolean.assign(Cancel))
            {
                // Content starts two delimiter lengths past EndHeaderIndex, skipping the blank
                // line that ends the headers. With a two-byte delimiter and EndHeaderIndex 100,
                // the body starts at 104.
                FContentStart = EndHeaderIndex + ((FDelimiter != null) ? FDelimiter.length : 0) * 2;
                FRespCompressedProcessor.initialize(false);
                FRespTransCompressedProcessor.initialize(false);
            }
            else
                cancelRequest();
            
        }
        
    }
        
    
    
    /**
     * Fills FResponseHeaders with one entry per line, the status line first. It also empties
     * FResponseCookies for the response being parsed.
     */
    protected final void splitHeaders(byte[] Headers)
    {
        byte[] DoubleDelim = {};
        int Index, EndIndex;
        
        Index = 0;
        EndIndex = 0;
        FResponseHeaders.clear();
        FResponseCookies.clear();
        // Two delimiters in a row mark the blank line that closes the header block.
        DoubleDelim =  SBUtils.sbConcatArrays(FDelimiter, FDelimiter);
        try
        {
            EndIndex =  SBStrUtils.sbPos(DoubleDelim, Headers, 0);
            Index =  SBStrUtils.sbPos(FDelimiter, Headers, 0);
            // Headers is cut just after the closing blank line so body bytes never become header
            // entries.
            Headers =  SBStrUtils.sbCopy(Headers, 0, EndIndex + ((FDelimiter != null) ? FDelimiter.length : 0) * 2);
            while (Index >= 0)
            {
                FResponseHeaders.add(SBUtils.stringOfBytes( SBStrUtils.sbCopy(Headers, 0, Index)));
                Headers =  SBStrUtils.sbCopy(Headers, Index + ((FDelimiter != null) ? FDelimiter.length : 0), (Headers != null) ? Headers.length : 0);
                Index =  SBStrUtils.sbPos(FDelimiter, Headers, 0);
                // For "A\r\nB\r\n\r\n" the loop adds "A" and then "B". When only "\r\n" remains,
                // the double delimiter is no longer found and the loop ends.
                EndIndex =  SBStrUtils.sbPos(DoubleDelim, Headers, 0);
                // stop once the next line break is past the end of the header block
                if (EndIndex < Index)
                    break;
            }
        }
        finally
        {
            byte[][] doubleDelimRef = new byte[][]{ DoubleDelim };
            SBUtils.releaseArray(doubleDelimRef);
            DoubleDelim = doubleDelimRef[0];
        }
    }
	
}// end TElHTTPSClient
