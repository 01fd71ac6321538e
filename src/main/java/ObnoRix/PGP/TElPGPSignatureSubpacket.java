package ObnoRix.PGP;

import org.freepascal.rtl.TObject;

/**
 * Base of the signature subpackets: the type and the critical flag here, the data coded by
 * loadFromBuffer and saveToBuffer in each subclass.
 */
public abstract class TElPGPSignatureSubpacket extends TObject
{
	protected boolean FCritical;

	abstract byte getPacketType();

	protected abstract void loadFromBuffer(byte[] Buffer, int Size);

	/** With Buffer[0] empty or Size[0] too small only sets Size[0] to the size needed. */
	protected abstract void saveToBuffer(byte[][] Buffer, int[] Size);

	public void assign(TObject Source)
	{
		if (Source instanceof TElPGPSignatureSubpacket)
			FCritical = ((TElPGPSignatureSubpacket) Source).FCritical;
	}

	public void assignTo(TObject Dest)
	{
		if (!(Dest instanceof TElPGPSignatureSubpacket))
			throw new EElPGPInvalidTypeCastException("Invalid type cast");
		((TElPGPSignatureSubpacket) Dest).assign(this);
	}

	public boolean getCritical()
	{
		return FCritical;
	}

	public void setCritical(boolean value)
	{
		FCritical = value;
	}
}
