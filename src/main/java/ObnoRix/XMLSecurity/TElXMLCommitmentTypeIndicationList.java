/*
 * Keeps an ordered list of commitment type indications and owns each item. add and insert skip
 * null, while delete and clear free every item they remove. getCommitmentTypeIndication and delete
 * reject any index outside 0..count-1 with an EElXMLAdESError.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.EElXMLAdESError;

import org.freepascal.rtl.TObject;

public class TElXMLCommitmentTypeIndicationList extends TObject 
{
    /**
     * Holds only non-null items, since add and insert both filter out null.
     */
    protected ArrayList FCommitmentTypeIndications = new ArrayList();

    public final int getCount()
    {
        int result = 0;
        result = FCommitmentTypeIndications.getCount();
        return result;
    }

    public final TElXMLCommitmentTypeIndication getCommitmentTypeIndication(int Index)
    {
        TElXMLCommitmentTypeIndication result = null;
        // Example: with 3 items, index 3 fails because getCount() <= 3, and index -1 fails the
        // first test.
        if (Index < 0 || getCount() <= Index)
            throw new EElXMLAdESError(724995, "Index out of bounds (%d).", Index);
        result = (TElXMLCommitmentTypeIndication) FCommitmentTypeIndications.getItem(Index);
        return result;
    }

    /**
     * clear runs first so every item is freed before the backing list itself.
     */
    public void Destroy()
    {
        clear();
        Object[] os = new Object[] { FCommitmentTypeIndications };
        SBUtils.freeAndNil(os);
        FCommitmentTypeIndications = (ArrayList) os[0];
        super.Destroy();
    }

    /**
     * Returns the new item's position, or -1 when the argument is null and nothing is added.
     */
    public final int add(TElXMLCommitmentTypeIndication ACommitmentTypeIndication)
    {
        int result = 0;
        if (ACommitmentTypeIndication == null)
            result = -1;
        else
        	result = FCommitmentTypeIndications.add(ACommitmentTypeIndication);
        return result;
    }

    /**
     * No bounds check is made here, so Index goes straight to the backing list.
     */
    public final void insert(int Index, TElXMLCommitmentTypeIndication ACommitmentTypeIndication)
    {
        if (ACommitmentTypeIndication != null)
        	FCommitmentTypeIndications.insert(Index, ACommitmentTypeIndication);
    }

    public final void delete(int Index)
    {
        if (Index < 0 || getCount() <= Index)
            throw new EElXMLAdESError(724995, "Index out of bounds (%d).", Index);
        ((TElXMLCommitmentTypeIndication) FCommitmentTypeIndications.getItem(Index)).Free();
        FCommitmentTypeIndications.removeAt(Index);
    }

    public final void clear()
    {
        int I;
        for (I = 0; I <= FCommitmentTypeIndications.getCount()-1; I++)
        {
            ((TElXMLCommitmentTypeIndication) FCommitmentTypeIndications.getItem(I)).Free();
            // Each slot is nulled right after its item is freed, so the final clear only drops
            // empty slots.
            FCommitmentTypeIndications.setItem(I, null);
        }
        FCommitmentTypeIndications.clear();
    }

    static
    {
        fpc_init_typed_consts_helper();
    }

    public static void fpc_init_typed_consts_helper()
    {
    }

}
