// Stands in for the maker's toolkit class beldetia.sss.search.SearchUtil, written from its callers.
package beldetia.sss.search;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

public class SearchUtil {

    /** Atom stereo value of a stereocentre (ReactionSearch.reactionStereoType). */
    private static final int STEREOCENTER = 32;

    private SearchUtil() {
    }

    /**
     * Returns 32 if the atom with the given local parity is a stereocentre (parity 1 or 2),
     * 0 otherwise.
     */
    public static int getAtomStereo(MolAtom a, int parity) {
        return parity == 1 || parity == 2 ? STEREOCENTER : 0;
    }

    /**
     * Tells whether a bond of query (reaction pattern) type <code>t1</code> matches a bond of
     * type <code>t2</code>. Query types: 0 any, 5 single or double, 6 single or aromatic,
     * 7 double or aromatic; other types match only themselves.
     */
    public static boolean areMatchingBondTypes(int t1, int t2) {
        if (t1 == t2) {
            return true;
        }
        switch (t1) {
            case 0:
                return true;
            case 5:
                return t2 == MolBond.SINGLE || t2 == MolBond.DOUBLE;
            case 6:
                return t2 == MolBond.SINGLE || t2 == MolBond.AROMATIC;
            case 7:
                return t2 == MolBond.DOUBLE || t2 == MolBond.AROMATIC;
            default:
                return false;
        }
    }
}
