// Stands in for the maker's toolkit class beldetia.struc.sgroup.RepeatingUnitSgroup, written from its callers.
// A plain stand-in: data kept in memory only.
package beldetia.struc.sgroup;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupType;

public class RepeatingUnitSgroup extends Sgroup {
    private static final long serialVersionUID = 1L;

    private boolean flipped;

    /** The second argument (always 2 from the callers) is not used by this stand-in. */
    public RepeatingUnitSgroup(Molecule parent, int x) {
        super(parent, SgroupType.SRU);
    }

    public void setConnectivity(String c) {
        connectivity = c;
    }

    public boolean isFlipped() {
        return flipped;
    }

    public void setFlipped(boolean b) {
        flipped = b;
    }

    public void setSubscript(String s) {
        subscript = s;
    }

    /** Adds an atom to the Sgroup. */
    public void add(MolAtom a) {
        if (!hasAtom(a)) {
            atoms.add(a);
        }
    }

    @Override
    protected Sgroup newInstance(Molecule m) {
        RepeatingUnitSgroup sg = new RepeatingUnitSgroup(m, 2);
        sg.flipped = flipped;
        return sg;
    }
}
