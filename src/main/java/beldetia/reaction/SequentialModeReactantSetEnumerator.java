package beldetia.reaction;

import beldetia.struc.Molecule;
import beldetia.util.iterator.MoleculeIterator;

/**
 * Aggregates iterators of the reactants into sets, taking the next molecule from each iterator in parallel. An
 * exhausted iterator keeps supplying its last molecule until all iterators are exhausted.
 */
class SequentialModeReactantSetEnumerator implements ReactantSetEnumeration {

	private final MoleculeIterator[] reactantIterators;

	private Molecule[] nextMols;

	/**
	 * @param reactantIterators
	 *            iterators of the reactants
	 * @param ignoreError
	 *            not used
	 */
	public SequentialModeReactantSetEnumerator(MoleculeIterator[] reactantIterators, boolean ignoreError) {
		this.reactantIterators = reactantIterators;
		nextMols = new Molecule[reactantIterators.length];
		next();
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
		if (hasNext()) {
			Molecule[] mols = nextMols;
			nextMols = new Molecule[reactantIterators.length];
			boolean isEndReached = true;
			for (int i = 0; i < reactantIterators.length; i++) {
				isEndReached &= !reactantIterators[i].hasNext();
				if (reactantIterators[i].hasNext()) {
					nextMols[i] = reactantIterators[i].next();
				}
				else {
					nextMols[i] = mols[i];
				}
			}
			if (isEndReached) {
				nextMols = null;
			}
			return mols;
		}
		return null;
	}

	/**
	 * @see beldetia.reaction.ReactantSetEnumeration#getProgress()
	 */
	@Override
	public double getProgress() {
		double min = 1.0;
		for (MoleculeIterator it : reactantIterators) {
			double p = it.estimateProgress();
			min = Math.min(p, min);
		}
		return min;
	}

}
