// Stands in for the maker's toolkit class beldetia.sss.search.MolComparator, written from its callers
// (ReactingCenterComparator extends it).
package beldetia.sss.search;

import beldetia.struc.Molecule;

/**
 * An extra bond condition of a StructureSearch (added with StructureSearch.addComparator).
 * Before a search the search sets {@link #query}, {@link #searchOptions} and the target, asks
 * {@link #isUsefulForQuery()} and {@link #isUsefulForTarget()} (2 = leave the comparator out,
 * other values = use it), calls {@link #initialize()}, and then {@link #compareBonds(int, int)}
 * for each query bond it maps onto a target bond.
 */
public class MolComparator {

    protected Molecule query;
    protected Molecule target;
    protected MolSearchOptions searchOptions;

    /** The search this comparator works for; set by the search. */
    StructureSearch search;

    public MolComparator() {
    }

    public void setTarget(Molecule t) {
        target = t;
    }

    /**
     * Prepares the comparator for a search of the current query and target.
     */
    public void initialize() {
    }

    /**
     * Tells whether the query bond may match the target bond (inner bond indices).
     */
    public boolean compareBonds(int queryBond, int targetBond) {
        return true;
    }

    public int isUsefulForQuery() {
        return 0;
    }

    public int isUsefulForTarget() {
        return 0;
    }

    /**
     * Returns the original query bond index of an inner query bond index, -1 if none.
     */
    protected int getOrigQueryBond(int b) {
        return search.origQueryBond(b);
    }

    /**
     * Returns the original target bond index of an inner target bond index, -1 if none
     * (a bond to an implicit hydrogen).
     */
    protected int getOrigTargetBond(int b) {
        return search.origTargetBond(b);
    }

    /**
     * Returns the original target index of the first atom of an inner target bond, -1 if none.
     */
    protected int getOrigTargetAtom1(int b) {
        return search.origTargetAtom(b, true);
    }

    /**
     * Returns the original target index of the second atom of an inner target bond,
     * -1 if none (the implicit hydrogen of such a bond).
     */
    protected int getOrigTargetAtom2(int b) {
        return search.origTargetAtom(b, false);
    }
}
