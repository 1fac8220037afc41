// Stands in for the maker's toolkit class beldetia.struc.RgMolecule (R-group molecule), written from its
// callers: only tested with instanceof; nothing here creates one.
package beldetia.struc;

public class RgMolecule extends Molecule {
    private static final long serialVersionUID = 1L;
}
