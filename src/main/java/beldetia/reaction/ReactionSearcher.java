package beldetia.reaction;

import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchHit;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import com.beldetia.search.AromatizationMethod;
import com.beldetia.search.SimpleSearcher;
import com.beldetia.search.SimpleSearcherFactory;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;

@SuppressWarnings("unchecked")
class ReactionSearcher implements Serializable {
    private static final long serialVersionUID = 1L;

    static String RID_PREFIX = "RXN_";	// reaction info RID prefix

    private Reaction reaction = null;

    private transient SimpleSearcher[] searchers = null; //the searchers
    private MolSearchOptions searchOptions = null;
    private Molecule[] queries = null; // query molecules
    private Molecule[] targets = null;	// (input) target molecules
    private boolean[] qset = null;		// query set boolean array
    private boolean[] tset = null;		// target set boolean array
    private SearchData[] sd = null;		// the search data
    private HitData[] hd = null;		// the hit data
    private int[] hitinds = null;	// hit indices
    private int[] searcherHits = null;	// the hits the current searchers have found
    private boolean start = true;	// the fact that find() is called for the first time
    private boolean inited = false;

    private HashSet<MolAtom>[] excludeAtomSets = null; // set of atoms excluded from target matching
    private int[] excludeAtomIndices = null; // work array to reuse and dynamically increase get each time

    private ReactorOptions options;

    @Deprecated
    void setDoubleBondStereoMatchingMode(int ctmode) {
        searchOptions = getSearchOptions();
        searchOptions.setDoubleBondStereoMatchingMode(ctmode);
        updateSearchers();
    }

    void setOptions(ReactorOptions options) {
        this.options = options;
        reset();
        updateSearchers();
    }

    private void reset() {
        // Array sizes and queries depend on the reaction and the direction, so clearing them
        // forces init() on the next setTargets.
        inited = false;
        searchers = null;
        qset = null;
        tset = null;
    }
    
    void setSearchOptions(MolSearchOptions searchOptions) {
        options.setSearchOptionsString(searchOptions.toString());
        this.searchOptions = searchOptions;
        // initSearchers keeps the existing searchers; the new options reach each one when
        // restartSearcher recreates it.
        updateSearchers();
    }

    MolSearchOptions getSearchOptions() {
        if(searchOptions == null) {
            searchOptions = getDefaultSearchOptions();
        }
        return searchOptions;
    }
    
    private static MolSearchOptions getDefaultSearchOptions() {
        MolSearchOptions mso = new MolSearchOptions(2);
        mso.setOrderSensitiveSearch(true);
        mso.setDoubleBondStereoMatchingMode(0);
        mso.setMarkushEnabled(false);
        mso.setUndefinedRAtom(2);
        mso.setBridgingRAllowed(true);
        return mso;
    }

    private void updateSearchers() {
        getSearchOptions().setOptions(options.getSearchOptionsString());
        initSearchers();
    }

    private void setReaction(Reaction reaction) {
        this.reaction = reaction;
        reset();
    }

    void setReverse(boolean reverse) {
        if(reverse != options.isReverse()){
            options.setReverse(reverse);
            reset();
        }
    }

    boolean isReverse() {
        return options.isReverse();
    }
    
    ReactionSearcher(Reaction reaction, ReactorOptions options) {
        setReaction(reaction);
        setOptions(options);
    }

    HitData[] getHitData() {
        return hd;
    }

    void setTargets(Molecule[] targets) {
        this.targets = targets;
        if(!inited){
            init();
        }
        // Every searcher takes the new target on its next find.
        Arrays.fill(tset, false);
        // initialize exclude atom sets
        if(options.isExcludeOverlappingHits()){
            excludeAtomSets = new HashSet[targets.length];
            for(int i = 0; i < targets.length; i++){
                excludeAtomSets[i] = new HashSet<MolAtom>();
            }
        } else{
            excludeAtomSets = null;
            excludeAtomIndices = null;
        }
        restart();
    }

