/*
 * Holds one reaction result: an array of product molecules, optional numeric measures, an ID and
 * extra properties, an atom map, and for the reaction variants the reactants too. The static
 * createProductSet factories pick the subtype from the filtering method. The order-sensitive and
 * order-insensitive variants override equals and hashCode using exact structure search, so
 * duplicate results collide in hashed collections; the plain variants keep identity equality.
 * getResultAsMoleculeArray writes the ID and properties onto the output structures, and compareTo
 * orders sets by their measures.
 */
package beldetia.reaction;

import beldetia.formats.MolExporter;
import beldetia.sss.screen.HashCode;
import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.SearchException;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import com.beldetia.search.AromatizationMethod;
import com.beldetia.search.SimpleSearcher;
import com.beldetia.search.SimpleSearcherFactory;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;

/**
 * A set of products with optional measures. Natural ordering is given by the measures,
 * see {@link #compareTo(ProductSet)}.
 */
class ProductSet implements Comparable<ProductSet>, Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Passed as the second argument of every HashCode.getHashCode call here, so both
	 * duplicate-filtering subtypes hash at the same setting.
	 */
	private static final int HASHCODE_RECURSION_LEVEL = 14;
	
	/**
	 * A ReactionSet is a ProductSet that contains reactants as well.
	 * @see ProductSet
	 */
	static class ReactionSet extends ProductSet {
		private static final long serialVersionUID = 1L;
		/**
		 * Reactants of the step; getReaction passes them with the products to
		 * ReactionUtil.createReactionMolecule on each call.
		 */
		protected Molecule[] reactants = null;
		
		private ReactionSet(Molecule[] reactants, Molecule[] products) {
			this(reactants, products, null);
		}
		
		private ReactionSet(Molecule[] reactants, Molecule[] products, double[] measures) {
			super(products, measures);
			this.reactants = reactants;
		}	
		
		public Molecule[] getReactants() {
			return reactants;
		}
		
		public RxnMolecule getReaction() {
			return ReactionUtil.createReactionMolecule(reactants, products, null, false);
		}
		
		protected boolean isReactionSet() {
			return true;
		}
		
		/**
		 * Replaces the product and reactant arrays with clones while keeping shared references
		 * shared: if reactants[0] and reactants[2] are the same object, one clone fills both
		 * slots, and the null check skips slot 2 when the outer loop reaches it.
		 */
		void cloneStructures() {
			super.cloneStructures();
			if (reactants != null) {
				Molecule[] origReactants = reactants;
				reactants = new Molecule[origReactants.length];
				for (int i = 0;i < origReactants.length;i++) {
					if (reactants[i] == null) {
						reactants[i] = origReactants[i].clone();
						//if there are same references then use the clone of
						//the first one in subsequent arrays too
						for (int j = i + 1;j < origReactants.length;j++) {
							if (origReactants[i] == origReactants[j]) {
								reactants[j] = reactants[i];
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * In an order insensitive product set the order of the products do not matter
	 * The type is used for the purpose of duplicate removal. 
	 */
	static class OrderInsensitiveProductSet extends ProductSet {
		private static final long serialVersionUID = 1L;
		/**
		 * Cached hash where 0 means not yet computed, so a set whose real hash is 0 is recomputed
		 * on each call.
		 */
		private int hashcode = 0;
		
		private OrderInsensitiveProductSet(Molecule[] products, double[] measures) {
			super(products, measures);
		}

		public int hashCode() {
			if (hashcode == 0) {
				regenHashCode();
			}

			return hashcode;
		}
		
		/**
		 * Fuses all products into one structure before hashing, so the hash ignores product order;
		 * the fused structure stays in fusedProducts for reuse by equals. With null products the
		 * hash stays 0.
		 */
		private void regenHashCode() {
			if (products != null) {
				//fuse product molecules
				fusedProducts = ReactionUtil.fuseStructures(products);
				hashcode = (new HashCode()).getHashCode(fusedProducts, HASHCODE_RECURSION_LEVEL);
			}
		}
		
		/**
		 * Equality is an exact structure match of the fused products; a SearchException counts as
		 * not equal, so such sets are never merged as duplicates.
		 */
		public boolean equals(Object o) {
			if (o == this) {
				return true;
			}

			if (!(o instanceof OrderInsensitiveProductSet)) {
				return false;
			}

			OrderInsensitiveProductSet other = (OrderInsensitiveProductSet)o;
			try {
				return sameStructuresOrderInsensitiveMatch(other);
			} catch (SearchException e) {
				return false;
			}
		}
		
		/**
		 * Returns false at once on differing product counts, then searches this set's fused
		 * products as target with the other's as query, and any hit means equal. Fusing is cached
		 * on both objects, so the other set's fusedProducts is filled as well.
		 */
		private boolean sameStructuresOrderInsensitiveMatch(ProductSet ps) throws SearchException {
			if (products.length != ps.products.length) {
				return false;
			}
			SimpleSearcher perfectSearcher = initPerfectSearcher();

			//fuse the products on first use and cache the result
			if (fusedProducts == null) {
				fusedProducts = ReactionUtil.fuseStructures(products);
			}
			perfectSearcher.setTarget(fusedProducts);

			if (ps.fusedProducts == null) {
				ps.fusedProducts = ReactionUtil.fuseStructures(ps.products);
			}
			perfectSearcher.setQuery(ps.fusedProducts);
			if (perfectSearcher.findNextHit() == null) {
				return false;
			}

			return true;
		}
	}
	
	/**
	 * A OrderInsensitiveReactionSet is a OrderInsensitiveProductSet that contains reactants as
	 * well.
	 * @see OrderInsensitiveProductSet
	 */
	static class OrderInsensitiveReactionSet extends OrderInsensitiveProductSet {
		private static final long serialVersionUID = 1L;
		/**
		 * Reactants kept beside the order-insensitive products; equality and hashing look only at
		 * products, so two reactions with different reactants but matching products count as
		 * duplicates.
		 */
		protected Molecule[] reactants = null;

		private OrderInsensitiveReactionSet(Molecule[] reactants, Molecule[] products, double[] measures) {
			super(products, measures);
			this.reactants = reactants;
		}

		public Molecule[] getReactants() {
			return reactants;
		}

		public RxnMolecule getReaction() {
			return ReactionUtil.createReactionMolecule(reactants, products, null, false);
		}

		protected boolean isReactionSet() {
			return true;
		}
	}
	
	/**
	 * In an order sensitive product set the order of the products do matter
	 * The type is used for the purpose of duplicate removal. 
	 * Two ProductSet is considered equal (i.e. duplicates) if every i-th product in the ProductSets
	 * is equal.
	 */
	static class OrderSensitiveProductSet extends ProductSet {
		private static final long serialVersionUID = 1L;
		private int hashcode = 0;
		
		private OrderSensitiveProductSet(Molecule[] products, double[] measures) {
			super(products, measures);
		}
		
		public int hashCode() {
			if (hashcode == 0) {
				regenHashCode();
			}

			return hashcode;
		}
		
		/**
		 * Hashes each product separately and combines the values with Arrays.hashCode, which
		 * depends on position, so swapping two products usually changes the hash.
		 */
		private void regenHashCode() {
			int[] productHashcodes = null;
			if (products != null) {
				productHashcodes = new int[products.length];
				for (int i = 0;i < products.length;i++) {
					productHashcodes[i] = (new HashCode()).getHashCode(products[i], HASHCODE_RECURSION_LEVEL);
				}
			}

			if (productHashcodes != null) {
				hashcode = Arrays.hashCode(productHashcodes);					
			}
		}
				
		/**
		 * Products are matched pairwise by index, so {A, B} and {B, A} are equal only if A matches
		 * B and B matches A.
		 */
		public boolean equals(Object o) {
			if (o == this) {
				return true;
			}

			if (!(o instanceof OrderSensitiveProductSet)) {
				return false;
			}

			OrderSensitiveProductSet other = (OrderSensitiveProductSet)o;
			try {
				return sameStructuresOrderSensitiveMatch(other);
			} catch (SearchException e) {
				return false;
			}
		}
		
		private boolean sameStructuresOrderSensitiveMatch(ProductSet ps) throws SearchException {
			if (products.length != ps.products.length) {
				return false;
			}
			SimpleSearcher perfectSearcher = initPerfectSearcher();

			// The same searcher gets a new target and query for each index; the first index
			// without a hit ends the comparison.
			for (int i = 0;i < products.length;i++) {
				perfectSearcher.setTarget(products[i]);
				perfectSearcher.setQuery(ps.products[i]);
				if (perfectSearcher.findNextHit() == null) {
					return false;
				}
			}

			return true;
		}
	}
	
	/**
	 * A OrderSensitiveReactionSet is a OrderSensitiveProductSet that contains reactants as well.
	 * @see OrderSensitiveProductSet
	 */
	static class OrderSensitiveReactionSet extends OrderSensitiveProductSet {
		private static final long serialVersionUID = 1L;
		/**
		 * Reactants for the order-sensitive reaction variant; as in the insensitive one, duplicate
		 * checks use only the products.
		 */
		protected Molecule[] reactants = null;

		private OrderSensitiveReactionSet(Molecule[] reactants, Molecule[] products, double[] measures) {
			super(products, measures);
			this.reactants = reactants;
		}

		public Molecule[] getReactants() {
			return reactants;
		}

		public RxnMolecule getReaction() {
			return ReactionUtil.createReactionMolecule(reactants, products, null, false);
		}

		protected boolean isReactionSet() {
			return true;
		}
	}
	
	public static ProductSet createProductSet(Molecule[] products, int filteringMethod) {
		return createProductSet(products, (double[])null, filteringMethod);
	}

	/**
	 * Any filtering method other than the two duplicate-filtering constants gives a plain
	 * ProductSet, whose equals and hashCode are those of Object, so no duplicates are merged.
	 */
	public static ProductSet createProductSet(Molecule[] products, double[] measures, int filteringMethod) {
		if (filteringMethod == Reactor.ORDER_SENSITIVE_DUPLICATE_FILTERING) {
			return new OrderSensitiveProductSet(products, measures);
		} else if (filteringMethod == Reactor.ORDER_INSENSITIVE_DUPLICATE_FILTERING) {
			return new OrderInsensitiveProductSet(products, measures);
		} else {
			return new ProductSet(products, measures);
		}
	}
	
	public static ProductSet createProductSet(Molecule[] reactants, Molecule[] products, int filteringMethod) {
		return createProductSet(reactants, products, null, filteringMethod);
	}
	
	/**
	 * Same dispatch as the product-only factory, with each chosen subtype also holding the
	 * reactants.
	 */
	public static ProductSet createProductSet(Molecule[] reactants, Molecule[] products, double[] measures, int filteringMethod) {
		if (filteringMethod == Reactor.ORDER_SENSITIVE_DUPLICATE_FILTERING) {
			return new OrderSensitiveReactionSet(reactants, products, measures);
		} else if (filteringMethod == Reactor.ORDER_INSENSITIVE_DUPLICATE_FILTERING) {
			return new OrderInsensitiveReactionSet(reactants, products, measures);
		} else {
			return new ReactionSet(reactants, products, measures);
		}
	}
	
	protected Molecule[] products = null;
	/**
	 * Products fused into one molecule, filled on first use by the order-insensitive subtype and
	 * cleared when the product array is shortened.
	 */
	protected Molecule fusedProducts = null;
	/**
	 * Scores read by compareTo; a null array sorts below any non-null one.
	 */
	double[] measures = null;
	/**
	 * Property names for the ID, one per product; when there are more products than names, the
	 * last name is reused.
	 */
	private String[] idPropertyNames;
	/**
	 * Optional zero-based output positions; when present, position p is written as ID suffix p +
	 * 1.
	 */
	private int[] productIndexes;
	private String id;
	private final Properties properties = new Properties();
	private boolean minorProduct;
	private Map<MolAtom, AtomIdentifier> reactionMap;
	
	private ProductSet(Molecule[] products) {
		this(products, null);
	}
	
	private ProductSet(Molecule[] products, double[] measures) {
		this.products = products;
		this.measures = measures;
	}
	
	public Molecule[] getProducts() {
		return this.products;
	}
	
	public Molecule[] getReactants() {
		throw new UnsupportedOperationException("Operation not supported in case of product output.");
	}
	
	/**
	 * Gets the actual reaction if reactants should be in the result
	 * @return reaction molecule
	 */
	public RxnMolecule getReaction() {
		throw new UnsupportedOperationException("Operation not supported in case of product output.");
	}
	
	/**
	 * Decides based on the set type if the results should be gathered in a RxnMolecule or not
	 * @return the products, or the reaction in a one-element array
	 */
	public Molecule[] getResultAsMoleculeArray() {
		if (!isReactionSet()) {
			Molecule[] products = getProducts();

			// Writes the ID onto each product molecule in place. With id "R5", two products and no
			// productIndexes the values are "R5/1" and "R5/2"; a single product gets plain "R5";
			// productIndexes {0, 2} give "R5/1" and "R5/3".
			if (idPropertyNames != null && products != null) {
				for (int i = 0;i < products.length;i++) {
					String cidprop = (i < idPropertyNames.length ? idPropertyNames[i] : idPropertyNames[idPropertyNames.length - 1]);
					int productIndex = 0;
					if (productIndexes != null) {
						productIndex = (productIndexes[i] + 1);
					} else {
						if (products.length > 1) {
							productIndex = (i + 1);
						}
					}
					products[i].setProperty(cidprop, (id + (productIndex != 0 ? ("/" + productIndex) : "")));
				}
			}

			if (products != null) {
				for (int i = 0;i < products.length;i++) {
					ReactionUtil.setProperties(products[i], properties);
				}
			}

			return products;
		} else {//reaction set
			// Reaction output carries the ID only under the first property name, with no
			// per-product suffix.
			RxnMolecule rxn = getReaction();
			if (rxn == null) {
				return null;
			}
			if ((idPropertyNames != null) && idPropertyNames[0] != null) {
				rxn.setProperty(idPropertyNames[0], id);
			}
			ReactionUtil.setProperties(rxn, properties);

			return new Molecule[]{rxn};
		}
	}
		
	protected boolean isReactionSet() {
		return false;
	}
	
	/**
	 * Mirrors the flag as the CXN_REACTOR_MINOR_PRODUCT property, added as "true" or removed, so
	 * it reaches the output molecules through the properties.
	 */
	public void setMinorProduct(boolean minor) {
		minorProduct = minor;
		if (minorProduct) {
			Properties minorProductProperty = new Properties();
			minorProductProperty.setProperty("CXN_REACTOR_MINOR_PRODUCT", Boolean.TRUE.toString());
			addProperties(minorProductProperty);
		} else {
			removeProperties("CXN_REACTOR_MINOR_PRODUCT");
		}
	}
	
	public boolean isMinorProduct() {
		return minorProduct;
	}
	
	public void setID(String[] propertyNames, int[] productIndexes, String id) {
		this.idPropertyNames = propertyNames;
		this.productIndexes = productIndexes;
		this.id = id;
	}
	
	public void addProperties(Properties properties) {
		if (properties != null) {
			this.properties.putAll(properties);
		}
	}
	
	public void removeProperties(Object key) {
		if (properties != null) {
			properties.remove(key);
		}
	}
	
	/**
	 * The fused-product cache is dropped because the product array may now be shorter.
	 */
	public void removeDuplicateProductReferences() {
		products = removeDuplicateProductReferences(products);
		fusedProducts = null;
	}
	
	/**
	 * Keeps the first occurrence of each object by identity, not by structure; returns the given
	 * array itself when nothing was removed.
	 */
	private static Molecule[] removeDuplicateProductReferences(Molecule[] products) {
		if (products != null) {
			ArrayList<Molecule> unique = new ArrayList<Molecule>(products.length);
	
			int j = 0;
			for (int i = 0;i < products.length;i++) {
				for (j = 0;j < i && products[j] != products[i];j++);
				if (j == i) {
					unique.add(products[i]);
				}
			}
	
			if (unique.size() < products.length) {
				products = new Molecule[unique.size()];
				unique.toArray(products);
			}
		}

		return products;
	}
	
	/**
	 * Creates a new exact-match searcher on each call, keeping query atom order and using general
	 * aromatization; both equality checks use it.
	 */
	SimpleSearcher initPerfectSearcher() {
		MolSearchOptions searchOptions = new MolSearchOptions(5);
		searchOptions.setKeepQueryOrder(true);
		return SimpleSearcherFactory.createAromatizedSearcher(AromatizationMethod.GENERAL, searchOptions);
	}

	/**	 
	 * compares this ProductSet with another based on the scoring of the products.
	 * A lower scoring ProductSet is considered smaller.
	 * If the P-th coordinate of this ProductSet is lower than the P-th coordinate of the 
	 * other ProductSet than this ProductSet is smaller regardless of the other coordinates
	 * 
	 * Two objects compares as 0 if every quality/measure of this is within epsilon range 
	 * of the inputted one
	 * 
	 * @param ps the object to compare to
	 */
	public int compareTo(ProductSet ps) {
		//just for safety
		if (measures == null) {
			// A null measure array sorts before any non-null one, and two null arrays compare as
			// 0.
			return (ps.measures == null ? 0 : -1);
		} else if (ps.measures == null) {
			return 1;
		}
		// Only the shared prefix is compared, so arrays of different length with equal prefixes
		// compare as 0.
		int n = Math.min(measures.length, ps.measures.length);
		for (int i = 0;i < n;i++) {
			double measure = measures[i];
			double psmeasure = ps.measures[i];
			// NaN sorts below any number and compares equal to another NaN.
			if (Double.isNaN(measure)) {
				if (!Double.isNaN(psmeasure)) {
					return -1;
				}
			} else {//measure isn't NaN
				if (Double.isNaN(psmeasure)) {
					return 1;
				}
				// Relative tolerance: for 1.0 against 1.00005, epsilon is about 0.0002, so the
				// values count as equal and the next measure decides; for 1.0 against 1.1, epsilon
				// is 0.00021 and this set is smaller.
				double epsilon = (Math.abs(measure) + Math.abs(psmeasure)) * 0.0001;
				if (measure < (psmeasure - epsilon)) {
					return -1;
				} else if (measure > (psmeasure + epsilon)) {
					return 1;
				}
			}
		}
		return 0;
	}
	
	/**
	 * Same alias-preserving clone as in ReactionSet, applied to the products.
	 */
	void cloneStructures() {
		if (products != null) {
			Molecule[] origProducts = products;
			products = new Molecule[origProducts.length];
			for (int i = 0;i < origProducts.length;i++) {
				if (products[i] == null) {
					products[i] = origProducts[i].clone();
					for (int j = i + 1;j < origProducts.length;j++) {
						if (origProducts[i] == origProducts[j]) {
							products[j] = products[i];
						}
					}
				}
			}
		}
	}
	
	/**
	 * One tab-separated line: each product's SMILES followed by a dot, then each measure followed
	 * by a semicolon, or "null" when there are none.
	 */
	public String toString() {
		String s = "";
		if (measures != null) {
			for (int i = 0;i < measures.length;i++) {
				s += (measures[i] + ";");
			}
		}
		if (s.length() == 0) {
			s = "null";
		}
		return (getProductsSmiles() + "\t" + s + "\n");
	}
	
	/**
	 * An export failure is rethrown as IllegalArgumentException, so toString needs no checked
	 * exception.
	 */
	private String getProductsSmiles() {
		StringBuilder sb = new StringBuilder();

		try {
			for (Molecule product : products) {
				sb.append((MolExporter.exportToFormat(product, "smiles")) + ".");				
			}
		} catch (IOException e) {
			throw new IllegalArgumentException(e);
		}
		return sb.toString();
	}
	
	/**
	 * Atom map from the reaction step, stored as given and returned as the same object.
	 */
	public void setReactionMap(Map<MolAtom, AtomIdentifier> reactionMap) {
		this.reactionMap = reactionMap;
	}
	
	public Map<MolAtom, AtomIdentifier> getReactionMap() {
		return reactionMap;
	}
}
