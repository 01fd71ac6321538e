/*
 * Keeps an ordered list of TElXMLEncapsulatedPKIData items that it owns: delete, clear and Destroy
 * free the items they remove, and assign fills the list with copies. Null items never enter the
 * list, because add and insert skip them.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.EElXMLAdESError;

import org.freepascal.rtl.TObject;

public class TElXMLEncapsulatedPKIDataList extends TObject {
protected ArrayList FPKIDatas;

 
public TElXMLEncapsulatedPKIDataList() {
   FPKIDatas = new ArrayList();
}

@Override
public void Destroy() {
   this.clear();
   Object[] listRef = new Object[] { this.FPKIDatas };
   SBUtils.freeAndNil(listRef);
   this.FPKIDatas = (ArrayList)listRef[0];
   super.Destroy();
}

public final void assign(TElXMLEncapsulatedPKIDataList Source, short AVersion) {
   int i = 0;
   TElXMLEncapsulatedPKIData PKIData = (TElXMLEncapsulatedPKIData)null;
   // Clears this list, then deep-copies each source item into a new item built with AVersion, so
   // the copies take this version rather than the source's.
   this.clear();
   for(i = 0; i <= Source.FPKIDatas.getCount() - 1; ++i) {
      PKIData = new TElXMLEncapsulatedPKIData(AVersion);
      PKIData.assign((TElXMLEncapsulatedPKIData)Source.FPKIDatas.getItem(i));
      this.FPKIDatas.add(PKIData);
   }

}

public final int add(TElXMLEncapsulatedPKIData APKIData) {
	int Result = 0;
	// Returns the new index, or -1 without storing anything when the item is null.
	if (APKIData == null) {
		Result = -1;
	} else {
		Result = FPKIDatas.add(APKIData);
	}
	return Result;
}

public void insert(int Index, TElXMLEncapsulatedPKIData APKIData) {
   if (APKIData != null)
      this.FPKIDatas.insert(Index, APKIData);
}

public void delete(int Index) {
   // Valid indexes run from 0 to getCount() - 1; with two items, delete(2) throws 724995 and frees
   // nothing.
   if(Index >= 0 && this.getCount() > Index) {
      ((TElXMLEncapsulatedPKIData)this.FPKIDatas.getItem(Index)).Free();
      this.FPKIDatas.removeAt(Index);
   } else {
      throw new EElXMLAdESError(724995, "Index out of bounds (%d).", Index);
   }
}

public void clear() {
   int i = 0;
   // The null check lets clear run even when the backing list is already gone.
   if(this.FPKIDatas != null) {
      for(i = 0; i <= this.FPKIDatas.getCount() - 1; ++i) {
         ((TElXMLEncapsulatedPKIData)this.FPKIDatas.getItem(i)).Free();
         this.FPKIDatas.setItem(i, (Object)null);
      }

      this.FPKIDatas.clear();
   }

}

public final int getCount() {
	int Result = 0;
	Result = FPKIDatas.getCount();
	return Result;
}

public final TElXMLEncapsulatedPKIData getPKIData(int Index) {
	TElXMLEncapsulatedPKIData Result = null;
	// Same bounds rule as delete; the item is returned as stored, not copied.
	if (Index < 0 || getCount() <= Index) {
		throw new EElXMLAdESError(724995, "Index out of bounds (%d).",Index);
	}
	Result = (TElXMLEncapsulatedPKIData) FPKIDatas.getItem(Index);
	return Result;
	
}

public static void fpc_init_typed_consts_helper() {
}

static {
   fpc_init_typed_consts_helper();
}
}
