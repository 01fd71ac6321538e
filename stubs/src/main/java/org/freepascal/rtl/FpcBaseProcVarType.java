// Stand-in for the Free Pascal JVM runtime's base of procedural variables (events and
// virtual class methods), bound by name and invoked by reflection.
package org.freepascal.rtl;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class FpcBaseProcVarType
{
	public TMethod method;

	public FpcBaseProcVarType()
	{
		method = new TMethod();
	}

	public FpcBaseProcVarType(TMethod meth)
	{
		method = new TMethod(meth.code, meth.data);
	}

	/**
	 * Binds the method of the given name and argument types: on the target's class, or on the
	 * target itself when it is a Class, searching the superclasses too.
	 */
	public FpcBaseProcVarType(Object target, String name, Class[] args)
	{
		method = new TMethod();
		Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
		for (; c != null; c = c.getSuperclass())
		{
			try
			{
				Method m = c.getDeclaredMethod(name, args);
				m.setAccessible(true);
				method.code = m;
				method.data = target;
				return;
			}
			catch (NoSuchMethodException e)
			{
				// look in the superclass
			}
		}
		throw new IllegalArgumentException("No method " + name + " in " + target);
	}

	public void fpcDeepCopy(FpcBaseProcVarType dest)
	{
		dest.method.code = method.code;
		dest.method.data = method.data;
	}

	/** A static method that takes one argument more gets method.data in front. */
	public Object invokeObjectFunc(Object[] args)
	{
		Method m = method.code;
		Object receiver = method.data;
		if (Modifier.isStatic(m.getModifiers()))
		{
			receiver = null;
			if (m.getParameterCount() == args.length + 1)
			{
				Object[] full = new Object[args.length + 1];
				full[0] = method.data;
				System.arraycopy(args, 0, full, 1, args.length);
				args = full;
			}
		}
		try
		{
			return m.invoke(receiver, args);
		}
		catch (InvocationTargetException e)
		{
			Throwable t = e.getCause();
			if (t instanceof RuntimeException)
				throw (RuntimeException) t;
			if (t instanceof Error)
				throw (Error) t;
			throw new RuntimeException(t);
		}
		catch (IllegalAccessException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
