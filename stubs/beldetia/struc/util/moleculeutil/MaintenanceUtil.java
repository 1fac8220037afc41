// Stands in for the maker's toolkit class beldetia.struc.util.moleculeutil.MaintenanceUtil, written from
// its callers.
package beldetia.struc.util.moleculeutil;

import beldetia.struc.Molecule;

public class MaintenanceUtil {
    private MaintenanceUtil() {
    }

    /**
     * Brings the atom flags of a changed molecule up to date. This stand-in derives no atom flags
     * from the structure, so there is nothing to update.
     */
    public static void fixAtomFlags(Molecule m) {
    }
}
