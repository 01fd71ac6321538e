package ObnoRix.SSLClient;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.SBX509;
import ObnoRix.Base.TElCustomCertStorage;
import ObnoRix.Base.TElKeyMaterialStorage;
import ObnoRix.Base.TElMemoryCertStorage;
import ObnoRix.Base.TElOCSPResponse;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.SSLCommon.SBSSLCommon;
import ObnoRix.SSLCommon.TElClientSSLExtensions;
import ObnoRix.SSLCommon.TElSSLClass;
import ObnoRix.SSLCommon.TElServerSSLExtensions;
import ObnoRix.SSLCommon.TSBAlertDescription;
import ObnoRix.SSLCommon.TSBAlertLevel;
import ObnoRix.SSLCommon.TSBCertificateStatusType;
import ObnoRix.SSLCommon.TSBCloseReason;
import org.freepascal.rtl.system;

public class TElSSLClient extends TElSSLClass
{
	protected TSBCertificateNeededExEvent FOnCertificateNeededEx;
	protected TSBRawPublicKeyNeededEvent FOnRawPublicKeyNeeded;
	protected TSBCertificateStatusEvent FOnCertificateStatus;
    protected boolean FCertificateRequestReceived;
    protected TSSL3CipherSuite FTLS1CurrentCipherSuite;
    protected TSSL3State FTLS1State;
    protected boolean FRenegotiating;
    protected TElCustomCertStorage FClientCertStorage;
    protected TElMemoryCertStorage FClientCertificates;
    protected TElKeyMaterialStorage FClientRawKeyStorage;
    protected TElClientSSLExtensions FExtensions;
    protected TElServerSSLExtensions FPeerExtensions;
    protected byte[] FSessionTicket;

