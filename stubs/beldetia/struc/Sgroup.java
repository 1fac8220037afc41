// Stands in for the maker's toolkit class beldetia.struc.Sgroup, written from its callers.
// A plain stand-in: Sgroups are data kept in memory only (no importer creates them, no exporter writes them).
package beldetia.struc;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Sgroup implements Serializable {
    private static final long serialVersionUID = 1L;

    Molecule parent;
    final SgroupType type;
    protected final List<MolAtom> atoms = new ArrayList<MolAtom>();
    protected String connectivity;
    protected String subscript;

    protected Sgroup(Molecule parent, SgroupType type) {
        this.parent = parent;
        this.type = type;
    }

    public SgroupType getSgroupType() {
        return type;
    }

    public String getConnectivity() {
        return connectivity;
    }

    public String getSubscript() {
        return subscript;
    }

    public MolAtom[] getAtomArray() {
        return atoms.toArray(new MolAtom[0]);
    }

    public boolean hasAtom(MolAtom a) {
        return atoms.contains(a);
    }

    /** A copy of this Sgroup for the molecule m, whose atoms are the copies in map. */
    Sgroup copy(Molecule m, Map<MolAtom, MolAtom> map) {
        Sgroup sg = newInstance(m);
        sg.connectivity = connectivity;
        sg.subscript = subscript;
        for (MolAtom a : atoms) {
            sg.atoms.add(map.get(a));
        }
        return sg;
    }

    protected Sgroup newInstance(Molecule m) {
        return new Sgroup(m, type);
    }
}
