package ObnoRix.SSLClient;

import ObnoRix.Base.SBRandom;
import ObnoRix.Base.SBUtils;
import ObnoRix.SSLCommon.TElClientSSLExtensions;
import ObnoRix.SSLCommon.TElCustomSSLExtension;
import ObnoRix.SSLCommon.TElCustomSSLExtensions;
import ObnoRix.SSLCommon.TElDTLSFlightItem;
import ObnoRix.SSLCommon.TElSSLCertificateType;
import ObnoRix.SSLCommon.TElSSLClass;
import ObnoRix.SSLCommon.TElSessionTicketSSLExtension;
import ObnoRix.SSLCommon.TSBCertificateTypeExtension;
import ObnoRix.SSLCommon.TSSL3ContentType;
import ObnoRix.SSLCommon.TSSL3HandshakeType;
import org.freepascal.rtl.system;

public class TElSSLClient extends TElSSLClass
{
    
    protected TSBCertificateTypeExtension FUsedCertificateTypeExtension;
    
    
    protected byte[] FInputGCMNonce;
    
		protected long FTLS1ClientSeqNum;
		
		protected long FTLS1ServerSeqNum;
		
		protected long FTLS1PrevClientSeqNum;
		
		protected int FTLS1ClientEpoch;
		
		protected byte[] FTLS1ClientWriteIV;
		
		protected TSSL3CipherSuite FTLS1CurrentCipherSuite;
		
		protected boolean FSecureHandshake;


		protected TElClientSSLExtensions FExtensions;

		protected boolean FDTLSHelloVerifyRequestReceived;
		protected byte[] FClientHelloCache;
     	protected byte[] FSessionTicket;

	/* Shared state of tls1WriteExtensions and its helpers. */
	static class ExtensionsFrame
	{
		byte[] hiddenExtensions;
		byte[] Extensions;
		
	}
	
	/**
	 * Builds a 12-byte AEAD write nonce from 4 implicit bytes taken from the client write IV and 8
	 * fresh random explicit bytes. The explicit bytes are also returned through ExpNonce[0].
	 */
	protected final byte[] tls1GenerateAEADNonce(byte[][] ExpNonce)
	{
		byte[] result = null;
        result = new byte [0];
		ExpNonce[0] = (byte[]) system.fpc_setlength_dynarr_generic(ExpNonce[0], new byte [8], false, true);
		
		SBRandom.sbRndGenerate(ExpNonce[0], 0, ExpNonce[0] != null ? ExpNonce[0].length : 0);
		result = (byte[]) system.fpc_setlength_dynarr_generic(result, new byte [12], false, true);
		
		// With a write IV shorter than 4 bytes, the implicit part is left as zeros.
		if ((FTLS1ClientWriteIV != null ? FTLS1ClientWriteIV.length : 0) >= 4)
		    SBUtils.sbMove(FTLS1ClientWriteIV, 0, result, 0, 4);
		SBUtils.sbMove(ExpNonce[0], 0, result, 4, 8);

        return result;
	}
	
	/**
	 * Builds the nonce for the peer's side. The 4 implicit bytes come from FInputGCMNonce and the
	 * explicit part is copied from ExpNonce at ExpNonceIndex. The result is ExpNonceLen + 4 bytes
	 * long, which is 12 for an 8-byte explicit part.
	 */
	protected final byte[] tls1BuildRemoteAEADNonce(byte[] ExpNonce, int ExpNonceIndex, int ExpNonceLen)
	{
		byte[] result = null;
        result = new byte [0];
		result = (byte[]) system.fpc_setlength_dynarr_generic(result, new byte [ExpNonceLen + 4], false, true);
		
		if ((FInputGCMNonce != null ? FInputGCMNonce.length : 0) >= 4)
		    SBUtils.sbMove(FInputGCMNonce, 0, result, 0, 4);
		SBUtils.sbMove(ExpNonce, ExpNonceIndex, result, 4, ExpNonceLen);

        return result;
	}
	
