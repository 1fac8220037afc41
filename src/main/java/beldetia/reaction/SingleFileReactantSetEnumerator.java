package beldetia.reaction;

import beldetia.struc.Molecule;
import beldetia.util.iterator.MoleculeIterator;

/**
 * Enumerates a single reactant set, read from one iterator that holds all the reactants.
 */
class SingleFileReactantSetEnumerator implements ReactantSetEnumeration {

	private Molecule[] nextMols;

	private double progress = 0.0;

	/**
	 * @param reactantIterators
	 *            iterators of the reactants
	 * @param numberOfReactants
	 *            number of reactants associated with the reaction entry containing the current reactant set
	 */
	public SingleFileReactantSetEnumerator(MoleculeIterator[] reactantIterators, int numberOfReactants) {
		// Only fills a set when there is exactly one iterator and more than one reactant. With 0
		// or 1 reactants hasNext is false from the start. A negative count makes the array
		// allocation throw.
		if (numberOfReactants != 0 && reactantIterators.length == 1 && numberOfReactants != reactantIterators.length) {
			nextMols = new Molecule[numberOfReactants];
			for (int count = 0; count < numberOfReactants; count++) {
				if (reactantIterators[0].hasNext()) {
					nextMols[count] = reactantIterators[0].next();
				} else { // fewer molecules than reactants: no reactant set
					// Example: 3 reactants but only 2 molecules give no set. The molecules already
					// read are consumed anyway.
					nextMols = null;
					break;
				}
			}
		}
	}

	/**
	 * @see beldetia.reaction.ReactantSetEnumeration#hasNext()
	 */
	@Override
	public boolean hasNext() {
		return nextMols != null;
	}

	/**
	 * @see beldetia.reaction.ReactantSetEnumeration#next()
	 */
	@Override
	public Molecule[] next() {
		// At most one set is ever returned, and progress jumps from 0.0 to 1.0 on that call.
		Molecule[] mols = nextMols;
		nextMols = null;
		progress = 1.0;
		return mols;
	}

	/**
	 * @see beldetia.reaction.ReactantSetEnumeration#getProgress()
	 */
	@Override
	public double getProgress() {
		return progress;
	}

	@Deprecated
	Throwable getThrowable() {
		return null;
	}

}
