package ObnoRix.HTTPClient;

import ObnoRix.Base.AUTH_SEQ;
import ObnoRix.Base.SBEncoding;
import ObnoRix.Base.SBHTTPAuth;
import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElDictionary;
import ObnoRix.Base.TElStringList;
import ObnoRix.Base.TSBBoolean;
import ObnoRix.HTTPCommon.TElHTTPChunkedProcessor;
import ObnoRix.HTTPCommon.TElHTTPCompressedProcessor;
import ObnoRix.HTTPCommon.TElHTTPEncodingProcessor;
import ObnoRix.SSLClient.TElCustomSimpleSSLClient;
import org.freepascal.rtl.TObject;
import org.freepascal.rtl.system;

/**
 * HTTP client over the simple SSL client. It undoes response transfer and content encodings and
 * negotiates server and proxy authorization.
 */
public class TElHTTPSClient extends TElCustomSimpleSSLClient
{
    protected String FCustomRequestMethod;
    protected String FHTTPProxyUsername;
    protected String FHTTPProxyPassword;
    protected TElHTTPCompressedProcessor FRespCompressedProcessor;
    protected TElHTTPCompressedProcessor FRespTransCompressedProcessor;
    protected TElStringList FTransferEncodings;
    /**
     * Per-stage buffers for transfer decoding. Slot 0 is raw input, and slot i is the output of
     * stage i.
     */
    protected byte[][] FTransferEncodingStates;
    protected boolean FIgnoreUnknownTransferEncodings;
    protected TElHTTPChunkedProcessor FRespChunkedProcessor;
    protected boolean FNTLMAuth;
    protected boolean FForceNTLMAuth;
    protected boolean FDigestAuth;
    protected TElStringList FAuthPrefs;
    protected boolean FInAuth;
    protected boolean FMoreAuth;
    protected String FURL;
    protected int FRequestMethod;
    protected String FCurUsername;
    protected String FCurPassword;
    /**
     * oSeq carries server handshake state with FCurUsername, and pSeq carries proxy state with the
     * proxy credentials.
     */
    protected AUTH_SEQ oSeq;
    protected AUTH_SEQ pSeq;
    /**
     * Maps a URL to the completed authorization header used while FPersistentAuthHeader is set.
     */
    protected TElDictionary FAuthHeadersMap;
    protected boolean FPersistentAuthHeader;

