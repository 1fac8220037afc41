package beldetia.reaction;

import beldetia.standardizer.Standardizer;
import beldetia.util.MolFilter;
import beldetia.util.iterator.MoleculeIterator;

/**
 * Creates the appropriate ReactantSetEnumeration regarding to the options.
 * Modes of enumeration:
 * 
 * <ul> 
 * <li>Sequential: in this case enumeration iterates over an ordered list 
 * of molecule lists.</li> 
 * <li>Combinatorial: here Molecules from the input lists are enumerated 
 * in all possible ways.</li>          
 * <li>Single file: all reactants are read from a single input.</li>
 * </ul>
 */
class ReactantSetEnumeratorFactory {
	/**
	 * Only MODE_COMBINATORIAL is tested below. Single-file enumeration is chosen by the shape of
	 * the input, not by this mode.
	 */
	public static final int MODE_SEQUENTIAL = 0;
	public static final int MODE_COMBINATORIAL = 1;
	public static final int MODE_SINGLE_FILE = 2;

	/**
	 * Creates a particular reactant set enumerator given by the <code>mode</code> argument.
	 * @param reactants the list of molecule lists to enumerate in all possible ways.
	 * @param mode enumeration mode
	 * @param filters a MolFilter array to optimize the enumeration 
	 * @return a proper enumerator to a reactant set.
	 */
	public static ReactantSetEnumeration createReactantSetEnumerator(MoleculeIterator[] reactants, int numberOfReactants, int mode, MolFilter[] filters, Standardizer standard, String tmpfileFormat, double maxMemorySize, boolean ignoreError) {
		// a single input providing several reactants needs
		// a special reactant set enumerator
		if (numberOfReactants != 0 && reactants.length == 1 && numberOfReactants != (reactants.length)) {
			return createSingleFileReactantSetEnumerator(reactants, numberOfReactants);
		} else {
			if (mode == MODE_COMBINATORIAL) {
				return createCombinatorialModeReactantSetEnumerator(reactants, filters, standard, tmpfileFormat, maxMemorySize, ignoreError);
			} else {//MODE_SEQUENTIAL
				return createSequentialModeReactantSetEnumerator(reactants, ignoreError);
			}
		}
	}
	
	/**
	 * Creates a combinatorial reactant set enumerator
	 * @param reactants the list of molecule lists to enumerate in all possible ways.
	 * @param filters a list of MolFilter to preselect molecules from input lists.
	 * @return a combinatorial enumerator to a reactant set.
	 */
	public static ReactantSetEnumeration createCombinatorialModeReactantSetEnumerator(MoleculeIterator[] reactants, MolFilter[] filters, Standardizer standard, String tmpfileFormat, double maxMemorySize, boolean ignoreError) {
		// Filters, standardizer, temporary file format and memory limit are used only by this
		// mode.
		return new CombinatorialModeReactantSetEnumerator(reactants, filters, standard, tmpfileFormat, maxMemorySize, ignoreError);
	}
	
	/**
	 * Creates a sequential reactant set enumerator
	 * @param reactants the list of molecule lists to enumerate in a sequential way.
	 * @return a sequential enumerator to a reactant set.
	 */
	public static ReactantSetEnumeration createSequentialModeReactantSetEnumerator(MoleculeIterator[] reactants, boolean ignoreError) {
		return new SequentialModeReactantSetEnumerator(reactants, ignoreError);
	}
	
	/**
	 * Creates a single file reactant set enumerator
	 * @param reactants the list of molecule lists to enumerate in a Single File way.
	 * @return a single file enumerator to a reactant set.
	 */
	public static ReactantSetEnumeration createSingleFileReactantSetEnumerator(MoleculeIterator[] reactants, int numberOfReactants) {
		// ignoreError is not passed to this enumerator.
		return new SingleFileReactantSetEnumerator(reactants, numberOfReactants);
	}
}
