// Stands in for the maker's toolkit class beldetia.jep.context.ReactionContext, written from its callers
// (ReactionPerformer fills it for each reaction step; reaction rules read it through beldetia.jep.Evaluator).
package beldetia.jep.context;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.io.Serializable;

/**
 * What a reaction rule sees of one reaction step: the reactants, the products and their atoms by
 * atom map number. The rule functions {@code ratom}, {@code patom}, {@code reactant} and
 * {@code product} are the package-private methods of the same names; the evaluator looks them up on
 * the context class that a rule is compiled for. Serializable, as ReactionPerformer keeps one in a
 * non-transient field.
 */
public class ReactionContext implements Serializable {
    private static final long serialVersionUID = 1L;

    private Molecule[] reactants;
    private Molecule[] products;
    private MolAtom[] reactantAtomsByMap;
    private MolAtom[] productAtomsByMap;

    public ReactionContext() {
    }

    public void setReactants(Molecule[] m) {
        reactants = m;
    }

    public void setProducts(Molecule[] m) {
        products = m;
    }

    /**
     * @param a reactant atoms indexed by atom map number (not copied)
     */
    public void setReactantAtomsByMap(MolAtom[] a) {
        reactantAtomsByMap = a;
    }

    /**
     * @param a product atoms indexed by atom map number (not copied)
     */
    public void setProductAtomsByMap(MolAtom[] a) {
        productAtomsByMap = a;
    }

    /**
     * Forgets the molecules and atoms of the last reaction step.
     */
    public void clear() {
        reactants = null;
        products = null;
        reactantAtomsByMap = null;
        productAtomsByMap = null;
    }

    /** The reactant atom of map number {@code map}, or null. */
    MolAtom ratom(int map) {
        return map > 0 ? element(reactantAtomsByMap, map) : null;
    }

    /** The product atom of map number {@code map}, or null. */
    MolAtom patom(int map) {
        return map > 0 ? element(productAtomsByMap, map) : null;
    }

    /** The {@code i}th reactant counted from 1, or null. */
    Molecule reactant(int i) {
        return element(reactants, i - 1);
    }

    /** The {@code i}th product counted from 1, or null. */
    Molecule product(int i) {
        return element(products, i - 1);
    }

    private static <T> T element(T[] array, int i) {
        return (array != null && i >= 0 && i < array.length) ? array[i] : null;
    }
}