    protected final void processDataBlock(byte[][] Buffer, TSBBoolean NoMoreData) {
        TSBBoolean Success = new TSBBoolean();
        TSBHTTPEncodingProcessorRef ProcessorRef = new TSBHTTPEncodingProcessorRef();
        byte[] Input = new byte[0];
        byte[] Output = new byte[0];
        int BufLen = 0;
        int Processed = 0;
        int encodingIndex = 0;
        int stateIndex = 0;
        TElHTTPEncodingProcessor Processor = null;
        boolean HasTransEnc = false;
        boolean HasContEnc = false;
        byte[] firstBuffer = Buffer[0];
        // An empty block does nothing, even when NoMoreData is set.
        if ((firstBuffer != null ? firstBuffer.length : 0) != 0) {
            if (FTransferEncodings == null || FTransferEncodings.getCount() <= 0) {
                HasTransEnc = false;
            } else {
                HasTransEnc = true;
            }

            if (!FRespCompressedProcessor.getGzipped() && !FRespCompressedProcessor.getDeflated()) {
                HasContEnc = false;
            } else {
                HasContEnc = true;
            }

            if (HasTransEnc) {
                // New bytes are appended to whatever an earlier call left unconsumed in slot 0. A
                // stage that stopped mid-record resumes with the old tail plus the new data.
                byte[] concatenatedState = SBUtils.sbConcatArrays(FTransferEncodingStates[0], Buffer[0]);
                FTransferEncodingStates[0] = concatenatedState;
                stateIndex = 1;
                // Encodings are undone from the last listed to the first. The first stage reads
                // slot 0, and each later stage reads the slot the previous stage wrote.
                encodingIndex = FTransferEncodings.getCount() - 1;
                if (encodingIndex >= 0) {
                    encodingIndex++;
                    do {
                        encodingIndex--;
                        Input = FTransferEncodingStates[stateIndex - 1];
                        BufLen = Input != null ? Input.length : 0;
                        if (!SBStrUtils.stringEquals(FTransferEncodings.getString(encodingIndex), "CHUNKED")) {
                            if (!SBStrUtils.stringEquals(FTransferEncodings.getString(encodingIndex), "GZIP") && !SBStrUtils.stringEquals(FTransferEncodings.getString(encodingIndex), "DEFLATED")) {
                                // Success is reset before the event. The handler must both set it
                                // and supply a processor, or the encoding counts as unknown.
                                TSBBoolean.assign(false).fpcDeepCopy(Success);
                                doUnsupportedTransferEncoding(FTransferEncodings.getString(encodingIndex), ProcessorRef, Success);

                                Processor = ProcessorRef.Value;
                                boolean isProcessor;
                                if (Processor == null) {
                                    isProcessor = false;
                                } else {
                                    isProcessor = true;
                                }
                                if (!TSBBoolean.and(Success, isProcessor)) {
                                    if (!FIgnoreUnknownTransferEncodings) {
                                        throw new EElHTTPSClientError("Unknown encoding in Transfer-Encoding header", 100361);
                                    } else {
                                        // When unknown encodings are ignored, the stage passes its
                                        // input through unchanged and marks all of it consumed.
                                        Output = SBStrUtils.sbCopy(Input);
                                        Processed = Input != null ? Input.length : 0;
                                    }
                                } else {
                                    // Processed goes in and comes back through a one-element array
                                    // because decodeData reports it by reference.
                                    int[] processedBox = new int[1];
                                    processedBox[0] = Processed;
                                    Output = Processor.decodeData(Input, 0, BufLen, processedBox, NoMoreData);
                                    Processed = processedBox[0];
                                }
                            } else {
                                // Compressed transfer data is decoded only if the transfer
                                // processor was already put in gzip or deflate mode. Otherwise
                                // error 100362 is raised. Names are matched as exact upper-case
                                // strings.
                                if (!FRespTransCompressedProcessor.getGzipped() && !FRespTransCompressedProcessor.getDeflated()) {
                                    throw new EElHTTPSClientError("Error while decoding response Transfer-Encoding", 100362);
                                }
                                TElHTTPCompressedProcessor compressedProcessor = FRespTransCompressedProcessor;
                                int[] processedBox = new int[1];
                                processedBox[0] = Processed;
                                Output = compressedProcessor.decodeData(Input, 0, BufLen, processedBox, NoMoreData);
                                Processed = processedBox[0];
                            }
                        } else {
                            TElHTTPChunkedProcessor chunkedProcessor = FRespChunkedProcessor;
                            int[] processedBox = new int[1];
                            processedBox[0] = Processed;
                            Output = chunkedProcessor.decodeData(Input, 0, BufLen, processedBox, NoMoreData);
                            Processed = processedBox[0];
                        }
                        // Unconsumed input is shifted to the front and kept in the stage's input
                        // slot for the next call. For example, BufLen 10 and Processed 7 leave 3
                        // bytes.
                        if (BufLen <= Processed) {
                            Input = new byte[0];
                        } else {
                            SBUtils.sbMove(Input, Processed, Input, 0, BufLen - Processed);
                            Input = (byte[]) system.fpc_setlength_dynarr_generic(Input, new byte[BufLen - Processed], false, true);
                        }
                        FTransferEncodingStates[stateIndex - 1] = Input;
                        // Output is appended, not assigned, because the next stage may not have
                        // consumed the slot's earlier contents yet.
                        byte[] concatenatedOutput = SBUtils.sbConcatArrays(FTransferEncodingStates[stateIndex], Output);
                        FTransferEncodingStates[stateIndex] = concatenatedOutput;
                        stateIndex++;
                        // This is true only after the first stage. Buffer[0] was already copied
                        // into slot 0, so the caller sees it as consumed.
                        if (FTransferEncodings.getCount() - 1 == encodingIndex) {
                            Buffer[0] = new byte[0];
                        }
                    } while (!(encodingIndex <= 0));
                }
            }

            if (!HasTransEnc) {
                Output = Buffer[0];
            } else {
                byte[][] states = FTransferEncodingStates;
                byte[][] statesCopy = FTransferEncodingStates;
                // The last state slot is taken as the fully decoded output and then emptied, so
                // FTransferEncodingStates must hold exactly one more slot than FTransferEncodings.
                // Slot 0 is raw input, and slot N is the output of the N-th decoding stage.
                Output = states[(statesCopy != null ? statesCopy.length : 0) - 1];
                byte[] emptyState = SBUtils.emptyArray();
                byte[][] statesTarget = FTransferEncodingStates;
                byte[][] statesTail = FTransferEncodingStates;
                statesTarget[(statesTail != null ? statesTail.length : 0) - 1] = emptyState;
            }
            if ((Output != null ? Output.length : 0) != 0) {
                // Content encoding is undone only after every transfer encoding has been removed.
                if (HasContEnc) {
                    Input = Output;
                    BufLen = Input != null ? Input.length : 0;
                    TElHTTPCompressedProcessor compressedProcessor = FRespCompressedProcessor;
                    int[] processedBox = new int[1];
                    processedBox[0] = Processed;
                    Output = compressedProcessor.decodeData(Input, 0, BufLen, processedBox, NoMoreData);
                    Processed = processedBox[0];
                    // Without transfer encodings, the content decoder read Buffer[0] directly, so
                    // it is marked consumed here.
                    if (!HasTransEnc) {
                        Buffer[0] = new byte[0];
                    }
                }

                if ((Output != null ? Output.length : 0) > 0) {
                    handleReadyData(Output);
                }

                // With no encoding at all, the block was handed on as is and is now consumed.
                if (!HasContEnc && !HasTransEnc) {
                    Buffer[0] = new byte[0];
                }

                byte[][] inputHolder = new byte[1][];
                system.fpc_initialize_array_dynarr(inputHolder, 0);
                byte[][] inputAlias = inputHolder;
                inputAlias[0] = Input;
                SBUtils.releaseArray(inputAlias);
                Input = inputAlias[0];

                byte[][] outputHolder = new byte[1][];
                system.fpc_initialize_array_dynarr(outputHolder, 0);
                byte[][] outputAlias = outputHolder;
                outputAlias[0] = Output;
                SBUtils.releaseArray(outputAlias);
                Output = outputAlias[0];
            }
        }
    }

