package ObnoRix.XMLSecurity;

import ObnoRix.Base.SBConstants;
import ObnoRix.Base.SBUtils;
import ObnoRix.Base.TByteArrayConst;
import ObnoRix.Base.TElByteArrayList;
import ObnoRix.Base.TElStringList;
import ObnoRix.XML.EElXMLError;
import ObnoRix.XML.SBXMLDefs;

import org.freepascal.rtl.TObject;

/**
 * A table of OIDs and their string descriptors (LDAP OIDs map).
 */
public class TElXMLDescriptorMap extends TObject {

	/**
	 * FOIDs and FDescriptors are parallel lists, and entry i of one belongs to entry i of the
	 * other, so every add or remove must touch both.
	 */
	protected TElByteArrayList FOIDs;
	/**
	 * Holds the preferred OID order, separate from the pairs; it may contain empty arrays that
	 * only pad unused positions.
	 */
	protected TElByteArrayList FOrders;
	protected TElStringList FDescriptors;
	protected TElXMLRDNCompatibilityMode FCompatibilityMode;
	protected String FSeparator;
	protected boolean FReverseOrder;

	static
	{
		fpc_init_typed_consts_helper();
	}

	public final int getCount()
	{
		int result=0;
		result = FOIDs.getCount();
		return result;
	}

	public final void setCompatibilityMode(TElXMLRDNCompatibilityMode Value) 
	{
		// Setting the current mode again does nothing, but edits switch the mode to Custom, so
		// setting a named mode afterwards refills the map.
		if (Value.fpcOrdinal() != FCompatibilityMode.fpcOrdinal())
		{
			// The existing pairs and orders are discarded, not merged with the new set.
			clearOIDs();
			clearOrders();
			// Ordinals other than 0 and 1 leave the map empty after the clearing above.
			switch (Value.fpcOrdinal())
			{
				// Several descriptors may share one OID; their add order decides which of them
				// comes first in the lists.
				case 0:
					add(TByteArrayConst.assign(SBConstants.SB_CERT_OID_COMMON_NAME), "CN");
					add(TByteArrayConst.assign(SBConstants.SB_CERT_OID_COUNTRY), "C");
					add(TByteArrayConst.assign(SBConstants.SB_CERT_OID_ORGANIZATION), "O");
					add(TByteArrayConst.assign(SBConstants.SB_CERT_OID_ORGANIZATION_UNIT), "OU");
					add(TByteArrayConst.assign(SBConstants.SB_CERT_OID_EMAIL), "E");
					add(TByteArrayConst.assign(SBConstants.SB_CERT_OID_EMAIL), "EMAIL");
					add(TByteArrayConst.assign(SBConstants.SB_CERT_OID_EMAIL), "EMAILADDRESS");
					add(TByteArrayConst.assign(SBConstants.SB_CERT_OID_LOCALITY), "L");
					add(TByteArrayConst.assign(SBConstants.SB_CERT_OID_STATE_OR_PROVINCE), "ST");
					add(TByteArrayConst.assign(SBConstants.SB_CERT_OID_STATE_OR_PROVINCE), "S");
					add(TByteArrayConst.assign(SBConstants.SB_CERT_OID_STREET_ADDRESS), "STREET");
					add(TByteArrayConst.assign(SBConstants.SB_CERT_OID_USER_ID), "UID");
					add(TByteArrayConst.assign(SBConstants.SB_CERT_OID_DOMAIN_COMPONENT), "DC");
					break;
				case 1:
					add(TByteArrayConst.assign(SBConstants.SB_CERT_OID_COMMON_NAME), "CN");
					add(TByteArrayConst.assign(SBConstants.SB_CERT_OID_COUNTRY), "C");
					add(TByteArrayConst.assign(SBConstants.SB_CERT_OID_ORGANIZATION), "O");
					add(TByteArrayConst.assign(SBConstants.SB_CERT_OID_ORGANIZATION_UNIT), "OU");
					add(TByteArrayConst.assign(SBConstants.SB_CERT_OID_EMAIL), "E");
					add(TByteArrayConst.assign(SBConstants.SB_CERT_OID_EMAIL), "EMAIL");
					add(TByteArrayConst.assign(SBConstants.SB_CERT_OID_EMAIL), "EMAILADDRESS");
					add(TByteArrayConst.assign(SBConstants.SB_CERT_OID_LOCALITY), "L");
					// The same set as the other mode, except that S is added before ST here.
					add(TByteArrayConst.assign(SBConstants.SB_CERT_OID_STATE_OR_PROVINCE), "S");
					add(TByteArrayConst.assign(SBConstants.SB_CERT_OID_STATE_OR_PROVINCE), "ST");
					add(TByteArrayConst.assign(SBConstants.SB_CERT_OID_STREET_ADDRESS), "STREET");
					add(TByteArrayConst.assign(SBConstants.SB_CERT_OID_USER_ID), "UID");
					add(TByteArrayConst.assign(SBConstants.SB_CERT_OID_DOMAIN_COMPONENT), "DC");
					// Slots 0 to 6 are filled in turn, so each call takes the next free position.
					setOrder(0,TByteArrayConst.assign(SBConstants.SB_CERT_OID_EMAIL));
					setOrder(1,TByteArrayConst.assign(SBConstants.SB_CERT_OID_COMMON_NAME));
					setOrder(2,TByteArrayConst.assign(SBConstants.SB_CERT_OID_ORGANIZATION_UNIT));
					setOrder(3,TByteArrayConst.assign(SBConstants.SB_CERT_OID_ORGANIZATION));
					setOrder(4,TByteArrayConst.assign(SBConstants.SB_CERT_OID_LOCALITY));
					setOrder(5,TByteArrayConst.assign(SBConstants.SB_CERT_OID_STATE_OR_PROVINCE));
					setOrder(6,TByteArrayConst.assign(SBConstants.SB_CERT_OID_COUNTRY));
					break;
			}
			// This must come last: clearOIDs, clearOrders, add and setOrder each reset the mode to
			// Custom.
			FCompatibilityMode = Value;
		}
	}