	/**
	 * Returns four zero bytes followed by the 64-bit sequence number in big-endian order, 12 bytes
	 * in all. SeqNum 1 gives eleven zero bytes and a final 0x01.
	 */
	protected final byte[] tls1BuildChaChaNonce(TSBRole Role, int Epoch)
	{
		byte[] result = null;
        int I = 0;
		long SeqNum = 0;
		result = new byte [0];
        I = 0;		
		// A nonzero role ordinal selects the server counter. Under DTLS, a client record whose
		// epoch is not the current one uses the counter kept for the previous epoch.
		if (Role.fpcOrdinal() != 0)
			SeqNum = FTLS1ServerSeqNum;
		else if (super.FUseDTLS)
		    /* Use sequence number that matches the epoch, if possible. */
			if (FTLS1ClientEpoch != Epoch)
      		    SeqNum = FTLS1PrevClientSeqNum;
			else
			    SeqNum = FTLS1ClientSeqNum;
		else
		    SeqNum = FTLS1ClientSeqNum;
        
        result = (byte[]) system.fpc_setlength_dynarr_generic(result, new byte [12], false, true);
        
		while (I <= 3)
        {
			result[I] = (byte)(0x00);
            ++I;
        };	
		I = 1;
        do
        {
            result[I + 3] = (byte)(((int) (SeqNum >>> ((8 - I) << 3)) & 0xFF) & 0xff);
            ++I;
        }
        while (I < 9);

        return result;
	}
	
	/**
	 * Builds the 13-byte additional data: an 8-byte sequence number, a content-type byte, two
	 * version bytes and two length bytes. The sequence number is chosen the same way as in
	 * tls1BuildChaChaNonce.
	 */
	protected final byte[] tls1GenerateAEADAdditionalData(TSBRole Role, TSSL3ContentType ContentType, int Len,
																 int Epoch)
	{
		byte[] result = null;
        long SeqNum = 0;
		int i = 0;
		result = new byte [0];
        
		if (Role.fpcOrdinal() != 0)
			SeqNum = FTLS1ServerSeqNum;
		else if (super.FUseDTLS)
		    /* Use sequence number that matches the epoch, if possible. */
			if (FTLS1ClientEpoch != Epoch)
      		    SeqNum = FTLS1PrevClientSeqNum;
			else
			    SeqNum = FTLS1ClientSeqNum;
		else
		    SeqNum = FTLS1ClientSeqNum;
        i = 1;
        result = (byte[]) system.fpc_setlength_dynarr_generic(result, new byte [13], false, true);

		do
        {
            result[i - 1] = (byte)(((int) (SeqNum >>> ((8 - i) << 3)) & 0xFF) & 0xff);
            ++i;
        }
        while (i < 9);
		
		// Maps the content-type ordinal to its record-layer byte. An ordinal outside 0..4 leaves
		// byte 8 at zero.
		switch (ContentType.fpcOrdinal()){case 0: result[8] = (byte)(20);break;case 1: result[8] = (byte)(21);break;case 2: result[8] = (byte)(22);break;case 3: result[8] = (byte)(23);break;case 4: result[8] = (byte)(24);break;}

		// With DTLS and option bit 2 set, the fixed bytes 3, 1 replace the negotiated version.
		if (super.FUseDTLS && ((((TElSSLClass)this).getOptions() & 2) == 2))
        {
            result[9] = (byte)(3);
			result[10] = (byte)(1);
        }
		else
		{
			result[9] = (byte)(((byte)(super.FSSLVersion.Major & 0xff)) & 0xff);
			result[10] = (byte)(((byte)(super.FSSLVersion.Minor & 0xff)) & 0xff);
		}

        // Only the low 16 bits of Len are kept. Len 300 gives 0x01, 0x2C.
        result[11] = (byte)((Len >>> 8) & 0xff);
		result[12] = (byte)(Len & 0xff);

        return result;
	}
	