    protected final void tls1ParseCertificateStatus( byte[] Buffer )
    {
        byte[] Buf = new byte[0];
        int Index = 0;
        int OCSPLen = 0;
        int ListLen = 0;
        ArrayList Data = null;
        TElOCSPResponse Response = null;
        int I = 0;
        int Len = 0;
        try 
		{
	        Len = ( Buffer != null ? Buffer.length : 0 );
	        // A status message is fatal unless both this side and the peer enabled certificate
	        // status.
	        if ( !FExtensions.getCertificateStatus().getEnabled() || !FPeerExtensions.getCertificateStatus().getEnabled() )
	        {
	            sslSendAlert( TSBAlertLevel.alFatal, TSBAlertDescription.adHandshakeFailure );
	            doError( SBSSLCommon.convertToErrorCode( TSBAlertDescription.adHandshakeFailure ), true, false );
	            doCloseConnection( TSBCloseReason.crError );
	            return;
	        }

        	// Fewer than four bytes is ignored silently: no event and no alert.
        	if ( Len < 4 )
        		return;
	
	        try 
	        {
	            Data = new ArrayList();
	            // a length that overruns the buffer ends parsing without firing the event
	            parse:
	            try 
	            {
	                // Any status type other than 1 or 2 is skipped without an event or an error.
	                if ( ( Buffer[0] & 0xff ) == 1 )
	                {
	                    // status_request
	                    OCSPLen = ( ( ( ( Buffer[1] & 0xff ) << 16 ) | ( ( Buffer[2] & 0xff ) << 8 ) ) | 
	                        ( Buffer[3] & 0xff ) ) ;
	                    if ( Len - 4 < OCSPLen )
	                        break parse;
	
	                    Buf = (byte[])system.fpc_setlength_dynarr_generic( Buf, new byte[OCSPLen], false, true );
	                    SBUtils.sbMove( Buffer, 4, Buf, 0, OCSPLen );
	                    Response = new TElOCSPResponse();
						try 
						{
		                    Response.load( Buf, 0, ( Buf != null ? Buf.length : 0 ) );
						}
						catch ( Throwable t )
						{
	                        // The half-loaded response is freed before rethrowing. The catch below
	                        // then frees Data, and the outer catch sends the fatal alert.
	                        Object[] par = new Object[1];
	                        par[0] = Response;
							SBUtils.freeAndNil( par );
	                        Response = (TElOCSPResponse)par[0];
	                        throw t;
						}
						Data.add( Response );
	                    if ( ( ( TSBCertificateStatusEvent ) FOnCertificateStatus ).method.code != null )
	                        ( ( TSBCertificateStatusEvent ) FOnCertificateStatus ).invoke( this, TSBCertificateStatusType.cstOCSP, Data );
	                }
	                else
	                    if ( ( Buffer[0] & 0xff ) == 2 )
	                    {
	                        // status_request_v2
	                        Index = 1;
	                        // Each 24-bit length is big-endian, bytes 1-3 here; for example 00 01
	                        // 00 gives 256. List entries then run from index 4 up to ListLen + 3.
	                        ListLen = ( ( ( ( Buffer[1 + 1] & 0xff ) << 8 ) | ( ( Buffer[1] & 0xff ) << 16 ) ) | 
	                            ( Buffer[1 + 2] & 0xff ) ) ;
	                        Index = Index + 3;
	                        // ListLen is not checked against the buffer, so a read past the end
	                        // throws, and the outer catch turns that into a fatal alert.
	                        while ( ListLen + 4 > Index )
	                        {
	                            OCSPLen = ( ( ( ( Buffer[Index + 1] & 0xff ) << 8 ) | ( ( Buffer[Index] & 0xff ) << 16 ) ) | 
	                                ( Buffer[Index + 2] & 0xff ) ) ;
	                            if ( Len - Index - 3 < OCSPLen )
	                                break parse;
	
	                            Buf = (byte[])system.fpc_setlength_dynarr_generic( Buf, new byte[OCSPLen], false, true );
								SBUtils.sbMove( Buffer, Index + 3, Buf, 0, OCSPLen );
								Response = new TElOCSPResponse();
								try 
								{
									Response.load( Buf, 0, ( Buf != null ? Buf.length : 0 ) );
								}
								catch ( Throwable t )
								{
			                        Object[] par = new Object[1];
			                        par[0] = Response;
									SBUtils.freeAndNil( par );
			                        Response = (TElOCSPResponse)par[0];
			                        throw t;
								}
								Data.add( Response );
	                            // Step past the 3-byte length and the body. An entry at index 4
	                            // with length 100 puts the next one at index 107.
	                            Index = Index + OCSPLen + 3;
	                        }
	                        // The event fires once with every response collected, typed cstOCSP
	                        // even for the list form. An empty list (ListLen 0) still fires it
	                        // with no responses.
	                        if ( ( ( TSBCertificateStatusEvent ) FOnCertificateStatus ).method.code != null )
	                            ( ( TSBCertificateStatusEvent ) FOnCertificateStatus ).invoke( this, TSBCertificateStatusType.cstOCSP, Data );
	                    }
	                }
				catch ( Throwable t )
				{
					Object[] par = new Object[1];
					par[0] = Data;
					SBUtils.freeAndNil( par );
			        Data = (ArrayList)par[0];
	                throw t;
				}
			
			    // The list is freed as soon as the handler returns, so a handler must not keep a
			    // reference to Data.
			    Object[] par = new Object[1];
			    par[0] = Data;
				SBUtils.freeAndNil( par );
			    Data = (ArrayList)par[0];
	        }
	        catch ( Throwable e )
			{
	            sslSendAlert( TSBAlertLevel.alFatal, TSBAlertDescription.adHandshakeFailure );
	            doError( SBSSLCommon.convertToErrorCode( TSBAlertDescription.adHandshakeFailure ), true, false );
	            doCloseConnection( TSBCloseReason.crError );
			}
		}
		finally
		{
	        // Buf is released on every exit, including the early returns and the alert path.
	        byte[][] par = new byte[1][];
	        par[0] = Buf;
	        SBUtils.releaseArray( par );
	        Buf = par[0];
		}
    }

