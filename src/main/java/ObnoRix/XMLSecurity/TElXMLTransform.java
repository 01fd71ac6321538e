package ObnoRix.XMLSecurity;

import java.util.EnumSet;

import ObnoRix.XML.EElXMLTransformError;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;
import ObnoRix.XML.TElXMLDOMNodeList;

import org.freepascal.rtl.FpcBaseProcVarType;

/**
 * Base of the XML-DSig transforms. transformData returns what the output is: 1 the octets
 * FTransformedData, 2 the node FTransformedNode, 4 the nodes FTransformedNodes (each with its
 * reference node).
 */
public abstract class TElXMLTransform extends TElXMLCustomElement
{
	protected String FTransformAlgorithmURI = "";
	protected EnumSet<TransformProperty> FTransformProperties = EnumSet.noneOf(TransformProperty.class);
	protected byte[] FTransformedData;
	protected TElXMLDOMNode FTransformedNode;
	protected TElXMLDOMNodeList FTransformedNodes;
	protected TElXMLDOMNode FReferenceNode;
	protected TElXMLDOMNode[] FReferenceNodes;
	/** Keeps a document parsed from data alive while the output points into it. */
	protected TElXMLDOMDocument FLoadedDocument;

	protected void clearData()
	{
		FTransformedData = null;
		FTransformedNode = null;
		FTransformedNodes = null;
		FReferenceNode = null;
		FReferenceNodes = null;
	}

	protected abstract TElXMLTransform clone_2();

	protected boolean concatTransforms(TElXMLTransform Transform)
	{
		return false;
	}

	public abstract short transformData(byte[] Data);

	public abstract short transformData(TElXMLDOMNode Node, TElXMLDOMNode Reference);

	public abstract short transformData(TElXMLDOMNodeList Nodes, TElXMLDOMNode[] Reference);

	@Override
	public void loadFromXML(TElXMLDOMElement Element)
	{
		if (Element == null)
			throw new EElXMLTransformError(725006, "No XML element available.");
		FXMLElement = Element;
		FTransformAlgorithmURI = Element.getAttribStrings("Algorithm");
	}

	@Override
	public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter)
	{
		if (Document == null)
			throw new EElXMLTransformError(725002, "No XML document available.");
		FXMLElement = Document.createElementNS("http://www.w3.org/2000/09/xmldsig#", "Transform");
		FXMLElement.setAttribStrings("Algorithm", FTransformAlgorithmURI);
		return FXMLElement;
	}

	/** Virtual class method: the algorithm URI the class stands for. */
	public static String getDefaultTransformAlgorithmURI(Class<? extends TElXMLTransform> c)
	{
		return (String)new FpcBaseProcVarType(c, "getDefaultTransformAlgorithmURI__fpcvirtualclassmethod__", new Class[]{Class.class}).invokeObjectFunc(new Object[0]);
	}

	/** Virtual class method: whether the class handles the algorithm URI. */
	public static boolean isTransformAlgorithmSupported(Class<? extends TElXMLTransform> c, String Algorithm)
	{
		return (Boolean)new FpcBaseProcVarType(c, "isTransformAlgorithmSupported__fpcvirtualclassmethod__", new Class[]{Class.class, String.class}).invokeObjectFunc(new Object[]{Algorithm});
	}

	/** Virtual constructor of a transform class. */
	static TElXMLTransform createTransform(Class<? extends TElXMLTransform> c)
	{
		return (TElXMLTransform)new FpcBaseProcVarType(c, "create__fpcvirtualclassmethod__", new Class[]{Class.class}).invokeObjectFunc(new Object[0]);
	}
}