	/**
	 * Writes every enabled client extension into Buffer[0] as a 2-byte total length followed by
	 * the entries. The order of the if-chain is the order on the wire.
	 */
	protected final void  tls1WriteExtensions(final byte[][] Buffer)
	{
		ExtensionsFrame nestedVars = new ExtensionsFrame();
		nestedVars.hiddenExtensions = new byte [0];
		try
		{
		int I = 0;
		TElSessionTicketSSLExtension Ticket = null;
		// These two bytes reserve room for the total length, which is filled in once all entries
		// are appended.
		nestedVars.Extensions = (byte[]) system.fpc_setlength_dynarr_generic(nestedVars.Extensions, new byte [2], false, true);			
		
		if (((TElCustomSSLExtension)((TElCustomSSLExtensions)FExtensions).getServerName()).getEnabled() && (((TElCustomSSLExtensions)FExtensions).getServerName().getCount() > 0))
        {
            p_addExtension(nestedVars, p_saveExtension(nestedVars, ((TElCustomSSLExtensions)FExtensions).getServerName()));
        }
		if (((TElCustomSSLExtension)((TElCustomSSLExtensions)FExtensions).getMaxFragmentLength()).getEnabled())
        {
            p_addExtension(nestedVars, p_saveExtension(nestedVars, ((TElCustomSSLExtensions)FExtensions).getMaxFragmentLength()));
        }
		if (((TElCustomSSLExtension)((TElCustomSSLExtensions)FExtensions).getTrustedCAs()).getEnabled())
        {
            p_addExtension(nestedVars, p_saveExtension(nestedVars, ((TElCustomSSLExtensions)FExtensions).getTrustedCAs()));
        }
		if (((TElCustomSSLExtension)((TElCustomSSLExtensions)FExtensions).getTruncatedHMAC()).getEnabled())
        {
            p_addExtension(nestedVars, p_saveExtension(nestedVars, ((TElCustomSSLExtensions)FExtensions).getTruncatedHMAC()));
        }
		if (((TElCustomSSLExtension)((TElCustomSSLExtensions)FExtensions).getClientCertURLs()).getEnabled())
        {
            p_addExtension(nestedVars, p_saveExtension(nestedVars, ((TElCustomSSLExtensions)FExtensions).getClientCertURLs()));
        }
		if (((TElCustomSSLExtension)((TElCustomSSLExtensions)FExtensions).getCertificateStatus()).getEnabled())
        {
            p_addExtension(nestedVars, p_saveExtension(nestedVars, ((TElCustomSSLExtensions)FExtensions).getCertificateStatus()));
        }					
		if (((TElCustomSSLExtension)((TElCustomSSLExtensions)FExtensions).getUserName()).getEnabled())
        {
            p_addExtension(nestedVars, p_saveExtension(nestedVars, ((TElCustomSSLExtensions)FExtensions).getUserName()));
        }
		if (((TElCustomSSLExtension)((TElCustomSSLExtensions)FExtensions).getCertHashTypes()).getEnabled())
        {
            p_addExtension(nestedVars, p_saveExtension(nestedVars, ((TElCustomSSLExtensions)FExtensions).getCertHashTypes()));
        }
		if (((TElCustomSSLExtension)((TElCustomSSLExtensions)FExtensions).getECCurves()).getEnabled())
        {
            p_addExtension(nestedVars, p_saveExtension(nestedVars, ((TElCustomSSLExtensions)FExtensions).getECCurves()));
        }
		if (((TElCustomSSLExtension)((TElCustomSSLExtensions)FExtensions).getECPoints()).getEnabled())
        {
            p_addExtension(nestedVars, p_saveExtension(nestedVars, ((TElCustomSSLExtensions)FExtensions).getECPoints()));
        }
		// This block changes the type and enabled state on FExtensions itself, so the outcome
		// persists past this call.
		if (((TElCustomSSLExtension)(FExtensions.getServerCertificateType())).getEnabled())
        {
            // The extension is sent only when some type other than X.509 alone is listed. An empty
            // list, or X.509 alone, disables the extension and clears its types.
            if (FExtensions.getServerCertificateType().getCertTypesCount() != 0 && (FExtensions.getServerCertificateType().getCertTypesCount() != 1 || !FExtensions.getServerCertificateType().checkCertType(TElSSLCertificateType.ctX509)))
            {
                // Ordinal 0 picks type 20 when a raw key is listed and 9 otherwise. Ordinal 1
                // forces 9 and ordinal 2 forces 20.
                switch (FUsedCertificateTypeExtension.fpcOrdinal()){case 0: if (!FExtensions.getServerCertificateType().checkCertType(TElSSLCertificateType.ctRawKey)) ((TElCustomSSLExtension)FExtensions.getServerCertificateType()).setExtensionType(9);

							else ((TElCustomSSLExtension)FExtensions.getServerCertificateType()).setExtensionType(
							                         20);break;case 1: ((TElCustomSSLExtension)FExtensions.getServerCertificateType()).setExtensionType(
							                         9);break;case 2: ((TElCustomSSLExtension)FExtensions.getServerCertificateType()).setExtensionType(
							                         20);break;}

				p_addExtension(nestedVars, p_saveExtension(nestedVars, FExtensions.getServerCertificateType()));
            }
            else
            {
                FExtensions.getServerCertificateType().setEnabled(false);
                FExtensions.getServerCertificateType().clearCertTypes();
            }
        }
		if (((TElCustomSSLExtension)(FExtensions.getClientCertificateType())).getEnabled())
        {
			if(FExtensions.getClientCertificateType().getCertTypesCount() != 0 && 
                            (FExtensions.getClientCertificateType().getCertTypesCount() != 1 || !FExtensions.getClientCertificateType().checkCertType(TElSSLCertificateType.ctX509)))
			{
				((TElCustomSSLExtension) FExtensions.getClientCertificateType()).setExtensionType(19);
                
				p_addExtension(nestedVars, p_saveExtension(nestedVars, FExtensions.getClientCertificateType()));			
            }
            else
            {
                ((TElCustomSSLExtension) FExtensions.getClientCertificateType()).setEnabled(false);
                FExtensions.getClientCertificateType().clearCertTypes();
            }
        }
		if (((TElCustomSSLExtensions) FExtensions).getStatelessTLS())
  		{
  		    // The ticket extension is built on each call and freed in finally, even when saving it
  		    // throws.
  		    Ticket = new TElSessionTicketSSLExtension();
  		    try
  		    {
  			    Ticket.setTicket(FSessionTicket);
                p_addExtension(nestedVars, p_saveExtension(nestedVars, Ticket));
            
  		    }
            finally
  		    {
            Object[] tempObjects = new Object[1];
            tempObjects[0] = Ticket;
            SBUtils.freeAndNil(tempObjects);
  			Ticket = (TElSessionTicketSSLExtension) tempObjects[0];
            }
  		}       

		if (((TElCustomSSLExtension)((TElCustomSSLExtensions)FExtensions).getRenegotiationInfo()).getEnabled())			
            {
           p_addExtension(nestedVars, p_saveExtension(nestedVars, 
				        ((TElCustomSSLExtensions)FExtensions).getRenegotiationInfo()));        
        }
        if (((TElCustomSSLExtension)((TElCustomSSLExtensions)FExtensions).getHeartbeat()).getEnabled())
		  {
          p_addExtension(nestedVars, p_saveExtension(nestedVars, 
					    ((TElCustomSSLExtensions)FExtensions).getHeartbeat()));    
        }
        
        if (((TElCustomSSLExtension)((TElCustomSSLExtensions)FExtensions).getSignatureAlgorithms()).getEnabled())
            {
          p_addExtension(nestedVars, p_saveExtension(nestedVars, 
		                ((TElCustomSSLExtensions)FExtensions).getSignatureAlgorithms()));    
        } 
        

        if (((TElCustomSSLExtension)((TElCustomSSLExtensions)FExtensions).getSRP()).getEnabled())
        {
          p_addExtension(nestedVars, p_saveExtension(nestedVars, 
		                ((TElCustomSSLExtensions)FExtensions).getSRP()));    
        } 
        
        if (((TElCustomSSLExtension)((TElCustomSSLExtensions)FExtensions).getExtendedMasterSecret()).getEnabled())
        {
              p_addExtension(nestedVars, p_saveExtension(nestedVars,
		                ((TElCustomSSLExtensions)FExtensions).getExtendedMasterSecret()));    
        } 
        {
	    int last = ((TElCustomSSLExtensions)FExtensions).getOtherCount() - 1;
	    I = 0;
	    if (last >= I)
	    {
	        I--;
	        do
	        {
 	        ++I;
	           if (((TElCustomSSLExtensions)FExtensions).getOtherExtension(I).getEnabled())
	           {
	           		p_addExtension(nestedVars, p_saveExtension(nestedVars,
				              ((TElCustomSSLExtensions)FExtensions).getOtherExtension(I)));    
              }
	        }
          	while (last > I);
	    }
      	}

        I = (nestedVars.Extensions != null ? nestedVars.Extensions.length : 0)-2;
        if (I > 0)
        {
            nestedVars.Extensions[1                  /*byte*/-1] = (byte)(((I >>> 8) & 0xFF) & 0xff);
            nestedVars.Extensions[1+1  /*byte*/-1] = (byte)((I & 0xFF) & 0xff);
            Buffer[0] = SBUtils.cloneArray(nestedVars.Extensions);
        }
		else
		   Buffer[0] = SBUtils.emptyArray();
        I = 0;

        return;
		}
		finally
		{
			byte[][] tmpBuf = new byte[1][];
			system.fpc_initialize_array_dynarr(tmpBuf, 0);
			tmpBuf[0] = nestedVars.Extensions;
			SBUtils.releaseArray(tmpBuf);
			nestedVars.Extensions = tmpBuf[0];    
            
		}
	}
	
