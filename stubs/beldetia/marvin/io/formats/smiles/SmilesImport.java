// Stands in for the maker's toolkit class beldetia.marvin.io.formats.smiles.SmilesImport, written from its
// callers (only fixCisInSmallRings is used).
package beldetia.marvin.io.formats.smiles;

import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

public class SmilesImport {
    private SmilesImport() {
    }

    /** Removes the cis/trans marks of double bonds that cannot carry one, such as those in small rings. */
    public static void fixCisInSmallRings(Molecule m) {
        for (int i = 0; i < m.getBondCount(); i++) {
            MolBond b = m.getBond(i);
            if (b.getType() == MolBond.DOUBLE && (b.getFlags() & 0x1c0) != 0 && !m.canBeCT(b)) {
                b.setFlags(0, 0x1c0);
            }
        }
    }
}
