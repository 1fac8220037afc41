// Stands in for the maker's toolkit class beldetia.struc.sgroup.SuperatomSgroupUtil, written from its callers.
// A plain stand-in: it records the crossing bond of an attachment point.
package beldetia.struc.sgroup;

import beldetia.struc.MolBond;

public class SuperatomSgroupUtil {
    private SuperatomSgroupUtil() {
    }

    public static void setCrossingBond(SuperatomSgroup sg, int order, MolBond b) {
        sg.crossingBonds.put(order, b);
    }
}
