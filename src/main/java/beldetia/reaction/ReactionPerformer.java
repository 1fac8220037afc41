/*
 * Turns a reaction schema plus reactant molecules into product sets, one per call of react(). A
 * ReactionSearcher enumerates hits of the schema on the reactants; reactHit fuses the mapped
 * fragments into one working molecule, deletes, inserts and rebonds atoms by atom map number,
 * copies atom properties, rebuilds parities, cis/trans and sgroups, then splits the result into
 * products and checks the reaction's rules. Per-hit state lives in fields (map2ratom, map2patom,
 * hlist, hcuts, the ligand and cis/trans snapshots) and is reset by clear(). setReactants must
 * come before react(); results can be duplicate-filtered, selectivity-ordered or reduced to one
 * unique set.
 */
package beldetia.reaction;

import beldetia.common.util.IntVector;
import beldetia.jep.ChemJEP;
import beldetia.jep.context.ReactionContext;
import beldetia.marvin.io.formats.smiles.SmilesImport;
import org.nfunk.jep.ParseException;
import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;
import beldetia.struc.SgroupType;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.Expandable;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SgroupAtom;
import beldetia.struc.sgroup.SuperatomSgroup;
import beldetia.struc.sgroup.SuperatomSgroupUtil;
import beldetia.struc.util.moleculeutil.MaintenanceUtil;

import com.beldetia.search.SimpleSearcher;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Serializable, but the per-hit working fields are transient; each is rebuilt during a hit
 * (getSearchData, initTemporaryHydrogenStorage, setAtomMaps) or lazily created, while
 * changedAtomSet stays null until a caller sets it again.
 */
public class ReactionPerformer implements ReactionResultEnumerator, Serializable {
    private static final Logger logger = Logger.getLogger(ReactionPerformer.class.getName());

    /**
     * Query-property key under which transformAtoms stashes the implicit hydrogen count of each
     * inserted atom; transformAtomProperties writes it back after all bonds exist and then stores
     * -1 so the value is not applied twice.
     */
    private static final String HCOUNT = "__HCOUNT__";
    static final String STRUCTURE_SEARCH_FOR_INTERNAL_MOLSEARCH_LICENSE_ENVIRONMENT =
            "StructureSearchForInternalMolSearchLicenseEnvironment";

    /**
     * Duplicate-filtering modes held in ReactorOptions. Zero makes reactBase call reactOne
     * directly; any other value routes through reactOneDuplicateFiltered and is also handed to
     * ProductSet.createProductSet, which builds the product sets whose equality the filters
     * compare.
     */
    public static final int NO_DUPLICATE_FILTERING = 0;
    static final int ORDER_SENSITIVE_DUPLICATE_FILTERING = 1;
    static final int ORDER_INSENSITIVE_DUPLICATE_FILTERING = 2;

    /**
     * Stores the indices of a ligandset.
     */
    class LigandSet implements Serializable {
        /**
         * Snapshot of one stereo center taken by fillRLigandSets before the working molecule is
         * changed: the atom, its parity then, up to four non-hydrogen ligands and their indices in
         * the fused molecule, with Integer.MAX_VALUE in unused slots. setParities compares it with
         * the ligands present after transformation.
         */
        MolAtom atom = null;
        int parity = 0;
        MolAtom[] ligands = null;
        int[] indices = null;

        LigandSet(final MolAtom atom, final int parity, final MolAtom[] ligands, final int[] indices) {
            this.atom = atom;
            this.parity = parity;
            this.ligands = ligands;
            this.indices = indices;
        }
    }

    /**
     * Snapshot of a double bond taken by fillRCisTransSets. atoms[0..1] are ligands of the bond's
     * first atom and atoms[2..3] of the second, with a null slot when that end has only one other
     * ligand; cts holds getStereo2 for the pairs (0,2), (0,3), (1,2) and (1,3), or -1 when either
     * atom is null.
     */
    class CisTransSet implements Serializable {
        MolBond bond = null;
        MolAtom[] atoms = null;
        int[] cts = null;

        CisTransSet(final MolBond bond, final MolAtom[] atoms, final int[] cts) {
            this.bond = bond;
            this.atoms = atoms;
            this.cts = cts;
        }
    }

    private Reaction reaction = null;
    private ReactionSearcher searcher = null;
    private ReactionContext context = null;

    /**
     * Atoms of the working copy that carried their own atom map numbers, parallel to origmaps,
     * which keeps those numbers. Both are filled by setAtomMaps only when maps are not shown, so
     * restoreAtomMaps can give the atoms their numbers back; origmaps doubles when full, 16 to 32
     * and so on.
     */
    private transient ArrayList<MolAtom> origmapped = null;
    private int[] origmaps = new int[16];
    /**
     * Indexed by schema map number with Reaction.MAXMAPS slots: map2ratom holds atoms of the
     * reactant array used for the hit, map2patom atoms of the working molecule that becomes the
     * products. clearContext fills both with null after each hit.
     */
    private transient MolAtom[] map2ratom;
    private transient MolAtom[] map2patom;
    /**
     * Explicit hydrogens created for the current hit, from matched implicit hydrogens and from the
     * implicit hydrogens getSearchData expands on H-problematic atoms; removeNewHydrogens decides
     * which of them to remove again.
     */
    private transient ArrayList<MolAtom> hlist = null;
    /**
     * Atoms whose implicit hydrogen count rose by exactly one as a side effect of removing a
     * hydrogen or changing a bond; removeNewHydrogens lowers each count by one per list entry,
     * never below zero.
     */
    private transient ArrayList<MolAtom> hcuts = null;
    /**
     * Optional caller-owned set; transformAtoms and transformBonds add inserted atoms, re-added
     * atoms and both ends of each new bond. Null disables this bookkeeping.
     */
    private transient HashSet<MolAtom> changedAtomSet = null;

    /**
     * Per-hit snapshots of stereo centers and double bonds in the fused molecule, emptied by
     * clear().
     */
    private final ArrayList<LigandSet> rligandsets = new ArrayList<>(5);
    private final ArrayList<CisTransSet> rcistranssets = new ArrayList<>();

    /**
     * reactants is the array from setReactants; currentReactants is the array the last hit worked
     * on (the one from cloneMoleculeArray when mapped hydrogens were added), and is what
     * REACTION_OUTPUT puts on the left side of the result.
     */
    private Molecule[] reactants = null;
    private Molecule[] currentReactants = null;
    /**
     * Queue used by selectivity ordering, filled once by fillProductSetsInSelectivityOrder and
     * consumed from its end; restart() drops it.
     */
    private ArrayList<ProductSet> productsets = null;
    private ProductSet transformedProductSet = null;
    /**
     * True when some reactant has the absolute-stereo flag and ReactionUtil finds absolute stereo
     * relevant for it; reactHit then recomputes the flag on each product.
     */
    private boolean absStereo = false;

    private ReactorOptions options = new ReactorOptions();

    /**
     * The ID of the next generated product can be generated from the name of a
     * reactant or product molecule and the global product index.
     */
    private String baseProductID = null;
    /**
     * Counter appended to the base product ID; reset when new reactants are set.
     */
    private int globalProductIndex = 0;
    /**
     * Reactant properties are added for every product.
     */
    private Properties reactantProperties = null;
    /**
     * Entries [type, old number, new number] that give each enhanced stereo group from one source
     * a single consistent new number; searched newest first and cleared at the start of each
     * renumbering pass.
     */
    private final ArrayList<int[]> stgrpMap = new ArrayList<>(10);
    /**
     * Product sets already returned by reactOneDuplicateFiltered, in return order; a set equal to
     * one stored here is skipped.
     */
    private transient LinkedHashSet<ProductSet> psFilter = null;
    /**
     * Hit-data lists already processed; a hit whose HitData array equals an earlier one element by
     * element is dropped by reactHit before any work is done.
     */
    private transient HashSet<List<HitData>> hitDataArrayFilterSet = null;

    /**
     * Maps atoms of the working copy, added hydrogens and inserted atoms to an AtomIdentifier;
     * reactHit replaces it at the start of each hit, and react() then takes the map stored in the
     * returned ProductSet.
     */
    private Map<MolAtom, AtomIdentifier> reactionMap = new HashMap<>();

    /**
     * Collects snapshots of the working molecule after each step of reactHit; log() writes them to
     * a file.
     */
    private final ReactorLogger reactorLogger = new ReactorLogger();


    /**
     * Keeps the first occurrence of each element in encounter order, using equals and hashCode.
     * The collection is rebuilt only when something was dropped, so it must support clear and
     * addAll; e.g. [a, b, a] becomes [a, b].
     */
    static <E> void removeDuplicates(final Collection<E> c) {
        // remove duplicates
        if (c.size() <= 1) {
            return;
        }
        final LinkedHashSet<E> filteringLHS = new LinkedHashSet<>(); // to remove duplicated values
        filteringLHS.addAll(c);
        if (c.size() != filteringLHS.size()) {
            c.clear();
            c.addAll(filteringLHS);
        }
    }


