// Stand-in for the Free Pascal JVM runtime's TMethod: the bound method and its receiver.
package org.freepascal.rtl;

import java.lang.reflect.Method;

public class TMethod
{
	public Method code;
	public Object data;

	public TMethod()
	{
	}

	public TMethod(Method code, Object data)
	{
		this.code = code;
		this.data = data;
	}
}
