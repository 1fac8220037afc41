/*
 * Wraps another result enumerator to run a reaction repeatedly, feeding a product back in as the
 * reactant whose ratio is 1. The smallest other ratio sets the number of rounds; when it is 0,
 * rounds continue until nothing more reacts. setOptions must come before react, since init reads
 * the ratio then, and setReactants passes the reactants down and drops cached results. The first
 * react call computes every result set at once, then each call returns the next one together with
 * the atom maps touching its molecules. Without a ratio, or with one round, calls go straight to
 * the wrapped enumerator.
 */
package beldetia.reaction;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

/**
 * Filters out matching reactants according to reactant ratio.
 * 
 * <p>The reactant with ratio 1 is replaced by the product of the previous reaction step
 * and the reaction is repeated until the smallest other ratio is reached (or, for ratio 0,
 * until no more products are formed).</p>
 */
class ReactantRatioHandlerEnumerator implements ReactionResultEnumerator {
	/**
	 * Keeps result arrays in insertion order and drops any that EqualableMoleculeArray treats as
	 * equal, so a set reached by two paths is returned once.
	 */
	private static class FilteredMoleculeArrayContainer {
		private final LinkedHashSet<EqualableMoleculeArray> container = new LinkedHashSet<EqualableMoleculeArray>();

		public void add(Molecule[] mols) {
			container.add(new EqualableMoleculeArray(mols));
		}

		public void addAll(Collection<Molecule[]> coll) {
			for (Molecule[] molecules : coll) {
				add(molecules);
			}
		}

		public ArrayList<Molecule[]> asList() {
			ArrayList<Molecule[]> list = new ArrayList<Molecule[]>();
			Iterator<EqualableMoleculeArray> iterator = container.iterator();
			while (iterator.hasNext()) {
				list.add(iterator.next().getMoleculeArray());
			}
			return list;
		}
	}

	private ReactionResultEnumerator reactIterator = null;
	private boolean initialized = false;
	private boolean skipThisReactIterator = false;
	private ReactorOptions options = null;
	private Molecule[] reactants = null;
	/**
	 * All result sets for the current reactants; null until the first react call after
	 * setReactants.
	 */
	private ArrayList<Molecule[]> productSets = null;
	private Iterator<Molecule[]> productSetsIterator = null;
	private int[] ratio = null;
	/**
	 * Position of the reactant replaced by a product in each round; the product taken is the one
	 * at fixedProductIndex.
	 */
	private int fixedReactantIndex = -1;
	private final int fixedProductIndex = 0;
	/**
	 * Number of reaction rounds; 0 means repeat until no products form.
	 */
	private int surplus = -1;
	private Map<MolAtom, AtomIdentifier> reactionMap;
	/**
	 * Atom map of each single reaction run, used to pick the maps that belong to the set returned
	 * by react.
	 */
	private final ArrayList<Map<MolAtom, AtomIdentifier>> productSetMaps = new ArrayList<Map<MolAtom, AtomIdentifier>>();
	
	public ReactantRatioHandlerEnumerator(ReactionResultEnumerator reactIterator) {
		this.reactIterator = reactIterator;
	}

	public void setReactants(Molecule[] reactants) throws ReactionException {
		this.reactants = reactants;
		reactIterator.setReactants(reactants);
		reset();
	}
	
	public Molecule[] react() throws ReactionException {
		// A fresh map on each call, so getReactionMap reports only the most recently returned set.
		this.reactionMap = new LinkedHashMap<MolAtom, AtomIdentifier>();
		init();
		if (skipThisReactIterator) {
			Molecule[] result = reactIterator.react();
			reactionMap.putAll(reactIterator.getReactionMap());
			return result;
		}
		if (productSets == null) {
			productSetMaps.clear();
			productSets = reactRatio();
			productSetsIterator = productSets.iterator();
			// reactRatio filled the map from every run; it is cleared so that only the maps of the
			// returned set are added below.
			reactionMap.clear();
		}
		Molecule[] result = productSetsIterator.hasNext() ? productSetsIterator.next() : null;
		for (int i = 0; result != null && i < result.length; i++) { // the maps of the returned product set only
			for (Map<MolAtom, AtomIdentifier> map : productSetMaps) {
				// A map belongs to the returned set when any of its keys is an atom of one of its
				// molecules.
				if (!Collections.disjoint(map.keySet(), Arrays.asList(result[i].getAtomArray()))) {
					reactionMap.putAll(map);
				}
			}
		}
		return result;
	}

	public void setOptions(ReactorOptions options) {
		this.options = options;
		reactIterator.setOptions(options);
	}

	private void init() throws ReactionException {
		if (!initialized) {
			ratio = options.getRatio();
			if (ratio == null) {
				skipThisReactIterator = true;
				return;
			}
			// Example: ratio {1, 3, 2} gives reactant index 0 and two rounds; {2, 1} gives index 1
			// and two rounds. list.remove drops the first value 1 as an object, not by index.
			if (ratio.length == 1) {
				fixedReactantIndex = 0;
				surplus = ratio[0];
			} else {
				Integer[] ratioI = new Integer[ratio.length];
				for (int i = 0; i < ratio.length; i++) {
					ratioI[i] = ratio[i];
				}
				ArrayList<Integer> list = new ArrayList<Integer>(Arrays.asList(ratioI));
				Integer ratio = 1;
				fixedReactantIndex = list.indexOf(ratio);
				list.remove(ratio);
				surplus = Collections.min(list);
			}
			// One round is a plain reaction, so the wrapped enumerator is used directly.
			if (surplus == 1) {
				skipThisReactIterator = true;
			}

			// Without a ratio of 1 there is no reactant to replace, so enumeration stops with an
			// error.
			if (fixedReactantIndex == -1) {
				throw new ReactionException("One of the reactant ratios should be 1.");
			}

			initialized = true;
		}
	}

