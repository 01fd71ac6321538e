/*
 * Keeps an owning list of TElXMLObject items. add and insert ignore null. clear, delete and
 * Destroy call Free on the items they remove, so an item stored here is released by this list.
 */
package ObnoRix.XMLSecurity;

import ObnoRix.Base.ArrayList;
import ObnoRix.Base.SBUtils;
import ObnoRix.XML.EElXMLSecurityError;

import org.freepascal.rtl.TObject;

public class TElXMLObjectList extends TObject
{
    protected ArrayList FObjects = new ArrayList();

    public final int getCount()
    {
        int i = 0;
        int result = FObjects.getCount();
        return result;
    }

    public final TElXMLObject getObject(int Index)
    {
        TElXMLObject result = null;

        // Valid indices run from 0 to getCount() minus 1. For example, index 3 on a list of 3
        // throws.
        if ((Index < 0) || (getCount() <= Index))
            throw new EElXMLSecurityError(724995, "Index out of bounds (%d).", Index);
        result = (TElXMLObject)FObjects.getItem(Index);
        return result;
    }

    public void Destroy() {
        clear();
        Object[] temp = new Object[1];
        temp[0] = FObjects;
        SBUtils.freeAndNil(temp);
        FObjects = (ArrayList)temp[0];
        super.Destroy();
    }

    public final int add(TElXMLObject AObject)
    {
        int result = 0;
        // A null object is not stored and gives -1. Otherwise the index comes from the underlying
        // list's add.
        if (AObject == null)
            result = -1;
        else
            result = FObjects.add(AObject);

        return result;
    }

    public final void clear() {
        // Each item is freed and its slot set to null before the list itself is emptied.
        for (int temp = 0, stop = FObjects.getCount() - 1; temp <= stop; temp++) {
            ((TElXMLObject)FObjects.getItem(temp)).Free();
            FObjects.setItem(temp, null);
        }
        FObjects.clear();
    }

    public final void delete(int Index) {
        if ((Index < 0) || (getCount() <= Index))
            throw new EElXMLSecurityError(724995, "Index out of bounds (%d).", Index);

        ((TElXMLObject)FObjects.getItem(Index)).Free();
        FObjects.removeAt(Index);
    }

    /**
     * A null object is dropped without an error. The index is not range-checked here but left to
     * the underlying list.
     */
    public final void insert(int Index, TElXMLObject AObject) {
        if (AObject != null)
            FObjects.insert(Index, AObject);

    }

/**
 * Typed constants
 */
static public void fpc_init_typed_consts_helper()
    {
    }

static {
        fpc_init_typed_consts_helper();
    }
}