    /**
     * Creates the data structures that are needed for
     * each potential reactant/product.
     */
    private void init() {
        int n = options.isReverse() ? reaction.getProductCount() : reaction.getReactantCount();
        sd = new SearchData[n];
        hd = new HitData[n];
        hitinds = new int[n];
        searcherHits = new int[n];
        for(int i = 0; i < n; i++) {
            hd[i] = new HitData();
        }
        initSearchers();
        qset = new boolean[queries.length];
        tset = new boolean[queries.length]; // array new means boolean[i] = false
        inited = true;
    }

    private SimpleSearcher[] initSearchers() {
        if(searchers == null) {
            queries = options.isReverse() ? reaction.getProducts() : reaction.getReactants();
            searchers = new SimpleSearcher[queries.length];
            for(int i = 0; i < queries.length; i++) {
                searchers[i] = SimpleSearcherFactory.createAromatizedSearcher(AromatizationMethod.GENERAL, getSearchOptions());
                searchers[i].setQuery(queries[i]);
            }
        }
        return searchers;
    }

    SimpleSearcher[] getSearchers() {
        return initSearchers();
    }

    void restart() {
        start = true;
        if(targets != null){
            // targets needs one entry per query position, since sd, the searchers and the exclude
            // sets share the same index.
            for(int i = 0; i < targets.length; i++) {
                String rid = getRID(i);
                if(options.isCached()) {
                    long grinvCC = targets[i].getGrinvCC();
                    sd[i] = (SearchData)targets[i].getPropertyObject(rid);
                    // Search data is kept on the target under its RID and reused only while the
                    // target's getGrinvCC value is unchanged; otherwise a fresh one replaces it.
                    if(sd[i] == null || sd[i].getGrinvCC() != grinvCC) {
                        sd[i] = new SearchData(grinvCC);
                        targets[i].setPropertyObject(rid, sd[i]); // put searchdata into info
                    }
                }
            }
        }
        if(sd != null){
            for(int i = 0; i < sd.length; i++){
                restart(i);
            }
        }
    }

    void restart(int i) {
        hitinds[i] = 0; // set the hits nr to zero
        restartSearcher(i);
        if(options.isExcludeOverlappingHits()){
            excludeAtomSets[i].clear();
        }
    }
    
    private void restartSearcher(int i) {
        searcherHits[i] = 0;
        searchers[i] = SimpleSearcherFactory.createAromatizedSearcher(AromatizationMethod.GENERAL, getSearchOptions());
        searchers[i].setQuery(queries[i]); // set query structures
        searchers[i].setTarget(targets[i]); // set and parse target structures
    }

    /**
     * Steps through hit combinations like a counter, with one digit per reactant, or per product
     * when reversed. The first call takes the first hit at every position. Later calls advance the
     * last position; when that one runs out, it is restarted at its first hit and the previous
     * position advances. False means the first position ran out, or, on the first call, some
     * position had no hit.
     */
    boolean find() throws SearchException{
        if(start){
            for(int i = 0; i < sd.length; i++){
                if(!find(i)){
                    return false;
                }
            }
            start = false;
            return true;
        } else{
            for(int i = sd.length - 1; i >= 0; i--){
                if(find(i)){
                    return true;
                } else{
                    restart(i);
                    find(i);
                }
            }
            return false;
        }
    }

