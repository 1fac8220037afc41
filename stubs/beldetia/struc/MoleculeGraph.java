// Stands in for the maker's toolkit class beldetia.struc.MoleculeGraph, written from its callers:
// the atom and bond graph that Molecule builds on.
package beldetia.struc;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MoleculeGraph implements Serializable {
    private static final long serialVersionUID = 1L;

    List<MolAtom> atoms = new ArrayList<MolAtom>();
    List<MolBond> bonds = new ArrayList<MolBond>();

    public int getBondCount() {
        return bonds.size();
    }

    public MolBond getBond(int i) {
        return bonds.get(i);
    }

    /** Takes over the atoms and bonds of the other graph (they are moved, not copied). */
    public void fuse(MoleculeGraph g) {
        for (MolAtom a : new ArrayList<MolAtom>(g.atoms)) {
            a.parent = this;
            atoms.add(a);
        }
        for (MolBond b : new ArrayList<MolBond>(g.bonds)) {
            b.parent = this;
            bonds.add(b);
        }
    }

    /** Removes the atom and its bonds; the implicit H counts of its ligands follow (see removeBond0). */
    public void removeAtom(MolAtom a) {
        for (MolBond b : new ArrayList<MolBond>(a.bonds)) {
            removeBond0(b);
        }
        if (atoms.remove(a)) {
            a.parent = null;
        }
    }

    /** Removes the bond; each of its atoms that is not a query atom gets a valence check. */
    void removeBond0(MolBond b) {
        if (bonds.remove(b)) {
            b.parent = null;
        }
        b.atom1.bonds.remove(b);
        b.atom2.bonds.remove(b);
        for (MolAtom a : new MolAtom[] {b.atom1, b.atom2}) {
            if (a.qprops == null) {
                a.valenceCheck();
            }
        }
    }

    /** True for a double bond whose both atoms have another ligand (atom or implicit H) outside small rings. */
    public boolean canBeCT(MolBond b) {
        if (b.getType() != MolBond.DOUBLE) {
            return false;
        }
        for (MolAtom a : new MolAtom[] {b.atom1, b.atom2}) {
            if (a.bonds.size() + a.implicitH < 2 || a.bonds.size() + a.implicitH > 3) {
                return false;
            }
        }
        return !inRingOfSizeAtMost(b, 7);
    }

    private boolean inRingOfSizeAtMost(MolBond b, int size) {
        // breadth-first search from atom1 to atom2 without using the bond itself
        List<MolAtom> level = new ArrayList<MolAtom>();
        List<MolAtom> seen = new ArrayList<MolAtom>();
        level.add(b.atom1);
        seen.add(b.atom1);
        for (int depth = 1; depth < size && !level.isEmpty(); depth++) {
            List<MolAtom> next = new ArrayList<MolAtom>();
            for (MolAtom a : level) {
                for (MolBond c : a.bonds) {
                    if (c == b) {
                        continue;
                    }
                    MolAtom o = c.getOtherAtom(a);
                    if (o == b.atom2) {
                        return true;
                    }
                    if (!seen.contains(o)) {
                        seen.add(o);
                        next.add(o);
                    }
                }
            }
            level = next;
        }
        return false;
    }

    /**
     * Cis/trans value of the double bond: its stereo bits (0x1c0), 64 cis or 128 trans read against the reference
     * ligands (see MolBond), 256 or 192 unspecified, 0 where none is set.
     */
    public int getStereo2(MolBond b) {
        return b.getFlags() & 0x1c0;
    }
}