	/**
	 * Array of OIDs, in binary format.
	 */
	public final byte[] getOID(int Index)
	{
		byte[] result = new byte[0];
		// Valid indexes are 0 to getCount() - 1; anything else throws instead of returning null.
		if ((Index < 0) || (FOIDs.getCount() <= Index)) throw new EElXMLError(724995, "Index out of bounds (%d).", Index);
		result = FOIDs.getItem(Index);
		return result;
	}

	/**
	 * Array of string field descriptors.
	 */
	public final String getDescriptor(int Index)
	{
		String result = "";
		if ((Index < 0) || (FDescriptors.getCount() <= Index)) throw new EElXMLError(724995, "Index out of bounds (%d).", Index);
		result = FDescriptors.getString(Index);
		return result;
	}

  // Creates a descriptor map filled with the RFC defaults.
	public TElXMLDescriptorMap()
	{
    super();
		FOIDs = new TElByteArrayList();
		FOrders = new TElByteArrayList();
		FDescriptors = new TElStringList();
		// Starting from Custom makes the requested mode differ from the current one, so the call
		// below really fills the table.
		FCompatibilityMode = TElXMLRDNCompatibilityMode.Custom;
		setCompatibilityMode(TElXMLRDNCompatibilityMode.RFC);
		FReverseOrder = true;
		FSeparator = ", ";
	}

  // Destroys an instance of the TElXMLDescriptorMap class.
	public void Destroy()
	{
		// The lists are released and the fields nulled, so the instance cannot be used after
		// Destroy.
		Object[] FObjs = {FOIDs}; SBUtils.freeAndNil(FObjs); FOIDs = (TElByteArrayList)FObjs[0];
		Object[] FObjs1 = {FOrders}; SBUtils.freeAndNil(FObjs1); FOrders = (TElByteArrayList)FObjs1[0];
		Object[] FObjs2 = {FDescriptors}; SBUtils.freeAndNil(FObjs2); FDescriptors = (TElStringList)FObjs2[0];
		String[] FStrs = {FSeparator}; SBUtils.releaseString(FStrs); FSeparator = FStrs[0];
		super.Destroy();;
	}

	/**
	 * Adds a new pair of "OID - descriptor" to the map.
	 * 
	 * Description:
	 * 
	 * Use the Add method to add a new pair of "OID - descriptor" to the map.
	 * <b>OID</b> is the binary representation of the OID, and <b>descriptor</b> is
	 * its textual descriptor, to be used while generating textual representations of relative DNs.
	 */
	public final void add(byte[] OID, String Descriptor)
	{
		// A null or empty OID is ignored without an error, and nothing is added to either list.
		if ((OID != null ? OID.length : 0) != 0)
		{
			FCompatibilityMode = TElXMLRDNCompatibilityMode.Custom;
			// A copy is stored, so later changes to the caller's array do not alter the map.
			// Duplicate OIDs and descriptors are accepted.
			FOIDs.add(SBUtils.cloneArray(OID));
			FDescriptors.add(Descriptor);
		}
	}