	private void reset() {
		productSets = null;
		productSetsIterator = null;
	}

	/**
	 * Example with surplus 3: the first round gives P1, the loop reacts P1 into P2 and P2 into P3,
	 * each time keeping as leaves the sets that formed nothing, and finally P3 is added. reactAll
	 * removes reacting sets from its input list, so only dead ends and last-round sets become
	 * results.
	 */
	private ArrayList<Molecule[]> reactRatio() throws ReactionException {
		if (surplus < 0) {
			return new ArrayList<Molecule[]>();
		}
		ArrayList<Molecule[]> productSets = new ArrayList<Molecule[]>();
		ArrayList<Molecule[]> prevProductSets = new ArrayList<Molecule[]>();
		FilteredMoleculeArrayContainer leafs = new FilteredMoleculeArrayContainer();
		int count = 0;		
		productSets = reactAll(reactIterator, reactants);
		if (productSets.isEmpty()) {
			return new ArrayList<Molecule[]>();	
		} else {
			count++;
		}
		while (count < surplus || surplus == 0) {
			prevProductSets = productSets;
			productSets = reactAll(prevProductSets);
			leafs.addAll(prevProductSets);
			if (productSets.isEmpty()) {
				break;
			}
			count++;
		}
		leafs.addAll(productSets);
		// For reaction output, the intermediate reactant is swapped back for the original
		// reactants.
		if (options.getResultType() == Reactor.REACTION_OUTPUT) {
			return replaceReactantsInReactionOutput(leafs.asList(), reactants);
		} else {
			return leafs.asList();
		}
	}

	/**
	 * Modifies its argument: each set that yields products is removed, leaving only those that did
	 * not react.
	 */
	private ArrayList<Molecule[]> reactAll(ArrayList<Molecule[]> moleculeSets) throws ReactionException {
		ArrayList<Molecule[]> allProductSets = new ArrayList<Molecule[]>();
		for (Iterator<Molecule[]> iterator = moleculeSets.iterator();iterator.hasNext();) {
			Molecule[] reactants = createNextReactantSet(this.reactants, iterator.next());
			ArrayList<Molecule[]> productSets = reactAll(reactIterator, reactants);
			if (!productSets.isEmpty()) {
				allProductSets.addAll(productSets);
				iterator.remove();
			}
		}
		return allProductSets;
	}

	/**
	 * Runs the enumerator to exhaustion, recording each run's atom map; an atom already mapped
	 * during this react call throws IllegalStateException.
	 */
	private ArrayList<Molecule[]> reactAll(ReactionResultEnumerator enumerator, Molecule[] reactants) throws ReactionException {
		ArrayList<Molecule[]> productList = new ArrayList<Molecule[]>();
		enumerator.setReactants(reactants);
		Molecule[] products = null;
		while ((products = enumerator.react()) != null) {
			//sanity check: no atom may be mapped twice
			Map<MolAtom, AtomIdentifier> idMap = reactIterator.getReactionMap();
			for (MolAtom atom : idMap.keySet()) {
				if (reactionMap.containsKey(atom)) {
					throw new IllegalStateException();
				}
			}
			reactionMap.putAll(enumerator.getReactionMap());
			productSetMaps.add(enumerator.getReactionMap());
			productList.add(products);
		}
		return productList;
	}      

	/**
	 * Copies the original reactants and puts the first product at the fixed reactant position;
	 * when that is a single reaction molecule, its first product is used instead.
	 */
	private Molecule[] createNextReactantSet(Molecule[] reactants, Molecule[] products) {
		Molecule[] nextReactans = ReactionUtil.cloneMoleculeArray(reactants);
		if (products != null && products.length == 1 &&
				products[fixedProductIndex] instanceof RxnMolecule) {
			nextReactans[fixedReactantIndex] =
					((RxnMolecule) products[fixedProductIndex]).getProduct(fixedProductIndex);
		} else {
			nextReactans[fixedReactantIndex] = products[fixedProductIndex];
		}
		return nextReactans;
	}

	/**
	 * The last reaction molecule in a set decides, and sets without one stay as they are; the list
	 * is updated in place and returned.
	 */
	private static ArrayList<Molecule[]> replaceReactantsInReactionOutput(
			ArrayList<Molecule[]> productSets,
			Molecule[] reactants) {
		for (int i = 0; i < productSets.size(); i++) {
			Molecule[] products = productSets.get(i);
			Molecule rxn = null;
			for (Molecule product : products) {
				if (product.isReaction()) {
					rxn = ReactionUtil.createReactionMolecule(
	    					ReactionUtil.cloneMoleculeArray(reactants),
	    					((RxnMolecule) product).getProducts(),
	  	                    null,
	  	                  false);
				}
			}
			if (rxn != null) {
				productSets.set(i, new Molecule[] {rxn});
			}
		}

		return productSets;
	}

	/**
	 * Returns a copy, so callers cannot change the collected map.
	 */
	public Map<MolAtom, AtomIdentifier> getReactionMap() {
		return new LinkedHashMap<MolAtom, AtomIdentifier>(reactionMap);
	}
}
