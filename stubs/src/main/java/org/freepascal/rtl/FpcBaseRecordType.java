// Stand-in for the Free Pascal JVM runtime's base of records.
package org.freepascal.rtl;

public abstract class FpcBaseRecordType implements Cloneable
{
	@Override
	public Object clone()
	{
		try
		{
			return super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
