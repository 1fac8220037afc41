/*
 * Produces every combination of one molecule from each reactant input, as a nested loop in which
 * the last input changes fastest. Each input is wrapped in a CachedMoleculeIterator so it can be
 * restarted and read again. When filters are given, each molecule is standardized, then filtered,
 * then cached. The constructor reads the first molecule of each input into nextMols, and each next
 * call returns that set and advances it like an odometer.
 */
package beldetia.reaction;

import beldetia.standardizer.Standardizer;
import beldetia.struc.Molecule;
import beldetia.util.MolFilter;
import beldetia.util.iterator.CachedMoleculeIterator;
import beldetia.util.iterator.FilteredMoleculeIterator;
import beldetia.util.iterator.MoleculeIterator;

import java.util.Arrays;

/**
* Enumerates all combinations of the reactants read from the given iterators.
*/
class CombinatorialModeReactantSetEnumerator implements ReactantSetEnumeration{

	private static final double DEFAULT_RESERVED_MEMORY_SIZE = 64;
	private static final String DEFAULT_CACHE_FORMAT = "mrv";

	private static final String REACTANT_STANDARDIZER_TASK_GROUP_PREFIX = "reactant";

	/**
	 * Each molecule goes to the standardizer, when one is set, before it is returned; the molecule
	 * returned is the same object that was passed to standardize.
	 */
	private static class StandardizedMoleculeIterator implements MoleculeIterator{

		private MoleculeIterator iterator = null;
		private Standardizer standardizer = null;

		public StandardizedMoleculeIterator(MoleculeIterator iterator, Standardizer standardizer) {
			this.iterator = iterator;
			this.standardizer = standardizer;
		}

		@Override
		public boolean hasNext() {
			return iterator.hasNext();
		}

		@Override
		public Molecule next() {
			Molecule next = iterator.next();
			if(standardizer != null){
				standardizer.standardize(next);
			}
			return next;
		}

		@Override
		public double estimateProgress() {
			return iterator.estimateProgress();
		}

		@Override
		@Deprecated
		public Throwable getThrowable() {
			return iterator.getThrowable();
		}

		public void remove() {
			throw new UnsupportedOperationException();
		}

	}

	private static class FilteredCachedMoleculeIterator extends CachedMoleculeIterator{
		public FilteredCachedMoleculeIterator(MoleculeIterator iterator,
				MolFilter filter, Standardizer standardizer, String format,
				double reserveMemorySize) {
			// Because of this chain order, the filter sees standardized molecules and the cache
			// holds only molecules that passed the filter.
			super(new FilteredMoleculeIterator(new StandardizedMoleculeIterator(iterator, standardizer), filter), format, reserveMemorySize);
		}
	}

	private CachedMoleculeIterator[] cachedReactantIterators = null;
	private Molecule[] nextMols = null;

	
	public CombinatorialModeReactantSetEnumerator(MoleculeIterator[] reactantIterators, boolean ignoreError) {
		this(reactantIterators, null, null, DEFAULT_CACHE_FORMAT, DEFAULT_RESERVED_MEMORY_SIZE, ignoreError);		
	}

	CombinatorialModeReactantSetEnumerator(MoleculeIterator[] reactantIterators, MolFilter[] filters, Standardizer standardizer,
			String cacheFormat, double reservedMemorySize, boolean ignoreError) {
		nextMols = new Molecule[reactantIterators.length];
		for(int i=0; i < reactantIterators.length; i++){
			if(cachedReactantIterators == null){
				cachedReactantIterators = new CachedMoleculeIterator[reactantIterators.length];
			}
			if(filters != null){
				cachedReactantIterators[i] = new FilteredCachedMoleculeIterator(reactantIterators[i], filters[i],
						getActiveStandardizer(standardizer, i), cacheFormat, reservedMemorySize);
			}
			else{
				cachedReactantIterators[i] = new CachedMoleculeIterator(reactantIterators[i], cacheFormat, reservedMemorySize);
			}
			if (cachedReactantIterators[i].hasNext()) {
				nextMols[i] = cachedReactantIterators[i].next();
			}
		}
		if (Arrays.asList(nextMols).contains(null)) { // an input without molecules gives no combination
			nextMols = null;
		}
	}

	/**
	 * Builds a new Standardizer for each input whose only active group is named from the input's
	 * 1-based position, so index 0 gives the group reactant1.
	 */
	private Standardizer getActiveStandardizer(Standardizer standardizer, int i) {
		if(standardizer != null){
			Standardizer newStandardizer = new Standardizer(standardizer);
			String group = REACTANT_STANDARDIZER_TASK_GROUP_PREFIX + Integer.toString(i+1);
			newStandardizer.setActiveGroups(new String[]{group});
			return newStandardizer;
		}
		return null;
	}

	public boolean hasNext() {
		return nextMols != null;
	}

	public Molecule[] next() {
		Molecule[] mols = null;
		if (hasNext()) {
			mols = nextMols;

			// A new array is needed because mols goes to the caller; the last slot is always
			// filled below, by a restart or by an advance.
			nextMols = new Molecule[cachedReactantIterators.length];
			for (int i=0; i<cachedReactantIterators.length-1; i++) {
				nextMols[i] = mols[i];
			}

			// Walks from the last input leftward, restarting each exhausted input at its first
			// molecule, then advances the first input that still has one. With inputs A={a1,a2}
			// and B={b1,b2} this gives a1b1, a1b2, a2b1, a2b2; after a2b2 both are exhausted, i
			// reaches -1 and the enumeration ends.
			int i = cachedReactantIterators.length-1;
			while ( i >= 0 && !cachedReactantIterators[i].hasNext() ) {
				cachedReactantIterators[i].restart();
				nextMols[i] = cachedReactantIterators[i--].next();
			}

			if (i != -1) {
				nextMols[i] = cachedReactantIterators[i].next();
			}
			else {
				nextMols = null;
			}
		}

		return mols;
	}

	/**
	 * The first input advances least often, so its progress stands for the whole enumeration.
	 */
	public double getProgress() {
		return cachedReactantIterators[0].estimateProgress();
	}
}
