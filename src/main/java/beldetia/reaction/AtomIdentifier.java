package beldetia.reaction;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import com.beldetia.common.annotations.PublicAPI;

/**
 * AtomIdentifier stores the unique identification of a reacted {@link beldetia.struc.MolAtom MolAtom} in a reaction.
 * An AtomIdentifier is unique within a single match.
 *
 */
@PublicAPI
public class AtomIdentifier implements Comparable<AtomIdentifier> {

    /** Index of the molecule in a reactants array */
    private final int moleculeIndex;
    /** Atom index of atom in the molecule specified by moleculeIndex */
    private final int atomIndex;
    /** Index of the mapping in reactionSchema */
    private int reactionSchemaMap;

    /**
     * Creates an identifier from a molecule index and an atom index.
     *
     * @param moleculeIndex is the index of the molecule
     * @param atomIndex is the index of the atom in the molecule referred by the moleculeIndex
     */
    public AtomIdentifier(final int moleculeIndex, final int atomIndex) {
        this.moleculeIndex = moleculeIndex;
        this.atomIndex = atomIndex;
    }

    /**
     * Creates an identifier that also stores the reaction schema map.
     *
     * @param moleculeIndex is the index of the molecule
     * @param atomIndex is the index of the atom in the molecule referred by the moleculeIndex
     * @param reactionSchemaMap is the map (index) of the reactant atom in rxnMol mapping
     */
    public AtomIdentifier(final int moleculeIndex, final int atomIndex, final int reactionSchemaMap) {
        this(moleculeIndex, atomIndex);
        this.reactionSchemaMap = reactionSchemaMap;
    }

    /**
     * Sets the mapping index of this AtomIdentifier.
     *
     * @param mapIndex the map of the reactant atom in the reaction schema
     */
    public void setReactionSchemaMap(final int mapIndex) {
       this.reactionSchemaMap = mapIndex;
    }
    
    /**
     * The moleculeIndex starts with 0 pointing to the first molecule of the array.
     *
     * @return the index of the molecule stored by this {@link AtomIdentifier}
     */
    public int getMoleculeIndex() {
        return moleculeIndex;
    }

    /**
     * The atomIndex starts with 0 pointing to the first atom of the molecule referred by moleculeIndex.
     * @return the atom index of the molecule stored by this {@link AtomIdentifier}
     */
    public int getAtomIndex() {
        return atomIndex;
    }

    /**
     * The map starts with 0 pointing to the first map of the rxnmolecule.
     *
     * @return the map of the reactant atom in rxn pattern.
     */
    public int getReactionSchemaMap() {
        return reactionSchemaMap;
    }

    @Override
    public String toString() {
        return String.format("[Molecule %d, Atom %d, MapIndex %d]",moleculeIndex, atomIndex, reactionSchemaMap);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + atomIndex;
        result = prime * result + moleculeIndex;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        AtomIdentifier other = (AtomIdentifier) obj;
        if (atomIndex != other.atomIndex) {
            return false;
        }
        // identifiers with a negative molecule index never equal another instance
        if (moleculeIndex >= 0 && other.moleculeIndex >= 0) {
            if (moleculeIndex != other.moleculeIndex) {
                return false;
            }
        } else {
            return false;
        }
        return true;
    }


    public MolAtom getAtom(final Molecule[] outputMolecules) {
        return isOrphanAtom() ? null : outputMolecules[moleculeIndex].getAtom(atomIndex);
    }

    @Override
    public int compareTo(final AtomIdentifier other) {
        if(other == null){
            return -1;
        }
        if (other.moleculeIndex != this.moleculeIndex) {
            return this.moleculeIndex - other.moleculeIndex;
        }
        if (other.atomIndex != this.atomIndex) {
            return this.atomIndex - other.atomIndex;
        }
        return 0;
    }

    public boolean isOrphanAtom() {
        return this.moleculeIndex < 0 || this.atomIndex < 0;
    }

    public boolean isVirginAtom(final Molecule[] outputMolecules ) {
        return !(this.isOrphanAtom()) && this.getAtom(outputMolecules).getParent() == null;
    }

    public boolean isExplicitizedHydrogen() {
        return this.moleculeIndex >= 0 && this.atomIndex < 0;
    }
}
