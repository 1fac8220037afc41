// Stand-in for the maker's toolkit class beldetia.sss.search.MolComparator, written from its callers.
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

public class MolComparator {
    protected Molecule query;
    protected Molecule target;
    protected MolSearchOptions searchOptions;
    public MolComparator() { throw new UnsupportedOperationException("not yet"); }
    public void setTarget(Molecule t) { throw new UnsupportedOperationException("not yet"); }
    protected int getOrigQueryBond(int b) { throw new UnsupportedOperationException("not yet"); }
    protected int getOrigTargetBond(int b) { throw new UnsupportedOperationException("not yet"); }
    protected int getOrigTargetAtom1(int b) { throw new UnsupportedOperationException("not yet"); }
    protected int getOrigTargetAtom2(int b) { throw new UnsupportedOperationException("not yet"); }
}