    protected final void tls1ParseCertificateRequest( byte[] Buffer )
    {
        byte[] CBuf = new byte[0];
        byte[] PKBuf = new byte[0];
        byte[] BIB = new byte[0];
        int CSize = 0;
        int i_Type = 0;
        int PKSize = 0;
        TClientCertificateType CT = TClientCertificateType.ccRSA;
        TElX509Certificate NewCert = null;
        int I1 = 0;
        int CurrIndex = 0;
        int AlgLen = 0;
        BIB = Buffer;
        try 
		{
	        if ( ( Buffer != null ? Buffer.length : 0 ) < 1 )
	        {
	            sslSendAlert( TSBAlertLevel.alFatal, TSBAlertDescription.adHandshakeFailure );
	            doError( SBSSLCommon.convertToErrorCode( TSBAlertDescription.adHandshakeFailure ), true, false );
	            doCloseConnection( TSBCloseReason.crError );
	            return;
	        }
	
	        CurrIndex = 0;
	        // Skip the type-count byte and the types it counts. A count of 3 puts CurrIndex at 4.
	        CurrIndex += ( BIB[0] & 0xff ) + 1;
	        if ( super.FVersion == 16 )
	        {
	            // A signature-algorithm list is read only when at least two bytes remain for its
	            // length. Otherwise the index moves one byte and the check below catches an
	            // overrun.
	            if ( ( Buffer != null ? Buffer.length : 0 ) - 1 > CurrIndex )
	            {
	                // Any list from an earlier request is dropped before refilling.
	                FPeerExtensions.getSignatureAlgorithms().clear();
	                AlgLen = ( ( BIB[CurrIndex + 1] & 0xff ) | ( ( BIB[CurrIndex] & 0xff ) << 8 ) );
	                CurrIndex += 2;
	                // Pairs are hash byte then signature byte. The loop stops when AlgLen runs
	                // out, or goes negative if odd, or when fewer than two bytes remain.
	                while ( ( Buffer != null ? Buffer.length : 0 ) - 1 > CurrIndex && AlgLen > 0 )
	                {
	                    FPeerExtensions.getSignatureAlgorithms().setCount( FPeerExtensions.getSignatureAlgorithms().getCount() + 1 );
	                    FPeerExtensions.getSignatureAlgorithms().setHashAlgorithm( FPeerExtensions.getSignatureAlgorithms().getCount() - 1, 
	                        BIB[CurrIndex] & 0xff );
	                    FPeerExtensions.getSignatureAlgorithms().setSigAlgorithm( FPeerExtensions.getSignatureAlgorithms().getCount() - 1, 
	                        BIB[CurrIndex + 1] & 0xff );
	                    AlgLen -= 2;
	                    CurrIndex += 2;
	                }
	
	                FPeerExtensions.getSignatureAlgorithms().setEnabled(true);
	                FPeerExtensions.getSignatureAlgorithms().setServer(true);
	            }
	            else
	                CurrIndex++;
	        }
	
	        // The type count comes from the peer and can point past the end.
	        if ( ( Buffer != null ? Buffer.length : 0 ) < CurrIndex )
	        {
	            sslSendAlert( TSBAlertLevel.alFatal, TSBAlertDescription.adHandshakeFailure );
	            doError( SBSSLCommon.convertToErrorCode( TSBAlertDescription.adHandshakeFailure ), true, false );
	            doCloseConnection( TSBCloseReason.crError );
	            return;
	        }
	
	        if ( !processAcceptableCAs( BIB, CurrIndex, ( BIB != null ? BIB.length : 0 ) - CurrIndex ) )
	        {
	            sslSendAlert( TSBAlertLevel.alFatal, TSBAlertDescription.adHandshakeFailure );
	            doError( SBSSLCommon.convertToErrorCode( TSBAlertDescription.adHandshakeFailure ), true, false );
	            doCloseConnection( TSBCloseReason.crError );
	            return;
	        }
	
	        // This flag is set only after the CA list is accepted. tls1ParseServerHelloDone reads
	        // it to decide on the Certificate and CertificateVerify messages.
	        FCertificateRequestReceived = true;
	        // Local certificates and raw keys are gathered only when certificate URLs are not
	        // negotiated by both sides.
	        if ( !FExtensions.getClientCertURLs().getEnabled() || !FPeerExtensions.getClientCertURLs().getEnabled() )
	        {
	            // Certificate source, in order: a filled storage is copied, else the Ex handler is
	            // asked for a chain, else the older handler is asked for a single buffer.
	            if ( FClientCertStorage == null || FClientCertStorage.getCount() <= 0 )
	            {
	                if ( ( ( TSBCertificateNeededExEvent ) FOnCertificateNeededEx ).method.code == null )
	                {
	                    i_Type = ( BIB[0] & 0xff ) + 1;
	                    if ( ( Buffer != null ? Buffer.length : 0 ) < i_Type )
	                    {
	                        sslSendAlert( TSBAlertLevel.alFatal, TSBAlertDescription.adHandshakeFailure );
	                        doError( SBSSLCommon.convertToErrorCode( TSBAlertDescription.adHandshakeFailure ), true, false );
	                        doCloseConnection( TSBCloseReason.crError );
	                        return;
	                    }
	
	                    // The last listed type wins, and unknown codes count as RSA, so CT is only
	                    // a hint to the handler.
	                    CT = TClientCertificateType.ccRSA;
	                    for ( I1 = 0; I1 <= 0 + ( (int)BIB[0] & 0xff ) - 1; I1 += 1 )
	                        switch ( ( (int)BIB[I1 + 1] & 0xff ) )
	                        {
	                            case  1: {
	                                CT = TClientCertificateType.ccRSA;
	                                break; }
	                            case  2: {
	                                CT = TClientCertificateType.ccDSS;
	                                break; }
	                            case  3: {
	                                CT = TClientCertificateType.ccRSADH;
	                                break; }
	                            case  4: {
	                                CT = TClientCertificateType.ccDSSDH;
	                                break; }
	                            case  64: {
	                                CT = TClientCertificateType.ccECDSA;
	                                break; }
	                            case  65: {
	                                CT = TClientCertificateType.ccRSA_ECDH;
	                                break; }
	                            case  66: {
	                                CT = TClientCertificateType.ccECDSA_ECDH;
	                                break; }
	                            default: {
	                                CT = TClientCertificateType.ccRSA;
	                                break; }
	
	                        }

	                    // The handler gets 4096-byte buffers and reports the bytes it used through
	                    // the one-element arrays.
	                    CSize = 4096;
	                    PKSize = 4096;
						CBuf = (byte[])system.fpc_setlength_dynarr_generic( CBuf, new byte[CSize], false, true );
						PKBuf = (byte[])system.fpc_setlength_dynarr_generic( PKBuf, new byte[PKSize], false, true );
						byte[][] par = new byte[1][];
						par[0] = CBuf;
						int[] parSize = new int[1];
						parSize[0] = CSize;
						byte[][] parPKBuf = new byte[1][];
						parPKBuf[0] = PKBuf;
						int[] parPKSize = new int[1];
						parPKSize[0] = PKSize;
	                    doCertificateNeeded( par, parSize, parPKBuf, parPKSize, CT );
						CBuf = par[0];
						CSize = parSize[0];
						PKBuf = parPKBuf[0];
						PKSize = parPKSize[0];
	                    // CSize 0 means the handler supplied no certificate. A certificate without
	                    // a key raises a bad-certificate error and closes without sending an
	                    // alert.
	                    if ( CSize > 0 )
	                    {
	                        if ( PKSize <= 0 )
	                        {
	                            doError( SBSSLCommon.convertToErrorCode( TSBAlertDescription.adBadCertificate ), true, false );
	                            doCloseConnection( TSBCloseReason.crError );
	                            return;
	                        }
	
	                        NewCert = SBX509.certificateFromBuffer( CBuf );
							NewCert.loadKeyFromBuffer( PKBuf );
	                        FClientCertificates.add( NewCert, true );
	                    }
	                }
	                else
	                    requestCertificateChain();
	            }
	            else
	                copyClientCertificates();
	            // Raw public keys are gathered independently of the certificate outcome above.
	            if ( FClientRawKeyStorage == null || FClientRawKeyStorage.getCount() <= 0 )
	            {
	                if ( ( ( TSBRawPublicKeyNeededEvent ) FOnRawPublicKeyNeeded ).method.code != null )
	                    requestRawKeyStorage();
	            }
	            else
	                copyClientRawKeys();
	        }
		}
		finally
		{
	        // Both handler buffers are released on every exit, including the early returns.
	        byte[][] parCBuf = new byte[1][];
	        parCBuf[0] = CBuf;
	        SBUtils.releaseArray( parCBuf );
	        CBuf = parCBuf[0];
	        byte[][] parPKBuf = new byte[1][];
	        parPKBuf[0] = PKBuf;
	        SBUtils.releaseArray( parPKBuf );
	        PKBuf = parPKBuf[0];
		}
    }

