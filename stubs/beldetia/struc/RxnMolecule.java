// Stands in for the maker's toolkit class beldetia.struc.RxnMolecule, written from its callers.
// The reaction keeps its reactant, product and agent components as separate molecules and presents
// all their atoms and bonds as its own (reactants, then agents, then products).
package beldetia.struc;

import java.util.ArrayList;
import java.util.List;

public class RxnMolecule extends Molecule {
    private static final long serialVersionUID = 1L;

    public static final int REACTANTS = 0;
    public static final int PRODUCTS = 1;
    public static final int AGENTS = 2;

    private static final int[] ORDER = {REACTANTS, AGENTS, PRODUCTS};

    @SuppressWarnings("unchecked")
    private final List<Molecule>[] components = new List[] {
        new ArrayList<Molecule>(), new ArrayList<Molecule>(), new ArrayList<Molecule>()};

    public RxnMolecule() {
    }

    /** The molecule as a reaction, null if it is not one. */
    public static RxnMolecule getReaction(Molecule m) {
        return m instanceof RxnMolecule ? (RxnMolecule) m : null;
    }

    private List<Molecule> allComponents() {
        List<Molecule> all = new ArrayList<Molecule>();
        for (int type : ORDER) {
            all.addAll(components[type]);
        }
        return all;
    }

    public int getReactantCount() {
        return components[REACTANTS].size();
    }

    public int getAgentCount() {
        return components[AGENTS].size();
    }

    public int getProductCount() {
        return components[PRODUCTS].size();
    }

    public Molecule getReactant(int i) {
        return components[REACTANTS].get(i);
    }

    public Molecule getAgent(int i) {
        return components[AGENTS].get(i);
    }

    public Molecule getProduct(int i) {
        return components[PRODUCTS].get(i);
    }

    public Molecule[] getReactants() {
        return components[REACTANTS].toArray(new Molecule[0]);
    }

    public Molecule[] getAgents() {
        return components[AGENTS].toArray(new Molecule[0]);
    }

    public Molecule[] getProducts() {
        return components[PRODUCTS].toArray(new Molecule[0]);
    }

    /** Number of components of the type (REACTANTS, PRODUCTS or AGENTS; the bit 4 is ignored). */
    public int getComponentCount(int type) {
        return components[type & 3].size();
    }

    public Molecule getComponent(int type, int i) {
        return components[type & 3].get(i);
    }

    public void removeComponent(int type, int i) {
        components[type & 3].remove(i);
    }

    public void addComponent(Molecule m, int type) {
        components[type & 3].add(m);
    }

    @Override
    public int getAtomCount() {
        int n = 0;
        for (Molecule m : allComponents()) {
            n += m.getAtomCount();
        }
        return n;
    }

    @Override
    public MolAtom getAtom(int i) {
        for (Molecule m : allComponents()) {
            if (i < m.getAtomCount()) {
                return m.getAtom(i);
            }
            i -= m.getAtomCount();
        }
        throw new IndexOutOfBoundsException("atom index " + i);
    }

    @Override
    public int indexOf(MolAtom a) {
        int offset = 0;
        for (Molecule m : allComponents()) {
            int i = m.indexOf(a);
            if (i >= 0) {
                return offset + i;
            }
            offset += m.getAtomCount();
        }
        return -1;
    }

    @Override
    public int getBondCount() {
        int n = 0;
        for (Molecule m : allComponents()) {
            n += m.getBondCount();
        }
        return n;
    }

    @Override
    public MolBond getBond(int i) {
        for (Molecule m : allComponents()) {
            if (i < m.getBondCount()) {
                return m.getBond(i);
            }
            i -= m.getBondCount();
        }
        throw new IndexOutOfBoundsException("bond index " + i);
    }

    @Override
    public int indexOf(MolBond b) {
        int offset = 0;
        for (Molecule m : allComponents()) {
            int i = m.indexOf(b);
            if (i >= 0) {
                return offset + i;
            }
            offset += m.getBondCount();
        }
        return -1;
    }

    /** Removes the atom from the component that holds it. */
    @Override
    public void removeAtom(MolAtom a) {
        for (Molecule m : allComponents()) {
            if (m.indexOf(a) >= 0) {
                m.removeAtom(a);
            }
        }
    }

    @Override
    public void removeBond(MolBond b) {
        for (Molecule m : allComponents()) {
            if (m.indexOf(b) >= 0) {
                m.removeBond(b);
            }
        }
    }

    @Override
    public RxnMolecule clone() {
        RxnMolecule r = new RxnMolecule();
        for (int type = 0; type < 3; type++) {
            for (Molecule m : components[type]) {
                r.components[type].add(m.clone());
            }
        }
        r.props.map.putAll(props.map);
        r.dim = dim;
        r.absStereo = absStereo;
        return r;
    }

    @Override
    public MoleculeGraph newInstance() {
        return new RxnMolecule();
    }

    @Override
    public boolean isReaction() {
        return true;
    }

    @Override
    public void setDim(int d) {
        super.setDim(d);
        for (Molecule m : allComponents()) {
            m.setDim(d);
        }
    }

    @Override
    public void aromatize() {
        for (Molecule m : allComponents()) {
            m.aromatize();
        }
    }

    @Override
    public void dearomatize() {
        for (Molecule m : allComponents()) {
            m.dearomatize();
        }
    }

    @Override
    public void valenceCheck() {
        for (Molecule m : allComponents()) {
            m.valenceCheck();
        }
    }

    @Override
    public long getGrinvCC() {
        long h = 17;
        for (int type : ORDER) {
            for (Molecule m : components[type]) {
                h = h * 31 + type + m.getGrinvCC();
            }
        }
        return h;
    }

    /** The components are kept apart already: nothing to rebuild. */
    public void rebuildStructures() {
    }
}
