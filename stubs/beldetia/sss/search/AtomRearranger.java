// Stands in for the maker's toolkit class beldetia.sss.search.AtomRearranger, written from its callers.
package beldetia.sss.search;

/**
 * Atom order of a searched molecule: new (search) index to old (original) index.
 */
public class AtomRearranger {

    private final int[] newToOld;

    AtomRearranger(int[] newToOld) {
        this.newToOld = newToOld;
    }

    public int[] getNewToOld() {
        return newToOld;
    }
}
