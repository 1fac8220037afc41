package beldetia.sss.search;

import beldetia.reaction.Reaction;
import beldetia.reaction.ReactionException;
import beldetia.reaction.Reactor;
import beldetia.sss.search.model.AtomInitResult;
import beldetia.sss.search.molstack.MolStack;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

/**
 * <code>ReactionSearch</code> is the derived class of {@link StructureSearch}
 * intended to be used for reaction substructure search.
 */
public class ReactionSearch extends StructureSearch {

    /**
     * Number of reactants in the query reaction.
     */
    private int queryReactantCount;
    /**
     * Number of agents in the query reaction.
     */
    private int queryAgentCount;
    /**
     * Number of products in the query reaction.
     */
    private int queryProductCount;

    /**
     * Number of reactants in the target reaction.
     */
    private int targetReactantCount;
    /**
     * Number of agents in the target reaction.
     */
    private int targetAgentCount;
    /**
     * Number of products in the target reaction.
     */
    private int targetProductCount;


    /**
     * Describes the component to which atoms of the query reaction belong.
     * Order (reactants, agents, products).
     */
    private int[] query;

    private int queryLength = -1;

    /**
     * Describes the component to which atoms of the target reaction belong.
     * Order (reactants, agents, products).
     */
    private int[] target;

    private boolean targetInitialized;

    private int targetLength = -1;

    /**
     * Maps the position (index) of the atom in the query reaction to a
     * non-negative value determined by their atom-to-atom map. Atom with no
     * atom-to-atom mapping assigned has a value of 0 at its position (index
     * of that atom).
     */
    private int[] queryMap;

    private int[] targetMap;

    private int[] targetMapPair;

    private int[] queryReactionStereo;

    private int[] targetReactionStereo;

    private int[] queryMapPair;

    private int[] queryComponentPair;
    private int queryComponentPairLength = -1;

    private Reactor reactor;

    private Reaction reaction;

    private StructureSearch searcher;


    private void initQuery() throws SearchException {
        RxnMolecule localQueryRxnMolecule = (RxnMolecule) super.getQuery();
        AtomInitResult initResult = initAtoms(true);
        super.queryMol = initResult.getMolecule();
        final int ac = localQueryRxnMolecule.getAtomCount();

        int c = ac;
        AtomRearranger localQueryAtomRearranger =
                querySearchData == null ? null : querySearchData.getAtomRearranger();
        for (int i = 0; i < ac; i++) {
            if (StructureSearchUtils.isExcluded(i,
                    localQueryAtomRearranger == null ? null : localQueryAtomRearranger.getNewToOld(),
                    nonInitializedExcludedIndexesInQuery)) {
                c--;
            }
        }

        // -1 means not yet allocated. Arrays only grow and are reused otherwise, so entries past
        // queryLength may hold old data and loops stop at queryLength. c is the atom count minus
        // excluded atoms.
        if (queryLength == -1 || queryLength < c) {
            query = new int[c];
            queryMap = new int[c];
            queryMapPair = new int[c];
            queryReactionStereo = new int[c];
        }
        queryLength = c;
        queryReactantCount = localQueryRxnMolecule.getReactantCount();
        queryAgentCount = localQueryRxnMolecule.getAgentCount();
        queryProductCount = localQueryRxnMolecule.getProductCount();

        c = queryReactantCount + queryAgentCount + queryProductCount;
        // One slot per component. Component indices run reactants, then agents, then products, so
        // with 2 reactants and 1 agent the first product is 3.
        if (queryComponentPairLength == -1 || queryComponentPairLength < c) {
            queryComponentPair = new int[c];
        }
        queryComponentPairLength = c;

        for (int i = 0; i < queryReactantCount; i++) {
            Molecule m = localQueryRxnMolecule.getReactant(i);
            c = m.getAtomCount();
            for (int j = 0; j < c; j++) {
                query[localQueryRxnMolecule.indexOf(m.getAtom(j))] = i;
            }
        }

        for (int i = 0; i < queryAgentCount; i++) {
            Molecule m = localQueryRxnMolecule.getAgent(i);
            c = m.getAtomCount();
            for (int j = 0; j < c; j++) {
                query[localQueryRxnMolecule.indexOf(m.getAtom(j))] = queryReactantCount + i;
            }
        }

        for (int i = 0; i < queryProductCount; i++) {
            Molecule m = localQueryRxnMolecule.getProduct(i);
            c = m.getAtomCount();
            for (int j = 0; j < c; j++) {
                query[localQueryRxnMolecule.indexOf(m.getAtom(j))] = queryReactantCount + queryAgentCount + i;
            }
        }

        // Required before initMapPair: a stale non-negative pair would skip reading that atom's
        // map.
        for (int i = 0; i < queryLength; i++) {
            queryMapPair[i] = -1;
            queryReactionStereo[i] = 0;
        }
        /*
         * We collect atom maps
         */
        initMapPair(localQueryRxnMolecule, queryMap, queryMapPair, queryLength);

        for (int k = 0; k < queryLength; k++) {
            MolAtom atom = localQueryRxnMolecule.getAtom(k);
            // Reaction stereo is kept only for mapped atoms; unmapped atoms stay 0.
            if (queryMap[k] > 0) {
                queryReactionStereo[k] = atom.getReactionStereo();
            }
        }
    } // initQuery()

