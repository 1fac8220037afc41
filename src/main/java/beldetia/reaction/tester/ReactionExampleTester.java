package beldetia.reaction.tester;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.reaction.EqualableMolecule;
import beldetia.reaction.ReactionException;
import beldetia.reaction.ReactionUtil;
import beldetia.reaction.Reactor;
import beldetia.reaction.ReactorUtil;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import beldetia.util.iterator.MoleculeIterator;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * This class provides methods for testing reaction examples.
 */
public class ReactionExampleTester {

	/** Name of the property storing the reaction example. */
	public static final String EXAMPLE_PROPERTY_NAME = "EXAMPLE";

	/**
	 * Use this name when a name is needed, but the reaction has no name.
	 */
	private static final String DEFAULT_REACTION_NAME = "Unnamed reaction";

	/**
	 * Formats used to print expected and calculated reactions in failure reports.
	 */
	private static final String[] FORMATS = { "cxsmiles", "cxsmarts", "mrv" };

	private static final String TEST_REPORT_SEPARATOR = "\n\n==========\n\n";

	/**
	 * The constant hash code puts every instance in one bucket, so HashSet membership is decided
	 * only by the inherited equals.
	 */
	private static class EqualedMolecule extends EqualableMolecule {
		private static final long serialVersionUID = 1L;

		public EqualedMolecule(Molecule mol) {
			super(mol);
		}

		/**
		 * Constant hash code. This class is used in sets to ignore duplicate molecules.
		 */
		@Override
		public int hashCode() {
			return 1;
		}

	}

	/**
	 * Products compared as a set: order and repeated equal molecules are ignored. For example,
	 * products A, A, B match A, B.
	 */
	private static class EqualedMoleculeList {
		private final Set<EqualedMolecule> productGroupSet = new HashSet<EqualedMolecule>();

		public EqualedMoleculeList(Molecule[] products) {
			List<Molecule> productList = Arrays.asList(products);
			Iterator<Molecule> it = productList.iterator();
			while (it.hasNext()) {
				Molecule product = it.next();
				productGroupSet.add(new EqualedMolecule(product));
			}
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == this) {
				return true;
			}
			if (!(obj instanceof EqualedMoleculeList)) {
				return false;
			}

			final EqualedMoleculeList other = (EqualedMoleculeList) obj;

			// HashSet equality means the same size and every element of one is contained in the
			// other.
			return productGroupSet.equals(other.productGroupSet);
		}