    /**
     * Keeps the best product sets by their selectivity measures. The list must already be sorted
     * ascending, so the last entry is the reference; entries too far from the best value at
     * measure 0, then at measure 1 among those left, and so on, are removed, or only marked minor
     * when generateMinorProducts is true, in which case they stay in the list and still count when
     * the next maximum is taken.
     */
    private static void filter(final ArrayList<ProductSet> list, final double[] tolerances,
            final boolean generateMinorProducts) {
        if (list.isEmpty()) {
            return;
        }
        // Without measures on the reference entry there is nothing to compare, and the list is
        // left as it is.
        double[] m = list.get(list.size() - 1).measures;
        if (m == null) {
            return;
        }
        // Entries with no measures or a vector of another length cannot be compared index by
        // index. The loop runs backward from the second last entry so removals do not shift
        // entries still to be visited.
        for (int i = list.size() - 2; i >= 0; i--) {
            double[] measures = list.get(i).measures;
            if (measures == null || m.length != measures.length) {
                if (generateMinorProducts) {
                    list.get(i).setMinorProduct(true);
                } else {
                    list.remove(i);
                }
            }
        }
        // Index 0 of the maximum is the reference entry's own value, relying on the sort order;
        // each later index is recomputed below as a real maximum over the entries still in the
        // list.
        double[] maxMeasures = new double[m.length];
        System.arraycopy(m, 0, maxMeasures, 0, maxMeasures.length);

        for (int i = 0; i < maxMeasures.length; i++) {
            if (!Double.isNaN(maxMeasures[i])) {
                for (int j = list.size() - 1; j >= 0; j--) {
                    double[] measures = list.get(j).measures;
                    // Per-index tolerance, falling back to Reactor.DEF_TOLERANCE when the array is
                    // null or too short; e.g. tolerances {0.1} gives 0.1 for index 0 and the
                    // default for index 1.
                    double tolerance = (tolerances == null) ? Reactor.DEF_TOLERANCE
                            : ((i < tolerances.length) ? tolerances[i] : Reactor.DEF_TOLERANCE);
                    // NaN never survives against a defined maximum. Example: maximum 0.8 with
                    // tolerance 0.1 keeps 0.75 (difference 0.05) and drops 0.65 (difference 0.15).
                    if (Double.isNaN(measures[i]) || (Math.abs(maxMeasures[i] - measures[i]) > tolerance)) {
                        if (generateMinorProducts) {
                            list.get(j).setMinorProduct(true);
                        } else {
                            list.remove(j);
                        }
                    }
                }
            }
            // Prepares the next index: starting from the last entry's value, takes the largest
            // non-NaN value over the remaining entries; a NaN start is replaced by the first
            // defined value met, so the maximum stays NaN only if every remaining entry is NaN
            // there.
            if (i + 1 < maxMeasures.length) {
                double[] measures = list.get(list.size() - 1).measures;
                if (measures != null) {
                    maxMeasures[i + 1] = measures[i + 1];
                    for (int j = list.size() - 2; j >= 0; j--) {
                        measures = list.get(j).measures;
                        if (!Double.isNaN(maxMeasures[i + 1]) || !Double.isNaN(measures[i + 1])) {
                            if (Double.isNaN(maxMeasures[i + 1]) && !Double.isNaN(measures[i + 1])) {
                                maxMeasures[i + 1] = measures[i + 1];
                            } else if (maxMeasures[i + 1] < measures[i + 1]) {
                                maxMeasures[i + 1] = measures[i + 1];
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Moves entries flagged minor into a new list, keeping their order; the i-- after each removal
     * revisits the index the next entry shifted into.
     */
    private static ArrayList<ProductSet> removeMinorProductSets(final ArrayList<ProductSet> list) {
        final ArrayList<ProductSet> minorProductSet = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).isMinorProduct()) {
                minorProductSet.add(list.remove(i--));
            }
        }
        return minorProductSet;
    }


    /**
     * The FINER log renders the reaction in three formats, so that conversion only happens when
     * the level is enabled. The searcher is given the same options object this instance holds.
     */
    public ReactionPerformer(final Reaction reaction) {
        this.reaction = reaction;
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("Reaction: " + ReactionUtil.toFormat(reaction.rxn, new String[] {
                    "smarts", "cxsmarts", "mrv" }));
        }
        searcher = new ReactionSearcher(reaction, options);
    }


    /**
     * Same as the public constructor but with caller-supplied options instead of defaults.
     */
    ReactionPerformer(final Reaction reaction, final ReactorOptions options) {
        this.reaction = reaction;
        this.options = options;
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("Reaction: " + ReactionUtil.toFormat(reaction.rxn, new String[] {
                    "smarts", "cxsmarts", "mrv" }));
        }
        searcher = new ReactionSearcher(reaction, options);
    }


    Reaction getReaction() {
        return this.reaction;
    }


    public void setSearchOptions(final MolSearchOptions searchOptions) {
        searcher.setSearchOptions(searchOptions);
    }

    public MolSearchOptions getSearchOptions() {
        return searcher.getSearchOptions();
    }

    SimpleSearcher[] getReactantSearchers() {
        return searcher.getSearchers();
    }


    public void setChangedAtomSet(final HashSet<MolAtom> changedAtomSet) {
        this.changedAtomSet = changedAtomSet;
    }


    /**
     * Changes the current options object in place; it takes effect from the next hit on, both for
     * the routing in reactBase and for the ProductSet equality used by the filters.
     */
    public void setDuplicateFiltering(final int duplicateFilteringMethod) {
        options.setDuplicateFilteringMethod(duplicateFilteringMethod);
    }


    /**
     * Replaces the options and passes them to the searcher as well, since both consult them.
     */
    @Override
    public void setOptions(final ReactorOptions options) {
        this.options = options;
        searcher.setOptions(options);
    }


    /**
     * Rewinds the hit enumeration and forgets the selectivity queue and both duplicate filters, so
     * sets returned before can be returned again.
     */
    void restart() {
        searcher.restart();
        productsets = null;
        transformedProductSet = null;
        hitDataArrayFilterSet = null;
        psFilter = null;
    }


    /**
     * In reverse mode the schema's product side is matched against the targets, so reactant and
     * product counts swap; getProductCount follows the same rule.
     */
    int getReactantCount() {
        return searcher.isReverse() ? reaction.getProductCount() : reaction.getReactantCount();
    }

    public int getProductCount() {
        return searcher.isReverse() ? reaction.getReactantCount() : reaction.getProductCount();
    }


    /**
     * Convenience wrapper for a single reactant.
     */
    public void setReactant(final Molecule reactant) throws ReactionException {
        setReactants(new Molecule[] { reactant });
    }


    /**
     * Order matters: targets go to the searcher and restart() clears earlier state before the
     * product ID base is built, because getBaseProductID reads this.reactants and the search
     * direction. Resetting globalProductIndex makes the next ID end in :1. The reactant properties
     * chosen here are added to every product set returned until the next call.
     */
    @Override
    public void setReactants(final Molecule[] reactants) throws ReactionException {
        this.reactants = reactants;
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("Reactants: " + ReactionUtil.toFormat(reactants, new String[] {
                    "smiles", "cxsmiles", "mrv" }));
        }

        this.absStereo = isAbsStereo(reactants);
        this.searcher.setTargets(reactants);
        restart();

        baseProductID = getBaseProductID();
        globalProductIndex = 0;
        reactantProperties = ReactionUtil.getSelectedMoleculeProperties(reactants,
                options.isCopyAllReactantProperties(),
                options.getReactantPropertiesToCopy(),
                options.getTargetProperties(),
                getReaction().getReaction(),
                options.getPatternBasedProperties());
    }


    /* package */Molecule[] getCurrentReactants() {
        return currentReactants;
    }


    /**
     * Builds "id(c1, c2, ...)" from the reaction ID and one property per reactant. Example: ID R1,
     * props [id], reactants whose id values are A and absent give R1(A, 2), because a reactant
     * without the property is named by its 1-based position and reactants beyond the props array
     * reuse its last entry. In reverse mode the ID becomes R1_ first.
     */
    private String getBaseProductID() {
        // only return a name if the name of constituents are needed
        if (options.getReactantIDProps() == null && options.getProductIDProps() == null) {
            return null;
        }

        String rid = reaction.getID();
        if (rid == null && options.getReactionIDProp() != null) {
            rid = reaction.rxn.getProperty(options.getReactionIDProp());
        }

        if (rid == null) {
            return null;
        }

        String[] props = null; // property names to be extracted from the reactant mols

        if (searcher.isReverse()) {
            rid = rid + "_"; // leave the id unchanged if forward reaction
        }

        // use the properties specified as reactantIDProps. if not defined, use productIDProps
        props = (options.getReactantIDProps() != null) ? options.getReactantIDProps() : options.getProductIDProps();

        final StringBuffer sb = new StringBuffer();
        sb.append(rid + "(");
        for (int i = 0; i < reactants.length; i++) {
            final String cidprop = (i < props.length) ? props[i] : props[props.length - 1];
            String cid = reactants[i].getProperty(cidprop);
            if (cid == null) {
                cid = "" + (i + 1);
            }
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(cid);
        }
        sb.append(")");

        return new String(sb);
    }


    /**
     * Pre-increment, so the first ID after setReactants ends in :1, e.g. R1(A, 2):1, then :2.
     */
    private String getNextID() {
        return baseProductID + ":" + (++globalProductIndex);
    }


    /**
     * Fallback order is the reverse of getBaseProductID: productIDProps first, then
     * reactantIDProps.
     */
    private String[] getProductIDProperyNames() {
        // If productIDProps are not specified, use reactantIDProps as well.
        return options.getProductIDProps() != null ? options.getProductIDProps() : options.getReactantIDProps();
    }


    /**
     * Returns the next result, or null when there are no more. Each non-null result gets the next
     * ID, the stored reactant properties and atom-flag fixes on its products, and its reaction map
     * becomes the one getReactionMap copies; the ID counter advances only for non-null results.
     */
    @Override
    public Molecule[] react() throws ReactionException {
        ProductSet ps = null;
        if (options.isSingle()) {
            ps = reactSingle();
        } else {
            ps = reactNext();
        }
        if (ps != null) {
            ps.setID(getProductIDProperyNames(), options.getProductIndexes(), getNextID());
            ps.addProperties(reactantProperties);
            for (final Molecule product : ps.getProducts()) {
                MaintenanceUtil.fixAtomFlags(product);
            }
            reactionMap = ps.getReactionMap();
            return ps.getResultAsMoleculeArray();
        }
        return null;
    }


    /**
     * Writes the collected step logs to logPath, replacing any existing file. Failures are
     * printed, not thrown, and the stream is closed in finally when it was opened.
     */
    void log(final String logPath) {
        FileOutputStream os = null;
        try {
            final File file = new File(logPath);
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
            reactorLogger.writeLogs(os = new FileOutputStream(file));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Selectivity ordering needs every hit evaluated before the first result can be chosen;
     * otherwise hits are turned into results one at a time.
     */
    private ProductSet reactNext() throws ReactionException {
        if (isSelectivityBasedOrdering()) {
            return reactSelectivityBased();
        } else {
            return reactBase();
        }
    }


    private ProductSet reactBase() throws ReactionException {
        return (options.getDuplicateFilteringMethod() == NO_DUPLICATE_FILTERING)
                ? reactOne()
                : reactOneDuplicateFiltered();
    }


    /**
     * Retries until a product set not returned before appears or the search runs out. Recursion
     * depth grows by one per consecutive duplicate; equality is that of ProductSet, built with the
     * configured filtering method.
     */
    private ProductSet reactOneDuplicateFiltered() throws ReactionException {
        if (psFilter == null) {
            psFilter = new LinkedHashSet<>();
        }
        final ProductSet ps = reactOne();
        if (ps == null) {
            return null;
        } else if (psFilter.add(ps)) {
            return ps;
        } else {
            return reactOneDuplicateFiltered();
        }
    }


    /**
     * reactHit returns null for hits it skips (repeated hit data or failed rules), so the loop
     * moves on to the next hit; only an exhausted searcher ends with null. Search errors are
     * wrapped in ReactionException.
     */
    private ProductSet reactOne() throws ReactionException {
        ProductSet ps = null;
        while (ps == null) {
            try {
                if (!searcher.find()) {
                    return null;
                }
            } catch (SearchException e) {
                throw new ReactionException(e);
            }
            if (logger.isLoggable(Level.FINER)) {
                logger.finer("Match found. Processing reaction...");
            }
            ps = reactHit();
        }
        // Optional cleanup inside the product set, applied to every result.
        if (options.isRemoveDuplicateProductReferences() && ps != null) {
            ps.removeDuplicateProductReferences();
        }
        return ps;
    }


    private ProductSet reactTransform() throws ReactionException {
        if (reactants.length != 1) {
            throw new ReactionException("Multiple reactants in transform mode.");
        }
        ProductSet ps = null;
        while ((ps = reactOne()) != null) {
            transformedProductSet = ps;
        }
        return transformedProductSet;
    }


    /**
     * Drains all remaining results and returns one only if exactly one distinct product set, by
     * HashSet equality, came out; none or several give null. Since the hits or the queue are then
     * used up, a further call also returns null.
     */
    private ProductSet reactSingle() throws ReactionException {

        ProductSet ps;
        final Set<ProductSet> productSets = new HashSet<>();
        while ((ps = reactNext()) != null) {
            productSets.add(ps);
        }

        return productSets.size() == 1 ? productSets.iterator().next() : null;
    }


    /**
     * Selectivity ordering applies only when the reaction has a selectivity rule and
     * IGNORE_SELECTIVITY is not set in the ignore-rules bits.
     */
    private boolean isSelectivityBasedOrdering() throws ReactionException {
        return (reaction.getSelectivityRuleEvaluator() != null
                && ((options.getIgnoreRules() & Reactor.IGNORE_SELECTIVITY) == 0));
    }


    /**
     * The first call computes the whole ordered list; every call then pops from the end, where the
     * best product set sits.
     */
    private ProductSet reactSelectivityBased() throws ReactionException {
        if (productsets == null) {
            productsets = fillProductSetsInSelectivityOrder();
        }
        if (productsets.isEmpty()) {
            return null;
        }
        return productsets.remove(productsets.size() - 1);
    }


    /**
     * Collects every hit's result, sorts them, filters by selectivity tolerance unless
     * IGNORE_TOLERANCE is set, and optionally removes duplicates before the final ordering.
     */
    private ArrayList<ProductSet> fillProductSetsInSelectivityOrder() throws ReactionException {
        productsets = new ArrayList<>();
        ProductSet ps = null;
        while ((ps = reactOne()) != null) {
            productsets.add(ps);
        }
        Collections.sort(productsets);

        // Filtering based on selectivity values
        if ((options.getIgnoreRules() & Reactor.IGNORE_TOLERANCE) == 0) {
            filter(productsets, reaction.tolerances, options.isGenerateMinorProducts());
        }

        // With minor products kept, major and minor sets are deduplicated separately, and a minor
        // set equal to a major one is dropped, so the major copy wins.
        if (options.getDuplicateFilteringMethod() != NO_DUPLICATE_FILTERING) {
            if (!options.isGenerateMinorProducts()) {
                removeDuplicates(productsets);
            } else {
                final ArrayList<ProductSet> minorProductSets = removeMinorProductSets(productsets);
                removeDuplicates(productsets);
                removeDuplicates(minorProductSets);
                for (final ProductSet productSet : minorProductSets) {
                    if (!productsets.contains(productSet)) {
                        productsets.add(productSet);
                    }
                }
            }
        }
        // Collections.sort is stable, so reversing first flips the order of entries that compare
        // equal; popping from the end then yields tied entries in the order they were found. The
        // second sort also places the minor sets appended above.
        Collections.reverse(productsets);
        Collections.sort(productsets);
        return productsets;
    }


    /**
     * Turns the searcher's current hit into a product set, or returns null when the hit is a
     * repeat or a rule rejects it. The steps run in a fixed order: map lookups and hydrogens,
     * fusion, stereo snapshots, atom then bond then property changes, stereo restoration, sgroups,
     * fragmentation, rule checks, cleanup.
     */
    private ProductSet reactHit() throws ReactionException {
        // initHitDataArrayFilter always returns true, so the hit-data filter is always active.
        if (initHitDataArrayFilter() && !hitDataArrayFilterSet.add(Arrays.asList(searcher.getHitData()))) {
            return null;
        }

        final ChemJEP reactantMatchingRuleEvaluator = reaction.getReactantMatchingRuleEvaluator();
        // Each rule can be switched off through a bit in options.getIgnoreRules(); a null
        // evaluator skips its check.
        final ChemJEP rjep = (options.getIgnoreRules() & Reactor.IGNORE_REACTIVITY) == 0
                ? reaction.getReactivityRuleEvaluator() : null;
        final ChemJEP sjep = (options.getIgnoreRules() & Reactor.IGNORE_SELECTIVITY) == 0
                ? reaction.getSelectivityRuleEvaluator() : null;

        // Mapped hydrogens are made explicit on the reactant side only when maps are shown or a
        // rule may look at reactant atoms. Otherwise getSearchData below gets a null list and
        // false, adds nothing, and this.reactants can be used as is.
        boolean addMappedH = options.isMapResult() || options.isReactionCenterMarkEnabled() ||
                reactantMatchingRuleEvaluator != null || rjep != null || sjep != null;
        final Molecule[] rmols = addMappedH ? ReactionUtil.cloneMoleculeArray(reactants) : reactants;

        initTemporaryHydrogenStorage();
        // Reactant-side lookup by map number; with addMappedH the added hydrogens also go to hlist
        // for removal later.
        map2ratom = getSearchData(searcher.getHitData(), rmols, addMappedH ? hlist : null, addMappedH);
        currentReactants = rmols;

        // following constructs the reaction mapping.
        final Molecule[] mols = ReactionUtil.cloneMoleculeArray(reactants);
        reactionMap = new LinkedHashMap<>();

        for (int i = 0; i < mols.length; i++) {
            final Molecule mol = mols[i];
            final MolAtom[] atomArray = mol.getAtomArray();
            for (int j = 0; j < atomArray.length; j++) {
                final AtomIdentifier identifier = new AtomIdentifier(i, j);
                if (searcher.getHitData().length > i) {
                    for (int k = 0; k < searcher.getHitData()[i].size(); k++) {
                        if (j == searcher.getHitData()[i].getAtomIndex(k)) {
                            identifier.setReactionSchemaMap(searcher.getHitData()[i].getMap(k));
                        }
                    }
                }
                reactionMap.put(mol.getAtom(j), identifier);
            }
        }

        // Renumbers enhanced stereo groups of the second and later molecules so they cannot clash
        // with earlier ones once everything is fused into one molecule.
        setEnhancedStereo(mols);

        // Product-side lookup; hlist is always passed here, so matched implicit hydrogens become
        // explicit atoms, maps with no matched atom are filled with schema atoms (the atoms to
        // insert), and implicit hydrogens of H-problematic atoms are expanded.
        map2patom = getSearchData(searcher.getHitData(), mols, hlist, addMappedH);
        // Writes schema map numbers onto the working atoms; the fragment check below, the stereo
        // snapshots and fragment() all read these numbers.
        setAtomMaps(mols);

        Molecule[] unmappedFrags = null; // Unmapped fragments are moved aside before transformation.

        final Molecule mol = new Molecule(); // fused target molecule
        mol.setDim(0);
        // Molecules with several fragments are split: fragments holding at least one mapped atom
        // join the fused molecule, the others are kept aside per reactant index, fused together
        // when there are several, so the transformation never touches them. A single-fragment
        // molecule is fused whole.
        for (int i = 0; i < mols.length; i++) {
            if (mols[i].getFragCount(1) > 1) {
                final Molecule[] frags = mols[i].convertToFrags();
                for (int j = 0; j < frags.length; j++) {
                    for (int k = frags[j].getAtomCount() - 1; k >= 0; k--) { // unmapped fragment check
                        if (frags[j].getAtom(k).getAtomMap() != 0) {
                            mol.fuse(frags[j]);
                            frags[j] = null;
                            break;
                        }
                    }
                    if (frags[j] != null) {
                        if (unmappedFrags == null) {
                            unmappedFrags = new Molecule[mols.length];
                        }
                        if (unmappedFrags[i] == null) {
                            unmappedFrags[i] = frags[j];
                        } else {
                            unmappedFrags[i].fuse(frags[j]);
                        }
                    }
                }
            } else {
                mol.fuse(mols[i]);
            }
        }
        reactorLogger.log(ReactorLogger.LogType.START, mol);

        // Snapshots must be taken before atoms and bonds change, since they record the original
        // neighbours and indices.
        fillRLigandSets(mol); // prepares stereo calculation
        reactorLogger.logAll("Fill R ligand sets", mol);
        fillRCisTransSets(mol); // prepares cistrans calculation
        reactorLogger.logAll("Fill R Cis Trans sets", mol);
        // aromaticity must be set before atoms are transformed if an aromatic bond changes
        if (isAromaticBondChanging()) {
            mol.aromatize();
            reactorLogger.logAll("Aromatized", mol);
        }
        // Atoms first: inserted atoms must be in mol before bonds to them are added, and deleted
        // atoms get null map2patom entries, so transformBonds skips bonds whose two ends are both
        // gone.
        transformAtoms(mol);
        reactorLogger.logAll("Transformed atoms", mol);
        // Returns whether aromatic bonds were involved; in that case mol has been dearomatized.
        final boolean rearomatize = transformBonds(mol);
        reactorLogger.logAll("Transformed bonds", mol);

        // Runs after the bond changes, so the hydrogen counts it sets, including the ones stashed
        // for inserted atoms, are the last ones written before the valence check.
        transformAtomProperties(mol);
        reactorLogger.logAll("Transformed atom properties", mol);

        // Parities and cis/trans use indices in the fused molecule, so they are set before
        // fragment() splits it.
        setParities(mol);
        reactorLogger.logAll("Set parities", mol);
        setCisTrans(mol);
        reactorLogger.logAll("Set cis trans", mol);

        setSgroups(mol);
        reactorLogger.logAll("Copy repeating unit and data sgroups", mol);

        mol.valenceCheck();
        reactorLogger.logAll("Valence check", mol);

        // Products come out in the schema's product order, each found through one mapped atom.
        Molecule[] products = fragment(mol); // product fragments are separated after parity settings of mapped atoms
        for (int i = 0; i < products.length; i++) {
            reactorLogger.log("Fragmented", products[i]);
        }

        // Each set-aside fragment is fused into whichever product now holds the atom of the map
        // that identifies its reactant, with index2map giving that map for a reactant index. If
        // that atom was deleted, the fragment is attached nowhere.
        if (unmappedFrags != null) {
            // unmapped fragments are attached back to the products
            final int[] index2map = searcher.isReverse() ? reaction.pindex2map : reaction.rindex2map;
            for (int i = 0; i < unmappedFrags.length; i++) {
                if (unmappedFrags[i] != null) {
                    final MolAtom atom = map2patom[index2map[i]];
                    if (atom != null) {
                        atom.getParent().fuse(unmappedFrags[i]);
                    }
                }
            }
        }

        // The chiral flag is recomputed per product by ReactionUtil rather than taken over from
        // the reactants.
        if (absStereo) {
            for (int i = 0; i < products.length; i++) {
                products[i].setAbsStereo(ReactionUtil.isAbsoluteStereoRelevant(products[i]));
                reactorLogger.log("Chiral flag set", products[i]);
            }
        }
        // Rearomatization happens only if bond changes touched aromaticity and the schema's
        // products contain an aromatic bond; otherwise the products stay in the dearomatized form
        // transformBonds left.
        if (rearomatize && containsAromaticBond(reaction)) { // rearomatization:
            for (int i = 0; i < products.length; i++) {
                products[i].aromatize();
                reactorLogger.log("Rearomatization", products[i]);
            }
        }

        // The rule context is built only when some rule will be evaluated; it receives
        // this.reactants and the products, with sides swapped in reverse mode.
        if (reactantMatchingRuleEvaluator != null || rjep != null || sjep != null) {
            setContext(reactants, products);
        }

        // Rule evaluations start here
        try {
            // A failed reactant-matching or reactivity rule clears the per-hit state and returns
            // null, so reactOne moves on to the next hit; a parse error clears and throws.
            if (reactantMatchingRuleEvaluator != null && !reactantMatchingRuleEvaluator.evaluate_boolean(context)) {
                clear();
                if (logger.isLoggable(Level.FINE)) {
                    logger.fine("Reactant matching rule is not fulfilled.");
                }
                return null;
            }
        } catch (ParseException e) {
            clear();
            throw new ReactionException("An error occurred while evaluating reactant matching rule.", e);
        }

        try {
            if (rjep != null && !rjep.evaluate_boolean(context)) {
                clear();
                if (logger.isLoggable(Level.FINE)) {
                    logger.fine("Reactivity rule is not fulfilled.");
                }
                return null;
            }
        } catch (ParseException e) {
            clear();
            throw new ReactionException("An error occurred while evaluating reactivity rule.", e);
        }

        // The measures stay null without a selectivity rule; the vector is stored in the product
        // set for sorting and for filter().
        double[] measures = null;
        if (sjep != null) {
            try {

                measures = sjep.evaluate_doubles(context);
                if (logger.isLoggable(Level.FINE)) {
                    logger.fine("Selectivity values: " + Arrays.toString(measures));
                }
            } catch (ParseException e) {
                clear();
                throw new ReactionException("An error occurred while evaluating selectivity rule.", e);
            }
        }

        // Without map display, schema map numbers are removed and each atom's own original map
        // number comes back. This must run before clear(), which drops origmapped, and after the
        // rules, which may read the maps.
        if (!options.isMapResult() && !options.isReactionCenterMarkEnabled()) {
            restoreAtomMaps();
        }

        // Reads hlist, hcuts and map2patom, so it also has to run before clear().
        removeNewHydrogens();
        for (int i = 0; i < products.length; i++) {
            reactorLogger.log("Remove new hydrogens", products[i]);
        }

        for (int i = 0; i < products.length; i++) {
            products[i].valenceCheck();
            reactorLogger.log("Valence check", products[i]);
        }

        // After this, map2ratom and map2patom are all null and the context is emptied; reactionMap
        // is kept for the result.
        clear();

        // productIndexes selects and reorders products; e.g. [1, 0] swaps two products and [1]
        // keeps only the second.
        if (products != null && options.getProductIndexes() != null) {
            final Molecule[] result = new Molecule[options.getProductIndexes().length];
            for (int i = 0; i < options.getProductIndexes().length; i++) {
                result[i] = products[options.getProductIndexes()[i]];
            }
            products = result;
        }

        for (int i = 0; i < products.length; i++) {
            removeDoubleBondStereoFlagsFromSingleBonds(products[i]);
            reactorLogger.log("Remove double bond stereo flags from single bonds", products[i]);
            SmilesImport.fixCisInSmallRings(products[i]);
            reactorLogger.log("Fix cis in small rings", products[i]);
        }

        for (final Molecule product : products) {
            reactorLogger.log(ReactorLogger.LogType.FINISH, product);
        }

        // Set the value of the result product set
        if (products != null) {
            // Clear atom maps on products and current reactants when 'mapresult' is false but
            // 'showreactioncenterson' is true ( this means: map only the reaction center).
            if (!options.isMapResult() && options.isReactionCenterMarkEnabled()) {
                // Reactant maps are cleared too, since setAtomMaps wrote schema numbers onto them
                // when center marking was on.
                for (final Molecule reactant : currentReactants) {
                    for (final MolAtom atom : reactant.getAtomArray()) {
                        atom.setAtomMap(0);
                    }
                }
                for (final Molecule product : products) {
                    for (final MolAtom atom : product.getAtomArray()) {
                        atom.setAtomMap(0);
                    }
                }
            }

            // PRODUCT_OUTPUT wraps the products alone, REACTION_OUTPUT the reactants of this hit
            // together with the products; both carry the measures and the reaction map.
            if (options.getResultType() == Reactor.PRODUCT_OUTPUT) {
                final ProductSet ps = ProductSet.createProductSet(products, measures, options.getDuplicateFilteringMethod());
                ps.setReactionMap(reactionMap);
                return ps;
            } else if (options.getResultType() == Reactor.REACTION_OUTPUT) {
                final ProductSet ps = ProductSet.createProductSet(currentReactants, products, measures,
                        options.getDuplicateFilteringMethod());
                ps.setReactionMap(reactionMap);
                return ps;
            }
        }
        return null;
    }


    /**
     * Creates the set on first use; the constant true keeps the condition in reactHit always
     * checking the filter.
     */
    private boolean initHitDataArrayFilter() {
        if (hitDataArrayFilterSet == null) {
            hitDataArrayFilterSet = new HashSet<>();
        }
        return true;
    }


    /**
     * Lists are reused while they exist; clear() sets them to null, so each hit after a clear
     * starts with fresh lists.
     */
    private void initTemporaryHydrogenStorage() {
        if (hlist == null) {
            hlist = new ArrayList<>();
        }
        if (hcuts == null) {
            hcuts = new ArrayList<>();
        }
    }


    /**
     * Clears the 0x1c0 bits on single bonds; 0x1c0 equals the 448 passed to setFlags in
     * setCisTrans, so such values left on a bond whose type became single are dropped.
     */
    private static void removeDoubleBondStereoFlagsFromSingleBonds(final MoleculeGraph mol) {
        for (int i = 0; i < mol.getBondCount(); i++) {
            final MolBond bond = mol.getBond(i);
            if (bond.getType() == MolBond.SINGLE) {
                bond.setFlags(bond.getFlags() & ~0x1c0);
            }
        }
    }


    /**
     * Generates mapped atom array for a set of input molecules.
     * 
     * @param hd the match/hit data objects returned by the substructure searcher
     * @param mols input molecules
     * @param hlist list to accumulate added hydrogens in, may be null
     * @param addMappedH whether hydrogens matched by the search are added explicitly
     * @return array of matching atoms indexed by atom map
     * @throws ReactionException identical mapping is used on the product side
     */
    private MolAtom[] getSearchData(final HitData[] hd, final Molecule[] mols, final ArrayList<MolAtom> hlist,
                                    final boolean addMappedH) throws ReactionException {
        // A non-negative atom index maps that atom. A negative index stands for an implicit
        // hydrogen of atom -a, with Integer.MIN_VALUE standing for atom 0 because -0 equals 0:
        // e.g. -3 means a hydrogen on atom 3. That hydrogen is created explicitly, bonded,
        // recorded in reactionMap with the same encoding and the map, and the parent's implicit
        // count drops by one.
        final MolAtom[] map2atom = new MolAtom[Reaction.MAXMAPS];
        for (int i = 0; i < hd.length; i++) {
            for (int j = 0; j < hd[i].size(); j++) {
                final int m = hd[i].getMap(j);
                final int a = hd[i].getAtomIndex(j);
                if (a >= 0) {
                    assignMap(m, mols[i].getAtom(a), map2atom);
                } else if (addMappedH || hlist != null) { // mark hit (h) atoms
                    final int index = (a == Integer.MIN_VALUE) ? 0 : -a;
                    // Indices beyond the atom count are ignored and no hydrogen is added for them.
                    if (index < mols[i].getAtomCount()) {
                        final MolAtom atom = mols[i].getAtom(index);
                        final int hcount = atom.getImplicitHcount();
                        final MolAtom h = new MolAtom(1);
                        final MolBond b = new MolBond(atom, h);
                        mols[i].add(h);
                        mols[i].add(b);
                        reactionMap.put(h, new AtomIdentifier(i, index == 0 ? Integer.MIN_VALUE : -index, m));
                        if (hlist != null) {
                            hlist.add(h);
                        }
                        assignMap(m, h, map2atom);
                        atom.setImplicitHcount(hcount - 1);
                    }
                }
            }
        }

        final boolean reverse = searcher.isReverse();

        // product-side atoms are assigned to the maps that have no matched atom
        if (hlist != null) {
            // Each schema atom on the product side (reactant side in reverse) loses its map number
            // and query properties, so it can later be added to the target as an ordinary atom; it
            // fills its map slot only when no matched atom took it.
            final int n = reverse ? reaction.getReactantAtomCount() : reaction.getProductAtomCount();
            for (int j = 0; j < n; j++) {
                final MolAtom atom = reverse ? reaction.getReactantAtom(j) : reaction.getProductAtom(j);
                final int m = atom.getAtomMap();
                atom.setAtomMap(0);
                atom.clearQProps();
                if (map2atom[m] == null) {
                    map2atom[m] = atom;
                }
            }

            // implicit hydrogens of H problematic atoms are made explicit
            for (int i = 0; i < hd.length; i++) {
                for (int j = 0; j < hd[i].size(); j++) {
                    final int a = hd[i].getAtomIndex(j);
                    if (a >= 0) {
                        final MolAtom atom = mols[i].getAtom(a);
                        // All implicit hydrogens of a matched H-problematic atom become explicit
                        // and go to hlist; their AtomIdentifier uses the same negative index
                        // encoding as above, with no map.
                        if (ReactionUtil.isHProblematicAtno(atom.getAtno())) {
                            for (int k = atom.getImplicitHcount() - 1; k >= 0; k--) {
                                final MolAtom h = new MolAtom(1);
                                final MolBond b = new MolBond(atom, h);
                                mols[i].add(h);
                                mols[i].add(b);
                                reactionMap.put(h, new AtomIdentifier(i, a == 0 ? Integer.MIN_VALUE : -a));
                                hlist.add(h);
                            }
                            atom.setImplicitHcount(0);
                        }
                    }
                }
            }
        }

        return map2atom;
    }


    /**
     * Stores atom under map m or, when that slot is taken, under the next map in the
     * reaction.map2map chain that is free; e.g. if slot 5 is used and map2map[5] is 12, the atom
     * goes to 12. The schema is checked for identical product-side maps on every call.
     */
    private void assignMap(int m, final MolAtom atom, final MolAtom[] map2atom) throws ReactionException {

        if (ReactionUtil.hasIdenticalMapsOnProductSide(reaction.rxn)) {
            throw new ReactionException("Unsupported mapping style: "
                    + ReactionUtil.toFormat(reaction.rxn, new String[] { "smarts", "cxsmarts", "mrv" }));
        }

        for (; map2atom[m] != null; m = reaction.map2map[m]) { // map uniqueness
            ;
        }
        map2atom[m] = atom;
    }


    /**
     * Classifies each map by the schema sides it occurs on: source side only means delete the
     * atom, target side only means insert the schema atom, both means keep it, adding it to mol if
     * it is not yet part of it. Map 0 is skipped as unmapped, and deleted entries are set to null
     * in map2patom.
     */
    private void transformAtoms(final Molecule mol) {
        final boolean reverse = searcher.isReverse();
        final int[] map2rindex = reverse ? reaction.map2pindex : reaction.map2rindex;
        final int[] map2pindex = reverse ? reaction.map2rindex : reaction.map2pindex;

        stgrpMap.clear();
        initTemporaryHydrogenStorage();
        for (int i = 1; i < map2patom.length; i++) {
            if (map2patom[i] != null) {
                if (map2pindex[i] == -1 && map2rindex[i] != -1) { // delete
                    int hcount = -1;
                    MolAtom ligand = null;
                    // A hydrogen with one bond is left in place when shouldKeepHydrogenIsotope
                    // says so. For an H-problematic neighbour the implicit count is remembered; if
                    // removing the hydrogen raises it by exactly one, the neighbour goes to hcuts
                    // so removeNewHydrogens can lower it again.
                    if (map2patom[i].getAtno() == 1 && map2patom[i].getBondCount() == 1) {
                        if (shouldKeepHydrogenIsotope(i)) {
                            continue;
                        }
                        ligand = map2patom[i].getLigand(0);
                        if (ReactionUtil.isHProblematicAtno(ligand.getAtno())) {
                            hcount = ligand.getImplicitHcount();
                        }
                    }
                    for (int j = 0; j < map2patom[i].getBondCount(); j++) {
                        ligand = map2patom[i].getLigand(j);
                        if (ligand.getCharge() != 0) {
                            ligand.setFlags(0, 65536);
                        }
                    }
                    mol.removeAtom(map2patom[i]);
                    if (hcount != -1 && ligand.getImplicitHcount() == hcount + 1) {
                        hcuts.add(ligand);
                    }
                    map2patom[i] = null;
                } else if (map2pindex[i] != -1 && map2rindex[i] == -1) { // insert
                    // Stashes the schema atom's implicit count, restored in
                    // transformAtomProperties after bonds are added.
                    map2patom[i].setQProp(HCOUNT, map2patom[i].getImplicitHcount());
                    mol.add(map2patom[i]);

                    // Molecule and atom index -1 mark an atom with no origin in the reactants.
                    reactionMap.put(map2patom[i], new AtomIdentifier(-1, -1, i));

                    // Stereo groups of types 2 and 3 are renumbered through stgrpMap, so several
                    // inserted atoms of one schema group share one new number that is free in mol.
                    final int stgrpType = map2patom[i].getStereoGroupType();
                    if (stgrpType == 3 || stgrpType == 2) {
                        int stgrpNumber = map2patom[i].getStereoGroupNumber();
                        stgrpNumber = transformStereoGroupNumber(mol, stgrpType, stgrpNumber);
                        map2patom[i].setStereoGroupNumber(stgrpNumber);
                    }

                    if (changedAtomSet != null) {
                        changedAtomSet.add(map2patom[i]);
                    }
                } else if (mol.indexOf(map2patom[i]) == -1) { // change bonds and multiplicity to added atoms
                    mol.add(map2patom[i]);
                    if (changedAtomSet != null) {
                        changedAtomSet.add(map2patom[i]);
                    }
                }
            }
        }
    }


    /**
     * Returns true if a replacing atom has a mass number, but the original atom
     * has no mass number specified OR has a different mass number.
     * @param i atom mapping
     * @return true if hydrogen isotope should be kept unchanged else false
     */
    private boolean shouldKeepHydrogenIsotope(final int i) {
        // Example: a replacing hydrogen with mass number 2 and a source atom with mass number 0 or
        // 3 gives true, so transformAtoms keeps the hydrogen; mass number 1 or 0 on the replacing
        // atom always gives false.
        final MolAtom reactantAtom = getReactantAtomByMappingIndex(i);
        return map2patom[i].getMassno() > 1 &&
                (reactantAtom == null || reactantAtom.getMassno() != map2patom[i].getMassno());
    }


    /**
     * Finds reactant atom by the mapping index.
     * @param i atom mapping
     * @return atom searched or null
     */
    private MolAtom getReactantAtomByMappingIndex(final int i) {
        // Linear search over the schema's source-side atoms (product side in reverse) for the
        // first atom with map i; null when none has it.
        final boolean reverse = searcher.isReverse();
        final int n = reverse ? reaction.getProductAtomCount() : reaction.getReactantAtomCount();
        MolAtom reactantAtom = null;
        for (int j = 0; j < n; j++) {
            final MolAtom atom = reverse ? reaction.getProductAtom(j) : reaction.getReactantAtom(j);
            if (atom.getAtomMap() == i) {
                reactantAtom = atom;
                break;
            }
        }
        return reactantAtom;
    }


    /**
     * Copies repeating-unit and data sgroups from the schema's products onto the working molecule,
     * translating each sgroup atom through its map number in map2patom. A data sgroup is skipped
     * when mol already has one with the same field name and data, so several schema products
     * defining the same one add it once.
     */
    private void setSgroups(final Molecule mol) {
        final Molecule[] products = reaction.getProducts();

        if (products.length > 0) {
            for (final Molecule prod : products) {
                for (final Sgroup sg : prod.getSgroupArray()) {
                    if (sg.getSgroupType() == SgroupType.SRU) {
                        final RepeatingUnitSgroup sruSgroup = new RepeatingUnitSgroup(mol, 2);

                        sruSgroup.setConnectivity(sg.getConnectivity());
                        sruSgroup.setFlipped(((RepeatingUnitSgroup) sg).isFlipped());
                        sruSgroup.setSubscript(sg.getSubscript());

                        for (final MolAtom sgroupAtom : sg.getAtomArray()) {
                            final MolAtom a = map2patom[sgroupAtom.getAtomMap()];
                            sruSgroup.add(a);
                            mol.setSgroupParent(a, sruSgroup, true);
                        }
                    }
                    if (sg.getSgroupType() == SgroupType.DATA) {
                        if (!hasDataSgroup(mol, (DataSgroup) sg)) {
                            final DataSgroup sgroup = new DataSgroup(mol);
                            sgroup.setData(((DataSgroup) sg).getData());
                            sgroup.setFieldName(((DataSgroup) sg).getFieldName());

                            for (final MolAtom sgroupAtom : sg.getAtomArray()) {
                                final MolAtom atom = map2patom[sgroupAtom.getAtomMap()];
                                mol.setSgroupParent(atom, sgroup, true);
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Checks whether the molecule already contains a data sgroup with the same
     * field name and data.
     *
     * @param mol molecule
     * @param sgroup sgroup
     * @return true if data sgroup was already added
     */
    private boolean hasDataSgroup(final Molecule mol, final DataSgroup sgroup) {
        final Sgroup[] sgroupArray = mol.getSgroupArray();
        for (final Sgroup sg : sgroupArray) {
            if (sg.getSgroupType() == SgroupType.DATA) {
                if (((DataSgroup) sg).getFieldName().equals(sgroup.getFieldName()) &&
                        ((DataSgroup) sg).getData().equals(sgroup.getData())) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Applies per-atom property changes recorded in the schema. atomprops and getPropertyTypes()
     * are parallel lists, and each entry's bit mask chooses which properties (charge, radical,
     * stereo group, hydrogen count, mass number, valence) are copied onto the mapped target atom.
     * Entries whose map has no target atom, such as deleted ones, are skipped.
     */
    private void transformAtomProperties(final Molecule mol) {
        // Starts a fresh renumbering pass, so group numbers chosen in transformAtoms are not
        // reused here.
        stgrpMap.clear();
        final ArrayList<MolAtom> atomprops = searcher.isReverse() ? reaction.getReactantAtomProps()
                : reaction.getProductAtomProps();

        for (int i = atomprops.size() - 1; i >= 0; i--) {
            final MolAtom atomprop = atomprops.get(i);
            final int map = atomprop.getAtomMap();
            final MolAtom atom = map2patom[map];

            if (atom != null) {
                final int proptype = getReaction().getPropertyTypes().get(i);

                if ((proptype & Reaction.PROP_CHARGE) != 0) {
                    atom.setCharge(atomprop.getCharge());
                }

                if ((proptype & Reaction.PROP_RADICAL) != 0) {
                    atom.setRadical(atomprop.getRadical());
                }

                if ((proptype & Reaction.PROP_STGRP) != 0) {
                    final int stgrpType = atomprop.getStereoGroupType();
                    // Numbers change only for types 2 and 3 and only when
                    // shouldTransformEnhancedStereo finds a group that actually differs; the type
                    // itself is always copied.
                    if ((stgrpType == 3 || stgrpType == 2) &&
                            shouldTransformEnhancedStereo()) {
                        int stgrpNumber = atomprop.getStereoGroupNumber();
                        stgrpNumber = transformStereoGroupNumber(mol, stgrpType, stgrpNumber);
                        atom.setStereoGroupNumber(stgrpNumber);
                    }
                    atom.setStereoGroupType(stgrpType);
                }

                if ((proptype & Reaction.PROP_HCOUNT) != 0) {
                    // The schema's H property, with -1 meaning none set. Explicit hydrogens that
                    // can be made implicit are removed first so the new count is not added on top
                    // of them.
                    final int hcount = atomprop.getQPropAsInt("H");
                    if (hcount != -1) {
                        removeH(atom);
                        atom.setImplicitHcount(hcount);
                    }
                }

                // isotope
                if ((proptype & Reaction.PROP_MASSNO) != 0) {
                    atom.setMassno(atomprop.getMassno());
                }

                atom.setValenceProp(-1); // Because of valence changes, it should be recalculated.
                if ((proptype & Reaction.PROP_VALENCE) != 0) {
                    atom.setValenceProp(atomprop.getValenceProp());
                }
            }
        }
        // Restores the counts stashed under HCOUNT for inserted atoms and writes -1 back, so a
        // later call does not apply them again.
        for (int i = 1; i < map2patom.length; i++) {
            final MolAtom atom = map2patom[i];
            if (atom != null) {
                final int hcount = atom.getQPropAsInt(HCOUNT);
                if (hcount != -1) { // adjusting the number of hydrogens of inserted atoms
                    atom.setImplicitHcount(hcount);
                    atom.setQProp(HCOUNT, -1);
                }
            }
        }
    }


    /**
     * True when, for any stereo-group property entry, the target atom's group type or number
     * differs from the schema's source atom or target atom at that index. The reactant and product
     * property lists are read in parallel with the property types.
     */
    private boolean shouldTransformEnhancedStereo() {
        final ArrayList<MolAtom> reactantAtomProps = reaction.getReactantAtomProps();
        final ArrayList<MolAtom> productAtomProps = reaction.getProductAtomProps();
        for (int i = reactantAtomProps.size() - 1; i >= 0; i--) {
            final int proptype = getReaction().getPropertyTypes().get(i);
            if ((proptype & Reaction.PROP_STGRP) != 0) {
                final MolAtom reactantAtom = reactantAtomProps.get(i);
                final MolAtom productAtom = productAtomProps.get(i);
                final MolAtom molAtom = map2patom[reactantAtom.getAtomMap()];
                if (!(molAtom.getStereoGroupType() == reactantAtom.getStereoGroupType() &&
                        molAtom.getStereoGroupType() == productAtom.getStereoGroupType() &&
                        molAtom.getStereoGroupNumber() == reactantAtom.getStereoGroupNumber() &&
                        molAtom.getStereoGroupNumber() == productAtom.getStereoGroupNumber())) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * The first molecule keeps its numbers. For each later molecule, stgrpMap is cleared and each
     * group of type 2 or 3 gets a number free with respect to molecules 0 to i, so all atoms of
     * that group share the new number.
     */
    private void setEnhancedStereo(final Molecule[] mols) {
        for (int i = 1; i < mols.length; i++) {
            stgrpMap.clear();

            for (int j = mols[i].getAtomCount() - 1; j >= 0; j--) {
                final MolAtom atom = mols[i].getAtom(j);
                final int stgrpType = atom.getStereoGroupType();
                if (stgrpType == 3 || stgrpType == 2) {
                    final int stgrpNumber = atom.getStereoGroupNumber();
                    int stgrpNumberMapped = getMappedStereoGroup(stgrpType, stgrpNumber);
                    if (stgrpNumberMapped == -1) {
                        stgrpNumberMapped = getFreeStereoGroupNumber(mols, i, stgrpType, stgrpNumber);
                        stgrpMap.add(new int[] { stgrpType, stgrpNumber, stgrpNumberMapped });
                    }
                    atom.setStereoGroupNumber(stgrpNumberMapped);
                }
            }
        }
    }


    /**
     * Reuses a number already assigned to this type and number in the current pass, otherwise
     * picks a free one in mol and records it.
     */
    private int transformStereoGroupNumber(final Molecule mol, final int stgrpType, final int stgrpNumber) {
        int stgrpNumberMapped = getMappedStereoGroup(stgrpType, stgrpNumber);
        if (stgrpNumberMapped == -1) {
            stgrpNumberMapped = getFreeStereoGroupNumber(mol, stgrpType, stgrpNumber);
            stgrpMap.add(new int[] { stgrpType, stgrpNumber, stgrpNumberMapped });
        }
        return stgrpNumberMapped;
    }


    /**
     * Newest entries are checked first; -1 means no assignment yet.
     */
    private int getMappedStereoGroup(final int strgrpType, final int stgrpNumber) {
        for (int j = stgrpMap.size() - 1; j >= 0; j--) {
            final int[] m = stgrpMap.get(j);
            if (m[0] == strgrpType && m[1] == stgrpNumber) {
                return m[2];
            }
        }
        return -1;
    }


    /**
     * Single-molecule form: with index 1 and max 0 every atom counts as an earlier one, so the
     * number is kept only if no atom of mol already uses it for this type.
     */
    private static int getFreeStereoGroupNumber(final Molecule mol, final int type, final int number) {
        return getFreeStereoGroupNumber(new Molecule[] { mol }, 1, type, number);
    }


    /**
     * Keeps number unless a molecule before index uses it for this type. Otherwise walks the
     * sorted used numbers (not counting the candidate's own atoms in mols[index]) from 0 and
     * returns one less than the first number that leaves a gap, or one past the largest: used 1,
     * 2, 4 gives 3; used 3, 5 gives 2; used 1, 2, 3 gives 4. When free is false, used always holds
     * at least the clashing number.
     */
    private static int getFreeStereoGroupNumber(final Molecule[] mols, final int index, final int type,
                                                final int number) {
        final int max = Math.min(mols.length - 1, index);
        IntVector used = null;
        boolean free = true;
        for (int i = 0; i <= max; i++) {
            final Molecule mol = mols[i];
            for (int j = mol.getAtomCount() - 1; j >= 0; j--) {
                final MolAtom atom = mol.getAtom(j);
                if (atom.getStereoGroupType() == type) {
                    final int n = atom.getStereoGroupNumber();
                    if (i != index && n == number) {
                        free = false;
                    }
                    if (i != index || n != number) {
                        if (used == null) {
                            used = new IntVector(10);
                        }
                        used.add(n);
                    }
                }
            }
        }
        if (free) {
            return number;
        }
        int p = 0;
        used.sort();
        for (int k = 0, size = used.size(); k < size; k++) {
            final int m = used.get(k);
            if (m - p > 1) {
                return m - 1;
            }
            p = m;
        }
        return p + 1;
    }


    /**
     * True if any schema bond goes from aromatic on the source side to another type on the target
     * side; the sides swap in reverse mode.
     */
    private boolean isAromaticBondChanging() {
        final boolean reverse = searcher.isReverse();
        for (int i = 0; i < reaction.bcount; i++) {
            final int rbondtype = reverse ? reaction.pbondtypes[i] : reaction.rbondtypes[i];
            final int pbondtype = reverse ? reaction.rbondtypes[i] : reaction.pbondtypes[i];
            if (rbondtype == MolBond.AROMATIC && pbondtype != MolBond.AROMATIC) {
                return true;
            }
        }
        return false;
    }


    /**
     * Walks the schema bonds (smaps, emaps and the bond type arrays are parallel, bcount entries)
     * and makes the target bond between the two mapped atoms match the target-side type: change
     * it, remove it when the type is -1, or create it. Returns whether an aromatic bond was
     * changed, removed or created, in which case mol ends dearomatized.
     */
    private boolean transformBonds(final Molecule mol) throws ReactionException {
        final boolean reverse = searcher.isReverse();
        boolean rearomatize = false;
        boolean regenSgroups = false;

        initTemporaryHydrogenStorage();
        for (int i = 0; i < reaction.bcount; i++) {
            final int smap = reaction.smaps[i]; // mapped atom numbers
            final int emap = reaction.emaps[i];
            final int pbondtype = reverse ? reaction.rbondtypes[i] : reaction.pbondtypes[i];
            final MolAtom atom1 = map2patom[smap];
            final MolAtom atom2 = map2patom[emap];

            // Expandable sgroups around a changing bond are ungrouped first so the bond can be
            // edited; with one end gone, any such sgroup of the remaining end is ungrouped, with
            // both present only an sgroup holding both ends.
            if (atom1 != null || atom2 != null) {
                if (atom1 != null && atom2 == null) {
                    final Sgroup sgroup1;
                    if ((sgroup1 = mol.findSgroupContaining(atom1)) != null && sgroup1 instanceof Expandable) {
                        mol.ungroupSgroup(sgroup1);
                    }
                } else if (atom1 == null && atom2 != null) {
                    final Sgroup sgroup2;
                    if ((sgroup2 = mol.findSgroupContaining(atom2)) != null && sgroup2 instanceof Expandable) {
                        mol.ungroupSgroup(sgroup2);
                    }
                } else {
                    final Sgroup sgroup1;
                    if ((sgroup1 = mol.findSgroupContaining(atom1)) != null && sgroup1.hasAtom(atom2) &&
                            sgroup1 instanceof Expandable) {
                        mol.ungroupSgroup(sgroup1);
                    }

                    final Sgroup sgroup2;
                    if ((sgroup2 = mol.findSgroupContaining(atom2)) != null && sgroup2.hasAtom(atom1) &&
                            sgroup2 instanceof Expandable) {
                        mol.ungroupSgroup(sgroup2);
                    }

                    MolBond bond = atom1.getBondTo(atom2);

                    if (bond == null && pbondtype != -1 && changedAtomSet != null) {
                        changedAtomSet.add(atom1);
                        changedAtomSet.add(atom2);
                    }

                    // SearchUtil.areMatchingBondTypes decides whether the existing bond already
                    // fits the new type, in which case nothing changes.
                    if (bond != null && pbondtype != -1 && !SearchUtil.areMatchingBondTypes(pbondtype,
                            bond.getType())) { // change bond
                        int hcount1 = -1;
                        int hcount2 = -1;
                        // For aromatic changes, H-problematic ends remember their implicit count;
                        // after valenceCheck an end whose count rose by exactly one goes to hcuts.
                        if (bond.getType() == MolBond.AROMATIC || pbondtype == MolBond.AROMATIC) {
                            if (ReactionUtil.isHProblematicAtno(atom1.getAtno())) {
                                hcount1 = atom1.getImplicitHcount();
                            }
                            if (ReactionUtil.isHProblematicAtno(atom2.getAtno())) {
                                hcount2 = atom2.getImplicitHcount();
                            }
                            rearomatize = true; // need to maintain consistency of aromatic bonds
                        }
                        bond.setFlags(bond.getFlags() & ~0xf & ~0x3f0 | pbondtype);
                        if (hcount1 != -1 || hcount2 != -1) {
                            atom1.valenceCheck();
                            atom2.valenceCheck();
                            if (hcount1 != -1 && atom1.getImplicitHcount() == hcount1 + 1) {
                                hcuts.add(atom1);
                            }
                            if (hcount2 != -1 && atom2.getImplicitHcount() == hcount2 + 1) {
                                hcuts.add(atom2);
                            }
                        }
                        atom1.setValenceProp(-1); // Because of valence changes, it should be recalculated.
                        atom2.setValenceProp(-1);
                    } else if (bond != null && pbondtype == -1) { // remove bond
                        // A bond to a hydrogen with a mass number above 1 is set to single instead
                        // of removed, and the query-bond check is skipped for it.
                        if (atom1.getAtno() == 1 && atom1.getMassno() > 1
                                || atom2.getAtno() == 1 && atom2.getMassno() > 1) {
                            bond.setType(MolBond.SINGLE);
                            continue;
                        }
                        // Removing a bond between an H-problematic atom and a hydrogen may raise
                        // the atom's implicit count; a rise of exactly one puts the atom in hcuts.
                        int hcount1 = -1;
                        int hcount2 = -1;
                        if (pbondtype == -1) {
                            if (ReactionUtil.isHProblematicAtno(atom1.getAtno()) && atom2.getAtno() == 1) {
                                hcount1 = atom1.getImplicitHcount();
                            } else if (ReactionUtil.isHProblematicAtno(atom2.getAtno()) && atom1.getAtno() == 1) {
                                hcount2 = atom2.getImplicitHcount();
                            }
                        }
                        if (bond.getType() == MolBond.AROMATIC) {
                            rearomatize = true;
                        }
                        mol.removeBond(bond);
                        if (hcount1 != -1 && atom1.getImplicitHcount() == hcount1 + 1) {
                            hcuts.add(atom1);
                        }
                        if (hcount2 != -1 && atom2.getImplicitHcount() == hcount2 + 1) {
                            hcuts.add(atom2);
                        }
                        bond = null;
                    } else if (bond == null && pbondtype != -1) { // insert bond
                        // An end with atomic number 135 is used as an SgroupAtom: the new bond
                        // becomes the crossing bond at the attachment point given by
                        // getSgroupAtomAttachmentPointIndex, and the sgroups are refreshed after
                        // the loop.
                        if (atom1.getAtno() != 135 &&
                                    atom2.getAtno() != 135) {
                            bond = new MolBond(atom1, atom2);
                        } else {
                            if (atom1.getAtno() == 135 &&
                                atom2.getAtno() != 135) {
                                final int attachmentPointIndex =
                                    getReaction().getSgroupAtomAttachmentPointIndex(smap, emap, reverse);
                                bond = new MolBond(atom1, atom2);
                                setCrossingBond(atom1, bond, attachmentPointIndex);
                                regenSgroups = true;
                            } else if (atom1.getAtno() != 135 &&
                                atom2.getAtno() == 135) {
                                final int attachmentPointIndex =
                                    getReaction().getSgroupAtomAttachmentPointIndex(emap, smap, reverse);
                                bond = new MolBond(atom1, atom2);
                                setCrossingBond(atom2, bond, attachmentPointIndex);
                                regenSgroups = true;
                            } else if (atom1.getAtno() == 135 &&
                                atom2.getAtno() == 135) {
                                final int attachmentPointIndex1 =
                                    getReaction().getSgroupAtomAttachmentPointIndex(smap, emap, reverse);
                                final int attachmentPointIndex2 =
                                    getReaction().getSgroupAtomAttachmentPointIndex(emap, smap, reverse);
                                bond = new MolBond(atom1, atom2);
                                setCrossingBond(atom1, bond, attachmentPointIndex1);
                                setCrossingBond(atom2, bond, attachmentPointIndex2);
                                regenSgroups = true;
                            }
                        }

                        bond.setType(pbondtype);
                        mol.add(bond);

                        atom1.setValenceProp(-1);
                        atom2.setValenceProp(-1);

                        if (pbondtype == MolBond.AROMATIC) {
                            rearomatize = true;
                        }
                    }
                    // A bond the schema leaves as a query bond is refused; per-hit state is
                    // cleared before the exception leaves.
                    if (bond != null && bond.isQuery()) {
                        clear();
                        throw new ReactionException("Query bond should not be added to target - correct reaction: " +
                                ReactionUtil.toFormat(reaction.rxn, new String[] { "smarts", "cxsmarts", "mrv" }));
                    }
                }
            }
        }
        if (regenSgroups) {
            regenSgroups(mol);
        }
        if (rearomatize) {
            mol.dearomatize();
        }
        return rearomatize;
    }


    /**
     * Takes the attach atom at the given index of the superatom's sgroup and that atom's first
     * attachment-point order, and registers the bond there.
     */
    private void setCrossingBond(final MolAtom atom, final MolBond bond, final int attachmentPointIndex) {
        final SuperatomSgroup sasg = ((SgroupAtom)atom).getSgroup();
        final MolAtom attachAtom = sasg.getAllAttachAtoms()[attachmentPointIndex];
        final int order = (Integer) sasg.getAttachmentPointOrders(attachAtom).get(0);
        SuperatomSgroupUtil.setCrossingBond(sasg, order, bond);
    }


    /**
     * Toggling only happens for a contracted molecule; an expanded one is left alone.
     */
    private static void regenSgroups(final Molecule mol) {
        if (mol.isGUIContracted()) { // force to update internal database of Sgroups
            mol.setGUIContracted(false);
            mol.setGUIContracted(true);
        }
    }


    /**
     * When maps are shown, the reactant copies lose their own numbers and get schema numbers
     * through map2ratom. The working copy always loses its own numbers; they are saved in
     * origmapped and origmaps only when maps are not shown, for restoreAtomMaps. Then each
     * map2patom atom gets its map number, which the fusion check, stereo snapshots and fragment()
     * rely on.
     */
    private void setAtomMaps(final Molecule[] mols) {
        // Clear atom maps from current reactants when maps are shown in the result.
        if (options.isMapResult() || options.isReactionCenterMarkEnabled()) {
            for (int i = 0; i < currentReactants.length; i++) {
                final Molecule mol = currentReactants[i];
                for (int j = mol.getAtomCount() - 1; j >= 0; j--) {
                    mol.getAtom(j).setAtomMap(0);
                }
            }
        }

        if (origmapped == null) {
            origmapped = new ArrayList<>();
        }
        int t = 0;
        for (int i = 0; i < mols.length; i++) {
            final Molecule mol = mols[i];
            for (int j = mol.getAtomCount() - 1; j >= 0; j--) {
                final MolAtom atom = mol.getAtom(j);
                final int map = atom.getAtomMap();
                if (map != 0) {
                    if (!options.isMapResult() && !options.isReactionCenterMarkEnabled()) {
                        origmapped.add(atom);
                        if (t == origmaps.length) {
                            final int[] p = new int[t + t];
                            System.arraycopy(origmaps, 0, p, 0, origmaps.length);
                            origmaps = p;
                        }
                        origmaps[t++] = atom.getAtomMap();
                    }
                    atom.setAtomMap(0);
                }
            }
        }

        for (int map = 1; map < Reaction.MAXMAPS; map++) {
            if (options.isMapResult() || options.isReactionCenterMarkEnabled()) {
                final MolAtom ratom = map2ratom[map];
                if (ratom != null) {
                    ratom.setAtomMap(map);
                }
            }
            final MolAtom patom = map2patom[map];
            if (patom != null) {
                patom.setAtomMap(map);
            }
        }
    }


    /**
     * First removes schema numbers, then writes saved numbers back by position, so an atom that
     * was both schema-mapped and originally mapped ends with its original number.
     */
    private void restoreAtomMaps() {
        for (int map = 1; map < Reaction.MAXMAPS; map++) {
            final MolAtom atom = map2patom[map];
            if (atom != null) {
                atom.setAtomMap(0);
            }
        }
        if (origmapped != null) { // restore original map numbers
            for (int i = origmapped.size() - 1; i >= 0; i--) {
                final MolAtom atom = origmapped.get(i);
                atom.setAtomMap(origmaps[i]);
            }
        }
    }


    /**
     * Undoes hydrogen side effects of the hit in three steps: lowers the implicit count of each
     * hcuts atom by one, removes hydrogens listed in hlist, and removes hydrogens that exist only
     * on the target side of the schema.
     */
    private void removeNewHydrogens() {
        if (hcuts != null) { // decrease the implicit H count of atoms that gained one
            for (int i = hcuts.size() - 1; i >= 0; i--) {
                final MolAtom a = hcuts.get(i);
                final int hcount = a.getImplicitHcount() - 1;
                if (hcount >= 0) {
                    a.setImplicitHcount(hcount);
                }
            }
        }

        // A hydrogen from hlist bonded to a non-hydrogen is removed unless maps are shown and it
        // has a map; ones with a mass number other than 0 or without a parent stay. Its map2patom
        // entry is cleared whenever it has a map.
        if (hlist != null) {
            for (int i = hlist.size() - 1; i >= 0; i--) {
                final MolAtom h = hlist.get(i);
                final int c = h.getBondCount();
                if ((c > 0) && (h.getLigand(0).getAtno() != 1)) {
                    final int map = h.getAtomMap();
                    if (!(options.isReactionCenterMarkEnabled() || options.isMapResult()) || (map == 0)) {
                        if ((h.getMassno() == 0)
                                    && (h.getParent() != null)) {
                            h.getParent().removeAtom(h);
                        }
                    }
                    if (map != 0) {
                        map2patom[map] = null;
                    }
                }
            }
        }
        // Maps with no atom in map2ratom are inserted atoms; an inserted hydrogen that can be made
        // implicit and is bonded to a non-hydrogen is removed unless maps are shown, and its entry
        // is cleared either way.
        for (int map = 1; map < Reaction.MAXMAPS; map++) {
            if (map2ratom[map] == null) {
                final MolAtom atom = map2patom[map];
                if (atom != null) {
                    if (atom.isImplicitizableH(0)) {
                        final int c = atom.getBondCount();
                        if ((c > 0) && (atom.getLigand(0).getAtno() != 1)) {
                            if (!(options.isReactionCenterMarkEnabled() || options.isMapResult())) {
                                if (atom.getParent() != null) {
                                    atom.getParent().removeAtom(atom);
                                }
                            }
                            map2patom[map] = null;
                        }
                    }
                }
            }
        }
    }


    /**
     * Resets per-hit state: context, both map arrays, the stereo snapshots, the saved original
     * maps and the hydrogen lists. reactHit calls it on each return after the rules and before the
     * exceptions it throws for rule errors; transformBonds calls it before its own exception.
     */
    private void clear() {
        clearContext();

        rligandsets.clear();
        rcistranssets.clear();

        origmapped = null;
        hlist = null;
        hcuts = null;
    }


    /**
     * In reverse mode the sides are swapped so the rules always see the schema's reactant side as
     * reactants.
     */
    private void setContext(final Molecule[] rmols, final Molecule[] pmols) {
        if (context == null) {
            context = new ReactionContext();
        }
        if (searcher.isReverse()) {
            context.setReactants(pmols);
            context.setProducts(rmols);
            context.setReactantAtomsByMap(map2patom);
            context.setProductAtomsByMap(map2ratom);
        } else {
            context.setReactants(rmols);
            context.setProducts(pmols);
            context.setReactantAtomsByMap(map2ratom);
            context.setProductAtomsByMap(map2patom);
        }
    }


    private void clearContext() {
        if (context != null) {
            context.clear();
        }
        Arrays.fill(map2ratom, null);
        Arrays.fill(map2patom, null);
    }


    /**
     * Product i is the fragment holding the atom of map index2map[i]; every other fragment with a
     * mapped atom is fused into the product that map belongs to (map2index), and fragments without
     * any mapped atom are left out. Example: a fragment carrying map 7 with map2index[7] equal to
     * 1 joins product 1.
     */
    private Molecule[] fragment(final Molecule mol) {
        final Molecule[] frags = mol.convertToFrags();
        final Molecule[] products = new Molecule[getProductCount()];
        final boolean reverse = searcher.isReverse();
        final int[] index2map = reverse ? reaction.rindex2map : reaction.pindex2map;
        for (int i = 0; i < products.length; i++) {
            final int map = index2map[i];
            final MoleculeGraph frag = map2patom[map].getParent();
            products[i] = (Molecule) frag;
            for (int j = 0; j < frags.length; j++) {
                if (frag == frags[j]) {
                    frags[j] = null; // put out product fragments
                    break;
                }
            }
        }

        final int[] map2index = reverse ? reaction.map2rindex : reaction.map2pindex;
        for (int i = 0; i < frags.length; i++) {
            final Molecule frag = frags[i];
            if (frag != null) {
                int map = 0;
                for (int j = frag.getAtomCount() - 1; j >= 0; j--) {
                    map = frag.getAtom(j).getAtomMap();
                    if (map != 0) {
                        final int index = map2index[map];
                        products[index].fuse(frag); // merge other non-product fragments
                        break;
                    }
                }
            }
        }

        return products;
    }


    /**
     * Records every atom with parity 1 or 2, or whose map has a stereo instruction in the schema,
     * provided it has at most four bonds. Hydrogen ligands are left out so hydrogens added or
     * removed later do not disturb the slot order; e.g. a center bonded to C, H, N, O keeps C, N,
     * O in slots 0 to 2 and MAX_VALUE in slot 3.
     */
    private void fillRLigandSets(final Molecule mol) {
        final int count = mol.getAtomCount();
        for (int i = 0; i < count; i++) {
            final MolAtom atom = mol.getAtom(i);
            final int map = atom.getAtomMap();
            final int parity = mol.getParity(i);
            final int stereo = (map != 0) ? reaction.map2stereo[map] : 0;
            if (stereo != 0 || parity == 1 || parity == 2) {
                final int lcount = atom.getBondCount();
                if (lcount <= 4) {
                    final MolAtom[] ligands = new MolAtom[4];
                    final int[] indices = new int[4];
                    Arrays.fill(indices, Integer.MAX_VALUE);
                    int k = 0;
                    for (int j = 0; j < lcount; j++) {
                        final MolAtom ligand = atom.getLigand(j);
                        if (ligand.getAtno() != 1) { // hydrogen ligands are skipped
                            ligands[k] = ligand;
                            indices[k] = mol.indexOf(ligand);
                            k++;
                        }
                    }
                    rligandsets.add(new LigandSet(atom, parity, ligands, indices));
                }
            }
        }
    }


    /**
     * Computes the new parity of every atom in mol, then applies them in one setParity call. For a
     * recorded center, stereo defaults to 2 when no ligand is new and to 0 when one is; a schema
     * stereo value for its map overrides. Stereo 0 yields parity 3, otherwise getParity flips the
     * old parity depending on whether the old and new ligand orders are in the same parity class.
     * Atoms without a record keep their current parity.
     */
    private void setParities(final Molecule mol) throws ReactionException {
        final int count = mol.getAtomCount();
        final int[] indices = new int[4];
        final int[] parities = new int[count];

        for (int i = 0; i < count; i++) {
            final MolAtom atom = mol.getAtom(i);

            final LigandSet ligandset = getLigandSet(atom);

            if (ligandset != null) {

                final boolean changed = fillLigandIndices(indices, ligandset, atom, mol);

                final int map = atom.getAtomMap();
                int stereo = changed ? 0 : 2;

                if (map != 0 && (reaction.map2stereo[map] != 0)) {
                    stereo = reaction.map2stereo[map];
                }
                if (stereo != 0) { // either changed or mapped
                    final boolean same = MolAtom.isSameParityClass(
                            ligandset.indices[0], ligandset.indices[1], ligandset.indices[2], ligandset.indices[3],
                            indices[0], indices[1], indices[2], indices[3]
                    );
                    parities[i] = getParity(ligandset.parity, same, stereo);
                } else {
                    parities[i] = 3;
                }
            } else {
                parities[i] = mol.getParity(i);
            }
        }

        // Second pass: parities stated on the schema's target side, for maps without a stereo
        // instruction. Each entry is [map, four ligand maps, reference sign, parity]; a
        // one-element entry sets parity 0.
        final boolean reverse = searcher.isReverse();
        final ArrayList<int[]> plist = reverse ? reaction.rparities : reaction.pparities;

        for (int i = plist.size() - 1; i >= 0; i--) {

            final int[] p = plist.get(i); // [pmap, p1, p2, p3, p4, pref, pparity]
            final int map = p[0];

            if (reaction.map2stereo[map] == 0) {
                final MolAtom atom = map2patom[map];
                if (atom != null) {
                    final int index = mol.indexOf(atom);

                    if (index != -1) {

                        if (p.length == 1) {
                            parities[index] = 0;
                        } else {
                            // Ligand slots: a positive map takes that mapped atom's index, 0 takes
                            // the single unmapped non-hydrogen ligand, and a negative value keeps
                            // the index already in the slot only when it is in range and points at
                            // an isotope hydrogen, else MAX_VALUE.
                            for (int j = 1; j < 5; j++) {
                                final int m = p[j];
                                if (m > 0) {
                                    indices[j - 1] = mol.indexOf(map2patom[m]);
                                } else if (m == 0) {
                                    indices[j - 1] = mol.indexOf(getUnmappedLigand(atom));
                                } else if (mol.getAtomCount() > indices[j - 1]) {
                                    if (!isIsotopeH(mol.getAtom(indices[j - 1]))) {
                                        indices[j - 1] = Integer.MAX_VALUE;
                                    }
                                } else {
                                    indices[j - 1] = Integer.MAX_VALUE;
                                }
                            }

                            // The schema parity is kept when the sign of the actual ligand order
                            // equals the reference sign and flipped when it differs, which is
                            // getParity with stereo 2.
                            final int psign1 = p[5];
                            final int psign2 = MolAtom.paritySign(indices[0], indices[1], indices[2], indices[3]);

                            parities[index] = ReactionPerformer.getParity(p[6], psign1 == psign2, 2);
                        }
                    }
                }
            }
        }

        mol.setParity(parities);
    }


    /**
     * Linear search by identity; null means the atom was not a recorded center, for example an
     * inserted atom.
     */
    private LigandSet getLigandSet(final MolAtom atom) {
        for (int j = rligandsets.size() - 1; j >= 0; j--) {
            final LigandSet ligandset = rligandsets.get(j);
            if (ligandset.atom == atom) {
                return ligandset;
            }
        }
        return null;
    }


    /**
     * Puts the current index of each non-hydrogen ligand into the slot it had in the snapshot and
     * returns whether a ligand is new. A new ligand takes the first slot empty now but filled
     * before (a replacement), else the first slot empty in both (an addition). Example: old A, B,
     * C, empty where C became D gives A, B, D, empty. If several ligands are new, only the one
     * seen last, at the lowest bond index, is placed.
     */
    private static boolean fillLigandIndices(final int[] indices, final LigandSet ligandset, final MolAtom atom,
                                             final Molecule mol) {
        int changed = -1;
        Arrays.fill(indices, Integer.MAX_VALUE);
        for (int j = atom.getBondCount() - 1; j >= 0; j--) {
            final MolAtom ligand = atom.getLigand(j);
            if (ligand.getAtno() != 1) {
                final int index = mol.indexOf(ligand);
                int t = -1;
                for (int k = 0; k < 4; k++) {
                    if (ligandset.ligands[k] == ligand) {
                        t = k;
                        break;
                    }
                }
                if (t != -1) {
                    indices[t] = index;
                } else {
                    if (changed != -1 && logger.isLoggable(Level.FINE)) {
                        logger.fine("More than one atom has changed around stereo center: " + (changed + 1) + ", " + (index + 1));
                    }
                    changed = index;
                }
            }
        }
        if (changed == -1) {
            return false;
        }
        for (int k = 0; k < 4; k++) {
            if (indices[k] == Integer.MAX_VALUE) {
                if (ligandset.indices[k] != Integer.MAX_VALUE) {
                    indices[k] = changed;
                    return true;
                }
            }
        }
        for (int k = 0; k < 4; k++) {
            if (indices[k] == Integer.MAX_VALUE) {
                if (ligandset.indices[k] == Integer.MAX_VALUE) {
                    indices[k] = changed;
                    return true;
                }
            }
        }
        // No free slot was found; the indices stay as they are and the atom still counts as
        // changed.
        if (logger.isLoggable(Level.WARNING)) {
            logger.warning("stereo error: changed = " + changed);
        }
        return true;
    }


    /**
     * Records each double bond whose ends both have two or three bonds and fewer than two
     * hydrogens, explicit plus implicit. Each end fills exactly two slots: with two bonds one slot
     * holds the other ligand and the second stays null, since the null third ligand passes the !=
     * test.
     */
    private void fillRCisTransSets(final Molecule mol) {
        for (int j = mol.getBondCount() - 1; j >= 0; j--) {
            final MolBond bond = mol.getBond(j);
            if (bond.getType() == MolBond.DOUBLE) {
                final MolAtom atom1 = bond.getAtom1();
                final MolAtom atom2 = bond.getAtom2();
                final int count1 = atom1.getBondCount();
                final int count2 = atom2.getBondCount();
                if ((count1 >= 2) && (count2 >= 2) && (count1 <= 3) && (count2 <= 3) &&
                        (atom1.getExplicitHcount() + atom1.getImplicitHcount() < 2) &&
                        (atom2.getExplicitHcount() + atom2.getImplicitHcount() < 2)) {
                    final MolAtom[] atoms = new MolAtom[4];
                    int k = 0;
                    MolAtom ligand = atom1.getLigand(0);
                    if (ligand != atom2) {
                        atoms[k++] = ligand;
                    }
                    ligand = atom1.getLigand(1);
                    if (ligand != atom2) {
                        atoms[k++] = ligand;
                    }
                    ligand = (count1 == 3) ? atom1.getLigand(2) : null;
                    if (ligand != atom2) {
                        atoms[k++] = ligand;
                    }
                    ligand = atom2.getLigand(0);
                    if (ligand != atom1) {
                        atoms[k++] = ligand;
                    }
                    ligand = atom2.getLigand(1);
                    if (ligand != atom1) {
                        atoms[k++] = ligand;
                    }
                    ligand = (count2 == 3) ? atom2.getLigand(2) : null;
                    if (ligand != atom1) {
                        atoms[k++] = ligand;
                    }
                    final int[] cts = new int[4];
                    cts[0] = getCisTrans(mol, bond, atoms[0], atoms[2]);
                    cts[1] = getCisTrans(mol, bond, atoms[0], atoms[3]);
                    cts[2] = getCisTrans(mol, bond, atoms[1], atoms[2]);
                    cts[3] = getCisTrans(mol, bond, atoms[1], atoms[3]);
                    rcistranssets.add(new CisTransSet(bond, atoms, cts));
                }
            }
        }
    }

    private static int getCisTrans(final Molecule mol, final MolBond bond, final MolAtom ligand1, final MolAtom ligand2) {
        return (ligand1 != null && ligand2 != null) ? mol.getStereo2(bond, ligand1, ligand2) : -1;
    }


    /**
     * Sets double-bond stereo in two passes. First, each cis/trans statement on the schema's
     * target side ([ligand map, atom map, atom map, ligand map, stereo]) is applied to the mapped
     * bond unless it is aromatic. Then every recorded double bond that survived, is still double
     * and was not handled in the first pass gets its old stereo back through the ligands still
     * attached.
     */
    private void setCisTrans(final Molecule mol) throws ReactionException {
        final ArrayList<int[]> cistrans = searcher.isReverse() ? reaction.rcistrans : reaction.pcistrans;
        final ArrayList<MolBond> mbonds = new ArrayList<>();

        for (int i = cistrans.size() - 1; i >= 0; i--) {//[mp1, matom1, matom2, mp2, stereo]
            final int[] t = cistrans.get(i);
            final MolAtom ligand1 = map2patom[t[0]];
            final MolAtom atom1 = map2patom[t[1]];
            final MolAtom atom2 = map2patom[t[2]];
            final MolAtom ligand2 = map2patom[t[3]];
            final MolBond bond = atom1.getBondTo(atom2);
            if (bond.getType() != MolBond.AROMATIC) {
                // For an unspecified statement the double bond gets 192 and one neighbouring
                // single bond gets flags 48, turned so its first atom is on the double bond; the
                // bond to ligand2 is used when ligand2 is terminal and ligand1 is not, otherwise
                // the bond to ligand1.
                if (ctunspec(t[4])) {
                    bond.setStereo2Flags(ligand1, ligand2, 192);
                    MolBond b = null;
                    if ((ligand1.getBondCount() != 1) && (ligand2.getBondCount() == 1)) {
                        b = atom2.getBondTo(ligand2);
                        if (b.getAtom1() != atom2) {
                            b.swap();
                        }
                    } else {
                        b = atom1.getBondTo(ligand1);
                        if (b.getAtom1() != atom1) {
                            b.swap();
                        }
                    }
                    b.setFlags(48, 48);
                } else {
                    bond.setStereo2Flags(ligand1, ligand2, t[4]);
                }
            }
            mbonds.add(bond);
        }

        for (int i = rcistranssets.size() - 1; i >= 0; i--) {
            final CisTransSet ctset = rcistranssets.get(i);
            final int bind = mol.indexOf(ctset.bond);
            // The bond must still be in mol, at the index found, and still double.
            if (bind != -1 && mol.getBond(bind) == ctset.bond && ctset.bond.getType() == MolBond.DOUBLE) {
                if (!mbonds.contains(ctset.bond)) {
                    final MolAtom atom1 = ctset.bond.getAtom1();
                    final MolAtom atom2 = ctset.bond.getAtom2();
                    final int count1 = atom1.getBondCount();
                    final int count2 = atom2.getBondCount();
                    if ((count1 >= 2) && (count2 >= 2) && (count1 <= 3) && (count2 <= 3)) {
                        int h1 = -1;
                        int i1 = -1;
                        MolAtom ligand = null;
                        // Finds which recorded ligand of the first end is still attached (slot 0
                        // or 1), noting a hydrogen and the last other heavy neighbour on the way.
                        for (int j = 0; j < count1; j++) {
                            final MolAtom l1 = atom1.getLigand(j);
                            if (l1 == ctset.atoms[0]) {
                                i1 = 0;
                                break;
                            } else if (l1 == ctset.atoms[1]) {
                                i1 = 1;
                                break;
                            } else if (l1.getAtno() == 1) {
                                h1 = j;
                            } else if (l1 != atom2) {
                                ligand = l1;
                            }
                        }
                        MolAtom ligand1 = null;
                        // No recorded ligand left: a new heavy neighbour stands in only when the
                        // end has two bonds or a hydrogen. It takes slot 0 if slot 0 held a heavy
                        // atom and slot 1 was empty or hydrogen, or slot 1 if slot 0 was empty or
                        // hydrogen; otherwise none is chosen.
                        if (i1 == -1) {
                            if (count1 == 2 || h1 != -1) {
                                if (ctset.atoms[0] != null && ctset.atoms[0].getAtno() != 1) {
                                    if (ctset.atoms[1] == null || ctset.atoms[1].getAtno() == 1) {
                                        ligand1 = ligand;
                                        i1 = 0;
                                    }
                                } else {
                                    ligand1 = ligand;
                                    i1 = 1;
                                }
                            }
                        } else {
                            ligand1 = ctset.atoms[i1];
                        }
                        int h2 = -1;
                        int i2 = -1;
                        ligand = null;
                        // Same search for the second end, with slots 2 and 3.
                        for (int j = 0; j < count2; j++) {
                            final MolAtom l2 = atom2.getLigand(j);
                            if (l2 == ctset.atoms[2]) {
                                i2 = 2;
                                break;
                            } else if (l2 == ctset.atoms[3]) {
                                i2 = 3;
                                break;
                            } else if (l2.getAtno() == 1) {
                                h2 = j;
                            } else if (l2 != atom1) {
                                ligand = l2;
                            }
                        }
                        MolAtom ligand2 = null;
                        if (i2 == -1) {
                            if (count2 == 2 || h2 != -1) {
                                if (ctset.atoms[2] != null && ctset.atoms[2].getAtno() != 1) {
                                    if (ctset.atoms[3] == null || ctset.atoms[3].getAtno() == 1) {
                                        ligand2 = ligand;
                                        i2 = 2;
                                    }
                                } else {
                                    ligand2 = ligand;
                                    i2 = 3;
                                }
                            }
                        } else {
                            ligand2 = ctset.atoms[i2];
                        }
                        if (ligand1 != null && ligand2 != null) {
                            // i1*2+i2-2 picks the recorded pair value: (0,2) gives 0, (0,3) gives
                            // 1, (1,2) gives 2 and (1,3) gives 3, matching the cts order. Without
                            // a usable pair the fallback flags are written instead.
                            ctset.bond.setStereo2Flags(ligand1, ligand2, ctset.cts[i1 * 2 + i2 - 2]);
                        } else {
                            ctset.bond.setFlags(256, 448);
                        }
                    }
                }
            }
        }
    }


    /**
     * True when bit 0x100 is set or both 0x80 and 0x40 are, as && binds tighter than ||. E.g. 192
     * is 0x80 | 0x40, so the value the first pass writes for unspecified bonds passes this test.
     */
    private static boolean ctunspec(final int f) {
        return ((f & 0x100) != 0 || (f & 0x80) != 0 && (f & 0x40) != 0);
    }


    /**
     * Walks bonds backward because removing a ligand shifts the ligand indices of later bonds.
     */
    private void removeH(final MolAtom atom) {
        for (int i = atom.getBondCount() - 1; i >= 0; i--) {
            final MolAtom ligand = atom.getLigand(i);
            if (ligand.isImplicitizableH(0)) {
                atom.getParent().removeAtom(ligand);
            }
        }
    }


    /**
     * Requires exactly one non-hydrogen ligand with map 0, relying on setAtomMaps having put
     * schema numbers on all mapped atoms; zero or several such ligands throw.
     */
    private static MolAtom getUnmappedLigand(final MolAtom atom) throws ReactionException {
        MolAtom uligand = null;
        for (int i = atom.getBondCount() - 1; i >= 0; i--) {
            final MolAtom ligand = atom.getLigand(i);
            if (ligand.getAtno() != 1) {
                if (ligand.getAtomMap() == 0) {
                    if (uligand != null) {
                        throw new ReactionException("Unmapped ligand is not unique.");
                    }
                    uligand = ligand;
                }
            }
        }
        if (uligand == null) {
            throw new ReactionException("There is no unmapped ligand.");
        }
        return uligand;
    }


    /**
     * Swaps parity 1 and 2 when stereo is 1 and the ligand order class is the same, or stereo is 2
     * and it differs; any other parity, e.g. 0 or 3, comes back unchanged. Example: parity 1, same
     * false, stereo 2 gives 2.
     */
    private static int getParity(final int parity, final boolean same, final int stereo) {
        if (same && (stereo == 1) || (!same && (stereo == 2))) {
            if (parity == 1) {
                return 2;
            } else if (parity == 2) {
                return 1;
            }
        }
        return parity;
    }


    /**
     * True only when a molecule has the absolute-stereo flag and ReactionUtil finds it relevant;
     * the first such molecule ends the scan.
     */
    private static boolean isAbsStereo(final Molecule[] mols) {
        for (int i = 0; i < mols.length; i++) {
            if (mols[i].isAbsStereo()) {
                if (ReactionUtil.isAbsoluteStereoRelevant(mols[i])) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Looks at the schema's products as stored, whatever the search direction.
     */
    private static boolean containsAromaticBond(final Reaction reaction) {
        for (final Molecule prod : reaction.getProducts()) {
            for (final MolBond bond : prod.getBondArray()) {
                if (bond.getType() == MolBond.AROMATIC) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns mapping between the atoms of the reaction schema and the
     * resulting products.
     *
     * @return a copy of the map that contains the mapped atoms of the schema and
     * the products.
     */
    @Override
    public Map<MolAtom, AtomIdentifier> getReactionMap() {
        // Before any result this is the empty map set at construction; after react() returns a
        // product set it is the map stored with that set.
        return new LinkedHashMap<>(reactionMap);
    }


    /**
     * Any mass number above 0 counts here, unlike the above-1 test in shouldKeepHydrogenIsotope
     * and transformBonds.
     */
    private static boolean isIsotopeH(final MolAtom atom) {
        return atom.getAtno() == 1 && atom.getMassno() > 0;
    }
}
