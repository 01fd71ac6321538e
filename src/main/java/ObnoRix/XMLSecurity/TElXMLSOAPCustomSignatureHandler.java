/*
 * Gives Java callers virtual class methods. Each static entry takes a handler class and, through
 * FpcBaseProcVarType, calls that class's static method of the same name with the
 * __fpcvirtualclassmethod__ suffix, whose first parameter is the class. A subclass works here only
 * if it declares all three such statics with matching parameter types.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.XML.TElXMLDOMElement;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TObject;

/** Base of the SOAP signature handlers; its class methods are virtual (bound on the class given). */
public abstract class TElXMLSOAPCustomSignatureHandler extends TObject
{
	public static String getName(Class<? extends TElXMLSOAPCustomSignatureHandler> c)
	{
		// For example, getName(TElXMLWSSSignatureHandler.class) reaches that class's
		// getName__fpcvirtualclassmethod__ and yields "WSS".
		return (String)new FpcBaseProcVarType(c, "getName__fpcvirtualclassmethod__", new Class[]{Class.class}).invokeObjectFunc(new Object[0]);
	}

	public static boolean isSignatureSupported(Class<? extends TElXMLSOAPCustomSignatureHandler> c, TElXMLDOMElement Signature)
	{
		return (Boolean)new FpcBaseProcVarType(c, "isSignatureSupported__fpcvirtualclassmethod__", new Class[]{Class.class, TElXMLDOMElement.class}).invokeObjectFunc(new Object[]{Signature});
	}

	public static TElXMLSOAPCustomSignatureHandler create(Class<? extends TElXMLSOAPCustomSignatureHandler> c)
	{
		return (TElXMLSOAPCustomSignatureHandler)new FpcBaseProcVarType(c, "create__fpcvirtualclassmethod__", new Class[]{Class.class}).invokeObjectFunc(new Object[0]);
	}
}