		@Override
		public String toString() {
			return productGroupSet.toString();
		}

	}

	/**
	 * Test examples for each reaction in the {@code MoleculeIterator}. Skip example reactions marked as disabled
	 * (marked by property {@code "enabled"} with a value other than {@code "true"}, check is case insensitive.). This
	 * method reports an error on a reaction without any example.
	 * 
	 * @param iterator
	 *            molecule iterator containing the reactions to test
	 * @return String representation of test errors, or
	 *         <p>
	 *         "All tests completed successfully." if no errors found
	 */
	public static String testReactionExamples(MoleculeIterator iterator) {
		StringBuilder sb = new StringBuilder();

		while (iterator.hasNext()) {
			String testReport = null; // iterator.hasNext() may return true,
										// even though next() would throw a
										// RuntimeException

			try {
				testReport = testReactionExamples(iterator.next());
			} catch (NoSuchElementException e) {
				testReport = "Cannot read reaction.";
			}

			// A null report means the reaction passed and success is not being reported.
			if (testReport != null) {
				sb.append(testReport);
				sb.append(TEST_REPORT_SEPARATOR);
			}
		}

		// Removes the separator after the last report. An empty builder means every reaction
		// returned null.
		return sb.length() != 0 ? sb.delete(sb.lastIndexOf(TEST_REPORT_SEPARATOR), sb.length()).toString()
				: "All tests completed successfully.";
	}

	/**
	 * Test examples of a reaction. This methods enumerates the example reactions and compares them to the product
	 * calculated by the Reactor based on the reaction and their reactants. The examples are searched in the "EXAMPLE"
	 * property of the reaction. This method shall report an error on missing examples. This method always reports test
	 * errors but no successful tests.
	 * 
	 * @param reaction
	 *            reaction to test
	 * 
	 * @return null or String representation of test errors
	 */
	public static String testReactionExamples(Molecule reaction) {
		return testReactionExamples(reaction, EXAMPLE_PROPERTY_NAME, true, false);
	}

	/**
	 * Test examples of a reaction. This methods enumerates the example reactions and compares them to the product
	 * calculated by the Reactor based on the reaction and their reactants. The examples are searched in the "EXAMPLE"
	 * property of the reaction. This method shall report an error on missing examples. This method can report successful
	 * tests.
	 * 
	 * @param reaction
	 *            reaction to test
	 * @param reportAlways
	 *            report even if successful
	 * 
	 * @return null or String representation of test errors or success report
	 */
	public static String testReactionExamples(Molecule reaction, boolean reportAlways) {
		return testReactionExamples(reaction, EXAMPLE_PROPERTY_NAME, true, reportAlways);
	}

	/**
	 * Test examples of a reaction. This methods enumerates the example reactions and compares them to the product
	 * calculated by the Reactor based on the reaction and their reactants. The examples are searched in the "EXAMPLE"
	 * property of the reaction. This method can report successful tests.
	 * 
	 * @param reaction
	 *            reaction to test
	 * 
	 * @param errorOnMissing
	 *            report an error on missing examples
	 * 
	 * @param reportAlways
	 *            report even if successful
	 * 
	 * @return null or String representation of test errors
	 */
	public static String testReactionExamples(Molecule reaction, boolean errorOnMissing, boolean reportAlways) {
		return testReactionExamples(reaction, EXAMPLE_PROPERTY_NAME, errorOnMissing, reportAlways);
	}

	/**
	 * Test examples of a reaction. This methods enumerates the example reactions and compares them to the product
	 * calculated by the Reactor based on the reaction and their reactants. Examples are searched described as properties
	 * passed as argument. This method can report successful tests and it can alter error reporting on missing examples.
	 * 
	 * @param reaction
	 *            reaction to test
	 * 
	 * @param exampleProperty
	 *            name of the property storing the reaction example
	 * 
	 * @param errorOnMissing
	 *            report an error on missing examples
	 * 
	 * @param reportAlways
	 *            report even if successful
	 * 
	 * @return null or String representation of test errors
	 */
	public static String testReactionExamples(Molecule reaction, String exampleProperty, boolean errorOnMissing,
			boolean reportAlways) {
		String reactionName = ReactorUtil.getMoleculeProperty(reaction, "NAME") == null ? DEFAULT_REACTION_NAME
				: ReactorUtil.getMoleculeProperty(reaction, "NAME");

		List<RxnMolecule> exampleReactions = null;

		try {
			exampleReactions = getExampleReactions(reaction, exampleProperty);
		} catch (MolFormatException e) {
			return reactionName + ": example reaction is in a format that cannot be read.";
		} catch (IOException e) {
			return reactionName + ": I/O error occurred while reading example reactions.";
		}

		return testReactionExamples(reaction, exampleReactions, errorOnMissing, reportAlways);
	}

	/**
	 * Test examples of a reaction. This methods compares the examples to the product calculated by the Reactor based on
	 * the reaction and their reactants. This method can report successful tests and it can alter error reporting on
	 * missing examples.
	 * 
	 * @param reaction
	 *            reaction to test
	 * @param exampleReactions
	 *            examples of the reaction
	 * @param errorOnMissing
	 *            report an error on missing examples
	 * @param reportAlways
	 *            report even if successful
	 * 
	 * @return null or String representation of test errors
	 */
	public static String testReactionExamples(Molecule reaction, List<RxnMolecule> exampleReactions,
			boolean errorOnMissing, boolean reportAlways) {
		String reactionName = ReactorUtil.getMoleculeProperty(reaction, "NAME") == null ? DEFAULT_REACTION_NAME
				: ReactorUtil.getMoleculeProperty(reaction, "NAME");
		if (!reaction.isReaction()) {
			return reactionName + ": not a reaction.";
		}

		// An empty list is not an error unless errorOnMissing is set. A null list throws.
		if (exampleReactions.size() == 0) {
			return errorOnMissing ? reactionName + ": reaction has no examples." : null;
		}

		Reactor reactor = new Reactor();
		// Fused output is needed because result[0] is cast to RxnMolecule to read the calculated
		// products.
		reactor.setResultType(Reactor.FUSED_REACTION_OUTPUT);
		reactor.setShowUnsuccessfulReactions(true);

		try {
			// One reactor is set up per reaction and reused; only the reactants change for each
			// example.
			reactor.setReaction(reaction);
		} catch (ReactionException e) {
			return reactionName + ": "
					+ ((e.getMessage() != null && e.getMessage().length() > 0) ? e.getMessage()
							: "error occurred while setting the reaction.");
		}

		StringBuilder sb = new StringBuilder();
		boolean ok = true;
		int count = 0;

		for (RxnMolecule exampleReaction : exampleReactions) {
			// count includes unreadable and disabled entries, so "n/size" in reports is the
			// position in the example list.
			count++;
			if (exampleReaction == null) {
				ok = false;
				sb.append("Error while testing reaction '" + reactionName + "': cannot read example, or not a reaction "
						+ count + "/" + exampleReactions.size() + "\n");
				continue;
			}
			// An example is skipped only when "enabled" is present and not "true" in any case. A
			// missing property means enabled.
			if (ReactorUtil.getMoleculeProperty(exampleReaction, "enabled") != null
					&& !ReactorUtil.getMoleculeProperty(exampleReaction, "enabled").equalsIgnoreCase("true")) {
				continue;
			}

			EqualedMoleculeList exampleProducts = new EqualedMoleculeList(exampleReaction.getProducts());

			try {
				reactor.setReactants(exampleReaction.getReactants());
				Molecule[] result = reactor.react();
				RxnMolecule fusedReaction = (RxnMolecule) result[0];

				EqualedMoleculeList products = new EqualedMoleculeList(fusedReaction.getProducts());

				if (exampleProducts == null || products == null) {
					ok = false;
					sb.append("Error while testing reaction '" + reactionName + "' example " + count + "/"
							+ exampleReactions.size() + "\n" + "Expected:\n"
							+ ReactionUtil.toFormat(exampleReaction, FORMATS) + "\n" + "Calculated:\n"
							+ ReactionUtil.toFormat(fusedReaction, FORMATS) + "\n\n");
				}
				else {
					// Both directions are checked because EqualableMolecule equality may not be
					// symmetric; a match either way passes.
					if (!exampleProducts.equals(products) && !products.equals(exampleProducts)) {
						ok = false;
						sb.append("Error while testing reaction '" + reactionName + "' example " + count + "/"
								+ exampleReactions.size() + "\n" + "Expected:\n"
								+ ReactionUtil.toFormat(exampleReaction, FORMATS) + "\n" + "Calculated:\n"
								+ ReactionUtil.toFormat(fusedReaction, FORMATS) + "\n\n");
					}
				}
			}
			catch (ReactionException e) {
				ok = false;
				sb.append(
						"Error while testing reaction '" + reactionName + "': testing of example " + count + "/"
								+ exampleReactions.size() + " failed. " + e.getMessage() + "\n");
			}
		}
		// Also true when every example was disabled, so that case counts as success.
		if (ok) {
			return reportAlways ? reactionName + ": test completed successfully." : null;
		}

		// Trim drops the newlines that end each error entry.
		return sb.toString().trim();
	}

	/**
	 * Returns one entry per record read, with null for a record that is not a reaction. An I/O
	 * error while reading adds a single null and stops. A missing or empty property gives an empty
	 * list.
	 */
	private static List<RxnMolecule> getExampleReactions(Molecule mol, String examplePropertyName)
			throws MolFormatException, IOException {
		String examples = ReactorUtil.getMoleculeProperty(mol, examplePropertyName);
		List<RxnMolecule> reactionList = new ArrayList<RxnMolecule>();

		if (examples == null || examples.equals("")) {
			return reactionList;
		}

		// getBytes uses the platform default charset.
		MolImporter importer = new MolImporter(new ByteArrayInputStream(examples.getBytes()));
		Molecule examplerxn = null;

		try {
			while ((examplerxn = importer.read()) != null) {
				RxnMolecule rxn = RxnMolecule.getReaction(examplerxn);
				if (rxn != null) {
					reactionList.add(rxn);
				}
				else {
					reactionList.add(null);
				}
			}
		}
		catch (IOException e) {
			reactionList.add(null);
		}

		return reactionList;
	}

}
