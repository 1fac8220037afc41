// Stands in for the maker's toolkit class beldetia.sss.search.molstack.MolStack, written from its callers.
package beldetia.sss.search.molstack;

import beldetia.struc.Molecule;

/**
 * A molecule handed to a structure search as its input.
 */
public class MolStack {

    private final Molecule molecule;

    /**
     * @param m     the molecule (a reaction molecule too)
     * @param layer the layer the molecule stands for; the search input is the only one
     */
    public MolStack(Molecule m, LayerName layer) {
        molecule = m;
    }

    /**
     * Returns the molecule of a stack. The search (beldetia.sss.search, another package)
     * reads it through a subclass.
     */
    protected static Molecule getMolecule(MolStack stack) {
        return stack.molecule;
    }

    public enum LayerName {
        SEARCHER_ORIG_INPUT
    }
}
