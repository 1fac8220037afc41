// Stands in for the maker's toolkit class beldetia.sss.search.StructureSearch, written from its callers:
// a backtracking substructure / whole-structure matcher that runs through the hooks ReactionSearch overrides.
package beldetia.sss.search;

import beldetia.sss.search.model.AtomInitResult;
import beldetia.sss.search.molstack.MolStack;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Finds the query molecule in the target molecule.
 * <p>
 * Atom numbering: the inner, rearranged and original atom indices of the query and of the
 * target are the same. After the target's real atoms come its implicit hydrogens as extra inner
 * atoms (each bonded to its heavy atom by an extra inner bond), so that a query hydrogen can
 * match one; a hit holds <code>-i</code> for such a match (<code>Integer.MIN_VALUE</code> if
 * <code>i</code> is 0), where <code>i</code> is the heavy atom.
 * <p>
 * The query atoms are placed one after the other (each fragment from its first atom on, then
 * always the lowest-index atom bonded to a placed one). For each candidate target atom the search
 * calls {@link #compareAtoms(int, int)}, places it in {@link #idx} and calls
 * {@link #isCompatibleIdx(int)}, which checks the bonds to the placed neighbours (bond types and
 * the comparators); a complete mapping (in a whole-structure search one that keeps the configurations both sides
 * define) goes to {@link #isValidHit(SearchHit)}.
 */
public class StructureSearch {

    /** MolComparator.isUsefulForQuery/Target value of a comparator that takes no part. */
    private static final int NOT_USEFUL = 2;

    private static final int FRESH = 0;
    private static final int RUNNING = 1;
    private static final int DONE = 2;

    /** Molecule.getStereo2 values of a cis and a trans double bond. */
    private static final int CIS = 64;
    private static final int TRANS = 128;

    /** The query molecule as searched. */
    protected Molecule queryMol;
    protected MolSearchData querySearchData;
    protected MolSearchData targetSearchData;
    /** Original indices of query atoms left out of the search; none here. */
    protected int[] nonInitializedExcludedIndexesInQuery;
    protected MolSearchOptions searchOptionsAlgOnly = new MolSearchOptions(2);
    /** Set by callers that need the hit arrays; this search always makes them. */
    protected boolean isHitArrayNeeded;
    /** The current mapping: idx[inner query atom] = inner target atom, -1 if not placed. */
    protected int[] idx;

    private Molecule query;
    private Molecule target;
    private Graph queryGraph;
    private Graph targetGraph;

    private List<MolComparator> comparators;
    private final List<MolComparator> activeComparators = new ArrayList<>();

    private int state = FRESH;
    private int[] order;
    private int[][] candidates;
    private int[] next;
    private boolean[] used;
    private int depth;
    private final Set<String> hitAtomSets = new HashSet<>();

    public StructureSearch() {
    }

    public Molecule getQuery() {
        return query;
    }

    public Molecule getTarget() {
        return target;
    }

    public void setQueryMolStack(MolStack m) {
        query = StackReader.molecule(m);
        queryGraph = null;
        queryMol = null;
        querySearchData = null;
        restart();
    }

    public void setTargetMolStack(MolStack m) {
        reallySetTargetMolStack(m);
    }

    protected void reallySetTargetMolStack(MolStack m) {
        target = StackReader.molecule(m);
        targetGraph = null;
        targetSearchData = null;
        restart();
    }

    /**
     * Tells whether the query is found in the target. The next search starts from the beginning.
     */
    public boolean isMatching() throws SearchException {
        restart();
        try {
            return findFirst0() != null;
        } finally {
            restart();
        }
    }

    /**
     * Prepares one side of the search (once for each query or target set).
     *
     * @param query <code>true</code> for the query side, <code>false</code> for the target
     */
    protected AtomInitResult initAtoms(boolean query) throws SearchException {
        if (query) {
            if (this.query == null) {
                throw new SearchException("No query molecule is set.");
            }
            if (queryGraph == null) {
                queryGraph = new Graph(this.query, false);
                queryMol = this.query;
                querySearchData = new MolSearchData(queryGraph.realAtoms);
            }
            return new AtomInitResult(queryMol) { };
        }
        if (target == null) {
            throw new SearchException("No target molecule is set.");
        }
        if (targetGraph == null) {
            targetGraph = new Graph(target, true);
            targetSearchData = new MolSearchData(targetGraph.realAtoms);
        }
        return new AtomInitResult(target) { };
    }

    /**
     * Returns the number of target atoms left out of the search: none here; a subclass that leaves
     * atoms out (rejecting them in compareAtoms) tells their number.
     */
    protected int excludedTargetAtomCount() {
        return 0;
    }

    /**
     * Finds the next hit: the first one after the query or the target was set, then each
     * further one on each call.
     *
     * @return the hit, <code>null</code> if there are no more
     */
    protected SearchHit findFirst0() throws SearchException {
        if (state == DONE) {
            return null;
        }
        if (state == FRESH) {
            initAtoms(true);
            initAtoms(false);
            if (!prepare()) {
                state = DONE;
                return null;
            }
            state = RUNNING;
            if (order.length == 0) {
                state = DONE;
                SearchHit hit = new SearchHit(new int[0]);
                return isValidHit(hit) ? hit : null;
            }
            depth = 0;
            candidates[0] = candidates(order[0]);
            next[0] = 0;
        } else {
            unplace(order[depth]); // the atom placed for the hit returned last
        }
        while (depth >= 0) {
            int d = order[depth];
            if (!placeNext(d)) {
                if (--depth >= 0) {
                    unplace(order[depth]);
                }
                continue;
            }
            if (depth < order.length - 1) {
                depth++;
                candidates[depth] = candidates(order[depth]);
                next[depth] = 0;
                continue;
            }
            SearchHit hit = new SearchHit(hitArray());
            if (isStereoMatching() && isValidHit(hit) && isNewHit(hit)) {
                return hit;
            }
            unplace(d);
        }
        state = DONE;
        return null;
    }

    /**
     * Decides whether a complete mapping is a hit; every mapping that passed the atom and bond
     * checks is one here.
     */
    protected boolean isValidHit(SearchHit h) throws SearchException {
        return true;
    }

    /**
     * Tells whether query atom <code>q</code> may match target atom <code>t</code> (inner indices).
     * Substructure search: same element; a charge, mass number or radical of the query atom must
     * be the target's; the query's "H" property must equal the target atom's hydrogen count
     * (implicit and explicit) and its "a" property (1 aromatic, 0 aliphatic) the target atom's
     * aromaticity; query hydrogen counts are not compared. Whole-structure search: element,
     * charge, mass number, radical, hydrogen count and number of non-hydrogen neighbours are equal.
     * A query hydrogen may match an implicit hydrogen of the target.
     */
    protected boolean compareAtoms(int q, int t) throws SearchException {
        boolean perfect = searchOptionsAlgOnly.isPerfectSearch();
        MolAtom a = queryGraph.atoms[q];
        if (t >= targetGraph.realAtoms) {
            return a.getAtno() == 1 && a.getCharge() == 0 && a.getMassno() == 0 && a.getRadical() == 0
                    && queryGraph.degree(q) <= 1 && a.getQPropAsInt("H") <= 0 && a.getQPropAsInt("a") != 1
                    && (!perfect || queryGraph.plainH[q]);
        }
        MolAtom b = targetGraph.atoms[t];
        if (a.getAtno() != b.getAtno()) {
            return false;
        }
        int h = a.getQPropAsInt("H");
        int arom = a.getQPropAsInt("a");
        if (h >= 0 && h != targetGraph.totalH[t] || arom >= 0 && (arom == 1) != targetGraph.aromatic[t]) {
            return false;
        }
        if (perfect) {
            return queryGraph.plainH[q] == targetGraph.plainH[t] && a.getCharge() == b.getCharge()
                    && a.getMassno() == b.getMassno() && a.getRadical() == b.getRadical()
                    && queryGraph.totalH[q] == targetGraph.totalH[t]
                    && queryGraph.heavyDegree[q] == targetGraph.heavyDegree[t];
        }
        return fits(a.getCharge(), b.getCharge()) && fits(a.getMassno(), b.getMassno())
                && fits(a.getRadical(), b.getRadical())
                && queryGraph.degree(q) <= targetGraph.degree(t) + targetGraph.implicitH[t];
    }

    /**
     * Checks the mapping after query atom <code>d</code> was placed on target atom
     * <code>idx[d]</code>: each bond to a placed query neighbour must have a target bond of a
     * matching type that every comparator accepts.
     */
    protected boolean isCompatibleIdx(int d) {
        int[] nbrs = queryGraph.nbr[d];
        for (int k = 0; k < nbrs.length; k++) {
            int other = idx[nbrs[k]];
            if (other < 0) {
                continue;
            }
            int tb = targetGraph.bondBetween(idx[d], other);
            int qb = queryGraph.nbrBond[d][k];
            if (tb < 0
                    || !SearchUtil.areMatchingBondTypes(queryGraph.bondType[qb], targetGraph.bondType(tb))) {
                return false;
            }
            for (MolComparator c : activeComparators) {
                if (!c.compareBonds(qb, tb)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Creates the comparators of the search (with {@link #addComparator(MolComparator)});
     * called once, before the first search. This search has none of its own.
     */
    protected void createMolComparators() {
    }

    protected void addComparator(MolComparator c) {
        comparators.add(c);
    }

    int origQueryBond(int b) {
        return b >= 0 && b < queryGraph.realBonds ? b : -1;
    }

    int origTargetBond(int b) {
        return b >= 0 && b < targetGraph.realBonds ? b : -1;
    }

    int origTargetAtom(int b, boolean first) {
        if (b >= 0 && b < targetGraph.realBonds) {
            return first ? targetGraph.bondAtom1[b] : targetGraph.bondAtom2[b];
        }
        int h = targetGraph.realAtoms + b - targetGraph.realBonds;
        return first && h >= targetGraph.realAtoms && h < targetGraph.atomCount ? targetGraph.heavyAtomOf(h) : -1;
    }

    private void restart() {
        state = FRESH;
        hitAtomSets.clear();
    }

    /**
     * Sets up the comparators and the search arrays.
     *
     * @return <code>false</code> if there can be no hit
     */
    private boolean prepare() {
        if (comparators == null) {
            comparators = new ArrayList<>();
            createMolComparators();
        }
        activeComparators.clear();
        for (MolComparator c : comparators) {
            c.search = this;
            c.query = query;
            c.searchOptions = searchOptionsAlgOnly;
            if (c.target != target) {
                c.setTarget(target);
            }
            if (c.isUsefulForQuery() != NOT_USEFUL && c.isUsefulForTarget() != NOT_USEFUL) {
                c.initialize();
                activeComparators.add(c);
            }
        }
        if (searchOptionsAlgOnly.isPerfectSearch()
                && (queryGraph.heavyCount != targetGraph.heavyCount
                || queryGraph.heavyBondCount != targetGraph.heavyBondCount)) {
            return false;
        }
        int n = queryGraph.realAtoms;
        order = searchOrder();
        idx = new int[n];
        Arrays.fill(idx, -1);
        candidates = new int[n][];
        next = new int[n];
        used = new boolean[targetGraph.atomCount];
        return true;
    }

    /**
     * Places query atom d on its next candidate that passes the atom and bond checks.
     */
    private boolean placeNext(int d) throws SearchException {
        int[] c = candidates[depth];
        while (next[depth] < c.length) {
            int x = c[next[depth]++];
            if (used[x] || !compareAtoms(d, x)) {
                continue;
            }
            idx[d] = x;
            used[x] = true;
            if (isCompatibleIdx(d)) {
                return true;
            }
            unplace(d);
        }
        return false;
    }

    private void unplace(int d) {
        if (idx[d] >= 0) {
            used[idx[d]] = false;
            idx[d] = -1;
        }
    }

    /**
     * Candidate target atoms of query atom d: the neighbours of the target atom of its first
     * placed neighbour (with the first free implicit hydrogen for a query hydrogen), or every
     * real target atom.
     */
    private int[] candidates(int d) {
        for (int n : queryGraph.nbr[d]) {
            if (idx[n] >= 0) {
                return targetGraph.neighbourCandidates(idx[n], queryGraph.atoms[d].getAtno() == 1, used);
            }
        }
        int[] all = new int[targetGraph.realAtoms];
        for (int i = 0; i < all.length; i++) {
            all[i] = i;
        }
        return all;
    }

    /**
     * Query atoms in search order: each fragment starts at its lowest-index atom (its heavy
     * neighbour for a hydrogen), then the lowest-index atom bonded to a placed one follows.
     * Fragments keep their index order, so an atom map pair's lower atom is placed first
     * when the fragments are index ranges (ReactionSearch.isCompatibleIdx relies on that).
     */
    private int[] searchOrder() {
        int n = queryGraph.realAtoms;
        int[] result = new int[n];
        boolean[] placed = new boolean[n];
        for (int k = 0; k < n; k++) {
            int atom = -1;
            for (int i = 0; i < n && atom < 0; i++) {
                if (!placed[i]) {
                    for (int nb : queryGraph.nbr[i]) {
                        if (placed[nb]) {
                            atom = i;
                            break;
                        }
                    }
                }
            }
            if (atom < 0) {
                atom = 0;
                while (placed[atom]) {
                    atom++;
                }
                if (queryGraph.atoms[atom].getAtno() == 1) {
                    for (int nb : queryGraph.nbr[atom]) {
                        if (queryGraph.atoms[nb].getAtno() != 1) {
                            atom = nb;
                            break;
                        }
                    }
                }
            }
            placed[atom] = true;
            result[k] = atom;
        }
        return result;
    }

    private int[] hitArray() {
        int[] hit = new int[idx.length];
        for (int i = 0; i < idx.length; i++) {
            int x = idx[i];
            if (x < targetGraph.realAtoms) {
                hit[i] = x;
            } else {
                int heavy = targetGraph.heavyAtomOf(x);
                hit[i] = heavy == 0 ? Integer.MIN_VALUE : -heavy;
            }
        }
        return hit;
    }

    /**
     * Whole-structure search of molecules: each atom configuration (parity) and each cis/trans double bond that both
     * sides define must be the same under the mapping. A substructure search does not compare stereo.
     */
    private boolean isStereoMatching() {
        if (!searchOptionsAlgOnly.isPerfectSearch() || query.isReaction() || target.isReaction()) {
            return true;
        }
        for (int q = 0; q < queryGraph.realAtoms; q++) {
            int t = idx[q];
            int qp = query.getParity(q);
            int tp = t >= 0 && t < targetGraph.realAtoms ? target.getParity(t) : 0;
            if ((qp == 1 || qp == 2) && (tp == 1 || tp == 2)) {
                // the non-hydrogen ligands in query order on both sides, hydrogens counting as the highest
                int[] qr = {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE};
                int[] tr = qr.clone();
                int k = 0;
                for (int nb : queryGraph.nbr[q]) {
                    if (k < 4 && queryGraph.atoms[nb].getAtno() != 1) {
                        qr[k] = nb;
                        tr[k++] = idx[nb];
                    }
                }
                boolean same = MolAtom.isSameParityClass(qr[0], qr[1], qr[2], qr[3], tr[0], tr[1], tr[2], tr[3]);
                if ((same ? qp : 3 - qp) != tp) {
                    return false;
                }
            }
        }
        for (int b = 0; b < queryGraph.realBonds; b++) {
            if (queryGraph.bondType[b] != MolBond.DOUBLE) {
                continue;
            }
            int q1 = queryGraph.bondAtom1[b];
            int q2 = queryGraph.bondAtom2[b];
            int l1 = heavyLigand(q1, q2);
            int l2 = heavyLigand(q2, q1);
            int tb = targetGraph.bondBetween(idx[q1], idx[q2]);
            if (l1 < 0 || l2 < 0 || origTargetBond(tb) < 0) {
                continue;
            }
            int qv = query.getStereo2(query.getBond(b), queryGraph.atoms[l1], queryGraph.atoms[l2]);
            int tv = target.getStereo2(target.getBond(tb), targetGraph.atoms[idx[l1]], targetGraph.atoms[idx[l2]]);
            if (isCisOrTrans(qv) && isCisOrTrans(tv) && qv != tv) {
                return false;
            }
        }
        return true;
    }

    // a query neighbour of atom a, other than atom b, that is not a hydrogen; -1 if none
    private int heavyLigand(int a, int b) {
        for (int nb : queryGraph.nbr[a]) {
            if (nb != b && queryGraph.atoms[nb].getAtno() != 1) {
                return nb;
            }
        }
        return -1;
    }

    private static boolean isCisOrTrans(int stereo2) {
        return stereo2 == CIS || stereo2 == TRANS;
    }

    /**
     * Order sensitive search: every hit is new. Otherwise a hit is new if its set of target
     * atoms was not found before.
     */
    private boolean isNewHit(SearchHit hit) {
        if (searchOptionsAlgOnly.isOrderSensitiveSearch()) {
            return true;
        }
        int[] atoms = hit.getSingleHit().clone();
        Arrays.sort(atoms);
        return hitAtomSets.add(Arrays.toString(atoms));
    }

    /**
     * A query atom without charge, mass number or radical fits any; otherwise the values are equal.
     */
    private static boolean fits(int queryValue, int targetValue) {
        return queryValue == 0 || queryValue == targetValue;
    }

    /**
     * MolStack gives its molecule only to its subclasses.
     */
    private static final class StackReader extends MolStack {

        private StackReader() {
            super(null, null);
        }

        static Molecule molecule(MolStack m) {
            return getMolecule(m);
        }
    }

    /**
     * One side of the search: the molecule's atoms and bonds in its own order, and for the target
     * its implicit hydrogens as extra atoms after the real ones.
     */
    private static final class Graph {

        final MolAtom[] atoms;
        final int realAtoms;
        final int realBonds;
        /** Real atoms plus implicit hydrogen atoms. */
        final int atomCount;
        final int[][] nbr;
        final int[][] nbrBond;
        final int[] bondType;
        final int[] bondAtom1;
        final int[] bondAtom2;
        final int[] implicitH;
        /** Implicit hydrogens plus hydrogen neighbours. */
        final int[] totalH;
        /** Number of neighbours that are not plain hydrogens. */
        final int[] heavyDegree;
        final boolean[] aromatic;
        /** Hydrogen atoms with nothing special, bonded by a single bond to a non-hydrogen atom. */
        final boolean[] plainH;
        /** Inner index of each real atom's first implicit hydrogen. */
        final int[] firstImplicitH;
        /** Heavy atom of each implicit hydrogen (inner index less realAtoms). */
        final int[] heavyOfImplicitH;
        int heavyCount;
        int heavyBondCount;

        Graph(Molecule m, boolean withImplicitH) {
            realAtoms = m.getAtomCount();
            realBonds = m.getBondCount();
            atoms = new MolAtom[realAtoms];
            Map<MolAtom, Integer> index = new IdentityHashMap<>();
            for (int i = 0; i < realAtoms; i++) {
                atoms[i] = m.getAtom(i);
                index.put(atoms[i], i);
            }
            bondType = new int[realBonds];
            bondAtom1 = new int[realBonds];
            bondAtom2 = new int[realBonds];
            int[] degree = new int[realAtoms];
            for (int b = 0; b < realBonds; b++) {
                MolBond bond = m.getBond(b);
                bondType[b] = bond.getType();
                bondAtom1[b] = index.get(bond.getAtom1());
                bondAtom2[b] = index.get(bond.getAtom2());
                degree[bondAtom1[b]]++;
                degree[bondAtom2[b]]++;
            }
            nbr = new int[realAtoms][];
            nbrBond = new int[realAtoms][];
            for (int i = 0; i < realAtoms; i++) {
                nbr[i] = new int[degree[i]];
                nbrBond[i] = new int[degree[i]];
                degree[i] = 0;
            }
            for (int b = 0; b < realBonds; b++) {
                int a1 = bondAtom1[b];
                int a2 = bondAtom2[b];
                nbr[a1][degree[a1]] = a2;
                nbrBond[a1][degree[a1]++] = b;
                nbr[a2][degree[a2]] = a1;
                nbrBond[a2][degree[a2]++] = b;
            }
            implicitH = new int[realAtoms];
            totalH = new int[realAtoms];
            aromatic = new boolean[realAtoms];
            plainH = new boolean[realAtoms];
            heavyDegree = new int[realAtoms];
            firstImplicitH = new int[realAtoms];
            int count = realAtoms;
            for (int i = 0; i < realAtoms; i++) {
                MolAtom a = atoms[i];
                implicitH[i] = Math.max(0, a.getImplicitHcount());
                totalH[i] = implicitH[i];
                for (int k = 0; k < nbr[i].length; k++) {
                    if (atoms[nbr[i][k]].getAtno() == 1) {
                        totalH[i]++;
                    }
                    if (bondType[nbrBond[i][k]] == MolBond.AROMATIC) {
                        aromatic[i] = true;
                    }
                }
                plainH[i] = a.getAtno() == 1 && a.getCharge() == 0 && a.getMassno() == 0
                        && a.getRadical() == 0 && nbr[i].length == 1
                        && atoms[nbr[i][0]].getAtno() != 1 && bondType[nbrBond[i][0]] == MolBond.SINGLE;
                firstImplicitH[i] = count;
                if (withImplicitH) {
                    count += implicitH[i];
                }
            }
            atomCount = count;
            heavyOfImplicitH = new int[atomCount - realAtoms];
            for (int i = 0; i < realAtoms; i++) {
                for (int h = firstImplicitH[i]; h < firstImplicitH[i] + implicitH[i] && h < atomCount; h++) {
                    heavyOfImplicitH[h - realAtoms] = i;
                }
            }
            for (int i = 0; i < realAtoms; i++) {
                if (!plainH[i]) {
                    heavyCount++;
                    for (int nb : nbr[i]) {
                        if (!plainH[nb]) {
                            heavyDegree[i]++;
                        }
                    }
                    heavyBondCount += heavyDegree[i];
                }
            }
            heavyBondCount /= 2;
        }

        int degree(int i) {
            return i < realAtoms ? nbr[i].length : 1;
        }

        /**
         * Returns the heavy atom of an implicit hydrogen atom.
         */
        int heavyAtomOf(int h) {
            return heavyOfImplicitH[h - realAtoms];
        }

        int bondType(int b) {
            return b < realBonds ? bondType[b] : MolBond.SINGLE;
        }

        /**
         * Returns the inner bond between two inner atoms, -1 if none; an implicit hydrogen's bond
         * to its heavy atom comes after the real bonds, in the order of the hydrogens.
         */
        int bondBetween(int x, int y) {
            if (x >= realAtoms || y >= realAtoms) {
                int h = Math.max(x, y);
                int heavy = Math.min(x, y);
                return heavy < realAtoms && heavyAtomOf(h) == heavy ? realBonds + h - realAtoms : -1;
            }
            for (int k = 0; k < nbr[x].length; k++) {
                if (nbr[x][k] == y) {
                    return nbrBond[x][k];
                }
            }
            return -1;
        }

        /**
         * Returns the unused neighbours of inner atom x; with <code>hydrogen</code> also its first
         * unused implicit hydrogen.
         */
        int[] neighbourCandidates(int x, boolean hydrogen, boolean[] used) {
            if (x >= realAtoms) {
                int heavy = heavyAtomOf(x);
                return used[heavy] ? new int[0] : new int[] {heavy};
            }
            int[] result = new int[nbr[x].length + 1];
            int n = 0;
            for (int y : nbr[x]) {
                if (!used[y]) {
                    result[n++] = y;
                }
            }
            if (hydrogen) {
                for (int h = firstImplicitH[x]; h < firstImplicitH[x] + implicitH[x] && h < atomCount; h++) {
                    if (!used[h]) {
                        result[n++] = h;
                        break;
                    }
                }
            }
            return Arrays.copyOf(result, n);
        }
    }
}