    /**
     * Finds an hit for target 'i'
     *
     * @param i the target index
     * @return true if a hit was found
     */
    private boolean find(int i) throws SearchException {
        SearchHit searchHit = null;
        // Cached data exists only when the options are cached, and it serves hit number hitinds[i]
        // directly. Past its end, a complete list means there are no more hits; otherwise the
        // search falls through to the live searcher.
        if(sd[i] != null){
            if(hitinds[i] >= (sd[i].size())){ //everything was in the cache, we found the end of the stored data
                if(sd[i].isComplete()){ // end of all hits, this is the end of iteration
                    return false;
                }
            } else{
                // some data was in the cache, processing hits in cache
                hd[i] = sd[i].get(hitinds[i]);
                hitinds[i]++;
                return true;
            }
        }
        // searchers is transient, so it is null after deserialization and is rebuilt here.
        if(searchers == null){
            initSearchers();
        }
        if(!qset[i]){
            searchers[i].setQuery(queries[i]);
            qset[i] = true;
        }
        if(!tset[i]){
            searchers[i].setTarget(targets[i]);
            tset[i] = true;
        } else if(options.isExcludeOverlappingHits()){
            searchers[i].setTarget(targets[i], getExcludeAtomIndices(i));
        }
        // searcherHits counts hits drawn from the live searcher and hitinds counts hits handed
        // out. Catching up keeps the live searcher from returning a hit already served from the
        // cache.
        while(searcherHits[i] < hitinds[i] && searchers[i].findNextHit() != null){ // skip the hits taken from the cache
            searcherHits[i]++;
        }
        searchHit = searchers[i].findNextHit();
        if(searchHit != null){
            searcherHits[i]++;
            int[] singleHit = searchHit.getSingleHit();
            if(options.isExcludeOverlappingHits()){
                exclude(i, singleHit);
            }
            HitData hitData = reaction.convert(singleHit, i, options.isReverse()); // always a single hit
            if(sd[i] != null){
                sd[i].add(hitData);
            }
            hd[i] = hitData;
            hitinds[i]++;
            return true;
        } else{
            if(options.isExcludeOverlappingHits()){
                excludeAtomSets[i].clear();
            }
            // A cached list is marked complete so that later passes replay it. Without a cache,
            // the searcher is rebuilt so the next pass starts again from its first hit.
            if(sd[i] != null){
                sd[i].close();
            } else{
                restartSearcher(i); // restart the searcher on the fly
            }
            return false;
        }
    }

    /**
     * Adds the new hit to excluded atom set (to avoid overlapping hits)
     *
     * @param i the identifier of searcher 
     * @param hit the new hit
     */
    private void exclude(int i, int[] hit){
        for(int j = 0; j < hit.length; j++){
            // Negative entries are query atoms with no target match.
            if(hit[j] >= 0){
                excludeAtomSets[i].add(targets[i].getAtom(hit[j]));
            }
        } 
    }

    /**
     * Adds the given atom into the exclude atom set
     * 
     * @param i the identifier of searcher
     * @param a the atom
     */
    void exclude(int i, MolAtom a){
        excludeAtomSets[i].add(a);
    }

    /**
     * Gets the indices of the target atoms stored in the exclude set
     *
     * @param i the target molecule identifier
     * 
     * @return the atom indices of the target atoms stored in exclude set
     */
    private int[] getExcludeAtomIndices(int i){
        // The work array only grows. It is filled with -1 so slots past the current set stay -1:
        // with length 5 and 3 excluded atoms it holds three indices, then -1, -1.
        if(excludeAtomIndices == null || excludeAtomIndices.length < excludeAtomSets[i].size()){
            excludeAtomIndices = new int[excludeAtomSets[i].size()];
        }
        Arrays.fill(excludeAtomIndices, -1);
        int j = 0;
        Iterator<MolAtom> it = excludeAtomSets[i].iterator();
        while(it.hasNext()){
            MolAtom atom = it.next();
            // Atoms are kept rather than indices, so each index is looked up against the current
            // target every time.
            excludeAtomIndices[j++] = targets[i].indexOf(atom);
        }
        return excludeAtomIndices;
    }

    /**
     * Returns the the RID which identifies the information connected to
     * a target molecule in the 'i'-th position and of this reaction in the current direction
     */
    private String getRID(int i) {
        // For example, the forward direction, reaction ID 7 and position 2 give "RXN_7(R,2)".
        String rp = options.isReverse() ? "P" : "R";
        return RID_PREFIX + reaction.getID() + "("+rp+","+i+")";
    }
}