    protected final String encodeUsername(String AUsername, String APassword) {
        String result = "";
        String[] resultHolder = new String[1];
        system.fpc_initialize_array_unicodestring(resultHolder, 0);
        String[] resultRef = resultHolder;
        resultRef[0] = result;

        // Basic credentials are "user:password" in Base64. For example, "a" and "b" give "a:b",
        // which encodes to "YTpi".
        String[] parts = new String[3];
        system.fpc_initialize_array_unicodestring(parts, 0);
        String[] partsRef = parts;
        String[] partsAlias = partsRef;
        partsAlias[0] = AUsername;
        partsAlias[1] = ":";
        partsAlias[2] = APassword;
        system.fpc_unicodestr_concat_multi(resultRef, partsRef);

        result = SBEncoding.base64EncodeString(resultRef[0], false);
        return result;
    }

    protected final String encodeFieldValue(String Value, String Charset) {
        String result = "";
        byte[] Tmp = new byte[0];
        String EncID = "";
        boolean NeedsEncoding = false;
        int I = 0;

        NeedsEncoding = false;
        int valueLength;
        if (Value == null) {
            valueLength = 0;
        } else {
            valueLength = Value.length();
        }
        int valueLimit = valueLength;
        I = 1;
        if (!(valueLimit < I)) {
            I--;
            do {
                I++;
                // Anything outside printable ASCII (32 to 126) forces encoding. The scan stops at
                // the first such character, and null or empty input is returned unchanged.
                if ((Value.charAt(I - 1) < (char) 32) || (Value.charAt(I - 1) > (char) 126)) {
                    NeedsEncoding = true;
                    break;
                }
            } while (!(valueLimit <= I));
        }
        if (!NeedsEncoding) {
            result = Value;
        }
        else {
            int charsetLength;
            if (Charset == null) {
                charsetLength = 0;
            } else {
                charsetLength = Charset.length();
            }
            if (charsetLength != 0) {
                Tmp = SBStrUtils.encodeString(Value, Charset);
                EncID = Charset;
            }
            else {
                // With no charset given, UTF-8 is used.
                Tmp = SBStrUtils.strToUTF8(Value);
                EncID = "utf-8";
            }

            String[] resultHolder = new String[1];
            system.fpc_initialize_array_unicodestring(resultHolder, 0);
            String[] resultRef = resultHolder;
            resultRef[0] = result;

            String[] parts = new String[5];
            system.fpc_initialize_array_unicodestring(parts, 0);
            String[] partsRef = parts;
            String[] partsAlias = partsRef;
            // This builds an encoded word. For example, "é" in UTF-8 is bytes C3 A9, giving
            // "=?utf-8?b?w6k=?=".
            partsAlias[0] = "=?";
            partsAlias[1] = EncID;
            partsAlias[2] = "?b?";
            partsAlias[3] = SBEncoding.base64EncodeArray(Tmp, false);
            partsAlias[4] = "?=";
            system.fpc_unicodestr_concat_multi(resultRef, partsRef);

            result = resultRef[0];

            byte[][] tmpHolder = new byte[1][];
            system.fpc_initialize_array_dynarr(tmpHolder, 0);
            byte[][] tmpRef = tmpHolder;
            tmpRef[0] = Tmp;
            SBUtils.releaseArray(tmpRef);
            Tmp = tmpRef[0];
        }

        return result;
    }

