/*
 * Drains a reaction enumerator and merges all its results into one reaction, with the given
 * reactants on one side and every distinct product on the other. The reaction maps from each
 * result are merged into one map. The fused reaction takes an ID derived from the first product's
 * ID, plus the selected reactant properties. setOptions must be called before setReactants, which
 * reads the options.
 */
package beldetia.reaction;

import beldetia.marvin.io.MPropHandler;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;

/**
 * Fuses all results of a reaction enumerator into a single reaction with the distinct products.
 *
 */
class FusedReactionEnumerator implements ReactionResultEnumerator {

	private ReactionResultEnumerator reactIterator = null;
	private Molecule[] reactants = null;
	private ReactorOptions options = null;
	private Properties reactantProperties = null;
	private Map<MolAtom, AtomIdentifier> reactionMap;

	public FusedReactionEnumerator(ReactionResultEnumerator reactIterator) {
		this.reactIterator = reactIterator;
	}

	@Override
	public void setReactants(Molecule[] reactants) throws ReactionException {
		this.reactants = reactants;
		reactIterator.setReactants(reactants);
		if (options.getReactantPropertiesToCopy() != null) {
			reactantProperties = ReactionUtil.getSelectedMoleculeProperties(reactants, options.isCopyAllReactantProperties(),
					options.getReactantPropertiesToCopy(), options.getTargetProperties());
		}
	}

	@Override
	public Molecule[] react() throws ReactionException {
		reactionMap = new LinkedHashMap<MolAtom, AtomIdentifier>(); 
		ArrayList<Molecule[]> resultList = new ArrayList<Molecule[]>();
		Molecule[] result = null;
		// Later results overwrite map entries that have the same atom key.
		while ( (result = reactIterator.react()) != null ) {
			resultList.add(result);
			reactionMap.putAll(reactIterator.getReactionMap());
		}
		return !resultList.isEmpty() ? createFusedReactionOutput(reactants, resultList, getProductIDProperyNames(), reactantProperties) : null;
	}

	@Override
	public void setOptions(ReactorOptions options) {
		this.options = options;
		reactIterator.setOptions(options);
	}

	/**
	 * Uses the product ID properties when they are set, otherwise the reactant ID properties.
	 */
	private String[] getProductIDProperyNames() {
		return (options != null && options.getProductIDProps() != null) ? options.getProductIDProps() : options.getReactantIDProps();
	}

	private static Molecule[] createFusedReactionOutput(Molecule[] reactants, ArrayList<Molecule[]> productSetList,
			String[] productIDProperyNames, Properties reactantProperties) {
		// Groups products by position: slot i collects the i-th product of every set and grows to
		// the length of the longest set. The distinct products therefore come ordered first by
		// position and then by result order.
		ArrayList<ArrayList<Molecule>> indexedProductLists = new ArrayList<ArrayList<Molecule>>();

		for (Molecule[] products : productSetList) {
			for (int i=0; i<products.length; i++) {
				if (indexedProductLists.size() <= i) {
					indexedProductLists.add(i, new ArrayList<Molecule>());
				}
				indexedProductLists.get(i).add(products[i]);
			}
		}

		// EqualableMolecule decides which products count as equal; the LinkedHashSet keeps the
		// first of each in insertion order.
		LinkedHashSet<EqualableMolecule> productFilter = new LinkedHashSet<EqualableMolecule>();
		for (ArrayList<Molecule> productNList : indexedProductLists) {
			for (Molecule product : productNList) {
				productFilter.add(new EqualableMolecule(product));
			}
		}

		// Reached only when every product set is empty.
		if (productFilter.isEmpty()) {
			return null;
		}

		Molecule[] allProducts = new Molecule[productFilter.size()];
		int i = 0;
		for (EqualableMolecule emol : productFilter) {
			allProducts[i++] = emol.getMolecule();
		}

		RxnMolecule fusedReaction = ReactionUtil.createReactionMolecule(reactants, allProducts, null, false);

		if (productIDProperyNames != null) {
			String idProperyName = productIDProperyNames[0];
			String productID = MPropHandler.convertToString(allProducts[0].properties(), idProperyName);
			fusedReaction.setProperty(idProperyName, convertProductIDtoFusedReactionID(productID));
		}

		ReactionUtil.setProperties(fusedReaction, reactantProperties);
		return new Molecule[] {fusedReaction};
	}
	
	/**
	 * Drops the last ':' and what follows it, so "abc:2" becomes "abc"; an ID without ':' makes
	 * substring throw.
	 */
	private static String convertProductIDtoFusedReactionID(String productID) {
		return productID.substring(0, productID.lastIndexOf(':'));
	}
	
	@Override
	public Map<MolAtom, AtomIdentifier> getReactionMap() {
		// Returns a copy of the map built by the last react call, so react must run first.
		return new LinkedHashMap<MolAtom, AtomIdentifier>(reactionMap);
	}

}
