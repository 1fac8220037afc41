// Stands in for the maker's toolkit's search data type (its name is not known; the callers only
// use the fields StructureSearch.querySearchData / targetSearchData), written from its callers.
package beldetia.sss.search;

/**
 * Atom numbering data of one side of a structure search. StructureSearch keeps the original atom
 * order, so the inner and the rearranged numbering are the same for the real atoms; inner
 * indices beyond them (the target's implicit hydrogens) have no rearranged index.
 */
public class MolSearchData {

    private final int size;
    private final AtomRearranger rearranger;

    MolSearchData(int atomCount) {
        size = atomCount;
        int[] newToOld = new int[atomCount];
        for (int i = 0; i < atomCount; i++) {
            newToOld[i] = i;
        }
        rearranger = new AtomRearranger(newToOld);
    }

    public AtomRearranger getAtomRearranger() {
        return rearranger;
    }

    /**
     * Returns the rearranged index of an inner atom index, -1 if it has none.
     */
    public int getInnerToRearrangedMap(int i) {
        return i >= 0 && i < size ? i : -1;
    }

    public int getInnerToRearrangedMapperSize() {
        return size;
    }

    /**
     * Returns the inner index of a rearranged atom index, -1 if it has none.
     */
    public int getRearrangedToInnerMap(int i) {
        return i >= 0 && i < size ? i : -1;
    }
}
