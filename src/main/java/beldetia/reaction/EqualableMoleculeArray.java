/*
 * Wraps each molecule of an array in an EqualableMolecule so that whole arrays compare and hash by
 * structure, element by element and in order, through Arrays.equals and Arrays.hashCode.
 */
package beldetia.reaction;

import beldetia.struc.Molecule;

import java.util.Arrays;

/**
 * Molecule array compared element-wise by structure.
 *
 */
class EqualableMoleculeArray {

    private Molecule[] mols = null;
    private EqualableMolecule[] equalableMols = null;

    public EqualableMoleculeArray(Molecule[] mols) {
        this.mols = mols;
        // A null input leaves both arrays null. Arrays.equals then treats two such wrappers as
        // equal, and Arrays.hashCode gives zero.
        if (mols != null) {
            this.equalableMols = new EqualableMolecule[mols.length];
            for(int i=0; i<mols.length; i++){
                equalableMols[i] = new EqualableMolecule(mols[i]);
            }
        }
    }

    public Molecule[] getMoleculeArray() {
        return mols;
    }

    public boolean equals(Object o) {
        if(o == this){
            return true;
        }
        if(!(o instanceof EqualableMoleculeArray)){
            return false;
        }
        EqualableMoleculeArray other = (EqualableMoleculeArray)o;
        
        return Arrays.equals(equalableMols, other.equalableMols);
    }

    public int hashCode() {
        return Arrays.hashCode(equalableMols);
    }
}
