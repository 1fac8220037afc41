// Stands in for the maker's toolkit class beldetia.sss.search.model.AtomInitResult, written from its callers.
package beldetia.sss.search.model;

import beldetia.struc.Molecule;

/**
 * Result of preparing one side of a structure search: the molecule as it is searched.
 */
public class AtomInitResult {

    private final Molecule molecule;

    /**
     * Created by the search (beldetia.sss.search), which is in another package.
     */
    protected AtomInitResult(Molecule molecule) {
        this.molecule = molecule;
    }

    public Molecule getMolecule() {
        return molecule;
    }
}