    protected final void tls1ParseNewSessionTicket( byte[] Buffer )
    {
        int TicketLen = 0;
        int Len = 0;
        // Cleared first, so a short or truncated message leaves no ticket and raises no error.
        FSessionTicket = new byte[0];
        Len = ( Buffer != null ? Buffer.length : 0 );
        if ( Len >= 6 )
        {
            // Bytes 0-3 are skipped, and the ticket length is 16-bit big-endian at bytes 4-5. For
            // example 01 00 needs at least 262 bytes.
            TicketLen = ( ( Buffer[4] & 0xff ) << 8 ) | ( Buffer[5] & 0xff ) ;
            if ( Len - 6 >= TicketLen )
            {
				FSessionTicket = (byte[])system.fpc_setlength_dynarr_generic( FSessionTicket, new byte[TicketLen], false, true );
				SBUtils.sbMove( Buffer, 6, FSessionTicket, 0, TicketLen );
            }
        }
    }

    protected final void tls1ParseServerKeyExchange( byte[] Buffer )
    {
        // Dispatch is by key exchange ordinal. Ordinal 1 is parsed only for exportable suites, and
        // unlisted ordinals leave the message unparsed.
        if ( FTLS1CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 3 ||
            FTLS1CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 4 )
            sslParseDHEKeyExchange( Buffer );
        else
            if ( FTLS1CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 1 && FTLS1CurrentCipherSuite.Exportable )
                sslParseRSAKeyExchange( Buffer );
            else
                if ( FTLS1CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 5 ||
                    FTLS1CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 7 )
                    sslParsePSKKeyExchange( Buffer );
                else
                    if ( FTLS1CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 6 )
                        sslParseDHEPSKKeyExchange( Buffer );
                    else
                        if ( FTLS1CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 14 )
                            sslParseECDHEPSKKeyExchange( Buffer );
                        else
                            if ( FTLS1CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 8 )
                                sslParseSRPKeyExchange( Buffer );
                            else
                                if ( FTLS1CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 9 ||
                                    FTLS1CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 10 ||
                                    FTLS1CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 11 ||
                                    FTLS1CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 12 ||
                                    FTLS1CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() == 13 )
                                    sslParseECKeyExchange( FTLS1CurrentCipherSuite.KeyExchangeAlgorithm, Buffer, true );
    }

