// Stand-in for the Free Pascal JVM runtime's TObject (the runtime is served by no registry).
package org.freepascal.rtl;

public class TObject
{
	public TObject()
	{
	}

	public void Destroy()
	{
	}

	public void Free()
	{
		Destroy();
	}
}
