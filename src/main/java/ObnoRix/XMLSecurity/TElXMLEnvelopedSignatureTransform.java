/*
 * Implements the enveloped-signature transform, which copies XML input while leaving out xmldsig
 * Signature elements. Binary input is parsed into a document kept in FLoadedDocument, and its root
 * element goes through the single-node path. A node whose parent is the document (DOM node type 9)
 * is sent on to the node-list path together with all its siblings. Each path first clears earlier
 * results, then stores the copies in FTransformedNode or FTransformedNodes along with the
 * reference node or nodes. Strict mode, whose default is a static field of SBXMLTransform, narrows
 * removal to the Signature element that encloses this transform's own XML element.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBUtils;
import ObnoRix.XML.EElXMLTransformError;
import ObnoRix.XML.TElXMLCustomElement;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;
import ObnoRix.XML.TElXMLDOMNode;
import ObnoRix.XML.TElXMLDOMNodeList;

import java.util.EnumSet;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

public class TElXMLEnvelopedSignatureTransform
	extends TElXMLTransform
{
	/**
	 * When true, only the Signature element that is FXMLElement or one of its ancestors is
	 * removed, and other Signature elements stay in the output.
	 */
	protected boolean FStrictMode;

	static
	{
		fpc_init_typed_consts_helper();
	}

	@Override
	protected TElXMLTransform clone_2()
	{
		TElXMLTransform result;
		TElXMLTransform Clone;
		result = null;
		// The constructor sets strict mode from the static default, and the copy below then
		// overwrites it with this instance's value, so a clone keeps the source's setting even
		// after the default changes.
		Clone = new TElXMLEnvelopedSignatureTransform();
		Clone.FTransformAlgorithmURI = FTransformAlgorithmURI;
		Clone.setXMLElement(FXMLElement);
		((TElXMLEnvelopedSignatureTransform)(Clone)).FStrictMode = FStrictMode;
		result = Clone;
		return result;
	}

	@Override
	protected boolean concatTransforms(TElXMLTransform Transform)
	{
		boolean result;
		result = false;
		// Only another instance of this class or a subclass can be concatenated; any other
		// transform, and null, gives false.
		if (!(Transform instanceof TElXMLEnvelopedSignatureTransform))
		{
			result = false;
		}
		else
			result = true;
		return result;
	}
	
	public  TElXMLEnvelopedSignatureTransform()
	{
		super();
		// The flags are every enum value from tpConcatenate through tpC14NCommutative, so the
		// declaration order of TransformProperty decides what this includes.
		system.fpc_enumset_copy(EnumSet.range(TransformProperty.tpConcatenate, TransformProperty.tpC14NCommutative), FTransformProperties);
		FStrictMode = SBXMLTransform.DefaultEnvelopedSignatureTransformStrictMode;
	}
	
	public static String getDefaultTransformAlgorithmURI__fpcvirtualclassmethod__(Class<? extends TElXMLEnvelopedSignatureTransform> self)
	{
		String result;
		result = "";
		result = "http://www.w3.org/2000/09/xmldsig#enveloped-signature";
		return result;
	}
	
	public static boolean isTransformAlgorithmSupported__fpcvirtualclassmethod__(Class<? extends TElXMLEnvelopedSignatureTransform> self, String Algorithm)
	{
		boolean result;
		result = false;
		// A nonzero compare result means the strings differ, so only this exact URI string is
		// reported as supported.
		if (system.fpc_unicodestr_compare_equal(Algorithm, "http://www.w3.org/2000/09/xmldsig#enveloped-signature") != 0)
		{
			result = false;
		}
		else
			result = true;
		return result;
	}
	
	public static boolean getDefaultStrictMode(Class<? extends TElXMLEnvelopedSignatureTransform> self)
	{
		boolean result;
		result = false;
		result = SBXMLTransform.DefaultEnvelopedSignatureTransformStrictMode;
		return result;
	}
	
	public static void setDefaultStrictMode(Class<? extends TElXMLEnvelopedSignatureTransform> self, boolean Value)
	{
		// Only instances created afterwards read this default; existing instances keep their own
		// FStrictMode.
		SBXMLTransform.DefaultEnvelopedSignatureTransformStrictMode = Value;
	}
	
	public boolean getStrictMode()
	{
		boolean result;
		result = false;
		result = FStrictMode;
		return result;
	}
	
	public void setStrictMode(boolean newValue)
	{
		FStrictMode = newValue;
	}
	
	@Override
	public short transformData(byte[] Data)
	{
		short result;
		TElXMLDOMDocument Doc;
		result = 0;
		super.clearData();
		// This value is replaced by the node-level call below, which returns 2 or, when the root
		// is sent on to its sibling list, 4.
		result = 1;
		try
		{
		Object[] oa;
		oa = new Object[1];
		oa[0] = FLoadedDocument;
		// The one-element array lets freeAndNil replace the reference, which is then copied back
		// before the newly parsed document is stored.
		SBUtils.freeAndNil(oa);
		FLoadedDocument = (TElXMLDOMDocument)(oa[0]);
		Doc = SBXMLTransform.loadDocumentFromData(Data);
		FLoadedDocument = Doc;
		result = transformData(FLoadedDocument.getDocumentElement(), null);
		}
		catch (java.lang.Exception e)
		{
			// Exceptions the default handler does not claim are wrapped in an EElXMLTransformError
			// carrying the original message; the others are rethrown unchanged.
			if ( !SBUtils.defaultExceptionHandler(e) )
			{
			throw new EElXMLTransformError(725514, "Cann't apply {0} transform to binary data. ({1})", "Enveloped Signature", e.getMessage());
			}
			else
				throw e;
		}
		return result;
	}
	
	@Override
	public short transformData(TElXMLDOMNode Node, TElXMLDOMNode Reference)
	{
		short result;
		result = 0;
		super.clearData();
		result = 2;
		if (Node != null)
		{
			// a node directly under the document is processed together with its siblings
			if (Reference != null || Node.getParentNode() == null || Node.getParentNode().getNodeType() != 9)
			{
				// Without a given reference, the node's parent becomes the reference; a node that
				// has no parent gets a null reference.
				FTransformedNode = transformNode(Node);
				if (Reference == null)
				{
					FReferenceNode = Node.getParentNode();
				}
				else
					FReferenceNode = Reference;
			}
			else
				result = transformData(Node.getParentNode().getChildNodes(), null);
		}
		return result;
	}
	
	@Override
	public short transformData(TElXMLDOMNodeList Nodes, TElXMLDOMNode[] Reference)
	{
		short result;
		TElXMLDOMNode Root;
		TElXMLDOMNode Node;
		int i;
		int n;
		result = 0;
		Node = null;
		i = 0;
		n = 0;
		super.clearData();
		result = 4;
		if (Nodes != null && Nodes.getLength() > 0)
		{
			Root = Nodes.getItem(0);
			Root = Root.getOwnerDocument();
			// A throwaway element with a space as its name, created in the first node's document,
			// serves as the container whose children make up FTransformedNodes.
			Root = ((TElXMLDOMDocument)(Root)).createElement(" ");
			FTransformedNodes = new TElXMLDOMNodeList(Root, true);
			// One slot is kept per input node, and a slot stays null when its node's copy is
			// dropped. For example, with inputs A, Signature and B, FTransformedNodes holds two
			// copies, while FReferenceNodes holds three entries with the middle one null.
			FReferenceNodes = (TElXMLDOMNode[]) system.fpc_setlength_dynarr_generic(FReferenceNodes, new TElXMLDOMNode[Nodes.getLength()], false, true);
			n = (Nodes.getLength() - 1);
			for(i = 0; i <= n; i++)
			{
				Node = transformNode(Nodes.getItem(i));
				if (Node != null)
				{
					{
						Root.appendChild(Node);
					}
					// When a non-empty Reference array is passed, its entry at the same index is
					// used, so it needs at least as many entries as Nodes.
					if ((Reference != null ? Reference.length : 0) <= 0)
					{
						Node = Nodes.getItem(i).getParentNode();
						FReferenceNodes[i] = Node;
					}
					else
						FReferenceNodes[i] = Reference[i];
				}
			}
		}
		return result;
	}
	
	public final TElXMLDOMNode transformNode(TElXMLDOMNode Node)
	{
		TElXMLDOMNode result;
		TElXMLDOMElement TmpNode;
		TransformContext nestedVars = new TransformContext();
		result = null;
		nestedVars.owner = this;
		if (Node != null)
		{
			// Non-element nodes, and elements with no removable Signature anywhere below them, are
			// deep-copied unchanged; only the others are rebuilt without the signature.
			if (!(Node instanceof TElXMLDOMElement) || !hasSignature(nestedVars, (TElXMLDOMElement)(Node)))
			{
				result = Node.cloneNode(true);
			}
			else
			{
				TmpNode = cloneWithoutSignature(nestedVars, (TElXMLDOMElement)(Node));
				result = TmpNode;
			}
		}
		else
			result = null;
		return result;
	}
	
	// true if Element is the signature element of this transform or one of its ancestors
	public static final boolean isCurrentSignature(TransformContext parent, TElXMLDOMElement Element)
	{
		boolean result;
		TElXMLDOMNode T;
		result = false;
		// The walk goes from this transform's own element up through its parents. When FXMLElement
		// is a Transform element nested inside a Signature, that Signature is found on the way up.
		T = ((TElXMLCustomElement)(parent.owner)).FXMLElement;
		while (T != null)
		{
			if (T == Element)
			{
				result = true;
				break;
			}
			T = T.getParentNode();
		}
		return result;
	}
	
	public static final boolean hasSignature(TransformContext parent, TElXMLDOMElement Element)
	{
		boolean result;
		TElXMLDOMNode TmpNode;
		result = false;
		TmpNode = null;
		if (Element != null)
		{
			// A Signature element decides the answer by itself and its children are not searched:
			// in non-strict mode the answer is true, and in strict mode it is true only if the
			// element is the current signature.
			if (system.fpc_unicodestr_compare_equal(Element.getLocalName(), "Signature") == 0 && system.fpc_unicodestr_compare_equal(Element.getNamespaceURI(), "http://www.w3.org/2000/09/xmldsig#") == 0)
			{
				if (!parent.owner.FStrictMode)
				{
					result = true;
				}
				else
					result = isCurrentSignature(parent, Element);
			}
			else
			{
				// A depth-first search over the child elements, which stops at the first match.
				TmpNode = Element.getFirstChild();
				while (TmpNode != null && !result)
				{
					if (TmpNode instanceof TElXMLDOMElement)
						result = hasSignature(parent, (TElXMLDOMElement)(TmpNode));
					TmpNode = TmpNode.getNextSibling();
				}
			}
		}
		return result;
	}
	
	// returns null when Element itself is a signature to be removed
	public static final TElXMLDOMElement cloneWithoutSignature(TransformContext parent, TElXMLDOMElement Element)
	{
		TElXMLDOMElement result;
		TElXMLDOMNode TmpNode;
		TElXMLDOMElement NewElement;
		result = null;
		TmpNode = null;
		NewElement = null;
		if (Element != null)
		{
			// The element is rebuilt unless it is an xmldsig Signature that must go: any Signature
			// in non-strict mode, or only the current one in strict mode. When it must go, the
			// result stays null.
			if (system.fpc_unicodestr_compare_equal(Element.getLocalName(), "Signature") != 0 || system.fpc_unicodestr_compare_equal(Element.getNamespaceURI(), "http://www.w3.org/2000/09/xmldsig#") != 0 || parent.owner.FStrictMode && !isCurrentSignature(parent, Element))
			{
				{
					// A shallow copy is taken here, so children are added one by one below and the
					// filtering can apply to each of them.
					TmpNode = Element.cloneNode(false);
					result = (TElXMLDOMElement)(TmpNode);
					TmpNode = Element.getFirstChild();
					while (TmpNode != null)
					{
						if (!(TmpNode instanceof TElXMLDOMElement))
						{
							{
								// Text, comments and other non-element children are deep-copied
								// unchanged.
								result.appendChild(TmpNode.cloneNode(true));
							}
						}
						else
						{
							// The call recurses into each child element; a null return drops that
							// Signature subtree, while its siblings are kept.
							NewElement = cloneWithoutSignature(parent, (TElXMLDOMElement)(TmpNode));
							if (NewElement != null)
							{
								{
									result.appendChild(NewElement, true);
								}
							}
						}
						TmpNode = TmpNode.getNextSibling();
					}
				}
			}
		}
		return result;
	}
	
	// state shared by the transformNode helpers
	public static final class TransformContext 
	{
		/**
		 * Gives the static helpers access to this transform's FStrictMode and FXMLElement.
		 */
		TElXMLEnvelopedSignatureTransform owner;
	}

	public static TElXMLEnvelopedSignatureTransform create__fpcvirtualclassmethod__(Class<? extends TElXMLEnvelopedSignatureTransform> self)
	{
		return new TElXMLEnvelopedSignatureTransform();
	}

	// dispatches to create__fpcvirtualclassmethod__ of the given class by reflection
	public static TElXMLEnvelopedSignatureTransform create(Class<? extends TElXMLEnvelopedSignatureTransform> self)
	{
		// argTypes describes the single Class parameter of the method looked up on self; invoke
		// then calls it with an empty argument array and casts the result.
		CreateProcVar pv = new CreateProcVar();
		Class[] argTypes = new Class[1];
		argTypes[0] = Class.class;
		new CreateProcVar(self, "create__fpcvirtualclassmethod__", argTypes).fpcDeepCopy(pv);
		return pv.invoke();
	}
	
	public static String getDefaultTransformAlgorithmURI(Class<? extends TElXMLTransform> self)
	{
		// The class is passed on to TElXMLTransform unchanged.
		return TElXMLTransform.getDefaultTransformAlgorithmURI(self);
	}
	
	public static boolean isTransformAlgorithmSupported(Class<? extends TElXMLTransform> self, String Algorithm)
	{
		return TElXMLTransform.isTransformAlgorithmSupported(self, Algorithm);
	}

	public static void fpc_init_typed_consts_helper()
	{
	}

	private static final class CreateProcVar
		extends FpcBaseProcVarType
	{
		public CreateProcVar(Object inst, String methodName, Class[] argTypes)
		{
			super(inst, methodName, argTypes);
		}

		public CreateProcVar(TMethod meth)
		{
			super(meth);
		}

		public CreateProcVar()
		{
		}

		public final TElXMLEnvelopedSignatureTransform invoke()
		{
			Object[] args = new Object[0];
			return (TElXMLEnvelopedSignatureTransform) invokeObjectFunc(args);
		}
	}
}