    protected final void authModifyBefore(TElStringList Headers, String URI) {
        TSBBoolean More = new TSBBoolean();
        String hs = "";
        String ad = "";
        String ad2 = "";
        String BasicAuth = "";
        String BasicProxyAuth = "";
        int x = 0;
        int y = 0;
        int meth = 0;
        int z = 0;
        int meth2 = 0;
        int l = 0;
        TObject Obj = null;
        if (SBHTTPAuth.secInit) {
            // A header cached for this URL after an earlier completed handshake is sent as is.
            // Negotiation and challenge parsing are skipped entirely.
            if (FPersistentAuthHeader) {
                Obj = FAuthHeadersMap.getItem(FURL);
                if (Obj != null) {
                    hs = ((TElStringValue) Obj).getValue();
                    Headers.add(hs);
                    return;
                }
            }
            SBHTTPAuth.validateSecPacks(FAuthPrefs);
            BasicAuth = "";
            BasicProxyAuth = "";
            x = 0;
            // Pull any preset authorization headers out of the list; they are re-added below
            while (Headers.getCount() > x) {
                String header = Headers.getString(x);
                int prefixLen;
                if (SBHTTPAuth.cAuth2 == null) {
                    prefixLen = 0;
                } else {
                    prefixLen = SBHTTPAuth.cAuth2.length();
                }
                // Preset authorization headers are matched by case-insensitive prefix and removed
                // without advancing x. If several match, the last one is kept.
                if (!(system.fpc_unicodestr_compare_equal(SBStrUtils.lowerCase(SBStrUtils.stringSubstring(header, 1, prefixLen)), SBHTTPAuth.cAuth2) != 0)) {
                    BasicAuth = Headers.getString(x);
                    Headers.removeAt(x);
                } else {
                    String proxyHeader = Headers.getString(x);
                    int proxyPrefixLen;
                    if (SBHTTPAuth.cPAuth2 == null) {
                        proxyPrefixLen = 0;
                    } else {
                        proxyPrefixLen = SBHTTPAuth.cPAuth2.length();
                    }
                    if (system.fpc_unicodestr_compare_equal(SBStrUtils.lowerCase(SBStrUtils.stringSubstring(proxyHeader, 1, proxyPrefixLen)), SBHTTPAuth.cPAuth2) == 0) {
                        BasicProxyAuth = Headers.getString(x);
                        Headers.removeAt(x);
                    } else {
                        x++;
                    }
                }
            }
            meth = -1;
            int lastPrefIndex = FAuthPrefs.getCount() - 1;
            x = 0;
            if (!(lastPrefIndex < x)) {
                x--;
                do {
                    x++;
                    // Preferences run in list order. "ntlm" is skipped unless FNTLMAuth is set,
                    // and "digest" unless FDigestAuth is set.
                    if (((system.fpc_unicodestr_compare_equal(SBStrUtils.lowerCase(FAuthPrefs.getString(x)), "ntlm") != 0) || FNTLMAuth) && ((system.fpc_unicodestr_compare_equal(SBStrUtils.lowerCase(FAuthPrefs.getString(x)), "digest") != 0) || FDigestAuth)) {
                        // With forced NTLM and no server challenge yet, NTLM is chosen at once
                        // without waiting for a challenge.
                        if (FForceNTLMAuth && getAuthorizationRequest().getCount() == 0) {
                            if (system.fpc_unicodestr_compare_equal(SBStrUtils.lowerCase(FAuthPrefs.getString(x)), "ntlm") == 0) {
                                meth = x;
                                break;
                            }
                        }
                        int lastAuthIndex = getAuthorizationRequest().getCount() - 1;
                        y = 0;
                        if (!(lastAuthIndex < y)) {
                            y--;
                            do {
                                y++;
                                String s = SBStrUtils.stringTrim(getAuthorizationRequest().getString(y));
                                String prefName = FAuthPrefs.getString(x);
                                int prefLen;
                                if (prefName == null) {
                                    prefLen = 0;
                                } else {
                                    prefLen = prefName.length();
                                }
                                // A challenge line matches when it starts with the scheme name,
                                // compared without case.
                                if (system.fpc_unicodestr_compare_equal(SBStrUtils.stringToLower(SBStrUtils.stringSubstring(s, 1, prefLen)), SBStrUtils.stringToLower(FAuthPrefs.getString(x))) == 0) {
                                    meth = x;
                                    ad = SBStrUtils.stringTrim(getAuthorizationRequest().getString(y));
                                    // The text after the first space is the challenge parameters.
                                    // A position below 1 means there is no space, and the
                                    // parameters are empty.
                                    z = SBStrUtils.stringIndexOf(ad, (char) 32);
                                    if (z < 1) {
                                        ad = "";
                                    } else {
                                        String adCopy = ad;
                                        int adStart = z + 1;
                                        int adLen;
                                        if (ad == null) {
                                            adLen = 0;
                                        } else {
                                            adLen = ad.length();
                                        }
                                        ad = SBStrUtils.stringSubstring(adCopy, adStart, adLen);
                                    }
                                    break;
                                }
                            } while (!(lastAuthIndex <= y));
                        }
                        if (meth >= 0) {
                            break;
                        }
                    }
                } while (!(lastPrefIndex <= x));
            }
            meth2 = -1;
            int lastProxyPrefIndex = FAuthPrefs.getCount() - 1;
            x = 0;
            if (!(lastProxyPrefIndex < x)) {
                x--;
                do {
                    x++;
                    // Proxy selection applies no NTLM or digest gating and no forced NTLM. It
                    // stops at the first preference with a matching proxy challenge.
                    int lastProxyAuthIndex = getProxyAuthRequest().getCount() - 1;
                    y = 0;
                    if (!(lastProxyAuthIndex < y)) {
                        y--;
                        do {
                            y++;
                            String s = SBStrUtils.stringTrim(getProxyAuthRequest().getString(y));
                            String prefName = FAuthPrefs.getString(x);
                            int prefixLength;
                            if (prefName == null) {
                                prefixLength = 0;
                            } else {
                                prefixLength = prefName.length();
                            }
                            if (system.fpc_unicodestr_compare_equal(SBStrUtils.stringToLower(SBStrUtils.stringSubstring(s, 1, prefixLength)), SBStrUtils.stringToLower(FAuthPrefs.getString(x))) == 0) {
                                meth2 = x;
                                ad2 = SBStrUtils.stringTrim(getProxyAuthRequest().getString(y));
                                z = SBStrUtils.stringIndexOf(ad2, (char) 32);
                                if (z < 1) {
                                    ad2 = "";
                                } else {
                                    ad2 = SBStrUtils.stringSubstring(ad2, z + 1);
                                }
                                break;
                            }
                        } while (!(lastProxyAuthIndex <= y));
                    }
                } while (!((meth2 >= 0) || (lastProxyPrefIndex <= x)));
            }

            if (meth < 0) {
                if (!SBStrUtils.stringIsEmpty(BasicAuth)) {
                    // When no scheme was chosen, the preset header is put back at index 2, or
                    // appended when the list has two headers or fewer.
                    if (Headers.getCount() <= 2) {
                        Headers.add(BasicAuth);
                    } else {
                        Headers.insert(2, BasicAuth);
                    }
                }
            } else {
                // Basic needs no handshake. Only the preset header is re-sent, and the handshake
                // flag is cleared.
                if (system.fpc_unicodestr_compare_equal(SBStrUtils.stringToLower(FAuthPrefs.getString(meth)), SBHTTPAuth.cBasic) == 0) {
                    int basicLen;
                    if (BasicAuth == null) {
                        basicLen = 0;
                    } else {
                        basicLen = BasicAuth.length();
                    }
                    if (basicLen > 0) {
                        Headers.add(BasicAuth);
                    }
                    FInAuth = false;
                }
                else {
                // More starts as true only while a multi-round handshake is already in progress,
                // which tells addAuthorizationHeader to continue rather than begin.
                TSBBoolean.assign(FInAuth).fpcDeepCopy(More);
                if (!FInAuth) {
                    FInAuth = true;
                }
                oSeq.RequestURI = URI;
                TElHTTPSClient client = this;
                client.oSeq.RequestMethod = client.FRequestMethod;
                TElHTTPSClient client1 = this;
                client1.oSeq.cRequest = client1.FCustomRequestMethod;
                String[] hsHolder = new String[1];
                system.fpc_initialize_array_unicodestring(hsHolder, 0);
                String[] hsRef = hsHolder;
                hsRef[0] = hs;
                boolean addAuthorizationHeader = SBHTTPAuth.addAuthorizationHeader(hsRef, FAuthPrefs.getString(meth), ad, FCurUsername, FCurPassword, More, false, this.oSeq);
                hs = hsRef[0];
                if (addAuthorizationHeader) {
                    Headers.add(hs);
                }
                    // FMoreAuth records whether the scheme expects another round. authHeaderLoaded
                    // copies it back into FInAuth.
                    FMoreAuth = TSBBoolean.assign(More);
                    // Only a finished handshake's header is cached per URL. Headers from
                    // intermediate rounds are never stored.
                    if (FPersistentAuthHeader && TSBBoolean.not(More)) {
                    FAuthHeadersMap.add(FURL, new TElStringValue(hs));
                }
                }
            }

            if (meth2 < 0) {
                if (!SBStrUtils.stringIsEmpty(BasicProxyAuth)) {
                    Headers.add(BasicProxyAuth);
                }
            }
            else {
                if (system.fpc_unicodestr_compare_equal(SBStrUtils.stringToLower(FAuthPrefs.getString(meth2)), SBHTTPAuth.cBasic) == 0) {
                    int basicProxyLen;
                    if (BasicProxyAuth == null) {
                        basicProxyLen = 0;
                    } else {
                        basicProxyLen = BasicProxyAuth.length();
                    }
                    if (basicProxyLen > 0) {
                        Headers.add(BasicProxyAuth);
                    }
                    FInAuth = false;
                }
                else {
                TSBBoolean.assign(FInAuth).fpcDeepCopy(More);
                if (!FInAuth) {
                    FInAuth = true;
                }
                TElHTTPSClient client = this;
                // The proxy sequence is given FURL, not the URI argument used for the server
                // sequence.
                client.pSeq.RequestURI = client.FURL;
                TElHTTPSClient client1 = this;
                client1.pSeq.RequestMethod = client1.FRequestMethod;
                TElHTTPSClient client2 = this;
                client2.pSeq.cRequest = client2.FCustomRequestMethod;
                String[] hsHolder = new String[1];
                system.fpc_initialize_array_unicodestring(hsHolder, 0);
                String[] hsRef = hsHolder;
                hsRef[0] = hs;
                boolean addAuthorizationHeader = SBHTTPAuth.addAuthorizationHeader(hsRef, FAuthPrefs.getString(meth2), ad2, FHTTPProxyUsername, FHTTPProxyPassword, More, true, this.pSeq);
                hs = hsRef[0];
                if (addAuthorizationHeader) {
                    Headers.add(hs);
                }
                    FMoreAuth = TSBBoolean.assign(More);
                }
            }

            if (meth >= 0) {
                // Challenges are cleared once used, except digest ones. Those stay, so the next
                // request matches the same digest challenge again.
                if (system.fpc_unicodestr_compare_equal(SBStrUtils.stringToLower(FAuthPrefs.getString(meth)), SBStrUtils.stringToLower(SBHTTPAuth.cDigest)) != 0) {
                    getAuthorizationRequest().clear();
                }
            }

            if (meth2 >= 0) {
                if (system.fpc_unicodestr_compare_equal(SBStrUtils.stringToLower(FAuthPrefs.getString(meth2)), SBStrUtils.stringToLower(SBHTTPAuth.cDigest)) != 0) {
                    getProxyAuthRequest().clear();
                }
            }
            BasicAuth = "";
            BasicProxyAuth = "";
            hs = "";
            ad = "";
            ad2 = "";
        }
    }

    protected final void authHeaderLoaded() {
        if (((getAuthorizationRequest().getCount() > 0) && (SBStrUtils.stringIndexOf(getAuthorizationRequest().getString(0), (char) 32) < 1)) || ((getProxyAuthRequest().getCount() > 0) && (SBStrUtils.stringIndexOf(getProxyAuthRequest().getString(0), (char) 32) < 1))) {
            if (FInAuth) {
                FInAuth = false;
            }
        }
        TElHTTPSClient client = this;
        // Whatever the check above did, FInAuth ends up equal to FMoreAuth, the flag left by the
        // last authModifyBefore call.
        client.FInAuth = client.FMoreAuth;
    }
}