	/**
	 * Encodes one extension as a 2-byte type, a 2-byte data length, then the data. Type 13 with 6
	 * data bytes yields 00 0D 00 06 plus the data, 10 bytes in all. A length above 65535 loses its
	 * high bits in the header.
	 */
	public static final byte[] p_saveExtension(final ExtensionsFrame nestedVars, TElCustomSSLExtension Extension)
    {
        byte[] result = null;
        byte[] Buf = null;
        int i = 0, Len = 0, Ext = 0;
        result = new byte [0];
        Buf = new byte [0];
	    // This call comes before getExtensionData so that the client-side form is serialized.
	    Extension.setServer(false);                
		Buf = Extension.getExtensionData();
        Ext = Extension.getExtensionType();
		Len = Buf != null ? Buf.length : 0;

		result = (byte[]) system.fpc_setlength_dynarr_generic(result, new byte [Len + 4], false, true);
                
        result[0] = (byte)(((Ext >>> 8) & 0xFF) & 0xff);
		result[0+1] = (byte)((Ext & 0xFF) & 0xff);
            
        result[0+2] = (byte)(((Len >>> 8) & 0xFF) & 0xff);
        result[0+2+1] = (byte)((Len & 0xFF) & 0xff);

		SBUtils.sbMove(Buf, 0, result, 4, Len);
		Buf = new byte [0];
        
        return result;
    }
    
