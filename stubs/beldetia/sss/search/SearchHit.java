// Stands in for the maker's toolkit class beldetia.sss.search.SearchHit, written from its callers.
package beldetia.sss.search;

/**
 * One hit of a structure search.
 */
public class SearchHit {

    private final int[] hit;

    SearchHit(int[] hit) {
        this.hit = hit;
    }

    /**
     * Returns the target atom index for each query atom. A query hydrogen matched to an
     * implicit hydrogen of target atom <code>i</code> gets <code>-i</code>
     * (<code>Integer.MIN_VALUE</code> for atom 0).
     */
    public int[] getSingleHit() {
        return hit;
    }
}
