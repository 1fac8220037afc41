// Stands in for the maker's toolkit interface beldetia.util.MolFilter, written from its callers
// (ReactantFilter implements accept).
package beldetia.util;

import beldetia.struc.Molecule;

public interface MolFilter {

    /** True if the molecule passes the filter. */
    boolean accept(Molecule mol);
}
