/*
 * Keeps a process-wide list of transform classes and builds transforms from it by algorithm URI,
 * checking classes in registration order. Registration ignores duplicates, and every access to the
 * list holds its lock. It also parses raw XML bytes into documents for transforms that receive
 * data instead of nodes.
 */
package ObnoRix.XMLSecurity;

import java.io.ByteArrayInputStream;

import ObnoRix.Base.ArrayList;
import ObnoRix.XML.EElXMLTransformError;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMNode;

/** The registry of transform classes, and transform helpers. */
public final class SBXMLTransform
{
	/** Default StrictMode of new enveloped-signature transforms. */
	public static boolean DefaultEnvelopedSignatureTransformStrictMode = false;

	static final ArrayList TransformClasses = new ArrayList();

	static
	{
		fpc_init_typed_consts_helper();
		// Registered when the class loads, so createTransform finds the enveloped-signature
		// transform without any setup by callers.
		registerTransformClass(TElXMLEnvelopedSignatureTransform.class);
	}

	public static void registerTransformClass(Class<? extends TElXMLTransform> TransformClass)
	{
		synchronized (TransformClasses)
		{
			// Duplicates are ignored, so a class is listed at most once and one unregister call
			// removes it completely.
			if (TransformClasses.indexOf(TransformClass) < 0)
				TransformClasses.add(TransformClass);
		}
	}

	public static void unregisterTransformClass(Class<? extends TElXMLTransform> TransformClass)
	{
		synchronized (TransformClasses)
		{
			int i = TransformClasses.indexOf(TransformClass);
			if (i >= 0)
				TransformClasses.removeAt(i);
		}
	}

	/** A new transform of a registered class that handles the algorithm, or null. */
	@SuppressWarnings("unchecked")
	static TElXMLTransform createTransform(String Algorithm)
	{
		synchronized (TransformClasses)
		{
			for (int i = 0; i < TransformClasses.getCount(); i++)
			{
				Class<? extends TElXMLTransform> c = (Class<? extends TElXMLTransform>)TransformClasses.getItem(i);
				// The first registered class that accepts the algorithm wins, and its instance is
				// created while the lock is still held.
				if (TElXMLTransform.isTransformAlgorithmSupported(c, Algorithm))
					return TElXMLTransform.createTransform(c);
			}
		}
		return null;
	}

	/** Parses XML data into a new document. */
	public static TElXMLDOMDocument loadDocumentFromData(byte[] Data)
	{
		try
		{
			// Uses the same parser settings as TElXMLDOMDocument; any parse or configuration
			// failure becomes an EElXMLTransformError.
			return (TElXMLDOMDocument)TElXMLDOMNode.wrap(TElXMLDOMDocument.newBuilder().parse(new ByteArrayInputStream(Data)));
		}
		catch (Exception e)
		{
			throw new EElXMLTransformError(725512, "Cannot load XML data ({0})", e.getMessage());
		}
	}

	public static void fpc_init_typed_consts_helper()
	{
	}
}