	/**
	 * Deletes a pair of "OID - descriptor" from the map.
	 * 
	 * Description:
	 * 
	 * Use the ClearOID method to delete a pair of "OID - descriptor" from the map.
	 * <b>OID</b> is the binary representation of the OID to be removed.
	 * 
	 * The method removes any OIDs that are equal to <b>OID</b>.
	 */
	public final void clearOID(byte[] OID)
	{
		int i = 0;
		FCompatibilityMode = TElXMLRDNCompatibilityMode.Custom;
		// Runs backwards because removeAt shifts later entries up, and a forward loop would skip
		// the entry after each removed one.
		for (i = FOIDs.getCount() - 1; i >= 0; i--)
		{
			if (SBUtils.compareContent(FOIDs.getItem(i), OID))
				removeAt(i);
		}
	}

	/**
	 * Deletes a pair of "OID - descriptor" from the map.
	 * 
	 * Description:
	 * 
	 * Use the RemoveAt method to delete a pair of "OID - descriptor" from the map.
	 * <b>Index</b> is the index of the pair to be removed.
	 * 
	 * The pairs that follow a deleted pair are moved up, taking a free place.
	 */
	public final void removeAt(int Index)
	{
		// A negative index is ignored without changing the mode.
		if (Index >= 0)
		{
			FCompatibilityMode = TElXMLRDNCompatibilityMode.Custom;
			FOIDs.delete(Index);
			FDescriptors.removeAt(Index);
		}
	}

	/**
	 * Returns the textual descriptor of a specified OID.
	 * 
	 * Description:
	 * 
	 * Use the FindDescriptor method to obtain the textual descriptor of a specified OID.
	 * <b>OID</b> is the binary representation of the OID to be looked for.
	 * 
	 * The method searches for the specified OID in the map. If an appropriate record is found,
	 * the textual descriptor is returned. Otherwise, the returned value is empty.
	 */
	public final String findDescriptor(byte[] OID)
	{
		String result = "";
		int i = 0, k = 0;
		// When the OID is absent, an empty string is returned, not null.
		k = FOIDs.indexOf(OID);
		if (k < 0)
			result = SBXMLDefs.EmptyXMLString;
		else
			result = FDescriptors.getString(k);
		return result;
	}

	/**
	 * Returns binary representation of a specified OID.
	 * 
	 * Description:
	 * 
	 * Use the FindOID method to obtain the binary representation of a specified OID.
	 * <b>Descriptor</b> is the name of the OID to be looked for.
	 * 
	 * The method searches for the specified descriptor in the map, and if an appropriate record is found,
	 * the descriptor's OID is returned. Otherwise, the returned value is empty.
	 */
	public final byte[] findOID(String Descriptor)
	{
		byte[] result = new byte[0];
		int i = 0, k = 0;
		// When the descriptor is absent, an empty array is returned.
		k = FDescriptors.indexOf(Descriptor);
		if (k < 0)
			result = SBUtils.emptyArray();
		else
			result = FOIDs.getItem(k);
		return result;
	}

	/**
	 * Removes all OIDs from the descriptor map.
	 * 
	 * Description:
	 * 
	 * Use the ClearOIDs method to remove all OIDs from the descriptor map.
	 */
	public final void clearOIDs()
	{
		FCompatibilityMode = TElXMLRDNCompatibilityMode.Custom;
		// Only the pairs are cleared; the order list is kept.
		FOIDs.clear();
		FDescriptors.clear();
	}

	/**
	 * Removes all exceptional orders from the descriptor map.
	 * 
	 * Description:
	 * 
	 * Use the ClearOrders method to remove all exceptional orders from the descriptor map.
	 */
	public final void clearOrders()
	{
		FCompatibilityMode = TElXMLRDNCompatibilityMode.Custom;
		FOrders.clear();
	}

	/**
	 * Returns order of a specified OID.
	 * 
	 * Description:
	 * 
	 * Use the GetOrder method to obtain the index of an exceptional order of a specified OID.
	 * <b>OID</b> is the binary representation of the OID to be looked for.
	 * 
	 * The method searches for the specified OID in the order list, and if it is found,
	 * the index of its first occurrence is returned. Otherwise, the returned value is -1.
	 */
	public final int getOrder(byte[] OID)
	{
		int result=0;
		int i = 0;
		result = -1;
		// Empty padding entries never match a non-empty OID, so the result is the first real
		// position or -1.
		for (i = 0; i <= FOrders.getCount() - 1; i++)
		{
			if (SBUtils.compareContent(FOrders.getItem(i), OID))
			{
				result = i;
				break;
			}
		}
		return result;
	}

