// Stands in for the maker's toolkit class beldetia.struc.sgroup.SgroupAtom (the pseudo atom, atomic number 135,
// of a contracted superatom Sgroup), written from its callers. A plain stand-in: nothing here creates superatoms.
package beldetia.struc.sgroup;

import beldetia.struc.MolAtom;

public class SgroupAtom extends MolAtom {
    private static final long serialVersionUID = 1L;

    private final SuperatomSgroup sgroup;

    SgroupAtom(SuperatomSgroup sgroup) {
        super(135);
        this.sgroup = sgroup;
    }

    public SuperatomSgroup getSgroup() {
        return sgroup;
    }
}