    /**
     * Appends ExtData to the frame's buffer. A null ExtData adds nothing.
     */
    public static final void p_addExtension(final ExtensionsFrame nestedVars, byte[] ExtData)
	{
		int OldLen = 0;

        OldLen = nestedVars.Extensions != null ? nestedVars.Extensions.length : 0;
		nestedVars.Extensions = (byte[]) system.fpc_setlength_dynarr_generic(nestedVars.Extensions, new byte [OldLen + (ExtData != null ? ExtData.length : 0)], false, true);

		SBUtils.sbMove(ExtData, 0, nestedVars.Extensions, OldLen, ExtData != null ? ExtData.length : 0);

	}
	
	/**
	 * Splits one handshake message into fragments that each fit a datagram and queues them in
	 * FDTLSFlight. Each fragment gets a 12-byte header: type, 3-byte total length, 2-byte message
	 * sequence, 3-byte fragment offset and 3-byte fragment length.
	 */
	protected final void  dtlsScheduleHandshakeMessage(TSSL3HandshakeType HandshakeType, byte[] Buffer,
																   int StartIndex, int Size)
	{
		byte[] Buf = null;
	    int Offset = 0;
	    int Len = 0;
	    int OrigSize = 0;
	    int MaxItemLen = 0;
	    TElDTLSFlightItem Item = null;
		Buf = new byte [0];
		try
		{
        
	    /* Account for record and handshake headers, and for IV, padding and MAC once encrypted. */		
	    MaxItemLen = super.FDatagramSize-25;
        // For example, FDatagramSize 1400 with IVSize 16 and HashSize 20 gives 1375 - 52 = 1323.
        if (FSecureHandshake || HandshakeType.fpcOrdinal() == 9)
            MaxItemLen-=(((int)(FTLS1CurrentCipherSuite.IVSize &0xff)) << 1) + (FTLS1CurrentCipherSuite.HashSize &0xff);
        
        Buf = (byte[]) system.fpc_setlength_dynarr_generic(Buf, new byte [12], false, true);
        Buf[0] = (byte)((byte)(SBSSLClient.SSL3HandshakeTypes[HandshakeType.fpcOrdinal()] & 0xff) & 0xff);
        Buf[1] = (byte)(((Size >>> 16) & 0xFF) & 0xff);
        Buf[2] = (byte)(((Size >>> 8) & 0xFF) & 0xff);
        Buf[3] = (byte)((Size & 0xFF) & 0xff);

	    // With option bit 2 set, the message whose type byte equals entry 9 of SSL3HandshakeTypes
	    // takes a sequence number one higher than the counter.
	    if (((((TElSSLClass)this).getOptions() & 2) == 2) &&
            ((byte)(SBSSLClient.SSL3HandshakeTypes[9] & 0xff) & 0xff) == 
            (Buf[0] & 0xff))	    
			FDTLSHandshakeMessageSeq++;
            
		Buf[4] = (byte)(((FDTLSHandshakeMessageSeq >>> 8) & 0xFF) & 0xff);
		Buf[5] = (byte)((FDTLSHandshakeMessageSeq & 0xFF) & 0xff);

		OrigSize = Size;
		Offset = 0;

		// A zero-size message still yields one fragment of length 0, and MaxItemLen must be
		// positive for Size to reach 0. Size 3000 with MaxItemLen 1323 gives fragments at offsets
		// 0, 1323 and 2646 with lengths 1323, 1323 and 354.
		while (Size >= 0)
		{
		    Len = (int) SBUtils.min(MaxItemLen, Size);
			Buf[6] = (byte)(((Offset >>> 16) & 0xFF) & 0xff);
            Buf[7] = (byte)(((Offset >>> 8) & 0xFF) & 0xff);
            Buf[8] = (byte)((Offset & 0xFF) & 0xff);
			Buf[9] = (byte)(((Len >>> 16) & 0xFF) & 0xff);
            Buf[10] = (byte)(((Len >>> 8) & 0xFF) & 0xff);
            Buf[11] = (byte)((Len & 0xFF) & 0xff);
	        Item = new TElDTLSFlightItem(TSSL3ContentType.ctHandshake, Buf, 0, 12, Buffer, Offset, Len, FTLS1ClientEpoch);
    	    super.FDTLSFlight.add(Item);
            Size -= Len;
            Offset += Len;
			if (Size == 0)
				break;
		}

		// The header is rewritten as one unfragmented piece with offset 0 and length OrigSize.
		// This is the form that gets cached or hashed below.
		Buf[6] = (byte)(Buf[7] = (byte)(Buf[8] = (byte)(0x00)));
		Buf[9] = (byte)(((OrigSize >>> 16) & 0xFF) & 0xff);
        Buf[10] = (byte)(((OrigSize >>> 8) & 0xFF) & 0xff);
        Buf[11] = (byte)((OrigSize & 0xFF) & 0xff);

		// A ClientHello sent before any HelloVerifyRequest, with option bit 2 clear, is cached
		// whole with its header and is not hashed here.
		if ((HandshakeType.fpcOrdinal() == 1) && (!FDTLSHelloVerifyRequestReceived) && ((((TElSSLClass)this).getOptions() & 2) != 2))
        {
            FClientHelloCache = (byte[]) system.fpc_setlength_dynarr_generic(FClientHelloCache, new byte [12 + OrigSize], false, true);
            SBUtils.sbMove(Buf, 0, FClientHelloCache, 0, 12);
            SBUtils.sbMove(Buffer, 0, FClientHelloCache, 12, OrigSize);

        }
		else
        {
        // With option bit 2 set, only the body enters the hash, without the 12-byte header.
        if ((((TElSSLClass)this).getOptions() & 2) == 0)
            tls1AddToHash(Buf);
        tls1AddToHash(SBUtils.cloneArray(Buffer, StartIndex, OrigSize));
        }
        
		// Every scheduled message advances the counter, and only its low 16 bits go into the
		// header.
		FDTLSHandshakeMessageSeq++;        
		}
		finally
		{
			byte[][] tmpBuf = new byte[1][];
			system.fpc_initialize_array_dynarr(tmpBuf, 0);
			tmpBuf[0] = Buf;
			SBUtils.releaseArray(tmpBuf);
			Buf = tmpBuf[0];
		}
	}
	
    
}