	/**
	 * Sets order of a specified OID.
	 * 
	 * Description:
	 * 
	 * Use the SetOrder method to set the index of an exceptional order of a specified OID.
	 * <b>Index</b> is the new index of the OID; <b>OID</b> is the binary representation of the OID.
	 * 
	 * The OID is placed at position <b>Index</b> of the order list; a free (empty) slot is filled,
	 * an occupied one is shifted down, and missing slots are padded with empty entries.
	 * A negative <b>Index</b> appends the OID. Occurrences of the same OID after <b>Index</b> are removed.
	 */
	public final void setOrder(int Index, byte[] OID)
	{
		int i = 0;
		if ((OID != null ? OID.length : 0) != 0)
		{
			FCompatibilityMode = TElXMLRDNCompatibilityMode.Custom;
			if (Index >= 0)
			{
				// When Index is past the end, the OID goes to the end, padded with empty entries
				// if the gap is small enough.
				if (FOrders.getCount() <= Index)
				{
					if ((Index - FOrders.getCount()) < 256)
					{
						// For example, with 2 entries and Index 5, lastPad is 2, so empty entries
						// fill 2, 3 and 4 and the OID lands at 5.
						int lastPad = Index - FOrders.getCount() - 1;
						for (i = 0; i <= lastPad; i++)
							FOrders.add(SBUtils.emptyArray());
					}
					// When the gap is 256 or more, no padding is added and the OID ends up at the
					// current end, below Index.
					FOrders.add(OID);
				}
				else if (!SBUtils.compareContent(FOrders.getItem(Index), OID))
				{
					// An occupied slot is pushed down by inserting. An empty padding slot is
					// overwritten, so positions after it keep their indexes.
					if (!SBUtils.compareContent(FOrders.getItem(Index), SBUtils.emptyArray()))
						FOrders.insert(Index, OID);
					else
						FOrders.setItem(Index, OID);
				}
			}
			else
			{
				Index = FOrders.getCount();
				FOrders.add(OID);
			}
			// For a non-negative Index, this keeps the entry at Index and drops any later copies
			// of the same OID.
			for (i = FOrders.getCount() - 1; i >= (Index + 1); i--)
			{
				if (SBUtils.compareContent(FOrders.getItem(i), OID))
					FOrders.delete(i);
			}
		}
	}

	/**
	 * Specifies the predefined set of descriptors and orders used by the map.
	 * 
	 * Description:
	 * 
	 * Setting this property to a different mode clears the map and refills it with the
	 * standard descriptors of that mode; one of the modes also sets a default field order.
	 * 
	 * By default, this property is set to RFC.
	 * 
	 * Any later change to the map's descriptors or orders switches the property to Custom.
	 */
	public TElXMLRDNCompatibilityMode getCompatibilityMode()
	{
		TElXMLRDNCompatibilityMode result = TElXMLRDNCompatibilityMode.RFC;
		result = FCompatibilityMode;
		return result;
	}

	/**
	 * Specifies whether DN string components are to be ordered in reverse order.
	 * 
	 * Description:
	 * 
	 * This property is used to specify what order shall RDN components take in a string representation of a DN.
	 * 
	 * There may be two possible orders. In the first of them, a distinguished name must contain
	 * relative DNs starting with the least specific item and finishing with the most specific relative DN.
	 * The second one is the reverse order, with the most specific relative DN appearing first
	 * within the string, and the least specific being the last.
	 * 
	 * By default, this property is set to True, that corresponds to the second case.
	 */
	public boolean getReverseOrder()
	{
		boolean result=false;
		result = FReverseOrder;
		return result;
	}

	public void setReverseOrder(boolean reverseOrder)
	{
		FReverseOrder = reverseOrder;
	}

	/**
	 * Specifies the separator's string to be used when joining RDN items into relative DNs.
	 * 
	 * Description:
	 * 
	 * This property is used to specify the separator between RDN item string representations.
	 * By default, this property is set to ", " (a comma followed by space).
	 * 
	 * When generating the textual representation of an RDN, the separator is being inserted between items.
	 */
	public String getSeparator()
	{
		String result = "";
		result = FSeparator;
		return result;
	}

	public void setSeparator(String separator)
	{
		FSeparator = separator;
	}

	public static void fpc_init_typed_consts_helper() {}

} // class TElXMLDescriptorMap
