// Stands in for the maker's toolkit class beldetia.sss.search.StructureSearchUtils, written from its callers.
package beldetia.sss.search;

public class StructureSearchUtils {

    private StructureSearchUtils() {
    }

    /**
     * Tells whether atom <code>i</code> is among the excluded atoms.
     *
     * @param i        the atom index in search order
     * @param newToOld search order to original order, <code>null</code> if they are the same
     * @param excluded original indices of the excluded atoms, <code>null</code> if none
     */
    public static boolean isExcluded(int i, int[] newToOld, int[] excluded) {
        if (excluded == null) {
            return false;
        }
        int orig = newToOld == null || i >= newToOld.length ? i : newToOld[i];
        for (int e : excluded) {
            if (e == orig) {
                return true;
            }
        }
        return false;
    }
}
