/*
 * Empty base class; its static block runs an initialization helper that does nothing.
 */
package ObnoRix.Base;

import org.freepascal.rtl.TObject;

/** Root of the library's components. */
public class TSBBaseObject extends TObject
{
	public TSBBaseObject()
	{
	}

	static
	{
		fpc_init_typed_consts_helper();
	}

	public static void fpc_init_typed_consts_helper()
	{
	}
}
