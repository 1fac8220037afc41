package beldetia.reaction;

import beldetia.struc.Molecule;

import com.beldetia.common.annotations.PublicAPI;

/**
 * Common interface to iterate through reactant sets.
 * 
 * @see CombinatorialModeReactantSetEnumerator
 * @see SequentialModeReactantSetEnumerator
 * @see SingleFileReactantSetEnumerator
 */
@PublicAPI
public interface ReactantSetEnumeration {
	public boolean hasNext();
	public Molecule[] next();
	public double getProgress();
}
