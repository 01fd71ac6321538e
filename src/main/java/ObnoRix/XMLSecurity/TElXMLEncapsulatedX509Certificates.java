/*
 * Extends the PKI data list with a cache of TElX509Certificate objects parsed from the entries'
 * bytes, one slot per entry. The cache fills only when getCertificate is called, and insert,
 * delete and clear keep its slots aligned with the data list and free the certificates they drop.
 * addCertificate stores a certificate's binary form as a new entry without touching the cache.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TElX509Certificate;
import ObnoRix.XML.EElXMLAdESError;

public class TElXMLEncapsulatedX509Certificates extends TElXMLEncapsulatedPKIDataList {
	 // Lazily parsed certificates, parallel to the PKI data list
	 protected ArrayList FCerts;

	   public TElXMLEncapsulatedX509Certificates() {
	      super();
	      FCerts = new ArrayList();
	   }

	   /**
	    * Hook that addCertificate uses to build each new entry.
	    */
	   protected TElXMLEncapsulatedPKIData createPKIData(short AXAdESVersion) {
	      TElXMLEncapsulatedPKIData Result = null;
	      Result = new TElXMLEncapsulatedPKIData(AXAdESVersion);
	      return Result;
	   }

	   public final TElX509Certificate getCertificate(int Index) {
	      TElX509Certificate Result = null;
	      TElXMLEncapsulatedPKIData PKIData = null;
	      TElX509Certificate Cert = null;
	      if(Index >= 0 && getCount() > Index) {
	         // Pads the cache with nulls up to Index; with three entries and an empty cache,
	         // getCertificate(2) adds three null slots.
	         while(this.FCerts.getCount() <= Index) {
	            this.FCerts.add((Object)null);
	         }

	         Result = (TElX509Certificate)this.FCerts.getItem(Index);
	         // A null slot means the entry has not been parsed yet, so the certificate is parsed
	         // from the entry's data and cached for later calls.
	         if(Result == null) {
	            PKIData = this.getPKIData(Index);
	            Cert = new TElX509Certificate(null);

	            try {
	               Cert.loadFromBuffer(PKIData.getData(), 0, (PKIData.getData() != null ? PKIData.getData().length : 0));
	               this.FCerts.setItem(Index, Cert);
	               Result = Cert;
	            } catch (Throwable e) {
	               // On a parse failure the half-built certificate is released and the error is
	               // rethrown, leaving the slot null so that a later call tries again.
	               Object[] certRef = new Object[] { Cert };
	               SBUtils.freeAndNil(certRef);
	               Cert = (TElX509Certificate)certRef[0];
	               throw e;
	            }
	         }

	         return Result;
	      } else {
	         throw new EElXMLAdESError(724995, "Index out of bounds (%d).", Index);
	      }
	   }

	   @Override
	   public void Destroy() {
	      this.clear();
	      Object[] certsRef = new Object[] { FCerts };
	      SBUtils.freeAndNil(certsRef);
	      FCerts = (ArrayList)certsRef[0];
	      super.Destroy();
	   }

	   public final int addCertificate(TElX509Certificate ACert, short AXAdESVersion) {
	      int Result = 0;
	      byte[] Buf = new byte[0];
	      TElXMLEncapsulatedPKIData PKIData = null;
	      Buf = ACert.getCertificateBinary();
	      PKIData = this.createPKIData(AXAdESVersion);
	      PKIData.setData(Buf);
	      // setEncoding throws for version 1, so DER is set only for other versions.
	      if(AXAdESVersion != 1) {
	         PKIData.setEncoding((short) 1);
	      }

	      // The cache is not extended here; getCertificate adds the slot when it is first needed.
	      Result = super.add(PKIData);
	      return Result;
	   }

	   @Override
	   public void insert(int Index, TElXMLEncapsulatedPKIData APKIData) {
	      super.insert(Index, APKIData);
	      // The cache moves with the data list, so a cached certificate stays with its entry.
	      if(APKIData != null && Index < this.FCerts.getCount()) {
	         this.FCerts.insert(Index, (Object)null);
	      }
	   }

	   @Override
	   public void delete(int Index) {
	      super.delete(Index);
	      // The cache may be shorter than the data list, so only an existing slot is freed and
	      // removed.
	      if(Index < this.FCerts.getCount()) {
	         if(this.FCerts.getItem(Index) != null) {
	            ((TElX509Certificate)this.FCerts.getItem(Index)).Free();
	         }
	         this.FCerts.removeAt(Index);
	      }
	   }

	   @Override
	   public void clear() {
	      int i = 0;
	      super.clear();
	      // Destroy releases FCerts before the base Destroy calls clear again, so the cache may be
	      // null here.
	      if(this.FCerts != null) {
	         for(i = 0; i <= this.FCerts.getCount() - 1; ++i) {
	            if(this.FCerts.getItem(i) != null) {
	               ((TElX509Certificate)this.FCerts.getItem(i)).Free();
	               this.FCerts.setItem(i, (Object)null);
	            }
	         }

	         this.FCerts.clear();
	      }

	   }

	   public static void fpc_init_typed_consts_helper() {
	   }

	   static {
	      fpc_init_typed_consts_helper();
	   }
}
