/*
 * Holds one parsed Bouncy Castle signature and writes it back either as the full signature packet
 * or as the one-pass signature packet that announces it. loaded() stops both writers on an empty
 * object. packetOutput chooses the legacy or current header format from FOldPacket.
 */
package ObnoRix.PGP;

import ObnoRix.Base.TElStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.bouncycastle.bcpg.BCPGInputStream;
import org.bouncycastle.bcpg.BCPGOutputStream;
import org.bouncycastle.bcpg.OnePassSignaturePacket;
import org.bouncycastle.bcpg.PacketFormat;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPSignature;
import org.freepascal.rtl.TObject;

/** Signature packet (tag 2), written whole or as the one-pass signature packet that announces it. */
public class TElPGPSignature extends TElPGPEntity
{
	protected PGPSignature FSignature;

	protected void loadPacket(byte[] Packet) throws IOException, PGPException
	{
		try
		{
			FSignature = new PGPSignature(BCPGInputStream.wrap(new ByteArrayInputStream(Packet)));
		}
		catch (ClassCastException e)
		{
			// A ClassCastException raised while parsing means the bytes held another packet; it is
			// reported as EElPGPException.
			throw new EElPGPException("Not a signature packet");
		}
	}

	public void assign(TObject Source)
	{
		if (!(Source instanceof TElPGPSignature))
			throw new EElPGPInvalidTypeCastException("Invalid type cast");
		// Shares the source's PGPSignature object; the signature is not copied.
		FSignature = ((TElPGPSignature) Source).FSignature;
		FOldPacket = ((TElPGPSignature) Source).FOldPacket;
	}

	public void saveToStream(TElStream Stream)
	{
		try
		{
			loaded().encode(packetOutput(Stream));
		}
		catch (IOException e)
		{
			// saveToStream declares no checked exception, so IO failures are rethrown as
			// EElPGPException with the original message.
			throw new EElPGPException(e.getMessage());
		}
	}

	/** Nested: another one-pass signature packet follows this one. */
	public void saveOnePassToStream(TElStream Stream, boolean Nested)
	{
		PGPSignature sig = loaded();
		try
		{
			// Only the signature's type, hash algorithm, key algorithm and key ID go into the
			// one-pass packet. The signature itself is written by saveToStream. Nested is passed
			// through as the packet's flag.
			packetOutput(Stream).writePacket(new OnePassSignaturePacket(sig.getSignatureType(), sig.getHashAlgorithm(), sig.getKeyAlgorithm(), sig.getKeyID(), Nested));
		}
		catch (IOException e)
		{
			throw new EElPGPException(e.getMessage());
		}
	}

	private PGPSignature loaded()
	{
		if (FSignature == null)
			throw new EElPGPException("Empty signature");
		return FSignature;
	}

	private BCPGOutputStream packetOutput(TElStream Stream)
	{
		// FOldPacket true selects the legacy header format and false the current one, so both
		// writers follow the same setting.
		return new BCPGOutputStream(output(Stream), FOldPacket ? PacketFormat.LEGACY : PacketFormat.CURRENT);
	}
}