    /**
     * Collects the atom maps and pairs up atoms that share the same map.
     */
    private void initMapPair(RxnMolecule r,
            final int[] maps,
            final int[] mapPair,
            final int length) {
        for (int i = 0; i < length; i++) {
            MolAtom atom = r.getAtom(i);
            // Only entries still at -1 read the atom map, so callers reset mapPair to -1 first.
            // Each atom pairs with the first earlier atom of the same map. With maps [3,5,3,3],
            // atom 2 pairs with 0, then atom 3 also pairs with 0, leaving mapPair[0]=3 while
            // mapPair[2] stays 0.
            if (mapPair[i] == -1) {
                maps[i] = atom.getAtomMap();
                if (maps[i] > 0) {
                    for (int j = 0; j < i; j++) {
                        if (maps[i] == maps[j]) {
                            mapPair[i] = j;
                            mapPair[j] = i;
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Initializes target for search.
     */
    private void initTarget() throws SearchException {
        RxnMolecule t = (RxnMolecule) super.getTarget();
        initAtoms(false);

        final int ac = t.getAtomCount();
        if (targetLength == -1 || target.length < ac) {
            target = new int[ac];
            targetMap = new int[ac];
            targetReactionStereo = new int[ac];

            // targetMapPair is allocated and filled only while unpaired map matching is off.
            // compareAtoms tests that option before reading it.
            if (!searchOptionsAlgOnly.isReactionUnpairedMapMatching()) {
                targetMapPair = new int[ac];
            }
        }
        targetLength = ac;

        targetReactantCount = t.getReactantCount();
        targetAgentCount = t.getAgentCount();
        targetProductCount = t.getProductCount();
        int c;

        for (int i = 0; i < targetReactantCount; i++) {
            Molecule m = t.getReactant(i);
            c = m.getAtomCount();
            for (int j = 0; j < c; j++) {
                target[t.indexOf(m.getAtom(j))] = i;
            }
        }

        for (int i = 0; i < targetAgentCount; i++) {
            Molecule m = t.getAgent(i);
            c = m.getAtomCount();
            for (int j = 0; j < c; j++) {
                target[t.indexOf(m.getAtom(j))] = targetReactantCount + i;
            }
        }

        for (int i = 0; i < targetProductCount; i++) {
            Molecule m = t.getProduct(i);
            c = m.getAtomCount();
            for (int j = 0; j < c; j++) {
                target[t.indexOf(m.getAtom(j))] = targetReactantCount + targetAgentCount + i;
            }
        }

        // Cleared because the arrays are reused across targets.
        for (int i = 0; i < targetLength; i++) {
            targetReactionStereo[i] = 0;
        }
        for (int i = 0; i < targetLength; i++) {
            MolAtom atom = t.getAtom(i);
            targetMap[i] = atom.getAtomMap();
            if (targetMap[i] > 0) {
                targetReactionStereo[i] = atom.getReactionStereo();
            }
        }
        if (!searchOptionsAlgOnly.isReactionUnpairedMapMatching()) {
            for (int k = 0; k < targetLength; k++) {
                targetMapPair[k] = -1;
            }
            initMapPair(t, targetMap, targetMapPair, targetLength);
        }
        targetInitialized = true;
    } // initTarget()


    /**
     * Finds the first hit(s) in the target.
     *
     * For the rest,
     * see <code>{@link beldetia.sss.search.StructureSearch#findFirst0()}</code>.
     */
    @Override
    protected SearchHit findFirst0() throws SearchException {
        this.isHitArrayNeeded = true;

        // A reaction query never matches a non-reaction target.
        if (this.getQuery() instanceof RxnMolecule && !(this.getTarget() instanceof RxnMolecule)) {
            return null;
        }
        this.initQuery();
        this.initTarget();
        // Early rejection when the query needs more components of a kind than the target has. It
        // is done only when no target atoms are excluded.
        if (super.excludedTargetAtomCount() == 0
                && (this.queryReactantCount > this.targetReactantCount
                || this.queryAgentCount > this.targetAgentCount
                || this.queryProductCount > this.targetProductCount)) {
            return null;
        }

        return super.findFirst0();
    } // findFirst0()

    /**
     * Sets the target mol stack and marks the target data as not initialized.
     */
    @Override
    protected void reallySetTargetMolStack(MolStack targetMolStack) {
        super.reallySetTargetMolStack(targetMolStack);
        // A new target invalidates the per-target arrays, so reactionStereoType initializes them
        // again on its next call.
        targetInitialized = false;
    }


    /**
     * Decides whether a given singlet hit array is a hit.
     *
     * Each query component must be matched to a single target component,
     * and each target component may be used by only one query component.
     * Reactant atoms with a reaction stereo value and a map pair must have
     * the same reaction stereo type in the target.
     * @param searchHit
     * @return <code>true</code> if the <code>singletHit</code> passes the test.
     */
    @Override
    protected boolean isValidHit(final SearchHit searchHit) throws SearchException {
        if (!super.isValidHit(searchHit)) {
            return false;
        }
        final int[] hit = searchHit.getSingleHit();

        int qc, tc;
        // The array is reused across hits and calls, so it is cleared on every call.
        for (int i = 0; i < queryComponentPairLength; i++) {
            queryComponentPair[i] = -1;
        }
        for (int i = 0; i < queryLength; i++) {
            int h;
            // Math.abs(Integer.MIN_VALUE) returns Integer.MIN_VALUE unchanged and would give a
            // negative index, so this value is caught before the abs branch and read as target
            // atom 0.
            if (hit[i] == Integer.MIN_VALUE) {
                h = 0;
            } else if (hit[i] == -2147483641 || hit[i] == -2147483646) {
                continue;
            } else {
                h = Math.abs(hit[i]);
            }
            // queryComponentPair maps a query component to the target component its first matched
            // atom landed in, or -1 while it has none.
            qc = queryComponentPair[query[i]];
            tc = target[h];
            // The first atom of a query component claims its target component, which must not
            // already be claimed by another query component.
            if (qc == -1) {
                for (int j = 0; j < queryComponentPairLength; j++) {
                    if (queryComponentPair[j] == tc) {
                        // target component should be used for only one query component
                        return false;
                    }
                }
                queryComponentPair[query[i]] = tc;
            } else {
                // Later atoms of the same query component must land in the component claimed by
                // the first one.
                if (target[h] != qc) {
                    return false;
                }
            }
        }

        for (int i = 0; i < queryLength; i++) {
            // Checked only for reactant atoms that have reaction stereo and a map partner. The hit
            // must show the same stereo type between the two matched target atoms.
            if (query[i] < queryReactantCount) { // reactant
                if ((queryReactionStereo[i] > 0) && (queryMapPair[i] > -1)) {
                    if (reactionStereoType(hit[i], hit[queryMapPair[i]]) != queryReactionStereo[i]) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Compares the component groups that the two atoms belong to based on
     * their indices. If indices correspond to atoms belonging to the same
     * group, the match will be successful.
     *
     * @param i The index of the query atom.
     * @param j The index of the target atom.
     * @return <code>true</code> if the two atoms belong to the same group.
     */
    private boolean compareComponentTypes(final int i, final int j) {
        // Compares the kind of component, not the component index.
        if (query[i] < queryReactantCount) { // reactant
            return target[j] < targetReactantCount;
        } else if (query[i] < queryReactantCount + queryAgentCount) { // agent
            return target[j] >= targetReactantCount
                    && target[j] < targetReactantCount + targetAgentCount;
        } else {
            return target[j] >= targetReactantCount + targetAgentCount;        // product
        }
    }

    /**
     * Extends search criteria with atom-to-atom matches.
     *
     * For the rest, see
     * {@link beldetia.sss.search.StructureSearch#compareAtoms(int, int)}
     * @param queryAtom
     * @param targetAtom
     */
    @Override
    protected boolean compareAtoms(int queryAtom, int targetAtom) throws SearchException {
        int qi = querySearchData.getInnerToRearrangedMap(queryAtom);
        int ti = targetSearchData.getInnerToRearrangedMap(targetAtom);
        // Atoms beyond the mapper size or without a rearranged index skip the component check and
        // count as unmapped below.
        if (queryAtom < querySearchData.getInnerToRearrangedMapperSize() &&
                targetAtom < targetSearchData.getInnerToRearrangedMapperSize() &&
                qi != -1 &&
                ti != -1 &&
                !compareComponentTypes(qi, ti)) {
            return false;
        }

        int qm = queryAtom < querySearchData.getInnerToRearrangedMapperSize() && -1 != qi
                ? queryMap[qi] : 0;
        int tm = targetAtom < targetSearchData.getInnerToRearrangedMapperSize() && -1 != ti
                ? targetMap[ti] : 0;
        if (0 != qm) {
            if (0 == tm && ti != -1) {
                // Pattern atom is idx mapped, but target atom is not
                if (queryMapPair[qi] != -1) {
                    // but map-paired with another, i.e. is not the last atom
                    // of the component with that atom-to-atom map
                    return false;
                }
            }

            if (queryMapPair[qi] == -1 &&
                    !searchOptionsAlgOnly.isReactionUnpairedMapMatching() &&
                    tm != 0 &&
                    targetMapPair[ti] != -1) {
                // Pattern atom is not map-paired with an other and
                // option disables matching between target map-paired atom
                return false;
            }
        }
        return super.compareAtoms(queryAtom, targetAtom);
    }

    /**
     * Postprocesses a hit.
     * Determines the type of reaction stereo-chemistry of atoms at positions
     * <code>i</code> and <code>j</code> in the <code>target</code>.
     * @param i The position (index) of the atom whose stereo parity must
     * be determined.
     * @param j The position (index) of the atom whose stereo parity must
     * be determined.
     * @return One of the constants "retained" (2), "inverted" (1) of "none" (0).
     */
    public int reactionStereoType(int i, int j) throws SearchException {
        if (!targetInitialized) {
            this.initTarget();
        }

        // A reaction stereo value already stored on the target atom is returned as is. Only a 0
        // triggers the computation through the reaction below.
        int result = targetReactionStereo[i];
        if (result != 0) {
            return result;
        }
        // The clone keeps setReactionStereo and the reactor from altering the searched target.
        RxnMolecule t = ((RxnMolecule) super.getTarget()).clone(); // the stereo mark and the reaction below change it

        MolAtom ratom = t.getAtom(i);
        int rparity = t.getLocalParity(i);
        int ratomstereo = SearchUtil.getAtomStereo(ratom, rparity);
        // The reaction is run only when SearchUtil.getAtomStereo gives 32 for both atoms;
        // otherwise the result is 0.
        if (ratomstereo != 32) // a stereocenter expected
        {
            return 0;
        }

        MolAtom patom = t.getAtom(j);
        int pparity = t.getLocalParity(j);
        int patomstereo = SearchUtil.getAtomStereo(patom, pparity);
        if (patomstereo != 32) // a stereocenter expected
        {
            return 0;
        }

        Molecule[] reactants = new Molecule[targetReactantCount];

        for (int r = 0; r < targetReactantCount; r++) {
            reactants[r] = t.getReactant(r);
        }

        // The reactant atom is marked as retained (2) on the clone. The target's own reaction is
        // then applied to its reactants, and the generated product is compared with the target's
        // product.
        ratom.setReactionStereo(2);

        // Reactor, reaction and searcher are created lazily and reused across calls.
        if (reactor == null) {
            reactor = new Reactor();
        }
        if (reaction == null) {
            reaction = new Reaction();
        }

        Molecule[] products = null;
        try {
            reaction.setReaction(t);
            reactor.setReaction(t);
            reactor.setReactants(reactants);
            products = reactor.react();
        } catch (ReactionException e) {
            throw new SearchException("Error during reaction processing: " + e);
        }

        if (searcher == null) {
            searcher = new StructureSearch();
        }
        // j must be a product atom. With 2 reactants and 1 agent, component 4 gives product index
        // 1.
        int p = target[j] - targetReactantCount - targetAgentCount;
        searcher.setQueryMolStack(
                new MolStack(t.getProduct(p), MolStack.LayerName.SEARCHER_ORIG_INPUT));
        searcher.setTargetMolStack(
                new MolStack(products[p], MolStack.LayerName.SEARCHER_ORIG_INPUT));
        // The product built with the retained mark matching the recorded product means retained,
        // otherwise inverted.
        if (searcher.isMatching()) {
            result = 2; // retained
        } else {
            result = 1; // inverted
        }

        return result;
    } // reactionStereoType()

    @Override
    protected boolean isCompatibleIdx(int d) {
        if (!super.isCompatibleIdx(d)) {
            return false;
        }

        int matchedQueryAtomInner = d;
        int matchedTargetAtomInner = idx[d];
        int matchedQAtomRearranged = -1;
        int matchedQAtomPairRearranged = -1;
        int matchedQAtomPairMappedToTargetRearranged = -1;

        // Checked only from the later atom of a map pair whose partner is matched to a target
        // atom. The current target atom must carry a nonzero map equal to the map of the partner's
        // target atom.
        if (matchedQueryAtomInner < querySearchData.getInnerToRearrangedMapperSize() &&
                (matchedQAtomRearranged = querySearchData.getInnerToRearrangedMap(matchedQueryAtomInner)) != -1 &&
                (matchedQAtomPairRearranged = queryMapPair[matchedQAtomRearranged]) != -1 &&
                matchedQAtomPairRearranged <= matchedQAtomRearranged &&
                (matchedQAtomPairMappedToTargetRearranged = targetSearchData.getInnerToRearrangedMap(
                        idx[querySearchData.getRearrangedToInnerMap(matchedQAtomPairRearranged)])) != -1) {
            int matchedTargetAtomRearranged = -1;
            if ((matchedTargetAtomRearranged = targetSearchData.getInnerToRearrangedMap(
                    matchedTargetAtomInner)) >= 0
                    && (targetMap[matchedTargetAtomRearranged] == 0
                    || targetMap[matchedTargetAtomRearranged] != targetMap[matchedQAtomPairMappedToTargetRearranged])) {
                return false;
            }
        } else {
            // Atoms without a map partner, or whose partner is not matched, need no extra check.
            return true;
        }

        return true;
    }

    @Override
    protected void createMolComparators() {
        super.createMolComparators();

        // Added after the base comparators so reacting centers are compared as well.
        this.addComparator(new ReactingCenterComparator());
    }

} // public class ReactionSearch
