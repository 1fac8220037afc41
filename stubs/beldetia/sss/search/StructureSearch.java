// Stand-in for the maker's toolkit class beldetia.sss.search.StructureSearch, written from its callers.
package beldetia.sss.search;

import java.io.*;
import java.util.*;
import java.util.concurrent.*;
import beldetia.struc.*;
import beldetia.struc.sgroup.*;
import beldetia.sss.search.*;
import beldetia.sss.search.model.*;
import beldetia.sss.search.molstack.*;
import beldetia.formats.*;
import beldetia.util.*;
import beldetia.util.iterator.*;
import beldetia.util.concurrent.*;
import beldetia.jep.*;
import beldetia.jep.context.*;
import com.beldetia.search.*;
import com.beldetia.mapper.*;
import org.nfunk.jep.ParseException;

public class StructureSearch {
    protected Molecule queryMol;
    protected MolSearchData querySearchData;
    protected MolSearchData targetSearchData;
    protected int[] nonInitializedExcludedIndexesInQuery;
    protected MolSearchOptions searchOptionsAlgOnly;
    protected boolean isHitArrayNeeded;
    protected int[] idx;
    public StructureSearch() { throw new UnsupportedOperationException("not yet"); }
    public Molecule getQuery() { throw new UnsupportedOperationException("not yet"); }
    public Molecule getTarget() { throw new UnsupportedOperationException("not yet"); }
    protected AtomInitResult initAtoms(boolean query) { throw new UnsupportedOperationException("not yet"); }
    protected int excludedTargetAtomCount() { throw new UnsupportedOperationException("not yet"); }
    protected SearchHit findFirst0() throws SearchException { throw new UnsupportedOperationException("not yet"); }
    protected void reallySetTargetMolStack(MolStack m) { throw new UnsupportedOperationException("not yet"); }
    protected boolean isValidHit(SearchHit h) throws SearchException { throw new UnsupportedOperationException("not yet"); }
    protected boolean compareAtoms(int q, int t) throws SearchException { throw new UnsupportedOperationException("not yet"); }
    protected boolean isCompatibleIdx(int d) { throw new UnsupportedOperationException("not yet"); }
    protected void createMolComparators() { throw new UnsupportedOperationException("not yet"); }
    protected void addComparator(MolComparator c) { throw new UnsupportedOperationException("not yet"); }
    public void setQueryMolStack(MolStack m) { throw new UnsupportedOperationException("not yet"); }
    public void setTargetMolStack(MolStack m) { throw new UnsupportedOperationException("not yet"); }
    public boolean isMatching() { throw new UnsupportedOperationException("not yet"); }
}
