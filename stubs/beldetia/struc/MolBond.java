// Stands in for the maker's toolkit class beldetia.struc.MolBond, written from its callers.
package beldetia.struc;

import java.io.Serializable;
import java.util.Collections;
import java.util.Set;

/**
 * A bond. The low 4 bits of the flags are the type: 1 single, 2 double, 3 triple, 4 aromatic,
 * and the query types 0 any, 5 single or double, 6 single or aromatic, 7 double or aromatic.
 * Bits 6-8 (0x1c0) hold the double bond stereo: 64 cis, 128 trans, read against the reference ligand of each
 * atom (its ligand of lowest atom index, a hydrogen counting as the highest), 256 or 192 unspecified.
 * Bits 4-5 (48) hold the wedge, bits 12-15 the reacting centre.
 */
public class MolBond implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final int SINGLE = 1;
    public static final int DOUBLE = 2;
    public static final int AROMATIC = 4;

    static final int CIS = 64;
    static final int TRANS = 128;

    MolAtom atom1;
    MolAtom atom2;
    int flags = SINGLE;
    MoleculeGraph parent;

    public MolBond(MolAtom a1, MolAtom a2) {
        atom1 = a1;
        atom2 = a2;
    }

    public int getType() {
        return flags & 0xf;
    }

    public void setType(int t) {
        flags = (flags & ~0xf) | (t & 0xf);
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int f) {
        flags = f;
    }

    public void setFlags(int f, int mask) {
        flags = (flags & ~mask) | (f & mask);
    }

    public MolAtom getAtom1() {
        return atom1;
    }

    public MolAtom getAtom2() {
        return atom2;
    }

    public MolAtom getOtherAtom(MolAtom a) {
        return a == atom1 ? atom2 : atom1;
    }

    public MoleculeGraph getParent() {
        return parent;
    }

    /** Bond properties are not kept by this stand-in: always none. */
    public int propertyCount() {
        return 0;
    }

    public Set<String> propertyKeySet() {
        return Collections.emptySet();
    }

    public Object getProperty(String key) {
        return null;
    }

    public boolean isQuery() {
        int t = getType();
        return t == 0 || t >= 5;
    }

    /** Exchanges the two atoms of the bond. */
    public void swap() {
        MolAtom a = atom1;
        atom1 = atom2;
        atom2 = a;
    }

    /** Sets the double bond stereo bits (0x1c0) of the flags, cis (64) or trans (128) read against a1 and a2. */
    public void setStereo2Flags(MolAtom a1, MolAtom a2, int flags) {
        setFlags(relative(a1, a2, flags & 0x1c0), 0x1c0);
    }

    /**
     * Turns a cis/trans value read against the ligands a1 and a2 (one at each atom) into the value read against the
     * reference ligands, and back; other values stay as they are.
     */
    int relative(MolAtom a1, MolAtom a2, int value) {
        if (value != CIS && value != TRANS || a1 == null || a2 == null) {
            return value;
        }
        boolean flip = false;
        for (MolAtom ligand : new MolAtom[] {a1, a2}) {
            MolAtom end = ligand != atom2 && ligand.getBondTo(atom1) != null ? atom1 : atom2;
            flip ^= reference(end, getOtherAtom(end)) != ligand;
        }
        return flip ? CIS + TRANS - value : value;
    }

    /** The ligand of the atom (other than the atom "other") that the cis/trans bits are read against. */
    static MolAtom reference(MolAtom atom, MolAtom other) {
        for (MolAtom ligand : atom.ligandsByStereoRank()) {
            if (ligand != other) {
                return ligand;
            }
        }
        return null;
    }

    MolBond copy(MolAtom a1, MolAtom a2) {
        MolBond b = new MolBond(a1, a2);
        b.flags = flags;
        return b;
    }
}
