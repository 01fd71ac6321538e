/*
 * Holds one base64-encoded ASN.1 blob as an XAdES element with an optional Id and, for versions
 * other than 1, an Encoding URI that maps to a numeric code. loadFromXML clears the object, checks
 * the element's name and namespace, then reads the Id, the Encoding and the base64 text. saveToXML
 * writes the same three parts to a new element, and both methods record the element they handled
 * in FXMLElement. The version inherited from TElXMLAdESElement decides whether the encoding is
 * read, written or settable, while assign, clear and isEmpty treat the three fields as one unit.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBStrUtils;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.EElXMLAdESError;
import ObnoRix.XML.SBXMLDefs;
import ObnoRix.XML.SBXMLUtils;
import ObnoRix.XML.TElXMLCustomFormatter;
import ObnoRix.XML.TElXMLDOMDocument;
import ObnoRix.XML.TElXMLDOMElement;

import org.freepascal.rtl.FpcBaseProcVarType;
import org.freepascal.rtl.TMethod;
import org.freepascal.rtl.system;

public class TElXMLEncapsulatedPKIData extends TElXMLAdESElement {
   /**
    * Raw decoded bytes; never null after the versioned constructors or clear, but null after the
    * parameterless constructor.
    */
   protected byte[] FData;
   /**
    * Value of the Id attribute; when it is empty, saveToXML leaves the attribute out.
    */
   protected String FID ;
   // ASN.1 encoding: 1 = DER, 2 = CER, 3 = BER, 4 = PER, 5 = XER
   protected short FEncoding;

   /**
    * Each versioned constructor starts with no Id, no data and DER (1); this one uses the element
    * name EncapsulatedPKIData.
    */
   public TElXMLEncapsulatedPKIData(short AVersion) {
      super(AVersion, "EncapsulatedPKIData", false);
      FID = SBXMLDefs.EmptyXMLString;
      FData = new byte[0];
      FEncoding = 1;
   }

   public TElXMLEncapsulatedPKIData(short AVersion, String AName) {
      super(AVersion, AName, false);
      FID = SBXMLDefs.EmptyXMLString;
      FData = new byte[0];
      FEncoding = 1;
   }

   public TElXMLEncapsulatedPKIData(short AVersion, String AName, boolean SupportedV141) {
      super(AVersion, AName, SupportedV141);
      FID = SBXMLDefs.EmptyXMLString;
      FData = new byte[0];
      FEncoding = 1;
   }

   @Override
   public void Destroy() {
      // Releases the data and the Id through one-element holder arrays so the helpers can write
      // the released reference back before the base part is destroyed.
      byte[][] dataRef = new byte[][] { this.FData };
      SBUtils.releaseArray(dataRef);
      this.FData = dataRef[0];
      String[] idRef = new String[] { this.FID };
      SBUtils.releaseString(idRef);
      this.FID = idRef[0];
      super.Destroy();
   }

   @Override
   public void assign(TElXMLAdESElement Source) {
      // Any TElXMLEncapsulatedPKIData, subclasses included, is accepted; the data is cloned so the
      // two objects do not share a buffer, while the Id string is shared because Java strings are
      // immutable.
      if (!(Source instanceof TElXMLEncapsulatedPKIData)) {
         throw new EElXMLAdESError(726275, "Invalid type cast");
      } else {
         super.assign(Source);
         this.FID = ((TElXMLEncapsulatedPKIData)Source).FID;
         this.FData = SBUtils.cloneArray(((TElXMLEncapsulatedPKIData)Source).FData);
         this.FEncoding = ((TElXMLEncapsulatedPKIData)Source).FEncoding;
      }
   }

   @Override
   public void clear() {
      // Resets to the same state as the versioned constructors, after clearing the base part.
      super.clear();
      this.FID = SBXMLDefs.EmptyXMLString;
      this.FData = new byte[0];
      this.FEncoding = 1;
   }

   @Override
   public boolean isEmpty() {
      boolean result = true;
      // The element counts as empty only when it has neither an Id nor any data bytes; the
      // encoding is ignored, and null fields count as absent.
      if ((this.FID != null && this.FID.length() != 0) || (this.FData != null ? this.FData.length : 0) != 0) {
         result = false;
      }

      return result;
   }

   @Override
   public void loadFromXML(TElXMLDOMElement Element) {
      // Clearing first means a rejected element leaves no old data behind; the Id and FXMLElement
      // are already set if the Encoding check below throws.
      this.clear();
      if(Element != null) {
			 // The local name is compared case-insensitively, and the namespace URI exactly.
			 if (Element instanceof TElXMLDOMElement
					&& system.fpc_unicodestr_compare_equal(SBStrUtils.lowerCase(Element.getLocalName()),
							SBStrUtils.lowerCase(FName)) == 0
					&& system.fpc_unicodestr_compare_equal(Element.getNamespaceURI(),
							FNamespaceURI) == 0) {
				FXMLElement = Element;
	            this.FID = Element.getAttribStrings("Id");
	            // Version 1 has no Encoding attribute, so DER is assumed.
	            if(super.FVersion != 1) {
		             String suri = "";
		             try {
		            	 suri = SBStrUtils.stringTrim(Element.getAttribStrings("Encoding"));
		            	 // After trimming, a missing, blank or DER URI gives 1 and the BER URI
		            	 // gives 3; any other URI throws 726277.
		            	 if(suri == null || (suri.length() == 0) || suri.equals("http://uri.etsi.org/01903/v1.2.2#DER")) {
		            		 this.FEncoding = 1;
		            	 }else if (suri.equals("http://uri.etsi.org/01903/v1.2.2#CER")) {
		            		 FEncoding = 2;
		            	 }else if (suri.equals("http://uri.etsi.org/01903/v1.2.2#BER")) {
		            		 FEncoding= 3;
		            	 }else if (suri.equals("http://uri.etsi.org/01903/v1.2.2#PER")) {
		            		 FEncoding= 4;
		            	 }else if (suri.equals("http://uri.etsi.org/01903/v1.2.2#XER")) {
		            		 FEncoding= 5;
		            	 }
		            	 else
		                     throw new EElXMLAdESError(726277, "ASN.1 data encoding method not supported.");
		             
		            }finally {
		            	// The trimmed URI is released whether or not the mapping threw.
		            	String[] suriRef = new String[] { suri };
		            	SBUtils.releaseString(suriRef);
		            	suri = suriRef[0];
		            }
	            } else {
	            	this.FEncoding = 1;
	            }
	            // The element's text must be base64; its decoded bytes replace FData.
	            this.FData = SBXMLUtils.convertFromBase64String(SBXMLUtils.getStrictTextFromXMLElement(Element));

	      } else {
	         throw new EElXMLAdESError(725009, "Invalid XML element.");
	      }
	   } else {
		   throw new EElXMLAdESError(725003, "No XML element available.");	   
	}
	}

   @Override
   public TElXMLDOMElement saveToXML(TElXMLDOMDocument Document, TElXMLCustomFormatter Formatter) {
      TElXMLDOMElement Result = null;
      if(Document != null) {
			 // The new element becomes FXMLElement before any attribute is written, so it stays
			 // recorded even if the encoding check below throws.
			 TElXMLDOMElement ResultLV = Document.createElementNS(FNamespaceURI, FName);
			 this.FXMLElement = ResultLV;
			 Result = ResultLV;
			 if (FID != null && FID.length() > 0) {
				ResultLV.setAttribStrings("Id", FID);
			}
       String text = "";
             try {
            	 // Outside version 1 the Encoding attribute is always written, with DER for the
            	 // default code 1; a code outside 1 to 5, which setEncoding allows, throws 726277.
            	 if(super.FVersion != 1) {
		            switch(this.FEncoding) {
		            case 1:
		            	text = "http://uri.etsi.org/01903/v1.2.2#DER";
		            	break;
		            case 2:
		            	text = "http://uri.etsi.org/01903/v1.2.2#CER";
		            	break;
		            case 3:
		            	 text = "http://uri.etsi.org/01903/v1.2.2#BER";
		            	 break;
		            case 4:
		            	 text = "http://uri.etsi.org/01903/v1.2.2#PER";
		            	 break;
		            case 5:
		            	 text = "http://uri.etsi.org/01903/v1.2.2#XER";
		            	 break;
		            default:
		            	throw new EElXMLAdESError(726277, "ASN.1 data encoding method not supported.");
		            }
		            ResultLV.setAttribStrings("Encoding", text);
		           }
            	 // Without a formatter the base64 text is added directly to the element; otherwise
            	 // the formatter places it.
            	 text = SBXMLUtils.convertToBase64String(this.FData);
            	 if (Formatter == null)
 					SBXMLUtils.addTextToXMLElement(text, ResultLV);
 				else
 					Formatter.appendText(ResultLV, text,
 							(short) 1);

             }finally {
            	 String[] textRef = new String[] { text };
            	 SBUtils.releaseString(textRef);
            	 text = textRef[0];
             }
             

      } else {
    	  throw new EElXMLAdESError(725002, "No XML document available.");		  
      }
      return Result;
   }

   public final void setData(byte[] Value) {
      // Stores a copy, so later changes to the caller's array do not reach this element.
      this.FData = SBUtils.cloneArray(Value);
   }

   public final void setEncoding(short Value) {
      
       // Any value is accepted here; only saveToXML checks that it lies in 1 to 5.
       if(super.FVersion != 1)
			   this.FEncoding = Value;
			 else
			   throw new EElXMLAdESError(726278, "Property not supported in specified XAdES version.");
   }

   /**
    * Leaves FData and FID null and FEncoding 0, unlike the versioned constructors.
    */
   public TElXMLEncapsulatedPKIData() {
   }

   public static TElXMLEncapsulatedPKIData create(Class<? extends TElXMLEncapsulatedPKIData> cls, short AVersion, String AName, boolean SupportedV141) {
	      // Builds a callable bound to cls and the method named create__fpcvirtualclassmethod__
	      // with the listed parameter types, then invokes it with the version, name and flag.
	      CreateProcVar proc = new CreateProcVar(cls, "create__fpcvirtualclassmethod__",new Class<?>[] {Class.class,Short.TYPE,String.class,Boolean.TYPE});
	      TElXMLEncapsulatedPKIData result = proc.invoke(AVersion,AName,SupportedV141);
	      return result;
	   }

	   public static TElXMLEncapsulatedPKIData create__fpcvirtualclassmethod__(Class<? extends TElXMLEncapsulatedPKIData> cls, short AVersion, String AName, boolean SupportedV141) {
	      TElXMLEncapsulatedPKIData result = null;
	      // Ignores cls and always builds a plain TElXMLEncapsulatedPKIData through the
	      // three-argument constructor.
	      result = new TElXMLEncapsulatedPKIData(AVersion,AName,SupportedV141);
	      return result;
	   }

	   static {
	      fpc_init_typed_consts_helper();
	   }

	   public static void fpc_init_typed_consts_helper() {
	   }

	   /**
	    * Wraps a method reference so that create can call it and get back a typed result.
	    */
	   private static final class CreateProcVar extends FpcBaseProcVarType {
	      public CreateProcVar(Object inst, String methodName, Class<?>[] argTypes) {
	         super(inst, methodName, argTypes);
	      }

	      public CreateProcVar(TMethod meth) {
	         super(meth);
	      }

	      public CreateProcVar() {
	         super();
	      }

	      public final TElXMLEncapsulatedPKIData invoke(short AVersion, String AName, boolean SupportedV141) {
	         TElXMLEncapsulatedPKIData result = null;
	         // The three arguments are boxed into an Object array and the result is cast back.
	         result = (TElXMLEncapsulatedPKIData)invokeObjectFunc(new Object[]{AVersion,AName,SupportedV141});
	         return result;
	      }
	   }

public byte[] getData() {
	byte[] Result = new byte[0];
	 // Returns the stored array itself, not a copy, so changes made by the caller alter this
	 // element.
	 Result = FData;
	  return Result;
}


public String getID() {
	String Result = "";
	  Result = FID;
	  return Result;
}


public void setID(String value) {
// Stores the value as given; null and empty both make saveToXML omit the Id.
FID = value;

}


public short getEncoding() {
	short Result = 0; 
	Result = FEncoding;
	return Result;
}


}
