// Stands in for the maker's toolkit class beldetia.struc.MolBond, written from its callers.
package beldetia.struc;

import java.io.Serializable;
import java.util.Collections;
import java.util.Set;

/**
 * A bond. The low 4 bits of the flags are the type: 1 single, 2 double, 3 triple, 4 aromatic,
 * and the query types 0 any, 5 single or double, 6 single or aromatic, 7 double or aromatic.
 * Bits 6-8 (0x1c0) hold the double bond stereo, bits 4-5 (48) the wedge, bits 12-15 the reacting centre.
 */
public class MolBond implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final int SINGLE = 1;
    public static final int DOUBLE = 2;
    public static final int AROMATIC = 4;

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

    /** Sets the double bond stereo bits (0x1c0) of the flags, read against the ligands a1 and a2. */
    public void setStereo2Flags(MolAtom a1, MolAtom a2, int flags) {
        setFlags(flags, 0x1c0);
    }

    MolBond copy(MolAtom a1, MolAtom a2) {
        MolBond b = new MolBond(a1, a2);
        b.flags = flags;
        return b;
    }
}