    protected final void tls1ParseServerHelloDone(  )
    {
        boolean CertURLsUsed = false;
        FTLS1State = TSSL3State.st3ServerHelloDoneReceived;
        if ( !FExtensions.getClientCertURLs().getEnabled() || !FPeerExtensions.getClientCertURLs().getEnabled() )
            CertURLsUsed = false;
        else
            CertURLsUsed = true;
        // With stateless TLS on both sides, the renegotiation flag is cleared here.
        if ( FRenegotiating && FExtensions.getStatelessTLS() && FPeerExtensions.getStatelessTLS() )
            FRenegotiating = false;
        // Ordinals 0, 4 and 8 never send a client certificate, even when one was requested.
        if ( FCertificateRequestReceived )
            switch ( FTLS1CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() )
            {
                case  0:
                case  4:
                case  8: {
                    break; }
                default: {
                    if ( !CertURLsUsed )
                        tls1SendClientCertificate();
                    else
                        tls1SendClientCertificateURLs();
                    break; }

            }

        if ( FTLS1CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() != 0 )
            tls1SendClientKeyExchange();
        // CertificateVerify follows only when something was offered: certificates, URLs, or a
        // negotiated client certificate type with a nonzero ordinal.
        if ( FCertificateRequestReceived && ( FClientCertificates.getCount() > 0 || CertURLsUsed ||
            FPeerExtensions.getClientCertificateType().getEnabled() && FPeerExtensions.getClientCertificateType().getCertType().fpcOrdinal() != 0 ) )
            switch ( FTLS1CurrentCipherSuite.KeyExchangeAlgorithm.fpcOrdinal() )
            {
                case  0:
                case  4:
                case  8: {
                    break; }
                default: {
                    tls1SendCertificateVerify();
                    break; }

            }

        // Order matters: Certificate, ClientKeyExchange and CertificateVerify must precede
        // ChangeCipherSpec and Finished.
        tls1SendChangeCipherSpec();
        tls1SendClientFinished();
    }
}
